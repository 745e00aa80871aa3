/*
 * Checks the staff dashboard and its navigation drawer for a signed-in staff member whose user
 * record grants rights at two centers and a role in one course and batch. setUp seeds the account,
 * its authorization and roles, and a center with staff, students, relations, a circular and an
 * info block whose session started ten days ago. Each test opens the dashboard through
 * Robolectric, idles, and then checks the views, the next started Intent, dialogs, LocalDB or
 * values read back from the database. Several tests seed new data while the screen is open to
 * confirm that the drawer, the center and the permission checks follow changes without reopening.
 */
package com.rallenix.edu;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rallenix.edu.activity.AppRatingActivity;
import com.rallenix.edu.activity.LogsActivity;
import com.rallenix.edu.activity.OutActivity;
import com.rallenix.edu.activity.StaffChatActivity;
import com.rallenix.edu.activity.StaffDashboardActivity;
import com.rallenix.edu.activity.StaffListActivity;
import com.rallenix.edu.activity.StaffProfileActivity;
import com.rallenix.edu.activity.StudentListActivity;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The staff dashboard and the staff drawer, for a signed-in staff member with a profile, an authorization and roles. */
@RunWith(RobolectricTestRunner.class)
public class StaffDashboardTest {

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;
    /**
     * Set in setUp() to the uid of the signed-in staff account; the seeded paths and expected
     * extras are built from it.
     */
    private String uid;

    @Before
    public void setUp() {
        TestData.reset();
        uid = TestData.signIn("mary@x.example");
        TestData.seed("user/" + uid, "{\"authorization\": {\"NOORUL\": {\"admin\": true, \"r_student\": true, \"r_staff\": true},"
                + " \"SECOND\": {\"r_staff\": true}},"
                + "\"roles\": {\"NOORUL\": {\"c10\": {\"name\": \"Class 10\", \"batches\": {\"b10a\": \"Morning\"}}}}}");
        // Two staff appear in profile_short, two users in the relation of s1, and three students,
        // of whom s1 and s2 are in batch b10a and s3 is in b9; the counts asserted below follow
        // from this data.
        TestData.seed("center/NOORUL", "{\"info\": " + info("Noorul", 21) + ","
                + "\"staff\": {\"profile\": {\"" + uid + "\": {\"name\": \"Mary\", \"id\": \"T1\", \"designation\": \"Teacher\", \"email\": \"mary@x.example\", \"contact\": \"123\"}},"
                + " \"profile_short\": {\"" + uid + "\": {\"name\": \"Mary\", \"id\": \"T1\", \"gender\": \"Female\"}, \"t2\": {\"name\": \"Joy\", \"id\": \"T2\", \"gender\": \"Male\"}},"
                + " \"circular\": {\"c1\": {\"title\": \"Staff meeting\", \"description\": \"At 4\", \"date\": 1000}}},"
                + "\"student\": {\"profile_short\": {\"s1\": {\"name\": \"Anu\", \"batch\": \"b10a\"}, \"s2\": {\"name\": \"Ravi\", \"batch\": \"b10a\"}, \"s3\": {\"name\": \"Other\", \"batch\": \"b9\"}},"
                + " \"relation\": {\"s1\": {\"user\": {\"u1\": true, \"u2\": true}}}}}");
    }

    private static String info(String name, int stableVersion) {
        // The social and email fields are empty strings and latestVersion is fixed at 21; only the
        // name and stableVersion vary between calls.
        return "{\"name\": \"" + name + "\", \"facebook\": \"\", \"google\": \"\", \"twitter\": \"\", \"linkedin\": \"\", \"justdial\": \"\","
                + " \"email\": \"\", \"website\": \"https://center.example\", \"stableVersion\": " + stableVersion + ", \"latestVersion\": 21,"
                + " \"sessionStart\": " + (System.currentTimeMillis() - 10 * DAY) + "}";
    }

