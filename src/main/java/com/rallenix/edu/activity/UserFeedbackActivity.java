/*
 * Lets the signed-in user send a typed message, stored as one new record per submission. onCreate
 * builds the screen through init, then reads the current Firebase user and sends the app to
 * OutActivity when nobody is signed in. The Send button trims the text and rejects empty input
 * with a field error. Otherwise sendFeedback shows a blocking dialog and pushes the record.
 * Success toasts and closes the screen. Failure toasts and keeps the screen, with the text still
 * in the field.
 */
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

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * The parent writes feedback to the default student's center: a new entry under
 * center/{center}/feedback with the message, its time, the student and the user.
 */
public class UserFeedbackActivity extends AppCompatActivity {

    private Context context;
    private LocalDB localDB;
    private ProgressDialog progressDialog;
    /**
     * Set once in onCreate; sendFeedback reads its uid for the record's "user" field.
     */
    private FirebaseUser firebaseUser;
    private EditText editTextFeedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_feedback);
        // init must run before the auth check because it sets context, which the redirect intent
        // below uses.
        init();
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            Intent intent = new Intent(context, OutActivity.class);
            // With CLEAR_TOP, if an OutActivity is already in the task, the activities above it
            // are removed instead of a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    private void init() {
        context = this;
        localDB = new LocalDB(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.processing));
        // Not cancelable, so the dialog stays until the write's success or failure listener hides
        // it.
        progressDialog.setCancelable(false);
        editTextFeedback = findViewById(R.id.editTextFeedback);
        Button buttonSend = findViewById(R.id.buttonSend);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input such as "   " empty, so isEmpty rejects it.
                String message = editTextFeedback.getText().toString().trim();
                if (TextUtils.isEmpty(message)) {
                    editTextFeedback.setError(getString(R.string.error_field_required));
                } else {
                    sendFeedback(message);
                }
            }
        });
    }

    private void sendFeedback(String message) {
        MyUtils.showProgress(context, progressDialog);
        Map<String, Object> feedback = new HashMap<>();
        // Device clock in epoch milliseconds, not a server timestamp.
        feedback.put("date", System.currentTimeMillis());
        feedback.put("message", message);
        feedback.put("student", localDB.getDefaultStudent());
        feedback.put("user", firebaseUser.getUid());
        // push() makes a new unique, time-ordered child key, so every send is a separate entry and
        // earlier feedback is never overwritten.
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("feedback")
                .push().setValue(feedback)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        MyUtils.hideProgress(context, progressDialog);
                        Toast.makeText(context, getString(R.string.received), Toast.LENGTH_LONG).show();
                        finish();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The activity stays open with the message still typed, so the user can
                        // press Send again.
                        MyUtils.hideProgress(context, progressDialog);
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
    protected void onDestroy() {
        // Hides the dialog if the activity is destroyed while a write is still pending.
        MyUtils.hideProgress(context, progressDialog);
        super.onDestroy();
    }
}
