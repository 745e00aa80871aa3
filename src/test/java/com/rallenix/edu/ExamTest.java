/*
 * Drives the exam screens under Robolectric against a seeded database for center NOORUL, batch
 * b10a and student s1. It covers the list's status labels, colours, filter menu and click rules,
 * then taking a paper, reopening it, and the signed-out landing's open papers. Each test builds
 * its data as single-quoted JSON through TestData.seed and opens an activity. It calls
 * TestData.idle() after each step that reaches the database, before asserting, and reads results
 * back with value(). The row, page and option helpers find views by their shown text, so a changed
 * title or label format breaks the lookup rather than the assertion.
 */
package com.rallenix.edu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rallenix.edu.activity.OutActivity;
import com.rallenix.edu.activity.UserExamListActivity;
import com.rallenix.edu.activity.UserExaminationActivity;
import com.rallenix.edu.adapter.OptionsRecyclerAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The exam list, allowExam, taking a paper and the signed-out landing's open papers. */
@RunWith(RobolectricTestRunner.class)
public class ExamTest {
    /**
     * Milliseconds in one day. now plus or minus DAY puts a paper on tomorrow's or yesterday's
     * date, which the list reports as UPCOMING or FINISHED.
     */
    private static final long DAY = 86400000L;
    /**
     * Four questions, one of each answer type: q1 radio with b correct, q2 checkbox with a and c
     * correct, q3 textfields with one field o1, and q4 textarea with one field o0. The page helper
     * finds them as Question 1 to Question 4, in this order.
     */
    private static final String PAPER = "{'q1': {'question': '2 + 2 = ?', 'type': 'radio', 'marks': 4, 'lost': 1,"
            + " 'options': {'a': {'option': '3'}, 'b': {'option': '4', 'correct': true}}},"
            + "'q2': {'question': 'Primes', 'type': 'checkbox', 'marks': 2, 'lost': 1,"
            + " 'options': {'a': {'option': '2', 'correct': true}, 'b': {'option': '4'}, 'c': {'option': '5', 'correct': true}}},"
            + "'q3': {'question': 'Capital of India', 'type': 'textfields', 'marks': 3, 'options': {'o1': {'option': 'Delhi'}}},"
            + "'q4': {'question': 'Explain rain', 'type': 'textarea', 'marks': 5, 'options': {'o0': {'option': ''}}}}";
    /**
     * Taken once per test instance, so every date and time derived in one test, such as the
     * landing's closed minute, rests on the same instant.
     */
    private final long now = System.currentTimeMillis();

    /**
     * Runs TestData.reset() before each test, and every test then seeds what it reads.
     */
    @Before
    public void setUp() {
        TestData.reset();
    }

