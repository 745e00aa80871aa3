/*
 * Exercises the staff screens that post to students (circulars, homework with its submissions,
 * study materials and live classes) in Robolectric against database records seeded for each test.
 * setUp signs in a teacher whose authorization under center NOORUL carries the write rights these
 * screens check, and whose role lists class c10 with batches b10a and b10b; one student, s1, sits
 * in b10a. Each test seeds posts under center/NOORUL, drives the screen's views, then reads stored
 * paths back and checks the lists on screen. Add tests share addToFirstBatch to get past the
 * form's checks, and list tests share deleteFirst for the delete-and-confirm round.
 */
package com.rallenix.edu;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rallenix.edu.activity.ActivityClassroom;
import com.rallenix.edu.activity.LiveClassActivity;
import com.rallenix.edu.activity.LiveClassAddActivity;
import com.rallenix.edu.activity.StaffHomeworkAddActivity;
import com.rallenix.edu.activity.StaffHomeworkListActivity;
import com.rallenix.edu.activity.StaffHomeworkSubmissionActivity;
import com.rallenix.edu.activity.StudentCircularActivity;
import com.rallenix.edu.activity.StudentCircularAddActivity;
import com.rallenix.edu.activity.StudyMaterialsActivity;
import com.rallenix.edu.activity.StudyMaterialsAddActivity;
import com.rallenix.edu.activity.UserCircularActivity;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import static com.rallenix.edu.StaffStudentsTest.click;
import static com.rallenix.edu.StaffStudentsTest.confirm;
import static com.rallenix.edu.StaffStudentsTest.follow;
import static com.rallenix.edu.StaffStudentsTest.list;
import static com.rallenix.edu.StaffStudentsTest.read;
import static com.rallenix.edu.StaffStudentsTest.row;
import static com.rallenix.edu.StaffStudentsTest.start;
import static com.rallenix.edu.StaffStudentsTest.text;
import static com.rallenix.edu.StaffStudentsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Staff posts for the students: circulars, homework and its submissions, study materials, live classes. */
@RunWith(RobolectricTestRunner.class)
public class StaffPostsTest {

    @Before
    public void setUp() {
        // Reset comes first so no record or sign-in from an earlier test leaks in; the seeded user
        // path needs the uid that signIn returns.
        TestData.reset();
        String uid = TestData.signIn("teacher@x.example");
        TestData.seed("user/" + uid, "{\"authorization\": {\"NOORUL\": {\"w_circular\": true, \"w_homework\": true,"
                + " \"w_study_materials\": true, \"w_live_class\": true}},"
                + " \"roles\": {\"NOORUL\": {\"c10\": {\"name\": \"Class 10\", \"batches\": {\"b10a\": \"Morning\", \"b10b\": \"Evening\"}}}}}");
        // The short profile is where names like "Anu Thomas" come from when submissions and chat
        // show s1; no profile exists for other student keys.
        TestData.seed("center/NOORUL/student/profile_short", "{\"s1\": {\"name\": \"Anu Thomas\", \"batch\": \"b10a\", \"gender\": \"Female\"}}");
    }

    /**
     * Returns an unclosed JSON object so callers can append more fields before the closing brace,
     * e.g. post("Holiday") + "}" is a complete post and post("Essay") + ", \"submittable\": true}"
     * adds a field.
     */
    private static String post(String title) {
        return "{\"title\": \"" + title + "\", \"description\": \"About " + title + "\", \"date\": 1772668800000";
    }

