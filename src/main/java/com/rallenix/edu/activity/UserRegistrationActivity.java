/*
 * Completes sign-up for a signed-in user by saving them as a student of the current center,
 * enrolled in the center's open course and batch. onCreate sends a user with no Firebase session
 * to OutActivity. Otherwise it starts an asynchronous read of the open course and batch keys, then
 * of their names, into four fields. save, overriding AdmissionActivity's, refuses to write until
 * all four are set, then fills the student with them and writes the full profile, the short
 * profile and the user's student link in one update. On success the new student becomes the
 * device's default and the dashboard replaces every open screen.
 */
package com.rallenix.edu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.StudentModel;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Registration of a new student by a user of the open app; opened from LoginActivity. The form is
 * AdmissionActivity's; the student is the user (its key is the uid, as LoginActivity's addOpenUser
 * sets it) and joins the center's open course and batch. It writes student/profile and
 * profile_short and user/{uid}/students, which the dashboards read, and opens the dashboard.
 */
public class UserRegistrationActivity extends AdmissionActivity {

    /**
     * Set once in onCreate; its uid is the student key in every path save writes.
     */
    private FirebaseUser firebaseUser;
    /**
     * Keys and display names of the open programme, filled by readOpenProgramme's two nested
     * reads; they stay null until both reads have found their values, which is what save checks.
     */
    private String course, courseName, batch, batchName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Without a session there is no uid to key the student by, so the screen hands over to
        // OutActivity and returns before any database read starts.
        if (firebaseUser == null) {
            Intent intent = new Intent(context, OutActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        readOpenProgramme();
    }

    /**
     * Root of the current center's data; it reads localDB.getCenter() on each call, so it follows
     * whatever center is stored at that moment.
     */
    private DatabaseReference center() {
        return FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter());
    }

    /**
     * The center's open course and batch (info/openCourse, info/openBatch) with their names from
     * course/details.
     */
    private void readOpenProgramme() {
        // The details read is nested so it starts only once the course key is known; a missing
        // openCourse or openBatch ends the chain with the fields null, and save then shows
        // unable_to_submit.
        center().child("info").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapInfo) {
                course = snapInfo.child("openCourse").getValue(String.class);
                batch = snapInfo.child("openBatch").getValue(String.class);
                if (course == null || batch == null) return;
                center().child("course").child("details").child(course).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapCourse) {
                        courseName = snapCourse.child("name").getValue(String.class);
                        // The batch name is looked up in the course's batches map by batch key, so
                        // a batch not listed there leaves batchName null.
                        batchName = snapCourse.child("batches").child(batch).getValue(String.class);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(context, getString(R.string.unable_to_submit), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void save(StudentModel student) {
        final String studentKey = firebaseUser.getUid();
        final String centerKey = localDB.getCenter();
        // All four values come from the asynchronous reads; a submit before they finish, or after
        // one of them found nothing, stops here without writing anything.
        if (course == null || courseName == null || batch == null || batchName == null) {
            Toast.makeText(context, getString(R.string.unable_to_submit), Toast.LENGTH_LONG).show();
            return;
        }
        // Id and roll are blanked before studentShort copies them, so both records carry the same
        // empty values.
        student.setId("");
        student.setRoll("");
        student.setCourse(course);
        student.setCourseName(courseName);
        student.setBatch(batch);
        student.setBatchName(batchName);

        String dob = MyUtils.getSimpleDate(student.getDob());
        Map<String, Object> studentShort = new HashMap<>();
        studentShort.put("name", student.getName());
        studentShort.put("id", student.getId());
        studentShort.put("roll", student.getRoll());
        studentShort.put("course", course);
        studentShort.put("batch", batch);
        studentShort.put("courseName", courseName);
        studentShort.put("batchName", batchName);
        studentShort.put("gender", student.getGender());
        studentShort.put("image", "");
        studentShort.put("contact", student.getContact());
        studentShort.put("active", true);
        // Keeps only day and month: getSimpleDate gives "5-3-2020", and cutting before the last
        // '-' leaves "5-3".
        studentShort.put("bday", dob.substring(0, dob.lastIndexOf('-')));

        // The three paths go in one updateChildren call and are written together, so the full
        // profile, the short profile and the user's link under user/{uid}/students, valued with
        // the center key, never land separately.
        Map<String, Object> updates = new HashMap<>();
        updates.put("center/" + centerKey + "/student/profile/" + studentKey, student);
        updates.put("center/" + centerKey + "/student/profile_short/" + studentKey, studentShort);
        updates.put("user/" + studentKey + "/students/" + studentKey, centerKey);

        // Shown just before the write; the success and failure listeners each hide it.
        MyUtils.showProgress(context, progressDialog);
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).updateChildren(updates)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        MyUtils.hideProgress(context, progressDialog);
                        // These are the keys the user screens read, as UserSyllabusActivity does
                        // with getDefaultStudent and getDefaultStudentCenter, so they are stored
                        // before the dashboard opens.
                        localDB.setDefaultStudent(studentKey);
                        localDB.setDefaultStudentCenter(centerKey);
                        Intent intent = new Intent(context, UserDashboardActivity.class);
                        // CLEAR_TASK together with NEW_TASK empties the back stack, so Back from
                        // the dashboard cannot return to this form.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The screen stays open, so the user can submit again.
                        MyUtils.hideProgress(context, progressDialog);
                        Toast.makeText(context, getString(R.string.unable_to_submit), Toast.LENGTH_LONG).show();
                    }
                });
    }
}