    private StaffDashboardActivity open() {
        StaffDashboardActivity activity = Robolectric.buildActivity(StaffDashboardActivity.class).setup().get();
        TestData.idle();
        return activity;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Object read(String path) {
        // AtomicReference is the holder the anonymous listener writes into; it stays empty if no
        // callback arrives before idle() returns.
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

    @Test
    public void showsProfileCenterCountsAndBatchTable() {
        StaffDashboardActivity activity = open();
        assertEquals("T1", text(activity, R.id.textViewStaffId));
        assertEquals("Teacher", text(activity, R.id.textViewDesignation));
        assertEquals("Noorul", text(activity, R.id.textViewCenterName));
        assertEquals("2 Staff", text(activity, R.id.textViewAllStaffCount));
        assertEquals("2 using App", text(activity, R.id.textViewAllUsersCount));
        // Three students are seeded, but "2 Students" is expected; s3 is the one whose batch b9 is
        // not in the staff member's roles.
        assertEquals("2 Students", text(activity, R.id.textViewAllStudentsCount));
        TableLayout table = activity.findViewById(R.id.tableLayoutBatchCount);
        // One row for the single course and batch in the roles; its second column opens the
        // student list with both keys as extras.
        assertEquals(1, table.getChildCount());
        assertEquals("Class 10 - Morning", ((TextView) table.getChildAt(0).findViewById(R.id.textViewCol1)).getText().toString());
        table.getChildAt(0).findViewById(R.id.textViewCol2).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StudentListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("c10", next.getStringExtra("courseKey"));
        assertEquals("b10a", next.getStringExtra("batchKey"));

        activity.findViewById(R.id.textViewAllStaffCount).performClick();
        assertEquals(StaffListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.imageViewStaff).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StaffProfileActivity.class.getName(), next.getComponent().getClassName());
        // Tapping the staff photo opens the member's own profile, passing the uid under "key".
        assertEquals(uid, next.getStringExtra("key"));
    }

    @Test
    public void showsTodaysAttendancePercentageAndLatestCirculars() {
        long today = MyUtils.getLongDate(MyUtils.getSimpleDate(System.currentTimeMillis()));
        // Six in the morning of the previous day; if that falls on a Sunday it steps back one more
        // day so that the record lands on a working day.
        long past = today - DAY + 6 * 3600000L;
        if (MyUtils.isSunday(past)) past -= DAY;
        // a1 is today at 06:00, a2 is the working day before, and a3, a week before a2, is marked
        // absent.
        TestData.seed("center/NOORUL/staff/attendance/" + uid, "{\"a1\": {\"date\": " + (today + 6 * 3600000L) + ", \"status\": true},"
                + " \"a2\": {\"date\": " + past + ", \"status\": true}, \"a3\": {\"date\": " + (past - 7 * DAY) + ", \"status\": false}}");
        StaffDashboardActivity activity = open();
        assertEquals("PRESENT", text(activity, R.id.textViewAttendanceStatus));
        long start = System.currentTimeMillis() - 10 * DAY;
        long days = MyUtils.countDaysBetween(start, System.currentTimeMillis()) - MyUtils.countSundaysBetween(start, System.currentTimeMillis());
        // Today's record counts only once 06:00 has passed and today is not a Sunday, so presents
        // is 2 or 1.
        boolean todayCounts = today + 6 * 3600000L < System.currentTimeMillis() && !MyUtils.isSunday(today);
        long presents = todayCounts ? 2 : 1;
        // presents * 100 / days is integer division done before the cast, so for example presents
        // 2 and days 9 give 200 / 9 = 22 and the text ends in "22.0% ".
        assertEquals(activity.getString(R.string.attendance) + " " + (double) (presents * 100 / days) + "% ", text(activity, R.id.textViewAttendancePercentage));
        RecyclerView circulars = activity.findViewById(R.id.recyclerViewCircular);
        // The single seeded circular gives one row in the list.
        assertEquals(1, circulars.getAdapter().getItemCount());

        activity.findViewById(R.id.imageButtonChat).performClick();
        assertEquals(StaffChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.imageViewShare).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text must contain the app's package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getPackageName()));
    }

    @Test
    public void storesTheDeviceToken() {
        open();
        Object tokens = read("center/NOORUL/staff/relation/" + uid + "/user");
        assertTrue(tokens instanceof java.util.Map);
        // Opening the dashboard stores a device entry under the member's relation; only the first
        // entry is checked, and its value must equal the uid.
        assertEquals(uid, ((java.util.Map<?, ?>) tokens).values().iterator().next());
    }

    @Test
    public void switchesCenterFromTheDropdown() {
        TestData.seed("center/SECOND", "{\"info\": " + info("Second School", 21) + ","
                + " \"staff\": {\"profile\": {\"" + uid + "\": {\"name\": \"Mary S\", \"id\": \"S9\"}}}}");
        StaffDashboardActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_dropdown);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The dropdown lists the centers from the authorization; the second entry must be SECOND.
        MenuItem second = popup.getMenu().getItem(1);
        assertEquals("SECOND", second.getTitle().toString());
        // Calls the popup's listener directly, as a tap would; after idling, LocalDB and the
        // header must show SECOND's name and the member's id there.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(second);
        TestData.idle();
        assertEquals("SECOND", new LocalDB(activity).getCenter());
        assertEquals("SECOND", text(activity, R.id.textViewCenter));
        assertEquals("Second School", text(activity, R.id.textViewCenterName));
        assertEquals("S9", text(activity, R.id.textViewStaffId));
    }

