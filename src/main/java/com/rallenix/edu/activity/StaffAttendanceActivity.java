/*
 * Lets a signed-in user pick a date, load the center's staff from the Firebase Realtime Database,
 * see who is already recorded present that day, adjust the selection and submit present or absent
 * records with matching notification entries. Pressing Show reads staff/profile_short and then
 * starts one getStaffAttendance query per staff member; when every query has answered (readCount
 * equals totalAttendees), markPresentAttendees pre-selects those present. Submit writes every
 * record in one updateChildren call, reusing record keys found by the queries, and only after that
 * succeeds does notifyUsers write the queued notifications. The auth listener, registered in
 * onStart, sends signed-out users to OutActivity and on first sign-in starts readUser, which
 * renders the drawer and dismisses the initial loading dialog.
 */
package com.rallenix.edu.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.StaffRecyclerAdapter;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AttendanceModel;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.NotificationModel;
import com.rallenix.edu.model.StaffModelShort;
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
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class StaffAttendanceActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Start of the chosen day in milliseconds, set only by the Show handler; submit is reachable
     * only after Show has filled the attendee list, so it is set by then.
     */
    Long dateOfAttendance;
    private DrawerLayout drawer;
    private Toolbar toolbar;
    private Menu navMenu;
    /**
     * Holds the last date picked in the dialog and seeds the picker when it opens again; Show
     * parses the text field, not this calendar.
     */
    private Calendar calendarDOA = Calendar.getInstance();
    private EditText editTextDOA;
    private Button buttonShow, buttonSubmit, buttonSelectAll, buttonSelectNone;
    private ArrayList<StaffModelShort> attendeeList = new ArrayList<>();
    private Context context;
    /**
     * Shown in init and dismissed by readUser's callbacks; Show and offline submits reuse it.
     */
    private ProgressDialog progressDialog;
    private StaffRecyclerAdapter attendeesAdapter;
    private RecyclerView recyclerViewAttendees;
    private CheckBox checkBoxNotifications, checkBoxSmsPresent, checkBoxSmsAbsent;
    private TextView textViewSummary;
    /**
     * Notifications built during submit, keyed by pushed notification keys; written by notifyUsers
     * only after the attendance write succeeds.
     */
    private Map<String, Object> updatesNotification;
    //to display summary
    private int readCount = 0, totalAttendees = 0;
    /**
     * Staff key to present status for the chosen day; Show seeds every staff key with false before
     * its query runs.
     */
    private Map<String, Boolean> mapKeyAttendance = new HashMap<>();
    /**
     * Staff key to the key of that staff member's existing record for the day; a missing entry
     * makes submit push a new key instead of overwriting.
     */
    private Map<String, String> mapKeyAttendanceKey = new HashMap<>();
    /**
     * Makes readUser attach its listener only once, even though the auth listener fires again on
     * every onStart.
     */
    private Boolean authFlag = false;
    private LocalDB localDB;
    /**
     * Kept with userValueListener so onDestroy can detach the persistent user listener.
     */
    private DatabaseReference userDBRef;
    private ValueEventListener userValueListener;

    private FirebaseUser firebaseUser;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseAnalytics firebaseAnalytics;

    //activity life cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_staff_attendance);
        // init must run before setupNavigationDrawer because the drawer toggle needs the toolbar
        // it assigns.
        init();
        setupNavigationDrawer();
        setOnClickListeners();
        // The listener is only built here; onStart registers it, so the user-dependent reads start
        // after onCreate.
        setupAuthStateListener();
        MyUtils.internetStateListener(context);
    }

    private void init() {
        context = this;
        localDB = new LocalDB(this);
        //initialize loading dialog
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        //props for loading dialog
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Stays visible until readUser's first callback dismisses it.
        progressDialog.show();

        //to show nav drawer and back button
        toolbar =  findViewById(R.id.toolbar);
        //assign views
        editTextDOA =  findViewById(R.id.editTextDOA);
        // Starts on today's date; Show parses this text back with MyUtils.getLongDate.
        editTextDOA.setText(MyUtils.getSimpleDate(System.currentTimeMillis()));
        buttonShow =  findViewById(R.id.buttonShow);
        buttonSubmit =  findViewById(R.id.buttonSubmit);
        buttonSelectAll =  findViewById(R.id.buttonSelectAll);
        buttonSelectNone =  findViewById(R.id.buttonSelectNone);
        recyclerViewAttendees =  findViewById(R.id.recyclerViewAttendees);
        textViewSummary =  findViewById(R.id.textViewSummary);
        checkBoxNotifications =  findViewById(R.id.checkBoxNotifications);
        checkBoxSmsPresent = (CheckBox) findViewById(R.id.checkBoxSmsPresent);
        checkBoxSmsAbsent = (CheckBox) findViewById(R.id.checkBoxSmsAbsent);
        //initialize others
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        attendeeList = new ArrayList<>();
        recyclerViewAttendees.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerViewAttendees.addItemDecoration(itemDecoration);
        // This empty adapter is not attached to the RecyclerView; Show builds and attaches a new
        // one once staff are loaded.
        attendeesAdapter = new StaffRecyclerAdapter(context, attendeeList, true);
    }

    private void setOnClickListeners() {
        // Opening the picker at calendarDOA's date keeps a previous choice; picking a date only
        // updates the text, and nothing loads until Show is pressed.
        editTextDOA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Only year, month and day change; the time of day stays, but it is lost
                        // anyway when Show parses the formatted text.
                        calendarDOA.set(year, monthOfYear, dayOfMonth);
                        editTextDOA.setText(MyUtils.getSimpleDate(calendarDOA.getTimeInMillis()));
                    }
                };
                DatePickerDialog datePickerDialog = new DatePickerDialog(context, DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT, date, calendarDOA.get(Calendar.YEAR), calendarDOA.get(Calendar.MONTH),
                        calendarDOA.get(Calendar.DATE));
                datePickerDialog.show();
            }
        });

        buttonShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-enables Submit for the newly loaded date.
                buttonSubmit.setEnabled(true);
                progressDialog.show();
                long longDateOfAttendance = MyUtils.getLongDate(editTextDOA.getText().toString());
                GregorianCalendar gregorianCalendar = new GregorianCalendar();
                gregorianCalendar.setTimeInMillis(longDateOfAttendance);
                // Year, month and day come from the parsed time in the device zone; the calendar
                // then switches to the "CST" zone and is set to that date at 00:00:00 there, so
                // the day's bounds are measured in that zone.
                int year = gregorianCalendar.get(Calendar.YEAR);
                int month = gregorianCalendar.get(Calendar.MONTH);
                int day = gregorianCalendar.get(Calendar.DATE);
                gregorianCalendar.setTimeZone(TimeZone.getTimeZone("CST"));
                gregorianCalendar.set(year, month, day);
                gregorianCalendar.set(Calendar.HOUR_OF_DAY, 0);
                gregorianCalendar.set(Calendar.MINUTE, 0);
                gregorianCalendar.set(Calendar.SECOND, 0);
                dateOfAttendance = gregorianCalendar.getTimeInMillis();
                // The day's end comes from adding one calendar day, not a fixed 86,400,000 ms, so
                // a day with a clock change still ends at the next midnight.
                gregorianCalendar.add(Calendar.DATE, 1);
                // -1 , so that this day max = this day 23:59:59 , instead of very next day 0:0:0
                Long endDate = gregorianCalendar.getTimeInMillis() - 1;
                // All per-load state is reset before any query starts; stale counters would make
                // the readCount check fire early or never.
                attendeeList = new ArrayList<>();
                attendeesAdapter.notifyDataSetChanged();
                totalAttendees = 0;
                readCount = 0;
                mapKeyAttendance = new HashMap<>();
                mapKeyAttendanceKey = new HashMap<>();
                DatabaseReference attendeesDB = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                        .child("center")
                        .child(localDB.getCenter())
                        .child("staff").child("profile_short");
                // keepSynced keeps a local copy of the staff list current so later reads can be
                // served from cache.
                attendeesDB.keepSynced(true);
                attendeesDB.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Each staff member is added, counted, seeded as absent and queried in
                        // turn; the completion check relies on Firebase calling listeners on the
                        // main thread, so none of these queries can answer before this loop has
                        // counted every staff member. With no staff nothing is queried, and submit
                        // refuses the empty list.
                        for (DataSnapshot dataValues : dataSnapshot.getChildren()) {
                            StaffModelShort staff = dataValues.getValue(StaffModelShort.class);
                            staff.key = dataValues.getKey();
                            attendeeList.add(staff);
                            totalAttendees++;
                            //foreach staff member init mapKeyAttendance with false
                            mapKeyAttendance.put(staff.key, false);
                            getStaffAttendance(staff.key, dateOfAttendance, endDate);
                        }
                        // A new adapter over the filled list replaces the one from init; its click
                        // handler keeps the summary current, e.g. 10 staff with 7 selected shows
                        // Present 7 and Absent 3.
                        attendeesAdapter = new StaffRecyclerAdapter(context, attendeeList, true);
                        recyclerViewAttendees.setAdapter(attendeesAdapter);
                        attendeesAdapter.setOnClickListener(new StaffRecyclerAdapter.ClickListener() {
                            @Override
                            public void onItemClick(View view, StaffModelShort attendeeModelShort, int pos) {
                                attendeesAdapter.toggleSelection(pos);
                                textViewSummary.setText(String.valueOf("Total : " + totalAttendees + "\nPresent : " + attendeesAdapter.getSelectedItemCount() + "\nAbsent : " + (totalAttendees - attendeesAdapter.getSelectedItemCount())));
                            }
                        });
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        progressDialog.dismiss();
                        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty list means Show has not loaded any staff, so nothing is written.
                if (attendeeList.size() < 1) {
                    Toast.makeText(context, "invalid selection", Toast.LENGTH_LONG).show();
                } else
                    new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite))
                            .setTitle("Confirm Submission")
                            .setMessage("Total Staff : " + totalAttendees + "\nPresent : " + attendeesAdapter.getSelectedItemCount() + "\nAbsent : " + (totalAttendees - attendeesAdapter.getSelectedItemCount()) + "\n\nDate : " + MyUtils.getFormattedDate(dateOfAttendance))
                            .setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // Adapter positions of the selected rows, mapped to staff keys
                                    // so the loop below can test presence in one lookup per staff
                                    // member.
                                    ArrayList<Integer> arrListAdapterPositions = attendeesAdapter.getSelectedItems();

                                    //for faster checking whether staff member marked present
                                    Map<String, Boolean> mapSelectedAttendees = new HashMap<>();

                                    //foreach staff member present, init mapSelectedAttendees with their string key & true
                                    for (int position = 0; position < arrListAdapterPositions.size(); position++) {
                                        mapSelectedAttendees.put(attendeeList.get(arrListAdapterPositions.get(position)).key, true);
                                    }
                                    Map<String, Object> updates = new HashMap<>();
                                    StringBuilder keysBuilder = new StringBuilder();
                                    updatesNotification = new HashMap<>();
                                    boolean shouldSendSmsPresent = checkBoxSmsPresent.isChecked();
                                    boolean shouldSendSmsAbsent = checkBoxSmsAbsent.isChecked();
                                    //to whom sms is sent, for the summary
                                    String smsSummary = "No";

                                    String who = "";
                                    //iterate through all the staff & mark their attendance, whether present or absent
                                    for (int i = 0; i < attendeesAdapter.getItemCount(); i++) {
                                        StaffModelShort staffModelShort = attendeesAdapter.getItem(i);
                                        boolean present = false;
                                        if (mapSelectedAttendees.get(staffModelShort.key) != null) {
                                            present = true;
                                        }

                                        //if this staff member has never been marked, attendanceKey is null. Hence create new key
                                        String attendanceKey = mapKeyAttendanceKey.get(staffModelShort.key);
                                        if (attendanceKey == null) {
                                            // push().getKey() only generates a new unique key on
                                            // the client; nothing is written until updateChildren
                                            // below.
                                            attendanceKey = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                                    .child("center")
                                                    .child(localDB.getCenter())
                                                    .child("staff").child("attendance")
                                                    .child(staffModelShort.key).push().getKey();
                                        }
                                        // Paths are relative to staff/attendance, e.g.
                                        // "<staffKey>/<recordKey>/status" = true; putting all four
                                        // fields for all staff in one map lets a single
                                        // updateChildren call write them together.
                                        updates.put("" + staffModelShort.key + "/" + attendanceKey + "/date", dateOfAttendance);
                                        updates.put("" + staffModelShort.key + "/" + attendanceKey + "/status", present);
                                        updates.put("" + staffModelShort.key + "/" + attendanceKey + "/description", present ? "" : "unknown");
                                        updates.put("" + staffModelShort.key + "/" + attendanceKey + "/lecturer", firebaseUser.getUid());
                                        // Builds a comma list with a trailing comma, e.g. "a,b,",
                                        // used only for the action log.
                                        keysBuilder.append(staffModelShort.key + ",");
                                        // When notifications are off, who stays empty for every
                                        // entry, since the checkbox cannot change during this
                                        // loop.
                                        if(checkBoxNotifications.isChecked())
                                            who = staffModelShort.key;

                                        //find out toWhom sms should be sent, and type of sms
                                        String date = MyUtils.getSimpleDate(dateOfAttendance);
                                        String description;
                                        String smsType;
                                        // smsType is "Both" only when SMS is enabled for this
                                        // staff member's status, otherwise empty; smsSummary keeps
                                        // the last status that asked for an SMS.
                                        if (present) {
                                            description = staffModelShort.getName() + " was marked Present for " + date;
                                            if (!shouldSendSmsPresent) {
                                                smsType = "";
                                            } else {
                                                smsSummary = "Present";
                                                smsType = "Both";
                                            }
                                        } else {
                                            description = staffModelShort.getName() + " was marked Absent for " + date;
                                            if (!shouldSendSmsAbsent) {
                                                smsType = "";
                                            } else {
                                                smsSummary = "Absent";
                                                smsType = "Both";
                                            }
                                        }
                                        NotificationModel notificationModel = new NotificationModel(who,
                                                "Attendance marked", "staffAttendance",
                                                description, staffModelShort.key, smsType);
                                        // Each notification gets its own pushed key under
                                        // center/<center>/notification and is only queued here.
                                        String notificationKey = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                                .child("center")
                                                .child(localDB.getCenter())
                                                .child("notification")
                                                .push().getKey();
                                        updatesNotification.put(notificationKey, notificationModel);
                                    }
                                    // Both boxes checked gives "Present, Absent"; only Present
                                    // checked with nobody present leaves "No"; this text ends up
                                    // in notifyUsers' message.
                                    final String finalSmsSummary = shouldSendSmsPresent && shouldSendSmsAbsent ? "Present, Absent" : smsSummary;
                                    final String keys = keysBuilder.toString();

                                    // The loading dialog is shown only when
                                    // MyUtils.handleOfflineTask returns true for this
                                    // offline-marking message.
                                    if(MyUtils.handleOfflineTask(context,
                                            "Attendance Marked Offline", null)) {
                                        progressDialog.show();
                                    }

                                    // On success the action is logged and notifyUsers writes the
                                    // queued notifications; on failure an error is shown and the
                                    // notifications are never written.
                                    FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                            .child("center")
                                            .child(localDB.getCenter())
                                            .child("staff").child("attendance").updateChildren(updates)
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    progressDialog.dismiss();
                                                    MyUtils.logAction(context, "add", firebaseUser.getUid(),
                                                            keys,
                                                            "attendance marked , date="+MyUtils.getSimpleDate(dateOfAttendance),
                                                            "staff attendance");
                                                    notifyUsers(finalSmsSummary);
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    progressDialog.dismiss();
                                                    MyUtils.notifyTask(context,"Error", e.getMessage(),null);
                                                }
                                            });
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null).show();
            }
        });

        buttonSelectNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Changes only the adapter's selection; the summary text keeps its last values
                // until a row is tapped.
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

    /**
     * Writes every queued notification in one updateChildren call; smsType is the summary text
     * from submit, e.g. "Absent" yields "SMS sent to Absent Staff", preceded by "Notifications
     * sent" when that box is checked.
     */
    private void notifyUsers(final String smsType) {
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getCenter())
                .child("notification").updateChildren(updatesNotification).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                String desc = "";
                if (checkBoxNotifications.isChecked()) desc = "Notifications sent\n";
                desc += "SMS sent to " + smsType + " Staff";
                progressDialog.dismiss();
                // The empty callback means nothing further happens after the user sees the result.
                MyUtils.notifyTask(context,"Attendance marked", desc, new GetUserCallback() {
                    @Override
                    public void done() {
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog.dismiss();
                MyUtils.notifyTask(context,"Attendance marked", "Notifications ,SMS Error : " + e.getMessage(), new GetUserCallback() {
                    @Override
                    public void done() {
                    }
                });
            }
        });
    }

    /**
     * Reads this staff member's records whose date lies between the day's start and end inclusive,
     * ordered by date; each answer, success or failure, counts toward readCount so the last one
     * still triggers markPresentAttendees.
     */
    public void getStaffAttendance(final String staffKey, Long dateOfAttendance, Long endDate) {
        Query lastQuery = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getCenter())
                .child("staff").child("attendance").child(staffKey)
                .orderByChild("date").startAt(dateOfAttendance).endAt(endDate);
        // Keeps this query's cached results current so an offline Show can still find existing
        // records.
        lastQuery.keepSynced(true);
        MyUtils.logThis(dateOfAttendance +" , " +endDate);
        lastQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //an existing record for this day holds the staff member's status and its key
                MyUtils.logThis("attendance for " + staffKey + " = " + dataSnapshot.toString());
                readCount++;
                // Each record in range overwrites the status and key, so with several records for
                // the day the last child returned decides both.
                for (DataSnapshot values : dataSnapshot.getChildren()) {
                    AttendanceModel attendanceModel = values.getValue(AttendanceModel.class);
                    if (attendanceModel.getStatus()) mapKeyAttendance.put(staffKey, true);
                    else mapKeyAttendance.put(staffKey, false);
                    mapKeyAttendanceKey.put(staffKey, values.getKey());
                }
                if (totalAttendees == readCount) markPresentAttendees();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed read still counts, leaving that staff member absent as seeded and with
                // no record key, so submit pushes a new one.
                readCount++;
                if (totalAttendees == readCount) markPresentAttendees();
            }
        });
    }

    /**
     * Pre-selects the staff present on the shown date and writes the summary.
     */
    private void markPresentAttendees() {
        int countPresent = 0;
        // Present staff get their row's selection toggled, starting from the fresh adapter that
        // Show attached before the queries answered.
        for (int i = 0; i < attendeesAdapter.getItemCount(); i++) {
            StaffModelShort staffModelShort = attendeesAdapter.getItem(i);
            if (mapKeyAttendance.get(staffModelShort.key)) {
                attendeesAdapter.toggleSelection(i);
                countPresent++;
            }
        }
        // Example: 12 staff with 9 recorded present shows Present 9 and Absent 3.
        textViewSummary.setText(String.valueOf("Total : " + totalAttendees + "\nPresent : " + countPresent + "\nAbsent : " + (totalAttendees - countPresent)));
    }

    private void setupNavigationDrawer() {
        //to attach the layout of nav drawer to the main layout
        drawer =  findViewById(R.id.drawer_layout);
        //the 'hamburger' icon for nav drawer
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        //to attach the layout of nav drawer to items of nav drawer
        NavigationView navigationView =  findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // Saved so readUser can show or hide menu items from the user's authorization.
        navMenu = navigationView.getMenu();
    }

    private void readUser(){
        DatabaseReference userRef;
        // A persistent listener on user/<uid>, so drawer items update whenever the stored
        // authorization changes while this screen exists.
        userRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("user")
                .child(firebaseUser.getUid());
        userRef.keepSynced(true);
        userDBRef = userRef;
        userValueListener = userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapUser) {
                // Without an authorization entry for the current center the menu is left as it is,
                // and the loading dialog is still dismissed.
                if(snapUser.child("authorization")
                                .child(localDB.getCenter()).exists()) {
                    AuthorizationModel am = snapUser.child("authorization")
                            .child(localDB.getCenter())
                            .getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, am);
                }
                progressDialog.dismiss();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setupAuthStateListener(){
        //identify if firebase user is logged in, to render UI accordingly
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.logThis("user not logged in");
                    // CLEAR_TOP plus finish keeps a signed-out user from returning here with Back.
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        if(!authFlag){
                            authFlag = true;
                            readUser();
                        }
                    }
                }
            }
        };
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Navigation is delegated to MyUtils.navigate; returning true marks the item as handled.
        MyUtils.navigate(menuItem.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so it is only active while the activity is
        // visible.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null)
            firebaseAuth.removeAuthStateListener(authStateListener);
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
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the persistent user listener stops its callbacks from reaching a destroyed
        // activity.
        if (userDBRef != null && userValueListener != null)
            userDBRef.removeEventListener(userValueListener);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
