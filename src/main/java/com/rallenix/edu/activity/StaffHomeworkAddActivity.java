package com.rallenix.edu.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.rallenix.edu.helper.DateSetListener;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.CheckedModel;
import com.rallenix.edu.model.NotificationModel;
import com.rallenix.edu.model.ProgrammeModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds a homework to the chosen batches of the staff member's roles:
 * center/{c}/batch/homework/{batch}/{key} (title, description, date, optional video, and for a homework
 * the students hand in, submittable with its last date), and a notification to each batch.
 */
public class StaffHomeworkAddActivity extends AppCompatActivity {

    private Context context;
    private LocalDB localDB;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    private Boolean authFlag = false;
    private ProgressDialog progressDialog;
    private EditText editTextTitle, editTextDescription, editTextVideo, editTextLastDate;
    private CheckBox checkBoxSubmittable;
    private CheckboxRecyclerAdapter batchAdapter;
    private List<CheckedModel> batches = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_homework_add);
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
        editTextLastDate = findViewById(R.id.editTextLastDate);
        checkBoxSubmittable = findViewById(R.id.checkBoxSubmittable);

        RecyclerView recyclerViewBatches = findViewById(R.id.recyclerViewBatches);
        recyclerViewBatches.setLayoutManager(new LinearLayoutManager(this));
        batchAdapter = new CheckboxRecyclerAdapter();
        recyclerViewBatches.setAdapter(batchAdapter);
    }

    private void setOnClickListeners() {
        editTextLastDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                new DatePickerDialog(context, new DateSetListener(editTextLastDate), calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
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
        boolean submittable = checkBoxSubmittable.isChecked();
        long lastDate = MyUtils.getLongDate(editTextLastDate.getText().toString());

        editTextTitle.setError(null);
        editTextLastDate.setError(null);
        if (TextUtils.isEmpty(title)) {
            editTextTitle.setError(getString(R.string.error_field_required));
            editTextTitle.requestFocus();
            return;
        }
        // The students' screen offers the submission only until the last date, so a homework to
        // hand in needs one.
        if (submittable && lastDate == 0) {
            editTextLastDate.setError(getString(R.string.error_field_required));
            return;
        }
        ArrayList<Integer> selected = batchAdapter.getSelectedItems();
        if (selected.isEmpty()) {
            Toast.makeText(context, "You have not selected any batch", Toast.LENGTH_LONG).show();
            return;
        }

        DatabaseReference refCenter = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter());
        final String key = refCenter.child("batch").child("homework").push().getKey();

        Map<String, Object> homework = new HashMap<>();
        homework.put("title", title);
        homework.put("description", description);
        homework.put("date", ServerValue.TIMESTAMP);
        homework.put("submittable", submittable);
        if (submittable) {
            // the whole last day counts
            homework.put("lastDate", lastDate + 86400000L - 1);
        }
        if (!TextUtils.isEmpty(video)) homework.put("video", video);

        Map<String, Object> updates = new HashMap<>();
        StringBuilder batchNames = new StringBuilder();
        for (int position : selected) {
            CheckedModel batch = batches.get(position);
            updates.put("batch/homework/" + batch.getBatchKey() + "/" + key, homework);
            updates.put("notification/" + refCenter.child("notification").push().getKey(),
                    new NotificationModel(batch.getBatchKey(), title, "homework", description, key, ""));
            batchNames.append(batch.getCourseName()).append(" - ").append(batch.getBatchName()).append(", ");
        }
        final String logText = "homework added - " + title + " , " + batchNames;

        if (MyUtils.handleOfflineTask(context, "Homework saved Offline", null)) {
            progressDialog.show();
        }
        refCenter.updateChildren(updates).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                MyUtils.hideProgress(context, progressDialog);
                MyUtils.logAction(context, "add", firebaseUser.getUid(), key, logText, "homework");
                MyUtils.notifyTask(context, "Homework added", "Notifications sent", new GetUserCallback() {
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
