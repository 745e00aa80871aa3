/*
 * Robolectric tests for the parent's screens around a student dashboard, run against a seeded
 * Firebase tree for one center and a signed-in parent account. Each test links students to the
 * account with link, opens a screen with start or follow, and then checks the views, the intents
 * the screen starts, the records it writes through read, and the values it keeps in LocalDB. Tests
 * share no state: setUp clears and reseeds before each one. The helpers expect a screen's next
 * started intent to be taken exactly once, so tests that click several times check each intent
 * right after its click.
 */
package com.rallenix.edu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.rallenix.edu.activity.*;
import com.rallenix.edu.fcm.MyFirebaseMessagingService;
import com.rallenix.edu.helper.LocalDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The parent's side around the student dashboard: the dashboard and its old copies, the student
 * drawer, the linked students, the student's profile and the small screens the dashboard opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StudentDashboardTest {

    /**
     * Seeded center tree: info fills only the first extra slot, one dynamic category under the key
     * news, a course whose subject structure has two subjects, one calendar entry, and two short
     * profiles. Only s1 has a full profile and attendance records: one present, one absent with
     * the reason fever. s2 is marked inactive.
     */
    private static final String CENTER = "{"
            + "\"info\": {\"name\": \"Noorul Tuition Center\", \"description\": \"Classes 8 to 12\", \"address\": \"12 Lake Road\","
            + " \"startTime\": 32400000, \"endTime\": 63000000, \"latitude\": 9.9, \"longitude\": 76.2, \"contact\": \"+919800000000\","
            + " \"thought\": \"Learning never exhausts the mind.\", \"stableVersion\": 21, \"latestVersion\": 21,"
            + " \"extraText1\": \"Admissions open\", \"extraImage1\": \"android.resource://com.rallenix.edu/drawable/school\", \"extraUrl1\": \"https://center.example/a\"},"
            + "\"dynamic\": {\"categories\": {\"news\": {\"name\": \"News\", \"description\": \"What happens at the center\"}}},"
            + "\"course\": {\"details\": {\"c10\": {\"subject\": \"ss10\"}}},"
            + "\"subjectStructure\": {\"ss10\": {\"subjects\": {\"m\": {\"name\": \"Mathematics\"}, \"p\": {\"name\": \"Physics\"}}}},"
            + "\"calendar\": {\"h1\": {\"date\": 1767225600000, \"description\": \"New year\", \"isHoliday\": true}},"
            + "\"student\": {"
            + " \"profile_short\": {"
            + "  \"s1\": {\"name\": \"Anu Thomas\", \"id\": \"N001\", \"roll\": \"1\", \"course\": \"c10\", \"batch\": \"b10a\", \"courseName\": \"Class 10\", \"batchName\": \"Morning\", \"gender\": \"Female\", \"active\": true},"
            + "  \"s2\": {\"name\": \"Rahul Nair\", \"id\": \"N002\", \"roll\": \"2\", \"course\": \"c10\", \"batch\": \"b10a\", \"courseName\": \"Class 10\", \"batchName\": \"Morning\", \"gender\": \"Male\", \"active\": false}},"
            + " \"profile\": {\"s1\": {\"name\": \"Anu Thomas\", \"id\": \"N001\", \"roll\": \"1\", \"course\": \"c10\", \"batch\": \"b10a\", \"courseName\": \"Class 10\","
            + "  \"batchName\": \"Morning\", \"gender\": \"Female\", \"dob\": 1262304000000, \"doa\": 1743465600000, \"permanentAddress\": \"12 Lake Road\","
            + "  \"currentAddress\": \"12 Lake Road\", \"father\": {\"relation\": \"Father\", \"name\": \"Thomas K\", \"gender\": \"Male\", \"address\": \"12 Lake Road\"},"
            + "  \"mother\": {\"relation\": \"Mother\", \"name\": \"Mary T\", \"gender\": \"Female\", \"address\": \"12 Lake Road\"}}},"
            + " \"attendance\": {\"s1\": {\"a1\": {\"date\": 1767571200000, \"status\": true, \"description\": \"\"},"
            + "  \"a2\": {\"date\": 1767657600000, \"status\": false, \"description\": \"fever\"}}}}}";

    /**
     * Id of the parent account signed in by setUp. It roots the user/<uid> path that link seeds
     * and that tests read back.
     */
    private String uid;
    /**
     * Built over the test application, so tests can set and check the default student, open count,
     * rating flag and new-data counters.
     */
    private LocalDB localDB;

    @Before
    public void setUp() {
        // Reset comes first so no seeded data, sign-in or LocalDB value from an earlier test is
        // still there when this test runs.
        TestData.reset();
        TestData.seed("center/NOORUL", CENTER);
        localDB = new LocalDB(RuntimeEnvironment.getApplication());
        uid = TestData.signIn("parent@x.example");
    }

    /**
     * Writes the given student keys under user/<uid>/students, each mapped to the center key. For
     * link("s1", "s2"), i = 0 adds no comma and i = 1 adds one, giving {"students": {"s1":
     * "NOORUL","s2": "NOORUL"}}. Calling it again replaces the earlier link.
     */
    private void link(String... students) {
        StringBuilder json = new StringBuilder("{\"students\": {");
        for (int i = 0; i < students.length; i++) json.append(i > 0 ? "," : "").append('"').append(students[i]).append("\": \"NOORUL\"");
        TestData.seed("user/" + uid, json.append("}}").toString());
    }

    /**
     * setup() drives the activity through create, start and resume. The idle step runs before
     * returning, so callers check the screen only after that step.
     */
    private static <T extends Activity> T start(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        TestData.idle();
        return activity;
    }

    /** Starts the screen an activity opened, as the system would. */
    private static Activity follow(Activity from, Class<? extends Activity> expected) {
        // Takes the next pending intent and fails if it targets another class. Passing that same
        // intent to buildActivity carries its extras into the new screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(expected, intent).setup().get();
        TestData.idle();
        return activity;
    }

    /**
     * Removes and returns the next started intent as one string: null if nothing was started, the
     * action when the intent names no component (the share chooser gives ACTION_SEND), and
     * otherwise the target class name.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    /**
     * Fails with a ClassCastException if the id is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads a database path once and returns its value as plain Java objects, such as maps for
     * nodes. The one-slot array lets the anonymous listener hand the value out.
     */
    private static Object read(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The value is only filled once the listener runs, so the result is taken after idling. If
        // onCancelled fires, or no data arrives, read returns null.
        TestData.idle();
        return value[0];
    }

    @Test
    public void dashboardShowsTheLinkedStudentAndTheCenter() {
        // One linked, active student with a female gender, so the dashboard shows s1 and the
        // female icon.
        link("s1");
        UserDashboardActivity dashboard = start(UserDashboardActivity.class);
        assertEquals("Anu Thomas", text(dashboard, R.id.textViewName));
        assertEquals("Class 10 - Morning", text(dashboard, R.id.textViewProgramme));
        assertEquals("Roll No : 1", text(dashboard, R.id.textViewRollNumber));
        android.widget.ImageView picture = dashboard.findViewById(R.id.imageViewStudent);
        assertEquals(R.drawable.ic_student_female, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertEquals("Noorul Tuition Center", text(dashboard, R.id.textViewCenterName));
        assertEquals("Admissions open", text(dashboard, R.id.textViewExtra1));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.linearLayoutExtra).getVisibility());
        // Only the first extra fields are seeded, so the second extra card is expected to stay
        // invisible.
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.cardViewExtra2).getVisibility());
        // Child 0 is the single seeded category. Its click must pass the category key, not its
        // display name, as the key extra.
        View category = ((android.view.ViewGroup) dashboard.findViewById(R.id.linearLayoutDynamicContent)).getChildAt(0);
        assertEquals("News", ((TextView) category.findViewById(R.id.textViewName)).getText().toString());
        category.findViewById(R.id.cardViewContainer).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(UserDynamicContentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("news", intent.getStringExtra("key"));
        // the device's token is stored for the student
        assertEquals(uid, read("center/NOORUL/student/relation/s1/user/" + FirebaseInstanceId.getInstance().getToken()));
        // The share button builds an intent with no component, so next returns its action.
        dashboard.findViewById(R.id.imageViewShare).performClick();
        assertEquals(Intent.ACTION_SEND, next(dashboard));
    }

    @Test
    public void dashboardSendsOnWhenThereIsNoStudentToShow() {
        // With no students linked, the dashboard sends the parent to search.
        assertEquals(SearchStudentActivity.class.getName(), next(start(UserDashboardActivity.class)));
        // With only the inactive s2 linked, it sends the parent to manage students and closes
        // itself.
        link("s2");
        UserDashboardActivity inactive = start(UserDashboardActivity.class);
        assertEquals(ManageStudentsActivity.class.getName(), next(inactive));
        assertTrue(inactive.isFinishing());
        // With no signed-in user, it sends the parent to OutActivity.
        FirebaseAuth.getInstance().signOut();
        TestData.idle();
        assertEquals(OutActivity.class.getName(), next(start(UserDashboardActivity.class)));
    }

    @Test
    public void eachTileOpensItsScreen() {
        link("s1");
        UserDashboardActivity dashboard = start(UserDashboardActivity.class);
        // Pairs of clicked view id and expected target screen. The student picture counts as a
        // tile and opens the profile.
        Object[][] tiles = {
                {R.id.cardViewCenterProfile, CenterProfileActivity.class}, {R.id.cardViewAnnouncements, UserCircularActivity.class},
                {R.id.cardViewCalendar, UserCalendarActivity.class}, {R.id.cardViewStudyMaterials, UserStudyMaterialsActivity.class},
                {R.id.cardViewExams, UserExamListActivity.class}, {R.id.cardViewHomework, UserHomeworkActivity.class},
                {R.id.cardViewLiveClass, UserLiveClassActivity.class}, {R.id.cardViewFee, UserFeeActivity.class},
                {R.id.cardViewResult, UserResultActivity.class}, {R.id.cardViewMessaging, UserQueryActivity.class},
                {R.id.cardViewTransport, UserTransportActivity.class}, {R.id.cardViewSyllabus, UserSyllabusActivity.class},
                {R.id.cardViewEvents, UserEventListActivity.class}, {R.id.cardViewTimetable, UserTimetableActivity.class},
                {R.id.cardViewFeedback, UserFeedbackActivity.class}, {R.id.imageViewStudent, UserStudentProfileActivity.class}};
        // next removes each intent as it is checked, so every click is matched with the intent it
        // started. A click that starts nothing gives null and fails the match.
        for (Object[] tile : tiles) {
            dashboard.findViewById((Integer) tile[0]).performClick();
            assertEquals(((Class<?>) tile[1]).getName(), next(dashboard));
        }
    }

    @Test
    public void studentDrawerOpensEachScreenAndLogsOut() {
        link("s1");
        UserDashboardActivity dashboard = start(UserDashboardActivity.class);
        Menu menu = ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu();
        // nav_dashboard is expected to start the dashboard again, even from the dashboard itself.
        Object[][] items = {
                {R.id.nav_dashboard, UserDashboardActivity.class}, {R.id.nav_center_profile, CenterProfileActivity.class},
                {R.id.nav_circular, UserCircularActivity.class}, {R.id.nav_calendar, UserCalendarActivity.class},
                {R.id.nav_study_materials, UserStudyMaterialsActivity.class}, {R.id.nav_exams, UserExamListActivity.class},
                {R.id.nav_homework, UserHomeworkActivity.class}, {R.id.nav_live_class, UserLiveClassActivity.class},
                {R.id.nav_fee, UserFeeActivity.class}, {R.id.nav_result, UserResultActivity.class},
                {R.id.nav_query, UserQueryActivity.class}, {R.id.nav_transport, UserTransportActivity.class},
                {R.id.nav_syllabus, UserSyllabusActivity.class}, {R.id.nav_events, UserEventListActivity.class},
                {R.id.nav_timetable, UserTimetableActivity.class}, {R.id.nav_feedback, UserFeedbackActivity.class},
                {R.id.nav_profile, UserStudentProfileActivity.class}, {R.id.nav_manage_students, ManageStudentsActivity.class},
                {R.id.nav_add_student, SearchStudentActivity.class}, {R.id.nav_admission, AdmissionActivity.class},
                {R.id.nav_change_language, LanguageActivity.class}, {R.id.nav_about, WebViewActivity.class}};
        for (Object[] item : items) {
            menu.performIdentifierAction((Integer) item[0], 0);
            assertEquals(((Class<?>) item[1]).getName(), next(dashboard));
        }
        // Logout is tested last because it signs the parent out, and later items would then act on
        // a signed-out state.
        menu.performIdentifierAction(R.id.nav_logout, 0);
        TestData.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(OutActivity.class.getName(), next(dashboard));
    }

    @Test
    public void versionGateAndRatingPrompt() {
        link("s1");
        // Raising the stable version seeded in info should bring up a blocking dialog.
        // isCancelable false means back cannot dismiss it.
        TestData.seed("center/NOORUL/info", "{\"stableVersion\": 22}");
        start(UserDashboardActivity.class);
        AlertDialog required = updateDialog();
        assertEquals("Update Required", shadowOf(required).getTitle().toString());
        assertFalse(shadowOf(required).isCancelable());

        // Clears the dialog record so updateDialog only sees dialogs from the later opens.
        ShadowDialog.reset();
        // With stable at 21 and latest at 22, the optional prompt is expected on the third open
        // but not on the second.
        TestData.seed("center/NOORUL/info", "{\"stableVersion\": 21, \"latestVersion\": 22}");
        start(UserDashboardActivity.class); // second open: no prompt
        assertNull(updateDialog());
        start(UserDashboardActivity.class); // third open
        assertEquals("Update Available", shadowOf(updateDialog()).getTitle().toString());

        while (localDB.getOpen() < 19) localDB.setOpen();
        UserDashboardActivity twentieth = start(UserDashboardActivity.class);
        // The rating screen is started after a delay, so the clock is moved forward five seconds
        // before the intent is taken.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        AppRatingActivity rating = (AppRatingActivity) follow(twentieth, AppRatingActivity.class);
        // Rating sets the stored flag and opens the store page for the app's package.
        rating.findViewById(R.id.buttonRate).performClick();
        assertTrue(localDB.getRating());
        assertEquals("market://details?id=com.rallenix.edu", shadowOf(rating).getNextStartedActivity().getDataString());
        while (localDB.getOpen() < 39) localDB.setOpen();
        UserDashboardActivity rated = start(UserDashboardActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertNull(next(rated));
    }

    @Test
    public void aStudentWhoseProfileStaysMissingIsRemovedFromTheAccount() {
        // Paused-looper shadow, so scheduled tasks can be run one at a time and counted.
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // The same removal is checked on the current dashboard and on two of its old copies.
        for (Class<? extends Activity> screen : java.util.Arrays.asList(UserDashboardActivity.class,
                UserDashboardMenuActivity.class, UserDashboardActivityOldMjrp.class)) {
            // zz has no profile in the seeded tree. Clearing the stored default lets the screen
            // choose its default itself.
            link("s1", "zz"); // the last one, zz, becomes the default and has no profile
            localDB.removeDefaultStudent();
            Activity dashboard = start(screen);
            // Runs scheduled tasks until none is left, capped at 500. A retry that never ends then
            // fails the next assertion instead of hanging the test. A zero next-task time means
            // nothing is scheduled.
            for (int i = 0; i < 500 && !looper.getNextScheduledTaskTime().isZero(); i++) looper.runOneTask();
            assertTrue(screen.getSimpleName() + ": the removal does not end", looper.getNextScheduledTaskTime().isZero());
            // Only s1 should remain under the account, and the screen should fall back to showing
            // s1's id.
            assertEquals("{s1=NOORUL}", String.valueOf(read("user/" + uid + "/students")));
            assertEquals("N001", text(dashboard, R.id.textViewId).replace("ID : ", ""));
        }
    }

    @Test
    public void manageStudentsListsMakesDefaultAddsAndDropsMissing() {
        link("s1", "s2");
        ManageStudentsActivity manage = start(ManageStudentsActivity.class);
        RecyclerView list = manage.findViewById(R.id.recyclerView);
        // A RecyclerView only creates view holders after it is measured and laid out. Without
        // this, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        // Position 1 is s2, the second linked student.
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Rahul Nair", ((TextView) row.findViewById(R.id.textViewName)).getText().toString());
        // Tapping the first row makes s1 the default and opens the dashboard for it.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardViewParent).performClick();
        assertEquals("s1", localDB.getDefaultStudent());
        assertEquals("Anu Thomas", text(follow(manage, UserDashboardActivity.class), R.id.textViewName));

        shadowOf(manage).clickMenuItem(R.id.action_add);
        assertEquals(SearchStudentActivity.class.getName(), next(manage));

        // gone has no profile in the seeded tree. After ten simulated seconds, the screen is
        // expected to have removed it from the account.
        link("s1", "gone");
        start(ManageStudentsActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertEquals("{s1=NOORUL}", String.valueOf(read("user/" + uid + "/students")));
    }

    @Test
    public void profileCenterSyllabusAndCalendarFromTheDashboard() {
        link("s1");
        UserDashboardActivity dashboard = start(UserDashboardActivity.class);
        // The picture opens the profile, whose guardian fields come from the father entry of s1's
        // full profile.
        dashboard.findViewById(R.id.imageViewStudent).performClick();
        Activity profile = follow(dashboard, UserStudentProfileActivity.class);
        assertEquals("N001", text(profile, R.id.textViewID));
        assertEquals("Thomas K", text(profile, R.id.textViewG1Name));

        dashboard.findViewById(R.id.cardViewCenterProfile).performClick();
        Activity center = follow(dashboard, CenterProfileActivity.class);
        assertEquals("Noorul Tuition Center", text(center, R.id.textViewCenterName));
        assertEquals("12 Lake Road", text(center, R.id.textViewCenterAddress));

        dashboard.findViewById(R.id.cardViewSyllabus).performClick();
        ListView subjects = follow(dashboard, UserSyllabusActivity.class).findViewById(R.id.listViewSubjects);
        // Both subjects of the course's subject structure are listed, in seeded order.
        assertEquals(2, subjects.getAdapter().getCount());
        assertEquals("Mathematics", subjects.getAdapter().getItem(0));

        dashboard.findViewById(R.id.cardViewCalendar).performClick();
        // The agenda is checked by its shown texts: the holiday, the present day, and the absent
        // day's reason, each in the format the screen uses.
        String shown = shownTexts(follow(dashboard, UserCalendarActivity.class).findViewById(R.id.agendaCalendarView));
        assertTrue(shown, shown.contains("New year") && shown.contains("Present") && shown.contains("Reason : fever"));
    }

    @Test
    public void attendanceNotificationOpensTheCalendarAndMarksItSeen() {
        link("s1");
        localDB.setDefaultStudent("s1");
        // FCM data payload. The activity key names the screen and the new-data counter that the
        // message targets.
        Map<String, String> data = new HashMap<>();
        data.put("activity", "studentAttendance");
        data.put("title", "Attendance marked");
        data.put("description", "Anu Thomas was marked Present");
        // The service is created directly and handed the message, as the platform would deliver
        // it.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("s1").setData(data).build());
        // Receiving the message raises the attendance counter to 1 and posts a notification whose
        // content intent targets the calendar.
        assertEquals(1, localDB.getNewData("studentAttendance"));
        android.app.Notification notification = shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UserCalendarActivity.class.getName(), intent.getComponent().getClassName());
        // Opening the calendar from that saved intent clears the counter back to 0.
        Robolectric.buildActivity(UserCalendarActivity.class, intent).setup();
        TestData.idle();
        assertEquals(0, localDB.getNewData("studentAttendance"));
    }

    @Test
    public void feedbackNeedsTextAndReachesTheCenter() {
        link("s1");
        localDB.setDefaultStudent("s1");
        UserFeedbackActivity feedback = start(UserFeedbackActivity.class);
        EditText editText = feedback.findViewById(R.id.editTextFeedback);
        // Sending with empty text sets an error on the field and writes nothing under feedback.
        feedback.findViewById(R.id.buttonSend).performClick();
        assertNotNull(editText.getError());
        assertNull(read("center/NOORUL/feedback"));
        editText.setText("Please add a Saturday class");
        feedback.findViewById(R.id.buttonSend).performClick();
        TestData.idle();
        // Feedback is stored under a generated key, so the single child is taken from the values
        // of the feedback map.
        Map<?, ?> sent = (Map<?, ?>) ((Map<?, ?>) read("center/NOORUL/feedback")).values().iterator().next();
        assertEquals("Please add a Saturday class", sent.get("message"));
        assertEquals("s1", sent.get("student"));
        assertEquals(uid, sent.get("user"));
        assertEquals("Received", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void oldCopiesShowTheStudentBadgesAndMarkAttendance() {
        link("s1");
        localDB.setDefaultStudent("s1");
        // Two new-data marks for circulars, which the old copies show as the count 2.
        localDB.setNewData("circular");
        localDB.setNewData("circular");
        // With appAttendance on, opening the old dashboard writes an attendance entry for s1 whose
        // text contains auto marked from app.
        TestData.seed("center/NOORUL/info", "{\"appAttendance\": true}");

        assertEquals("Anu Thomas", text(start(UserDashboardMenuActivity.class), R.id.textViewName));

        UserDashboardActivityOldMjrp mjrp = start(UserDashboardActivityOldMjrp.class);
        assertEquals("N001", text(mjrp, R.id.textViewId));
        assertEquals("2", text(mjrp, R.id.textViewCircularCount));
        assertEquals(View.GONE, mjrp.findViewById(R.id.textViewHomeworkCount).getVisibility());
        assertTrue(String.valueOf(read("center/NOORUL/student/attendance/s1")).contains("auto marked from app"));

        UserDashboardActivityOld old = start(UserDashboardActivityOld.class);
        assertEquals("1", text(old, R.id.textViewRoll));
        assertEquals("2", text(old, R.id.textViewCircularCount));
    }

    @Test
    public void oldDashboardDrawerAccountSwitcherManageAndLogout() {
        link("s1", "s2");
        localDB.setDefaultStudent("s1");
        // s2 has no full profile in the seeded tree, so one is added here for the account switcher
        // to show.
        TestData.seed("center/NOORUL/student/profile/s2", "{\"name\": \"Rahul Nair\", \"id\": \"N002\", \"gender\": \"Male\", \"course\": \"c10\", \"batch\": \"b10a\"}");
        UserDashboardActivityOld old = start(UserDashboardActivityOld.class);
        NavigationView nav = old.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        assertEquals("parent@x.example", ((TextView) header.findViewById(R.id.textViewUserEmail)).getText().toString());
        header.findViewById(R.id.imageViewUser).performClick();
        assertEquals("parent@x.example", text(follow(old, UserAccountActivity.class), R.id.textViewUserEmail));

        // Menu item id 1 is the second entry of the student list in the drawer, so choosing it
        // switches the default to s2 and shows a toast naming the student.
        nav.getMenu().performIdentifierAction(1, 0); // the second of "my students"
        TestData.idle();
        assertEquals("Switched to Rahul Nair", ShadowToast.getTextOfLatestToast());
        assertEquals("s2", localDB.getDefaultStudent());
        assertEquals("N002", text(old, R.id.textViewId));

        nav.getMenu().performIdentifierAction(R.id.nav_manage_students, 0);
        assertEquals(ManageStudentsActivity.class.getName(), next(old));
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        TestData.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // After logout, the old dashboard stays open and shows its sign-up promo.
        assertEquals(View.VISIBLE, old.findViewById(R.id.relativeLayoutSignupPromo).getVisibility());
    }

    /** The latest dialog shown other than the progress dialogs. */
    private static AlertDialog updateDialog() {
        // Keeps the last matching dialog in the order shown, or null if none matched.
        // ProgressDialog extends AlertDialog, so it has to be left out by name.
        AlertDialog latest = null;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof android.app.ProgressDialog)) latest = (AlertDialog) dialog;
        }
        return latest;
    }

    /**
     * Collects the text of every TextView under the view, depth first, one per line, with a
     * parent's own text before its children. Buttons and EditTexts are TextViews, so their text is
     * included too.
     */
    private static String shownTexts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.append(shownTexts(group.getChildAt(i)));
        }
        return out.toString();
    }
}
