package com.rallenix.edu.activity;

import android.text.TextUtils;
import android.widget.EditText;

import com.google.firebase.database.DatabaseReference;
import com.rallenix.edu.R;

import java.util.Map;

/**
 * Adds a live class to the chosen batches of the staff member's roles:
 * center/{c}/batch/classroom/{batch}/{key} (title, description, date, the lecture's video id and the class
 * link, both optional), and a notification to each batch. The key also names the class's chat,
 * center/{c}/batch/chat/{batch}/{key}.
 */
public class LiveClassAddActivity extends BatchPostActivity {

    private EditText editTextUrl;

    public LiveClassAddActivity() {
        super(R.layout.activity_live_class_add, "classroom", "liveClass", "live class", "Live class");
    }

    @Override
    protected void initFields() {
        editTextUrl = findViewById(R.id.editTextUrl);
    }

    @Override
    protected void putFields(Map<String, Object> post, DatabaseReference refCenter) {
        String url = editTextUrl.getText().toString().trim();
        if (!TextUtils.isEmpty(url)) post.put("url", url);
    }
}
