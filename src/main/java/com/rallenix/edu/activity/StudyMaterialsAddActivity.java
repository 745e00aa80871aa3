package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.rallenix.edu.R;
import com.rallenix.edu.adapter.CheckboxRecyclerAdapter;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.CheckedModel;
import com.rallenix.edu.model.NotificationModel;
import com.rallenix.edu.model.ProgrammeModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds a study material to the chosen batches of the staff member's roles:
 * center/{c}/batch/studyMaterials/{batch}/{key} (title, description, date, optional video and attachment link),
 * and a notification to each batch.
 */
public class StudyMaterialsAddActivity extends AppCompatActivity {

    private Context context;
    private LocalDB localDB;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    private Boolean authFlag = false;
    private ProgressDialog progressDialog;
    private EditText editTextTitle, editTextDescription, editTextVideo, editTextAttachment;
    private CheckboxRecyclerAdapter batchAdapter;
    private List<CheckedModel> batches = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_materials_add);
        init();
        setOnClickListeners();
        setupAuthStateListener();
        MyUtils.internetStateListener(context);
    }

    private void init() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;
        localDB = new LocalDB(this);
        firebaseAuth = FirebaseAuth.getInstance();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        editTextTitle = findViewById(R.id.editTextTitle);
        editTextDescription = findViewById(R.id.editTextDescription);
        editTextVideo = findViewById(R.id.editTextVideo);
        editTextAttachment = findViewById(R.id.editTextAttachment);

        RecyclerView recyclerViewBatches = findViewById(R.id.recyclerViewBatches);
        recyclerViewBatches.setLayoutManager(new LinearLayoutManager(this));
        batchAdapter = new CheckboxRecyclerAdapter();
        recyclerViewBatches.setAdapter(batchAdapter);
    }

    private void setOnClickListeners() {
        ((Button) findViewById(R.id.buttonSubmit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * One CheckedModel per batch of the roles, in the order of ProgrammeModel's lists.
     */
    private void initProgramme(DataSnapshot snapshotRoles) {
        if (!snapshotRoles.exists()) {
            MyUtils.showSimpleDialog(context, "Permission Required", getString(R.string.no_roles));
            return;
        }
        ProgrammeModel programmeModel = new ProgrammeModel(snapshotRoles);
        batches = new ArrayList<>();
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

        editTextTitle.setError(null);
        if (TextUtils.isEmpty(title)) {
            editTextTitle.setError(getString(R.string.error_field_required));
            editTextTitle.requestFocus();
            return;
        }
        ArrayList<Integer> selected = batchAdapter.getSelectedItems();
        if (selected.isEmpty()) {
            Toast.makeText(context, "You have not selected any batch", Toast.LENGTH_LONG).show();
            return;
        }

        DatabaseReference refCenter = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter());
        final String key = refCenter.child("batch").child("studyMaterials").push().getKey();

        Map<String, Object> post = new HashMap<>();
        post.put("title", title);
        post.put("description", description);
        post.put("date", ServerValue.TIMESTAMP);
        if (!TextUtils.isEmpty(video)) post.put("video", video);
        String attachment = editTextAttachment.getText().toString().trim();
        if (!TextUtils.isEmpty(attachment)) {
            Map<String, String> files = new HashMap<>();
            files.put(refCenter.push().getKey(), attachment);
            post.put("files", files);
        }

        Map<String, Object> updates = new HashMap<>();
        StringBuilder batchNames = new StringBuilder();
        for (int position : selected) {
            CheckedModel batch = batches.get(position);
            updates.put("batch/studyMaterials/" + batch.getBatchKey() + "/" + key, post);
            updates.put("notification/" + refCenter.child("notification").push().getKey(),
                    new NotificationModel(batch.getBatchKey(), title, "studyMaterial", description, key, ""));
            batchNames.append(batch.getCourseName()).append(" - ").append(batch.getBatchName()).append(", ");
        }
        final String logText = "study material added - " + title + " , " + batchNames;

        if (MyUtils.handleOfflineTask(context, "Study material saved Offline", null)) {
            progressDialog.show();
        }
        refCenter.updateChildren(updates).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                MyUtils.hideProgress(context, progressDialog);
                MyUtils.logAction(context, "add", firebaseUser.getUid(), key, logText, "study material");
                MyUtils.notifyTask(context, "Study material added", "Notifications sent", new GetUserCallback() {
                    @Override
                    public void done() {
                        finish();
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                MyUtils.hideProgress(context, progressDialog);
                MyUtils.notifyTask(context, "Error", e.getMessage(), null);
            }
        });
    }

    private void readUser() {
        DatabaseReference refRoles = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid()).child("roles").child(localDB.getCenter());
        refRoles.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshotRoles) {
                MyUtils.hideProgress(context, progressDialog);
                initProgramme(snapshotRoles);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                MyUtils.hideProgress(context, progressDialog);
            }
        });
    }

    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth auth) {
                if (auth.getCurrentUser() == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = auth.getCurrentUser();
                    if (!authFlag) {
                        authFlag = true;
                        readUser();
                    }
                }
            }
        };
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }
}
