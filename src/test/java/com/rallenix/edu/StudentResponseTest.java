/*
 * Drives the student's reply screens under Robolectric: homework responses with a picked image,
 * the live class chat, event registration and queries. Each test seeds JSON into the database
 * replacement under CENTER through TestData, builds an activity, clicks its views and calls
 * TestData.idle() so that posted database callbacks run before anything is checked. Results are
 * checked twice: on the views, and on the stored nodes that read() fetches from paths below
 * CENTER. Each screen that another one starts is built from the intent that
 * shadowOf(...).getNextStartedActivity() returns, so the tests follow the app's own navigation.
 */
package com.rallenix.edu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.activity.ActivityClassroom;
import com.rallenix.edu.activity.UserEventDetailsActivity;
import com.rallenix.edu.activity.UserEventListActivity;
import com.rallenix.edu.activity.UserEventRegistrationActivity;
import com.rallenix.edu.activity.UserHomeworkActivity;
import com.rallenix.edu.activity.UserHomeworkSubmissionActivity;
import com.rallenix.edu.activity.UserLiveClassActivity;
import com.rallenix.edu.activity.UserQueryActivity;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.HomeworkSubmissionModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.rallenix.edu.StudentContentTest.CENTER;
import static com.rallenix.edu.StudentContentTest.rows;
import static com.rallenix.edu.StudentContentTest.signInStudent;
import static com.rallenix.edu.StudentContentTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the student sends back: homework responses, the live class chat, event registrations, queries. */
@RunWith(RobolectricTestRunner.class)
public class StudentResponseTest {

    /**
     * Used as lastDate so that a homework stays open whatever the test clock reads; compare
     * lastDate 1000 in homeworkTakesResponsesOnlyWhileOpen, which closes it.
     */
    static final long FUTURE = 4102444800000L;

    @Before
    public void setUp() {
        // Must come first: reset empties the whole database and the accounts, so any seed or
        // sign-in done before it would be lost.
        TestData.reset();
        TestData.seed(CENTER, StudentContentTest.STUDENT);
        signInStudent();
    }

