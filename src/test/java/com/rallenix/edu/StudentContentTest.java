/*
 * Robolectric tests of the student- and visitor-facing content screens: circulars, images, video,
 * study materials, articles, timetable and transport. Each test seeds subtrees under CENTER and
 * may sign in a parent with s1 as default student. It then starts a screen, idles, and checks the
 * rows, texts and started intents it produces. Later seeds at CENTER sit alongside the student
 * records from setUp, since the signed-in tests still rely on s1 being in b10a. The helpers lay
 * out RecyclerViews so rows exist, walk view trees depth-first, and gather texts for assertions.
 */
package com.rallenix.edu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.rallenix.edu.activity.ActivityVideo;
import com.rallenix.edu.activity.ImageDetailsActivity;
import com.rallenix.edu.activity.IntroActivity;
import com.rallenix.edu.activity.OutActivity;
import com.rallenix.edu.activity.UserCircularActivity;
import com.rallenix.edu.activity.UserDynamicContentActivity;
import com.rallenix.edu.activity.UserStudyMaterialsActivity;
import com.rallenix.edu.activity.UserTimetableActivity;
import com.rallenix.edu.activity.UserTransportActivity;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The student's content screens: circulars, images, videos, study materials, articles, timetable, transport. */
@RunWith(RobolectricTestRunner.class)
public class StudentContentTest {

    /**
     * Root path for all seeds. Tests also add the SE student's data under it in setUp, so per-test
     * subtrees go here as well.
     */
    static final String CENTER = "center/NOORUL";
    /**
     * s1 has a short and a full profile in course c10, batch b10a. s2 has only a short profile in
     * b10a with no course.
     */
    static final String STUDENT = "{\"student\": {\"profile_short\": {\"s1\": {\"name\": \"Anu Thomas\", \"course\": \"c10\", \"batch\": \"b10a\","
            + " \"courseName\": \"Class 10\", \"batchName\": \"Morning\"}, \"s2\": {\"name\": \"Rahul Nair\", \"batch\": \"b10a\"}}, \"profile\": {\"s1\": {\"name\": \"Anu Thomas\", \"batch\": \"b10a\"}}}}";

    @Before
    public void setUp() {
        TestData.reset();
        TestData.seed(CENTER, STUDENT);
    }

    /** Signs a parent in with student s1 as the default student, as the sign-in leaves it. */
    static void signInStudent() {
        // The content screens take the student from LocalDB, so the default student and center are
        // set right after sign-in.
        TestData.signIn("parent@x.example");
        LocalDB localDB = new LocalDB(RuntimeEnvironment.getApplication());
        localDB.setDefaultStudent("s1");
        localDB.setDefaultStudentCenter("NOORUL");
    }