    /** Deletes the first row of a post list through its delete icon and the confirmation. */
    private static void deleteFirst(Activity activity, int listId) {
        // The visibility check makes a missing delete right fail here rather than at the click.
        View delete = row(activity, listId, 0).findViewById(R.id.imageViewDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
        confirm();
    }

    /** Fills an add screen that posts to batches: the errors of a missing title and batch, then the first batch chosen. */
    private static void addToFirstBatch(Activity add, String title) {
        // The first submit has an empty title and must stop at its required error; the second has
        // a title but no batch, so the title check runs before the batch check.
        click(add, R.id.buttonSubmit);
        assertEquals(add.getString(R.string.error_field_required), ((EditText) add.findViewById(R.id.editTextTitle)).getError());
        type(add, R.id.editTextTitle, title);
        // Every add screen that goes through here gets the video "lecture0001", which is why the
        // study material and live class tests expect that value stored.
        type(add, R.id.editTextVideo, "lecture0001");
        click(add, R.id.buttonSubmit);
        assertEquals("You have not selected any batch", ShadowToast.getTextOfLatestToast());
        // Row 0 is the batch the add tests then expect the post under, b10a.
        row(add, R.id.recyclerViewBatches, 0).performClick();
        assertTrue(((CheckBox) row(add, R.id.recyclerViewBatches, 0).findViewById(R.id.checkBox)).isChecked());
    }

    /**
     * Post keys are generated on write, so the single child is taken by value instead of by key;
     * the size check makes a duplicate or missing write fail.
     */
    private static Map<?, ?> only(String path) {
        Map<?, ?> children = (Map<?, ?>) read(path);
        assertEquals(1, children.size());
        return (Map<?, ?>) children.values().iterator().next();
    }

    @Test
    public void listsAndDeletesCirculars() {
        // Two circulars: the trailing "}" closes c1, and "}}" closes c2 and the outer object.
        TestData.seed("center/NOORUL/announcements/circular", "{\"c1\": " + post("Holiday") + "}, \"c2\": " + post("Sports day") + "}}");
        StudentCircularActivity activity = start(StudentCircularActivity.class);
        assertEquals(2, list(activity, R.id.recyclerView).getAdapter().getItemCount());

        deleteFirst(activity, R.id.recyclerView);
        // One removal must show in both the stored circulars and the still open list.
        assertEquals(1, ((Map<?, ?>) read("center/NOORUL/announcements/circular")).size());
        assertEquals(1, list(activity, R.id.recyclerView).getAdapter().getItemCount());
        // Deleting also writes exactly one log entry, tagged with the module "student circular".
        assertEquals("student circular", only("center/NOORUL/logs").get("module"));
    }

    @Test
    public void postsACircularThatTheStudentsSee() {
        StudentCircularActivity circulars = start(StudentCircularActivity.class);
        shadowOf(circulars).clickMenuItem(R.id.action_add);
        StudentCircularAddActivity add = follow(circulars, StudentCircularAddActivity.class);
        click(add, R.id.buttonSubmit);
        assertEquals(add.getString(R.string.error_field_required), ((EditText) add.findViewById(R.id.editTextTitle)).getError());
        type(add, R.id.editTextTitle, "Exams from Monday");
        type(add, R.id.editTextDescription, "Timetable on the board");
        click(add, R.id.buttonSubmit);
        // After the confirmation the add screen must be finishing.
        confirm();
        assertTrue(add.isFinishing());

        Map<?, ?> circular = only("center/NOORUL/announcements/circular");
        assertEquals("Timetable on the board", circular.get("description"));
        // Posting also queues one notification to the center's topic, naming the screen to open as
        // "studentCircular".
        Map<?, ?> notification = only("center/NOORUL/notification");
        assertEquals("NOORUL", notification.get("topic"));
        assertEquals("studentCircular", notification.get("activity"));
        // The circular list started before the add shows the new title without restarting, so it
        // follows database changes.
        assertEquals("Exams from Monday", text(circulars, R.id.textViewPostTitle));

        // With s1 as the default student at NOORUL, the student's circular screen shows the same
        // post, so both sides read one shared path.
        LocalDB localDB = new LocalDB(add);
        localDB.setDefaultStudent("s1");
        localDB.setDefaultStudentCenter("NOORUL");
        assertEquals("Exams from Monday", text(start(UserCircularActivity.class), R.id.textViewPostTitle));
    }

    @Test
    public void listsHomeworkWithItsSubmissionsAndDeletesIt() {
        // Homework h1 in b10a takes submissions; s1 and s9 both submitted, though only s1 has a
        // profile.
        TestData.seed("center/NOORUL/batch", "{\"homework\": {\"b10a\": {\"h1\": " + post("Essay") + ", \"submittable\": true}}},"
                + " \"homeworkSubmission\": {\"b10a\": {\"h1\": {\"s1\": {\"comment\": \"My essay on rivers\", \"date\": 1772755200000},"
                + " \"s9\": {\"comment\": \"Sent before moving batch\"}}}}}");
        StaffHomeworkListActivity activity = start(StaffHomeworkListActivity.class);
        assertEquals("Essay", text(activity, R.id.textViewPostTitle));
        row(activity, R.id.recyclerView, 0).findViewById(R.id.buttonResponse).performClick();
        StaffHomeworkSubmissionActivity submissions = follow(activity, StaffHomeworkSubmissionActivity.class);
        // Both submissions are listed, including s9 that has no profile; the first row shows s1's
        // name and comment.
        assertEquals(2, list(submissions, R.id.recyclerView).getAdapter().getItemCount());
        View submission = row(submissions, R.id.recyclerView, 0);
        assertEquals("Anu Thomas", ((TextView) submission.findViewById(R.id.textViewPostTitle)).getText().toString());
        assertEquals("My essay on rivers", ((TextView) submission.findViewById(R.id.textViewPostDescription)).getText().toString());

        // The homework list is still the activity acted on; removing the only homework leaves the
        // whole b10a node gone.
        deleteFirst(activity, R.id.recyclerView);
        assertNull(read("center/NOORUL/batch/homework/b10a"));
    }

    @Test
    public void addsHomeworkToHandInByALastDate() {
        StaffHomeworkListActivity homework = start(StaffHomeworkListActivity.class);
        shadowOf(homework).clickMenuItem(R.id.action_add);
        StaffHomeworkAddActivity add = follow(homework, StaffHomeworkAddActivity.class);
        addToFirstBatch(add, "Poem");
        ((CheckBox) add.findViewById(R.id.checkBoxSubmittable)).setChecked(true);
        click(add, R.id.buttonSubmit);
        assertEquals(add.getString(R.string.error_field_required), ((EditText) add.findViewById(R.id.editTextLastDate)).getError());
        type(add, R.id.editTextLastDate, "9-3-2026");
        click(add, R.id.buttonSubmit);
        confirm();

        Map<?, ?> added = only("center/NOORUL/batch/homework/b10a");
        assertEquals(true, added.get("submittable"));
        // The stored last date is one millisecond before the parsed start of the day after the
        // typed one, so a deadline of 9-3-2026 covers all of that day.
        assertEquals(MyUtils.getLongDate("10-3-2026") - 1, added.get("lastDate"));
        assertEquals("homework", only("center/NOORUL/notification").get("activity"));
        assertEquals("Poem", text(homework, R.id.textViewPostTitle));
    }

    @Test
    public void listsStudyMaterialsWhoseAttachmentsDownloadAndOpen() throws Exception {
        String url = "https://files.example/o/docs%2Fnotes.pdf?alt=media";
        // The file URL keeps its folder as an encoded slash and carries a query string.
        TestData.seed("center/NOORUL/batch/studyMaterials/b10a", "{\"m1\": " + post("Algebra") + ", \"files\": {\"f1\": \"" + url + "\"}}}");
        StudyMaterialsActivity activity = start(StudyMaterialsActivity.class);
        View attachment = row(activity, R.id.recyclerViewStudyMaterials, 0);
        // The name shown is only the part after the encoded slash, without the query.
        assertEquals("notes.pdf", ((TextView) attachment.findViewById(R.id.textViewAttachment)).getText().toString());

        attachment.findViewById(R.id.imageButtonDownloadAttachment).performClick();
        // With no local copy recorded for the URL, the button starts a download and says so.
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());

        // once downloaded (the download's completion stores where), the attachment opens
        File file = new File(Environment.getExternalStorageDirectory(), "Download/notes.pdf");
        file.getParentFile().mkdirs();
        file.createNewFile();
        new LocalDB(activity).setString(url, "file://" + file.getAbsolutePath());
        attachment.findViewById(R.id.imageButtonDownloadAttachment).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content://com.rallenix.edu.provider/external/Download/notes.pdf", open.getDataString());

        deleteFirst(activity, R.id.recyclerViewStudyMaterials);
        assertNull(read("center/NOORUL/batch/studyMaterials/b10a"));
    }

