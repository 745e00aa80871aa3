/*
 * Robolectric tests that drive the staff-side student screens against seeded database data and
 * check both what the screens show and what they write back. The screens covered are the batch
 * list with its spinner, search and row popup, the profile, the add/edit form, attendance,
 * messaging, and the query inbox with its parent side. setUp resets the data and signs in a staff
 * account. It then seeds that account's rights and course tree under user/<uid>, plus three short
 * student profiles. The static helpers start or follow screens, read paths back from the database
 * replacement, and type, click, confirm dialogs and lay out lists. Most of them end with
 * TestData.idle, so a test asserts only after that call returns.
 */
package com.rallenix.edu;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rallenix.edu.activity.StudentAddActivity;
import com.rallenix.edu.activity.StudentAttendanceActivity;
import com.rallenix.edu.activity.StudentListActivity;
import com.rallenix.edu.activity.StudentMessageActivity;
import com.rallenix.edu.activity.StudentProfileActivity;
import com.rallenix.edu.activity.StudentQueryActivity;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.activity.UserQueryActivity;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Staff and the students: the list, profiles, adding and editing, attendance, messages and queries. */
@RunWith(RobolectricTestRunner.class)
public class StaffStudentsTest {

    /**
     * Short profiles keyed s1 to s3. s1 and s2 share batch b10a and s3 is alone in b10b, so the
     * list counts 2 students for the first batch and 1 for the second. The roll "1" repeats across
     * the two batches.
     */
    private static final String STUDENTS = "{"
            + "\"s1\": {\"name\": \"Anu Thomas\", \"id\": \"N001\", \"roll\": \"1\", \"batch\": \"b10a\", \"gender\": \"Female\", \"contact\": \"9811111111\", \"active\": true},"
            + "\"s2\": {\"name\": \"Rahul Nair\", \"id\": \"N002\", \"roll\": \"2\", \"batch\": \"b10a\", \"gender\": \"Male\", \"contact\": \"9822222222\", \"active\": true},"
            + "\"s3\": {\"name\": \"Meera Das\", \"id\": \"N003\", \"roll\": \"1\", \"batch\": \"b10b\", \"gender\": \"Female\", \"contact\": \"9833333333\", \"active\": true}}";

    /**
     * Id of the signed-in staff account, set in setUp and used by staff() to seed that account's
     * record.
     */
    private String uid;

    @Before
    public void setUp() {
        // Resetting comes before sign-in and seeding, so each test sees only the data seeded here
        // and in its own body.
        TestData.reset();
        uid = TestData.signIn("teacher@x.example");
        // Grants student read and write plus messaging write. A test that needs fewer rights calls
        // staff() again to overwrite this record before starting a screen.
        staff("{\"w_student\": true, \"r_student\": true, \"w_messaging\": true}");
        // Only the short profiles are seeded here; tests that open a profile or edit form also
        // seed the full record at profile/<key>.
        TestData.seed("center/NOORUL/student", "{\"profile_short\": " + STUDENTS + "}");
    }

    /**
     * Writes the account's authorization for center NOORUL and one course c10 with batches b10a
     * and b10b. The tests show spinner position 1 selecting b10b, since it then lists only s3.
     */
    private void staff(String authorization) {
        TestData.seed("user/" + uid, "{\"authorization\": {\"NOORUL\": " + authorization + "},"
                + " \"roles\": {\"NOORUL\": {\"c10\": {\"name\": \"Class 10\", \"batches\": {\"b10a\": \"Morning\", \"b10b\": \"Evening\"}}}}}");
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() runs the activity through its start-up lifecycle; the idle that follows lets
        // data loaded during start-up reach the views before the activity is returned.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        TestData.idle();
        return activity;
    }

    static <T extends Activity> T start(Class<T> screen) {
        // A null intent lets Robolectric build the screen with its default intent.
        return start(screen, null);
    }

    /** Starts the screen the last one started, which must be of the given class. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // getNextStartedActivity takes the intent the screen recorded as started. The class check
        // makes a wrong target fail here rather than in a later assertion on the new screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return start(screen, next);
    }

    /** The value at a path of the database replacement, as the code would read it. */
    static Object read(String path) {
        // A one-element array because the anonymous listener may only capture effectively final
        // locals; it carries the snapshot value out.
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
        // The idle lets the single-value callback run before returning. If onDataChange never
        // fires, or onCancelled fires instead, the result stays null.
        TestData.idle();
        return value[0];
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        TestData.idle();
    }

