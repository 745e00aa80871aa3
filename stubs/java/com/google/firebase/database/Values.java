// Part of the in-memory replacement of the Firebase Realtime Database SDK: the JSON-like tree
// (TreeMaps in key order, String, Long, Double, Boolean; never changed once made), paths and keys,
// the database's ordering rules, and the mapping between the tree and Java values and beans.
package com.google.firebase.database;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Keeps the database tree as nested TreeMaps in KEY_ORDER, where keys that are integers come first
 * in numeric order. put rebuilds only the maps along the written path. toNode, plain and convert
 * carry values between Java and that tree, and the accessors found for each class are cached in
 * BEANS.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
final class Values {
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return Integer.compare(x, y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private static final Pattern INT_KEY = Pattern.compile("0|-?[1-9][0-9]{0,9}");
    private static final Map<Class<?>, Bean> BEANS = new ConcurrentHashMap<>();

    private Values() {
    }

    static Integer intKey(String key) {
        if (!INT_KEY.matcher(key).matches()) return null;
        long v = Long.parseLong(key);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }

    // Path segments of a relative path; empty segments are skipped, invalid ones throw.
    static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (s.isEmpty()) continue;
            for (char c : s.toCharArray()) {
                if (".#$[]".indexOf(c) >= 0 || c < 0x20 || c == 0x7f) {
                    throw new DatabaseException("Invalid Firebase Database path: " + path
                            + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
                }
            }
            out.add(s);
        }
        return out;
    }

    static String join(String base, String relative) {
        StringBuilder b = new StringBuilder(base);
        for (String s : segments(relative)) b.append(b.length() == 0 ? "" : "/").append(s);
        return b.toString();
    }

