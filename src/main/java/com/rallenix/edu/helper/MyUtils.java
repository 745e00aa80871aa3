/*
 * Static helpers shared by the screens: date and time conversion, dialogs and progress,
 * connectivity checks, action logs, Glide image loading, file names, MIME types, permissions,
 * Cloud Storage upload and the two navigation drawers. Dates and times go through SimpleDateFormat
 * in English and the device zone, and day arithmetic works on local day numbers counted from 1 Jan
 * 1970. The dialog and image helpers first check that an Activity context is not finishing or
 * destroyed. The drawers map a menu item id to a screen class, with logout, about and dashboard
 * handled apart, and renderDrawerUI hides staff items by permission flags.
 */
package com.rallenix.edu.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.rallenix.edu.R;
import com.rallenix.edu.activity.AddStaffMessageActivity;
import com.rallenix.edu.activity.AdmissionActivity;
import com.rallenix.edu.activity.AdmissionEnquiryActivity;
import com.rallenix.edu.activity.CalendarStaffActivity;
import com.rallenix.edu.activity.CenterProfileActivity;
import com.rallenix.edu.activity.LanguageActivity;
import com.rallenix.edu.activity.LiveClassActivity;
import com.rallenix.edu.activity.LogsActivity;
import com.rallenix.edu.activity.ManageStudentsActivity;
import com.rallenix.edu.activity.OutActivity;
import com.rallenix.edu.activity.SearchStudentActivity;
import com.rallenix.edu.activity.StaffAttendanceActivity;
import com.rallenix.edu.activity.StaffCircularActivity;
import com.rallenix.edu.activity.StaffDashboardActivity;
import com.rallenix.edu.activity.StaffHomeworkListActivity;
import com.rallenix.edu.activity.StaffListActivity;
import com.rallenix.edu.activity.StaffListLeaveActivity;
import com.rallenix.edu.activity.StaffTransportActivity;
import com.rallenix.edu.activity.StudentAttendanceActivity;
import com.rallenix.edu.activity.StudentCircularActivity;
import com.rallenix.edu.activity.StudentListActivity;
import com.rallenix.edu.activity.StudentMessageActivity;
import com.rallenix.edu.activity.StudentQueryActivity;
import com.rallenix.edu.activity.StudentSelectFeeActivity;
import com.rallenix.edu.activity.StudyMaterialsActivity;
import com.rallenix.edu.activity.UserCalendarActivity;
import com.rallenix.edu.activity.UserCircularActivity;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.activity.UserEventListActivity;
import com.rallenix.edu.activity.UserExamListActivity;
import com.rallenix.edu.activity.UserFeeActivity;
import com.rallenix.edu.activity.UserFeedbackActivity;
import com.rallenix.edu.activity.UserHomeworkActivity;
import com.rallenix.edu.activity.UserLiveClassActivity;
import com.rallenix.edu.activity.UserQueryActivity;
import com.rallenix.edu.activity.UserResultActivity;
import com.rallenix.edu.activity.UserStudentProfileActivity;
import com.rallenix.edu.activity.UserStudyMaterialsActivity;
import com.rallenix.edu.activity.UserSyllabusActivity;
import com.rallenix.edu.activity.UserTimetableActivity;
import com.rallenix.edu.activity.UserTransportActivity;
import com.rallenix.edu.activity.WebViewActivity;
import com.rallenix.edu.model.AuthorizationModel;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Shared helpers of every screen. Dates and times are read and written in the device's time zone:
 * a date is its local midnight in ms, a time of day is that wall-clock time on 1 Jan 1970 in ms
 * (so getLongTime("HH:mm") and get24Time(long) undo each other).
 */
