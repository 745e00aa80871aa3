/*
 * Shows the signed-in student's weekly timetable as swipeable tabs, one tab per day. onCreate
 * builds the views and shows a loading dialog, and onStart registers the auth listener. The
 * listener's first call with a user present starts a chain of single reads from the realtime
 * database: the student profile, the staff names, the course's subject structure key, the subject
 * names and, last, the batch timetable. Each read starts the next from inside its callback, so the
 * student and both name maps are ready before the day fragments are built. Sign-out sends the user
 * to OutActivity, and the loading dialog is hidden on each branch where the chain ends.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.ViewPagerAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.helper.TimetableFragment;
import com.rallenix.edu.helper.WrapContentHeightViewPager;
import com.rallenix.edu.model.StaffModelShort;
import com.rallenix.edu.model.StudentShortModel;
import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

public class UserTimetableActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{

    private LocalDB localDB;
    private FirebaseAuth.AuthStateListener authStateListener;
    private DrawerLayout drawer;
    private Toolbar toolbar;
    private Context context;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    /**
     * Set on the first auth callback that has a user, so the read chain starts once per activity
     * instance even though the listener is called again each time onStart re-registers it.
     */
    private Boolean authFlag = false;
    private WrapContentHeightViewPager viewPagerSchedule;
    /**
     * Filled by readStudentShortProfile; prepareSchedule and showStudentSchedule read its course
     * and batch keys, so they must run only after it is set.
     */
    private StudentShortModel student;
    private ProgressDialog progressDialog;
    private TabLayout tabLayoutSchedule;
    /**
     * One adapter is reused for every load; showStudentSchedule clears its fragments before adding
     * new ones.
     */
    private ViewPagerAdapter adapterSchedule = new ViewPagerAdapter(getSupportFragmentManager());
    private LinearLayout linearLayoutScheduleContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_timetable);
        // init must run first because it sets context and localDB, which the auth listener and the
        // database reads use.
        init();
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);
    }

    /**
     * Stores the context, opens the local store that supplies the default student and center keys,
     * and shows a loading dialog that stays up until the read chain ends; back can cancel it, but
     * a touch outside it cannot.
     */
    private void init() {
        context = this;
        localDB = new LocalDB(UserTimetableActivity.this);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        linearLayoutScheduleContainer = findViewById(R.id.linearLayoutScheduleContainer);
        viewPagerSchedule = findViewById(R.id.viewPagerSchedule);
        tabLayoutSchedule = findViewById(R.id.tabLayoutSchedule);
    }

    /**
     * Builds the listener only; onStart attaches it and onStop detaches it, so it acts only while
     * the activity is visible.
     */
    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // No signed-in user: hide the dialog, open OutActivity with CLEAR_TOP so
                // activities above it in the task are dropped, and close this screen.
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        if (!authFlag) {
                            authFlag = true;
                            readStudentShortProfile();
                        }
                    }
                }
            }
        };
    }

    /**
     * Reads the student's short profile under the default center and default student keys from
     * localDB. A missing node ends the chain with a nothing-to-show message; otherwise the
     * deserialized profile is stored in student before prepareSchedule runs.
     */
    private void readStudentShortProfile() {
        DatabaseReference databaseReferenceStudent = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("student").child("profile_short").child(localDB.getDefaultStudent());
        // keepSynced keeps this node cached and synced locally, so the single read can be answered
        // from the local copy; every reference in this activity does the same.
        databaseReferenceStudent.keepSynced(true);
        databaseReferenceStudent.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    MyUtils.hideProgress(context, progressDialog);
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                    return;
                }
                student = dataSnapshot.getValue(StudentShortModel.class);
                prepareSchedule();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                onLoadFailed(databaseError);
            }
        });
    }

    /**
     * Makes the toolbar the action bar, links it to the drawer through a toggle button, and routes
     * menu taps to onNavigationItemSelected.
     */
    private void setupNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState sets the toggle icon to match whether the drawer is open or closed.
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);

    }

    /**
     * Runs three nested reads, each started inside the previous callback: all staff short profiles
     * into a key-to-name map, the course details for student.getCourse() to get its subject
     * structure key, and that structure's subjects into a second key-to-name map. Both maps then
     * go to showStudentSchedule, and any cancelled read ends the chain through onLoadFailed.
     */
    private void prepareSchedule() {
        final DatabaseReference databaseReferenceStaffShort = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("staff").child("profile_short");
        databaseReferenceStaffShort.keepSynced(true);
        databaseReferenceStaffShort.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot staffSnapshot) {
                // Maps each staff key to its profile name, e.g. a child s1 whose profile name is
                // set gives s1 mapped to that name; the map is passed to every day fragment.
                final HashMap<String, String> staffKeyNameMap = new HashMap<>();
                for (DataSnapshot singleSnapshot : staffSnapshot.getChildren()) {
                    StaffModelShort staffModelShort = singleSnapshot.getValue(StaffModelShort.class);
                    staffKeyNameMap.put(singleSnapshot.getKey(), staffModelShort.getName());
                }
                final DatabaseReference databaseReferenceCourse = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter())
                        .child("course").child("details").child(student.getCourse());
                databaseReferenceCourse.keepSynced(true);
                databaseReferenceCourse.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshotCourse) {
                        String subjectStructureKey = dataSnapshotCourse.child("subject").getValue(String.class);
                        // A course without a subject field ends the chain here with a
                        // nothing-to-show message, since the subjects path cannot be built without
                        // the key.
                        if (subjectStructureKey == null) {
                            MyUtils.hideProgress(context, progressDialog);
                            Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                            return;
                        }
                        final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                .child("center").child(localDB.getDefaultStudentCenter())
                                .child("subjectStructure").child(subjectStructureKey).child("subjects");
                        databaseReference.keepSynced(true);
                        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // Maps each subject key to the child's name field; a subject with
                                // no name maps to null.
                                final HashMap<String, String> subjectKeyNameMap = new HashMap<>();
                                for (DataSnapshot singleSnapshot : dataSnapshot.getChildren()) {
                                    subjectKeyNameMap.put(singleSnapshot.getKey(), singleSnapshot.child("name").getValue(String.class));
                                }
                                showStudentSchedule(subjectKeyNameMap, staffKeyNameMap);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                onLoadFailed(databaseError);
                            }
                        });

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        onLoadFailed(databaseError);
                    }
                });


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                onLoadFailed(databaseError);
            }
        });
    }

    /**
     * Reads the batch timetable for student.getBatch() and makes one TimetableFragment per day
     * child, in the order the snapshot returns them, each given that day's snapshot and both name
     * maps. Old fragments are cleared first so a repeated load does not add a second set of tabs.
     */
    private void showStudentSchedule(final HashMap<String, String> subjectKeyNameMap, final HashMap<String, String> staffKeyNameMap) {
        adapterSchedule.removeFragments();
        DatabaseReference databaseReferenceSchedule = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("batch").child("timetable").child(student.getBatch());
        databaseReferenceSchedule.keepSynced(true);
        databaseReferenceSchedule.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshotSchedule) {
                // An empty or missing timetable only shows a message; no adapter is attached, but
                // the dialog is still hidden below.
                if (!dataSnapshotSchedule.hasChildren()) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                } else {
                    for (DataSnapshot singleDaySnapshot : dataSnapshotSchedule.getChildren()) {
                        String dayKey = singleDaySnapshot.getKey();
                        // The tab title is characters 1 to 3 of the day key, e.g. a key 1Monday
                        // gives Mon; a key shorter than four characters makes substring throw.
                        String dayShortName = dayKey.substring(1, 4);
                        TimetableFragment fragmentSchedule = new TimetableFragment();
                        fragmentSchedule.setupTimetableFragment(context, singleDaySnapshot, subjectKeyNameMap, staffKeyNameMap);
                        adapterSchedule.addFragment(fragmentSchedule, dayShortName);

                    }
                    // The adapter is attached after all fragments are added, and the tabs are
                    // bound to the pager afterwards, so each fragment gets one tab titled with its
                    // day name.
                    viewPagerSchedule.setAdapter(adapterSchedule);
                    adapterSchedule.notifyDataSetChanged();
                    tabLayoutSchedule.setupWithViewPager(viewPagerSchedule);
                    adapterSchedule.notifyDataSetChanged();
                }

                // Reached on both branches, so the dialog closes whether or not any day was found.
                MyUtils.hideProgress(context, progressDialog);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                onLoadFailed(databaseError);
            }
        });
    }

    /**
     * Shared end for every cancelled read in the chain: hides the dialog and shows the database
     * error's own message.
     */
    private void onLoadFailed(DatabaseError databaseError) {
        MyUtils.hideProgress(context, progressDialog);
        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Hands the tapped item id to MyUtils.navigateStudent together with the toolbar and auth
     * instance, then closes the drawer; returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        MyUtils.navigateStudent(item.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Pauses Glide image loads tied to this context while the activity is not in the foreground;
     * onResume restarts them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    /**
     * Adding the listener makes Firebase call it with the current auth state, and that call is
     * what starts the read chain on first start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    /**
     * Detaching here stops sign-out redirects and new read chains from starting while the activity
     * is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    /**
     * Back first closes an open drawer; only when the drawer is closed does it leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
