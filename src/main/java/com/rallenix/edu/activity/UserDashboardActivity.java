/*
 * Shows a signed-in user's dashboard for one student and that student's center, using Firebase
 * Auth and a chain of Realtime Database reads. The auth listener registered in onStart calls
 * readUser once. readUser settles the default student and center in LocalDB. readCenterInfo,
 * readStudentInfo and readDynamicCategories then build their database paths from those stored
 * defaults, so they must run after it. Their results fill the header, the center contact buttons,
 * the extra cards and a list of category rows, and the fixed tiles open other screens. Fields such
 * as firebaseUser, centerInfo, retry and the progress dialog are shared across these callbacks,
 * which Firebase delivers on the main thread.
 */
package com.rallenix.edu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.CenterInfoModel;
import com.rallenix.edu.model.StudentShortModel;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

/*
    User Dashboard activity will be used for displaying various learning materials to
    the students based on their user account.
    User has to add at least one student to access the dashboard.
    Each student is associated with one center
 */
public class UserDashboardActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Taken from the system service in init and used only to inflate one row per dynamic category.
     */
    private LayoutInflater inflater;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    /**
     * Points at this activity, set in init. Intents, dialogs, toasts and Glide loads all use it,
     * so it must be assigned before any of them run.
     */
    private Context context;
    /**
     * Holds the state that outlives the activity: the default student and center keys, the topics
     * already subscribed, the open counter, the rating flag and the temporary student view flag.
     */
    private LocalDB localDB;
    /**
     * Makes readUser run only on the first callback that reports a signed-in user. The auth
     * listener fires again each time onStart re-registers it, and without this flag every return
     * to the screen would repeat the whole load chain.
     */
    private Boolean authFlag = false;
    private ImageView imageViewStudent, imageViewLiveMjrp, imageViewShare;

    /**
     * Fixed dashboard tiles. setOnClickListeners wires each to a screen, except the three extra
     * cards, which readCenterInfo wires only when the center supplies text, image and URL for
     * them.
     */
    private CardView cardViewCenterProfile, cardViewAnnouncements, cardViewCalendar, cardViewStudyMaterials,
            cardViewExams, cardViewLiveClass, cardViewHomework, cardViewFee, cardViewResult, cardViewMessaging, cardViewTransport,
            cardViewSyllabus, cardViewEvents, cardViewTimetable, cardViewFeedback, cardViewExtra1, cardViewExtra2, cardViewExtra3;

    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Set by readCenterInfo and read later by the contact-button clicks and by checkAppStability.
     * Clicks therefore use whatever the center read last stored.
     */
    private CenterInfoModel centerInfo;

    private ImageButton imageButtonFacebook, imageButtonGoogle, imageButtonTwitter, imageButtonLinkedIn,
            imageButtonJD, imageButtonEmail, imageButtonWebsite, imageButtonCall;

    /**
     * Header fields. readStudentInfo fills the student ones and readCenterInfo fills the center
     * name and timing.
     */
    private TextView textViewName, textViewProgramme, textViewRollNumber, textViewId, textViewCenterName, textViewCenterTiming,
        textViewExtra1, textViewExtra2, textViewExtra3;

    private DrawerLayout drawer;
    private FirebaseUser firebaseUser;
    /**
     * The profile loaded by readStudentInfo. Its course and batch also become messaging topics.
     */
    private StudentShortModel student;
    private LinearLayout linearLayoutExtra, linearLayoutDynamicContent;
    /**
     * Collects breadcrumb logs naming the active center, student and user, written once readUser
     * has chosen them.
     */
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private ImageView imageViewExtra1, imageViewExtra2, imageViewExtra3;
    /**
     * Kept as a field so onPause can cancel the pending rating prompt with
     * removeCallbacksAndMessages(null).
     */
    private Handler appRatingHandler = new Handler();
    /**
     * Counts consecutive reads that found no student profile. applyStudentDeletion resets it to 0
     * after a successful removal.
     */
    private int retry = 0;
    /**
     * The reference and listener of the one continuous category listener are stored together so it
     * can be detached before a re-read and in onDestroy.
     */
    private DatabaseReference dynamicCategoriesReference;
    private ValueEventListener dynamicCategoriesListener;


    /**
     * Setup order matters: init binds the views and sets context and localDB, which the later
     * steps rely on. setupAuthStateListener only builds the listener; it is registered in onStart,
     * so no data loads before then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_dashboard2);
        init();
        setupAuthStateListener();
        setupNavigationDrawer();
        setOnClickListeners();
        MyUtils.internetStateListener(context);
    }

    /**
     * Detaches the category listener only when both pieces are set, then clears both fields. A
     * call with nothing registered just leaves them null.
     */
    private void removeDynamicCategoriesListener() {
        if (dynamicCategoriesReference != null && dynamicCategoriesListener != null) {
            dynamicCategoriesReference.removeEventListener(dynamicCategoriesListener);
        }
        dynamicCategoriesReference = null;
        dynamicCategoriesListener = null;
    }

    /**
     * Attaches a continuous listener on center/<default center>/dynamic/categories and rebuilds
     * the category rows on every change. The previous listener is removed first, because readUser
     * can run again after a student is removed, and a second listener would keep adding rows for
     * the old center. keepSynced keeps this node cached locally, so the last known categories are
     * available offline.
     */
    private void readDynamicCategories() {
        removeDynamicCategoriesListener();
        DatabaseReference databaseReferenceDynamicCategories = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url)).child("center")
                .child(localDB.getDefaultStudentCenter()).child("dynamic").child("categories");
        databaseReferenceDynamicCategories.keepSynced(true);
        dynamicCategoriesReference = databaseReferenceDynamicCategories;
        dynamicCategoriesListener = databaseReferenceDynamicCategories.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapContentCategory) {
                // Rows are rebuilt only when the node has children. With an empty or missing node
                // the rows already shown are left in place.
                if (snapContentCategory.hasChildren()) {
                    // Clearing before adding keeps one row per category across repeated change
                    // events, instead of appending duplicates.
                    linearLayoutDynamicContent.removeAllViews();
                    for (DataSnapshot item : snapContentCategory.getChildren()) {
                        // Captured by the click handler below, so each row opens the content
                        // screen for its own category key.
                        String key = item.getKey();
                        String name = item.child("name").getValue(String.class);
                        String description = item.child("description").getValue(String.class);
                        String image = item.child("image").getValue(String.class);
                        // Inflated without a parent and then added to the container at the end of
                        // the loop.
                        View row = inflater.inflate(R.layout.row_dynamic_content, null);
                        CardView cardViewContainer = row.findViewById(R.id.cardViewContainer);
                        ImageView imageViewImage = row.findViewById(R.id.imageViewImage);
                        TextView textViewName = row.findViewById(R.id.textViewName);
                        TextView textViewDescription = row.findViewById(R.id.textViewDescription);

                        textViewName.setText(name);
                        textViewDescription.setText(description);
                        MyUtils.loadFullImage(context, imageViewImage, image);

                        cardViewContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, UserDynamicContentActivity.class);
                                intent.putExtra("key", key);
                                startActivity(intent);
                            }
                        });

                        linearLayoutDynamicContent.addView(row);
                    }
                }

            }

            // A cancelled read leaves the category area as it was, with no message to the user.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Binds all views, prepares the loading dialog and counts this opening for the rating prompt.
     * Everything else in the activity uses the context, localDB, views and inflater set here.
     */
    private void init(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
        context = UserDashboardActivity.this;
        localDB = new LocalDB(this);

        // Back can cancel the dialog, but touching outside it cannot.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        MyUtils.logThis("dash init");
        // The dialog stays up from startup until the student profile loads or fails, the user signs
        // out, or the activity pauses.
        MyUtils.showProgress(context, progressDialog);

        imageViewStudent = findViewById(R.id.imageViewStudent);
        textViewName = findViewById(R.id.textViewName);
        textViewRollNumber = findViewById(R.id.textViewRollNumber);
        textViewId = findViewById(R.id.textViewId);
        textViewProgramme = findViewById(R.id.textViewProgramme);
        textViewCenterName = findViewById(R.id.textViewCenterName);
        textViewCenterTiming = findViewById(R.id.textViewCenterTiming);

        linearLayoutExtra = findViewById(R.id.linearLayoutExtra);
        linearLayoutDynamicContent = findViewById(R.id.linearLayoutDynamicContent);

        cardViewExtra1 = findViewById(R.id.cardViewExtra1);
        cardViewExtra2 = findViewById(R.id.cardViewExtra2);
        cardViewExtra3 = findViewById(R.id.cardViewExtra3);
        imageViewExtra1 = findViewById(R.id.imageViewExtra1);
        imageViewExtra2 = findViewById(R.id.imageViewExtra2);
        imageViewExtra3 = findViewById(R.id.imageViewExtra3);
        textViewExtra1 = findViewById(R.id.textViewExtra1);
        textViewExtra2 = findViewById(R.id.textViewExtra2);
        textViewExtra3 = findViewById(R.id.textViewExtra3);

        imageButtonFacebook = findViewById(R.id.imageButtonFacebook);
        imageButtonGoogle = findViewById(R.id.imageButtonGoogle);
        imageButtonTwitter = findViewById(R.id.imageButtonTwitter);
        imageButtonLinkedIn = findViewById(R.id.imageButtonLinkedIn);
        imageButtonJD = findViewById(R.id.imageButtonJD);
        imageButtonEmail = findViewById(R.id.imageButtonEmail);
        imageButtonWebsite = findViewById(R.id.imageButtonWebsite);
        imageButtonCall = findViewById(R.id.imageButtonCall);
        imageViewShare = findViewById(R.id.imageViewShare);

        cardViewCenterProfile = findViewById(R.id.cardViewCenterProfile);
        cardViewAnnouncements = findViewById(R.id.cardViewAnnouncements);
        cardViewCalendar = findViewById(R.id.cardViewCalendar);
        cardViewStudyMaterials = findViewById(R.id.cardViewStudyMaterials);
        cardViewExams = findViewById(R.id.cardViewExams);
        cardViewHomework = findViewById(R.id.cardViewHomework);
        cardViewLiveClass = findViewById(R.id.cardViewLiveClass);
        cardViewFee = findViewById(R.id.cardViewFee);
        cardViewResult = findViewById(R.id.cardViewResult);
        cardViewMessaging = findViewById(R.id.cardViewMessaging);
        cardViewTransport = findViewById(R.id.cardViewTransport);
        cardViewSyllabus = findViewById(R.id.cardViewSyllabus);
        cardViewEvents = findViewById(R.id.cardViewEvents);
        cardViewTimetable = findViewById(R.id.cardViewTimetable);
        cardViewFeedback = findViewById(R.id.cardViewFeedback);



        imageViewLiveMjrp = findViewById(R.id.imageViewLiveMjrp);

        // Needed before readDynamicCategories inflates any rows.
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Records this opening in localDB and reads the count back. Only when the count is a
        // multiple of 20 and no rating has been stored is the rating screen scheduled. For
        // example, a count of 40 gives 40 % 20 == 0 and schedules it, while 41 does not.
        localDB.setOpen();
        if (localDB.getOpen() % 20 == 0){
            if (!localDB.getRating()) {
                // The 5000 ms delay lets the dashboard show first. onPause removes this callback,
                // so leaving the screen within 5 seconds skips the prompt for this opening.
                appRatingHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, AppRatingActivity.class);
                        startActivity(intent);
                    }
                }, 5000);
            }
        }

    }

    /**
     * Builds the listener but does not register it; onStart adds it and onStop removes it. A null
     * user sends the app to OutActivity and ends this screen. A signed-in user triggers readUser
     * only on the first such callback, guarded by authFlag.
     */
    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    // The dialog is hidden before finishing so it is not left attached to an
                    // activity that is going away.
                    MyUtils.hideProgress(context, progressDialog);
                    Intent intent = new Intent(context, OutActivity.class);
                    // CLEAR_TOP removes any activities above an existing OutActivity in the task,
                    // and finish removes this screen as well.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // Stored in a field because readUser, handleFcmToken, the email button and
                    // applyStudentDeletion all read the uid, email or display name from it later.
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        if (!authFlag) {
                            authFlag = true;
                            MyUtils.logThis("uid = " + firebaseUser.getUid() + " email = " + firebaseUser.getEmail());
                            readUser();
                        }
                    }
                }
            }
        };
    }

    /**
     * Reads user/<uid> once and decides where the user goes. With no linked students, and outside
     * the temporary student view, the user is sent to SearchStudentActivity. Otherwise a student
     * and center are settled in LocalDB, topics are subscribed and the three dependent reads
     * start.
     */
    private void readUser() {
        DatabaseReference databaseReferenceUser = FirebaseDatabase.getInstance().getReferenceFromUrl(
                getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        databaseReferenceUser.keepSynced(true);
        databaseReferenceUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshotUser) {
                // The temporary student view flag lets the dashboard open even when this account
                // has no students of its own.
                if (!dataSnapshotUser.child("students").exists() && !
                        localDB.getTempStudentView()) {
                    MyUtils.logThis("no student is added");
                    Intent intent = new Intent(context, SearchStudentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    String centerKey = "";
                    String studentKey = "";

                    // Each child of students maps a student key to its center key. The loop
                    // overwrites both values on every pass, so the last child returned wins. For
                    // children {s1: c1, s2: c2}, the result is studentKey s2 and centerKey c2.
                    for (DataSnapshot dataSnapshotStudentKey : dataSnapshotUser.child("students").getChildren()) {
                        studentKey = dataSnapshotStudentKey.getKey();
                        centerKey = dataSnapshotStudentKey.getValue(String.class);
                    }
                    // Only empty defaults are filled. An existing choice in LocalDB is kept even
                    // when it differs from the last linked student found above.
                    if (localDB.getDefaultStudent() == null) {
                        localDB.setDefaultStudent(studentKey);
                    }
                    // Filled separately from the student, so a stored center is kept even when
                    // only the student default was empty.
                    if (localDB.getDefaultStudentCenter() == null) {
                        localDB.setDefaultStudentCenter(centerKey);
                    }

                    crashlytics.log("center " + localDB.getDefaultStudentCenter());
                    crashlytics.log("student " + localDB.getDefaultStudent() + " from " + localDB.getDefaultStudentCenter());
                    crashlytics.log("user " + firebaseUser.getUid() + " , " + firebaseUser.getEmail());

                    // The stored default student and center are checked, subscribed and recorded;
                    // a topic is recorded only when its subscription succeeded.
                    if (!localDB.getSubscription(localDB.getDefaultStudent()) && !localDB.getTempStudentView()) {
                        FirebaseMessaging.getInstance().subscribeToTopic(localDB.getDefaultStudent()).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    localDB.setSubscription(localDB.getDefaultStudent());
                                }
                            }
                        });
                    }

                    if (!localDB.getSubscription(localDB.getDefaultStudentCenter()) && !localDB.getTempStudentView()) {
                        FirebaseMessaging.getInstance().subscribeToTopic(localDB.getDefaultStudentCenter()).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    localDB.setSubscription(localDB.getDefaultStudentCenter());
                                }
                            }
                        });
                    }

                                    // All three reads take their paths from the LocalDB defaults
                                    // just settled, so they must follow the code above. They run
                                    // independently, and their callbacks can arrive in any order.
                                    readCenterInfo();
                                    readStudentInfo();
                                    readDynamicCategories();

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseErrorUser) {
                MyUtils.hideProgress(context, progressDialog);
                MyUtils.showSimpleDialog(context, "OOPS", databaseErrorUser.getMessage());
            }
        });
    }

    /**
     * Reads center/<center>/student/profile_short/<student> once. A missing profile goes through
     * the retry loop and finally applyStudentDeletion. An inactive student is sent to
     * ManageStudentsActivity. Any other student fills the header, subscribes course and batch
     * topics and registers the messaging token.
     */
    private void readStudentInfo() {
        DatabaseReference databaseReferenceUser = FirebaseDatabase.getInstance().getReferenceFromUrl(
                getString(R.string.database_url)).child("center")
                .child(localDB.getDefaultStudentCenter()).child("student")
                .child("profile_short").child(localDB.getDefaultStudent());
        databaseReferenceUser.keepSynced(true);
        databaseReferenceUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshotStudent) {
                MyUtils.logThis("student dataSnapshot="+dataSnapshotStudent);
                if (!dataSnapshotStudent.exists()) {
                    // The counter is a field, so a missing profile is re-read
                    // up to 9 more times at 1 second intervals, and the 10th miss removes the
                    // student. For example, misses 1 through 9 each schedule a retry, and miss 10
                    // comes about 9 seconds after the first. The count is reset once a student is
                    // removed, so the next student gets its own retries.
                    retry++;
                    if (retry < 10) {
                        // The no-argument Handler posts to the calling thread's looper. Because
                        // Firebase delivers this callback on the main thread, the retry runs there
                        // too.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.logThis("retry");
                                readStudentInfo();
                            }
                        }, 1000);
                    }else {
                        applyStudentDeletion();
                    }
                } else {
                    // Maps the snapshot onto StudentShortModel. The checks and header updates
                    // below all read from this field.
                    student = dataSnapshotStudent.getValue(StudentShortModel.class);
                    // The early return skips the header, the subscriptions, the token handling and
                    // the dialog dismissal, because this screen finishes right after starting
                    // ManageStudentsActivity.
                    if (!student.isActive()) {
                        Toast.makeText(context, student.getName() + " is not allowed to use the application. contact admin", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(context, ManageStudentsActivity.class);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    collapsingToolbarLayout.setTitle(student.getName());

                    // A transparent expanded title hides the name while the toolbar is expanded,
                    // so it appears only in the collapsed bar.
                    collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(R.color.transparent));

                    // Starts from the male icon and switches only when the gender string equals
                    // "Female" exactly. Any other value, including other casing, keeps the male
                    // icon.
                    imageViewStudent.setImageResource(R.drawable.ic_student_male);
                    if (student.getGender().equals("Female"))
                        imageViewStudent.setImageResource(R.drawable.ic_student_female);

                    // The photo is loaded only for a non-empty image value and only while the
                    // activity is not finishing, because a Glide load tied to a finishing activity
                    // would be started for a screen that is going away.
                    if (student.getImage() != null && !student.getImage().equals("") &&
                            !((Activity) context).isFinishing()) {
                        MyUtils.loadStudentImageGlide(context, imageViewStudent, student.getImage());
                    }

                    textViewName.setText(student.getName());
                    textViewRollNumber.setText(String.valueOf("Roll No : " + student.getRoll()));
                    textViewProgramme.setText(String.valueOf(student.getCourseName() + " - " + student.getBatchName()));
                    textViewId.setText(String.valueOf("ID : " + student.getId()));

                    MyUtils.logThis("course = " + student.getCourse() + " , " + student.getBatch());

                    // Course and batch topics follow the same rule as the student and center
                    // topics. A topic is skipped when it is already recorded or when the temporary
                    // view is active, and it is recorded only after a successful subscribe.
                    if (!localDB.getSubscription(student.getCourse()) && !
                            localDB.getTempStudentView()) {
                        FirebaseMessaging.getInstance().subscribeToTopic(student.getCourse()).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    localDB.setSubscription(student.getCourse());
                                }
                            }
                        });
                    }
                    if (!localDB.getSubscription(student.getBatch()) && !
                            localDB.getTempStudentView()) {
                        FirebaseMessaging.getInstance().subscribeToTopic(student.getBatch()).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    localDB.setSubscription(student.getBatch());
                                }
                            }
                        });
                    }

                    // Token registration links this device to the default student, so it is
                    // skipped when only viewing a student temporarily.
                    if (!localDB.getTempStudentView()) {
                        handleFcmToken();
                    }

                    // The loading dialog is dismissed once a profile is found or the read fails.
                    // During retries it stays visible, and onPause also hides it.
                    progressDialog.dismiss();
                }
            }

            // A failed profile read hides the loading dialog and shows the error. No retry is
            // scheduled in this case.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseErrorStudent) {
                MyUtils.hideProgress(context, progressDialog);
                MyUtils.showSimpleDialog(context, "OOPS", databaseErrorStudent.getMessage());
            }
        });
    }

    /**
     * Reads center/<center>/info once to fill the center name and timing, the contact buttons and
     * up to three extra cards, then runs the version check, which depends on the centerInfo set
     * here.
     */
    private void readCenterInfo() {
        DatabaseReference databaseReferenceCenter = FirebaseDatabase.getInstance().getReferenceFromUrl(
                getString(R.string.database_url)).child("center")
                .child(localDB.getDefaultStudentCenter()).child("info");
        databaseReferenceCenter.keepSynced(true);
        databaseReferenceCenter.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshotCenter) {
                centerInfo = dataSnapshotCenter.getValue(CenterInfoModel.class);
                textViewCenterName.setText(centerInfo.getName());
                // The timing line joins the timings resource, the formatted start time, " to " and
                // the formatted end time.
                textViewCenterTiming.setText(String.valueOf(
                        getResources().getString(R.string.timings) +
                                MyUtils.getFormattedTime(centerInfo.getStartTime()) + " to " +
                                MyUtils.getFormattedTime(centerInfo.getEndTime())));

                // The Facebook button is the only one explicitly set VISIBLE when its value is
                // present. The other buttons keep the visibility from the layout when present and
                // are set GONE when their value is empty.
                if (!TextUtils.isEmpty(centerInfo.getFacebook())){
                    imageButtonFacebook.setVisibility(View.VISIBLE);
                    // The handler reads centerInfo at click time rather than a copied string, so
                    // it uses the latest center info stored in the field.
                    imageButtonFacebook.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getFacebook());
                            startActivity(intent);
                        }
                    });
                }else{
                    imageButtonFacebook.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(centerInfo.getGoogle())){
                    imageButtonGoogle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getGoogle());
                            startActivity(intent);
                        }
                    });
                }else{
                    imageButtonGoogle.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(centerInfo.getTwitter())){
                    imageButtonTwitter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getTwitter());
                            startActivity(intent);
                        }
                    });
                }else{
                    imageButtonTwitter.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(centerInfo.getLinkedin())){
                    imageButtonLinkedIn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getLinkedin());
                            startActivity(intent);
                        }
                    });
                }else{
                    imageButtonLinkedIn.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(centerInfo.getJustdial())){
                    imageButtonJD.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getJustdial());
                            startActivity(intent);
                        }
                    });
                }else{
                    imageButtonJD.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(centerInfo.getEmail())){
                    imageButtonEmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // SENDTO with a bare mailto: URI limits handlers to email apps. The
                            // recipient goes in EXTRA_EMAIL, and the body uses the signed-in
                            // user's display name.
                            String[] TO = {centerInfo.getEmail()};
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:"));
                            intent.putExtra(Intent.EXTRA_EMAIL, TO);
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Greetings");
                            intent.putExtra(Intent.EXTRA_TEXT, "Hello from " + firebaseUser.getDisplayName());
                            // resolveActivity returns null when no app handles the intent, so the
                            // tap then does nothing instead of throwing ActivityNotFoundException.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                    });
                }else{
                    imageButtonEmail.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(centerInfo.getWebsite())){
                    imageButtonWebsite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getWebsite());
                            startActivity(intent);
                        }
                    });
                }else{
                    imageButtonWebsite.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(centerInfo.getContact())){
                    imageButtonCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_DIAL only opens the dialer with the number filled in. The
                            // user still places the call, so no call permission is needed.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + centerInfo.getContact()));
                            startActivity(intent);
                        }
                    });
                }else{
                    imageButtonCall.setVisibility(View.GONE);
                }

                // An extra card is shown only when its text, image and URL are all non-empty.
                // Showing any one card also makes the extra row visible.
                if (!TextUtils.isEmpty(centerInfo.getExtraText1()) && !
                                TextUtils.isEmpty(centerInfo.getExtraImage1()) &&
                        !TextUtils.isEmpty(centerInfo.getExtraUrl1())) {
                    MyUtils.loadFullImage(context, imageViewExtra1, centerInfo.getExtraImage1());
                    textViewExtra1.setText(centerInfo.getExtraText1());
                    cardViewExtra1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getExtraUrl1());
                            startActivity(intent);
                        }
                    });
                    cardViewExtra1.setVisibility(View.VISIBLE);
                    linearLayoutExtra.setVisibility(View.VISIBLE);
                }else{
                    // INVISIBLE rather than GONE keeps the card's space, so the remaining cards
                    // keep their positions in the row. The extra row itself is never hidden here.
                    cardViewExtra1.setVisibility(View.INVISIBLE);
                }

                if (!TextUtils.isEmpty(centerInfo.getExtraText2()) &&
                        !TextUtils.isEmpty(centerInfo.getExtraImage2()) && !
                        TextUtils.isEmpty(centerInfo.getExtraUrl2())) {
                    MyUtils.loadFullImage(context, imageViewExtra2, centerInfo.getExtraImage2());
                    textViewExtra2.setText(centerInfo.getExtraText2());
                    cardViewExtra2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getExtraUrl2());
                            startActivity(intent);
                        }
                    });
                    cardViewExtra2.setVisibility(View.VISIBLE);
                    linearLayoutExtra.setVisibility(View.VISIBLE);
                }else{
                    cardViewExtra2.setVisibility(View.INVISIBLE);
                }

                if (!TextUtils.isEmpty(centerInfo.getExtraText3()) && !
                                TextUtils.isEmpty(centerInfo.getExtraImage3()) &&
                        !TextUtils.isEmpty(centerInfo.getExtraUrl3())) {
                    MyUtils.loadFullImage(context, imageViewExtra3, centerInfo.getExtraImage3());
                    textViewExtra3.setText(centerInfo.getExtraText3());
                    cardViewExtra3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getExtraUrl3());
                            startActivity(intent);
                        }
                    });
                    cardViewExtra3.setVisibility(View.VISIBLE);
                    linearLayoutExtra.setVisibility(View.VISIBLE);
                }else{
                    cardViewExtra3.setVisibility(View.INVISIBLE);
                }

                // Runs last, after centerInfo has been assigned, because the check compares the
                // app version with the versions stored in it.
                checkAppStability();
            }

            // A cancelled center read leaves the center section unfilled and skips the version
            // check.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseErrorCenter) {

            }
        });

    }

    /**
     * Wires the fixed tiles, the student photo and the share icon. Each tile only starts its
     * activity and passes no extras, except the live image, which passes a fixed key.
     */
    private void setOnClickListeners() {
        imageViewLiveMjrp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserLiveClassActivity.class);
                // Passes a fixed key extra, unlike the live class tile below, which starts the
                // same activity with no extras.
                intent.putExtra("key", "-M67ANKJXEKiBAD9-5qO");
                startActivity(intent);
            }
        });
        cardViewCenterProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent CenterProfileIntent = new Intent(context, CenterProfileActivity.class);
                startActivity(CenterProfileIntent);
            }
        });

        cardViewAnnouncements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UserCircularActivity.class);
                startActivity(intent);
            }
        });

        cardViewCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UserCalendarActivity.class);
                startActivity(intent);
            }
        });

        cardViewStudyMaterials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UserStudyMaterialsActivity.class);
                startActivity(intent);
            }
        });

        cardViewExams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UserExamListActivity.class);
                startActivity(intent);
            }
        });

        cardViewHomework.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UserHomeworkActivity.class);
                startActivity(intent);
            }
        });

        cardViewLiveClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UserLiveClassActivity.class);
                startActivity(intent);
            }
        });

        cardViewFee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UserFeeActivity.class);
                startActivity(intent);
            }
        });

        cardViewResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UserResultActivity.class);
                startActivity(intent);
            }
        });

        cardViewMessaging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UserQueryActivity.class);
                startActivity(intent);
            }
        });

        cardViewTransport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UserTransportActivity.class);
                startActivity(intent);
            }
        });

        cardViewSyllabus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UserSyllabusActivity.class);
                startActivity(intent);
            }
        });

        cardViewEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UserEventListActivity.class);
                startActivity(intent);
            }
        });

        cardViewTimetable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UserTimetableActivity.class);
                startActivity(intent);
            }
        });

        cardViewFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UserFeedbackActivity.class);
                startActivity(intent);
            }
        });

        // Tapping the student photo opens that student's profile screen.
        imageViewStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserStudentProfileActivity.class);
                startActivity(intent);
            }
        });

        imageViewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Holds the package name, which becomes the id parameter of the store link in the
                // shared text.
                final String appName = context.getPackageName();
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "I'am using this learning app " + getString(R.string.app_name) + " it's very informative. Download at: https://play.google.com/store/apps/details?id=" + appName);
                shareIntent.setType("text/plain");
                context.startActivity(shareIntent);
            }
        });

    }

    /**
     * Gets this installation's messaging token and stores the current uid under
     * center/<center>/student/relation/<student>/user/<token>. The token is the key, so each
     * device gets one entry per student.
     */
    private void handleFcmToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();

                final DatabaseReference databaseReferenceToken = FirebaseDatabase.getInstance().getReferenceFromUrl
                        (getString(R.string.database_url)).child("center")
                        .child(localDB.getDefaultStudentCenter())
                        .child("student").child("relation")
                        .child(localDB.getDefaultStudent())
                        .child("user").child(newToken);
                databaseReferenceToken.keepSynced(true);
                databaseReferenceToken.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshotToken) {
                        // The value is written only when the token key is absent, so repeated
                        // openings on the same device do not rewrite it.
                        if (!dataSnapshotToken.exists()) {
                            databaseReferenceToken.setValue(firebaseUser.getUid());
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseErrorToken) {

                    }
                });
            }
        });
    }

    /**
     * Applies only when the default center's key equals the center_code resource; every other
     * center returns at once. The app's versionCode is compared with two thresholds from
     * centerInfo. Below the stable version a blocking dialog appears. Below the latest version but
     * at or above the stable one, an optional dialog appears on openings whose count is a multiple
     * of 3.
     */
    private void checkAppStability(){
        if (!localDB.getDefaultStudentCenter().equals(getResources().getString(R.string.center_code)))
            return;

        // Stays null when the package lookup fails. Both checks below then count as passed, so no
        // dialog appears.
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

            // Example: versionCode 12 with stable 10 and latest 14 gives stable true and latest
            // false, so only the optional prompt can appear. versionCode 8 gives stable false,
            // which shows the blocking dialog and suppresses the optional one.
            boolean stable = packageInfo == null || packageInfo.versionCode >= centerInfo.getStableVersion();
            if (!stable) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context,
                        R.style.DialogWhite));
                alertDialog.setTitle("Update Required");
                // Not cancelable, so back and outside touches cannot close it. Only the UPDATE
                // button responds.
                alertDialog.setCancelable(false);
                alertDialog.setMessage("A newer version of this application is available, please update for latest features");
                alertDialog.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The market: URI opens the store app's page for this package. When no app
                        // handles it, ActivityNotFoundException is caught and a toast is shown
                        // instead.
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(myAppLinkToMarket);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, "Unable to find app on play store", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                alertDialog.show();
            }
            boolean latest = packageInfo == null || packageInfo.versionCode >= centerInfo.getLatestVersion();
            if (!latest && stable){
                // Uses the same open count that init recorded. For example, a count of 9 shows the
                // prompt and a count of 10 does not.
                if (localDB.getOpen() % 3 == 0) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context,
                            R.style.DialogWhite));
                    alertDialog.setTitle("Update Available");
                    alertDialog.setCancelable(true);
                    alertDialog.setMessage("A newer version of this application is available, please update for latest features");
                    alertDialog.setNegativeButton("LATER", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alertDialog.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse("market://details?id=" + getPackageName());
                            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                startActivity(myAppLinkToMarket);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(context, "Unable to find app on play store", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    alertDialog.show();
                }
            }
    }

    /**
     * Connects the drawer to the toolbar's menu button and routes navigation item taps to
     * onNavigationItemSelected. syncState makes the toggle icon match the drawer's current open or
     * closed state.
     */
    private void setupNavigationDrawer(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

    }

    /**
     * Runs after the tenth missing-profile read. In one updateChildren call it unlinks the default
     * student from the user record and clears the stored profile defaults. On success it resets
     * retry and reruns readUser, which picks from the remaining students.
     */
    private void applyStudentDeletion() {
        MyUtils.logThis("applyStudentDeletion");
        MyUtils.showProgress(context,progressDialog);
        DatabaseReference databaseReferenceUser = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        Map<String, Object> deleteStudent = new HashMap<>();
        // The path is built from the default student before LocalDB is cleared below. Clearing
        // first would make this key null.
        deleteStudent.put("students/" + localDB.getDefaultStudent(), null);
        // The removed student is the default one, so the defaults are always cleared and readUser
        // picks another linked student (or sends a user left with none to add one).
        deleteStudent.put("profile/defaultStudent", null);
        deleteStudent.put("profile/defaultStudentCenter", null);
        // The local defaults are cleared before the write completes, so they stay empty even if
        // the update fails.
        localDB.setDefaultStudent(null);
        localDB.setDefaultStudentCenter(null);
        // A null value in updateChildren deletes that path. All three paths go in a single update,
        // so they are applied together.
        databaseReferenceUser.updateChildren(deleteStudent).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                MyUtils.hideProgress(context, progressDialog);
                // Reset before readUser so the next default student starts its own count of missed
                // reads.
                retry = 0;
                readUser();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                MyUtils.hideProgress(context, progressDialog);
                Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The helper receives the item id together with the context, toolbar and FirebaseAuth;
        // this activity only closes the drawer afterward.
        MyUtils.navigateStudent(id, context, toolbar, firebaseAuth);

        drawer.closeDrawer(GravityCompat.START);
        // Returning true shows the tapped item as selected.
        return true;
    }

    /**
     * Hides the dialog so its window is not left attached to a destroyed activity. Detaches the
     * category listener so later changes do not add rows to views that are going away. Also clears
     * Glide's memory cache.
     */
    @Override
    protected void onDestroy() {
        MyUtils.hideProgress(context, progressDialog);
        removeDynamicCategoriesListener();
        Glide.get(UserDashboardActivity.this).clearMemory();
        super.onDestroy();
    }

    /**
     * Hiding the dialog here means it does not reappear after returning from another screen.
     * Removing the handler callbacks cancels a pending rating prompt, and Glide image requests
     * pause until onResume.
     */
    @Override
    protected void onPause() {
        MyUtils.hideProgress(context, progressDialog);
        appRatingHandler.removeCallbacksAndMessages(null);
        Glide.with(context).pauseRequests();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    /**
     * Firebase calls an auth listener with the current state as soon as it is added. Registering
     * here therefore starts the first readUser, or the redirect to OutActivity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    /**
     * The temporary student view flag is cleared whenever the screen stops, so it lasts only while
     * the dashboard is on screen. The auth listener is removed to match its registration in
     * onStart.
     */
    @Override
    protected void onStop() {
        if (localDB.getTempStudentView()){
            localDB.removeTempStudentView();
        }
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
        super.onStop();
    }

    /**
     * An open drawer is closed first. Only when it is already closed does back leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

}
