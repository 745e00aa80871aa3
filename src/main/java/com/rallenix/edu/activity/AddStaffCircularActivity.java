/*
 * Collects a title, an optional description and a date, and writes them as one new pushed child
 * under the center stored in LocalDB. The date starts as today and can be changed through a date
 * picker that opens on the field's current value. A submit needs a non-empty title and a signed-in
 * user. After a successful write, the screen logs the action, adds a notification for the center's
 * staff and finishes. A failed write leaves the form open and shows the error message.
 */
package com.rallenix.edu.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.rallenix.edu.R;
import com.rallenix.edu.helper.DateSetListener;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.NotificationModel;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a staff circular (title, description, date) to center/{c}/staff/circular/{key}, which
 * StaffCircularActivity and the staff dashboard list, and notifies the center's staff (topic
 * "staff" + center, which the staff dashboard subscribes to); opened from StaffCircularActivity's
 * add action.
 */
public class AddStaffCircularActivity extends AppCompatActivity {

    /**
     * Assigned in init. The listeners and the write callbacks use it as their Context.
     */
    private Context context;
    private LocalDB localDB;
    private ProgressDialog progressDialog;
    private EditText editTextTitle, editTextDescription, editTextDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_staff_circular);
        init();
        setOnClickListeners();
    }

    private void init() {
        context = this;
        localDB = new LocalDB(context);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        editTextTitle = findViewById(R.id.editTextTitle);
        editTextDescription = findViewById(R.id.editTextDescription);
        editTextDate = findViewById(R.id.editTextDate);
        // The field always holds text, so the picker and the submit can parse it without first
        // checking for an empty value.
        editTextDate.setText(MyUtils.getSimpleDate(System.currentTimeMillis()));
    }

    private void setOnClickListeners() {
        editTextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // The picker opens on the date already in the field, not on today, so reopening it
                // keeps the earlier choice.
                calendar.setTimeInMillis(MyUtils.getLongDate(editTextDate.getText().toString()));
                // Calendar.MONTH is zero-based, which matches what DatePickerDialog expects, so no
                // adjustment is needed.
                new DatePickerDialog(context, new DateSetListener(editTextDate), calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
            }
        });
        ((Button) findViewById(R.id.buttonSubmit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is trimmed, so a title of only spaces counts as empty. The description
                // is not checked and may be empty.
                String title = editTextTitle.getText().toString().trim();
                if (TextUtils.isEmpty(title)) {
                    editTextTitle.setError(getString(R.string.error_field_required));
                    editTextTitle.requestFocus();
                    return;
                }
                postCircular(title, editTextDescription.getText().toString().trim(),
                        MyUtils.getLongDate(editTextDate.getText().toString()));
            }
        });
    }

    private void postCircular(final String title, final String description, long date) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user, the submit does nothing and shows nothing.
        if (firebaseUser == null) return;
        final DatabaseReference refCenter = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter());
        // push() makes the key on the device, so the key is known before the write finishes and
        // can be reused for the log and the notification.
        final DatabaseReference refPost = refCenter.child("staff").child("circular").push();
        Map<String, Object> circular = new HashMap<>();
        circular.put("title", title);
        circular.put("description", description);
        circular.put("date", date);
        // One callback finishes the screen, and both the offline path and the success path use it.
        final GetUserCallback close = new GetUserCallback() {
            @Override
            public void done() {
                finish();
            }
        };
        // The progress dialog is shown only when handleOfflineTask returns true.
        if (MyUtils.handleOfflineTask(context, "Circular posted Offline", close)) {
            MyUtils.showProgress(context, progressDialog);
        }
        refPost.setValue(circular).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                MyUtils.hideProgress(context, progressDialog);
                MyUtils.logAction(context, "add", firebaseUser.getUid(), refPost.getKey(),
                        "staff circular posted - " + title, "staff circular");
                // The notification is written only after the circular itself is saved. It targets
                // "staff" plus the center id, carries the circular's key, and is pushed without
                // waiting for its own result.
                refCenter.child("notification").push().setValue(new NotificationModel("staff" + localDB.getCenter(),
                        title, "staffCircular", description, refPost.getKey(), ""));
                MyUtils.notifyTask(context, "Circular posted", "Staff circular posted successfully", close);
            }
        }).addOnFailureListener(new OnFailureListener() {
            // A null callback keeps the screen open, so the entered text stays for another try.
            @Override
            public void onFailure(@NonNull Exception e) {
                MyUtils.hideProgress(context, progressDialog);
                MyUtils.notifyTask(context, "Error", e.getMessage(), null);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow set in init arrives here as android.R.id.home.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
