/*
 * Posts a circular to the center and sends a notification about it, in one save. The title is
 * required; the description is stored as typed, and the video link only when given. Two push keys
 * are made on the client under center/{c}. The circular's key is also placed in the
 * NotificationModel for the center, so the notification points to it. Both entries go into one
 * update map passed to StaffFormActivity's save, and after saving the action is logged under the
 * circular's key.
 */
package com.rallenix.edu.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.rallenix.edu.R;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.NotificationModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts a circular to the center's students: center/{c}/announcements/circular/{key} (title, description,
 * date, optional video), and a notification to the center's topic.
 */
public class StudentCircularAddActivity extends StaffFormActivity {

    private EditText editTextTitle, editTextDescription, editTextVideo;

    public StudentCircularAddActivity() {
        super(R.layout.activity_student_circular_add);
    }

    @Override
    protected void init() {
        editTextTitle = findViewById(R.id.editTextTitle);
        editTextDescription = findViewById(R.id.editTextDescription);
        editTextVideo = findViewById(R.id.editTextVideo);

        ((Button) findViewById(R.id.buttonSubmit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    @Override
    protected Class<?> signedOutScreen() {
        return OutActivity.class;
    }

    private void submit() {
        String title = editTextTitle.getText().toString().trim();
        String description = editTextDescription.getText().toString().trim();
        String video = editTextVideo.getText().toString().trim();

        editTextTitle.setError(null);
        // Only the title is checked. An empty description is stored as "".
        if (TextUtils.isEmpty(title)) {
            editTextTitle.setError(getString(R.string.error_field_required));
            editTextTitle.requestFocus();
            return;
        }
        DatabaseReference refCenter = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter());
        // push().getKey() only makes a unique key, with nothing written yet. The same key names
        // the circular and is given to the notification.
        final String key = refCenter.child("announcements").child("circular").push().getKey();

        Map<String, Object> post = new HashMap<>();
        post.put("title", title);
        post.put("description", description);
        // A placeholder that the server replaces with its own time on write, so the date does not
        // depend on the device clock.
        post.put("date", ServerValue.TIMESTAMP);
        // The video key is left out when the field is empty, rather than stored as "".
        if (!TextUtils.isEmpty(video)) post.put("video", video);

        Map<String, Object> updates = new HashMap<>();
        updates.put("announcements/circular/" + key, post);
        updates.put("notification/" + refCenter.child("notification").push().getKey(),
                new NotificationModel(localDB.getCenter(), title, "studentCircular", description, key, ""));
        final String logText = "student circular added - " + title;

        save(refCenter, updates, "Circular saved Offline", new GetUserCallback() {
            @Override
            public void done() {
                MyUtils.logAction(context, "add", firebaseUser.getUid(), key, logText, "student circular");
                finishAfter("Circular posted", "Notifications sent");
            }
        });
    }
}
