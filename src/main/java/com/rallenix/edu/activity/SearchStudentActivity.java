/*
 * Lets a signed-in user find a student of the stored center and link that student to their
 * account. search queries the center's short student profiles by contact and, only if nothing
 * matches, by ID. showStudents turns the matches into list rows whose taps call linkStudent.
 * linkStudent writes the link, records the student and its center in LocalDB as the ones shown,
 * and replaces the task with the dashboard. The progress dialog is shown before each database step
 * and hidden in its callbacks.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.StudentSearchRecyclerAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.SearchStudentViewHolder;
import com.rallenix.edu.model.SearchStudentModel;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Finds a student of the center by contact number or student ID and links the chosen one to the
 * signed-in user (user/{uid}/students/{studentKey} = center), then opens the dashboard. Opened
 * from the login, the student dashboards and ManageStudentsActivity's Add.
 */
public class SearchStudentActivity extends AppCompatActivity {

    private Context context;
    private LocalDB localDB;
    private ProgressDialog progressDialog;
    private FirebaseUser firebaseUser;
    private EditText editTextSearch;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_student);
        // init runs before the sign-in check so that context and the views already exist for the
        // redirect below and for the listeners.
        init();
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user there is no uid to link under, so the screen hands over to
        // OutActivity and returns before the search button is wired.
        if (firebaseUser == null) {
            Intent intent = new Intent(context, OutActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = this;
        localDB = new LocalDB(this);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        // Not cancelable: the dialog stays until a callback hides it, which blocks further taps
        // while a query or write is running.
        progressDialog.setCancelable(false);
        editTextSearch = findViewById(R.id.editTextSearch);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Looks the text up as a contact number first (as the phone sign-in does), then as a student ID.
     */
    private void search() {
        final String text = editTextSearch.getText().toString().trim();
        editTextSearch.setError(null);
        if (TextUtils.isEmpty(text)) {
            editTextSearch.setError(getString(R.string.error_field_required));
            editTextSearch.requestFocus();
            return;
        }
        MyUtils.showProgress(context, progressDialog);
        // Both lookups read the same node, center/{center}/student/profile_short, so the center
        // must already be stored in LocalDB.
        final DatabaseReference refStudents = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("student").child("profile_short");
        // equalTo matches the whole trimmed text exactly; a partial number or ID finds nothing.
        refStudents.orderByChild("contact").equalTo(text).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshotByContact) {
                if (snapshotByContact.hasChildren()) {
                    showStudents(snapshotByContact);
                    return;
                }
                // The ID query runs only when no contact matched, so a text matching both kinds
                // shows just the contact matches; its result, empty or not, goes to showStudents.
                refStudents.orderByChild("id").equalTo(text).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshotById) {
                        showStudents(snapshotById);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        MyUtils.hideProgress(context, progressDialog);
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                MyUtils.hideProgress(context, progressDialog);
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showStudents(DataSnapshot snapshot) {
        MyUtils.hideProgress(context, progressDialog);
        ArrayList<SearchStudentModel> students = new ArrayList<>();
        // Each child's key is the student key later written by linkStudent; the programme line
        // joins course and batch names, e.g. course A and batch B give "A - B".
        for (DataSnapshot child : snapshot.getChildren()) {
            SearchStudentModel model = new SearchStudentModel();
            model.key = child.getKey();
            model.setName(child.child("name").getValue(String.class));
            model.setCenter(localDB.getCenter());
            model.setProgramme(child.child("courseName").getValue(String.class) + " - " + child.child("batchName").getValue(String.class));
            model.setImage(child.child("image").getValue(String.class));
            students.add(model);
        }
        // An empty result still sets an empty adapter below, which clears rows left from an
        // earlier search.
        if (students.isEmpty()) {
            Toast.makeText(context, getString(R.string.no_student_found), Toast.LENGTH_LONG).show();
        }
        // Rows are bound by the adapter as usual; this subclass only adds the tap that links the
        // row's student.
        recyclerView.setAdapter(new StudentSearchRecyclerAdapter(context, students, true) {
            @Override
            public void onBindViewHolder(final SearchStudentViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                holder.cardViewParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The holder's position is read at tap time rather than the bound
                        // position, so the student taken matches the row even if positions have
                        // shifted.
                        linkStudent(getItem(holder.getAdapterPosition()));
                    }
                });
            }
        });
    }

    /**
     * Adds the student to the user's students (the others stay), makes it the student shown, and
     * opens the dashboard.
     */
    private void linkStudent(final SearchStudentModel student) {
        MyUtils.showProgress(context, progressDialog);
        // Only this one child is set, so students already linked under the user are kept; the
        // stored value is the student's center.
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid()).child("students").child(student.key)
                .setValue(student.getCenter())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        MyUtils.hideProgress(context, progressDialog);
                        // The defaults are stored only after the write succeeded, so a failed link
                        // leaves the student shown unchanged.
                        localDB.setDefaultStudent(student.key);
                        localDB.setDefaultStudentCenter(student.getCenter());
                        Intent intent = new Intent(context, UserDashboardActivity.class);
                        // CLEAR_TASK together with NEW_TASK starts the dashboard in a fresh task,
                        // so Back cannot return to this search or the screens before it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MyUtils.hideProgress(context, progressDialog);
                        Toast.makeText(context, getString(R.string.unable_to_submit), Toast.LENGTH_LONG).show();
                    }
                });
    }
}
