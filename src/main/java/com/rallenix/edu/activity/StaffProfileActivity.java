/*
 * Shows one staff member's profile from center/{c}/staff/profile/{key}. The key comes from the
 * "key" extra and the center from LocalDB. The screen keeps a live listener on that node, so later
 * edits redraw the name, designation, id, email, contact, image and toolbar title. The listener is
 * removed in onDestroy.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.StaffModel;

/**
 * A staff member's profile, center/{c}/staff/profile/{key}; opened from StaffDashboardActivity
 * (the user's own uid) and StaffListActivity with the staff key in "key".
 */
public class StaffProfileActivity extends AppCompatActivity {

    private Context context;
    private LocalDB localDB;
    private ProgressDialog progressDialog;
    private Toolbar toolbar;
    private ImageView imageViewStaff;
    private TextView textViewName, textViewDesignation, textViewID, textViewEmail, textViewContact;
    private String key;
    /**
     * Kept alongside profileListener so onDestroy can remove that exact listener. Both stay null
     * when the activity finished early for want of a key.
     */
    private DatabaseReference profileRef;
    private ValueEventListener profileListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_profile);
        key = getIntent().getStringExtra("key");
        // Without a key there is no path to read. The screen finishes before init and readProfile,
        // so no listener is added, and onDestroy's null check covers that case.
        if (key == null) {
            Toast.makeText(this, getString(R.string.oops), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        init();
        readProfile();
    }

    private void init() {
        context = this;
        localDB = new LocalDB(context);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Hidden by the first callback from readProfile; later updates call hideProgress again on
        // a dialog that is already hidden.
        MyUtils.showProgress(context, progressDialog);
        imageViewStaff = findViewById(R.id.imageViewStaff);
        textViewName = findViewById(R.id.textViewName);
        textViewDesignation = findViewById(R.id.textViewDesignation);
        textViewID = findViewById(R.id.textViewID);
        textViewEmail = findViewById(R.id.textViewEmail);
        textViewContact = findViewById(R.id.textViewContact);
    }

    private void readProfile() {
        profileRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("staff").child("profile").child(key);
        // A persistent listener, so each later change to the profile node runs onDataChange again
        // and rewrites every field below.
        profileListener = profileRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        MyUtils.hideProgress(context, progressDialog);
                        StaffModel staff = dataSnapshot.getValue(StaffModel.class);
                        // getValue gives null when the node does not exist. The toast is shown and
                        // the views keep their layout defaults or the last profile shown.
                        if (staff == null) {
                            Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Set after setSupportActionBar in init, so the title shows in the action
                        // bar.
                        toolbar.setTitle(staff.getName());
                        textViewName.setText(staff.getName());
                        textViewDesignation.setText(staff.getDesignation());
                        textViewID.setText(staff.getId());
                        textViewEmail.setText(staff.getEmail());
                        textViewContact.setText(staff.getContact());
                        // The staff photo goes through the same helper that loads student images.
                        MyUtils.loadStudentImageGlide(context, imageViewStaff, staff.getImage());
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        MyUtils.hideProgress(context, progressDialog);
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (profileRef != null && profileListener != null) {
            profileRef.removeEventListener(profileListener);
        }
        super.onDestroy();
    }
}
