/*
 * Lists the students linked to the signed-in user, read from user/<uid>/students, where each child
 * key is a student key and its value is the center holding that student's profile. When auth
 * reports a user, readUserStudents reads those links once and calls readStudentShortProfile for
 * each link. Each profile read fills four maps keyed by student key and counts completed reads.
 * When the count equals the number of links, setupStudentsAdapter binds a FirebaseRecyclerAdapter
 * over the same links and fills rows from the maps. A profile that stays missing after repeated
 * tries has its link removed, which reloads everything, and tapping a row stores the student and
 * center in LocalDB and opens UserDashboardActivity.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.SearchStudentViewHolder;
import com.rallenix.edu.model.StudentShortModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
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

public class ManageStudentsActivity extends AppCompatActivity {

    /**
     * Set by readUserStudents and reused as the recycler adapter's query, so the rows follow the
     * same links.
     */
    DatabaseReference refMyStudents;
    private FirebaseRecyclerAdapter adapter;
    FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Rebuilt at the start of every pass that finds links; until then the name, image and
     * programme maps are null.
     */
    private HashMap<String, String> mapKeyName;
    private HashMap<String, String> mapKeyImage;
    private HashMap<String, String> mapKeyProgramme;
    private HashMap<String, String> mapKeyCenter = new HashMap<>();
    private Context context;
    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;
    private LocalDB localDB;
    FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    private FirebaseUser firebaseUser;
    /**
     * Links found in this pass versus profiles found. The adapter is built at the moment the two
     * are equal, and both are reset per pass.
     */
    int toReadStudent = 0;
    int readStudentShortProfile = 0;
    /**
     * Miss count of the latest retried student; each key's own count is kept in mapKeyRetry.
     */
    private int retry = 0;
    /**
     * An entry is dropped when its profile is found or when its tenth miss removes the link, so a
     * later pass starts counting from zero.
     */
    private HashMap<String, Integer> mapKeyRetry = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_recyclerview);
        // The up arrow is handled in onOptionsItemSelected, which finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        init();
        setupAuthStateListener();
    }

    private void init() {
        context = this;
        localDB = new LocalDB(this);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Stays up until readUserStudents gets its answer.
        progressDialog.show();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Reversed layout shows the last link first.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * Reads one short profile from center/<center>/student/profile_short/<key>, using the center
     * stored in the user's link.
     */
    private void readStudentShortProfile(final String studentKey, final String studentCenter) {
        MyUtils.logThis("readStudentShortProfile");
        DatabaseReference databaseReference = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(studentCenter)
                .child("student")
                .child("profile_short")
                .child(studentKey);
        databaseReference.keepSynced(true);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                MyUtils.logThis("ValueEventListener");
                // Null when the snapshot is missing; it is only used in the branch where the
                // snapshot exists.
                StudentShortModel model = dataSnapshot.getValue(StudentShortModel.class);
                // A missing profile is retried after 1000 ms. retry is incremented before the
                // check, so starting from 0 the first nine misses each schedule a retry, and the
                // tenth removes the link through applyStudentDeletion. Misses are counted per
                // student key.
                if (!dataSnapshot.exists()) {
                    Integer tries = mapKeyRetry.get(studentKey);
                    retry = (tries == null ? 0 : tries) + 1;
                    mapKeyRetry.put(studentKey, retry);
                    if (retry < 10) {
                        // The Handler posts on the calling thread's looper, and after 1000 ms the
                        // same read is repeated with the same key and center.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.logThis("retry " + retry);
                                readStudentShortProfile(studentKey, studentCenter);
                            }
                        }, 1000);
                    } else {
                        mapKeyRetry.remove(studentKey);
                        applyStudentDeletion(studentKey);
                    }
                } else {
                    mapKeyRetry.remove(studentKey);
                    mapKeyName.put(studentKey, model.getName());
                    mapKeyImage.put(studentKey, model.getImage());
                    // Joins course and batch with " - ", e.g. "Maths" and "A" give "Maths - A". A
                    // null part prints as "null".
                    mapKeyProgramme.put(studentKey, model.getCourseName() + " - " + model.getBatchName());
                    mapKeyCenter.put(studentKey, studentCenter);
                    // Counts only profiles that were found; a missed key adds to the count on a
                    // later successful retry.
                    readStudentShortProfile++;
                    // Equality holds after the last profile arrives, whatever the order, so the
                    // adapter is built once per pass.
                    if (toReadStudent == readStudentShortProfile) {
                        setupStudentsAdapter();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Removes the link from user/<uid>/students. On success it reruns readUserStudents, which
     * resets the counters and maps and restarts every profile read.
     */
    private void applyStudentDeletion(String studentKey) {
        MyUtils.logThis("applyStudentDeletion");
        MyUtils.showProgress(context, progressDialog);
        DatabaseReference reference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("user")
                .child(firebaseUser.getUid());
        Map map = new HashMap();
        // A null value in updateChildren deletes that child path.
        map.put("students/" + studentKey, null);
        reference.updateChildren(map)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        MyUtils.hideProgress(context, progressDialog);
                        readUserStudents();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MyUtils.hideProgress(context, progressDialog);
                        Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Reads the user's links once. An empty node only shows a message and leaves any previous
     * adapter in place.
     */
    private void readUserStudents() {
        refMyStudents = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("user")
                .child(firebaseUser.getUid())
                .child("students");
        refMyStudents.keepSynced(true);
        refMyStudents.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                MyUtils.logThis(dataSnapshot.toString());
                progressDialog.hide();
                progressDialog.dismiss();
                if (!dataSnapshot.hasChildren()) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                } else {
                    toReadStudent = 0;
                    readStudentShortProfile = 0;
                    mapKeyName = new HashMap<>();
                    mapKeyImage = new HashMap<>();
                    mapKeyProgramme = new HashMap<>();
                    mapKeyCenter = new HashMap<>();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        toReadStudent++;
                        // Each link's value is read as the center string and passed on with the
                        // key.
                        readStudentShortProfile(snapshot.getKey(), snapshot.getValue(String.class));
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.hide();
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Stops the old adapter before replacing it so the earlier one no longer listens to the query.
     * Each bound item's value is the student's center.
     */
    private void setupStudentsAdapter() {
        FirebaseRecyclerOptions<String> options =
                new FirebaseRecyclerOptions.Builder<String>()
                        .setQuery(refMyStudents, String.class)
                        .build();
        if (adapter != null) {
            adapter.stopListening();
        }
        adapter = new FirebaseRecyclerAdapter<String, SearchStudentViewHolder>(options) {
            @Override
            public SearchStudentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_search_student, parent, false);
                return new SearchStudentViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(SearchStudentViewHolder viewHolder, int position, final String studentCenter) {
                // The row's student key is the link key, which matches the keys used in the maps.
                String studentKey = getRef(position).getKey();
                viewHolder.textViewName.setText(mapKeyName.get(studentKey));
                viewHolder.textViewCenter.setText(mapKeyCenter.get(studentKey));
                viewHolder.textViewProgramme.setText(String.valueOf(mapKeyProgramme.get(studentKey)));
                // The default icon is set first because row views are recycled. Without it, a
                // student with no image would keep the previous row's thumbnail.
                viewHolder.imageViewImage.setImageResource(R.drawable.ic_student_male);
                if (mapKeyImage.get(studentKey) != null && !mapKeyImage.get(studentKey).equals("")) {
                    MyUtils.loadThumbnailGlide(context, viewHolder.imageViewImage, mapKeyImage.get(studentKey));
                }
                viewHolder.cardViewParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stores the center from the bound link and the student key before opening
                        // the dashboard.
                        localDB.setDefaultStudentCenter(studentCenter);
                        localDB.setDefaultStudent(studentKey);
                        Intent intent = new Intent(context, UserDashboardActivity.class);
                        startActivity(intent);
                    }
                });
            }
        };
        recyclerView.setAdapter(adapter);
        // FirebaseRecyclerAdapter fills rows only after startListening; onDestroy stops it.
        adapter.startListening();
    }

    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // Runs on each onStart, because adding the listener triggers a callback, so the
                // list is reloaded whenever the activity becomes visible.
                if (firebaseAuth.getCurrentUser() != null) {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    readUserStudents();
                } else {
                    MyUtils.hideProgress(context, progressDialog);
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_add) {
            Intent intent = new Intent(context, SearchStudentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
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
        // Auth changes are only handled between onStart and onStop.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees Glide's memory cache and stops the adapter's query listening before the activity
        // is destroyed.
        Glide.get(this).clearMemory();
        if (adapter != null) {
            adapter.stopListening();
        }
        super.onDestroy();
    }
}
