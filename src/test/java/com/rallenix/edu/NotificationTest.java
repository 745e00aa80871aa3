/*
 * Feeds Firebase messages straight into MyFirebaseMessagingService under Robolectric and checks
 * three effects: LocalDB counters and key slots, posted notifications, and the activity that a
 * notification's PendingIntent starts when fired. receive() builds and delivers one message, and
 * notifications() lists what the shadow NotificationManager holds. tap() fires the last
 * notification and reads the started intent from the application's shadow. LocalDB is opened on
 * the same application context the service runs in.
 */
package com.rallenix.edu;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;
import com.rallenix.edu.activity.CalendarStaffActivity;
import com.rallenix.edu.activity.StaffCircularActivity;
import com.rallenix.edu.activity.StudentQueryActivity;
import com.rallenix.edu.activity.UserCalendarActivity;
import com.rallenix.edu.activity.UserCircularActivity;
import com.rallenix.edu.activity.UserDynamicContentActivity;
import com.rallenix.edu.activity.UserFeeActivity;
import com.rallenix.edu.activity.UserHomeworkActivity;
import com.rallenix.edu.activity.UserLiveClassActivity;
import com.rallenix.edu.activity.UserQueryActivity;
import com.rallenix.edu.activity.UserStudyMaterialsActivity;
import com.rallenix.edu.fcm.MyFirebaseInstanceIDService;
import com.rallenix.edu.fcm.MyFirebaseMessagingService;
import com.rallenix.edu.helper.LocalDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The messaging service: a message is recorded in LocalDB, posted as a notification, and its tap opens the screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private Application app;
    private LocalDB localDB;

    @Before
    public void setUp() {
        TestData.reset();
        app = RuntimeEnvironment.getApplication();
        localDB = new LocalDB(app);
    }

    /**
     * A null activity leaves the "activity" entry out of the data map, which is how the
     * ignored-message case is built. The title and description are also set as the message's
     * notification part. The service is created through Robolectric, and onMessageReceived is
     * called on it directly.
     */
    private void receive(String activity, String key, String title, String description) {
        Map<String, String> data = new HashMap<>();
        if (activity != null) data.put("activity", activity);
        data.put("key", key);
        data.put("title", title);
        data.put("description", description);
        RemoteMessage message = new RemoteMessage.Builder("app@fcm.example").setData(data)
                .setNotification(title, description).build();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
        TestData.idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the latest notification and returns the intent of the screen it opens. */
    private Intent tap() throws Exception {
        List<Notification> all = notifications();
        // Takes the last element, so the list must not be empty. send() can throw
        // CanceledException, hence the throws clause. The started activity is read from the
        // application's shadow because the PendingIntent, not an activity, starts it.
        all.get(all.size() - 1).contentIntent.send();
        TestData.idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void homeworkMessageIsRecordedAndItsTapOpensTheHomeworkWithTheKey() throws Exception {
        receive("homework", "hw1", "Algebra", "Exercise 4, questions 1 to 10");

        assertEquals(1, localDB.getNewData("homework"));
        assertEquals("hw1", localDB.getString("homework"));
        Notification n = notifications().get(0);
        // The title is fixed for the kind, "New Homework", and is not the message title "Algebra".
        // The body, however, is the message description.
        assertEquals("New Homework", shadowOf(n).getContentTitle().toString());
        assertEquals("Exercise 4, questions 1 to 10", shadowOf(n).getContentText().toString());
        // Android 12 and later refuse a PendingIntent that is neither mutable nor immutable.
        assertTrue(n.contentIntent.isImmutable());

        Intent opened = tap();
        assertEquals(UserHomeworkActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("hw1", opened.getStringExtra("key"));

        // A message of another kind is shown beside the homework, not in its place.
        receive("payment", "p1", "Fee received", "Term 2");
        assertEquals(2, notifications().size());
    }

    @Test
    public void eachActivityOpensItsScreenAndFillsItsLocalDbSlot() throws Exception {
        // activity value, screen, LocalDB counter, LocalDB key slot (null: none), key passed in the intent
        Object[][] cases = {
                {"studentAttendance", UserCalendarActivity.class, "studentAttendance", null, false},
                {"payment", UserFeeActivity.class, "payment", null, false},
                {"studentQuery", StudentQueryActivity.class, "studentMessaging", "studentMessaging", true},
                {"staffCircular", StaffCircularActivity.class, "circular", "circular", true},
                {"liveClass", UserLiveClassActivity.class, "liveClass", "liveClass", true},
                {"studyMaterial", UserStudyMaterialsActivity.class, "studyMaterial", "studyMaterial", true},
                {"studentMessaging", UserQueryActivity.class, "studentMessaging", "studentMessaging", true},
                {"studentCircular", UserCircularActivity.class, "circular", "circular", true},
                {"dynamicContent", UserDynamicContentActivity.class, "dynamicContent", null, true},
                {"staffAttendance", CalendarStaffActivity.class, "staffAttendance", null, false},
        };
        for (Object[] c : cases) {
            String activity = (String) c[0];
            // Each row gets a distinct key, such as "paymentKey", so a wrong slot or a wrong extra
            // shows up as a mismatch.
            String key = activity + "Key";
            // The counter is read per row because some rows share one. studentQuery and
            // studentMessaging both count in "studentMessaging", so once the studentQuery row has
            // raised it to 1, the studentMessaging row expects 2. The two circular kinds share
            // "circular" in the same way.
            int before = localDB.getNewData((String) c[2]);
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            receive(activity, key, "Title of " + activity, "Body of " + activity);

            // Each assertion message is the activity value, so a failure names its row.
            assertEquals(activity, before + 1, localDB.getNewData((String) c[2]));
            if (c[3] != null) assertEquals(activity, key, localDB.getString((String) c[3]));
            Intent opened = tap();
            assertEquals(activity, ((Class<?>) c[1]).getName(), opened.getComponent().getClassName());
            // Rows marked false expect no key extra at all. dynamicContent passes its key in the
            // intent even though it fills no key slot.
            assertEquals(activity, (Boolean) c[4] ? key : null, opened.getStringExtra("key"));
        }
    }

    @Test
    public void tappingTheStaffCircularNotificationHighlightsThatCircularInTheStaffList() throws Exception {
        receive("staffCircular", "sc1", "Staff meeting", "Friday at 4 pm in the hall");
        assertEquals("sc1", localDB.getString("circular"));

        // The intent from tap() starts the staff list, as the notification would.
        Robolectric.buildActivity(StaffCircularActivity.class, tap()).setup();
        TestData.idle();

        // The screen took the key it highlights and marked the circulars seen.
        assertNull(localDB.getString("circular"));
        assertEquals(0, localDB.getNewData("circular"));
    }

    @Test
    public void aSecondMessageOfTheSameKindOpensWithItsOwnKey() throws Exception {
        receive("dynamicContent", "cat1", "Tips", "Exam tips");
        receive("dynamicContent", "cat2", "News", "School news");

        // Both messages count. The last notification carries cat2, so each message's intent holds
        // its own key rather than the first message's.
        assertEquals(2, localDB.getNewData("dynamicContent"));
        assertEquals("cat2", tap().getStringExtra("key"));
    }

    @Test
    public void aMessageWithoutActivityIsIgnoredAndATokenIsTaken() {
        // Both services are declared for the messaging action.
        List<String> services = new ArrayList<>();
        // The query is limited to this app's package and returns the services declared for the
        // messaging action.
        for (ResolveInfo r : app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0)) {
            services.add(r.serviceInfo.name);
        }
        assertTrue(services.contains(MyFirebaseMessagingService.class.getName()));
        assertTrue(services.contains(MyFirebaseInstanceIDService.class.getName()));

        receive(null, "k", "Hello", "A message without an activity");

        // Without an activity, no notification is posted and no homework key is stored.
        assertTrue(notifications().isEmpty());
        assertNull(localDB.getString("homework"));
        // No assertion follows, so the test passes as long as onNewToken returns without throwing.
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onNewToken("token-1");
    }
}