    @Test
    public void examListShowsStatesFiltersAndStartsAnOpenPaperThroughAllowExam() {
        // p1 is today, p2 tomorrow and p3 yesterday with its result out, and all three span 00:00
        // to 23:59 of their day. The only answers seeded are s1's for p3, and the test expects
        // that row to be green.
        UserExamListActivity activity = openList("'p1': " + paper(now, true, false) + ", 'p2': " + paper(now + DAY, true, false)
                + ", 'p3': " + paper(now - DAY, true, true), "'p3': {'s1': {'q1': {'b': true}}}");
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals("ONGOING", status(row(list, "Term 1 - Mathematics")));
        assertEquals("UPCOMING", status(row(list, "Term 1 - Physics")));
        assertEquals("FINISHED", status(row(list, "Term 1 - Chemistry")));
        // an answered paper is marked green
        assertEquals(activity.getColor(R.color.green), ((ColorDrawable) row(list, "Term 1 - Chemistry").getBackground()).getColor());

        // The click goes through allowExam, which checks the paper again before starting, so the
        // test idles before looking for the started screen.
        row(list, "Term 1 - Mathematics").performClick();
        TestData.idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The extras carry the row title, the exam key and the paper key, the same three that
        // openPaper puts in by hand.
        assertEquals(UserExaminationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Term 1 - Mathematics", started.getStringExtra("name"));
        assertEquals("e1", started.getStringExtra("key"));
        assertEquals("p1", started.getStringExtra("key2"));

        // Menu items are taken from the toolbar and passed straight to onOptionsItemSelected. The
        // filter changes row visibility rather than removing rows, so each row can still be found
        // by its title.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.action_ongoing));
        TestData.idle();
        assertEquals(View.GONE, row(list, "Term 1 - Mathematics").getVisibility());
        assertEquals(View.VISIBLE, row(list, "Term 1 - Physics").getVisibility());
        assertEquals(View.VISIBLE, row(list, "Term 1 - Chemistry").getVisibility());
    }

    @Test
    public void examListClickRulesAndAllowExamAnswers() {
        // p3 is finished and answered but its result is off. p4 is finished with its result on,
        // but s1 never answered it. p5 is today's paper and is deleted below.
        UserExamListActivity activity = openList("'p1': " + paper(now, true, false) + ", 'p2': " + paper(now + DAY, true, false)
                + ", 'p3': " + paper(now - DAY, true, false) + ", 'p4': " + paper(now - DAY, true, true)
                + ", 'p5': " + paper(now, true, false), "'p3': {'s1': {'q1': {'b': true}}}");
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // the center moves today's paper to yesterday after the list was read: allowExam refuses it
        TestData.seed("center/NOORUL/exam/structure/b10a/e1/subjects/p1", "{'date': " + MyUtils.getLongDate(MyUtils.getFormattedDate(now - DAY)) + "}");
        // Each toastAfterClick clears earlier toasts first, so each message comes from that click
        // alone.
        assertEquals("this paper is over", toastAfterClick(list, "Term 1 - Mathematics"));
        // Only the prefix is compared, and its date is tomorrow's, formatted from now + DAY.
        assertTrue(toastAfterClick(list, "Term 1 - Physics").startsWith("exam will be available on " + MyUtils.getFormattedDate(now + DAY)));
        assertEquals("scores hidden by exam controller", toastAfterClick(list, "Term 1 - Chemistry"));
        assertEquals("you have missed this paper", toastAfterClick(list, "Term 1 - Biology"));
        // None of the four refused clicks started a screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Deleting p5 after the list has loaded leaves its row in place. The click then reaches
        // allowExam with no paper behind it, and the answer comes as an alert dialog rather than a
        // toast.
        FirebaseDatabase.getInstance().getReference("center/NOORUL/exam/structure/b10a/e1/subjects/p5").removeValue();
        row(list, "Term 1 - English").performClick();
        TestData.idle();
        assertEquals("Error: no such paper", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void examListWithoutExamsSaysSoAndItsFilterStillAnswers() {
        // An empty exam fragment seeds the center with no exam node at all.
        UserExamListActivity activity = openList("");
        assertEquals("no exams available", ShadowToast.getTextOfLatestToast());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Choosing a filter while there are no exams leaves its item unchecked.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_upcoming));
        assertFalse(menu.findItem(R.id.action_upcoming).isChecked());

        // an exam without papers yet: the loading ends with nothing to show
        TestData.seed("center/NOORUL/exam/structure/b10a", "{'e1': {'name': 'Term 1'}}");
        // A second list is built without signing in again; the sign-in and default student set by
        // openList still hold.
        activity = Robolectric.buildActivity(UserExamListActivity.class).setup().get();
        TestData.idle();
        assertEquals(activity.getString(R.string.nothing_to_show), ShadowToast.getTextOfLatestToast());
        // The loading dialog must be dismissed even when no row is made.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void takingAPaperSavesEachAnswerAndTheTimeOfEachQuestion() {
        // Only the paper's questions are seeded here; openPaper supplies the screen's exam and
        // paper keys.
        TestData.seed("center/NOORUL/exam/paper/e1", "{'p1': " + PAPER + "}");
        ActivityController<UserExaminationActivity> controller = openPaper("s1");
        UserExaminationActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // The toolbar title is the name extra.
        assertEquals("Term 1 - Mathematics", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());

        // Option 4 of question 1 is key b, and options 2 and 5 of question 2 are keys a and c, as
        // the saved answers below show.
        option(page(pager, 1), "4").performClick();
        next(pager);
        option(page(pager, 2), "2").performClick();
        option(page(pager, 2), "5").performClick();
        next(pager);
        // The trailing space is kept: the saved q3 answer is "delhi " exactly as typed, with no
        // trim or case change.
        type(page(pager, 3), "delhi ");
        next(pager);
        type(page(pager, 4), "Clouds cool.");
        // The last answer is typed without moving on. The screen is then taken down through pause,
        // stop and destroy before the database is read.
        controller.pause().stop().destroy();
        TestData.idle();

        // Answers are stored per exam, paper and student, one map per question keyed by option or
        // field key.
        Map<?, ?> answers = (Map<?, ?>) value("center/NOORUL/exam/answer/e1/p1/s1");
        assertEquals("{b=true}", answers.get("q1").toString());
        assertEquals("{a=true, c=true}", answers.get("q2").toString());
        assertEquals("{o1=delhi }", answers.get("q3").toString());
        assertEquals("{o0=Clouds cool.}", answers.get("q4").toString());
        // Time is stored apart from the answers, under corrections, with one entry per question
        // visited; all four were visited here.
        Map<?, ?> time = (Map<?, ?>) value("center/NOORUL/exam/corrections/e1/p1/s1/time");
        assertEquals(4, time.size());
        // Only the first visit of each question is checked: its key, read as a number, must not be
        // greater than its value.
        for (Object visits : time.values()) {
            Map.Entry<?, ?> visit = ((Map<?, ?>) visits).entrySet().iterator().next();
            assertTrue(((Number) visit.getValue()).longValue() >= Long.parseLong(visit.getKey().toString()));
        }
    }

    @Test
    public void aReopenedPaperShowsTheAnswersAndAddsImagesFromGalleryAndCamera() throws IOException {
        // q2 has no saved answer, and q1's saved answer is option b.
        TestData.seed("center/NOORUL/exam", "{'paper': {'e1': {'p1': " + PAPER + "}}, 'answer': {'e1': {'p1': {'s1': {"
                + "'q1': {'b': true}, 'q3': {'o1': 'Delhi'}, 'q4': {'o0': 'Clouds cool.'}}}}}}");
        UserExaminationActivity activity = openPaper("s1").get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        RecyclerView options = page(pager, 1).findViewById(R.id.recyclerViewOptions);
        // Option b is the second option, so the adapter reports position 1 as selected.
        assertEquals(Arrays.asList(1), ((OptionsRecyclerAdapter) options.getAdapter()).getSelectedItems());
        // q2 is passed over; two steps reach question 3.
        next(pager);
        next(pager);
        assertEquals("Delhi", ((EditText) page(pager, 3).findViewById(R.id.editTextAnswer)).getText().toString());
        next(pager);
        View textarea = page(pager, 4);
        assertEquals("Clouds cool.", ((EditText) textarea.findViewById(R.id.editTextAnswer)).getText().toString());

        // The gallery path: the picked content URI comes back as the result data.
        addImage(activity, textarea, R.id.action_select_image, new Intent().setData(Uri.parse("content://media/external/images/7")));
        // Grants the camera permission and registers an activity for the image capture intent
        // before the camera path is taken.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera.example";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        addImage(activity, textarea, R.id.action_capture, null);

        // Both pictures land in q4's images map, and each value decodes through TestData.bytes to
        // the same PHOTO bytes.
        Map<?, ?> images = (Map<?, ?>) value("center/NOORUL/exam/answer/e1/p1/s1/q4/images");
        assertEquals(2, images.size());
        for (Object image : images.values())
            assertArrayEquals(TestData.PHOTO, TestData.bytes((String) image));
        // The images list is counted after a further idle.
        TestData.idle();
        assertEquals(2, ((RecyclerView) textarea.findViewById(R.id.recyclerViewAnswerImages)).getAdapter().getItemCount());
    }

    @Test
    public void landingListsTodaysOpenPapersAndStartsOnlyThoseWhoseTimeHasCome() throws Exception {
        // Sample data is loaded first, and the center's course, structure and exam nodes are then
        // seeded on top.
        TestData.seedFile("stubs/sample-data.json");
        // A start and end one minute away from the current one. At 14:30 this gives 00:00, so p2
        // ran only in today's first minute; at 00:00 it gives 23:59. Either way p2 is not open
        // now, while p1 spans the whole day.
        String closed = MyUtils.get24Time(now).equals("00:00") ? "23:59" : "00:00";
        // Exam e2 has no subjects under structure. Its papers come from the open node, which flags
        // p1 and p2 for batch b10a, and from exam/subjects, which holds their day and times.
        TestData.seed("center/NOORUL", "{'course': {'details': {'c10': {'subject': 'ss1'}}},"
                + "'subjectStructure': {'ss1': {'subjects': {'p1': {'name': 'Mathematics'}, 'p2': {'name': 'Physics'}}}},"
                + "'exam': {'structure': {'b10a': {'e2': {'name': 'Weekly test', 'min': 0, 'weight': 1}}},"
                + "'open': {'b10a': {'e2': {'p1': true, 'p2': true}}},"
                + "'subjects': {'e2': {'p1': " + openPaper("00:00", "23:59") + ", 'p2': " + openPaper(closed, closed) + "}},"
                + "'paper': {'e2': {'p1': " + PAPER + "}}}}");
        ActivityController<OutActivity> controller = Robolectric.buildActivity(OutActivity.class).setup();
        TestData.idle();
        // back from the exam screen: the landing loads again
        controller.pause().stop().restart().resume();
        TestData.idle();
        OutActivity out = controller.get();
        RecyclerView exams = out.findViewById(R.id.recyclerViewExams);
        // Both open papers are listed, p2 included, even though only p1 can start.
        assertEquals(2, exams.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(exams, "Weekly test - Mathematics").getVisibility());

        // The time check happens on click: p2 answers with a toast and starts no screen.
        row(exams, "Weekly test - Physics").performClick();
        assertEquals("cannot start this exam", ShadowToast.getTextOfLatestToast());
        row(exams, "Weekly test - Mathematics").performClick();
        Intent started = shadowOf(out).getNextStartedActivity();
        assertEquals(UserExaminationActivity.class.getName(), started.getComponent().getClassName());

        // The started intent is reused as it is, so the exam screen gets whatever keys the landing
        // passed.
        UserExaminationActivity exam = Robolectric.buildActivity(UserExaminationActivity.class, started).setup().get();
        TestData.idle();
        ViewPager pager = exam.findViewById(R.id.viewPager);
        option(page(pager, 1), "4").performClick();
        TestData.idle();
        // This test signs no one in and sets no default student. The answer lands under the key
        // open, where a student key would otherwise be.
        assertEquals("{b=true}", value("center/NOORUL/exam/answer/e2/p1/open/q1").toString());
        // Answering a question opens no other screen.
        assertNull(shadowOf(exam).getNextStartedActivity());
    }

    // ---- helpers

    private UserExamListActivity openList(String papers, String answers) {
        // Papers go under exam/structure/b10a/e1/subjects of an exam named Term 1, and answers
        // under exam/answer/e1, keyed by paper and then student. The leading comma joins this
        // fragment to the subjectStructure node in the one-argument openList.
        return openList(", 'exam': {'structure': {'b10a': {'e1': {'name': 'Term 1', 'subjects': {" + papers + "}}}},"
                + "'answer': {'e1': {" + answers + "}}}");
    }

    /** The signed-in student s1 of course c10 and batch b10a opens the exam list; exam: more of the center's data. */
    private UserExamListActivity openList(String exam) {
        // Signs in and makes s1 the default student; the list is built from that student's course
        // and batch in profile_short.
        TestData.signIn("anu@x.example");
        new LocalDB(RuntimeEnvironment.getApplication()).setDefaultStudent("s1");
        // Row titles join the exam name and the subject name from ss1, so Term 1 and Mathematics
        // give "Term 1 - Mathematics". The exam argument is appended inside the center object, so
        // it must be empty or begin with a comma.
        TestData.seed("center/NOORUL", "{'student': {'profile_short': {'s1': {'name': 'Anu', 'course': 'c10', 'batch': 'b10a'}}},"
                + "'course': {'details': {'c10': {'subject': 'ss1'}}},"
                + "'subjectStructure': {'ss1': {'subjects': {'p1': {'name': 'Mathematics'}, 'p2': {'name': 'Physics'},"
                + " 'p3': {'name': 'Chemistry'}, 'p4': {'name': 'Biology'}, 'p5': {'name': 'English'}}}}" + exam + "}");
        // Idles after setup so the list's reads are done before callers look for rows.
        UserExamListActivity activity = Robolectric.buildActivity(UserExamListActivity.class).setup().get();
        TestData.idle();
        return activity;
    }

    private ActivityController<UserExaminationActivity> openPaper(String student) {
        // Sets the default student before building, so answers are written under that student's
        // key. The extras match what the list passes for "Term 1 - Mathematics".
        new LocalDB(RuntimeEnvironment.getApplication()).setDefaultStudent(student);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserExaminationActivity.class)
                .putExtra("name", "Term 1 - Mathematics").putExtra("key", "e1").putExtra("key2", "p1");
        ActivityController<UserExaminationActivity> controller = Robolectric.buildActivity(UserExaminationActivity.class, intent).setup();
        TestData.idle();
        return controller;
    }

