/*
 * Two chained single reads fill the screen. The student profile gives the batch and the student
 * key, then the event under that batch gives the title and dates, and only then is the Register
 * button enabled. Pressing it writes the registration and, on success, reopens the details screen
 * for the same key and closes this one. If data is missing or a read fails, the chain stops with
 * the progress dialog hidden and the button still disabled, so register cannot run without a
 * student and a batch.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.EventModel;
import com.rallenix.edu.model.StudentModel;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the default student for one event of the batch (extra "key"): writes
 * center/{c}/batch/eventSubmission/{batch}/{event}/{student} = {date (epoch ms)}, the node
 * UserEventDetailsActivity looks for, with the batch of the student's profile as it does. After
 * registering, the event's details open again and show it as registered.
 */
public class UserEventRegistrationActivity extends AppCompatActivity {

    private Context context;
    private LocalDB localDB;
    private ProgressDialog progressDialog;
    /**
     * The event key from the intent, used both to read the event and to write the registration.
     */
    private String key;
    private StudentModel student;
    /**
     * Key of the profile node, which is LocalDB's default student key.
     */
    private String studentKey;
    private TextView textViewEventTitle, textViewEventDate, textViewStudentName;
    private Button buttonRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_event_registration);
        init();
        readStudent();
    }

    private void init() {
        context = this;
        localDB = new LocalDB(this);
        key = getIntent().getStringExtra("key");
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Shown before the first read; every callback path of the two reads hides it again.
        MyUtils.showProgress(context, progressDialog);

        textViewEventTitle = findViewById(R.id.textViewEventTitle);
        textViewEventDate = findViewById(R.id.textViewEventDate);
        textViewStudentName = findViewById(R.id.textViewStudentName);
        buttonRegister = findViewById(R.id.buttonRegister);
        // Kept disabled until readEvent finds the event, because register needs student and
        // studentKey to be set.
        buttonRegister.setEnabled(false);
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    private void readStudent() {
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("student").child("profile").child(localDB.getDefaultStudent())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapStudent) {
                        student = snapStudent.getValue(StudentModel.class);
                        // With no profile or no batch there is no event path to read, so the chain
                        // ends here.
                        if (student == null || TextUtils.isEmpty(student.getBatch())) {
                            MyUtils.hideProgress(context, progressDialog);
                            Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                            return;
                        }
                        studentKey = snapStudent.getKey();
                        textViewStudentName.setText(student.getName());
                        // Started only now because the event's path needs the student's batch.
                        readEvent();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        MyUtils.hideProgress(context, progressDialog);
                    }
                });
    }

    private void readEvent() {
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("batch").child("event").child(student.getBatch()).child(key)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Hidden before the null check, so both outcomes dismiss the dialog.
                        MyUtils.hideProgress(context, progressDialog);
                        EventModel event = snapshot.getValue(EventModel.class);
                        if (event == null) {
                            Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                            return;
                        }
                        textViewEventTitle.setText(event.getTitle());
                        // Start and end dates are each formatted by MyUtils.getSimpleDate and
                        // joined by " - ".
                        textViewEventDate.setText(MyUtils.getSimpleDate(event.getStartDate()) + " - " + MyUtils.getSimpleDate(event.getEndDate()));
                        buttonRegister.setEnabled(true);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        MyUtils.hideProgress(context, progressDialog);
                    }
                });
    }

    private void register() {
        Map<String, Object> registration = new HashMap<>();
        // Epoch milliseconds at the moment of the press. setValue replaces the whole node, so
        // registering again overwrites the earlier date.
        registration.put("date", System.currentTimeMillis());
        MyUtils.showProgress(context, progressDialog);
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("batch").child("eventSubmission").child(student.getBatch()).child(key).child(studentKey)
                .setValue(registration).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                MyUtils.hideProgress(context, progressDialog);
                Toast.makeText(context, getString(R.string.received), Toast.LENGTH_LONG).show();
                // CLEAR_TOP: if the details screen is already in the task, the screens above it
                // are removed, and finish closes this one in either case.
                Intent intent = new Intent(context, UserEventDetailsActivity.class);
                intent.putExtra("key", key);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                MyUtils.hideProgress(context, progressDialog);
                // On failure the button stays enabled, so the student can try again.
                Toast.makeText(context, getString(R.string.unable_to_submit), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onPause() {
        // Hides the dialog when the screen is left, whichever read or write is still pending.
        MyUtils.hideProgress(context, progressDialog);
        super.onPause();
    }
}
