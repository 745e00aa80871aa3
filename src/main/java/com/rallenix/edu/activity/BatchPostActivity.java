/*
 * Base for staff screens that publish one post to several batches at once. init finds the shared
 * views, the checkbox list and then the subclass's own fields. After sign-in, the staff roles fill
 * the list with one row per batch. submit checks the form with valid, builds the post, lets the
 * subclass add its fields, and passes one update map to save. That map holds the post under every
 * chosen batch plus one notification per batch. Subclasses supply the layout, the database node
 * and the labels through the constructor, and may extend valid.
 */
package com.rallenix.edu.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.rallenix.edu.R;
import com.rallenix.edu.adapter.CheckboxRecyclerAdapter;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.CheckedModel;
import com.rallenix.edu.model.NotificationModel;
import com.rallenix.edu.model.ProgrammeModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds a post to the chosen batches of the staff member's roles: center/{c}/batch/{node}/{batch}/{key}
 * (title, description, date, optional video and the screen's own fields), and a notification to each batch.
 */
public abstract class BatchPostActivity extends StaffFormActivity {

    /**
     * These are fixed per subclass. node is the child of batch that the posts go under.
     */
    private final String node, notificationActivity, name, label;
    private EditText editTextTitle, editTextDescription, editTextVideo;
    private CheckboxRecyclerAdapter batchAdapter;
    /**
     * Adapter positions are indexes into this list, because loadItems receives the same list that
     * submit later reads.
     */
    private List<CheckedModel> batches = new ArrayList<>();

    /**
     * notificationActivity: the notifications' activity; name: the log's ("name added - title") and its module;
     * label: the messages' ("label saved Offline", "label added").
     */
    protected BatchPostActivity(int layout, String node, String notificationActivity, String name, String label) {
        super(layout);
        this.node = node;
        this.notificationActivity = notificationActivity;
        this.name = name;
        this.label = label;
    }

    @Override
    protected void init() {
        // The dialog stays up until the roles arrive and onRoles hides it.
        progressDialog.show();

        editTextTitle = findViewById(R.id.editTextTitle);
        editTextDescription = findViewById(R.id.editTextDescription);
        editTextVideo = findViewById(R.id.editTextVideo);
        // Runs after the shared views are found, so subclass code can rely on them.
        initFields();

        RecyclerView recyclerViewBatches = findViewById(R.id.recyclerViewBatches);
        recyclerViewBatches.setLayoutManager(new LinearLayoutManager(this));
        batchAdapter = new CheckboxRecyclerAdapter();
        recyclerViewBatches.setAdapter(batchAdapter);

        ((Button) findViewById(R.id.buttonSubmit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * Finds the screen's own fields and sets their listeners.
     */
    protected abstract void initFields();

    /**
     * Clears the errors and checks the form; false once what is wrong is shown.
     */
    protected boolean valid(String title) {
        editTextTitle.setError(null);
        if (TextUtils.isEmpty(title)) {
            editTextTitle.setError(getString(R.string.error_field_required));
            editTextTitle.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Puts the screen's own fields in the post.
     */
    protected abstract void putFields(Map<String, Object> post, DatabaseReference refCenter);

    @Override
    protected void onSignedIn() {
        // Once the user is signed in, this only hands off to readUser.
        readUser();
    }

    @Override
    protected void onRoles(DataSnapshot snapshotRoles) {
        // The dialog is hidden before the roles check, so a missing roles node still clears it.
        MyUtils.hideProgress(context, progressDialog);
        initProgramme(snapshotRoles);
    }

    /**
     * One CheckedModel per batch of the roles, in the order of ProgrammeModel's lists.
     */
    private void initProgramme(DataSnapshot snapshotRoles) {
        // With no roles, the list stays empty and submit refuses to post.
        if (!snapshotRoles.exists()) {
            MyUtils.showSimpleDialog(context, "Permission Required", getString(R.string.no_roles));
            return;
        }
        ProgrammeModel programmeModel = new ProgrammeModel(snapshotRoles);
        // The list is rebuilt from scratch, so a later call replaces the earlier rows.
        batches = new ArrayList<>();
        // Course names are parallel to the course keys, and batch names to the batch keys. For
        // example, course A with batches A1 and A2, then course B with B1, gives positions 0, 1
        // and 2 for A1, A2 and B1.
        for (int i = 0; i < programmeModel.getCourseKeys().size(); i++) {
            String courseKey = programmeModel.getCourseKeys().get(i);
            for (int j = 0; j < programmeModel.getBatchKeys(courseKey).size(); j++) {
                CheckedModel batch = new CheckedModel();
                batch.setCourseKey(courseKey);
                batch.setCourseName(programmeModel.getCourseNames().get(i));
                batch.setBatchKey(programmeModel.getBatchKeys(courseKey).get(j));
                batch.setBatchName(programmeModel.getBatchNames(courseKey).get(j));
                batches.add(batch);
            }
        }
        batchAdapter.loadItems(batches);
    }

    private void submit() {
        String title = editTextTitle.getText().toString().trim();
        String description = editTextDescription.getText().toString().trim();
        String video = editTextVideo.getText().toString().trim();

        if (!valid(title)) {
            return;
        }
        // The selected values are positions into batches.
        ArrayList<Integer> selected = batchAdapter.getSelectedItems();
        if (selected.isEmpty()) {
            Toast.makeText(context, "You have not selected any batch", Toast.LENGTH_LONG).show();
            return;
        }

        DatabaseReference refCenter = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter());
        // A single key is made once and reused under every chosen batch, so each copy of the post
        // and every notification share it.
        final String key = refCenter.child("batch").child(node).push().getKey();

        Map<String, Object> post = new HashMap<>();
        post.put("title", title);
        post.put("description", description);
        // ServerValue.TIMESTAMP is replaced by the server's time when the write is applied, not by
        // the device clock.
        post.put("date", ServerValue.TIMESTAMP);
        // The video key is left out entirely when the field is empty.
        if (!TextUtils.isEmpty(video)) post.put("video", video);
        // putFields runs after the shared fields, so any key it puts replaces the shared value in
        // the HashMap.
        putFields(post, refCenter);

        // The paths are relative to refCenter. Each chosen batch adds two entries: its copy of the
        // post and a notification under a freshly pushed key.
        Map<String, Object> updates = new HashMap<>();
        StringBuilder batchNames = new StringBuilder();
        for (int position : selected) {
            CheckedModel batch = batches.get(position);
            updates.put("batch/" + node + "/" + batch.getBatchKey() + "/" + key, post);
            updates.put("notification/" + refCenter.child("notification").push().getKey(),
                    new NotificationModel(batch.getBatchKey(), title, notificationActivity, description, key, ""));
            // For example, picking Maths B1 and Physics B2 gives "Maths - B1, Physics - B2, ", and
            // the trailing comma and space are kept in the log text.
            batchNames.append(batch.getCourseName()).append(" - ").append(batch.getBatchName()).append(", ");
        }
        final String logText = name + " added - " + title + " , " + batchNames;

        save(refCenter, updates, label + " saved Offline", new GetUserCallback() {
            @Override
            public void done() {
                // The log and the closing message run only in the callback that was passed to
                // save.
                MyUtils.logAction(context, "add", firebaseUser.getUid(), key, logText, name);
                finishAfter(label + " added", "Notifications sent");
            }
        });
    }
}
