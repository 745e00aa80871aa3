/*
 * Shows the students of one batch from a Firebase Realtime Database center, with spinners to pick
 * the course and batch, a search box, and per-student actions. onCreate builds the views and an
 * auth listener. The first time a signed-in user is seen, readUser listens to that user's record,
 * applies its authorization to the drawer and the add action, and builds the programme from the
 * center's roles. Picking a course rebuilds the batch spinner, and picking a batch re-queries the
 * students. The center is read from LocalDB at each query, and the live listeners are kept in
 * fields so they can be detached later.
 */
package com.rallenix.edu.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.StudentRecyclerAdapter;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.ProgrammeModel;
import com.rallenix.edu.model.StudentShortModel;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StudentListActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Course and batch keys from the launching intent's extras. batchKey is matched against the
     * batch list the next time the course spinner fires after a preselection.
     */
    String batchKey, courseKey;
    /**
     * Set only when the intent's course key is found among the programme's courses. It makes the
     * course listener apply batchKey once and is then cleared, so later course picks do not
     * re-apply the intent's batch.
     */
    boolean isCourseChanged;
    private FirebaseUser firebaseUser;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseAnalytics firebaseAnalytics;
    private LocalDB localDB;
    private DrawerLayout drawer;
    private TextView textViewSummary;
    private Toolbar toolbar;
    private ProgrammeModel programmeModel;
    private Menu optionsMenu, navMenu;
    private Context context;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerViewAttendees;
    private StudentRecyclerAdapter attendeesAdapter;
    /**
     * Never mutated in place: each data change builds a new list and a new adapter around it.
     */
    private ArrayList<StudentShortModel> attendeeList = new ArrayList<>();
    private Spinner spinnerCourse, spinnerBatch;
    /**
     * Batch whose students are shown; the batch spinner sets it before showStudents builds its
     * query from it.
     */
    private String selectedBatchKey;
    private ArrayAdapter<String> spinnerAdapterCourse, spinnerAdapterBatch;
    /**
     * Guards readUser. The auth listener runs again after every onStart re-registration, and
     * without this flag each run would attach another user listener.
     */
    private Boolean authFlag = false;
    private CardView card1;
    /**
     * The query and listener are kept as a pair so the next batch selection, or onDestroy, can
     * detach the old listener.
     */
    private Query studentsQuery;
    private ValueEventListener studentsListener;
    private DatabaseReference userRef;
    private ValueEventListener userListener;
    /**
     * Remembered write permission for the add action. It starts true, so the action shows until
     * the user record says otherwise.
     */
    private boolean addAllowed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_list);

        // init must run first: the drawer setup needs the toolbar, and the listeners need the
        // spinners and context it assigns.
        init();
        setupNavigationDrawer();
        setOnClickListeners();
        setupAuthStateListener();
        MyUtils.internetStateListener(context);
    }

    private void init() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = this;
        localDB = new LocalDB(this);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Shown at once and left up until readUser's callback dismisses it. Back can cancel it,
        // but touches outside cannot.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        spinnerCourse = findViewById(R.id.spinnerCourse);
        spinnerBatch = findViewById(R.id.spinnerBatch);
        recyclerViewAttendees = findViewById(R.id.recyclerViewAttendees);
        card1 = findViewById(R.id.card1);
        textViewSummary = findViewById(R.id.textViewSummary);

        attendeeList = new ArrayList<>();
        // An empty placeholder gives showStudents and the search filter a non-null adapter before
        // any batch has loaded. The recycler gets its adapter only when student data arrives.
        attendeesAdapter = new StudentRecyclerAdapter(context, attendeeList, false);

        recyclerViewAttendees.setLayoutManager(new LinearLayoutManager(this));
    }

    private void setOnClickListeners() {

        spinnerCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Maps the spinner position to a course key through programmeModel, so course
                // names and keys must share one order. Example: if the keys are [c1, c2] and
                // position 1 is selected, courseKey is c2.
                String courseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                // A new batch adapter resets the batch selection. Students are loaded by the batch
                // listener below, not here.
                spinnerAdapterBatch = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, programmeModel.getBatchNames(courseKey));
                spinnerAdapterBatch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerBatch.setAdapter(spinnerAdapterBatch);

                if (isCourseChanged) {
                    // There is no break, so with duplicate keys the last match wins. Example:
                    // batch keys [b1, b2, b3] with batchKey b2 select position 1.
                    for (int i = 0; i < programmeModel.getBatchKeys(courseKey).size(); i++) {
                        if (programmeModel.getBatchKeys(courseKey).get(i).equals(batchKey)) {
                            spinnerBatch.setSelection(i);
                        }
                    }
                    isCourseChanged = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        spinnerBatch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The course is read again from the spinner's position, and the batch key from the
                // same course's key list at the batch position.
                String courseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                selectedBatchKey = programmeModel.getBatchKeys(courseKey).get(spinnerBatch.getSelectedItemPosition());
                // Each batch selection replaces the student query, even when the same batch is
                // chosen again.
                showStudents();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * Runs on every change to the user record. When the center has no roles, a dialog is shown and
     * the spinners keep whatever they had.
     */
    private void initProgramme(DataSnapshot snapshotRoles) {
        if (!snapshotRoles.exists()) {
            MyUtils.showSimpleDialog(context, "Permission Required", getString(R.string.no_roles));
        } else {
            programmeModel = new ProgrammeModel(snapshotRoles);

            spinnerAdapterCourse = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, programmeModel.getCourseNames());
            spinnerAdapterCourse.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCourse.setAdapter(spinnerAdapterCourse);

            // Extras take effect only when both keys are non-empty and the course key is found.
            // Example: course keys [c1, c2] with courseKey c2 set isCourseChanged and select
            // position 1. This runs again on each user-record update.
            Bundle intent = getIntent().getExtras();
            if (intent != null) {
                courseKey = intent.getString("courseKey");
                batchKey = intent.getString("batchKey");

                if (!TextUtils.isEmpty(courseKey) && !TextUtils.isEmpty(batchKey)) {
                    for (int i = 0; i < programmeModel.getCourseKeys().size(); i++) {
                        if (programmeModel.getCourseKeys().get(i).equals(courseKey)) {
                            isCourseChanged = true;
                            spinnerCourse.setSelection(i);
                        }
                    }
                }
            }
        }
    }

    private void showStudents() {
        // Dismissed by either onDataChange or onCancelled below.
        progressDialog.show();
        attendeesAdapter.notifyDataSetChanged();

        // Only the selected batch is listened to: the previous batch's listener goes.
        if (studentsQuery != null) studentsQuery.removeEventListener(studentsListener);
        // Reads center/<center>/student/profile_short, filtered to children whose batch field
        // equals selectedBatchKey. A value listener delivers all matching children now and again
        // on every change.
        studentsQuery = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("student").child("profile_short")
                .orderByChild("batch").equalTo(selectedBatchKey);
        studentsListener = studentsQuery.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        attendeeList = new ArrayList<>();
                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                            StudentShortModel studentShortModel = data.getValue(StudentShortModel.class);
                            // The snapshot key is not part of the stored value, so it is copied in
                            // here. The click handlers pass it on as the "key" extra.
                            studentShortModel.key = data.getKey();
                            attendeeList.add(studentShortModel);
                        }

                        // The adapter and both click listeners are rebuilt on every data change.
                        attendeesAdapter = new StudentRecyclerAdapter(context, attendeeList, false);
                        recyclerViewAttendees.setAdapter(attendeesAdapter);

                        attendeesAdapter.setOnClickListener(new StudentRecyclerAdapter.ClickListener() {
                            @Override
                            public void onItemClick(View v, StudentShortModel attendee, int position) {
                                // A plain tap opens the profile of the student that was tapped.
                                Intent intent = new Intent(context, StudentProfileActivity.class);
                                intent.putExtra("key", attendee.key);
                                context.startActivity(intent);
                            }
                        });

                        attendeesAdapter.setOnLongClickListener(new StudentRecyclerAdapter.LongClickListener() {
                            @Override
                            public void onItemLongClick(View v, final StudentShortModel attendee, int position) {

                                // A long press opens a popup menu of actions for the student that
                                // was pressed.
                                PopupMenu popup = new PopupMenu(context, v);
                                MenuInflater inflater = popup.getMenuInflater();
                                inflater.inflate(R.menu.menu_student_options, popup.getMenu());
                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        switch (item.getItemId()) {
                                            case R.id.action_edit:
                                                // Edit opens the add screen with the student's key.
                                                // The add action in the toolbar opens the same
                                                // screen without a key.
                                                Intent intent = new Intent(context, StudentAddActivity.class);
                                                intent.putExtra("key", attendee.key);
                                                startActivity(intent);
                                                break;
                                            case R.id.action_view:
                                                intent = new Intent(context, StudentProfileActivity.class);
                                                intent.putExtra("key", attendee.key);
                                                startActivity(intent);
                                                break;
                                            case R.id.action_view_as:
                                                // Stores this student and the current center as
                                                // LocalDB defaults, then opens the user dashboard.
                                                localDB.setTempStudentView();
                                                MyUtils.logThis("abcd = " + attendee.key + " , " + localDB.getCenter());
                                                localDB.setDefaultStudent(attendee.key);
                                                localDB.setDefaultStudentCenter(localDB.getCenter());
                                                intent = new Intent(context, UserDashboardActivity.class);
                                                startActivity(intent);
                                                break;
                                            case R.id.action_call:
                                                // ACTION_DIAL opens the dialer with the number
                                                // filled in; it does not place the call.
                                                intent = new Intent(Intent.ACTION_DIAL);
                                                intent.setData(Uri.parse("tel:" + attendee.getContact()));
                                                startActivity(intent);
                                                break;
                                            case R.id.action_delete:
                                                // Deletion is only started from the positive button
                                                // of this confirmation.
                                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialog));
                                                alertDialogBuilder.setTitle("Confirm delete");
                                                alertDialogBuilder.setMessage("are you sure you want to delete this student");
                                                alertDialogBuilder.setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        progressDialog.show();
                                                        // Removes the full profile and the short one, which
                                                        // feeds this list.
                                                        Map<String, Object> removal = new HashMap<>();
                                                        // Both null values go in one updateChildren call, a
                                                        // multi-path write, so the two removals apply
                                                        // together or not at all.
                                                        removal.put("profile/" + attendee.key, null);
                                                        removal.put("profile_short/" + attendee.key, null);
                                                        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                                                .child("center").child(localDB.getCenter()).child("student")
                                                                .updateChildren(removal)
                                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                    @Override
                                                                    public void onSuccess(Void aVoid) {
                                                                        progressDialog.dismiss();
                                                                        // No manual list update is needed here: removing the
                                                                        // profile_short child triggers the value listener,
                                                                        // which rebuilds the list.
                                                                        MyUtils.logAction(context, "delete", firebaseUser.getUid(), attendee.key, "student deleted " + attendee.getName(), "student profile");
                                                                        MyUtils.showDialog(context, "Student deleted",
                                                                                new GetUserCallback() {
                                                                                    @Override
                                                                                    public void done() {
                                                                                    }
                                                                                });

                                                                    }
                                                                }).addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(@NonNull Exception exception) {
                                                                progressDialog.dismiss();
                                                                MyUtils.showSimpleDialog(context, "OOPS", "unable to delete student");
                                                            }
                                                        });
                                                        // The confirmation closes as soon as the write
                                                        // starts. The outcome is reported by the success or
                                                        // failure listener.
                                                        dialogInterface.cancel();
                                                    }
                                                });
                                                alertDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.cancel();
                                                    }
                                                });
                                                alertDialogBuilder.show();

                                                break;
                                        }
                                        // Returns true for every menu id, including ids no case
                                        // handles.
                                        return true;
                                    }
                                });
                                popup.show();
                            }
                        });

                        // The count is taken from the freshly built adapter, so it reflects every
                        // student in the batch, not a filtered subset.
                        textViewSummary.setText(String.valueOf("Students (" + attendeesAdapter.getItemCount() + ")"));
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // For example, a read denied by database rules ends here. The list keeps
                        // its previous contents.
                        progressDialog.dismiss();
                        MyUtils.showSimpleDialog(context, "OOPS", "unable to load students");
                    }
                });
    }

    private void readUser() {
        // keepSynced keeps this user's node in the local cache up to date even while nothing is
        // reading it.
        DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        ref.keepSynced(true);
        // Kept so onDestroy can detach the listener.
        userRef = ref;
        userListener = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snap) {
                // When the user has no authorization entry for this center, the drawer is not
                // rendered and the add action stays as it was.
                if (snap.child("authorization").child(localDB.getCenter()).exists()) {
                    AuthorizationModel authorizationModel = snap.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authorizationModel);

                    // Example: if w_student is false, addAllowed becomes false and the add item is
                    // hidden now, or when the menu is next built.
                    if (!authorizationModel.isW_student()) {
                        // Kept for the menu, which the search rebuilds (and may not exist yet).
                        addAllowed = false;
                        if (optionsMenu != null) optionsMenu.findItem(R.id.action_add).setVisible(false);
                    }
                }
                // Roles are read whether or not authorization exists; initProgramme shows the
                // permission dialog when they are absent.
                initProgramme(snap.child("roles").child(localDB.getCenter()));

                // Dismisses the dialog that init showed.
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressDialog.dismiss();
                MyUtils.showSimpleDialog(context, "OOPS", "unable to load user");
            }
        });
    }

    private void setupAuthStateListener() {
        // Only built here. onStart registers it and onStop removes it, and Firebase calls it once
        // on registration.
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth auth) {
                if (auth.getCurrentUser() == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    // Signing out anywhere sends this screen to login and finishes it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    // Only the first signed-in callback reads the user. Later callbacks just
                    // refresh firebaseUser, which the delete logging reads.
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        readUser();
                    }
                }
            }
        };
    }

    private void setupNavigationDrawer() {
        drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation icon, and syncState draws the
        // icon for the current drawer state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // Kept so readUser can render the menu from the user's authorization.
        navMenu = navigationView.getMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_add, menu);
        // Stored so readUser can hide the add item if the permission arrives after the menu
        // exists.
        this.optionsMenu = menu;

        MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        final MenuItem add = menu.findItem(R.id.action_add);
        // Covers the other order, where the user record arrived before the menu was built.
        add.setVisible(addAllowed);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(myActionMenuItem);
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // Expanding the search hides the add item and card1. Collapsing restores them, and
        // invalidateOptionsMenu rebuilds the menu so the add item again follows addAllowed.
        myActionMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                add.setVisible(false);
                card1.setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                add.setVisible(addAllowed);
                card1.setVisibility(View.VISIBLE);
                invalidateOptionsMenu();
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to SearchView's default handling. Filtering
                // happens while the user types.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filters whichever adapter is current. A data change installs a new, unfiltered
                // adapter.
                attendeesAdapter.getFilter().filter(s);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the add screen with no "key" extra. Other items fall through to the default
        // handling.
        if (item.getItemId() == R.id.action_add) {
            Intent intent = new Intent(context, StudentAddActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Navigation for every drawer item is delegated to MyUtils.navigate, and the drawer closes
        // afterwards.
        MyUtils.navigate(item.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because Firebase calls the listener on registration, sign-in is re-checked each time the
        // screen starts.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onStart, so no auth callbacks arrive while the screen is stopped.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Image loads are paused while the screen is not in the foreground and resumed in
        // onResume.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only otherwise leaves the screen.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Both database listeners are detached so their callbacks cannot touch this destroyed
        // screen. Glide's memory cache is then cleared.
        if (studentsQuery != null && studentsListener != null) studentsQuery.removeEventListener(studentsListener);
        if (userRef != null && userListener != null) userRef.removeEventListener(userListener);
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

}