    /** A paper of exam/structure: on the day of day, all day long. */
    private static String paper(long day, boolean published, boolean result) {
        // The day goes through getFormattedDate and back through getLongDate. This is the same
        // pair the click-rules test uses to move p1's date, so both dates are made the same way;
        // open is false.
        return "{'date': " + MyUtils.getLongDate(MyUtils.getFormattedDate(day)) + ", 'start': " + MyUtils.getLongTime("00:00")
                + ", 'end': " + MyUtils.getLongTime("23:59") + ", 'open': false, 'published': " + published + ", 'result': " + result + "}";
    }

    /** A paper of exam/subjects (the landing's open papers): today from start to end. */
    private String openPaper(String start, String end) {
        // max 20 and min 8 are fixed. start and end are 24-hour strings turned into stored times
        // by getLongTime, and open is true.
        return "{'date': " + MyUtils.getLongDate(MyUtils.getFormattedDate(now)) + ", 'max': 20, 'min': 8, 'start': " + MyUtils.getLongTime(start)
                + ", 'end': " + MyUtils.getLongTime(end) + ", 'open': true}";
    }

    /** The row of the list with that title, scrolled into view. */
    private static View row(RecyclerView list, String title) {
        // RecyclerView only holds views for rows on screen, so each position is scrolled to and
        // the visible children are searched. The first match wins, and a missing title fails with
        // AssertionError.
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            TestData.idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (((TextView) row.findViewById(R.id.texViewExamTitle)).getText().toString().equals(title)) return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.texViewExamStatus)).getText().toString();
    }

    private static String toastAfterClick(RecyclerView list, String title) {
        // Clearing toasts first makes the result null when the click shows no toast, rather than
        // an earlier message.
        ShadowToast.reset();
        row(list, title).performClick();
        TestData.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The page of the pager that shows question n (pages are made for the shown one and its neighbours). */
    private static View page(ViewPager pager, int n) {
        // Only the pages the ViewPager holds are searched, so n must be the shown question or next
        // to it. Pages are matched by their "Question n" label, not by index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.textViewQuestionInfo)).getText().toString().equals("Question " + n)) return page;
        }
        throw new AssertionError("no page " + n);
    }

    private static void next(ViewPager pager) {
        // Moves one page without animation and idles, so the new neighbour page exists before the
        // next lookup.
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        TestData.idle();
    }

    private static View option(View page, String text) {
        // Option rows are matched by the text of their checkBox view, which the tests use for both
        // radio and checkbox questions.
        ViewGroup options = page.findViewById(R.id.recyclerViewOptions);
        for (int i = 0; i < options.getChildCount(); i++) {
            View row = options.getChildAt(i);
            if (((TextView) row.findViewById(R.id.checkBox)).getText().toString().equals(text)) return row;
        }
        throw new AssertionError("no option " + text);
    }

    private static void type(View page, String text) {
        EditText answer = page.findViewById(R.id.editTextAnswer);
        // The field gets focus first, and then its text is replaced whole.
        answer.requestFocus();
        answer.setText(text);
    }

    /** Add images, the menu item, then the picture comes back (data: the gallery's pick; else the camera's photo). */
    private static void addImage(UserExaminationActivity activity, View page, int item, Intent data) throws IOException {
        // Clicks the add button, then answers the popup through its own listener with the chosen
        // item, which starts the pick or capture request.
        page.findViewById(R.id.buttonAddImages).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        Intent request = shadowOf(activity).getNextStartedActivity();
        // For the gallery, TestData.pick is given the picked URI. For the camera, PHOTO is written
        // to images/ in the cache directory, under the file name the activity chose for the
        // capture.
        if (data != null)
            TestData.pick(data.getData());
        else
            Files.write(new File(new File(activity.getCacheDir(), "images"), activity.fileName).toPath(), TestData.PHOTO);
        // The result is delivered for the exact request that was started, with null data for the
        // camera.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        TestData.idle();
    }

    static Object value(String path) {
        // A one-slot array lets the anonymous listener hand back the value. It stays null when the
        // node is empty or the read is cancelled.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Idles so the listener has run before the slot is read.
        TestData.idle();
        return value[0];
    }
}
