/*
 * Shows a signed-in staff member's own attendance and the center's calendar entries on an agenda
 * calendar, and lets them send a reason for an absence. Once the auth listener sees a user,
 * readUser loads the user node to build the drawer menu, and its first delivery runs initCalendar,
 * which opens the holiday and attendance queries. readHolidays and readAttendance each gather
 * child records into lists, turn them into calendar events and set a flag. checkAndShowCalendar
 * draws the calendar only when both flags are set. Saving an absence reason clears every list and
 * flag and runs both reads again, so the calendar is rebuilt from the database.
 */
package com.rallenix.edu.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.rallenix.edu.R;
import com.rallenix.edu.calendar.CalendarEventRenderer;
import com.rallenix.edu.calendar.CustomCalendarEvent;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AttendanceModel;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.HolidayModel;
import com.github.tibolte.agendacalendarview.AgendaCalendarView;
import com.github.tibolte.agendacalendarview.CalendarPickerController;
import com.github.tibolte.agendacalendarview.models.CalendarEvent;
import com.github.tibolte.agendacalendarview.models.DayItem;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the drawer's item listener and as the calendar's picker controller, so it receives
 * day, event and scroll callbacks once checkAndShowCalendar has passed it to the calendar's init.
 */
public class CalendarStaffActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, CalendarPickerController {

