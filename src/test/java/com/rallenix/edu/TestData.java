package com.rallenix.edu;

import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** The host's part for tests and the start example: data into the database replacement, a clean start. */
public final class TestData {

    private TestData() {
    }

    /**
     * Empties the database and the accounts (a fresh start for each test). FileProvider keeps the
     * folders of the first test's data directory in a static cache: each test has its own, so it goes.
     */
    public static void reset() {
        FirebaseDatabase.getInstance().getReference().setValue(null);
        FirebaseAuth.resetForTests();
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes a JSON object into the database at path ("" is the root), as the center's data. */
    public static void seed(String path, String json) {
        try {
            FirebaseDatabase db = FirebaseDatabase.getInstance();
            (path.isEmpty() ? db.getReference() : db.getReference(path)).updateChildren(toMap(new JSONObject(json)));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        idle();
    }

    public static void seedFile(String file) throws IOException {
        seed("", new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    /** Creates an account and signs it in (as a user who has just signed up); returns its uid. */
    public static String signIn(String email) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret123");
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** The bytes of a picture that a picker or camera hands the app. */
    static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0x10, 0x20, 0x30};

    /** Hands PHOTO out as the picker's content at uri. */
    static void pick(Uri uri) {
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(PHOTO));
    }

    /** The bytes that an image URL kept in the database opens to, or null where it opens on this phone alone. */
    static byte[] bytes(String url) throws IOException {
        if (url.startsWith("content:"))
            return null;
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(url))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** Runs what is posted to the main looper: database and sign-in callbacks. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, Object> toMap(JSONObject o) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(o.get(key)));
        }
        return map;
    }

    private static Object toValue(Object v) throws Exception {
        if (v instanceof JSONObject) return toMap((JSONObject) v);
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) list.add(toValue(((JSONArray) v).get(i)));
            return list;
        }
        if (v instanceof Integer) return ((Integer) v).longValue();
        return v == JSONObject.NULL ? null : v;
    }
}