    @Test
    public void addsAStudyMaterialWithAnAttachmentLink() {
        StudyMaterialsActivity materials = start(StudyMaterialsActivity.class);
        shadowOf(materials).clickMenuItem(R.id.action_add);
        StudyMaterialsAddActivity add = follow(materials, StudyMaterialsAddActivity.class);
        // The attachment link is typed before the shared steps submit the form.
        type(add, R.id.editTextAttachment, "https://files.example/o/docs%2Fworksheet.pdf?alt=media");
        addToFirstBatch(add, "Worksheet 3");
        click(add, R.id.buttonSubmit);
        confirm();

        Map<?, ?> added = only("center/NOORUL/batch/studyMaterials/b10a");
        assertEquals("lecture0001", added.get("video"));
        // The stored files map holds the typed link as its single value.
        assertEquals("https://files.example/o/docs%2Fworksheet.pdf?alt=media", ((Map<?, ?>) added.get("files")).values().iterator().next());
        assertEquals("studyMaterial", only("center/NOORUL/notification").get("activity"));
        assertEquals("Worksheet 3", text(materials, R.id.textViewPostTitle));
    }

    @Test
    public void startsALiveClassAndOpensItsClassroomWithTheChat() {
        // Live class l1 carries a video and a meeting URL; its chat holds one message from s1.
        TestData.seed("center/NOORUL/batch", "{\"classroom\": {\"b10a\": {\"l1\": " + post("Optics") + ","
                + " \"video\": \"lecture0001\", \"url\": \"https://meet.example/optics\"}}},"
                + " \"chat\": {\"b10a\": {\"l1\": {\"m1\": {\"message\": \"Good morning\", \"user\": \"s1\"}}}}}");
        LiveClassActivity activity = start(LiveClassActivity.class);
        View row = row(activity, R.id.recyclerViewStudyMaterials, 0);
        row.findViewById(R.id.buttonResponse).performClick();
        // The response button starts a view of the meeting URL.
        assertEquals("https://meet.example/optics", shadowOf(activity).getNextStartedActivity().getDataString());

        row.findViewById(R.id.ImageButtonYoutubePlay).performClick();
        ActivityClassroom classroom = follow(activity, ActivityClassroom.class);
        // The classroom shows the chat message and resolves its user s1 to the profile name.
        assertEquals("Good morning", text(classroom, R.id.textViewReply));
        assertEquals("Anu Thomas", text(classroom, R.id.textViewOther));

        deleteFirst(activity, R.id.recyclerViewStudyMaterials);
        assertNull(read("center/NOORUL/batch/classroom/b10a"));
    }

    @Test
    public void addsALiveClass() {
        LiveClassActivity classes = start(LiveClassActivity.class);
        shadowOf(classes).clickMenuItem(R.id.action_add);
        LiveClassAddActivity add = follow(classes, LiveClassAddActivity.class);
        // The meeting URL is entered before the shared steps, which then add the video and pick
        // b10a.
        type(add, R.id.editTextUrl, "https://meet.example/waves");
        addToFirstBatch(add, "Waves");
        click(add, R.id.buttonSubmit);
        confirm();

        Map<?, ?> added = only("center/NOORUL/batch/classroom/b10a");
        assertEquals("lecture0001", added.get("video"));
        assertEquals("https://meet.example/waves", added.get("url"));
        assertEquals("liveClass", only("center/NOORUL/notification").get("activity"));
        assertEquals("Waves", text(classes, R.id.textViewPostTitle));
    }
}
