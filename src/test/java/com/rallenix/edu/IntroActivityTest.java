/*
 * Drives IntroActivity under Robolectric against center data seeded through TestData, then checks
 * what the screen shows and which screens its buttons open. setUp gives every test the base center
 * profile, and a test may seed more paths before calling start(). Views are read only after
 * TestData.idle has returned. Started screens are read back as intents from the activity's
 * Robolectric shadow.
 */
package com.rallenix.edu;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.rallenix.edu.activity.IntroActivity;
import com.rallenix.edu.activity.StaffDashboardActivity;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.activity.UserDynamicContentActivity;
import com.rallenix.edu.activity.WebViewActivity;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /**
     * The profile JSON has no closing brace, so a test can append fields such as images before
     * closing it; setUp closes it with a bare "}". startTime 32400000 ms is 9 hours and endTime
     * 63000000 ms is 17.5 hours, which the timing row expects as 9:00 AM and 5:30 PM. The empty
     * google value and the absence of any phone field go with the hidden Google and call buttons.
     */
    private static final String INFO = "{\"name\": \"Noorul Tuition Center\", \"description\": \"Classes 8 to 12\","
            + " \"address\": \"12 Lake Road\", \"startTime\": 32400000, \"endTime\": 63000000,"
            + " \"latitude\": 9.93, \"longitude\": 76.26, \"facebook\": \"https://facebook.example/c\", \"google\": \"\","
            + " \"thought\": \"Learning never exhausts the mind.\", \"thoughtAuthor\": \"Leonardo\"";

    @Before
    public void setUp() {
        // Reset is called before the seed, so the profile below comes after it; tests that seed
        // more do so after this and before start().
        TestData.reset();
        TestData.seed("center/NOORUL/info", INFO + "}");
    }

    private IntroActivity start() {
        // setup() takes the activity through create, start and resume, and TestData.idle runs
        // before the caller reads any view.
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        TestData.idle();
        return activity;
    }

    private static String text(IntroActivity activity, int id) {
        // The view found by id is cast to TextView, so an id of another view type fails with
        // ClassCastException and an absent id with NullPointerException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCenterProfileAndOpensItsLinks() {
        IntroActivity activity = start();

        assertEquals("Noorul Tuition Center", text(activity, R.id.textViewCenterName));
        assertEquals("Timings : 9:00 AM to 5:30 PM", text(activity, R.id.textViewCenterTiming));
        assertEquals("Classes 8 to 12", text(activity, R.id.textViewCenterDescription));
        assertEquals("12 Lake Road", text(activity, R.id.textViewCenterAddress));
        assertEquals("Learning never exhausts the mind.", text(activity, R.id.textViewThought));
        assertEquals("Leonardo", text(activity, R.id.textViewThoughtAuthor));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewMap).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageButtonGoogle).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageButtonCall).getVisibility());

        activity.findViewById(R.id.imageButtonFacebook).performClick();
        // getNextStartedActivity returns the intent the click started, or null if the click
        // started none.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://facebook.example/c", next.getStringExtra("URL"));
    }

    @Test
    public void slidesTheCenterImagesWithTheirDots() {
        // Seeds the same info path again, this time closing INFO with an images map of two
        // entries; the pager count and the number of dot views must both equal 2.
        TestData.seed("center/NOORUL/info", INFO + ", \"images\": {\"a\": \"https://c.example/1.jpg\", \"b\": \"https://c.example/2.jpg\"}}");
        IntroActivity activity = start();

        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewPagerSlider)).getAdapter().getCount());
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.linearLayoutDots)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayoutSlider).getVisibility());
    }

    @Test
    public void hidesTheSliderWithoutImages() {
        // INFO alone has no images field, so the slider container is expected to be hidden.
        assertEquals(View.GONE, start().findViewById(R.id.relativeLayoutSlider).getVisibility());
    }

    @Test
    public void listsTodaysBirthdaysOnly() {
        Date now = new Date();
        // Builds day-month without zero padding from the deprecated Date getters, where getMonth
        // is zero-based; on 5 March this gives "5-3".
        String today = now.getDate() + "-" + (now.getMonth() + 1);
        // The second student's "31-2" is a day February never has, so only the first student can
        // match today.
        TestData.seed("center/NOORUL/student/profile_short", "{"
                + "\"s1\": {\"name\": \"Anu Thomas\", \"courseName\": \"Class 10\", \"batchName\": \"Morning\", \"gender\": \"Female\", \"bday\": \"" + today + "\"},"
                + "\"s2\": {\"name\": \"Rahul Nair\", \"courseName\": \"Class 10\", \"batchName\": \"Morning\", \"gender\": \"Male\", \"bday\": \"31-2\"}}");
        IntroActivity activity = start();

        LinearLayout list = activity.findViewById(R.id.linearLayoutStudentBirthday);
        assertEquals(1, list.getChildCount());
        assertEquals("Anu Thomas", ((TextView) list.getChildAt(0).findViewById(R.id.textViewName)).getText().toString());
        // The programme line joins courseName and batchName with " - ".
        assertEquals("Class 10 - Morning", ((TextView) list.getChildAt(0).findViewById(R.id.textViewProgramme)).getText().toString());
    }

    @Test
    public void saysNothingToShowWithoutBirthdays() {
        assertEquals("Nothing to show", text(start(), R.id.textViewBirthdayNote));
    }

    @Test
    public void listsWhatIsSpecialToday() {
        // The first five characters of MyUtils.getFormattedDate for the current time serve as
        // today's date key; the entry dated "none" can never match it, so exactly one row is
        // expected.
        String today = MyUtils.getFormattedDate(System.currentTimeMillis()).substring(0, 5);
        TestData.seed("center/NOORUL/specialToday", "{\"e1\": {\"date\": \"" + today + "\", \"description\": \"Science fair\"},"
                + " \"e2\": {\"date\": \"none\", \"description\": \"Another day\"}}");
        IntroActivity activity = start();

        LinearLayout list = activity.findViewById(R.id.linearLayoutSpecialToday);
        assertEquals(1, list.getChildCount());
        assertEquals("Science fair", ((TextView) list.getChildAt(0).findViewById(R.id.textViewDescription)).getText().toString());
    }

    @Test
    public void leavesTheSpecialTitleEmptyWhenNothingIsSpecial() {
        // With nothing seeded under specialToday, the title is expected to hold empty text rather
        // than be hidden.
        assertEquals("", text(start(), R.id.textViewSpecialTodayTitle));
    }

    @Test
    public void showsPublicCategoriesSignedOutAndAllSignedIn() {
        // Signed out, only the category with public set to true is listed. A click on it passes
        // the child key "news", not the display name, as the key extra. After TestData.signIn, a
        // newly started activity lists both categories.
        TestData.seed("center/NOORUL/dynamic/categories", "{\"news\": {\"name\": \"News\", \"public\": true},"
                + " \"notes\": {\"name\": \"Class notes\", \"public\": false}}");
        IntroActivity activity = start();
        LinearLayout list = activity.findViewById(R.id.linearLayoutDynamicContent);
        assertEquals(1, list.getChildCount());
        assertEquals("News", ((TextView) list.getChildAt(0).findViewById(R.id.textViewName)).getText().toString());

        list.getChildAt(0).findViewById(R.id.cardViewContainer).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserDynamicContentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("news", next.getStringExtra("key"));

        TestData.signIn("parent@center.example");
        assertEquals(2, ((LinearLayout) start().findViewById(R.id.linearLayoutDynamicContent)).getChildCount());
    }

    @Test
    public void dashboardButtonOpensTheDashboardOfTheAccount() {
        IntroActivity activity = start();
        activity.findViewById(R.id.fabDashboard).performClick();
        assertEquals(UserDashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The intro finishes after starting the dashboard, so Back does not return to it.
        assertTrue(activity.isFinishing());

        // The staff flag is set through the first activity's LocalDB, and the next activity
        // started is then expected to open the staff dashboard instead.
        new LocalDB(activity).setIsStaffAccount();
        activity = start();
        activity.findViewById(R.id.fabDashboard).performClick();
        assertEquals(StaffDashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