    static Object at(Object node, String path) {
        for (String s : segments(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(s);
        }
        return node;
    }

    // The tree with value put at path (null removes); untouched parts are shared.
    static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Object old = node instanceof Map ? ((Map<String, Object>) node).get(path.get(i)) : null;
        Object child = put(old, path, i + 1, value);
        if (child == old) return node;
        TreeMap<String, Object> m = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) m.putAll((Map<String, Object>) node);
        if (child == null) m.remove(path.get(i));
        else m.put(path.get(i), child);
        return m.isEmpty() ? null : m;
    }

    // Rank of a value in the ordering: null, false, true, numbers, strings, objects.
    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        return v instanceof String ? 4 : 5;
    }

    static int compareValues(Object a, Object b) {
        int r = Integer.compare(rank(a), rank(b));
        if (r != 0) return r;
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    // A Java value (maps, lists, strings, numbers, booleans, beans) as a tree node.
    static Object toNode(Object v, long now) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.floor(d) && Math.abs(d) < 9.2e18 ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            if (m.size() == 1 && "timestamp".equals(m.get(".sv"))) return now;
            TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                String k = (String) e.getKey();
                if (k.isEmpty() || k.contains("/") || segments(k).size() != 1) {
                    throw new DatabaseException("Invalid key: " + k
                            + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
                }
                Object c = toNode(e.getValue(), now);
                if (c != null) out.put(k, c);
            }
            return out.isEmpty() ? null : out;
        }
        if (v instanceof List) {
            Map<String, Object> m = new LinkedHashMap<>();
            List<?> l = (List<?>) v;
            for (int i = 0; i < l.size(); i++) m.put(String.valueOf(i), l.get(i));
            return toNode(m, now);
        }
        if (v instanceof Enum) return ((Enum<?>) v).name();
        if (v.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        }
        if (v instanceof Number || v instanceof Character || v instanceof Collection) {
            throw new DatabaseException("Serializing values of type " + v.getClass().getName() + " is not supported");
        }
        Bean bean = bean(v.getClass());
        if (bean.getters.isEmpty()) {
            throw new DatabaseException("No properties to serialize found on class " + v.getClass().getName());
        }
        Map<String, Object> m = new HashMap<>();
        for (Map.Entry<String, Member> e : bean.getters.entrySet()) {
            Member g = e.getValue();
            m.put(e.getKey(), call(() -> g instanceof Method ? ((Method) g).invoke(v) : ((Field) g).get(v)));
        }
        return toNode(m, now);
    }

    // A tree node as getValue() gives it: HashMap, ArrayList (mostly dense integer keys), or a leaf.
    static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> m = (Map<String, Object>) node;
        boolean array = true;
        int max = -1;
        for (String k : m.keySet()) {
            Integer i = intKey(k);
            array &= i != null && i >= 0;
            if (array) max = Math.max(max, i);
        }
        if (array && 2L * m.size() > max + 1L) {
            List<Object> l = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<String, Object> e : m.entrySet()) l.set(Integer.parseInt(e.getKey()), plain(e.getValue()));
            return l;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) out.put(e.getKey(), plain(e.getValue()));
        return out;
    }

    // A plain value (see plain) converted to type, as getValue(Class) does.
    static Object convert(Object o, Type type) {
        if (o == null) return null;
        if (type instanceof WildcardType) return convert(o, ((WildcardType) type).getUpperBounds()[0]);
        if (type instanceof ParameterizedType) {
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (Map.class.isAssignableFrom(raw)) {
                if (args[0] != String.class) {
                    throw new DatabaseException("Only Maps with string keys are supported, but found Map with key type " + args[0]);
                }
                expect(o, Map.class, raw);
                Map<String, Object> out = (Map<String, Object>) create(raw);
                for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                    out.put(e.getKey(), convert(e.getValue(), args[1]));
                }
                return out;
            }
            if (Collection.class.isAssignableFrom(raw)) {
                expect(o, List.class, raw);
                Collection<Object> out = (Collection<Object>) create(raw);
                for (Object e : (List<?>) o) out.add(convert(e, args[0]));
                return out;
            }
            return convert(o, raw);
        }
        if (!(type instanceof Class)) return o;
        Class<?> c = (Class<?>) type;
        if (c == Object.class) return o;
        if (c == String.class || c == Boolean.class || c == boolean.class) {
            return expect(o, c == String.class ? String.class : Boolean.class, c);
        }
        if (c == Integer.class || c == int.class || c == Long.class || c == long.class) {
            Number n = (Number) expect(o, Number.class, c);
            double d = n.doubleValue();
            boolean isInt = c == Integer.class || c == int.class;
            if (isInt ? d < Integer.MIN_VALUE || d > Integer.MAX_VALUE : d < Long.MIN_VALUE || d > Long.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of " + (isInt ? "32" : "64") + "-bit integer range: " + n);
            }
            return isInt ? (Object) n.intValue() : (Object) n.longValue();
        }
        if (c == Double.class || c == double.class) return ((Number) expect(o, Number.class, c)).doubleValue();
        if (c == Float.class || c == float.class) return ((Number) expect(o, Number.class, c)).floatValue();
        if (c.isEnum()) {
            String name = (String) expect(o, String.class, c);
            return call(() -> Enum.valueOf((Class<Enum>) c, name));
        }
        if (Map.class.isAssignableFrom(c)) {
            expect(o, Map.class, c);
            Map<String, Object> out = (Map<String, Object>) create(c);
            out.putAll((Map<String, Object>) o);
            return out;
        }
        if (Collection.class.isAssignableFrom(c)) {
            expect(o, List.class, c);
            Collection<Object> out = (Collection<Object>) create(c);
            out.addAll((List<?>) o);
            return out;
        }
        if (c.isArray()) throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        if (c.isPrimitive() || Number.class.isAssignableFrom(c) || c == Character.class || c.isInterface()) {
            throw new DatabaseException("Deserializing values to " + c.getName() + " is not supported");
        }
        return toBean((Map<String, Object>) expect(o, Map.class, c), c);
    }

    private static Object expect(Object o, Class<?> kind, Class<?> target) {
        if (kind.isInstance(o)) return o;
        throw new DatabaseException("Failed to convert value of type " + o.getClass().getName() + " to type " + target.getName());
    }

    private static Object create(Class<?> c) {
        if (c.isInterface() || Modifier.isAbstract(c.getModifiers())) {
            return Map.class.isAssignableFrom(c) ? new HashMap<>() : new ArrayList<>();
        }
        return call(() -> c.getDeclaredConstructor().newInstance());
    }

    private static Object toBean(Map<String, Object> m, Class<?> c) {
        Constructor<?> k;
        try {
            k = c.getDeclaredConstructor();
            k.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
        }
        Object bean = call(k::newInstance);
        Bean b = bean(c);
        for (Map.Entry<String, Object> e : m.entrySet()) {
            Member s = b.setters.get(e.getKey());
            if (s instanceof Method) {
                Object v = convert(e.getValue(), ((Method) s).getGenericParameterTypes()[0]);
                call(() -> ((Method) s).invoke(bean, v));
            } else if (s instanceof Field) {
                Object v = convert(e.getValue(), ((Field) s).getGenericType());
                call(() -> {
                    ((Field) s).set(bean, v);
                    return null;
                });
            }
        }
        return bean;
    }

    // Bean properties: public getters (get/is) and public fields to write; public setters and
    // public fields to read. Name: the accessor's minus its prefix with the leading capitals
    // lower-cased, or the field's; @PropertyName renames, @Exclude leaves out.
    private static final class Bean {
        final Map<String, Member> getters = new TreeMap<>();
        final Map<String, Member> setters = new HashMap<>();
    }

    private static Bean bean(Class<?> c) {
        return BEANS.computeIfAbsent(c, cls -> {
            Bean b = new Bean();
            for (Field f : cls.getFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isAnnotationPresent(Exclude.class)) continue;
                accessible(f);
                b.getters.put(name(f, f.getName()), f);
                if (!Modifier.isFinal(mod)) b.setters.put(name(f, f.getName()), f);
            }
            for (Method m : cls.getMethods()) {
                String n = m.getName();
                if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class || m.isBridge()
                        || m.isSynthetic() || m.isAnnotationPresent(Exclude.class)) continue;
                if (m.getParameterCount() == 0 && m.getReturnType() != void.class) {
                    int p = n.startsWith("get") && n.length() > 3 ? 3 : n.startsWith("is") && n.length() > 2 ? 2 : 0;
                    if (p == 0) continue;
                    accessible(m);
                    b.getters.put(name(m, decapitalize(n.substring(p))), m);
                } else if (m.getParameterCount() == 1 && n.startsWith("set") && n.length() > 3) {
                    accessible(m);
                    b.setters.put(name(m, decapitalize(n.substring(3))), m);
                }
            }
            return b;
        });
    }

    private static String name(AccessibleObject member, String name) {
        PropertyName p = member.getAnnotation(PropertyName.class);
        return p != null ? p.value() : name;
    }

    private static String decapitalize(String s) {
        int i = 0;
        while (i < s.length() && Character.isUpperCase(s.charAt(i))) i++;
        return s.substring(0, i).toLowerCase(Locale.US) + s.substring(i);
    }

    private static void accessible(AccessibleObject member) {
        try {
            member.setAccessible(true);
        } catch (RuntimeException ignored) {
            // a JDK class's member: public access is enough
        }
    }

    private interface Call {
        Object run() throws Exception;
    }

    private static Object call(Call c) {
        try {
            return c.run();
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new DatabaseException(e.getCause().toString(), e.getCause());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new DatabaseException(e.toString(), e);
        }
    }
}
