/*
 * Covers the staff screens opened from the drawer and the dashboard: the staff list, authorization
 * editing, staff circulars, staff messaging, attendance and its calendar, leave replies,
 * transport, logs and admission enquiries. setUp signs in Mary as an admin with the staff circular
 * right, and seeds one course batch plus two staff members, Mary under her uid and Joy under t2.
 * The helpers build each screen through its lifecycle and idle, check which screen was started
 * next, lay out a recycler so its rows exist, and read a database path once. Tests overwrite parts
 * of Mary's authorization to see how the screens follow the rights.
 */
package com.rallenix.edu;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.github.tibolte.agendacalendarview.AgendaCalendarView;
import com.github.tibolte.agendacalendarview.models.CalendarEvent;
import com.google.android.gms.maps.MapView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rallenix.edu.activity.AddStaffCircularActivity;
import com.rallenix.edu.activity.AddStaffMessageActivity;
import com.rallenix.edu.activity.AdmissionEnquiryActivity;
import com.rallenix.edu.activity.CalendarStaffActivity;
import com.rallenix.edu.activity.LogsActivity;
import com.rallenix.edu.activity.StaffAttendanceActivity;
import com.rallenix.edu.activity.StaffAuthorizationActivity;
import com.rallenix.edu.activity.StaffChatActivity;
import com.rallenix.edu.activity.StaffCircularActivity;
import com.rallenix.edu.activity.StaffDashboardActivity;
import com.rallenix.edu.activity.StaffListActivity;
import com.rallenix.edu.activity.StaffListLeaveActivity;
import com.rallenix.edu.activity.StaffProfileActivity;
import com.rallenix.edu.activity.StaffTransportActivity;
import com.rallenix.edu.activity.StudentListActivity;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The staff screens the drawer and the dashboard open, for a signed-in staff member. */
@RunWith(RobolectricTestRunner.class)
public class StaffScreensTest {

    /**
     * Milliseconds in one day, used to place seeded records on the day before or after a chosen
     * date.
     */
    private static final long DAY = 86400000L;
    /**
     * Kept from setUp because Mary's profile, attendance and leave records are keyed by it.
     */
    private String uid;

    @Before
    public void setUp() {
        TestData.reset();
        uid = TestData.signIn("mary@x.example");
        TestData.seed("user/" + uid, "{\"authorization\": {\"NOORUL\": {\"admin\": true, \"w_staff_circular\": true}},"
                + "\"roles\": {\"NOORUL\": {\"c10\": {\"name\": \"Class 10\", \"batches\": {\"b10a\": \"Morning\"}}}}}");
        // Joy has a full profile and a short one; Mary only a short one, which is what the staff
        // list and attendance count.
        TestData.seed("center/NOORUL", "{\"course\": {\"details\": {\"c10\": {\"name\": \"Class 10\", \"batches\": {\"b10a\": \"Morning\"}}}},"
                + "\"staff\": {\"profile\": {\"t2\": {\"name\": \"Joy\", \"id\": \"T2\", \"designation\": \"Driver\", \"email\": \"joy@x.example\", \"contact\": \"555\"}},"
                + " \"profile_short\": {\"" + uid + "\": {\"name\": \"Mary\", \"id\": \"T1\", \"designation\": \"Teacher\", \"gender\": \"Female\"},"
                + " \"t2\": {\"name\": \"Joy\", \"id\": \"T2\", \"designation\": \"Driver\", \"gender\": \"Male\"}}}}");
    }

    /**
     * Setup runs the screen through create, start and resume; the idle after it lets the database
     * callbacks fill the views before any assertion.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        TestData.idle();
        return activity;
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return open(screen, null);
    }

    /**
     * Builds an explicit intent carrying the record key under the extra "key" that the detail
     * screens read.
     */
    private static Intent withKey(Class<?> screen, String key) {
        return new Intent().setClassName("com.rallenix.edu", screen.getName()).putExtra("key", key);
    }

