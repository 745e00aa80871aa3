/*
 * Lets a signed-in user mark one day's attendance for all students in a chosen course batch of the
 * current center, and stores it in Firebase Realtime Database. Signing in attaches a listener on
 * the user's record, once; it fills the drawer from the authorization node and the course spinner
 * from the roles node. Choosing a course fills the batch spinner, and choosing a batch sets the
 * selected key and names. Show loads the batch's students and reads each one's records for the
 * chosen day; when all reads are back, it preselects those already present. Submit writes one
 * record per student, reusing that day's record key where one was read, and only after that write
 * succeeds does it write the notification entries.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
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
import com.rallenix.edu.adapter.StudentRecyclerAdapter;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AttendanceModel;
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
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity that also takes navigation drawer item taps; the student list, counters and key maps
 * below are fields shared between its asynchronous callbacks.
 */
public class StudentAttendanceActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawer;
    private Context context;
    private Menu navMenu;
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Seeds the date picker and keeps the last pick; Show reads the date back from the text field,
     * not from this calendar.
     */
    private Calendar calendarDOA;
    private EditText editTextDOA;
    private Spinner spinnerCourse;
    private Spinner spinnerBatch;
    private CheckBox checkBoxNotifications;
    private CheckBox checkBoxSmsPresent;
    private CheckBox checkBoxSmsAbsent;
    private Button buttonSelectAll;
    private Button buttonSelectNone;
    private Button buttonShow;
    private Button buttonSubmit;
    private RecyclerView recyclerViewAttendees;
    private Toolbar toolbar;
    private TextView textViewSummary;
    /**
     * Start of the loaded day in millis, set on each Show. It is the query's lower bound, the date
     * stored in every written record, and the date shown in the confirm dialog and log text.
     */
    private Long dateOfAttendance;

    private StudentRecyclerAdapter attendeesAdapter;
    private FirebaseUser firebaseUser;
    private ProgrammeModel programmeModel;
    private ArrayAdapter<String> spinnerAdapterCourse;
    private ArrayAdapter<String> spinnerAdapterBatch;
    private FirebaseAuth firebaseAuth;
    private FirebaseAnalytics firebaseAnalytics;
    private LocalDB localDB;
    private ArrayList<StudentShortModel> attendeeList;
    /**
     * Set only by the batch spinner listener, together with the two names below; null until a
     * batch is selected.
     */
    private String selectedBatchKey;
    private String selectedCourseName;
    private String selectedBatchName;
    /**
     * Counts the finished per-student reads of the current load; preselection runs when it reaches
     * totalAttendees, the number of students loaded.
     */
    private int readCount;
    private int totalAttendees;
    /**
     * Maps each student key to whether that day's record says present. Each student is seeded
     * false before any read, so the preselect lookup never unboxes null; the map's identity also
     * marks which load a read belongs to.
     */
    private Map<String, Boolean> mapStudentKeyAttendance;
    /**
     * Maps a student key to the key of that day's existing record; a student with no entry gets a
     * newly pushed key on Submit.
     */
    private Map<String, String> mapStudentKeyAttendanceKey;
    /**
     * Filled by the confirm handler and written by notifyUsers; replaced on each confirm.
     */
    private Map<String, Object> updatesNotification;
    private ProgressDialog progressDialog;
    /**
     * The live batch query and its listener, kept so that a new Show or onDestroy can detach them.
     */
    private Query attendeeQuery;
    private ValueEventListener attendeeListener;
    private DatabaseReference userReference;
    private ValueEventListener userListener;
    /**
     * Makes readUser run at most once, though the auth listener fires again on every onStart.
     */
    private Boolean authFlag;

    /**
     * Order matters: init finds the views and creates the objects the later steps use, and the
     * auth listener is only built here and attached in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_attendance);
        init();
        setupNavigationDrawer();
        setOnClickListeners();
        setupAuthStateListener();
        MyUtils.internetStateListener(context);

    }

    /**
     * Builds the course spinner from the current center's roles. Runs on every change to the
     * user's record, so the spinner is rebuilt each time.
     */
    private void initProgramme(DataSnapshot snapshotRoles) {
        // Without roles the course spinner keeps its old adapter, or none, so no batch can be
        // chosen.
        if (!snapshotRoles.exists()) {
            MyUtils.showSimpleDialog(context, "Permission Required", getString(R.string.no_roles));
            return;
        }
        // Set before the course adapter exists, so the spinner listeners, which need an adapter
        // before they can fire, find it set.
        programmeModel = new ProgrammeModel(snapshotRoles);
        spinnerAdapterCourse = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, programmeModel.getCourseNames()
        );
        spinnerAdapterCourse.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerCourse.setAdapter(spinnerAdapterCourse);
    }


    /**
     * Shows the loading dialog at once; it stays up until the user's record is read or the read
     * fails. The adapter made here is never attached to the list, and Select all and Select none
     * act on it until Show replaces it.
     */
    private void init() {
        context = this;
        calendarDOA = Calendar.getInstance();
        attendeeList = new ArrayList<>();
        localDB = new LocalDB(this);
        readCount = 0;
        totalAttendees = 0;
        authFlag = false;
        mapStudentKeyAttendance = new HashMap<>();
        mapStudentKeyAttendanceKey = new HashMap<>();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        spinnerCourse = (Spinner) findViewById(R.id.spinnerCourse);
        spinnerBatch = (Spinner) findViewById(R.id.spinnerBatch);
        editTextDOA = (EditText) findViewById(R.id.editTextDOA);
        editTextDOA.setText(MyUtils.getSimpleDate(System.currentTimeMillis()));
        buttonShow = (Button) findViewById(R.id.buttonShow);
        buttonSubmit = (Button) findViewById(R.id.buttonSubmit);
        buttonSelectAll = (Button) findViewById(R.id.buttonSelectAll);
        buttonSelectNone = (Button) findViewById(R.id.buttonSelectNone);
        recyclerViewAttendees = (RecyclerView) findViewById(R.id.recyclerViewAttendees);
        textViewSummary = (TextView) findViewById(R.id.textViewSummary);
        checkBoxNotifications = (CheckBox) findViewById(R.id.checkBoxNotifications);
        checkBoxSmsPresent = (CheckBox) findViewById(R.id.checkBoxSmsPresent);
        checkBoxSmsAbsent = (CheckBox) findViewById(R.id.checkBoxSmsAbsent);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        attendeeList = new ArrayList<>();
        recyclerViewAttendees.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerViewAttendees.addItemDecoration(itemDecoration);
        attendeesAdapter = new StudentRecyclerAdapter(context, attendeeList, true);


    }

    /**
     * Wires the date field, the two spinners and the four buttons; the Show and Submit handlers
     * hold most of the data flow.
     */
    private void setOnClickListeners() {
        editTextDOA.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens on calendarDOA's date, and onDateSet writes the pick
                        // back, so it reopens on the last choice.
                        new DatePickerDialog(
                                context, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT,
                                new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        calendarDOA.set(year, monthOfYear, dayOfMonth);
                                        editTextDOA.setText(MyUtils.getSimpleDate(calendarDOA.getTimeInMillis()));
                                    }
                                }, calendarDOA.get(Calendar.YEAR), calendarDOA.get(Calendar.MONTH),
                                calendarDOA.get(Calendar.DAY_OF_MONTH)).show();
                    }
                }
        );
        // Rebuilds the batch spinner for the chosen course. The course key is found by spinner
        // position, so the model's course names and keys must be in the same order.
        spinnerCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                final String courseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                spinnerAdapterBatch = new ArrayAdapter<>(context,
                        android.R.layout.simple_spinner_item, programmeModel.getBatchNames(courseKey)
                );
                spinnerAdapterBatch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerBatch.setAdapter(spinnerAdapterBatch);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        spinnerBatch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                final String courseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                // Key and names come from parallel lists read at the same positions; for example,
                // batch position 1 takes the second key and the second name of the selected
                // course.
                selectedBatchKey = programmeModel.getBatchKeys(courseKey).get(spinnerBatch.getSelectedItemPosition());
                selectedCourseName = programmeModel.getCourseNames().get(spinnerCourse.getSelectedItemPosition());
                selectedBatchName = programmeModel.getBatchNames(courseKey).get(spinnerBatch.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Loads the selected batch for the date typed in the field, replacing any earlier load.
        buttonShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-enables Submit, which a failed attendance read of an earlier load turns off.
                buttonSubmit.setEnabled(true);
                progressDialog.show();
                // Builds a one-day window. dateOfAttendance is the start, the local midnight of
                // the chosen date, and dateEnd is 1 ms before the next day's midnight. A record
                // dated exactly at the next day's start therefore belongs to the next day.
                Long dateBegin = MyUtils.getLongDate(editTextDOA.getText().toString());
                GregorianCalendar calendarEnd = new GregorianCalendar();
                calendarEnd.setTimeInMillis(dateBegin);
                calendarEnd.set(Calendar.HOUR, 0);
                calendarEnd.set(Calendar.MINUTE, 0);
                calendarEnd.set(Calendar.SECOND, 0);
                dateOfAttendance = calendarEnd.getTimeInMillis();
                calendarEnd.add(Calendar.DATE, 1);
                final Long dateEnd = calendarEnd.getTimeInMillis() - 1;
                // Only the batch shown last is listened to.
                if (attendeeQuery != null) attendeeQuery.removeEventListener(attendeeListener);
                // Selects this center's students whose batch field equals the selected batch key.
                Query query = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                        .child("center").child(localDB.getCenter())
                        .child("student").child("profile_short").orderByChild("batch").equalTo(selectedBatchKey);
                query.keepSynced(true);
                attendeeQuery = query;
                // The listener stays attached, so it runs again when a student of the batch is
                // added, changed or removed, and that reloads the list and rereads attendance.
                attendeeListener = query.addValueEventListener(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                // Clears the list, counters and maps so that neither a second Show
                                // nor a change of the batch's students mixes in earlier students or
                                // records.
                                attendeeList = new ArrayList<>();
                                totalAttendees = 0;
                                readCount = 0;
                                mapStudentKeyAttendance = new HashMap<>();
                                mapStudentKeyAttendanceKey = new HashMap<>();
                                // Starts one attendance read per student. The reads finish
                                // asynchronously after this loop, so totalAttendees already holds
                                // the full count when they compare readCount to it.
                                for (DataSnapshot child : snapshot.getChildren()) {
                                    StudentShortModel student = child.getValue(StudentShortModel.class);
                                    student.key = child.getKey();
                                    attendeeList.add(student);
                                    totalAttendees++;
                                    mapStudentKeyAttendance.put(student.key, false);
                                    getStudentAttendance(student.key, dateOfAttendance, dateEnd);
                                }
                                // Rebuilt over the new list before any read returns; the reads
                                // then preselect on this adapter. With no students no read is
                                // started, so the summary text is left as it was.
                                attendeesAdapter = new StudentRecyclerAdapter(context, attendeeList, true);
                                recyclerViewAttendees.setAdapter(attendeesAdapter);
                                attendeesAdapter.setOnClickListener(new StudentRecyclerAdapter.ClickListener() {
                                    @Override
                                    public void onItemClick(View view, StudentShortModel student, int position) {
                                        // Each tap flips one row and recounts; for example, 30
                                        // students with 24 selected show Absent : 6.
                                        attendeesAdapter.toggleSelection(position);
                                        textViewSummary.setText(String.valueOf(
                                                "Total : " + totalAttendees + "\n"
                                                        + "Present : " + attendeesAdapter.getSelectedItemCount() + "\n"
                                                        + "Absent : " + (totalAttendees - attendeesAdapter.getSelectedItemCount())
                                        ));
                                    }
                                });
                                // Dismissed once the list shows, while the attendance reads may
                                // still be running.
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                progressDialog.dismiss();
                                MyUtils.notifyTask(context, "Error", databaseError.getMessage(), null);
                            }
                        }
                );
            }
        });


        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops a submit before any list is loaded, or for a batch with no students.
                if (attendeeList.size() < 1) {
                    Toast.makeText(context, "invalid selection", Toast.LENGTH_LONG).show();
                    return;
                }
                // Nothing is written until CONFIRM; the counts come from the adapter's current
                // selection.
                new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite))
                        .setTitle("Confirm Submission")
                        .setMessage(
                                "Total Students : " + totalAttendees + "\n"
                                        + "Present : " + attendeesAdapter.getSelectedItemCount() + "\n"
                                        + "Absent : " + (totalAttendees - attendeesAdapter.getSelectedItemCount())
                                        + "\n\n"
                                        + "Date : " + MyUtils.getFormattedDate(dateOfAttendance) + "\n"
                                        + "Programme : " + selectedCourseName + " - " + selectedBatchName
                        )
                        .setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Turns the selected row positions into a set of student keys; the
                                // positions index attendeeList, the list the adapter was built on.
                                final ArrayList<Integer> selectedPresent = attendeesAdapter.getSelectedItems();
                                final Map<String, Boolean> mapSelectedAttendance = new HashMap<>();
                                for (int i = 0; i < selectedPresent.size(); i++) {
                                    String studentKey = attendeeList.get(selectedPresent.get(i)).key;
                                    mapSelectedAttendance.put(studentKey, true);

                                }
                                final Map<String, Object> updates = new HashMap<>();
                                final StringBuilder stringBuilderKeys = new StringBuilder();
                                String notifyKey = "";
                                String notificationBody;
                                String customString = "No";
                                updatesNotification = new HashMap<>();

                                boolean smsPresent = checkBoxSmsPresent.isChecked();
                                boolean smsAbsent = checkBoxSmsAbsent.isChecked();

                                // Goes over every listed student, not only the selected ones, so
                                // absent students also get a record, with status false.
                                for (int i = 0; i < attendeesAdapter.getItemCount(); i++) {
                                    Boolean status;
                                    StudentShortModel student = attendeesAdapter.getItem(i);
                                    if (mapSelectedAttendance.get(student.key) != null) {
                                        status = true;
                                    } else
                                        status = false;
                                    // Reusing the key read for this day overwrites that record, so
                                    // submitting twice for a day still leaves one record per
                                    // student. push().getKey() only makes a new unique key on the
                                    // client and writes nothing.
                                    String attendanceKey = mapStudentKeyAttendanceKey.get(student.key);
                                    if (attendanceKey == null)
                                        attendanceKey = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                                .child("center").child(localDB.getCenter())
                                                .child("student")
                                                .child("attendance").child(student.key).push().getKey();

                                    // Paths are relative to student/attendance, one per field,
                                    // such as s1/k9/date and s1/k9/status, so the write sets these
                                    // fields without replacing the student's other records.
                                    updates.put(student.key + "/" + attendanceKey + "/" + "date", dateOfAttendance);
                                    updates.put(student.key + "/" + attendanceKey + "/" + "status", status);
                                    updates.put(student.key + "/" + attendanceKey + "/" + "description", "");
                                    updates.put(student.key + "/" + attendanceKey + "/" + "lecturer", firebaseUser.getUid());
                                    // Builds a comma list with a trailing comma, for example
                                    // s1,s2, for two students, used only in the log entry.
                                    stringBuilderKeys.append(student.key + ",");

                                    // The box is the same for the whole loop, so notifyKey is
                                    // either empty for all students or each student's own key.
                                    if (checkBoxNotifications.isChecked()) {
                                        notifyKey = student.key;
                                    }
                                    String dateAttendance = MyUtils.getSimpleDate(dateOfAttendance);
                                    String smsTo = "";
                                    // smsTo is Both only when the SMS box for this student's
                                    // status is checked, else empty. customString stays No unless
                                    // such a student exists; for example, with only the present
                                    // box checked and every student absent, the message reads SMS
                                    // sent to No Students.
                                    if (status) {
                                        smsTo = "Both";
                                        notificationBody = student.getName() + " was marked Present for " + dateAttendance;

                                        if (!smsPresent) {
                                            smsTo = "";
                                        } else customString = "Present";

                                    } else {
                                        notificationBody = student.getName() + " was marked Absent for " + dateAttendance;

                                        if (!smsAbsent) {
                                            smsTo = "";
                                        } else {
                                            smsTo = "Both";
                                            customString = "Absent";
                                        }
                                    }

                                    // One notification is queued per student whether or not the
                                    // notifications box is checked; the box only decides
                                    // notifyKey.
                                    final NotificationModel notificationModel = new NotificationModel(notifyKey, "Attendance marked",
                                            "studentAttendance", notificationBody, student.key, smsTo);
                                    // Only a locally generated push key; the entry itself is
                                    // written later by notifyUsers.
                                    final String nKey = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                            .child("center").child(localDB.getCenter())
                                            .child("notification").push().getKey();
                                    updatesNotification.put(nKey, notificationModel);
                                }
                                final String keys = stringBuilderKeys.toString();
                                final String finalCustomString;
                                // With both boxes checked the label names both statuses, even when
                                // one status has no students.
                                if (smsPresent && smsAbsent)
                                    finalCustomString = "Present, Absent";
                                else finalCustomString = customString;
                                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                        .child("center").child(localDB.getCenter())
                                        .child("student").child("attendance");
                                // The progress dialog is shown only when handleOfflineTask returns
                                // true; the failure handler below and notifyUsers both dismiss it.
                                boolean offline = MyUtils.handleOfflineTask(
                                        context,
                                        "Attendance Marked Offline",
                                        null
                                );
                                if (offline)
                                    progressDialog.show();
                                // All attendance fields go out in one updateChildren call, which
                                // the database applies as a whole, so a failed write leaves none
                                // of them stored.
                                databaseReference.updateChildren(updates).addOnSuccessListener(
                                        new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                // Logs the action with the comma list of student
                                                // keys, the programme names and the day.
                                                MyUtils.logAction(context, "add", firebaseUser.getUid(), keys, "attendance marked for " + selectedCourseName + " - " + selectedBatchName + " , date=" + MyUtils.getSimpleDate(dateOfAttendance), "student attendance");
                                                // Notifications are written only after the
                                                // attendance write succeeds; the SMS label chosen
                                                // above is passed on for the message.
                                                notifyUsers(finalCustomString);

                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        progressDialog.dismiss();
                                        MyUtils.notifyTask(context, "Error", e.getMessage(), null);
                                    }
                                });
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();
            }

        });

        buttonSelectNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attendeesAdapter.selectNone();
            }
        });

        buttonSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attendeesAdapter.selectAll();
            }
        });

    }


    /**
     * Writes the notification entries queued by the last confirm under the center's notification
     * node, keyed by their pushed keys, then reports the result in a dialog.
     */
    private void notifyUsers(final String customString) {
        //Sync Notifications
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getCenter()).child("notification").updateChildren(updatesNotification).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

                // Reads the notifications box again at this point, not the value it had at confirm
                // time.
                String notify = "";
                if (checkBoxNotifications.isChecked()) {
                    notify = "Notifications sent\n";
                }
                // For example, with the box checked and the label Present, the message is
                // Notifications sent, then SMS sent to Present Students.
                String message = notify + "SMS sent to " + customString + " Students";
                progressDialog.dismiss();
                MyUtils.notifyTask(context, "Attendance marked",
                        message,
                        new GetUserCallback() {
                            @Override
                            public void done() {

                            }
                        });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Still titled Attendance marked, because this runs only after the attendance
                // write has succeeded.
                progressDialog.dismiss();
                MyUtils.notifyTask(context, "Attendance marked",
                        "Notifications ,SMS Error : " + e.getMessage(),
                        new GetUserCallback() {
                            @Override
                            public void done() {

                            }
                        });
            }
        });
    }

    /**
     * Reads once one student's records whose date falls within dateBegin to dateEnd, both ends
     * included, and merges them into the shared maps. The read that brings readCount up to the
     * student total also preselects present students and writes the summary.
     */
    public void getStudentAttendance(final String studentShowKey, Long dateBegin, Long dateEnd) {
        Query query = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getCenter())
                .child("student")
                .child("attendance")
                .child(studentShowKey)
                .orderByChild("date").startAt(dateBegin).endAt(dateEnd);
        query.keepSynced(true);
        MyUtils.logThis(dateBegin + " , " + dateEnd);
        // Captures the map of the load that started this read; its identity is compared when the
        // answer arrives.
        final Map<String, Boolean> requestMap = mapStudentKeyAttendance;
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                MyUtils.logThis("attendance for " + studentShowKey + " = " + snapshot.toString());
                // A later Show, or a change in the batch, replaces the map, so an answer to an
                // older read compares unequal and is dropped instead of counting toward the new
                // load.
                if (requestMap != mapStudentKeyAttendance) return;
                // Counted even when the student has no record that day, so every answered read
                // moves toward the total.
                readCount++;
                // If a student has several records that day, the last one in date order decides
                // both the status and the key that Submit reuses.
                for (DataSnapshot child : snapshot.getChildren()) {
                    AttendanceModel attendance = child.getValue(AttendanceModel.class);
                    if (attendance.getStatus()) {
                        mapStudentKeyAttendance.put(studentShowKey, true);
                    } else mapStudentKeyAttendance.put(studentShowKey, false);

                    mapStudentKeyAttendanceKey.put(studentShowKey, child.getKey());
                }
                // once every student's attendance has been read, preselect those already marked present
                if (totalAttendees == readCount) {
                    int present = 0;
                    for (int i = 0; i < attendeesAdapter.getItemCount(); i++) {
                        StudentShortModel studentShortModel;
                        studentShortModel = attendeesAdapter.getItem(i);
                        // toggleSelection flips the row, so rows come out selected for students
                        // whose record says present on the newly built adapter.
                        if (mapStudentKeyAttendance.get(studentShortModel.key)) {
                            attendeesAdapter.toggleSelection(i);
                            present++;
                        }
                    }
                    // The present count comes from the read records here; after this, row taps
                    // recount from the adapter's selection.
                    textViewSummary.setText(String.valueOf(
                            "Total : " + totalAttendees + "\n"
                                    + "Present : " + present + "\n"
                                    + "Absent : " + (totalAttendees - present)
                    ));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failure of an older load's read is ignored in the same way as a late answer.
                if (requestMap != mapStudentKeyAttendance) return;
                // Submit is turned off because this student's existing record key stays unknown,
                // and a submit would push a second record for that day. readCount does not
                // advance, so preselection does not run for this load.
                buttonSubmit.setEnabled(false);
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The toggle links the drawer to the toolbar icon; navMenu is kept so readUser can show or
     * hide items by authorization.
     */
    private void setupNavigationDrawer() {
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();
    }

    /**
     * Keeps a live listener on this user's record, so changes to its authorization or roles redraw
     * the drawer and the course spinner.
     */
    private void readUser() {
        DatabaseReference databaseUsersReference = FirebaseDatabase
                .getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("user")
                .child(firebaseUser.getUid());
        databaseUsersReference.keepSynced(true);
        userReference = databaseUsersReference;
        userListener = databaseUsersReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapUser) {
                // Drawer items are rendered only when an authorization entry exists for the
                // current center.
                if (snapUser.child("authorization").child(localDB.getCenter()).exists()) {
                    AuthorizationModel authorizationModel =
                            snapUser.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authorizationModel);
                }
                initProgramme(snapUser.child("roles").child(localDB.getCenter()));
                // Dismisses the loading dialog shown by init; this runs again on every later
                // change to the record.
                progressDialog.dismiss();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressDialog.dismiss();
                MyUtils.notifyTask(context, "Error", databaseError.getMessage(), null);
            }
        });
    }

    /**
     * Built here and attached in onStart. A signed-out state opens the login screen and finishes
     * this activity.
     */
    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    //User is not logged in
                    MyUtils.logThis("user not logged in");
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // user is logged in
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    // firebaseUser is refreshed on every signed-in callback, but readUser runs
                    // only on the first.
                    if (!(firebaseUser == null) && !authFlag) {
                        authFlag = true;
                        readUser();
                    }
                }
            }
        };
    }

    /**
     * Hands the item to MyUtils.navigate and returns true so the item shows as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        MyUtils.navigate(id, context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Image loads are paused while the activity is in the background and resumed in onResume.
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
     * Firebase calls an auth state listener as soon as it is added, so each start checks the
     * sign-in state again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    /**
     * Removed here and added again in onStart, so auth changes are handled only while the activity
     * is started.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    /**
     * Detaches the live batch and user listeners; the one-time attendance reads need no removal.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (attendeeQuery != null) attendeeQuery.removeEventListener(attendeeListener);
        if (userListener != null) userReference.removeEventListener(userListener);
    }

    /**
     * Back closes an open drawer first and leaves the activity only when the drawer is closed.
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
