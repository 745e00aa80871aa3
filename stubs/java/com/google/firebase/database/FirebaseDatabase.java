// Stands in for the Firebase Realtime Database SDK's FirebaseDatabase: a working replacement that
// keeps one JSON-like tree in memory, in this process. Listeners are called on the main looper,
// first with the current data, then after each write that changes what they see. Writing null at
// the root (a fresh start) also drops every listener, so that none of an earlier screen is called.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class FirebaseDatabase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    private Object root;
    private String url;
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private final int[] lastRandom = new int[12];
    private long lastPushTime = -1;

    private FirebaseDatabase() {
    }

    /**
     * Needs no FirebaseApp, unlike the real getInstance, which throws when the default app is not
     * initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    // Any http(s) URL names this one tree; the first one seen is the base of references' URLs.
    public DatabaseReference getReferenceFromUrl(String url) {
        int scheme = url.indexOf("://");
        if (scheme < 0) throw new DatabaseException("Invalid Firebase Database url specified: " + url);
        int slash = url.indexOf('/', scheme + 3);
        String rest = slash < 0 ? "" : url.substring(slash + 1).replaceAll("[?#].*", "");
        synchronized (this) {
            if (this.url == null) this.url = slash < 0 ? url : url.substring(0, slash);
        }
        StringBuilder path = new StringBuilder();
        try {
            for (String s : rest.split("/")) {
                path.append('/').append(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return getReference(path.toString());
    }

    synchronized String url() {
        // Until getReferenceFromUrl is called, references print with this fixed base rather than
        // the project's database URL as in the real SDK.
        return url != null ? url : "http://localhost";
    }

    // 8 characters of time then 12 random ones, so keys sort by creation; within one millisecond
    // the random part counts up.
    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            int i = 11;
            while (lastRandom[i] == 63) lastRandom[i--] = 0;
            lastRandom[i]++;
        } else {
            lastPushTime = now;
            for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
        }
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now >>>= 6) key[i] = PUSH_CHARS.charAt((int) (now & 63));
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(key);
    }

    // Writes the values at their paths (relative to base) as one batch, then tells the listeners.
    synchronized void write(String base, Map<String, ?> values) {
        long now = System.currentTimeMillis();
        Map<String, Object> nodes = new LinkedHashMap<>();
        for (Map.Entry<String, ?> e : values.entrySet()) {
            nodes.put(Values.join(base, e.getKey()), Values.toNode(e.getValue(), now));
        }
        if (nodes.size() == 1 && nodes.containsKey("") && nodes.get("") == null) {
            for (Registration g : registrations) g.active = false;
            registrations.clear();
        }
        for (Map.Entry<String, Object> e : nodes.entrySet()) {
            root = Values.put(root, Values.segments(e.getKey()), 0, e.getValue());
        }
        List<Runnable> childEvents = new ArrayList<>();
        List<Runnable> valueEvents = new ArrayList<>();
        for (Registration g : registrations) {
            Object node = Values.at(root, g.query.path);
            if (g.once || node == g.node) continue;
            g.node = node;
            DataSnapshot old = g.seen;
            g.seen = g.query.view(node);
            if (g.child != null) {
                childEvents(g, old, g.seen, childEvents);
            } else if (!Objects.equals(old.node, g.seen.node)) {
                DataSnapshot snapshot = g.seen;
                valueEvents.add(() -> {
                    if (g.active) g.value.onDataChange(snapshot);
                });
            }
        }
        childEvents.addAll(valueEvents);
        post(childEvents);
    }

    synchronized void addListener(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
        Registration g = new Registration(query, value, child, once);
        g.node = Values.at(root, query.path);
        g.seen = query.view(g.node);
        registrations.add(g);
        List<Runnable> events = new ArrayList<>();
        if (g.child != null) {
            childEvents(g, new DataSnapshot(query.getRef(), null, null), g.seen, events);
        } else {
            DataSnapshot snapshot = g.seen;
            events.add(() -> {
                if (!g.active) return;
                if (once) remove(g);
                g.value.onDataChange(snapshot);
            });
        }
        post(events);
    }

    synchronized void removeListener(Query query, ValueEventListener value, ChildEventListener child) {
        for (Registration g : new ArrayList<>(registrations)) {
            if (g.value == value && g.child == child && g.query.sameAs(query)) remove(g);
        }
    }

    private synchronized void remove(Registration g) {
        g.active = false;
        registrations.remove(g);
    }

    // Child events that take a listener from what it saw (old) to what it sees now, each event's
    // previous child name valid once the ones before it are applied: removed, then added and
    // moved in query order, then changed.
    private static void childEvents(Registration g, DataSnapshot old, DataSnapshot now, List<Runnable> out) {
        ChildEventListener l = g.child;
        Map<String, Object> before = old.children(), after = now.children();
        List<String> seen = new ArrayList<>(old.keys());
        for (String key : old.keys()) {
            if (after.containsKey(key)) continue;
            seen.remove(key);
            DataSnapshot child = old.child(key);
            out.add(() -> {
                if (g.active) l.onChildRemoved(child);
            });
        }
        List<String> keys = now.keys();
        Map<String, String> previous = new HashMap<>();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i), prev = i == 0 ? null : keys.get(i - 1);
            previous.put(key, prev);
            boolean added = !before.containsKey(key);
            if (!added && before.get(key).equals(after.get(key))) continue;
            int at = seen.indexOf(key);
            if (at >= 0 && Objects.equals(at == 0 ? null : seen.get(at - 1), prev)) continue;
            if (at >= 0) seen.remove(at);
            seen.add(prev == null ? 0 : seen.indexOf(prev) + 1, key);
            DataSnapshot child = now.child(key);
            out.add(() -> {
                if (!g.active) return;
                if (added) l.onChildAdded(child, prev);
                else l.onChildMoved(child, prev);
            });
        }
        for (String key : keys) {
            if (!before.containsKey(key) || before.get(key).equals(after.get(key))) continue;
            DataSnapshot child = now.child(key);
            String prev = previous.get(key);
            out.add(() -> {
                if (g.active) l.onChildChanged(child, prev);
            });
        }
    }

    private static void post(List<Runnable> events) {
        if (events.isEmpty()) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Runnable r : events) r.run();
        });
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        final boolean once;
        volatile boolean active = true;
        Object node;
        DataSnapshot seen;

        Registration(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
            this.query = query;
            this.value = value;
            this.child = child;
            this.once = once;
        }
    }
}