public class MyUtils {
    private static final String TAG = "edu";
    /**
     * One day in ms: 24 × 60 × 60 × 1000 = 86,400,000; localDay divides by it.
     */
    private static final long DAY = 86400000L;
    private static final String ABOUT_URL = "https://www.edu-app.example";
    /**
     * Request codes passed to requestPermissions; the answer reaches the activity's
     * onRequestPermissionsResult with 101 for storage and 102 for camera.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 101;
    private static final int REQUEST_CAMERA_PERMISSION = 102;

    /**
     * Five colour ints in ARGB form, valid indexes 0 to 4.
     */
    public static final int[] CUSTOM_COLORS = {
            0xFF1565C0, 0xFFFF8F00, 0xFF43A047, 0xFFE53935, 0xFF8E24AA
    };

    /**
     * Twenty colour ints in ARGB form, valid indexes 0 to 19.
     */
    public static final int[] MATERIAL_COLORS = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5,
            0xFF2196F3, 0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50,
            0xFF8BC34A, 0xFFCDDC39, 0xFFFFEB3B, 0xFFFFC107, 0xFFFF9800,
            0xFFFF5722, 0xFF795548, 0xFF9E9E9E, 0xFF607D8B, 0xFF212121
    };

    public static void logThis(String message) {
        // String.valueOf turns a null message into the text "null", so Log never receives null.
        Log.d(TAG, String.valueOf(message));
    }

    // ---- dates and times

    private static String format(String pattern, long time) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; the English locale
        // keeps month names and AM/PM the same in every device language, matching parse.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(time));
    }

    private static long parse(String pattern, String text) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        // Strict parsing: "31-2-2020" fails instead of rolling over into March.
        dateFormat.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = dateFormat.parse(text, position);
        // The parse must consume all of the text: "5-3-2020x" stops early and gives -1, as does
        // text it cannot read at all.
        return date != null && position.getIndex() == text.length() ? date.getTime() : -1;
    }

    public static String getFormattedDate(long date) {
        // For the local midnight of 5 March 2020 this gives "5 Mar 2020"; getSimpleDate gives
        // "5-3-2020".
        return format("d MMM yyyy", date);
    }

    public static String getSimpleDate(long date) {
        return format("d-M-yyyy", date);
    }

    /**
     * Local midnight of a date written by getSimpleDate (or a date picker: "5-3-2020") or by
     * getFormattedDate ("5 Mar 2020"); 0 for any other text.
     */
    public static long getLongDate(String date) {
        if (date == null) return 0;
        String text = date.trim();
        // The numeric form is tried first; "5 Mar 2020" fails it and falls through to the
        // month-name form.
        long time = parse("d-M-yyyy", text);
        if (time == -1) time = parse("d MMM yyyy", text);
        return time == -1 ? 0 : time;
    }

    public static String get24Time(long time) {
        return format("HH:mm", time);
    }

    /**
     * Parses onto 1 Jan 1970 in the device zone: in UTC, "14:05" gives 14 × 3,600,000 + 5 × 60,000
     * = 50,700,000. Null, or text the strict parse rejects such as "25:00", gives 0.
     */
    public static long getLongTime(String time) {
        if (time == null) return 0;
        long value = parse("HH:mm", time.trim());
        return value == -1 ? 0 : value;
    }

    /**
     * Uses the same h:mm a pattern as getFormattedTime: 50,700,000 in UTC gives "2:05 PM".
     */
    public static String get12Time(long time) {
        return format("h:mm a", time);
    }

    public static String getFormattedTime(long time) {
        return format("h:mm a", time);
    }

    /**
     * Local day number since 1 Jan 1970: the zone offset at that instant is added before dividing
     * by DAY. floorDiv keeps times before 1970 on negative days: in UTC, -1 ms gives day -1, where
     * plain division would give 0.
     */
    private static long localDay(long time) {
        return Math.floorDiv(time + TimeZone.getDefault().getOffset(time), DAY);
    }

    /**
     * Calendar days from the day of start to the day of end: 0 on the same day.
     */
    public static long countDaysBetween(long start, long end) {
        // Counts calendar days, not 24-hour spans: 23:00 on one day to 01:00 on the next gives 1.
        // An end before the start gives a negative count.
        return localDay(end) - localDay(start);
    }

    /**
     * Sundays among the days countDaysBetween counts: from the day of start up to, not including,
     * the day of end.
     */
    public static long countSundaysBetween(long start, long end) {
        long sundays = 0;
        // Walks each local day number; the loop does not run when the end day is not after the
        // start day, giving 0.
        for (long day = localDay(start); day < localDay(end); day++) {
            // (day + 4) mod 7 is 0 on Sundays: day 3, which is 4 Jan 1970, gives 7 mod 7 = 0.
            if (Math.floorMod(day + 4, 7) == 0) sundays++;
        }
        return sundays;
    }

    public static boolean isSunday(long time) {
        // day 0, 1 Jan 1970, was a Thursday
        return Math.floorMod(localDay(time) + 4, 7) == 0;
    }

    public static boolean isValidEmail(String email) {
        // Null or empty is false; otherwise the whole text must match the platform email pattern,
        // not just a part of it.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // ---- dialogs, progress and connectivity

    private static boolean isFinishing(Context context) {
        // Only an Activity can be finishing; any other context, such as the application, counts as
        // live.
        return context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed());
    }

    public static void showProgress(Context context, ProgressDialog progressDialog) {
        // Skips when the dialog is already showing, so repeated calls do not stack, and when the
        // screen is ending, since a window cannot be shown on a finished activity.
        if (progressDialog != null && !progressDialog.isShowing() && !isFinishing(context)) {
            progressDialog.show();
        }
    }

    public static void hideProgress(Context context, ProgressDialog progressDialog) {
        if (progressDialog == null || !progressDialog.isShowing()) return;
        // dismiss can throw IllegalArgumentException when the dialog's window is already detached,
        // as when its activity is gone; the exception is logged and ignored.
        try {
            progressDialog.dismiss();
        } catch (IllegalArgumentException e) {
            logThis("progress dialog already detached: " + e.getMessage());
        }
    }

    /**
     * A message with an OK button; the callback (may be null) runs when OK is pressed, or at once
     * when the screen is already gone.
     */
    private static void alert(Context context, String title, String message, final GetUserCallback callback) {
        // A dialog needs a live Activity window; without one, the callback runs at once so the
        // caller's flow still goes on.
        if (!(context instanceof Activity) || isFinishing(context)) {
            if (callback != null) callback.done();
            return;
        }
        // Not cancelable, so Back or an outside tap cannot close it without the OK button that
        // runs the callback.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) callback.done();
                    }
                })
                .show();
    }

    /**
     * The four public dialog helpers all go through alert and differ only in title and callback;
     * this one has no callback.
     */
    public static void showSimpleDialog(Context context, String title, String message) {
        alert(context, title, message, null);
    }

    public static void showSimpleDialog(Context context, String title, String message, GetUserCallback callback) {
        alert(context, title, message, callback);
    }

    /**
     * Has no title.
     */
    public static void showDialog(Context context, String message, GetUserCallback callback) {
        alert(context, null, message, callback);
    }

    public static void notifyTask(Context context, String title, String message, GetUserCallback callback) {
        alert(context, title, message, callback);
    }

    /**
     * True when online. Offline, the write the caller issues next is only queued: the user is told
     * so with offlineMessage, the callback (may be null) runs at once, and false is returned.
     */
    public static boolean handleOfflineTask(Context context, String offlineMessage, GetUserCallback callback) {
        // Checks the network directly through the given context, so it answers even before the
        // receiver is registered, whereas the no-argument ConnectivityReceiver.isConnected()
        // answers true at that point.
        if (ConnectivityReceiver.isConnected(context)) return true;
        Toast.makeText(context, offlineMessage, Toast.LENGTH_LONG).show();
        if (callback != null) callback.done();
        return false;
    }

    /**
     * Tells the user whenever the connection is lost: one receiver per application, registered on
     * the application context, so calling it from every screen neither repeats nor leaks.
     */
    public static void internetStateListener(Context context) {
        ConnectivityReceiver.register(context);
    }

    // ---- logs

    public static void logAction(Context context, String action, String uid, String key, String description, String module) {
        Map<String, Object> log = new HashMap<>();
        log.put("action", action);
        log.put("uid", uid);
        log.put("key", key);
        log.put("description", description);
        log.put("module", module);
        // ServerValue.TIMESTAMP is a placeholder that the database replaces with its own clock at
        // write time, so entries share one time base whatever the device clocks say.
        log.put("date", ServerValue.TIMESTAMP);
        // push() adds a new child under logs with a generated key that sorts by creation time, so
        // existing entries are not overwritten.
        FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url))
                .child("center").child(new LocalDB(context).getCenter()).child("logs").push().setValue(log);
    }

    public static void logError(Context context, String action, String uid, String key, String message, String screen) {
        // Writes only to logcat at error level; unlike logAction, nothing reaches the database.
        Log.e(TAG, screen + ": " + action + " failed for uid=" + uid + " key=" + key + ": " + message);
    }

    // ---- images

    static boolean canLoadImage(Context context) {
        // Glide.with throws for a destroyed activity, so null contexts and ending screens are
        // refused before any load starts.
        return context != null && !isFinishing(context);
    }

    public static void loadThumbnailGlide(Context context, ImageView imageView, String url) {
        // A null view, an empty URL or an ending screen skips the load and leaves the view as it
        // is.
        if (imageView == null || TextUtils.isEmpty(url) || !canLoadImage(context)) return;
        Glide.with(context).load(url).into(imageView);
    }

    public static void loadStudentImageGlide(Context context, ImageView imageView, String url) {
        if (imageView == null || TextUtils.isEmpty(url) || !canLoadImage(context)) return;
        // centerCrop fills the view and trims the overflow.
        Glide.with(context).load(url).centerCrop().into(imageView);
    }

    public static void loadFullImage(Context context, ImageView imageView, String url) {
        if (imageView == null || TextUtils.isEmpty(url) || !canLoadImage(context)) return;
        // SIZE_ORIGINAL loads the image at its own size instead of scaling it to the view.
        Glide.with(context).load(url).override(Target.SIZE_ORIGINAL).into(imageView);
    }

    /**
     * Shows loading while the image loads; on failure shows retry, and a tap on it loads again.
     */
    public static void loadFullImageRetry(final Context context, final ImageView imageView, final String url,
                                          final ImageView loading, final ImageView retry) {
        if (imageView == null || !canLoadImage(context)) return;
        // Retry is hidden first, so each call, including one started from a retry tap, begins with
        // a clean state.
        setVisibility(retry, View.GONE);
        // With no URL there is nothing to load, so the loading view is hidden and the image view
        // keeps what it had.
        if (TextUtils.isEmpty(url)) {
            setVisibility(loading, View.GONE);
            return;
        }
        setVisibility(loading, View.VISIBLE);
        Glide.with(context).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                setVisibility(loading, View.GONE);
                setVisibility(retry, View.VISIBLE);
                // The retry tap calls this method again with the same arguments, which hides retry
                // and shows loading for the new attempt.
                if (retry != null) retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadFullImageRetry(context, imageView, url, loading, retry);
                    }
                });
                // Returning false lets Glide carry on with its own failure handling on the target.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                setVisibility(loading, View.GONE);
                // Returning false lets Glide still set the image into the view.
                return false;
            }
        }).into(imageView);
    }

    private static void setVisibility(View view, int visibility) {
        // Null views are skipped, so the loading and retry views are optional.
        if (view != null) view.setVisibility(visibility);
    }

    // ---- files and permissions

    /**
     * The display name of a content Uri, else the decoded last path segment of the URL without
     * its folders (storage URLs encode them in the segment as %2F); null when there is none.
     */
    public static String getFileName(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // try-with-resources closes the cursor; a null cursor or an empty result falls through
            // to the path segment.
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
            } catch (RuntimeException e) {
                logThis("getFileName: " + e.getMessage());
            }
        }
        // getLastPathSegment is decoded, so "images%2Fa.jpg" comes back as "images/a.jpg", and the
        // text after the last '/' is "a.jpg"; with no '/', lastIndexOf gives -1 and the whole
        // segment is kept.
        String segment = uri.getLastPathSegment();
        if (segment == null) return null;
        return segment.substring(segment.lastIndexOf('/') + 1);
    }

    public static String getMimeType(String url) {
        // An empty extension, as for a URL without one, returns null below.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (TextUtils.isEmpty(extension)) return null;
        // The map is keyed by lower-case extensions: "photo.JPG" gives "jpg" and so "image/jpeg";
        // an unknown extension gives null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * Downloads go through DownloadManager to the public Downloads folder, which needs no
     * permission from Android 10 (API 29) on; before that it needs WRITE_EXTERNAL_STORAGE.
     */
    public static boolean hasStoragePermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStoragePermission(Context context) {
        // Asks only when permission is not yet granted and only from an Activity; otherwise
        // nothing happens.
        if (!hasStoragePermission(context) && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        }
    }

    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermission(Context context) {
        // Unlike requestStoragePermission there is no check first; a non-Activity context asks
        // nothing.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    /**
     * A content Uri (through the app's FileProvider) of the file fileName in the cache's images/
     * folder, for a camera app to write into.
     */
    public static Uri getCacheImagePath(Context context, String fileName) {
        File folder = new File(context.getCacheDir(), "images");
        // mkdirs does no harm when the folder exists; the file itself is not created here, only
        // its Uri.
        folder.mkdirs();
        // The authority is the package name plus ".provider"; it must match a declared
        // FileProvider whose paths cover cache/images, or getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(folder, fileName));
    }

    /**
     * Uploads an image of this device (a picked or taken one) to Cloud Storage at path; the task
     * gives its download URL, which other devices can load and the database keeps.
     */
    public static Task<Uri> uploadImage(String path, Uri image) {
        // path is relative to the root of the default storage bucket.
        final StorageReference refImage = FirebaseStorage.getInstance().getReference().child(path);
        return refImage.putFile(image).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                // A failed upload rethrows its own exception, so the returned task fails with that
                // cause and no download URL is requested.
                if (!task.isSuccessful())
                    throw task.getException();
                return refImage.getDownloadUrl();
            }
        });
    }

    // ---- navigation drawers

    private static void open(Context context, Class<?> screen, int flags) {
        Intent intent = new Intent(context, screen);
        // Flags of 0 add none, giving a plain launch on top of the current screen.
        intent.addFlags(flags);
        context.startActivity(intent);
    }

    private static void logout(Context context, FirebaseAuth firebaseAuth) {
        // Signs out first, so the OutActivity opened next starts with no user.
        firebaseAuth.signOut();
        // CLEAR_TASK with NEW_TASK drops every screen of the task, so Back cannot reach the
        // signed-in screens.
        open(context, OutActivity.class,
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    private static void openAbout(Context context) {
        Intent intent = new Intent(context, WebViewActivity.class);
        // WebViewActivity reads this same "URL" extra.
        intent.putExtra("URL", ABOUT_URL);
        context.startActivity(intent);
    }

    /**
     * Opens the latest admission enquiry (push keys sort by time), or says there is none.
     */
    private static void openLatestAdmission(final Context context) {
        // orderByKey with limitToLast(1) returns at most one enquiry, the one with the greatest
        // key.
        FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url))
                .child("center").child(new LocalDB(context).getCenter()).child("student").child("admissions")
                .orderByKey().limitToLast(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot enquiry : dataSnapshot.getChildren()) {
                            Intent intent = new Intent(context, AdmissionEnquiryActivity.class);
                            intent.putExtra("key", enquiry.getKey());
                            context.startActivity(intent);
                            // Opens the single child; when there is none, the loop body never runs
                            // and control falls through to the toast.
                            return;
                        }
                        Toast.makeText(context, R.string.nothing_to_show, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Lists only the items that open with a plain launch; any other id maps to null.
     */
    private static Class<?> staffScreen(int itemId) {
        if (itemId == R.id.nav_students) return StudentListActivity.class;
        if (itemId == R.id.nav_student_attendance) return StudentAttendanceActivity.class;
        if (itemId == R.id.nav_fee) return StudentSelectFeeActivity.class;
        if (itemId == R.id.nav_student_circular) return StudentCircularActivity.class;
        if (itemId == R.id.nav_staff_circular) return StaffCircularActivity.class;
        if (itemId == R.id.nav_study_materials) return StudyMaterialsActivity.class;
        if (itemId == R.id.nav_homework) return StaffHomeworkListActivity.class;
        if (itemId == R.id.nav_live_class) return LiveClassActivity.class;
        if (itemId == R.id.nav_student_message) return StudentMessageActivity.class;
        if (itemId == R.id.nav_student_query) return StudentQueryActivity.class;
        if (itemId == R.id.nav_staff) return StaffListActivity.class;
        if (itemId == R.id.nav_staff_attendance) return StaffAttendanceActivity.class;
        if (itemId == R.id.nav_my_attendance) return CalendarStaffActivity.class;
        if (itemId == R.id.nav_staff_message) return AddStaffMessageActivity.class;
        if (itemId == R.id.nav_staff_leave) return StaffListLeaveActivity.class;
        if (itemId == R.id.nav_transport) return StaffTransportActivity.class;
        if (itemId == R.id.nav_logs) return LogsActivity.class;
        if (itemId == R.id.nav_change_language) return LanguageActivity.class;
        return null;
    }

    /**
     * Opens the staff screen of a staff drawer item (res/menu/activity_staff_drawer.xml). Ids not
     * in that menu, such as the "my students" submenu's 0..n-1, and the screen already shown, do
     * nothing.
     */
    public static void navigate(int itemId, Context context, FirebaseAnalytics firebaseAnalytics, Toolbar toolbar, FirebaseAuth firebaseAuth) {
        // Logout and about also log an analytics event when an instance is given; passing null
        // skips only the logging.
        if (itemId == R.id.nav_logout) {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "logout");
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
            }
            logout(context, firebaseAuth);
        } else if (itemId == R.id.nav_about) {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "click");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "About Us");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Like");
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
            openAbout(context);
        } else if (itemId == R.id.nav_admissions) {
            openLatestAdmission(context);
        } else if (itemId == R.id.nav_dashboard) {
            // CLEAR_TOP closes the screens above an existing dashboard in the back stack.
            open(context, StaffDashboardActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            Class<?> screen = staffScreen(itemId);
            // Comparing with the caller's class makes a screen's own drawer item do nothing when
            // chosen there.
            if (screen != null && screen != context.getClass()) open(context, screen, 0);
        }
    }

    /**
     * Student counterpart of staffScreen; ids shared with the staff menu, such as nav_fee and
     * nav_homework, map to the student screens here.
     */
    private static Class<?> studentScreen(int itemId) {
        if (itemId == R.id.nav_center_profile) return CenterProfileActivity.class;
        if (itemId == R.id.nav_circular) return UserCircularActivity.class;
        if (itemId == R.id.nav_calendar) return UserCalendarActivity.class;
        if (itemId == R.id.nav_study_materials) return UserStudyMaterialsActivity.class;
        if (itemId == R.id.nav_exams) return UserExamListActivity.class;
        if (itemId == R.id.nav_homework) return UserHomeworkActivity.class;
        if (itemId == R.id.nav_live_class) return UserLiveClassActivity.class;
        if (itemId == R.id.nav_fee) return UserFeeActivity.class;
        if (itemId == R.id.nav_result) return UserResultActivity.class;
        if (itemId == R.id.nav_query) return UserQueryActivity.class;
        if (itemId == R.id.nav_transport) return UserTransportActivity.class;
        if (itemId == R.id.nav_syllabus) return UserSyllabusActivity.class;
        if (itemId == R.id.nav_events) return UserEventListActivity.class;
        if (itemId == R.id.nav_timetable) return UserTimetableActivity.class;
        if (itemId == R.id.nav_feedback) return UserFeedbackActivity.class;
        if (itemId == R.id.nav_profile) return UserStudentProfileActivity.class;
        if (itemId == R.id.nav_manage_students) return ManageStudentsActivity.class;
        if (itemId == R.id.nav_add_student) return SearchStudentActivity.class;
        if (itemId == R.id.nav_admission) return AdmissionActivity.class;
        if (itemId == R.id.nav_change_language) return LanguageActivity.class;
        return null;
    }

    /**
     * Opens the student screen of a student drawer item (res/menu/activity_user_drawer.xml); other
     * ids, and the screen already shown, do nothing.
     */
    public static void navigateStudent(int itemId, Context context, Toolbar toolbar, FirebaseAuth firebaseAuth) {
        if (itemId == R.id.nav_logout) {
            logout(context, firebaseAuth);
        } else if (itemId == R.id.nav_about) {
            openAbout(context);
        } else if (itemId == R.id.nav_dashboard) {
            open(context, UserDashboardActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            Class<?> screen = studentScreen(itemId);
            if (screen != null && screen != context.getClass()) open(context, screen, 0);
        }
    }

    private static void show(Menu menu, int itemId, boolean visible) {
        // findItem gives null for an id that is not in this menu, and that item is then skipped.
        MenuItem item = menu.findItem(itemId);
        if (item != null) item.setVisible(visible);
    }

    /**
     * Shows each permission-gated staff drawer item when the staff member may read or write it
     * (admin: all), and hides it otherwise. Items no flag gates (dashboard, circulars, my
     * attendance, language, about, logout) stay as inflated.
     */
    public static void renderDrawerUI(Menu navMenu, AuthorizationModel auth) {
        // Worked case: a non-admin with only R_fee set sees the fee item, and every other gated
        // item is hidden.
        boolean admin = auth.isAdmin();
        show(navMenu, R.id.nav_students, admin || auth.isR_student() || auth.isW_student());
        show(navMenu, R.id.nav_student_attendance, admin || auth.isR_attendance() || auth.isW_attendance());
        show(navMenu, R.id.nav_fee, admin || auth.isR_fee() || auth.isW_fee());
        show(navMenu, R.id.nav_study_materials, admin || auth.isR_study_materials() || auth.isW_study_materials());
        show(navMenu, R.id.nav_homework, admin || auth.isR_homework() || auth.isW_homework());
        show(navMenu, R.id.nav_live_class, admin || auth.isR_live_class() || auth.isW_live_class());
        // Messaging students needs write access, student queries need read or write, and logs need
        // read only.
        show(navMenu, R.id.nav_student_message, admin || auth.isW_messaging());
        show(navMenu, R.id.nav_student_query, admin || auth.isR_messaging() || auth.isW_messaging());
        show(navMenu, R.id.nav_admissions, admin || auth.isR_admissions() || auth.isW_admissions());
        show(navMenu, R.id.nav_staff, admin || auth.isR_staff() || auth.isW_staff());
        show(navMenu, R.id.nav_staff_attendance, admin || auth.isR_staff_attendance() || auth.isW_staff_attendance());
        show(navMenu, R.id.nav_staff_message, admin || auth.isW_staff_messaging());
        show(navMenu, R.id.nav_staff_leave, admin || auth.isR_staff_leave() || auth.isW_staff_leave());
        show(navMenu, R.id.nav_transport, admin || auth.isR_transport() || auth.isW_transport());
        show(navMenu, R.id.nav_logs, admin || auth.isR_logs());
    }
}
