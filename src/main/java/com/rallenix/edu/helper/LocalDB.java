/*
 * Wraps one private SharedPreferences file named "data", opened in the constructor, in typed
 * getters and setters over fixed keys. Each setter opens an editor, writes one value and calls
 * apply(), so getters see the new value at once while the disk write runs in the background.
 * Free-form strings go under a "string" prefix. Per-activity unseen counters are keyed by the
 * current default student, and the center getters fall back to the center_code string resource
 * when nothing is stored. The ACTIVITY_ constants are the activity names passed to those counter
 * methods.
 */
package com.rallenix.edu.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.rallenix.edu.R;

public class LocalDB {
    private static final String SP_NAME = "data";
    private static final String CURRENT_CENTER = "currentCenter";
    private Context context;
    private SharedPreferences sp;

    private static final String DEFAULT_STUDENT = "defaultStudent";
    private static final String DEFAULT_STUDENT_CENTER = "defaultStudentCenter";
    private static final String CURRENT_STUDENT_NAME = "currentStudentName";
    private static final String FCM_TOKEN = "fcmToken";
    public static final String ACTIVITY_HOMEWORK = "homework";
    public static final String ACTIVITY_CIRCULAR = "circular";
    public static final String ACTIVITY_CAREER = "career";
    public static final String ACTIVITY_EVENTS = "events";
    public static final String ACTIVITY_DYNAMIC_CONTENT = "dynamicContent";
    public static final String ACTIVITY_LIVE_CLASS = "liveClass";
    public static final String ACTIVITY_STUDENT_MESSAGING = "studentMessaging";
    public static final String ACTIVITY_STUDENT_ATTENDANCE = "studentAttendance";
    public static final String ACTIVITY_STAFF_CIRCULAR = "staffCircular";
    public static final String ACTIVITY_STUDY_MATERIAL = "studyMaterial";
    public static final String ACTIVITY_STAFF_ATTENDANCE = "staffAttendance";
    public static final String ACTIVITY_PAYMENT = "payment";
    public static final String ACTIVITY_SCORE = "score";
    private static final String CURRENT_SCHOOL = "currentSchool";

    public LocalDB(Context context) {
        this.context = context;
        // MODE_PRIVATE is a static Context constant read through the instance. Every LocalDB built
        // in the same app reads and writes the same "data" file.
        sp = context.getSharedPreferences(SP_NAME, context.MODE_PRIVATE);
    }

    /**
     * This flag only ever turns on, since no method here clears "Rating". Once set, getRating
     * returns true from then on.
     */
    public void setRating() {
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("Rating", true);
        spe.apply();
    }

    public Boolean getRating() {
        return sp.getBoolean("Rating", false);
    }

    public void setIsStaffAccount() {
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("StaffAccount", true);
        spe.apply();
    }

    /**
     * Stores an explicit false rather than removing the key; getIsStaffAccount returns false
     * either way.
     */
    public void resetIsStaffAccount() {
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("StaffAccount", false);
        spe.apply();
    }

    public Boolean getIsStaffAccount() {
        return sp.getBoolean("StaffAccount", false);
    }

    public void setString(String key, String value) {
        SharedPreferences.Editor spe = sp.edit();
        // The "string" prefix keeps caller keys apart from the fixed keys. For example,
        // setString("open", v) is stored as "stringopen" and leaves the open counter untouched.
        spe.putString("string" + key, value);
        spe.apply();
    }

    public String getString(String key) {
        // Returns null when the key was never set or was removed.
        return sp.getString("string" + key, null);
    }

    public void removeString(String key) {
        SharedPreferences.Editor spe = sp.edit();
        spe.remove("string" + key);
        spe.apply();
    }

    /**
     * A missing counter reads as 0, so the first call stores 1, the next 2, and so on.
     */
    public void setOpen() {
        int val = sp.getInt("open", 0);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt("open", val + 1);
        spe.apply();
    }

    public int getOpen() {
        return sp.getInt("open", 0);
    }

    public void setCenter(String centerCode) {
        SharedPreferences.Editor spe = sp.edit();
        spe.putString(CURRENT_CENTER, centerCode);
        spe.apply();
    }

