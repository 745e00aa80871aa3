// Stands in for the Firebase Realtime Database SDK's DataSnapshot (in-memory database replacement):
// an unchanging view of a node of the tree, its children in the order of the query that read it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    final Object node;
    private final List<String> order;

    DataSnapshot(DatabaseReference ref, Object node, List<String> order) {
        this.ref = ref;
        this.node = node;
        this.order = order;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> children() {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    List<String> keys() {
        return order != null ? order : new ArrayList<>(children().keySet());
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return node != null;
    }

    public Object getValue() {
        return Values.plain(node);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Values.convert(Values.plain(node), valueType);
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        return new DataSnapshot(childRef, Values.at(node, path), null);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return node instanceof Map;
    }

    public long getChildrenCount() {
        return children().size();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        for (String key : keys()) out.add(new DataSnapshot(ref.child(key), children().get(key), null));
        return out;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
