/*
 * Builds one agenda from two single reads under the default student's center, and both start once
 * the auth listener first sees a signed-in user. Each read turns its records into events in the
 * shared calendarEventList through addEvent and then calls readDone. The readsDone counter lets
 * only the second call hide the progress dialog and set up the AgendaCalendarView, so the two
 * reads may answer in either order. A sign-out at any point sends the user to OutActivity, and
 * drawer items go to MyUtils.navigateStudent.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import com.rallenix.edu.model.HolidayModel;
import com.github.tibolte.agendacalendarview.AgendaCalendarView;
import com.github.tibolte.agendacalendarview.CalendarPickerController;
import com.github.tibolte.agendacalendarview.models.CalendarEvent;
import com.github.tibolte.agendacalendarview.models.DayItem;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The default student's calendar: the center's calendar entries (holidays and other days) and the
 * student's attendance in one agenda, as CalendarStaffActivity shows a staff member's. Opened from
 * the student dashboards, the drawer and the "studentAttendance" notification.
 */
public class UserCalendarActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, CalendarPickerController {

    private Context context;
    private LocalDB localDB;
    private ProgressDialog progressDialog;
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Set on the first signed-in callback so later callbacks do not start both reads again and
     * push readsDone past two. One such callback comes when onStart adds the listener again after
     * a stop.
     */
    private Boolean authFlag = false;
    private AgendaCalendarView agendaCalendarView;
    private TextView textViewMonthName;
    /**
     * Both reads append here before the agenda is built, and the whole list is handed to the view
     * in one init call.
     */
    private List<CalendarEvent> calendarEventList = new ArrayList<>();
    /**
     * The agenda is drawn once both reads (calendar and attendance) have added their events.
     */
    private int readsDone = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_calendar);
        init();
        setupNavigationDrawer();
        setupAuthStateListener();
        MyUtils.internetStateListener(context);
    }

    private void init() {
        context = this;
        localDB = new LocalDB(this);
        // Opening the calendar counts the attendance notifications as seen.
        localDB.setNewDataSeen("studentAttendance");
        firebaseAuth = FirebaseAuth.getInstance();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        agendaCalendarView = findViewById(R.id.agendaCalendarView);
        textViewMonthName = findViewById(R.id.textViewMonthName);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    private void setupNavigationDrawer() {
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // The activity itself handles item taps, through onNavigationItemSelected.
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
    }

    private void setupAuthStateListener() {
        // Added in onStart and removed in onStop, so it only reacts while the screen is visible.
        // On sign-out the progress dialog is hidden first so it does not outlive the finished
        // activity.
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else if (!authFlag) {
                    authFlag = true;
                    MyUtils.showProgress(context, progressDialog);
                    readHolidays();
                    readAttendance();
                }
            }
        };
    }

    /**
     * Root of both reads. The center key comes from LocalDB's default student, not from the
     * signed-in account.
     */
    private DatabaseReference centerReference() {
        return FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter());
    }

    /**
     * Holidays are drawn in yellow, the center's other calendar entries in the header colour.
     */
    private void readHolidays() {
        DatabaseReference reference = centerReference().child("calendar");
        reference.keepSynced(true);
        // Read once, ordered by date. keepSynced keeps a local copy of the node in step with the
        // server.
        reference.orderByChild("date").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    HolidayModel holiday = snapshot.getValue(HolidayModel.class);
                    // Calendar entries are not all-day, unlike attendance entries, and every one
                    // of them uses the absent_student icon.
                    int color = holiday.getIsHoliday() ? R.color.yellow : R.color.calendar_header;
                    addEvent(holiday.getDescription(), holiday.getDate(), color, false, R.drawable.absent_student);
                }
                readDone();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // An error still counts as a finished read, so the agenda is drawn with whatever
                // the other read added.
                MyUtils.showSimpleDialog(context, getString(R.string.oops), databaseError.getMessage());
                readDone();
            }
        });
    }

    private void readAttendance() {
        // Attendance is kept per student key, here the default student's.
        DatabaseReference reference = centerReference().child("student").child("attendance").child(localDB.getDefaultStudent());
        reference.keepSynced(true);
        reference.orderByChild("date").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    AttendanceModel attendance = snapshot.getValue(AttendanceModel.class);
                    // A present day uses the holiday colour and the present icon. An absent day
                    // puts the reason text from the description on a second line of its title.
                    if (attendance.getStatus()) {
                        addEvent(getString(R.string.present), attendance.getDate(), R.color.holiday, true, R.drawable.present_student);
                    } else {
                        addEvent(getString(R.string.absent) + "\n" + getString(R.string.reason) + " " + attendance.getDescription(),
                                attendance.getDate(), R.color.absent, true, R.drawable.absent_student);
                    }
                }
                readDone();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                MyUtils.showSimpleDialog(context, getString(R.string.oops), databaseError.getMessage());
                readDone();
            }
        });
    }

    /**
     * The date is in epoch milliseconds. One Calendar serves as both start and end, so each event
     * is a single moment. The colour resource id is turned into a colour value here.
     */
    private void addEvent(String title, long date, int color, boolean allDay, int drawable) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(date);
        calendarEventList.add(new CustomCalendarEvent(title, "", "location", ContextCompat.getColor(this, color),
                time, time, allDay, drawable));
    }

    /**
     * The agenda spans a year back and a year ahead of the first of this month.
     */
    private void readDone() {
        // Pre-increment: the first call makes the counter 1 and returns, and the second makes it 2
        // and draws the agenda.
        if (++readsDone < 2) return;
        MyUtils.hideProgress(context, progressDialog);
        // Example: opened on the 20th of a month, minDate moves to the 1st of this month, then
        // back one year. maxDate moves a year ahead, then to the 1st. So both ends fall on the 1st
        // of the same month, two years apart.
        Calendar minDate = Calendar.getInstance();
        Calendar maxDate = Calendar.getInstance();
        minDate.set(Calendar.DAY_OF_MONTH, 1);
        minDate.add(Calendar.YEAR, -1);
        maxDate.add(Calendar.YEAR, 1);
        maxDate.set(Calendar.DAY_OF_MONTH, 1);
        agendaCalendarView.init(calendarEventList, minDate, maxDate, Locale.getDefault(), this);
        // The custom renderer is added after init, on the view that init has just filled.
        agendaCalendarView.addEventRenderer(new CalendarEventRenderer());
    }

    /**
     * Taps on days and events do nothing; CalendarPickerController requires these methods.
     */
    @Override
    public void onDaySelected(DayItem dayItem) {
    }

    @Override
    public void onEventSelected(CalendarEvent event) {
    }

    @Override
    public void onScrollToDate(Calendar calendar) {
        // Shows the scrolled-to month's full name in the default locale, followed by its year.
        textViewMonthName.setText(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + calendar.get(Calendar.YEAR));
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handling of the chosen item, including sign-out through firebaseAuth, is left to
        // MyUtils.
        MyUtils.navigateStudent(item.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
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
        firebaseAuth.removeAuthStateListener(authStateListener);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog still showing when the activity is destroyed.
        MyUtils.hideProgress(context, progressDialog);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