    @Test
    public void homeworkResponseIsSavedAndShownAsSubmitted() throws Exception {
        // submittable true together with a lastDate in the future is what lets the row show its
        // response button; the next test turns each of the two off in turn.
        TestData.seed(CENTER, "{\"batch\": {\"homework\": {\"b10a\": {\"h1\": {\"title\": \"Essay\", \"description\": \"My town\", \"date\": 1800000000000,"
                + " \"submittable\": true, \"lastDate\": " + FUTURE + "}}}}}");
        Activity list = Robolectric.buildActivity(UserHomeworkActivity.class).setup().get();
        TestData.idle();
        View row = rows(list.findViewById(R.id.recyclerView)).get(0);
        row.findViewById(R.id.buttonResponse).performClick();
        Activity submit = Robolectric.buildActivity(UserHomeworkSubmissionActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        TestData.idle();
        assertEquals("Essay", text(submit.getWindow().getDecorView(), R.id.textViewHomeworkTitle));

        // The comment box is still empty, so the submit is refused: the field gets the required
        // error and nothing is written under the student's node.
        submit.findViewById(R.id.buttonSubmit).performClick();
        TestData.idle();
        assertEquals(submit.getString(R.string.error_field_required), ((EditText) submit.findViewById(R.id.editTextComment)).getError().toString());
        assertNull(read("batch/homeworkSubmission/b10a/h1/s1").getValue());

        submit.findViewById(R.id.buttonAddImage).performClick();
        // The add-image button launches a GET_CONTENT picker for a result; the test answers it by
        // hand through receiveResult.
        Intent pick = shadowOf(submit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // No stream is registered for image 6, so the app cannot read it and shows
        // unable_to_submit instead of adding it.
        shadowOf(submit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/6")));
        TestData.idle();
        assertEquals(submit.getString(R.string.unable_to_submit), ShadowToast.getTextOfLatestToast());
        // The stream must be registered before the result arrives; after that, image 7 reads as
        // PHOTO and lands in the image list as its one item.
        TestData.pick(Uri.parse("content://media/external/images/7"));
        shadowOf(submit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/7")));
        TestData.idle();
        assertEquals(1, ((RecyclerView) submit.findViewById(R.id.recyclerViewImage)).getAdapter().getItemCount());
        ((EditText) submit.findViewById(R.id.editTextComment)).setText("Done, see the photo");
        submit.findViewById(R.id.buttonSubmit).performClick();
        TestData.idle();

        HomeworkSubmissionModel saved = read("batch/homeworkSubmission/b10a/h1/s1").getValue(HomeworkSubmissionModel.class);
        assertEquals("Done, see the photo", saved.getComment());
        assertEquals(MyUtils.getFormattedDate(System.currentTimeMillis()), saved.getDate());
        assertEquals(1, saved.getImages().size());
        // TestData.bytes gives null for a content: URL, so this passes only when the stored URL is
        // not the phone's local picker URI but one that opens back to the PHOTO bytes.
        assertArrayEquals(TestData.PHOTO, TestData.bytes(saved.getImages().values().iterator().next()));

        // After a successful submit the activity starts the homework list again, and that intent
        // builds the next screen.
        Activity again = Robolectric.buildActivity(UserHomeworkActivity.class, shadowOf(submit).getNextStartedActivity()).setup().get();
        TestData.idle();
        Button response = rows(again.findViewById(R.id.recyclerView)).get(0).findViewById(R.id.buttonResponse);
        TestData.idle();
        assertEquals("Response Saved", response.getText().toString());
        assertFalse(response.isEnabled());
        // The button carries a left compound drawable with real bounds, not just changed text.
        assertFalse(response.getCompoundDrawables()[0].getBounds().isEmpty());

        // The saved row's holder, recycled for a homework not yet answered, takes a response again.
        TestData.seed(CENTER + "/batch/homework/b10a", "{\"h2\": {\"title\": \"Poem\", \"description\": \"\", \"date\": 1900000000000,"
                + " \"submittable\": true, \"lastDate\": " + FUTURE + "}}");
        RecyclerView recyclerView = again.findViewById(R.id.recyclerView);
        RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(response);
        // Binding position 1 (the new h2) into the holder that showed the saved h1 checks that
        // binding resets the text and the enabled state instead of keeping the old row's.
        recyclerView.getAdapter().bindViewHolder(holder, 1);
        TestData.idle();
        assertEquals("Poem", text(holder.itemView, R.id.textViewPostTitle));
        assertEquals("Submit response", response.getText().toString());
        assertTrue(response.isEnabled());
    }

    @Test
    public void homeworkTakesResponsesOnlyWhileOpen() {
        // h1 is closed because its lastDate of 1000 has passed; h2 is open but not submittable.
        // Either one alone hides the button.
        TestData.seed(CENTER, "{\"batch\": {\"homework\": {\"b10a\": {"
                + "\"h1\": {\"title\": \"Closed\", \"description\": \"\", \"date\": 1, \"submittable\": true, \"lastDate\": 1000},"
                + "\"h2\": {\"title\": \"Read only\", \"description\": \"\", \"date\": 2, \"submittable\": false, \"lastDate\": " + FUTURE + "}}}}}");
        Activity list = Robolectric.buildActivity(UserHomeworkActivity.class).setup().get();
        TestData.idle();
        List<View> rows = rows(list.findViewById(R.id.recyclerView));
        assertEquals(2, rows.size());
        for (View row : rows) assertEquals(View.GONE, row.findViewById(R.id.buttonResponse).getVisibility());

        // A student without the full profile is told there is nothing to show.
        TestData.seed(CENTER + "/student/profile", "{\"s1\": null}");
        // The profile node for s1 is gone, so a fresh list screen finds no student and reports
        // nothing_to_show.
        Robolectric.buildActivity(UserHomeworkActivity.class).setup();
        TestData.idle();
        assertEquals(list.getString(R.string.nothing_to_show), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLiveClassOpensTheClassroomWhereASentMessageAppears() {
        // The chat message m1 comes from s2, another student, so it should appear on the other
        // side with the sender's looked-up name.
        TestData.seed(CENTER, "{\"batch\": {\"classroom\": {\"b10a\": {\"l1\": {\"title\": \"Algebra live\", \"description\": \"Chapter 2\", \"date\": 1800000000000,"
                + " \"video\": \"vidL1\"}}}, \"chat\": {\"b10a\": {\"l1\": {\"m1\": {\"message\": \"Hello all\", \"user\": \"s2\", \"date\": 1}}}}}}");
        Activity list = Robolectric.buildActivity(UserLiveClassActivity.class).setup().get();
        TestData.idle();
        View row = rows(list.findViewById(R.id.recyclerView)).get(0);
        assertEquals("Algebra live", text(row, R.id.textViewPostTitle));
        row.findViewById(R.id.ImageButtonYoutubePlay).performClick();
        Activity classroom = Robolectric.buildActivity(ActivityClassroom.class, shadowOf(list).getNextStartedActivity()).setup().get();
        TestData.idle();
        assertEquals("Algebra live", text(classroom.getWindow().getDecorView(), R.id.textViewTitle));
        assertTrue(StudentContentTest.texts(classroom.findViewById(R.id.youtubePlayerView)).contains("YouTube video vidL1"));
        List<View> chat = rows(classroom.findViewById(R.id.recyclerView));
        // textViewOther holds the sender's name, resolved from the user id s2 and not taken from
        // the message itself.
        assertEquals("Rahul Nair", text(chat.get(0), R.id.textViewOther));
        assertEquals("Hello all", text(chat.get(0), R.id.textViewReply));

        ((EditText) classroom.findViewById(R.id.editTextChat)).setText("When is the test?");
        classroom.findViewById(R.id.imageButtonSend).performClick();
        TestData.idle();
        chat = rows(classroom.findViewById(R.id.recyclerView));
        // The sent message joins the seeded one, and it sits first among the rows; because it is
        // the student's own, the team side of its row is hidden.
        assertEquals(2, chat.size());
        View mine = chat.get(0);
        assertEquals("When is the test?", text(mine, R.id.textViewMessage));
        assertEquals(View.GONE, mine.findViewById(R.id.linearLayoutTeam).getVisibility());
    }

    @Test
    public void classroomChatRowsShowOneSideEachAfterScrolling() {
        StringBuilder chat = new StringBuilder();
        // Builds 30 messages, m10 to m39. The sender follows the parity of the set bits: 10 (1010,
        // two bits) gives s1, 11 (three bits) gives s2, 12 gives s1, 13 gives s2, and 14 (1110,
        // three bits) gives s2 again. The sides therefore mix irregularly, so recycled holders
        // switch between sides.
        for (int i = 10; i < 40; i++)
            chat.append(i > 10 ? "," : "").append("\"m").append(i).append("\": {\"message\": \"Line ").append(i)
                    .append("\", \"user\": \"").append(Integer.bitCount(i) % 2 == 0 ? "s1" : "s2").append("\", \"date\": ").append(i).append("}");
        TestData.seed(CENTER, "{\"batch\": {\"chat\": {\"b10a\": {\"l1\": {" + chat + "}}}}}");
        // The classroom is opened straight from an intent with the three extras the list would
        // pass; no classroom item is seeded.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityClassroom.class)
                .putExtra("videoId", "vidL1").putExtra("videoTitle", "Algebra live").putExtra("key", "l1");
        Activity classroom = Robolectric.buildActivity(ActivityClassroom.class, intent).setup().get();
        TestData.idle();

        RecyclerView list = classroom.findViewById(R.id.recyclerView);
        // A fixed size of 1080 by 600 means only some of the 30 rows are attached, so scrolling
        // has to recycle and rebind holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 600);
        for (int step = 0; step < 40; step++) {
            // Twenty steps of 80 px up, then twenty down, so rows are rebound in both directions.
            list.scrollBy(0, step < 20 ? -80 : 80);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                boolean mine = row.findViewById(R.id.linearLayoutYou).getVisibility() == View.VISIBLE;
                boolean theirs = row.findViewById(R.id.linearLayoutTeam).getVisibility() == View.VISIBLE;
                // Exactly one side may be visible. A holder that kept the side from its previous
                // message would show both or neither.
                assertTrue(mine != theirs);
            }
        }
    }

    @Test
    public void eventDetailsRegisterAndBackToTheList() {
        // endDate is 172800000 ms after startDate, which is two days, so the details show two
        // different simple dates.
        TestData.seed(CENTER, "{\"batch\": {\"event\": {\"b10a\": {\"e1\": {\"title\": \"Science fair\", \"description\": \"Projects\", \"date\": 1800000000000,"
                + " \"startDate\": 1800000000000, \"endDate\": 1800172800000, \"startTime\": 12600000, \"endTime\": 23400000, \"place\": \"Hall\"}}}}}");
        Activity list = Robolectric.buildActivity(UserEventListActivity.class).setup().get();
        TestData.idle();
        View row = rows(list.findViewById(R.id.recyclerView)).get(0);
        assertEquals("Science fair", text(row, R.id.textViewTitle));
        row.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        Activity details = Robolectric.buildActivity(UserEventDetailsActivity.class, open).setup().get();
        TestData.idle();
        // The date line is the start and end simple dates joined by " - ".
        assertEquals(MyUtils.getSimpleDate(1800000000000L) + " - " + MyUtils.getSimpleDate(1800172800000L), text(details.getWindow().getDecorView(), R.id.textViewEventDate));
        assertEquals("Hall", text(details.getWindow().getDecorView(), R.id.textViewEventAddress));

        details.findViewById(R.id.buttonRegister).performClick();
        Activity register = Robolectric.buildActivity(UserEventRegistrationActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        TestData.idle();
        assertEquals("Science fair", text(register.getWindow().getDecorView(), R.id.textViewEventTitle));
        register.findViewById(R.id.buttonRegister).performClick();
        TestData.idle();
        // Registering writes a node under the event for the signed-in student, s1.
        assertNotNull(read("batch/eventSubmission/b10a/e1/s1").getValue());

        // After registering, the registration screen starts the details again. That screen now
        // shows the button as done and disabled.
        details = Robolectric.buildActivity(UserEventDetailsActivity.class, shadowOf(register).getNextStartedActivity()).setup().get();
        TestData.idle();
        Button button = details.findViewById(R.id.buttonRegister);
        assertEquals("Registered", button.getText().toString());
        assertFalse(button.isEnabled());
        assertFalse(button.getCompoundDrawables()[0].getBounds().isEmpty());

        // Home does not just finish: it starts the event list explicitly, and that is what is
        // checked.
        shadowOf(details).clickMenuItem(android.R.id.home);
        assertEquals(UserEventListActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

        // With only the short profile the event still shows; deleted while open, it shows nothing.
        TestData.seed(CENTER + "/student/profile", "{\"s1\": null}");
        // Reuses the list's original intent to open the same event again, after the student's
        // profile is removed.
        details = Robolectric.buildActivity(UserEventDetailsActivity.class, open).setup().get();
        TestData.idle();
        assertEquals("Hall", text(details.getWindow().getDecorView(), R.id.textViewEventAddress));
        // No new activity is built here. The seed's own idle lets the open screen's live listener
        // see e1 vanish and show the toast.
        TestData.seed(CENTER + "/batch/event/b10a", "{\"e1\": null}");
        assertEquals(details.getString(R.string.nothing_to_show), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aQueryIsSentListedAndAnsweredUnderIt() {
        Activity activity = Robolectric.buildActivity(UserQueryActivity.class).setup().get();
        TestData.idle();

        // The add menu opens a dialog. Pressing OK with its text still empty gives the required
        // toast and creates no messaging node.
        shadowOf(activity).clickMenuItem(R.id.action_add);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
        assertEquals(activity.getString(R.string.error_field_required), ShadowToast.getTextOfLatestToast());
        assertFalse(read("student/messaging/s1").exists());

        shadowOf(activity).clickMenuItem(R.id.action_add);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("When are the exams?");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
        DataSnapshot sent = read("student/messaging/s1").getChildren().iterator().next();
        // The subject is built from the student's name and batch name, taken from the seeded
        // student data.
        assertEquals("Anu Thomas (Class 10 - Morning)", sent.child("subject").getValue());
        View row = rows(activity.findViewById(R.id.recyclerView)).get(0);
        assertEquals("When are the exams?", text(row, R.id.textViewMessage));
        assertEquals(View.GONE, row.findViewById(R.id.linearLayoutTeam).getVisibility());

        // Writing reply straight into the stored query stands for the team's answer. The screen's
        // listener picks it up and shows the team side under the question.
        sent.getRef().child("reply").setValue("In March");
        TestData.idle();
        row = rows(activity.findViewById(R.id.recyclerView)).get(0);
        assertEquals("In March", text(row, R.id.textViewReply));
        assertEquals(View.VISIBLE, row.findViewById(R.id.linearLayoutTeam).getVisibility());
    }

    /** The center's node at path, as it is now. */
    static DataSnapshot read(String path) {
        // A one-element array lets the anonymous listener hand the snapshot out, since it can only
        // capture effectively final locals.
        final DataSnapshot[] out = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(CENTER + "/" + path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The callback runs only when the main looper is idled, so out[0] is filled before the
        // return. If the read is cancelled, null is returned.
        TestData.idle();
        return out[0];
    }
}
