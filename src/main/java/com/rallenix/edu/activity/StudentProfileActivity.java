/*
 * Shows a staff view of one student's full profile, read once from
 * center/{c}/student/profile/{key}. The key comes from the "key" extra and the center from
 * LocalDB. Each text field is filled by id through show, and the father and mother go through
 * showGuardian into the G1 and G2 views. An auth state listener, added in onStart and removed in
 * onStop, sends the user to LoginActivity once they are signed out. The data is not refreshed
 * while the screen is open.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.StudentModel;

/**
 * A student's profile (staff side); opened from StudentListActivity and StudentSelectFeeActivity with the student key in "key".
 * Reads center/{c}/student/profile/{key} once and shows it as UserStudentProfileActivity shows the parent's
 * student.
 */
public class StudentProfileActivity extends AppCompatActivity {

    private String key;
    private Context context;
    private LocalDB localDB;
    private ProgressDialog progressDialog;
    private FirebaseAuth firebaseAuth;
    /**
     * Created in setupAuthStateListener from onCreate, which runs before onStart adds it. It is
     * added and removed on each start and stop.
     */
    private FirebaseAuth.AuthStateListener authStateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_profile);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        key = getIntent().getStringExtra("key");
        context = this;
        localDB = new LocalDB(this);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Hidden by either callback of readProfile, or by the auth listener when it redirects.
        MyUtils.showProgress(context, progressDialog);
        readProfile();
        setupAuthStateListener();
        // MyUtils.internetStateListener gets this screen as its context.
        MyUtils.internetStateListener(context);
    }

    private void show(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private static String date(long date) {
        // A stored 0 means no date and shows as "". Other values are formatted by
        // MyUtils.getSimpleDate.
        return date == 0 ? "" : MyUtils.getSimpleDate(date);
    }

    private void showGuardian(StudentModel.Guardian guardian, int type, int name, int gender, int email, int contact, int occupation, int address) {
        // A missing guardian leaves all seven of its views as the layout set them.
        if (guardian == null) return;
        show(type, guardian.getRelation());
        show(name, guardian.getName());
        show(gender, guardian.getGender());
        show(email, guardian.getEmail());
        show(contact, guardian.getContact());
        show(occupation, guardian.getOccupation());
        show(address, guardian.getAddress());
    }

    private void showStudent(StudentModel student) {
        ImageView imageViewStudent = findViewById(R.id.imageViewStudent);
        // Only the exact string "Female" picks the female icon. Any other gender, including null,
        // gets the male one. A stored image then replaces the icon.
        imageViewStudent.setImageResource("Female".equals(student.getGender()) ? R.drawable.ic_student_female : R.drawable.ic_student_male);
        if (student.getImage() != null && !student.getImage().equals("")) {
            MyUtils.loadFullImage(context, imageViewStudent, student.getImage());
        }
        show(R.id.textViewName, student.getName());
        show(R.id.textViewID, student.getId());
        show(R.id.textViewRoll, student.getRoll());
        // Course and batch names are joined with " - ", for example "Science" and "Morning" become
        // "Science - Morning".
        show(R.id.textViewProgramme, student.getCourseName() + " - " + student.getBatchName());
        show(R.id.textViewContact, student.getContact());
        show(R.id.textViewDOB, date(student.getDob()));
        show(R.id.textViewBloodGroup, student.getBloodGroup());
        show(R.id.textViewGender, student.getGender());
        show(R.id.textViewStudentContact, student.getContact());
        show(R.id.textViewAadhaar, student.getAadhaar());
        show(R.id.textViewEmail, student.getEmail());
        show(R.id.textViewReligion, student.getReligion());
        show(R.id.textViewCaste, student.getCaste());
        show(R.id.textViewPAddress, student.getPermanentAddress());
        show(R.id.textViewCAddress, student.getCurrentAddress());
        show(R.id.textViewDOA, date(student.getDoa()));
        show(R.id.textViewTerm, student.getTerm());
        show(R.id.textViewHouse, student.getHouse());
        showGuardian(student.getFather(), R.id.textViewG1Type, R.id.textViewG1Name, R.id.textViewG1Gender, R.id.textViewG1Email,
                R.id.textViewG1Contact, R.id.textViewG1Occupation, R.id.textViewG1Address);
        showGuardian(student.getMother(), R.id.textViewG2Type, R.id.textViewG2Name, R.id.textViewG2Gender, R.id.textViewG2Email,
                R.id.textViewG2Contact, R.id.textViewG2Occupation, R.id.textViewG2Address);
    }

    private void readProfile() {
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("student").child("profile").child(key)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        MyUtils.hideProgress(context, progressDialog);
                        // A missing node and a node holding a single value both have no children,
                        // so both show the toast and leave the layout's default text.
                        if (!snapshot.hasChildren()) {
                            Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                            return;
                        }
                        showStudent(snapshot.getValue(StudentModel.class));
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        MyUtils.hideProgress(context, progressDialog);
                        // The Firebase error message is shown in a dialog, while the views keep
                        // their default text.
                        MyUtils.showSimpleDialog(context, getString(R.string.oops), databaseError.getMessage());
                    }
                });
    }

    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth auth) {
                // The listener also fires once when added in onStart, so a user who is already
                // signed out is redirected at once.
                if (auth.getCurrentUser() == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    Intent intent = new Intent(context, LoginActivity.class);
                    // CLEAR_TOP closes any activities above an existing LoginActivity in the task,
                    // and finish() removes this screen as well.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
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
        // Paired with the removal in onStop, so the listener only runs while the screen is
        // started.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        firebaseAuth.removeAuthStateListener(authStateListener);
    }
}
