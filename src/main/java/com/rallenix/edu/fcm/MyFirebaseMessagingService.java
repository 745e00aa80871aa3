/*
 * Turns incoming Firebase data messages into notifications that open the matching screen when
 * tapped. onMessageReceived reads the "activity" field to choose a target activity and flags new
 * data of that kind in LocalDB. For most kinds it also saves the message key there and in the
 * intent, then calls showNotification with a fixed code. showNotification builds the notification
 * on the "edu" channel, creating that channel on Android O and later, and posts it with the code
 * as both request code and notification id, so a newer message with the same code replaces the
 * older one. Unknown or missing activity values are only logged.
 */
package com.rallenix.edu.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.rallenix.edu.R;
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
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    // code
    private static final int CODE_STUDENT_ATTENDANCE = 100;
    /**
     * Like CODE_STUDENT_ATTENDANCE above, each code serves as both the PendingIntent request code
     * and the notification id in showNotification, so kinds sharing a code share one tray slot.
     */
    private static final int CODE_PAYMENT = 200;
    private static final int CODE_SCORE = 300;
    private static final int CODE_MESSAGE = 400;
    private static final int CODE_STUDY_MATERIAL = 500;
    private static final int CODE_LIVE_CLASS = 501;
    private static final int CODE_HOMEWORK = 600;
    private static final int CODE_DYNAMIC_CONTENT = 610;
    private static final int CODE_STAFF_CIRCULAR = 601;
    private static final int CODE_STAFF_MESSAGING = 602;
    private static final int CODE_CIRCULAR = 700;
    private static final int CODE_STAFF_ATTENDANCE = 603;
    private static final int CODE_STUDENT_MESSAGING = 800;
    private static final int CODE_CAREER = 900;

    // bundle
    private static final String NOTIFICATION_KEY = "key";
    private static final String NOTIFICATION_KEY_TITLE = "title";
    private static final String NOTIFICATION_KEY_DESCRIPTION = "description";
    private static final String NOTIFICATION_KEY_AMOUNT = "amount";
    private static final String NOTIFICATION_KEY_STATUS = "status";
    private static final String NOTIFICATION_KEY_STUDENT_ID = "studentid";
    private static final String NOTIFICATION_KEY_TYPE = "type";

    // string
    private static final String VALUE_PAYMENT = "payment";
    private static final String VALUE_CLASSUPDATE = "classupdate";
    private static final String VALUE_MESSAGE = "message";
    private static final String VALUE_SCORE = "score";
    private static final String VALUE_ATTENDANCE = "attendance";
    private static final String VALUE_BULLETIN = "bulletin";

    /**
     * These are assigned at the start of each onMessageReceived call; showNotification reads
     * context, so it only works after that assignment.
     */
    private Context context;
    private Bundle bundle;
    /**
     * Obtained once when the service object is created and used to log each message's fields
     * before dispatch.
     */
    private FirebaseCrashlytics crashlytics=FirebaseCrashlytics.getInstance();
    private FirebaseAnalytics firebaseAnalytics;

    private LocalDB localDB;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        bundle = new Bundle();
        context = this;
        localDB = new LocalDB(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Map<String, String> data = remoteMessage.getData();

        MyUtils.logThis("Notification received notification data = " + data.toString());

        // A message without an activity falls to the default case below.
        String snapActivity = String.valueOf(data.get("activity"));

        String title = data.get("title");
        String description = data.get("description");
        String key = data.get("key");


        // Logs the fields as received; any absent field prints as "null".
        crashlytics.log("snap activity="+snapActivity+" , title="+title+" , description="+description+" , key="+key);
        bundle.putString("content_type",snapActivity);

        // Cases match exact, case-sensitive activity names.
        switch (snapActivity) {

            case "studentAttendance":
                // No key is sent or stored for attendance; only the new-data flag is set before
                // the calendar is offered.
                Intent attndanceIntent = new Intent(context, UserCalendarActivity.class);
                localDB.setNewData("studentAttendance");
                showNotification(title, description, title, description, CODE_STUDENT_ATTENDANCE, attndanceIntent);
                break;


            // Passing null as the long title and description skips the expanded text style, so
            // only the short title and description appear.
            case "payment":
                String studentId = data.get("studentid");
                String Status = data.get("status");
                String amount = data.get("amount");

                MyUtils.logThis("description = " + description);
                Intent paymentIntent = new Intent(context, UserFeeActivity.class);
                localDB.setNewData("payment");
                showNotification(title, description, null, null, CODE_PAYMENT, paymentIntent);
                break;

            case "homework":

                Intent studentDirectoryIntent = new Intent(context, UserHomeworkActivity.class);
                // The key goes both into the intent extra and into LocalDB under "homework"; the
                // collapsed view shows the fixed "New Homework" title and the expanded view the
                // sender's title.
                studentDirectoryIntent.putExtra("key", key);
                localDB.setNewData("homework");
                localDB.setString("homework",key);
                showNotification("New Homework", description, title, description, CODE_HOMEWORK, studentDirectoryIntent);
                break;

            // Shares code 800 and the "studentMessaging" LocalDB names with the studentMessaging
            // case, so a query notification and a messaging notification replace each other in the
            // tray.
            case "studentQuery":
                Intent studentQueryIntent = new Intent(context, StudentQueryActivity.class);
                studentQueryIntent.putExtra("key", key);
                localDB.setNewData("studentMessaging");
                localDB.setString("studentMessaging",key);
                showNotification("New Query", description, title, description, CODE_STUDENT_MESSAGING, studentQueryIntent);
                break;

            case "staffCircular":
                Intent superStaffCircularIntent = new Intent(context, StaffCircularActivity.class);
                superStaffCircularIntent.putExtra("key", key);
                // Stored under "circular", the name StaffCircularActivity reads.
                localDB.setNewData("circular");
                localDB.setString("circular",key);
                // Here the collapsed text is the title rather than the description; the
                // description appears only in the expanded view.
                showNotification("New Circular", title, title, description, CODE_STAFF_CIRCULAR, superStaffCircularIntent);
                break;

            case "liveClass":
                // Code 501 differs from study material's 500, so live class and material
                // notifications are shown separately.
                Intent liveClassIntent = new Intent(context, UserLiveClassActivity.class);
                liveClassIntent.putExtra("key", key);
                localDB.setNewData("liveClass");
                localDB.setString("liveClass",key);
                showNotification("Live Class", description, title, description, CODE_LIVE_CLASS, liveClassIntent);
                break;

            case "studyMaterial":
                Intent materialIntent = new Intent(context, UserStudyMaterialsActivity.class);
                materialIntent.putExtra("key", key);
                localDB.setNewData("studyMaterial");
                localDB.setString("studyMaterial",key);
                showNotification("New Study Material", description, title, description, CODE_STUDY_MATERIAL, materialIntent);
                break;

            case "studentMessaging":
                Intent messagingIntent = new Intent(context, UserQueryActivity.class);
                messagingIntent.putExtra("key", key);
                localDB.setNewData("studentMessaging");
                localDB.setString("studentMessaging",key);
                showNotification(title, description, title, description, CODE_STUDENT_MESSAGING, messagingIntent);
                break;

            case "studentCircular":
                Intent studentCircularIntent = new Intent(context, UserCircularActivity.class);
                studentCircularIntent.putExtra("key", key);
                localDB.setNewData("circular");
                localDB.setString("circular",key);
                // Writes the same "circular" LocalDB names as staffCircular but posts under code
                // 700 rather than 601, so the two circular notifications can both be shown.
                showNotification("New Circular", title, title, description, CODE_CIRCULAR, studentCircularIntent);
                break;

            case "dynamicContent":
                Intent contentIntent = new Intent(context, UserDynamicContentActivity.class);
                contentIntent.putExtra("key", key);
                // Only the new-data flag is stored here; the key travels only in the intent extra.
                localDB.setNewData("dynamicContent");
                showNotification("New Article", description, title, description, CODE_DYNAMIC_CONTENT, contentIntent);
                break;

            case "staffAttendance":
                // Like student attendance it carries no key, but it posts under its own code 603.
                Intent staffattndanceIntent = new Intent(context, CalendarStaffActivity.class);
                localDB.setNewData("staffAttendance");
                showNotification(title, description, title, description, CODE_STAFF_ATTENDANCE, staffattndanceIntent);
                break;

            default:
                MyUtils.logThis("MyFirebaseMessagingService => invalid notification");
                break;
        }


    }

    private void showNotification(String shortTitle, String shortDes, String longTitle, String longDes, int code, Intent intent) {
        // The "edu" channel id is given to the builder here as well; NotificationCompat ignores it
        // on versions before O.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext(), "edu");

        // Immutable, as Android 12 and later require; a later message of the same kind replaces the extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, code, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping the notification opens the intent and also dismisses the notification.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon);
        notificationBuilder.setContentTitle(shortTitle);
        notificationBuilder.setContentText(shortDes);
        // PRIORITY_MAX only affects display before Android O; from O on, the channel's
        // IMPORTANCE_DEFAULT governs.
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        //expanded text style only when both long title and long description are given
        if (longTitle != null && longDes != null) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(longTitle);
            bigTextStyle.bigText(longDes);

            notificationBuilder.setStyle(bigTextStyle);
        }
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        // ========== NOTIFICATION CHANNEL CREATION CODE START ==========

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel androidChannel = new NotificationChannel("edu",
                    "edu", NotificationManager.IMPORTANCE_DEFAULT);
            // Runs for every notification; creating a channel whose id already exists leaves its
            // importance unchanged.
            mNotificationManager.createNotificationChannel(androidChannel);
            notificationBuilder.setChannelId("edu");
        }

        // ========= NOTIFICATION CHANNEL CREATION CODE END =========

        mNotificationManager.notify(/* id= */ code, notificationBuilder.build());

    }

}
