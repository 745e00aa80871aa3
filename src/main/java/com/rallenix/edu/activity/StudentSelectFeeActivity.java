/*
 * Shows the students of one course batch, read live from Firebase Realtime Database, and opens the
 * accounting screen for a tapped student. onStart registers an auth listener, and its first
 * signed-in callback calls readUser. readUser watches the user's node, applies the center's
 * authorization to the drawer and add button, and passes the center's roles to initProgramme,
 * which fills the course spinner. Picking a course rebuilds the batch spinner, and picking a batch
 * sets selectedBatchKey and has showStudents attach a filtered query that rebuilds the list on
 * every change. Optional courseKey and batchKey intent extras preselect both spinners. Both
 * database listeners are detached in onDestroy.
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

/**
 * Implements the drawer's item listener, so every navigation tap arrives at
 * onNavigationItemSelected below.
 */
public class StudentSelectFeeActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {
    /**
     * Replaced by a new list on every student snapshot, and the adapter is rebuilt on that new
     * list.
     */
    private ArrayList<StudentShortModel> attendeeList = new ArrayList<>();
    /**
     * Stays null until initProgramme finds a roles entry for the current center. Both spinner
     * listeners read it to turn positions into keys.
     */
    private ProgrammeModel programmeModel;
    private Context context;
    /**
     * Set once the first signed-in callback calls readUser. The auth listener is re-added in each
     * onStart and fires again, and this flag keeps the user listener from being attached twice.
     */
    private Boolean authFlag = false;
    private Spinner spinnerCourse, spinnerBatch;
    private ArrayAdapter<String> spinnerAdapterCourse, spinnerAdapterBatch;
    private RecyclerView recyclerViewAttendees;
    private StudentRecyclerAdapter attendeesAdapter;
    private TextView textViewSummary;
    private FirebaseUser firebaseUser;
    private CardView card1;
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private Toolbar toolbar;
    private Menu navMenu, optionsMenu;
    private DrawerLayout drawer;
    private ProgressDialog progressDialog;
    private LocalDB localDB;
    /**
     * Batch key used as the equalTo value of the student query. It is set only by the batch
     * spinner listener.
     */
    private String selectedBatchKey;
    /**
     * Kept with studentListener so the previous query can be detached when the batch changes and
     * in onDestroy.
     */
    private Query studentQuery;
    private ValueEventListener studentListener;
    /**
     * Kept with userListener so the user node listener can be detached in onDestroy.
     */
    private DatabaseReference userReference;
    private ValueEventListener userListener;
    /**
     * Null until readUser sees an authorization entry for the center. The menu code checks it
     * because the menu can be built before or after that data arrives.
     */
    private AuthorizationModel authModel;
    /**
     * Raised by initProgramme when the intent's course is found. The course listener consumes it
     * once to select the intent's batch after it replaces the batch adapter.
     */
    boolean isCourseChanged;
    /**
     * Hold the optional intent extras. The course spinner listener declares its own local
     * courseKey, which hides this field inside that callback.
     */
    String courseKey, batchKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_student_list);
        // init must run first because the later steps use the views and the context it assigns.
        // setupAuthStateListener only builds the listener, and onStart registers it.
        init();
        setupNavigationDrawer();
        setOnClickListeners();
        setupAuthStateListener();
        MyUtils.internetStateListener(context);

    }

    /**
     * Looks up views and creates the helpers. The loading dialog shown here stays up until
     * readUser's callback or an error dismisses it.
     */
    private void init() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = StudentSelectFeeActivity.this;
        localDB = new LocalDB(this);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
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
        // An adapter exists before any data arrives, so showStudents' notifyDataSetChanged and the
        // search filter have one to act on. It is attached to the RecyclerView only in the
        // snapshot callback.
        attendeesAdapter = new StudentRecyclerAdapter(context, attendeeList, false);
        recyclerViewAttendees.setLayoutManager(new LinearLayoutManager(this));
    }

    private void setOnClickListeners() {
        spinnerCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Maps the selected position to a course key, which requires getCourseKeys to list
                // keys in the same order as the names given to the course adapter.
                String courseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                // A new batch adapter is built for each course change. Setting it resets the batch
                // selection, which runs the batch listener and reloads students.
                spinnerAdapterBatch = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, programmeModel.getBatchNames(courseKey));
                spinnerAdapterBatch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerBatch.setAdapter(spinnerAdapterBatch);
                // Runs only right after an intent-driven course selection. For example, with batch
                // keys ["b1","b2"] and an intent batchKey of "b2", the loop selects position 1.
                // The loop does not break, so if keys repeated, the last match would win.
                if (isCourseChanged) {
                    for (int q = 0; q < programmeModel.getBatchKeys(courseKey).size(); q++) {
                        if (programmeModel.getBatchKeys(courseKey).get(q).equals(batchKey)) {
                            spinnerBatch.setSelection(q);
                        }
                    }
                    // Cleared so that later manual course changes keep the default first batch
                    // instead of jumping to the intent's batch.
                    isCourseChanged = false;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerBatch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Recomputes the course key from the course spinner's current position, then maps
                // the batch position to its key through the same course.
                String courseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                selectedBatchKey = programmeModel.getBatchKeys(courseKey).get(spinnerBatch.getSelectedItemPosition());
                showStudents();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


    }

    /**
     * Called on every user node change, so the course adapter and the intent preselection are
     * rebuilt each time. If the roles snapshot is missing, a dialog appears, the spinners stay
     * unfilled and programmeModel keeps its earlier value.
     */
    private void initProgramme(DataSnapshot dataSnapshot) {
        if (!dataSnapshot.exists()) {
            MyUtils.showSimpleDialog(context, "Permission Required", getString(R.string.no_roles));
        } else {
            programmeModel = new ProgrammeModel(dataSnapshot);
            spinnerAdapterCourse = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, programmeModel.getCourseNames());
            spinnerAdapterCourse.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCourse.setAdapter(spinnerAdapterCourse);
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                courseKey = bundle.getString("courseKey");
                batchKey = bundle.getString("batchKey");
                // Preselection needs both extras to be non-empty. With only one present, the
                // spinners keep their default first entries.
                if (!TextUtils.isEmpty(courseKey) && !TextUtils.isEmpty(batchKey)) {
                    for (int q = 0; q < programmeModel.getCourseKeys().size(); q++) {
                        if (programmeModel.getCourseKeys().get(q).equals(courseKey)) {
                            isCourseChanged = true;
                            // Selecting the position fires the course listener, which sees
                            // isCourseChanged and then selects the intent's batch.
                            spinnerCourse.setSelection(q);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the loading dialog and replaces the student query with one for selectedBatchKey. The
     * callback rebuilds the list, adapter, click handlers and count on every change under the
     * filtered path.
     */
    private void showStudents() {
        progressDialog.show();
        attendeesAdapter.notifyDataSetChanged();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference mRef = database.getReferenceFromUrl(getString(R.string.database_url));
        // Students are read from center/<current center>/student/profile_short.
        mRef = mRef.child("center").
                child(localDB.getCenter())
                .child("student")
                .child("profile_short");
        // Detaches the previous batch's listener so only one batch is watched. Otherwise updates
        // from an earlier batch could overwrite the list shown for the current one.
        if (studentQuery != null && studentListener != null) {
            studentQuery.removeEventListener(studentListener);
        }
        // The database filters on each child's batch field, so only students whose batch equals
        // the selected key arrive.
        studentQuery = mRef.orderByChild("batch").equalTo(selectedBatchKey);
        studentListener = studentQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A fresh list per snapshot means students removed from the batch drop out, with
                // no diffing needed.
                attendeeList = new ArrayList<>();
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    StudentShortModel model = data.getValue(StudentShortModel.class);
                    // The snapshot key is copied into the model because every later action (open,
                    // edit, delete, view as) identifies the student by it.
                    model.key = data.getKey();
                    attendeeList.add(model);
                }

                // A new adapter replaces the old one on each update, so the click and long-click
                // listeners below are attached again each time.
                attendeesAdapter = new StudentRecyclerAdapter(context, attendeeList, false);
                recyclerViewAttendees.setAdapter(attendeesAdapter);
                attendeesAdapter.setOnClickListener(new StudentRecyclerAdapter.ClickListener() {
                    @Override
                    public void onItemClick(View view, StudentShortModel studentShortModel, int position) {

                        // Tapping a student opens the accounting screen, passing the student key
                        // under the "key" extra.
                        Intent intent = new Intent(context, StaffAccountingActivity.class);
                        intent.putExtra("key", studentShortModel.key);
                        context.startActivity(intent);
                    }
                });
                attendeesAdapter.setOnLongClickListener(new StudentRecyclerAdapter.LongClickListener() {
                    @Override
                    public void onItemLongClick(View view, final StudentShortModel studentShortModel, int position) {
                        // Long press opens the student options menu anchored to the pressed row.
                        PopupMenu popupMenu = new PopupMenu(context, view);
                        MenuInflater menuInflater = popupMenu.getMenuInflater();
                        menuInflater.inflate(R.menu.menu_student_options, popupMenu.getMenu());

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.action_view: {
                                        Intent intent = new Intent(context, StudentProfileActivity.class);
                                        intent.putExtra("key", studentShortModel.key);
                                        startActivity(intent);
                                        break;
                                    }
                                    case R.id.action_edit: {
                                        Intent intent = new Intent(context, StudentAddActivity.class);
                                        intent.putExtra("key", studentShortModel.key);
                                        startActivity(intent);
                                        break;
                                    }
                                    case R.id.action_delete: {
                                        // Deletion goes through a confirm dialog, and only the
                                        // positive button starts the database write.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialog));
                                        builder.setTitle("Confirm delete");
                                        builder.setMessage("are you sure you want to delete this student");
                                        builder.setPositiveButton("CONFIRM",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                        progressDialog.show();
                                                        FirebaseDatabase database = FirebaseDatabase.getInstance();
                                                        DatabaseReference mRef = database.getReferenceFromUrl(getString(R.string.database_url));
                                                        mRef = mRef.child("center").
                                                                child(localDB.getCenter())
                                                                .child("student");
                                                        // Writing null deletes the student's full profile and
                                                        // the short one, which feeds this list. The confirm
                                                        // dialog closes at once and does not wait for this write.
                                                        Map<String, Object> removal = new HashMap<>();
                                                        removal.put("profile/" + studentShortModel.key, null);
                                                        removal.put("profile_short/" + studentShortModel.key, null);
                                                        // updateChildren applies both paths as a single
                                                        // multi-path update. On success, the profile_short
                                                        // listener above also fires without this student, so
                                                        // the list refreshes without a manual reload.
                                                        mRef.updateChildren(removal).
                                                                addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                    @Override
                                                                    public void onSuccess(Void aVoid) {
                                                                        progressDialog.dismiss();
                                                                        // Records the deletion with the signed-in user's
                                                                        // uid, the student key and name.
                                                                        MyUtils.logAction(context, "delete", firebaseUser.getUid(), studentShortModel.key, "student deleted " + studentShortModel.getName(), "student profile");

                                                                        MyUtils.showDialog(context, "Student deleted", new GetUserCallback() {
                                                                            @Override
                                                                            public void done() {

                                                                            }
                                                                        });
                                                                    }
                                                                }).addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(@NonNull Exception e) {
                                                                progressDialog.dismiss();
                                                                MyUtils.showSimpleDialog(context, "OOPS", "unable to delete student");
                                                            }
                                                        });
                                                        dialog.cancel();
                                                    }
                                                });
                                        builder.setNegativeButton("CANCEL",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });

                                        builder.show();
                                        break;
                                    }
                                    case R.id.action_call: {
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        // ACTION_DIAL only opens the dialer with the number filled
                                        // in. It does not place the call.
                                        intent.setData(Uri.parse("tel:" + studentShortModel.getContact()));
                                        startActivity(intent);
                                        break;
                                    }
                                    case R.id.action_view_as: {
                                        // Stores the student key and the current center in LocalDB
                                        // before opening the user dashboard for this student.
                                        localDB.setTempStudentView();
                                        MyUtils.logThis("abcd = " + studentShortModel.key + " , " + localDB.getCenter());
                                        localDB.setDefaultStudent(studentShortModel.key);
                                        localDB.setDefaultStudentCenter(localDB.getCenter());
                                        Intent intent = new Intent(context, UserDashboardActivity.class);
                                        startActivity(intent);
                                        break;
                                    }
                                }
                                // Returning true marks every popup item click as handled,
                                // including ids not matched above.
                                return true;
                            }
                        });
                        popupMenu.show();
                    }
                });
                // The count comes from the new adapter, so it matches the number of children in
                // this snapshot.
                textViewSummary.setText(String.valueOf("Students (" + attendeesAdapter.getItemCount() + ")"));
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A cancelled query, for example from denied read access, closes the loading
                // dialog and shows the database message.
                progressDialog.dismiss();
                MyUtils.showSimpleDialog(context, "OOPS", databaseError.getMessage());
            }
        });


    }

    /**
     * Keeps a live listener on user/<uid>. keepSynced keeps that node fresh in the local cache,
     * and every change reapplies permissions and rebuilds the course spinner.
     */
    private void readUser() {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).
                child("user").child(firebaseUser.getUid());
        reference.keepSynced(true);
        userReference = reference;
        userListener = reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // Permissions are read only for the current center. Without that entry, the drawer
                // is not re-rendered and authModel keeps its previous value.
                if (dataSnapshot.child("authorization").child(localDB.getCenter()).exists()) {

                    AuthorizationModel model = dataSnapshot.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    authModel = model;

                    MyUtils.renderDrawerUI(navMenu, model);

                    // Hides the add action when the user lacks student write permission. If the
                    // options menu does not exist yet, onCreateOptionsMenu applies authModel when
                    // it builds the menu.
                    if (!model.isW_student() && optionsMenu != null) {
                        optionsMenu.findItem(R.id.action_add).setVisible(false);
                    }
                }
                // The roles entry for the center is passed whether or not authorization existed,
                // and initProgramme handles a missing entry.
                initProgramme(dataSnapshot.child("roles").child(localDB.getCenter()));
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                MyUtils.showSimpleDialog(context, "OOPS", databaseError.getMessage());
            }
        });

    }

    /**
     * A signed-out state sends the user to login and finishes this screen. A signed-in state
     * starts readUser once.
     */
    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    // CLEAR_TOP removes any login activity already above it in the task, so the
                    // user does not land on a stacked copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        readUser();
                    }
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Firebase calls an auth listener with the current state as soon as it is added. This is
        // where readUser first runs.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the listener here means auth changes while the screen is stopped are seen only
        // after the next onStart.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Image loading in the list pauses while the activity is not in the foreground and resumes
        // in onResume.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }


    private void setupNavigationDrawer() {
        drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's home button to the drawer, and syncState shows the
        // matching icon.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // Kept so readUser can re-render the drawer items by permission.
        navMenu = navigationView.getMenu();

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search_add, menu);
        optionsMenu = menu;

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final MenuItem addItem = menu.findItem(R.id.action_add);
        // Applies a permission that was already loaded when the menu is built later.
        if (authModel != null && !authModel.isW_student()) {
            addItem.setVisible(false);
        }
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Without this, the expanded SearchView would stay at its default maximum width rather
        // than fill the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // While searching, the add action and the top card are hidden so the results get
                // the space.
                addItem.setVisible(false);
                card1.setVisibility(View.GONE);
                return true; // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Restores add only when permitted. With no authorization loaded yet, it stays
                // visible.
                addItem.setVisible(authModel == null || authModel.isW_student());
                card1.setVisibility(View.VISIBLE);
                // Rebuilding the menu runs onCreateOptionsMenu again, which reapplies the
                // permission check.
                invalidateOptionsMenu();
                return true; // Return true to collapse action view
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {

                // Returning false on submit leaves the SearchView's default behaviour in place.
                // Filtering already follows each keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters whichever adapter is current. Results come from the adapter's Filter,
                // not from a new query.
                attendeesAdapter.getFilter().filter(newText);
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Add opens StudentAddActivity without a "key" extra, while the popup's edit action passes
        // one.
        if (item.getItemId() == R.id.action_add) {
            startActivity(new Intent(context, StudentAddActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Drawer navigation is handed to MyUtils.navigate with the analytics, toolbar and auth
        // objects, and then the drawer closes.
        MyUtils.navigate(item.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    protected void onDestroy() {
        Glide glide = Glide.get(this);
        // Clears Glide's memory cache.
        glide.clearMemory();
        // Both database listeners are detached so their callbacks no longer update this destroyed
        // activity's views and dialogs.
        if (studentQuery != null && studentListener != null) {
            studentQuery.removeEventListener(studentListener);
        }
        if (userReference != null && userListener != null) {
            userReference.removeEventListener(userListener);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Back closes an open drawer first. Only when it is closed does back finish the activity.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            // do the back key action (finish the activity)
            super.onBackPressed();
        }
    }

}
