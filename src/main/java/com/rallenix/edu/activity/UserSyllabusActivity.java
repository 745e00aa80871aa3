/*
 * Lists the subject names of the default student's course through three chained single reads under
 * the default student's center: the student's short profile, then its course's subject-structure
 * key, then that structure's subjects. Each step starts the next only when it found something. So
 * the progress dialog shown at the start is hidden on exactly one ending path: the filled list,
 * nothingToShow or showError. The programme line shows course and batch names as soon as the
 * profile arrives, even when the later reads find nothing.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.StudentShortModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * The subjects of the default student's course: the student's course, the course's subject
 * structure (course/details/{course}/subject) and that structure's subjects
 * (subjectStructure/{key}/subjects/{subject}/name), read as the result and timetable screens do.
 */
public class UserSyllabusActivity extends AppCompatActivity {

    private Context context;
    private LocalDB localDB;
    private ProgressDialog progressDialog;
    private TextView textViewProgramme;
    private ListView listViewSubjects;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_syllabus);
        init();
        readStudent();
    }

    /**
     * Must run before readStudent, which uses the localDB, progressDialog and views set here.
     */
    private void init() {
        context = this;
        localDB = new LocalDB(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        // The user can dismiss the dialog with Back but not by tapping outside it; the reads carry
        // on either way.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        textViewProgramme = findViewById(R.id.textViewProgramme);
        listViewSubjects = findViewById(R.id.listViewSubjects);
    }

    /**
     * Uses the default student's center rather than LocalDB.getCenter(), so the path follows the
     * student chosen on this device.
     */
    private DatabaseReference centerReference() {
        return FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter());
    }

    private void readStudent() {
        MyUtils.showProgress(context, progressDialog);
        // Keyed by the default student stored in LocalDB; a missing profile yields a null model
        // and ends at nothingToShow.
        centerReference().child("student").child("profile_short").child(localDB.getDefaultStudent())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapStudent) {
                        StudentShortModel student = snapStudent.getValue(StudentShortModel.class);
                        if (student == null) {
                            nothingToShow();
                            return;
                        }
                        // Set before the course check, so a profile without a course still shows
                        // its names; a missing name appears as the text "null" through string
                        // concatenation.
                        textViewProgramme.setText(student.getCourseName() + " - " + student.getBatchName());
                        if (student.getCourse() == null) {
                            nothingToShow();
                            return;
                        }
                        readCourse(student.getCourse());
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        showError(databaseError);
                    }
                });
    }

    private void readCourse(String course) {
        centerReference().child("course").child("details").child(course).child("subject")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapSubject) {
                        // course/details/{course}/subject holds a single string, the
                        // subject-structure key; no value ends the chain.
                        String subjectStructureKey = snapSubject.getValue(String.class);
                        if (subjectStructureKey == null) {
                            nothingToShow();
                        } else {
                            readSubjects(subjectStructureKey);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        showError(databaseError);
                    }
                });
    }

    private void readSubjects(String subjectStructureKey) {
        centerReference().child("subjectStructure").child(subjectStructureKey).child("subjects")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapSubjects) {
                        ArrayList<String> names = new ArrayList<>();
                        // With no ordering query, children come in key order, so the list follows
                        // the subject keys, not the names.
                        for (DataSnapshot snapshot : snapSubjects.getChildren()) {
                            names.add(snapshot.child("name").getValue(String.class));
                        }
                        // No subjects ends like the earlier misses, so the user sees a toast
                        // instead of an empty list.
                        if (names.isEmpty()) {
                            nothingToShow();
                            return;
                        }
                        MyUtils.hideProgress(context, progressDialog);
                        listViewSubjects.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        showError(databaseError);
                    }
                });
    }

    /**
     * Shared ending for every read that found nothing: progress is hidden before the toast, and
     * the screen stays open.
     */
    private void nothingToShow() {
        MyUtils.hideProgress(context, progressDialog);
        Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
    }

    /**
     * Shared ending for a cancelled read: the dialog shows the database's own message under the
     * oops title.
     */
    private void showError(DatabaseError databaseError) {
        MyUtils.hideProgress(context, progressDialog);
        MyUtils.showSimpleDialog(context, getString(R.string.oops), databaseError.getMessage());
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that is still showing when the screen closes while a read is pending.
        MyUtils.hideProgress(context, progressDialog);
        super.onDestroy();
    }
}
