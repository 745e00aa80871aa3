// Stands in for the Firebase Realtime Database SDK's Query (in-memory database replacement):
// ordering by key, child or value, with startAt/endAt/equalTo and limits, by the database's rules.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Holds one immutable query: a path, at most one ordering, optional start and end bounds and at
 * most one limit. Each builder call copies it and sets one of these, and view applies them to the
 * node at the path the way the database orders and filters children.
 */
public class Query {
    private static final int BY_KEY = 1, BY_CHILD = 2, BY_VALUE = 3;

    final FirebaseDatabase db;
    final String path;
    private int orderBy;
    private String orderPath;
    private boolean hasStart, hasEnd;
    private Object start, end;
    private int limit;
    private boolean limitLast;

    Query(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderBy = orderBy;
        q.orderPath = orderPath;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.start = start;
        q.end = end;
        q.limit = limit;
        q.limitLast = limitLast;
        return q;
    }

    private Query order(int by, String childPath) {
        if (orderBy != 0) throw new IllegalArgumentException("You can't combine multiple orderBy calls!");
        Query q = copy();
        q.orderBy = by;
        q.orderPath = childPath;
        return q.checked();
    }

    public Query orderByChild(String childPath) {
        return order(BY_CHILD, Values.join("", childPath));
    }

    public Query orderByKey() {
        return order(BY_KEY, null);
    }

    public Query orderByValue() {
        return order(BY_VALUE, null);
    }

    private Query bound(boolean isStart, boolean isEnd, Object value) {
        if ((isStart && hasStart) || (isEnd && hasEnd)) {
            throw new IllegalArgumentException("Query: the start or end point was already set");
        }
        Query q = copy();
        if (isStart) {
            q.hasStart = true;
            q.start = value;
        }
        if (isEnd) {
            q.hasEnd = true;
            q.end = value;
        }
        return q.checked();
    }

    private Query checked() {
        if (orderBy == BY_KEY && ((hasStart && !(start instanceof String)) || (hasEnd && !(end instanceof String)))) {
            throw new IllegalArgumentException("You must use startAt(String value), endAt(String value) or "
                    + "equalTo(String value) in combination with orderByKey(). Other type of values or using the "
                    + "version with 2 parameters is not supported");
        }
        return this;
    }

    public Query startAt(String value) {
        return bound(true, false, value);
    }

    public Query startAt(double value) {
        return bound(true, false, value);
    }

    public Query startAt(boolean value) {
        return bound(true, false, value);
    }

    public Query endAt(String value) {
        return bound(false, true, value);
    }

    public Query endAt(double value) {
        return bound(false, true, value);
    }

    public Query endAt(boolean value) {
        return bound(false, true, value);
    }

    public Query equalTo(String value) {
        return bound(true, true, value);
    }

    public Query equalTo(double value) {
        return bound(true, true, value);
    }

    public Query equalTo(boolean value) {
        return bound(true, true, value);
    }

    private Query limited(int n, boolean last) {
        if (n <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        if (limit != 0) throw new IllegalArgumentException("Can't call limitToLast on query with previously set limit!");
        Query q = copy();
        q.limit = n;
        q.limitLast = last;
        return q;
    }

    public Query limitToFirst(int limit) {
        return limited(limit, false);
    }

    public Query limitToLast(int limit) {
        return limited(limit, true);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    /**
     * This stub ignores the argument and does nothing, unlike the SDK, where true keeps this
     * location's data synced and cached on the device even with no listener attached.
     */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addListener(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.addListener(this, listener, null, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.addListener(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(this, listener, null);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.removeListener(this, null, listener);
    }

    boolean sameAs(Query q) {
        return path.equals(q.path) && orderBy == q.orderBy && Objects.equals(orderPath, q.orderPath)
                && hasStart == q.hasStart && hasEnd == q.hasEnd && Objects.equals(start, q.start)
                && Objects.equals(end, q.end) && limit == q.limit && limitLast == q.limitLast;
    }

    // What this query sees of the node at its path: the children that pass, in query order.
    @SuppressWarnings("unchecked")
    DataSnapshot view(Object node) {
        boolean filtered = hasStart || hasEnd || limit != 0;
        if (!(node instanceof Map)) return new DataSnapshot(getRef(), filtered ? null : node, null);
        Map<String, Object> children = (Map<String, Object>) node;
        List<String> keys = new ArrayList<>(children.keySet());
        if (orderBy == BY_CHILD || orderBy == BY_VALUE) {
            keys.sort((a, b) -> {
                int c = Values.compareValues(sortValue(children.get(a)), sortValue(children.get(b)));
                return c != 0 ? c : Values.KEY_ORDER.compare(a, b);
            });
        }
        keys.removeIf(k -> (hasStart && compare(k, children.get(k), start) < 0)
                || (hasEnd && compare(k, children.get(k), end) > 0));
        if (limit != 0 && keys.size() > limit) {
            keys = new ArrayList<>(limitLast ? keys.subList(keys.size() - limit, keys.size()) : keys.subList(0, limit));
        }
        if (keys.size() == children.size()) return new DataSnapshot(getRef(), node, keys);
        TreeMap<String, Object> m = new TreeMap<>(Values.KEY_ORDER);
        for (String k : keys) m.put(k, children.get(k));
        return new DataSnapshot(getRef(), m.isEmpty() ? null : m, keys);
    }

    private Object sortValue(Object child) {
        return orderBy == BY_CHILD ? Values.at(child, orderPath) : child;
    }

    private int compare(String key, Object child, Object bound) {
        if (orderBy == BY_CHILD || orderBy == BY_VALUE) return Values.compareValues(sortValue(child), bound);
        if (orderBy == BY_KEY) return Values.KEY_ORDER.compare(key, (String) bound);
        return Values.compareValues(null, bound);  // by priority, and no child has one here
    }
}
