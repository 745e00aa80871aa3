/*
 * Lets a signed-in user pick a course and batch for the current center, choose students from that
 * batch and send them one text message, which is stored in the Realtime Database with a
 * notification entry for each student. Startup is driven by sign-in state: once a user is present
 * their user node is read, its authorization entry for the center shapes the drawer menu and its
 * roles entry for the center builds the course list. Choosing a course fills the batch spinner,
 * and choosing a batch attaches a live listener that rebuilds the student list and its selection
 * adapter. On confirmation the message is written for every selected student in one updateChildren
 * call, and only after that succeeds are the notification entries written; the screen then closes.
 */
package com.rallenix.edu.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.StudentRecyclerAdapter;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.NotificationModel;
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
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles its own drawer menu clicks by forwarding them to MyUtils.navigate.
 */
public class StudentMessageActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawer;
    private Toolbar toolbar;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    private FirebaseAnalytics firebaseAnalytics;
    private LocalDB localDB;

    private Spinner spinnerCourse, spinnerBatch;
    private ArrayAdapter<String> spinnerAdapterCourse, spinnerAdapterBatch;
    private Button buttonShow, buttonSubmit, buttonSelectAll, buttonSelectNone;
    private RecyclerView recyclerViewAttendees;
    private TextView textViewSummary;
    private StudentRecyclerAdapter attendeesAdapter;

    /**
     * Students of the selected batch in listener order; adapter positions index into this list,
     * and it is replaced, not cleared, on each load.
     */
    private ArrayList<StudentShortModel> attendeeList = new ArrayList<>();
    private ProgrammeModel programmeModel;
    private String selectedBatchKey;
    /**
     * Count of students in the last load, shown as the "Total" line of the summary.
     */
    private int totalAttendees = 0;
    private Map<String, Boolean> mapStudentKeyAttendance = new HashMap<>();
    /**
     * Shown from startup until the user node or a batch load answers, and again while a send is in
     * progress.
     */
    private ProgressDialog progressDialog;
    //ensures the user is read only once
    private Boolean authFlag = false;
    private Context context;

    private EditText editTextMessage;
    /**
     * Notification entries for the send in progress, keyed by push keys; it is rebuilt on each
     * confirmation and read by the success callback of the message write.
     */
    Map<String, Object> updatesNotification;

    private CheckBox checkBoxApp, checkBoxNonApp;

    private Menu navMenu;

    /**
     * Points at the same center/notification path that the notification push keys are generated
     * under, so the keys and the write line up.
     */
    private DatabaseReference refNotification;
    /**
     * The query and listener are kept as a pair so that the listener can be detached on a batch
     * change and in onDestroy.
     */
    private Query attendeeQuery;
    private ValueEventListener attendeeListener;
    /**
     * Paired like the attendee query so the user listener can be removed in onDestroy.
     */
    private DatabaseReference userRef;
    private ValueEventListener userListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_message);

        // init must run first because it sets context and finds the views that the drawer and
        // listener setup then use.
        init();
        setupNavigationDrawer();
        setOnClickListeners();
        setupAuthStateListener();
        // context is set only inside init, so this call has to come after it.
        MyUtils.internetStateListener(context);
    }

    /**
     * Builds the course choices from the center's roles entry of the user node; when that entry is
     * missing no spinner is filled and a dialog explains that a role is needed.
     */
    private void initProgramme(DataSnapshot snapRole) {

        if (snapRole.exists()) {
            //initialize programme model with course batch subject data
            programmeModel = new ProgrammeModel(snapRole);

            // course
            spinnerAdapterCourse = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, programmeModel.getCourseNames());
            spinnerAdapterCourse.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Setting the adapter makes the spinner select a first item once it is laid out, which
            // fires the course listener and so cascades into batch and student loading without a
            // tap.
            spinnerCourse.setAdapter(spinnerAdapterCourse);

        } else {
            // Without a role the chain stops here, so no batches or students are ever listed.
            MyUtils.showSimpleDialog(context, "Permission Required", getString(R.string.no_roles));
        }
    }

    /**
     * Finds the views and sets up Firebase handles; it needs LocalDB to return the center, since
     * that value becomes a path segment in every reference built here and later.
     */
    private void init() {
        context = this;
        localDB = new LocalDB(this);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog is shown before any data is requested and may be cancelled with back, but not
        // by a tap outside.
        progressDialog.show();

        toolbar = findViewById(R.id.toolbar);

        spinnerCourse = findViewById(R.id.spinnerCourse);
        spinnerBatch = findViewById(R.id.spinnerBatch);

        buttonShow = findViewById(R.id.buttonShow);
        buttonSubmit = findViewById(R.id.buttonSubmit);

        buttonSelectAll = findViewById(R.id.buttonSelectAll);
        buttonSelectNone = findViewById(R.id.buttonSelectNone);

        recyclerViewAttendees = findViewById(R.id.recyclerViewAttendees);
        textViewSummary = findViewById(R.id.textViewSummary);

        editTextMessage = findViewById(R.id.editTextMessage);
        checkBoxApp = findViewById(R.id.checkBoxApp);
        checkBoxNonApp = findViewById(R.id.checkBoxNonApp);

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        refNotification = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter())
                .child("notification");

        // attendee list
        attendeeList = new ArrayList<StudentShortModel>();
        recyclerViewAttendees.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(StudentMessageActivity.this, DividerItemDecoration.VERTICAL);
        recyclerViewAttendees.addItemDecoration(dividerItemDecoration);
        // This first adapter is never attached to the list; until a batch loads, Select All,
        // Select None and Submit work on an empty adapter, so Submit only shows the
        // nothing-selected toast.
        attendeesAdapter = new StudentRecyclerAdapter(context, attendeeList, true);
    }

    private void setOnClickListeners() {

        spinnerCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {

                // The selected position indexes the course key list, so that list must line up
                // with the names passed to the course adapter.
                String selectedCourseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                // batch
                spinnerAdapterBatch = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, programmeModel.getBatchNames(selectedCourseKey));
                spinnerAdapterBatch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // A new batch adapter resets the batch selection, which in turn fires the batch
                // listener for the first batch of the new course.
                spinnerBatch.setAdapter(spinnerAdapterBatch);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerBatch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {

                String selectedCourseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                // The batch key is found by looking up the course key again and then indexing its
                // batch key list with the batch spinner position.
                selectedBatchKey = programmeModel.getBatchKeys(selectedCourseKey).get(spinnerBatch.getSelectedItemPosition());

                // List attendees/Students in selected Batch; only this batch is listened to
                if (attendeeQuery != null) attendeeQuery.removeEventListener(attendeeListener);
                // Reads only the short profiles whose batch field equals the chosen batch key.
                Query attendeeRef = FirebaseDatabase.getInstance()
                        .getReferenceFromUrl(getString(R.string.database_url))
                        .child("center").child(localDB.getCenter())
                        .child("student").child("profile_short")
                        .orderByChild("batch")
                        .equalTo(selectedBatchKey);
                // keepSynced keeps this query's data stored locally, so the list can still be
                // shown while offline.
                attendeeRef.keepSynced(true);
                attendeeQuery = attendeeRef;
                // Each callback replaces the list, the adapter and the summary, so any selection
                // made before a remote change is lost.
                attendeeListener = attendeeRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Each load, the first and every change, starts a new list.
                        attendeeList = new ArrayList<>();
                        totalAttendees = 0;
                        mapStudentKeyAttendance = new HashMap<>();
                        for (DataSnapshot attendeeSnap : dataSnapshot.getChildren()) {
                            // The key is copied in by hand because it is the child name, not a
                            // field of the stored value.
                            StudentShortModel attendee = attendeeSnap.getValue(StudentShortModel.class);
                            attendee.key = attendeeSnap.getKey();
                            attendeeList.add(attendee);
                            totalAttendees++;
                            mapStudentKeyAttendance.put(attendee.key, false);
                        }

                        // A fresh load always starts with nothing selected, for example "Total :
                        // 12" and "Selected : 0".
                        String summaryString = "Total : " + totalAttendees + "\n" +
                                "Selected : " + 0;
                        textViewSummary.setText(String.valueOf(summaryString));

                        // A new adapter is built on every load so that its selection state matches
                        // the new list.
                        attendeesAdapter = new StudentRecyclerAdapter(context, attendeeList, true);
                        recyclerViewAttendees.setAdapter(attendeesAdapter);
                        attendeesAdapter.setOnClickListener(new StudentRecyclerAdapter.ClickListener() {
                            @Override
                            public void onItemClick(View view, StudentShortModel attendee, int position) {
                                // Toggling then recounting keeps the summary in step, e.g. picking
                                // 3 of 12 shows "Selected : 3".
                                attendeesAdapter.toggleSelection(position);
                                String summaryString = "Total : " + totalAttendees + "\n" +
                                        "Selected : " + attendeesAdapter.getSelectedItemCount();
                                textViewSummary.setText(String.valueOf(summaryString));
                            }
                        });
                        // The first batch load also closes the startup dialog if the user read has
                        // not done so yet.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // On a read error the dialog is closed and the database message is shown;
                        // the list keeps whatever it showed before.
                        progressDialog.dismiss();
                        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The adapter returns selected positions; they are cast to int and read against
                // the list captured on the next line.
                final ArrayList selectedItems = attendeesAdapter.getSelectedItems();
                // Capturing the list at the click keeps the positions valid even if a reload
                // replaces attendeeList before the user confirms.
                final ArrayList<StudentShortModel> listAtSubmit = attendeeList;
                if (selectedItems.size() < 1) {
                    Toast.makeText(context, "You have not selected any student", Toast.LENGTH_LONG).show();

                } else {
                    // The text is read at the click, so edits made while the dialog is open are
                    // not sent.
                    final String message = editTextMessage.getText().toString();
                    new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite))
                            .setTitle("Confirm submission")
                            .setMessage("Selected students : " + selectedItems.size() + "\n" + "\n" +
                                    "Message :" + "\n" + message)
                            .setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // When MyUtils.handleOfflineTask returns true the progress
                                    // dialog is shown for the send; otherwise the write goes ahead
                                    // without it.
                                    if (MyUtils.handleOfflineTask(context, "Message saved Offline", null)) {
                                        progressDialog.show();
                                    }

                                    Map<String, Boolean> mapSelectedStudentKeyAttendance = new HashMap<>();

                                    //map selected positions to student keys
                                    for (int i = 0; i < selectedItems.size(); i++) {
                                        // Positions become student keys here, so the loop below
                                        // can match students by key rather than by position.
                                        StudentShortModel student = listAtSubmit.get((int) selectedItems.get(i));
                                        mapSelectedStudentKeyAttendance.put(student.key, true);
                                    }

                                    Map<String, Object> updatesAttendance = new HashMap<>();

                                    DatabaseReference databaseReference = FirebaseDatabase.getInstance()
                                            .getReferenceFromUrl(getString(R.string.database_url))
                                            .child("center").child(localDB.getCenter())
                                            .child("student").child("messaging");
                                    // push().getKey() makes a key on the client without writing
                                    // anything, and that one key is shared by every selected
                                    // student's entry for this send.
                                    String messageKey = databaseReference.push().getKey();

                                    StringBuilder studentKeys = new StringBuilder();
                                    updatesNotification = new HashMap<>();
                                    String platform, SMS;
                                    // Maps the two checkboxes to the SMS code and the platform
                                    // label: both checked gives "Both" and "App & NonApp", only
                                    // NonApp gives "NonApp", only App gives "App", and neither
                                    // gives "No".
                                    if (checkBoxApp.isChecked() && checkBoxNonApp.isChecked()) {
                                        platform = "App & NonApp";
                                        SMS = "Both";
                                    } else if (checkBoxNonApp.isChecked()) {
                                        platform = "NonApp";
                                        SMS = "NonApp";
                                    } else if (checkBoxApp.isChecked()) {
                                        SMS = "App";
                                        platform = SMS;
                                    } else {
                                        SMS = "No";
                                        platform = SMS;
                                    }
                                    // This walks the adapter current at confirm time; a selected
                                    // student who left the batch since the click is skipped
                                    // because their key is no longer listed.
                                    for (int i = 0; i < attendeesAdapter.getItemCount(); i++) {
                                        // Message updates
                                        StudentShortModel tempStudent = attendeesAdapter.getItem(i);
                                        Boolean selected = mapSelectedStudentKeyAttendance.get(tempStudent.key) != null;
                                        if (selected) {
                                            // Each entry is written at
                                            // messaging/<studentKey>/<messageKey>, with the text
                                            // stored under "reply" and "message" left empty.
                                            String baseAddress = tempStudent.key + "/" + messageKey;
                                            // ServerValue.TIMESTAMP is turned into the server's
                                            // time in milliseconds when the write reaches the
                                            // database.
                                            updatesAttendance.put(baseAddress + "/date", ServerValue.TIMESTAMP);
                                            updatesAttendance.put(baseAddress + "/message", "");
                                            updatesAttendance.put(baseAddress + "/reply", message);
                                            updatesAttendance.put(baseAddress + "/student", tempStudent.key);
                                            updatesAttendance.put(baseAddress + "/subject", "Message from " + localDB.getCenter());

                                            // The keys are joined with a trailing comma, e.g.
                                            // "k1,k2,", and logged as one string.
                                            studentKeys.append(tempStudent.key).append(",");
                                            //build notification instance
                                            NotificationModel notificationModel = new NotificationModel(
                                                    tempStudent.key,
                                                    localDB.getCenter() + " sent you a message",
                                                    "studentMessaging", message, messageKey, SMS);
                                            //key for each notification
                                            String mapKey = FirebaseDatabase.getInstance()
                                                    .getReferenceFromUrl(getString(R.string.database_url))
                                                    .child("center").child(localDB.getCenter())
                                                    .child("notification").push().getKey();

                                            // Each notification gets its own push key, so entries
                                            // from different sends sit side by side and none is
                                            // overwritten.
                                            updatesNotification.put(mapKey, notificationModel);
                                        }
                                    }

                                    String studentS = studentKeys.toString();
                                    // Copies into locals so the anonymous listeners below can
                                    // capture the values.
                                    String finalPlatform = platform;
                                    // One updateChildren with paths relative to the messaging node
                                    // writes all students' fields as a single atomic update, so
                                    // either every entry is stored or none is.
                                    FirebaseDatabase.getInstance()
                                            .getReferenceFromUrl(getString(R.string.database_url))
                                            .child("center").child(localDB.getCenter())
                                            .child("student").child("messaging")
                                            .updateChildren(updatesAttendance)
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    // The log records the count and text of the send
                                                    // together with the comma-joined student keys.
                                                    MyUtils.logAction(context, "add", firebaseUser.getUid(), studentS,
                                                            "Message sent to " + selectedItems.size() + " students, Message : " + message,
                                                            "student messaging");
                                                    //clear field
                                                    editTextMessage.setText("");
                                                    // Clicking Select None clears the adapter selection
                                                    // through the same path as a user tap.
                                                    buttonSelectNone.performClick();
                                                    progressDialog.dismiss();
                                                    // Adds this send's entries beside the others under the
                                                    // center's notification node. It runs only after the
                                                    // message write has succeeded, so notifications never
                                                    // point at a message that was not stored.
                                                    refNotification
                                                            .updateChildren(updatesNotification)
                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                @Override
                                                                public void onSuccess(Void aVoid) {
                                                                    // The screen finishes only when the user dismisses
                                                                    // the notice that MyUtils.notifyTask shows.
                                                                    progressDialog.dismiss();
                                                                    MyUtils.notifyTask(context, "Message sent", "Notifications sent\nSMS sent to " + finalPlatform + " Users", new GetUserCallback() {
                                                                        @Override
                                                                        public void done() {
                                                                            finish();
                                                                        }
                                                                    });
                                                                }
                                                            })
                                                            .addOnFailureListener(new OnFailureListener() {
                                                                @Override
                                                                public void onFailure(@NonNull Exception e) {
                                                                    progressDialog.dismiss();
                                                                    // Messages are already stored at this point, so the
                                                                    // notice still reports the send and only names the
                                                                    // notification error.
                                                                    MyUtils.notifyTask(context, "Message sent", "Notifications ,SMS Error " + e.getMessage(), new GetUserCallback() {
                                                                        @Override
                                                                        public void done() {
                                                                            finish();
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    progressDialog.dismiss();
                                                    // No callback is passed, so the screen stays open
                                                    // with the text and selection kept for a retry.
                                                    MyUtils.notifyTask(context, "Error", e.getMessage(), null);
                                                }
                                            });
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null).show();
                }
            }
        });

        buttonSelectNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the adapter changes here; the summary line still shows the last count until
                // another item is tapped.
                attendeesAdapter.selectNone();
            }
        });

        buttonSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attendeesAdapter.selectAll();
            }
        });

    }

    private void setupNavigationDrawer() {
        drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's button to the drawer, and syncState draws the indicator
        // for its current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // The menu is kept so that readUser can later show or hide items from the user's
        // authorization.
        navMenu = navigationView.getMenu();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Navigation is left to MyUtils; the drawer is closed afterwards in every case.
        MyUtils.navigate(menuItem.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Listens to the whole user node, so each later change rebuilds the course list and resets the
     * spinners.
     */
    private void readUser() {
        DatabaseReference refUser = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid());
        refUser.keepSynced(true);
        userRef = refUser;
        userListener = refUser.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapUser) {
                // The drawer is adjusted only when an authorization entry exists for this center;
                // otherwise the menu stays as inflated.
                if (snapUser.child("authorization").child(localDB.getCenter()).exists()) {
                    AuthorizationModel authorizationModel = snapUser.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authorizationModel);
                }
                // The roles child is passed even when absent; initProgramme then shows the
                // permission dialog.
                initProgramme(snapUser.child("roles").child(localDB.getCenter()));
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, firebaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {

            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                // A signed-out user is sent to OutActivity with CLEAR_TOP, and this screen
                // finishes.
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.logThis("user not logged in");
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

                    // Adding the listener in onStart fires it again on each return to the screen,
                    // and the flag keeps readUser from attaching a second user listener.
                    if (firebaseUser != null && !authFlag) {
                        //init is here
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
        // Auth state is watched only while the screen is visible; onStop removes the listener.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Glide image requests tied to this context are paused while the screen is not in the
        // foreground.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    protected void onDestroy() {
        // Both database listeners are detached so that no callback touches the views after the
        // screen is gone.
        if (attendeeQuery != null) attendeeQuery.removeEventListener(attendeeListener);
        if (userRef != null) userRef.removeEventListener(userListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the screen only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