    @Test
    public void circularsNewestFirstOpenImagesAndVideo() {
        // c2 has the later date and so heads the list. Its description, repeated 20 times, is long
        // enough to bring up the expand button, while c1's short text leaves it hidden. c2 has one
        // file, two images and a video id.
        TestData.seed(CENTER, "{\"announcements\": {\"circular\": {"
                + "\"c1\": {\"title\": \"Fees due\", \"description\": \"Pay by Friday\", \"date\": 1700000000000},"
                + "\"c2\": {\"title\": \"Sports day\", \"description\": \"" + "On the ground. ".repeat(20) + "\", \"date\": 1800000000000, \"video\": \"vid42\","
                + " \"images\": {\"i1\": \"https://img.example/a.jpg\", \"i2\": \"https://img.example/b.jpg\"},"
                + " \"files\": {\"f1\": \"https://files.example/rules.pdf\"}}}}}");
        signInStudent();
        // The controller is kept so the screen can be destroyed at the end.
        ActivityController<UserCircularActivity> screen = Robolectric.buildActivity(UserCircularActivity.class).setup();
        Activity activity = screen.get();
        TestData.idle();

        List<View> rows = rows(activity.findViewById(R.id.recyclerView));
        assertEquals(2, rows.size());
        View sports = rows.get(0);
        assertEquals("Sports day", text(sports, R.id.textViewPostTitle));
        assertEquals("Fees due", text(rows.get(1), R.id.textViewPostTitle));
        // The expected date comes from MyUtils.getFormattedDate, so the check follows the app's
        // own format.
        assertEquals(MyUtils.getFormattedDate(1800000000000L), text(sports, R.id.textViewPostDate));
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.buttonExpandCollapse).getVisibility());
        Button more = sports.findViewById(R.id.buttonExpandCollapse);
        more.performClick();
        assertEquals(activity.getString(R.string.show_less), more.getText().toString());
        // Once expanded, the one file in c2 gives one attachment view.
        assertEquals(1, ((ViewGroup) sports.findViewById(R.id.linearLayoutAttachment)).getChildCount());
        assertEquals(View.VISIBLE, sports.findViewById(R.id.relativeLayoutYoutubeThumbnailContainer).getVisibility());

        List<View> images = rows(sports.findViewById(R.id.recyclerViewImage));
        assertEquals(2, images.size());
        // Tapping the second image opens the detail pager on item 1 of the two images.
        images.get(1).findViewById(R.id.imageViewSingleRecyclerImage).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity details = Robolectric.buildActivity(ImageDetailsActivity.class, intent).setup().get();
        TestData.idle();
        ViewPager pager = details.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        sports.findViewById(R.id.ImageButtonYoutubePlay).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        Activity video = Robolectric.buildActivity(ActivityVideo.class, intent).setup().get();
        TestData.idle();
        // The video screen is checked through the texts it shows: the video id and the circular's
        // title.
        assertTrue(texts(video.getWindow().getDecorView()).contains("YouTube video vid42"));
        assertTrue(texts(video.getWindow().getDecorView()).contains("Sports day"));

        // Leaving the screen stops the row's image list too.
        RecyclerView.Adapter<?> imageList = ((RecyclerView) sports.findViewById(R.id.recyclerViewImage)).getAdapter();
        screen.destroy();
        assertEquals(0, imageList.getItemCount());
    }

    @Test
    public void theLandingsLatestCircularsOpenTheirImagesAndVideo() {
        // No sign-in here: the landing reads circulars directly. The third of three images is
        // tapped, so the pager must open on item 2 of 3.
        TestData.seed(CENTER, "{\"info\": {\"name\": \"Noorul Tuition Center\", \"openBatch\": \"b9\"}, \"announcements\": {\"circular\": {"
                + "\"c2\": {\"title\": \"Sports day\", \"description\": \"On the ground\", \"date\": 1800000000000, \"video\": \"vid42\","
                + " \"images\": {\"i1\": \"https://img.example/a.jpg\", \"i2\": \"https://img.example/b.jpg\", \"i3\": \"https://img.example/c.jpg\"}}}}}");
        Activity out = Robolectric.buildActivity(OutActivity.class).setup().get();
        TestData.idle();

        View sports = rows(out.findViewById(R.id.recyclerViewCircular)).get(0);
        assertEquals("Sports day", text(sports, R.id.textViewPostTitle));
        rows(sports.findViewById(R.id.recyclerViewImage)).get(2).findViewById(R.id.imageViewSingleRecyclerImage).performClick();
        Activity details = Robolectric.buildActivity(ImageDetailsActivity.class, shadowOf(out).getNextStartedActivity()).setup().get();
        TestData.idle();
        ViewPager pager = details.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        // The pager may hold several pages, so every download button in its tree is clicked; any
        // of them leads to the download-started toast.
        for (View view : views(pager)) if (view.getId() == R.id.imageButtonDownload) view.performClick();
        assertEquals(details.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());

        sports.findViewById(R.id.ImageButtonYoutubePlay).performClick();
        // The play button passes the circular's video id as the videoId extra.
        assertEquals("vid42", shadowOf(out).getNextStartedActivity().getStringExtra("videoId"));
    }

    @Test
    public void studyMaterialsOfTheBatchAndAnAttachmentOpensThroughTheFileProvider() throws Exception {
        // Where DownloadManager left it on an earlier tap: the public Downloads folder of the external storage.
        File download = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/notes.pdf");
        // The parent folders and an empty file are created so the file exists where the stored URI
        // points.
        download.getParentFile().mkdirs();
        download.createNewFile();
        TestData.seed(CENTER, "{\"batch\": {\"studyMaterials\": {\"b10a\": {\"m1\": {\"title\": \"Algebra notes\", \"description\": \"Chapter 1\","
                + " \"date\": 1800000000000, \"files\": {\"f1\": \"https://files.example/notes.pdf\", \"f2\": \"https://files.example/more.pdf\"}}},"
                + " \"b9\": {\"m2\": {\"title\": \"Other batch\", \"description\": \"\", \"date\": 1}}}}}");
        signInStudent();
        // Mapping the first file's URL to the local file makes its button open that file. The
        // second URL has no mapping, so its button starts a download instead.
        new LocalDB(RuntimeEnvironment.getApplication()).setString("https://files.example/notes.pdf", Uri.fromFile(download).toString());
        Activity activity = Robolectric.buildActivity(UserStudyMaterialsActivity.class).setup().get();
        TestData.idle();

        List<View> rows = rows(activity.findViewById(R.id.recyclerView));
        assertEquals(1, rows.size());
        assertEquals("Algebra notes", text(rows.get(0), R.id.textViewPostTitle));
        ViewGroup attachments = rows.get(0).findViewById(R.id.linearLayoutAttachment);
        attachments.getChildAt(0).findViewById(R.id.imageButtonDownloadAttachment).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is exposed as a content URI with authority com.rallenix.edu.provider and root
        // external, not as a file URI.
        assertEquals("content://com.rallenix.edu.provider/external/" + Environment.DIRECTORY_DOWNLOADS + "/notes.pdf", open.getData().toString());
        // The viewer needs the read grant flag to open the content URI.
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        attachments.getChildAt(1).findViewById(R.id.imageButtonDownloadAttachment).performClick();
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSignedOutVisitorSeesTheOpenBatchsMaterialsFromTheLanding() {
        // Signed out, the landing's open batch is b9, so view-all must show only b9's material and
        // not b10a's.
        TestData.seed(CENTER, "{\"info\": {\"name\": \"Noorul Tuition Center\", \"openBatch\": \"b9\"}, \"batch\": {\"studyMaterials\": {"
                + "\"b10a\": {\"m1\": {\"title\": \"Algebra notes\", \"description\": \"\", \"date\": 5}},"
                + " \"b9\": {\"m2\": {\"title\": \"Open lesson\", \"description\": \"\", \"date\": 5}}}}}");
        Activity out = Robolectric.buildActivity(OutActivity.class).setup().get();
        TestData.idle();
        out.findViewById(R.id.buttonViewAllStudyMaterials).performClick();
        Activity activity = Robolectric.buildActivity(UserStudyMaterialsActivity.class, shadowOf(out).getNextStartedActivity()).setup().get();
        TestData.idle();

        List<View> rows = rows(activity.findViewById(R.id.recyclerView));
        assertEquals(1, rows.size());
        assertEquals("Open lesson", text(rows.get(0), R.id.textViewPostTitle));
    }

    @Test
    public void aCategorysArticlesOpenFromTheStartScreen() {
        // The news category is marked public. Its one article must be what the category screen
        // lists.
        TestData.seed(CENTER, "{\"info\": {\"name\": \"Noorul Tuition Center\", \"startTime\": 32400000, \"endTime\": 63000000},"
                + " \"dynamic\": {\"categories\": {\"news\": {\"name\": \"News\", \"description\": \"At the center\", \"public\": true}},"
                + " \"articles\": {\"news\": {\"a1\": {\"title\": \"Open day\", \"description\": \"Saturday\", \"date\": 1800000000000}}}}}");
        LocalDB localDB = new LocalDB(RuntimeEnvironment.getApplication());
        // One new-data mark each for dynamicContent and homework. Opening the category must clear
        // only the first, leaving homework at 1.
        localDB.setNewData("dynamicContent");
        localDB.setNewData("homework");
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        TestData.idle();

        View card = null;
        // The matching card is found by walking the whole window, keeping the one whose name text
        // is News.
        for (View view : views(intro.getWindow().getDecorView()))
            if (view.getId() == R.id.cardViewContainer && "News".equals(text(view, R.id.textViewName))) card = view;
        assertNotNull(card);
        card.performClick();
        Intent intent = shadowOf(intro).getNextStartedActivity();
        Activity content = Robolectric.buildActivity(UserDynamicContentActivity.class, intent).setup().get();
        TestData.idle();

        assertEquals("News", ((Toolbar) content.findViewById(R.id.toolbar)).getTitle().toString());
        List<View> rows = rows(content.findViewById(R.id.recyclerView));
        assertEquals(1, rows.size());
        assertEquals("Open day", text(rows.get(0), R.id.textViewPostTitle));
        assertEquals(0, localDB.getNewData("dynamicContent"));
        assertEquals(1, localDB.getNewData("homework"));
    }

    @Test
    public void timetableATabADay() {
        // Subject names come from course c10 through subject structure ss1; teacher names come
        // from staff short profiles. Only Monday and Tuesday have periods, so two tabs are
        // expected, labelled Mon and Tue in that order.
        TestData.seed(CENTER, "{\"course\": {\"details\": {\"c10\": {\"subject\": \"ss1\"}}},"
                + " \"subjectStructure\": {\"ss1\": {\"subjects\": {\"m\": {\"name\": \"Mathematics\"}, \"p\": {\"name\": \"Physics\"}}}},"
                + " \"staff\": {\"profile_short\": {\"t1\": {\"name\": \"Mr. Rao\"}}},"
                + " \"batch\": {\"timetable\": {\"b10a\": {\"1Monday\": {\"p1\": {\"start\": 12600000, \"end\": 16200000, \"subject\": \"m\", \"staff\": \"t1\"}},"
                + " \"2Tuesday\": {\"p1\": {\"start\": 12600000, \"end\": 16200000, \"subject\": \"p\", \"staff\": \"t1\"}}}}}}");
        signInStudent();
        Activity activity = Robolectric.buildActivity(UserTimetableActivity.class).setup().get();
        TestData.idle();

        TabLayout tabs = activity.findViewById(R.id.tabLayoutSchedule);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Mon", tabs.getTabAt(0).getText().toString());
        assertEquals("Tue", tabs.getTabAt(1).getText().toString());
        // The texts come from the pager's laid-out pages and must include the subject and teacher
        // of a period.
        List<String> shown = texts(activity.findViewById(R.id.viewPagerSchedule));
        assertTrue(shown.contains("Mathematics"));
        assertTrue(shown.contains("Mr. Rao"));
    }

    @Test
    public void transportForAStudentWhoTakesItAndOneWhoDoesNot() {
        // s1 has a stop and a vehicle, s3 a stop only, and s2 no transport entry. The screen joins
        // vehicle name and number with " : ", and stop name with "INR " and the fare. It loads the
        // vehicle's tracking URL into the WebView.
        TestData.seed(CENTER, "{\"transport\": {\"attendees\": {\"s1\": {\"stoppage\": \"st1\", \"vehicle\": \"v1\"}, \"s3\": {\"stoppage\": \"st1\"}},"
                + " \"stoppage\": {\"st1\": {\"name\": \"Main Gate\", \"fare\": 500}},"
                + " \"vehicle\": {\"v1\": {\"vehicleName\": \"Bus 1\", \"vehicleNo\": \"KL-07-1234\", \"tracking\": \"https://track.example/bus1\"}}}}");
        signInStudent();
        Activity activity = Robolectric.buildActivity(UserTransportActivity.class).setup().get();
        TestData.idle();
        assertEquals("Bus 1 : KL-07-1234", text(activity.getWindow().getDecorView(), R.id.textView1));
        assertEquals("Main Gate : INR 500", text(activity.getWindow().getDecorView(), R.id.textView2));
        assertEquals("https://track.example/bus1", shadowOf((WebView) activity.findViewById(R.id.webViewTransport)).getLastLoadedUrl());

        // The default student is read when the screen starts, so the screen is built again after
        // each switch.
        new LocalDB(activity).setDefaultStudent("s2");
        activity = Robolectric.buildActivity(UserTransportActivity.class).setup().get();
        TestData.idle();
        assertEquals("You are not availing any transport service", text(activity.getWindow().getDecorView(), R.id.textView1));

        // s3 has a stop but no vehicle yet.
        new LocalDB(activity).setDefaultStudent("s3");
        activity = Robolectric.buildActivity(UserTransportActivity.class).setup().get();
        TestData.idle();
        assertEquals("You are not availing any transport service", text(activity.getWindow().getDecorView(), R.id.textView1));
    }

    // ---- helpers

    /** The rows a list shows, top to bottom. */
    static List<View> rows(RecyclerView list) {
        // A missing list fails as an assertion rather than a NullPointerException.
        assertNotNull(list);
        // An exact width of 1080 and a height of at most 8000 let every row of these short lists
        // be laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 8000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        // Sorting by top edge puts the rows in screen order, whatever the order of the list's
        // children.
        rows.sort((a, b) -> Integer.compare(a.getTop(), b.getTop()));
        return rows;
    }

    /**
     * Depth-first walk that lists the given view first, then each child's subtree in child order.
     */
    static List<View> views(View view) {
        List<View> out = new ArrayList<>();
        out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(views(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // Collects the text of every TextView, Buttons included, with empty texts kept, in tree
        // order.
        for (View view : views(root)) if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        return out;
    }
}