    @Test
    public void myStudentsSubmenuOpensTheStudentDashboard() {
        TestData.seed("user/" + uid + "/students", "{\"s1\": \"NOORUL\"}");
        StaffDashboardActivity activity = open();
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu();
        // The last drawer item holds a submenu with one entry per student linked to this user,
        // titled with the student's name.
        SubMenu students = menu.getItem(menu.size() - 1).getSubMenu();
        assertEquals("Anu", students.getItem(0).getTitle().toString());
        ((androidx.appcompat.view.menu.MenuItemImpl) students.getItem(0)).invoke();
        assertEquals(UserDashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("s1", new LocalDB(activity).getDefaultStudent());
        assertEquals("NOORUL", new LocalDB(activity).getDefaultStudentCenter());
    }

    @Test
    public void withoutAuthorizationOrProfileTheStaffMemberIsStopped() {
        // Seeding null for NOORUL removes the member's rights at that center before the screen
        // opens.
        TestData.seed("user/" + uid, "{\"authorization\": {\"NOORUL\": null}}");
        Menu menu = ((NavigationView) open().findViewById(R.id.navigationView)).getMenu();
        assertEquals("Permission Denied", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        for (int item : new int[]{R.id.nav_students, R.id.nav_staff, R.id.nav_admissions, R.id.nav_fee, R.id.nav_logs})
            assertFalse(menu.findItem(item).isVisible());

        // Removing the profile while the screen is already open must bring up an "Error" dialog
        // without reopening; confirming it signs the member out.
        TestData.seed("center/NOORUL/staff/profile", "{\"" + uid + "\": null}");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(error).getTitle().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestData.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void versionGateAndRatingPrompt() {
        // Raises stableVersion to 99, which must force an update dialog that cannot be cancelled.
        TestData.seed("center/NOORUL/info", "{\"stableVersion\": 99}");
        LocalDB localDB = new LocalDB(RuntimeEnvironment.getApplication());
        // Thirty-nine recorded opens before open() make this the 40th open, the one on which the
        // rating prompt is expected.
        for (int i = 0; i < 39; i++) localDB.setOpen();
        StaffDashboardActivity activity = open();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Required", shadowOf(update).getTitle().toString());
        assertFalse(shadowOf(update).isCancelable());
        // Advances the main looper by five seconds so that a delayed rating prompt has time to
        // start.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next;
        // Drains every started Intent, returning as soon as one targets AppRatingActivity; running
        // out of Intents fails the test.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (AppRatingActivity.class.getName().equals(next.getComponent().getClassName())) return;
        }
        throw new AssertionError("no rating prompt on the 40th open");
    }

    @Test
    public void newerVersionIsOfferedOnEveryThirdOpen() {
        TestData.seed("center/NOORUL/info", "{\"latestVersion\": 99}");
        open();
        // On the first open with latestVersion 99 the latest dialog is only a progress dialog, so
        // no update offer has appeared yet.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
        open();
        open();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        // On the third open the offer appears, and unlike the forced update it can be cancelled.
        assertEquals("Update Available", shadowOf(update).getTitle().toString());
        assertTrue(shadowOf(update).isCancelable());
    }

    @Test
    public void drawerFollowsTheAuthorizationAndNavigates() {
        StaffDashboardActivity activity = open();
        NavigationView navigationView = activity.findViewById(R.id.navigationView);
        Menu menu = navigationView.getMenu();
        assertTrue(menu.findItem(R.id.nav_logs).isVisible());
        // Seeding while the screen stays open must hide the logs entry at once, while the staff
        // entry stays visible.
        TestData.seed("user/" + uid + "/authorization/NOORUL", "{\"admin\": false}");
        assertFalse(menu.findItem(R.id.nav_logs).isVisible());
        assertTrue(menu.findItem(R.id.nav_staff).isVisible());
        // An r_logs right brings the logs entry back, so admin is not the only right that shows
        // it.
        TestData.seed("user/" + uid + "/authorization/NOORUL", "{\"r_logs\": true}");
        assertTrue(menu.findItem(R.id.nav_logs).isVisible());

        menu.performIdentifierAction(R.id.nav_logs, 0);
        assertEquals(LogsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Logging out signs the member out and opens OutActivity, which is checked after idling.
        menu.performIdentifierAction(R.id.nav_logout, 0);
        TestData.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(OutActivity.class.getName(), out.getComponent().getClassName());
    }
}