    /**
     * Looked up in initCalendar. The read callbacks started just before that lookup run later on
     * the main thread, so the view is assigned before checkAndShowCalendar uses it.
     */
    private AgendaCalendarView mAgendaCalendarView;
    /**
     * Holds every event given to the calendar. Holidays and attendance both append here, and a new
     * list replaces it before a reload so earlier events are not shown twice.
     */
    private List<CalendarEvent> calendarEventList;
    private Context context;
    private ProgressDialog progressDialog;
    private Calendar minDate;
    private Calendar maxDate;
    /**
     * Holds the text typed in the absence dialog in a field, so the nested database callback can
     * still write it after the dialog has closed.
     */
    String dialogMessage;
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private LocalDB localDB;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    /**
     * Becomes true the first time a user is seen. The auth listener is re-added on each onStart
     * and may fire again, and this stops a second user listener from being attached.
     */
    private Boolean authFlag = false;
    /**
     * Filled by readAttendance from each record's getStatus(): false goes into the absent list,
     * and true goes into the present list.
     */
    private ArrayList<AttendanceModel> arrayListAbsentAttendance;
    private ArrayList<AttendanceModel> arrayListPresentAttendance;
    /**
     * Gets every absent record in addAttendanceEvents, whatever its description. The absence
     * dialog searches this list by date.
     */
    private ArrayList<AttendanceModel> arrayListUnknownReason;
    private ArrayList<HolidayModel> arrayListHolidays;
    /**
     * Doubles as a marker: readUser calls initCalendar only while this is still null.
     */
    private Query queryAttendance;
    private Query queryHolidays;
    private DatabaseReference userReference;
    private ValueEventListener userListener;
    private FirebaseAnalytics firebaseAnalytics;
    private Menu navMenu;
    /**
     * Load flags, each set when its read has fully arrived. checkAndShowCalendar does nothing
     * until both are true.
     */
    private Boolean hasAttendance;
    private Boolean hasHolidays;
    private TextView textViewMonthName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_calendar);
        init();
        setupNavigationDrawer();
        setupAuthStateListener();
        MyUtils.internetStateListener(context);
        Toast.makeText(context,"Scroll down for history",Toast.LENGTH_SHORT).show();

    }

    private void init() {
        toolbar = findViewById(R.id.toolbar);
        // Must be assigned before the progress dialog below and the later listeners use it.
        context = this;
        localDB = new LocalDB(this);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        drawer = findViewById(R.id.drawer_layout);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        // The back key can dismiss the loading dialog, but a tap outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        firebaseAuth = FirebaseAuth.getInstance();
        hasAttendance = false;
        hasHolidays = false;
        calendarEventList = new ArrayList<>();
        arrayListHolidays = new ArrayList<>();
        arrayListAbsentAttendance = new ArrayList<>();
        arrayListPresentAttendance = new ArrayList<>();
        arrayListUnknownReason = new ArrayList<>();

    }

    private void setupNavigationDrawer() {
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(actionBarDrawerToggle);
        // Syncs the toolbar's drawer icon with the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // Kept so readUser can change the drawer items to match the user's authorization.
        navMenu = navigationView.getMenu();
    }

    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // With no signed-in user, the activity opens login with CLEAR_TOP and finishes, so
                // back does not return to this calendar.
                if (firebaseAuth.getCurrentUser() == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    // authFlag makes readUser run once per activity instance, even though this
                    // callback can fire on every sign-in state change.
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        readUser();
                    }
                }
            }
        };
    }

    private void readUser() {
        DatabaseReference databaseReferenceUsers = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        // Keeps this user node cached and synced locally while the app runs.
        databaseReferenceUsers.keepSynced(true);
        // A persistent listener. onDataChange runs again on every change to the user node, but
        // only the first run calls initCalendar.
        userReference = databaseReferenceUsers;
        userListener = databaseReferenceUsers.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapUser) {
                // The drawer is rendered only when the user has an authorization entry for the
                // center stored in LocalDB. Otherwise the menu is left as inflated.
                if (snapUser.child("authorization").child(localDB.getCenter()).exists()) {
                    AuthorizationModel authorizationModel = snapUser.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authorizationModel);
                }
                // queryAttendance is null only before the first initCalendar, so later changes to
                // the user node refresh the drawer without starting the calendar load again.
                if (queryAttendance == null) {
                    initCalendar();
                }
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void initCalendar() {

        // Both queries are ordered by each child's date field, so records arrive in date order.
        queryHolidays = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("calendar").orderByChild("date");
        queryHolidays.keepSynced(true);
        queryAttendance = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("staff").child("attendance").child(firebaseUser.getUid()).orderByChild("date");
        queryAttendance.keepSynced(true);
        // One-shot check for an empty attendance node. With no children, readAttendance gets no
        // child events, so this sets hasAttendance and calls checkAndShowCalendar itself. If it
        // runs first, readAttendance's value listener then sees the flag set and returns early.
        queryAttendance.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(!dataSnapshot.hasChildren())
                {
                    progressDialog.hide();
                    progressDialog.dismiss();
                    Toast.makeText(context,firebaseUser.getDisplayName()+" "+getString(R.string.no_previous_attendance),Toast.LENGTH_LONG).show();
                    hasAttendance=true;
                    checkAndShowCalendar();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        // Starts both loads. Their callbacks are asynchronous, so the view lookups and date range
        // below are set before any callback can draw the calendar.
        readHolidays();
        readAttendance();

        mAgendaCalendarView = findViewById(R.id.agendaCalendarView);
        textViewMonthName = findViewById(R.id.textViewMonthName);
        // Range of months the calendar shows. If today is the 15th of a month in year Y, minDate
        // becomes the 1st of that month in Y-1 and maxDate the 1st of that month in Y+1, both
        // keeping the current time of day.
        minDate = Calendar.getInstance();
        maxDate = Calendar.getInstance();
        minDate.set(Calendar.DAY_OF_MONTH, 1);
        minDate.add(Calendar.YEAR, -1);
        maxDate.add(Calendar.YEAR, 1);
        maxDate.set(Calendar.DAY_OF_MONTH, 1);

        LinearLayout linearLayoutDayNames = mAgendaCalendarView.findViewById(R.id.cal_day_names);
        ViewGroup.LayoutParams layoutParams = linearLayoutDayNames.getLayoutParams();
        // Sets the day-name header row to 40dp, converted to pixels; at a display density of 2.0
        // that is 80 px.
        layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, getResources().getDisplayMetrics());
        linearLayoutDayNames.setLayoutParams(layoutParams);
    }

    private void readAttendance() {
        // Gathers each existing record as it arrives. The listener is kept only so it can be
        // removed once the full snapshot has been delivered.
        final ChildEventListener attendanceChildListener = queryAttendance.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                AttendanceModel attendanceModel = dataSnapshot.getValue(AttendanceModel.class);
                MyUtils.logThis("CalendarActivity - all attendance : date = " + attendanceModel.getFormattedDate() + " status = " + attendanceModel.getStatus() + " desc = " + attendanceModel.getDescription());
                // A false status marks an absence; any other status counts as present.
                if (!attendanceModel.getStatus()) {
                    arrayListAbsentAttendance.add(attendanceModel);
                } else {
                    arrayListPresentAttendance.add(attendanceModel);
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // Firebase delivers a location's value event after its child events for the same data, so
        // by the time this fires every existing record has been sorted into the two lists.
        // Removing the child listener stops records added later from growing the lists.
        queryAttendance.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                queryAttendance.removeEventListener(attendanceChildListener);
                // Skips the rest when the empty-node check has already marked attendance as
                // loaded, so no events are added twice for that load.
                if (hasAttendance) {
                    return;
                }
                MyUtils.logThis("CalendarActivity - we have read all the Attendances");
                hasAttendance = true;
                addAttendanceEvents();
                checkAndShowCalendar();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void readHolidays() {
        // Same pattern as readAttendance: collect children, then on the value event detach the
        // child listener and convert what was collected.
        final ChildEventListener holidaysChildListener = queryHolidays.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                HolidayModel holidayModel = dataSnapshot.getValue(HolidayModel.class);
                arrayListHolidays.add(holidayModel);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        queryHolidays.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                queryHolidays.removeEventListener(holidaysChildListener);
                MyUtils.logThis("CalendarActivity - we have read all the Holidays");
                // Holidays have no separate empty check. The value event fires even for an empty
                // node, so the flag is still set and the calendar can still be drawn.
                hasHolidays = true;
                addHolidayEvents();
                checkAndShowCalendar();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Start and end are the same instant, so each entry is a single point on its date. Entries
     * with isHoliday true use the yellow color and all others use the header color. Both kinds
     * share the "holiday" description string and the same drawable.
     */
    private void addHolidayEvents() {
        for (int i = 0; i < arrayListHolidays.size(); i++) {
            HolidayModel holidayModel = arrayListHolidays.get(i);
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(holidayModel.getDate());

            Calendar endCal = Calendar.getInstance();
            endCal.setTimeInMillis(holidayModel.getDate());

            if (!holidayModel.getIsHoliday()) {
                MyUtils.logThis("not a holiday " + holidayModel.getDescription());
                CustomCalendarEvent custom = new CustomCalendarEvent(holidayModel.getDescription(), "holiday", "location", ContextCompat.getColor(this, R.color.calendar_header), startCal, endCal, false, R.drawable.absent_student);
                calendarEventList.add(custom);
            } else {
                CustomCalendarEvent event = new CustomCalendarEvent(holidayModel.getDescription(), "holiday", "location", ContextCompat.getColor(this, R.color.yellow), startCal, endCal, false, R.drawable.absent_student);
                calendarEventList.add(event);
            }
        }
    }

    private void addAttendanceEvents() {
        for (int i = 0; i < arrayListAbsentAttendance.size(); i++) {
            AttendanceModel attendanceModel = arrayListAbsentAttendance.get(i);
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(attendanceModel.getDate());
            Calendar endCal = Calendar.getInstance();
            endCal.setTimeInMillis(attendanceModel.getDate());
            // The title is the absent label, a newline, then the reason label followed by the
            // stored description. onEventSelected later matches substrings of this title.
            CustomCalendarEvent event = new CustomCalendarEvent(getString(R.string.absent) + "\n" + getResources().getString(R.string.reason) + " " + attendanceModel.getDescription(), "", "location", ContextCompat.getColor(this, R.color.absent), startCal, endCal, true, R.drawable.absent_student);
            calendarEventList.add(event);
            // Every absent record is queued here, so the dialog can find it by its timestamp.
            arrayListUnknownReason.add(attendanceModel);
        }

        for (int i = 0; i < arrayListPresentAttendance.size(); i++) {
            AttendanceModel attendanceModel = arrayListPresentAttendance.get(i);
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(attendanceModel.getDate());
            Calendar endCal = Calendar.getInstance();
            endCal.setTimeInMillis(attendanceModel.getDate());
            // Present events have a fixed title and use the holiday color resource with the
            // present drawable.
            CustomCalendarEvent event = new CustomCalendarEvent(getString(R.string.present), "", "location", ContextCompat.getColor(this, R.color.holiday), startCal, endCal, true, R.drawable.present_student);
            calendarEventList.add(event);
        }
    }

    /**
     * Both reads end here. The first to finish returns without drawing. The second hides the
     * loading dialog, gives the full event list and date range to the calendar, and then adds the
     * custom renderer.
     */
    private void checkAndShowCalendar() {
        if (hasAttendance && hasHolidays) {
            progressDialog.hide();
            progressDialog.dismiss();
            mAgendaCalendarView.init(calendarEventList, minDate, maxDate, Locale.getDefault(), this);
            mAgendaCalendarView.addEventRenderer(new CalendarEventRenderer());
        }
    }

    @Override
    public void onDaySelected(DayItem dayItem) {
        MyUtils.logThis(String.format("Selected day: %s", dayItem));
    }

    @Override
    public void onEventSelected(CalendarEvent event) {
        MyUtils.logThis(String.format("Selected event: %s", event));
        // Rows whose title contains "No events" are skipped before anything else is read.
        if (event.getTitle().contains("No events")) {
            return;
        }
        MyUtils.logThis("event getDayReference tostring " + event.getDayReference().toString());
        // The event's start time in milliseconds. It matches the stored date of the attendance
        // record the event was built from, and is used to find that record.
        final Long startTimeMillis = event.getStartTime().getTime().getTime();
        MyUtils.logThis("date getStartTime " + event.getStartTime().getTime().getTime());
        // The reason dialog opens only when the title contains both substrings, and the check is
        // case-sensitive. Other events are just logged.
        if (event.getTitle().contains("absent") && event.getTitle().contains("Reason : unknown")) {
            showInputAlert(startTimeMillis);
        }

    }

    /**
     * date is the selected event's start time in milliseconds. It is matched against the absent
     * records and then used as the equalTo value in the database query.
     */
    private void showInputAlert(final Long date) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.absence_reason));

// Set up the input
        final EditText input = new EditText(this);
// Multi-line input for the reason
        input.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setLines(2);
        builder.setView(input);

// Set up the buttons
        builder.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is read before the dialog closes. Empty input only shows a
                // required-field toast, and nothing is written.
                dialogMessage = input.getText().toString();
                dialog.cancel();
                if (TextUtils.isEmpty(dialogMessage)) {
                    Toast.makeText(context, getString(R.string.error_field_required), Toast.LENGTH_SHORT).show();
                } else {
                    // Scans the absent records for dates equal to the selected time. Each match
                    // starts its own progress display and its own query.
                    for (int i = 0; i < arrayListUnknownReason.size(); i++) {
                        MyUtils.logThis("checking " + arrayListUnknownReason.get(i).getDate() + "==" + String.valueOf(date));

                        if (arrayListUnknownReason.get(i).getDate() == date) {
                            MyUtils.logThis("Match found");
                            progressDialog.show();
                            final DatabaseReference databaseReferenceStaffAttendance = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                    .child("center").child(localDB.getCenter())
                                    .child("staff").child("attendance")
                                    .child(firebaseUser.getUid());
                            // equalTo(date) on the date-ordered query narrows it to records at
                            // exactly that timestamp under this user's attendance node.
                            final Query query = databaseReferenceStaffAttendance.orderByChild("date").equalTo(date);
                            MyUtils.logThis("update attendance " + query.getRef().toString());
                            query.addChildEventListener(new ChildEventListener() {
                                @Override
                                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                                    // The listener removes itself on the first child, so each
                                    // query handles at most one matching record.
                                    query.removeEventListener(this);
                                    AttendanceModel attendanceModel = dataSnapshot.getValue(AttendanceModel.class);
                                    MyUtils.logThis(date + " date === " + attendanceModel.getFormattedDate() + " status = " + attendanceModel.getStatus() + " desc = " + attendanceModel.getDescription());
                                    // The description is overwritten only if the record is still
                                    // marked absent and its current description contains
                                    // "unknown".
                                    if (!attendanceModel.getStatus()) {
                                        if (attendanceModel.getDescription().contains("unknown")) {
                                            MyUtils.logThis("absent");
                                            MyUtils.logThis(dataSnapshot.getRef().toString());
                                            MyUtils.logThis(dataSnapshot.getRef().getKey());
                                            // Writes only the description field under the record's
                                            // own key, leaving its status and date unchanged.
                                            databaseReferenceStaffAttendance.child(dataSnapshot.getRef().getKey())
                                                    .child("description")
                                                    .setValue(dialogMessage)
                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void aVoid) {
                                                            Toast.makeText(context, getResources().getString(R.string.received), Toast.LENGTH_LONG).show();
                                                            progressDialog.hide();
                                                            progressDialog.dismiss();
                                                            // After a successful write, every list and both
                                                            // flags are reset and both reads run again. The
                                                            // calendar is then re-initialized with the updated
                                                            // reason in the event's title.
                                                            calendarEventList = new ArrayList<>();
                                                            arrayListHolidays = new ArrayList<>();
                                                            arrayListAbsentAttendance = new ArrayList<>();
                                                            arrayListPresentAttendance = new ArrayList<>();
                                                            arrayListUnknownReason = new ArrayList<>();
                                                            hasAttendance = false;
                                                            hasHolidays = false;
                                                            readHolidays();
                                                            readAttendance();

                                                        }
                                                    });
                                        }
                                    }
                                }

                                @Override
                                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                                }

                                @Override
                                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                                }

                                @Override
                                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        }
                    }
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes the dialog without writing anything.
                dialog.cancel();
            }
        });

        builder.show();
    }

    @Override
    public void onScrollToDate(Calendar calendar) {
        // Shows the long month name in the device locale, followed by the calendar's year, for the
        // month scrolled to.
        textViewMonthName.setText(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + calendar.get(Calendar.YEAR));
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Navigation for the chosen item is handed to MyUtils.navigate, and the drawer is closed
        // afterwards. Returning true marks the item as handled.
        MyUtils.navigate(menuItem.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, so sign-in changes are only handled while the activity is visible.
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
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the persistent user listener. userReference is assigned just before
        // userListener, so it is set whenever userListener is.
        if (userListener != null) userReference.removeEventListener(userListener);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, and leaves the activity only when the drawer is
        // already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

}
