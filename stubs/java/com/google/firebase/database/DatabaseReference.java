// Stands in for the Firebase Realtime Database SDK's DatabaseReference (in-memory database
// replacement): a path in the tree; writes change the tree at once and return finished Tasks.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, Values.join(path, pathString));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(db, path.substring(0, Math.max(0, path.lastIndexOf('/'))));
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference(db, "");
    }

    public DatabaseReference push() {
        return child(db.pushKey());
    }

    public Task<Void> setValue(Object value) {
        db.write(path, Collections.singletonMap("", value));
        // The Task has already succeeded on return, while the real one completes only when the
        // server accepts the write and can fail, for example when security rules deny it.
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> paths = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) paths.put(Values.join("", e.getKey()), e.getValue());
        for (String p : paths.keySet()) {
            for (String a = p; !a.isEmpty(); ) {
                a = a.substring(0, Math.max(0, a.lastIndexOf('/')));
                if (paths.containsKey(a)) throw new DatabaseException("Path '" + a + "' is an ancestor of '" + p + "' in an update.");
            }
        }
        db.write(path, paths);
        return Tasks.forResult(null);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(db.url());
        try {
            for (String s : Values.segments(path)) b.append('/').append(URLEncoder.encode(s, "UTF-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return b.toString();
    }
}