    /**
     * Takes the next started intent off the activity's queue; the null check gives a clear failure
     * instead of a null pointer on getComponent.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * A RecyclerView binds no rows until it is measured and laid out, so a fixed 1000 by 3000 pass
     * is forced first; a position that doesn't fit or doesn't exist still yields null and fails
     * with a null pointer.
     */
    private static View row(Activity activity, int recyclerId, int position) {
        RecyclerView list = activity.findViewById(recyclerId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int count(Activity activity, int recyclerId) {
        return ((RecyclerView) activity.findViewById(recyclerId)).getAdapter().getItemCount();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Object read(String path) {
        // The listener fills an AtomicReference, a final holder the anonymous class can write to;
        // it only fires during the idle.
        AtomicReference<Object> value = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        TestData.idle();
        return value.get();
    }

    /**
     * For the androidx dialogs; the idle lets the write started by the positive button finish.
     */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestData.idle();
    }

    @Test
    public void staffListOpensProfileOrAuthorization() {
        StaffListActivity list = open(StaffListActivity.class);
        // Both short profiles are listed, and Joy is the second row.
        assertEquals(2, count(list, R.id.recyclerView));
        View joy = row(list, R.id.recyclerView, 1);
        assertEquals("Joy", text(joy, R.id.textViewName));
        joy.performClick();
        // An admin's click on a row offers a choice: item 1 opens authorization for t2, item 0 the
        // profile.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("t2", next(list, StaffAuthorizationActivity.class).getStringExtra("key"));
        joy.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        StaffProfileActivity profile = open(StaffProfileActivity.class, next(list, StaffProfileActivity.class));
        assertEquals("Joy", ((TextView) profile.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("Driver", ((TextView) profile.findViewById(R.id.textViewDesignation)).getText().toString());
        // The contact is only in Joy's full profile, so the profile screen reads that record.
        assertEquals("555", ((TextView) profile.findViewById(R.id.textViewContact)).getText().toString());
    }

    @Test
    public void withoutAuthorizationRightsTheListOpensTheProfileOnly() {
        // Without admin but with the staff read right, a click goes straight to the profile with
        // no choice offered.
        TestData.seed("user/" + uid + "/authorization/NOORUL", "{\"admin\": false, \"r_staff\": true}");
        StaffListActivity list = open(StaffListActivity.class);
        row(list, R.id.recyclerView, 1).performClick();
        assertEquals("t2", next(list, StaffProfileActivity.class).getStringExtra("key"));
    }

    @Test
    public void authorizationIsEditedAndSavedAndTheStaffMembersDrawerFollowsIt() {
        // Signs out and signs Joy up to get her uid, then signs Mary back in so the editing is
        // done as the admin.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signOut();
        String joy = TestData.signIn("joy@x.example");
        auth.signInWithEmailAndPassword("mary@x.example", "secret123");
        TestData.seed("center/NOORUL/staff/profile_short/" + joy, "{\"name\": \"Joy\"}");
        TestData.seed("user/" + joy, "{\"authorization\": {\"NOORUL\": {\"r_logs\": true}}}");
        StaffAuthorizationActivity screen = open(StaffAuthorizationActivity.class, withKey(StaffAuthorizationActivity.class, joy));
        assertEquals("Joy", ((TextView) screen.findViewById(R.id.textViewName)).getText().toString());
        // The screen loads Joy's existing rights, so r_logs starts checked.
        assertTrue(((CheckBox) screen.findViewById(R.id.checkBoxRLogs)).isChecked());
        ((CheckBox) screen.findViewById(R.id.checkBoxRTransport)).setChecked(true);
        screen.findViewById(R.id.buttonAuthorization).performClick();
        TestData.idle();
        Map<?, ?> saved = (Map<?, ?>) read("user/" + joy + "/authorization/NOORUL");
        assertEquals(true, saved.get("r_transport"));
        assertEquals(true, saved.get("r_logs"));
        // Saving writes every right: the added one, the kept one, and unchecked ones stored as
        // false rather than left out.
        assertEquals(false, saved.get("admin"));

        // Ticking row 0 picks the only batch, and saving copies both the batch name and the class
        // name under Joy's roles.
        row(screen, R.id.recyclerView, 0).findViewById(R.id.checkBox).performClick();
        screen.findViewById(R.id.buttonRoles).performClick();
        TestData.idle();
        assertEquals("Morning", read("user/" + joy + "/roles/NOORUL/c10/batches/b10a"));
        assertEquals("Class 10", read("user/" + joy + "/roles/NOORUL/c10/name"));

        auth.signOut();
        auth.signInWithEmailAndPassword("joy@x.example", "secret123");
        // Signed in as Joy, the dashboard drawer shows only the items her saved rights allow.
        Menu menu = ((NavigationView) open(StaffDashboardActivity.class).findViewById(R.id.navigationView)).getMenu();
        assertTrue(menu.findItem(R.id.nav_transport).isVisible());
        assertTrue(menu.findItem(R.id.nav_logs).isVisible());
        assertFalse(menu.findItem(R.id.nav_students).isVisible());
    }

    @Test
    public void authorizationWithoutKeyCloses() {
        StaffAuthorizationActivity screen = open(StaffAuthorizationActivity.class);
        // Opened with no key, the screen shows the oops toast and finishes.
        assertEquals(screen.getString(R.string.oops), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void staffCircularsListDeleteAndAdd() {
        TestData.seed("center/NOORUL/staff/circular", "{\"c1\": {\"title\": \"Old\", \"description\": \"Gone soon\", \"date\": 1000}}");
        StaffCircularActivity circulars = open(StaffCircularActivity.class);
        assertEquals(1, count(circulars, R.id.recyclerView));
        View old = row(circulars, R.id.recyclerView, 0);
        assertEquals("Old", text(old, R.id.textViewPostTitle));
        old.findViewById(R.id.imageViewDelete).performClick();
        // The delete icon asks for confirmation before the circular is removed.
        confirm((AlertDialog) ShadowDialog.getLatestDialog());
        assertNull(read("center/NOORUL/staff/circular/c1"));

        shadowOf(circulars).clickMenuItem(R.id.action_add);
        AddStaffCircularActivity add = open(AddStaffCircularActivity.class, next(circulars, AddStaffCircularActivity.class));
        add.findViewById(R.id.buttonSubmit).performClick();
        // Submitting with an empty title stops at the required error.
        assertEquals(add.getString(R.string.error_field_required), ((EditText) add.findViewById(R.id.editTextTitle)).getError().toString());
        ((EditText) add.findViewById(R.id.editTextTitle)).setText("Exam duty");
        ((EditText) add.findViewById(R.id.editTextDescription)).setText("Rooms are on the board");
        ((EditText) add.findViewById(R.id.editTextDate)).setText("5-3-2030");
        add.findViewById(R.id.buttonSubmit).performClick();
        TestData.idle();
        // The add screen's confirmation is a framework AlertDialog, not the androidx kind, so the
        // platform dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestData.idle();
        assertTrue(add.isFinishing());

        // The list, still open, drops the deleted circular and shows the new one, with the typed
        // date formatted as "5 Mar 2030".
        assertEquals(1, count(circulars, R.id.recyclerView));
        View added = row(circulars, R.id.recyclerView, 0);
        assertEquals("Exam duty", text(added, R.id.textViewPostTitle));
        assertEquals("5 Mar 2030", text(added, R.id.textViewPostDate));
    }

    @Test
    public void addingStaffCircularsFollowsTheStaffCircularRight() {
        // The student circular right is set but the staff one is off; the add item and delete
        // icons follow the staff circular right only.
        TestData.seed("user/" + uid + "/authorization/NOORUL", "{\"admin\": true, \"w_circular\": true, \"w_staff_circular\": false}");
        TestData.seed("center/NOORUL/staff/circular", "{\"c1\": {\"title\": \"Old\", \"description\": \"\", \"date\": 1000}}");
        StaffCircularActivity circulars = open(StaffCircularActivity.class);
        assertFalse(shadowOf(circulars).getOptionsMenu().findItem(R.id.action_add).isVisible());
        assertEquals(View.GONE, row(circulars, R.id.recyclerView, 0).findViewById(R.id.imageViewDelete).getVisibility());
        // The right granted after the rows are shown brings their delete icons.
        TestData.seed("user/" + uid + "/authorization/NOORUL", "{\"w_staff_circular\": true}");
        // The icon appears on the row already shown, without reopening the screen.
        assertEquals(View.VISIBLE, row(circulars, R.id.recyclerView, 0).findViewById(R.id.imageViewDelete).getVisibility());
    }

    @Test
    public void messageToStaffReachesTheirChat() {
        AddStaffMessageActivity send = open(AddStaffMessageActivity.class);
        // The recipients are all staff in the short profiles, Mary included.
        assertEquals(2, count(send, R.id.recyclerViewAttendees));
        send.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("You have not selected any staff", ShadowToast.getTextOfLatestToast());
        // Row 0 is Mary herself, so nothing is written under Joy's messages and the message
        // reaches the sender's own chat.
        row(send, R.id.recyclerViewAttendees, 0).performClick();
        ((EditText) send.findViewById(R.id.editTextMessage)).setText("Meeting at 4");
        send.findViewById(R.id.buttonSubmit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestData.idle();
        assertNull(read("center/NOORUL/staff/messaging/t2"));

        StaffChatActivity chat = open(StaffChatActivity.class);
        assertEquals(1, count(chat, R.id.recyclerView));
        assertEquals("Meeting at 4", text(row(chat, R.id.recyclerView, 0), R.id.textViewReply));
    }

    @Test
    public void staffAttendanceIsMarkedForADate() {
        StaffAttendanceActivity screen = open(StaffAttendanceActivity.class);
        ((EditText) screen.findViewById(R.id.editTextDOA)).setText("5-3-2030");
        screen.findViewById(R.id.buttonShow).performClick();
        TestData.idle();
        // Both staff are listed for the chosen date once Show is pressed.
        assertEquals(2, count(screen, R.id.recyclerViewAttendees));
        // Select all then none clears every row, so the single tap below leaves exactly one
        // present of two.
        screen.findViewById(R.id.buttonSelectAll).performClick();
        screen.findViewById(R.id.buttonSelectNone).performClick();
        row(screen, R.id.recyclerViewAttendees, 0).performClick();
        assertEquals("Total : 2\nPresent : 1\nAbsent : 1", ((TextView) screen.findViewById(R.id.textViewSummary)).getText().toString());
        screen.findViewById(R.id.buttonSubmit).performClick();
        confirm((AlertDialog) ShadowDialog.getLatestDialog());

        Map<?, ?> mine = (Map<?, ?>) ((Map<?, ?>) read("center/NOORUL/staff/attendance/" + uid)).values().iterator().next();
        Map<?, ?> joys = (Map<?, ?>) ((Map<?, ?>) read("center/NOORUL/staff/attendance/t2")).values().iterator().next();
        assertEquals(true, mine.get("status"));
        assertEquals(false, joys.get("status"));
        // Attendance goes under each member's key with a generated child; an absent member gets
        // "unknown" as the reason.
        assertEquals("unknown", joys.get("description"));
    }

    @Test
    public void myAttendanceCalendarTakesAReasonForAnAbsence() {
        long day = MyUtils.getLongDate("5-3-2026");
        // Around the chosen day: a holiday the day before, an absence on the day (a1) and a
        // presence the day after.
        TestData.seed("center/NOORUL", "{\"calendar\": {\"h1\": {\"date\": " + (day - DAY) + ", \"description\": \"Holi\", \"isHoliday\": true}},"
                + " \"staff\": {\"attendance\": {\"" + uid + "\": {\"a1\": {\"date\": " + day + ", \"status\": false, \"description\": \"unknown\"},"
                + " \"a2\": {\"date\": " + (day + DAY) + ", \"status\": true, \"description\": \"\"}}}}}");
        CalendarStaffActivity calendar = open(CalendarStaffActivity.class);
        // The agenda rows are read from the calendar view's second child, a ListView.
        ListView rows = (ListView) ((AgendaCalendarView) calendar.findViewById(R.id.agendaCalendarView)).getChildAt(1);
        int absent = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            // Keeps the last row whose event title starts with the absent text; if none matches,
            // absent stays -1.
            if (item instanceof CalendarEvent && ((CalendarEvent) item).getTitle().startsWith(calendar.getString(R.string.absent))) absent = i;
        }
        assertEquals(6, rows.getAdapter().getCount());
        // Clicking the absence asks for a reason in a dialog whose content view is the text field.
        rows.performItemClick(null, absent, absent);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(calendar.getString(R.string.absence_reason), shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText("Fever");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestData.idle();
        // The reason replaces "unknown" on the same record a1, and a received toast follows.
        assertEquals("Fever", read("center/NOORUL/staff/attendance/" + uid + "/a1/description"));
        assertEquals(calendar.getString(R.string.received), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void staffLeaveIsListedAndReplied() {
        // A leave request sent to Mary names student s1.
        TestData.seed("center/NOORUL/staff/" + uid + "/leave", "{\"l1\": {\"date\": 1000, \"subject\": \"Leave for Anu\", \"message\": \"Fever\", \"student\": \"s1\"}}");
        StaffListLeaveActivity leave = open(StaffListLeaveActivity.class);
        View entry = row(leave, R.id.recyclerView, 0);
        assertEquals("Leave for Anu", text(entry, R.id.textViewSubject));
        entry.findViewById(R.id.buttonReply).performClick();
        // An empty reply is refused with a toast before anything is written.
        assertEquals("invalid reply", ShadowToast.getTextOfLatestToast());
        ((EditText) entry.findViewById(R.id.editTextReply)).setText("Granted");
        entry.findViewById(R.id.buttonReply).performClick();
        TestData.idle();
        // The reply goes under the student named in the request, keyed by the leave's own key l1.
        assertEquals("Granted", read("center/NOORUL/student/messaging/s1/l1/reply"));
    }

    @Test
    public void transportShowsVehiclesAndSavesTheRoute() {
        // A non-admin with only the transport right.
        TestData.seed("user/" + uid + "/authorization/NOORUL", "{\"admin\": false, \"r_transport\": true}");
        TestData.seed("center/NOORUL/transport", "{\"vehicle\": {\"v1\": {\"vehicleName\": \"Bus 1\", \"vehicleNo\": \"KL-1\", \"route\": \"r1\", \"tracking\": \"https://track.example/v1\"}, \"v2\": {\"vehicleName\": \"Van 2\", \"vehicleNo\": \"KL-2\"}},"
                + " \"stoppage\": {\"st1\": {\"name\": \"Kaloor\", \"fare\": 500, \"route\": \"r1\"}, \"st2\": {\"name\": \"Elsewhere\", \"fare\": 9, \"route\": \"r2\"}},"
                + " \"route\": {\"r1\": {\"marker1000\": {\"latitude\": 1, \"longitude\": 1}, \"marker1001\": {\"latitude\": 2, \"longitude\": 2}}}}");
        // The default student center is set elsewhere, yet the route below is saved under NOORUL,
        // so this screen does not take its center from that setting.
        new LocalDB(RuntimeEnvironment.getApplication()).setDefaultStudentCenter("OTHER");
        StaffTransportActivity transport = open(StaffTransportActivity.class);
        // Without r_logs the drawer hides the logs item.
        assertFalse(((NavigationView) transport.findViewById(R.id.navigationView)).getMenu().findItem(R.id.nav_logs).isVisible());
        ((Spinner) transport.findViewById(R.id.spinnerBusRoutes)).setSelection(0);
        TestData.idle();
        // For Bus 1 on route r1, only stops of r1 are shown, each name and fare ending with a
        // newline; the r2 stop is left out.
        assertEquals("Kaloor\n", ((TextView) transport.findViewById(R.id.textViewTransportName)).getText().toString());
        assertEquals(": 500 Rs/mo\n", ((TextView) transport.findViewById(R.id.textViewTransportFare)).getText().toString());
        // The vehicle's tracking URL is loaded into the web view.
        assertEquals("https://track.example/v1", shadowOf((android.webkit.WebView) transport.findViewById(R.id.webViewTransport)).getLastLoadedUrl());

        MapView map = transport.findViewById(R.id.mapView);
        map.layout(0, 0, 100, 100);
        // The first tap's marker is removed by Clear, so only the second tap's marker is saved.
        tap(map, 50, 0);
        transport.findViewById(R.id.buttonClear).performClick();
        tap(map, 0, 100);
        transport.findViewById(R.id.buttonSave).performClick();
        TestData.idle();
        Map<?, ?> route = (Map<?, ?>) read("center/NOORUL/transport/route/r1");
        // Saving replaces the route's two seeded markers with the one left, stored as marker1000
        // with latitude MapView.SOUTH for a tap at the bottom edge.
        assertEquals(1, route.size());
        assertEquals(MapView.SOUTH, ((Number) ((Map<?, ?>) route.get("marker1000")).get("latitude")).doubleValue(), 1e-9);

        // A vehicle not yet given a route shows nothing to show.
        ((Spinner) transport.findViewById(R.id.spinnerBusRoutes)).setSelection(1);
        TestData.idle();
        // Van 2 has no route, so the stop list shows the nothing to show text instead.
        assertEquals(transport.getString(R.string.nothing_to_show), ((TextView) transport.findViewById(R.id.textViewTransportName)).getText().toString());
    }

    private static void tap(View view, float x, float y) {
        // Sends only an ACTION_UP at the given point, with down time 0 and no preceding
        // ACTION_DOWN.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void logsOfAChosenDay() {
        long day = MyUtils.getLongDate("5-3-2026");
        // l1 is one hour into the chosen day; l2 is one hour into the next day and must be left
        // out.
        TestData.seed("center/NOORUL/logs", "{\"l1\": {\"action\": \"add\", \"uid\": \"" + uid + "\", \"description\": \"circular posted\", \"module\": \"staff circular\", \"date\": " + (day + 3600000) + "},"
                + " \"l2\": {\"action\": \"delete\", \"uid\": \"t2\", \"description\": \"other day\", \"module\": \"x\", \"date\": " + (day + DAY + 3600000) + "}}");
        LogsActivity logs = open(LogsActivity.class);
        ((EditText) logs.findViewById(R.id.editTextDate)).setText("5-3-2026");
        logs.findViewById(R.id.buttonShow).performClick();
        TestData.idle();
        assertEquals("Total 1 logs", ((TextView) logs.findViewById(R.id.textViewSummary)).getText().toString());
        View entry = row(logs, R.id.recyclerView, 0);
        assertEquals("circular posted", text(entry, R.id.textViewDescription));
        // The log's uid is shown as the staff member's name from the short profiles.
        assertEquals("Mary", text(entry, R.id.textViewUser));
    }

    /**
     * A complete enquiry, with %s filled by the applicant's name.
     */
    private static final String ENQUIRY = "{\"name\": \"%s\", \"gender\": \"Female\", \"contact\": \"777\", \"permanentAddress\": \"Lake Road\","
            + " \"currentAddress\": \"Lake Road\", \"father\": {\"name\": \"Sam\", \"address\": \"Lake Road\"}, \"mother\": {\"name\": \"Rosa\", \"address\": \"Lake Road\"}}";

    @Test
    public void admissionEnquiryFromTheDrawerIsApproved() {
        TestData.seed("center/NOORUL/student/admissions", "{\"e1\": " + String.format(ENQUIRY, "Older") + ", \"e2\": " + String.format(ENQUIRY, "Neha") + "}");
        StaffDashboardActivity dashboard = open(StaffDashboardActivity.class);
        ((NavigationView) dashboard.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_admissions, 0);
        TestData.idle();
        // The drawer item opens the enquiry e2, the later of the two seeded.
        Intent intent = next(dashboard, AdmissionEnquiryActivity.class);
        assertEquals("e2", intent.getStringExtra("key"));
        AdmissionEnquiryActivity enquiry = open(AdmissionEnquiryActivity.class, intent);
        assertEquals("Neha", ((TextView) enquiry.findViewById(R.id.textViewName)).getText().toString());
        enquiry.findViewById(R.id.buttonApprove).performClick();
        // Approving reveals the enrollment fields before anything is saved.
        assertEquals(View.VISIBLE, enquiry.findViewById(R.id.linearLayoutEnrollment).getVisibility());
        ((EditText) enquiry.findViewById(R.id.editTextId)).setText("N9");
        ((EditText) enquiry.findViewById(R.id.editTextRoll)).setText("9");
        TestData.idle();
        enquiry.findViewById(R.id.buttonSave).performClick();
        TestData.idle();
        Map<?, ?> student = (Map<?, ?>) read("center/NOORUL/student/profile/e2");
        // The student profile keeps the enquiry's key and takes the only batch, b10a, and the
        // typed id.
        assertEquals("b10a", student.get("batch"));
        assertEquals("N9", student.get("id"));
        // The approved enquiry is removed from admissions and the student appears in the student
        // list.
        assertNull(read("center/NOORUL/student/admissions/e2"));
        StudentListActivity list = open(StudentListActivity.class);
        assertEquals("Neha", text(row(list, R.id.recyclerViewAttendees, 0), R.id.textViewName));
    }

    @Test
    public void admissionEnquiryIsDeclined() {
        TestData.seed("center/NOORUL/student/admissions", "{\"e1\": " + String.format(ENQUIRY, "Older") + "}");
        AdmissionEnquiryActivity enquiry = open(AdmissionEnquiryActivity.class, withKey(AdmissionEnquiryActivity.class, "e1"));
        enquiry.findViewById(R.id.buttonDecline).performClick();
        confirm((AlertDialog) ShadowDialog.getLatestDialog());
        // Declining, once confirmed, moves the enquiry to the archive under the same key and
        // removes it from admissions.
        assertEquals("Older", ((Map<?, ?>) read("center/NOORUL/student/archive/e1")).get("name"));
        assertNull(read("center/NOORUL/student/admissions/e1"));
    }
}