    public void setDefaultStudent(String studentKey) {
        SharedPreferences.Editor spe = sp.edit();
        spe.putString(DEFAULT_STUDENT, studentKey);
        spe.apply();
    }
    public Boolean getTempStudentView() {
        return sp.getBoolean("tempView", false);
    }
    public void setTempStudentView() {
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("tempView", true);
        spe.apply();
    }
    /**
     * Removes the key instead of writing false; getTempStudentView's default makes both read as
     * false.
     */
    public void removeTempStudentView() {
        SharedPreferences.Editor spe = sp.edit();
        spe.remove("tempView");
        spe.apply();
    }
    public String getDefaultStudent() {
        return sp.getString(DEFAULT_STUDENT, null);
    }
    public void removeDefaultStudent() {
        SharedPreferences.Editor spe = sp.edit();
        spe.remove(DEFAULT_STUDENT);
        spe.apply();
    }
    public void setDefaultStudentCenter(String centerCode) {
        SharedPreferences.Editor spe = sp.edit();
        spe.putString(DEFAULT_STUDENT_CENTER, centerCode);
        spe.apply();
    }
    //to get the code of default student's center
    public String getDefaultStudentCenter() {
        // With no stored value, returns the center_code resource from the constructor's Context,
        // the same fallback getCenter uses.
        return sp.getString(DEFAULT_STUDENT_CENTER,context.getString(R.string.center_code));
    }
    public void removeDefaultStudentCenter() {
        SharedPreferences.Editor spe = sp.edit();
        spe.remove(DEFAULT_STUDENT_CENTER);
        spe.apply();
    }
    public void setCurrentStudentName(String name) {
        SharedPreferences.Editor spe = sp.edit();
        spe.putString(CURRENT_STUDENT_NAME, name);
        spe.apply();
    }
    public String getCurrentStudentName() {
        return sp.getString(CURRENT_STUDENT_NAME, null);
    }
    public void setFcmToken(String token) {
        SharedPreferences.Editor spe = sp.edit();
        spe.putString(FCM_TOKEN, token);
        spe.apply();
    }
    public String getFcmToken() {
        // Returns "" rather than null when no token was stored, so callers test for an empty
        // string.
        return sp.getString(FCM_TOKEN, "");
    }

    /**
     * True only after setStoragePermission has run. No method here writes false back, and the same
     * pattern holds for the camera and audio flags.
     */
    public Boolean hasRevokedStoragePermissionPermanently() {
        return sp.getBoolean("android.permission.WRITE_EXTERNAL_STORAGE", false);
    }

    public void setStoragePermission() {
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("android.permission.WRITE_EXTERNAL_STORAGE", true);
        spe.apply();
    }

    public Boolean hasRevokedCameraPermissionPermanently() {
        return sp.getBoolean("android.permission.CAMERA", false);
    }

    public void setCameraPermission() {
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("android.permission.CAMERA", true);
        spe.apply();
    }

    public Boolean hasRevokedAudioPermissionPermanently() {
        return sp.getBoolean("android.permission.RECORD_AUDIO", false);
    }

    public void setAudioPermission() {
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("android.permission.RECORD_AUDIO", true);
        spe.apply();
    }

    public void setResultView(String type) {
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("result_view", type);
        spe.apply();
    }

    /**
     * Empty string when no result view type has been set.
     */
    public String getResultView() {
        return sp.getString("result_view", "");
    }

    // per-student counter of unseen items for the given activity
    public void setNewData(String activity){
        SharedPreferences.Editor spe = sp.edit();
        // The counter key is the default student key joined directly to the activity name. With
        // student "S1" and ACTIVITY_HOMEWORK the key is "S1homework", and a stored 2 becomes 3.
        // With no default student the key is just "homework".
        String studentKey = sp.getString(DEFAULT_STUDENT,"");
        MyUtils.logThis("studentKey = "+studentKey+" , activity="+activity);
        int newData = sp.getInt(studentKey+activity,0)+1;
        spe.putInt(studentKey+activity,newData);
        spe.apply();
    }
    /**
     * Writes 0 under the same derived key instead of removing it. It must run while the same
     * default student is set, or it clears a different counter.
     */
    public void setNewDataSeen(String activity){
        SharedPreferences.Editor spe = sp.edit();
        String studentKey = sp.getString(DEFAULT_STUDENT, "");
        spe.putInt(studentKey + activity, 0);
        spe.apply();
    }
    public int getNewData(String activity){
        int countNewHomework;
        // The key is derived exactly as in setNewData. Switching the student with
        // setDefaultStudent therefore reads another student's counter, and 0 if none exists yet.
        String studentKey = sp.getString(DEFAULT_STUDENT,"");
        countNewHomework = sp.getInt(studentKey+activity,0);
        return countNewHomework;
    }

    public String getDefaultLanguage() {
        return sp.getString("language", "");
    }

    public void setDefaultLanguage(String type) {
        MyUtils.logThis("default language changed to "+type);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("language", type);
        spe.apply();
    }
    public String getACType() {
        return sp.getString("actype", "");
    }
    public void setACType(String type) {
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("actype", type);
        spe.apply();
    }

    public String getCenter() {
        // Falls back to the center_code string resource when no center has been set or after
        // removeCenter.
        return sp.getString(CURRENT_CENTER, context.getString(R.string.center_code));
    }

    public void setSubscription(String topicName) {
        SharedPreferences.Editor spe = sp.edit();
        // One flag per topic, stored as "subscription" plus the topic name, so topic "news"
        // becomes "subscriptionnews". No method here clears it.
        spe.putBoolean("subscription"+topicName, true);
        spe.apply();
    }

    public Boolean getSubscription(String topicName) {
        return sp.getBoolean("subscription"+topicName, false);
    }

    public void removeCenter() {
        SharedPreferences.Editor spe = sp.edit();
        // Once removed, getCenter returns the resource default rather than null.
        spe.remove(CURRENT_CENTER);
        spe.apply();
    }
}