    static void confirm() {
        // Presses the positive button of the most recent alert dialog. A flow that shows two
        // dialogs in a row needs two calls, as the messaging test does.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
    }

    static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // A RecyclerView creates no row views until measured and laid out. The 1000 by 4000 box
        // leaves room for every row of these short lists.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    static View row(Activity activity, int id, int position) {
        // findViewHolderForAdapterPosition gives null for a position that was not laid out, so a
        // missing row fails here with a NullPointerException.
        return list(activity, id).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks an item of the popup menu of a student row. */
    private static void popup(StudentListActivity activity, int position, int itemId) {
        // A long click on the row opens its popup menu. The item is then chosen by calling the
        // popup's click listener directly with the menu item found by id.
        row(activity, R.id.recyclerViewAttendees, position).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        TestData.idle();
    }

    private static void selectBatch(Activity activity, int position) {
        ((Spinner) activity.findViewById(R.id.spinnerBatch)).setSelection(position);
        TestData.idle();
    }

    @Test
    public void listsTheBatchSearchesAndFollowsTheChosenBatchOnly() {
        StudentListActivity activity = start(StudentListActivity.class);
        // The list opens on the first batch, b10a, which holds s1 and s2.
        assertEquals("Students (2)", text(activity, R.id.textViewSummary));

        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("rahul", false);
        // the filter works on a thread of its own
        for (int i = 0; i < 50 && list(activity, R.id.recyclerViewAttendees).getAdapter().getItemCount() != 1; i++) {
            // Up to 50 rounds of 20 ms of main-looper time, a second in all. The loop stops early
            // once the adapter holds exactly one row; the assertion below reports the outcome if
            // it never does.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertEquals(1, list(activity, R.id.recyclerViewAttendees).getAdapter().getItemCount());
        assertEquals("Rahul Nair", text(activity, R.id.textViewName));
        // Collapsing the search before changing batch keeps the search filter out of the next
        // counts.
        search.collapseActionView();

        // Position 1 is b10b, so only s3 is listed.
        selectBatch(activity, 1);
        assertEquals("Students (1)", text(activity, R.id.textViewSummary));
        // a change in the batch shown before leaves the list on the chosen batch
        TestData.seed("center/NOORUL/student/profile_short/s1", "{\"name\": \"Anu T.\"}");
        // s1 belongs to b10a, so the count and the first row must stay those of b10b after its
        // change arrives.
        assertEquals("Students (1)", text(activity, R.id.textViewSummary));
        assertEquals("Meera Das", text(activity, R.id.textViewName));
    }

    @Test
    public void addIsHiddenWithoutTheRightToWriteEvenAfterASearch() {
        // Read rights only, so the add action must not be offered.
        staff("{\"r_student\": true}");
        StudentListActivity activity = start(StudentListActivity.class);
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // Expanding and collapsing the search changes the toolbar menu; the check below makes sure
        // add stays hidden after that.
        search.expandActionView();
        search.collapseActionView();
        TestData.idle();
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_add).isVisible());
    }

    @Test
    public void callsTheStudentsContact() {
        StudentListActivity activity = start(StudentListActivity.class);
        // Row 1 of b10a is s2, whose contact becomes the tel: URI of the dial intent.
        popup(activity, 1, R.id.action_call);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9822222222", dial.getDataString());
    }

    @Test
    public void opensTheProfile() {
        // The profile screen reads the full record at profile/s1, not the short one. The programme
        // line joins courseName and batchName with " - ".
        TestData.seed("center/NOORUL/student/profile/s1", "{\"name\": \"Anu Thomas\", \"id\": \"N001\", \"gender\": \"Female\","
                + " \"courseName\": \"Class 10\", \"batchName\": \"Morning\", \"contact\": \"9811111111\", \"dob\": 1262304000000,"
                + " \"father\": {\"name\": \"Thomas K\", \"contact\": \"9800000001\"}}");
        StudentListActivity list = start(StudentListActivity.class);
        row(list, R.id.recyclerViewAttendees, 0).performClick();
        StudentProfileActivity profile = follow(list, StudentProfileActivity.class);

        assertEquals("Anu Thomas", text(profile, R.id.textViewName));
        assertEquals("Class 10 - Morning", text(profile, R.id.textViewProgramme));
        // The expected date text comes from MyUtils.getSimpleDate, so the check follows the app's
        // own formatting of the stored dob.
        assertEquals(MyUtils.getSimpleDate(1262304000000L), text(profile, R.id.textViewDOB));
        assertEquals("Thomas K", text(profile, R.id.textViewG1Name));
    }

    @Test
    public void addsAStudentWithTheFieldsItsReadersUse() {
        StudentListActivity list = start(StudentListActivity.class);
        shadowOf(list).clickMenuItem(R.id.action_add);
        StudentAddActivity add = follow(list, StudentAddActivity.class);

        // An empty submit must stop at the required name. The second submit, with a five-digit
        // contact, must stop at the contact as invalid.
        click(add, R.id.buttonSubmit);
        assertEquals(add.getString(R.string.error_field_required), ((EditText) add.findViewById(R.id.editTextName)).getError());
        type(add, R.id.editTextName, "Joel Mathew");
        type(add, R.id.editTextContact, "98444");
        click(add, R.id.buttonSubmit);
        assertEquals(add.getString(R.string.invalid), ((EditText) add.findViewById(R.id.editTextContact)).getError());

        type(add, R.id.editTextContact, "9844444444");
        type(add, R.id.editTextDOB, "5-3-2012");
        type(add, R.id.editTextFather, "Mathew J");
        // Position 1 puts the new student in b10b, whose batch name is Evening.
        selectBatch(add, 1);
        click(add, R.id.buttonSubmit);
        confirm();
        // After the confirmation dialog's positive button, the form must have finished itself.
        assertTrue(add.isFinishing());

        selectBatch(list, 1);
        // Switching the list to b10b now shows s3 plus the new student, so the count rises from 1
        // to 2.
        assertEquals("Students (2)", text(list, R.id.textViewSummary));
        // The new student's key is generated, so the record is found by name among all short
        // profiles.
        Map<?, ?> added = (Map<?, ?>) ((Map<?, ?>) read("center/NOORUL/student/profile_short")).values().stream()
                .filter(s -> "Joel Mathew".equals(((Map<?, ?>) s).get("name"))).findFirst().get();
        assertEquals("9844444444", added.get("contact"));
        assertEquals("Evening", added.get("batchName"));
        // bday keeps the day and month of the date of birth: "5-3-2012" gives "5-3".
        assertEquals("5-3", added.get("bday"));
        assertEquals(true, added.get("active"));
    }

    @Test
    public void editsAStudentKeepingWhatTheFormDoesNotShow() {
        // The full record puts s2 in batch b10b, while its short profile says b10a. The form's
        // spinner must follow the full record, hence position 1. bloodGroup and father.occupation
        // have no form field; the test checks that saving keeps them.
        TestData.seed("center/NOORUL/student/profile/s2", "{\"name\": \"Rahul Nair\", \"gender\": \"Male\", \"contact\": \"9822222222\","
                + " \"course\": \"c10\", \"batch\": \"b10b\", \"bloodGroup\": \"O+\", \"father\": {\"name\": \"Nair\", \"occupation\": \"Driver\"}}");
        StudentListActivity list = start(StudentListActivity.class);
        // Row 1 of b10a is s2, opened in edit mode through the popup.
        popup(list, 1, R.id.action_edit);
        StudentAddActivity edit = follow(list, StudentAddActivity.class);
        assertEquals("Rahul Nair", text(edit, R.id.editTextName));
        assertEquals("Nair", text(edit, R.id.editTextFather));
        assertEquals(1, ((Spinner) edit.findViewById(R.id.spinnerBatch)).getSelectedItemPosition());

        type(edit, R.id.editTextName, "Rahul K Nair");
        click(edit, R.id.buttonSubmit);
        confirm();

        // The new name must reach both the short and the full profile, and active must stay true
        // in the short one.
        assertEquals("Rahul K Nair", read("center/NOORUL/student/profile_short/s2/name"));
        assertEquals(true, read("center/NOORUL/student/profile_short/s2/active"));
        assertEquals("O+", read("center/NOORUL/student/profile/s2/bloodGroup"));
        assertEquals("Driver", read("center/NOORUL/student/profile/s2/father/occupation"));
        assertEquals("Rahul K Nair", read("center/NOORUL/student/profile/s2/name"));
    }

    @Test
    public void deletesAStudentFromTheList() {
        // A full record is seeded so the delete has something to remove at profile/s1 as well as
        // profile_short/s1.
        TestData.seed("center/NOORUL/student/profile/s1", "{\"name\": \"Anu Thomas\"}");
        StudentListActivity list = start(StudentListActivity.class);
        popup(list, 0, R.id.action_delete);
        confirm();

        assertNull(read("center/NOORUL/student/profile/s1"));
        assertNull(read("center/NOORUL/student/profile_short/s1"));
        // The list drops s1 and counts only s2 in b10a.
        assertEquals("Students (1)", text(list, R.id.textViewSummary));
    }

    @Test
    public void viewsAsTheStudent() {
        // Center info for the dashboard, which opens in the name of s2 from its full profile
        // seeded below.
        TestData.seed("center/NOORUL/info", "{\"name\": \"Noorul Tuition Center\", \"stableVersion\": 21, \"latestVersion\": 21}");
        TestData.seed("center/NOORUL/student/profile", "{\"s2\": {\"name\": \"Rahul Nair\", \"gender\": \"Male\", \"course\": \"c10\", \"batch\": \"b10a\"}}");
        StudentListActivity list = start(StudentListActivity.class);
        popup(list, 1, R.id.action_view_as);
        UserDashboardActivity dashboard = follow(list, UserDashboardActivity.class);
        assertEquals("Rahul Nair", text(dashboard, R.id.textViewName));
        // View as leaves the temporary student-view flag set in LocalDB.
        assertTrue(new LocalDB(list).getTempStudentView());
    }

    @Test
    public void marksABatchForADateThatItShowsAgain() {
        StudentAttendanceActivity activity = start(StudentAttendanceActivity.class);
        // The date typed here is the day the batch is marked for. Select all and then select none
        // leave every student unmarked before single rows are tapped.
        type(activity, R.id.editTextDOA, "5-3-2026");
        click(activity, R.id.buttonShow);
        click(activity, R.id.buttonSelectAll);
        click(activity, R.id.buttonSelectNone);
        row(activity, R.id.recyclerViewAttendees, 1).performClick();
        // a change of the batch's students while shown lists each student once
        TestData.seed("center/NOORUL/student/profile_short/s1", "{\"roll\": \"11\"}");
        // The batch still has two students after the change, so the list must not grow with a
        // repeated entry.
        assertEquals(2, list(activity, R.id.recyclerViewAttendees).getAdapter().getItemCount());
        row(activity, R.id.recyclerViewAttendees, 1).performClick();
        click(activity, R.id.buttonSubmit);
        // Submitting shows a confirmation whose message names the formatted date; its positive
        // button saves.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Date : 5 Mar 2026"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();

        // The stored date must equal the value MyUtils.getLongDate gives for the same text.
        long day = MyUtils.getLongDate("5-3-2026");
        // Each student's marks sit under a generated key, so the single entry is taken. The final
        // state is s2 present and s1 absent.
        Map<?, ?> s2 = (Map<?, ?>) ((Map<?, ?>) read("center/NOORUL/student/attendance/s2")).values().iterator().next();
        assertEquals(day, s2.get("date"));
        assertEquals(true, s2.get("status"));
        Map<?, ?> s1 = (Map<?, ?>) ((Map<?, ?>) read("center/NOORUL/student/attendance/s1")).values().iterator().next();
        assertEquals(false, s1.get("status"));

        click(activity, R.id.buttonShow);
        // Showing the same date again reads the saved marks back: two students, one present, one
        // absent.
        assertEquals("Total : 2\nPresent : 1\nAbsent : 1", text(activity, R.id.textViewSummary));
    }

    @Test
    public void messagesTheChosenStudentsWhoSeeItUnderQueries() {
        // A notification already stored as n0 must survive sending; two entries afterwards means
        // exactly one was added.
        TestData.seed("center/NOORUL/notification", "{\"n0\": {\"topic\": \"s3\", \"activity\": \"studentAttendance\"}}");
        StudentMessageActivity activity = start(StudentMessageActivity.class);
        click(activity, R.id.buttonSubmit);
        // Submitting with nobody selected is refused with a toast.
        assertEquals("You have not selected any student", ShadowToast.getTextOfLatestToast());

        row(activity, R.id.recyclerViewAttendees, 0).performClick();
        // a change of the batch's students while shown lists each student once
        TestData.seed("center/NOORUL/student/profile_short/s2", "{\"roll\": \"22\"}");
        // As in the attendance test, the change must not list a student twice.
        assertEquals(2, list(activity, R.id.recyclerViewAttendees).getAdapter().getItemCount());
        row(activity, R.id.recyclerViewAttendees, 0).performClick();
        type(activity, R.id.editTextMessage, "Fees are due on Monday");
        click(activity, R.id.buttonSubmit);
        // Sending passes through two dialogs, each confirmed in turn.
        confirm();
        confirm();

        // The message is stored under messaging/s1 in a generated entry, with the text in its
        // reply field. The unselected s2 gets no entry at all.
        Map<?, ?> message = (Map<?, ?>) ((Map<?, ?>) read("center/NOORUL/student/messaging/s1")).values().iterator().next();
        assertEquals("Fees are due on Monday", message.get("reply"));
        assertNull(read("center/NOORUL/student/messaging/s2"));
        Map<?, ?> notifications = (Map<?, ?>) read("center/NOORUL/notification");
        assertEquals(2, notifications.size());
        assertTrue(notifications.containsKey("n0"));

        // Making s1 the default student lets the parent-side query screen show s1's thread, where
        // the staff message appears as a reply.
        new LocalDB(activity).setDefaultStudent("s1");
        new LocalDB(activity).setDefaultStudentCenter("NOORUL");
        Activity queries = start(UserQueryActivity.class);
        assertEquals("Fees are due on Monday", text(queries, R.id.textViewReply));
    }

    @Test
    public void aParentsQueryReachesTheInboxAndTheParentSeesTheReply() {
        // The parent side reads the default student and center from LocalDB. Add opens a dialog
        // whose own view is the EditText for the query.
        new LocalDB(RuntimeEnvironment.getApplication()).setDefaultStudent("s1");
        new LocalDB(RuntimeEnvironment.getApplication()).setDefaultStudentCenter("NOORUL");
        Activity queries = start(UserQueryActivity.class);
        shadowOf(queries).clickMenuItem(R.id.action_add);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Anu is ill today");
        confirm();

        StudentQueryActivity activity = start(StudentQueryActivity.class);
        // The staff inbox lists the parent's query text.
        assertEquals("Anu is ill today", text(activity, R.id.textViewMessage));
        click(activity, R.id.buttonReply);
        // An empty reply is refused with a toast and nothing is sent.
        assertEquals("invalid reply", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.editTextReply, "Get well soon");
        click(activity, R.id.buttonReply);
        // The reply is written into the same entry under messaging/s1. A notification with topic
        // s1 and activity studentMessaging is added.
        Map<?, ?> query = (Map<?, ?>) ((Map<?, ?>) read("center/NOORUL/student/messaging/s1")).values().iterator().next();
        assertEquals("Get well soon", query.get("reply"));
        Map<?, ?> notification = (Map<?, ?>) ((Map<?, ?>) read("center/NOORUL/notification")).values().iterator().next();
        assertEquals("s1", notification.get("topic"));
        assertEquals("studentMessaging", notification.get("activity"));

        queries = start(UserQueryActivity.class);
        // Starting the parent screen again shows the staff reply.
        assertEquals("Get well soon", text(queries, R.id.textViewReply));

        // add opens the messages to students, for a staff member who may send them
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_add).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_add);
        // Add in the inbox starts the screen for messaging students.
        assertEquals(StudentMessageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
