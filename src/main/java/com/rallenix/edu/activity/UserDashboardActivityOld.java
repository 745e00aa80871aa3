/*
 * Runs the main dashboard screen for both signed-in users and signed-out visitors. A Firebase auth
 * state listener is added in onStart and removed in onStop, and it picks the path. A signed-out
 * visit loads the app's built-in center as an open student. A sign-in reads the user's student
 * list, settles a default student and center in LocalDB, and then loads that student's profile,
 * schedule, exams, attendance and study materials. Each load is a chain of single-value Realtime
 * Database reads whose callbacks fill views and shared fields such as student, centerInfo and the
 * counters that tell when parallel reads have finished. Only today's attendance uses a live
 * listener, and it is re-attached and detached as the activity starts and stops.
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
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.CircularRecyclerAdapter;
import com.rallenix.edu.adapter.ExamRecyclerAdapter;
import com.rallenix.edu.adapter.ExamUiModel;
import com.rallenix.edu.adapter.PackageRecyclerAdapter;
import com.rallenix.edu.adapter.ViewPagerAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.helper.WrapContentHeightViewPager;
import com.rallenix.edu.model.AttendanceModel;
import com.rallenix.edu.model.CenterInfoModel;
import com.rallenix.edu.model.CircularModel;
import com.rallenix.edu.model.HolidayModel;
import com.rallenix.edu.model.PackageModel;
import com.rallenix.edu.model.StaffModelShort;
import com.rallenix.edu.model.StudentModel;
import com.rallenix.edu.model.StudentShortModel;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Also acts as the drawer's item listener. setupNavigationDrawer registers it, so logout,
 * admission, manage-students, language and about taps arrive in onNavigationItemSelected.
 */
public class UserDashboardActivityOld extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set to this in init. The anonymous listeners use it for intents, toasts, dialogs and Glide
     * loads, so init must run before any of them can fire.
     */
    private Context context;
    private LinearLayout linearLayoutNavigation;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseAuth.AuthStateListener authStateListener;
    private TextView textViewCenterName;
    private TabLayout tabLayoutSchedule;
    /**
     * Created and shown in initialiseUiVariables. It is dismissed by fetchCenterInfo, by
     * applyStudentDeletion, by showExamsCard after a manual refresh and by onPause. It is hidden
     * by calculateAttendancePercentage. The exam refresh buttons show it again.
     */
    private ProgressDialog progressDialog;
    private LinearLayout linearLayoutEventContainer;
    private ImageView imageViewCalendarImage;
    private TextView texViewAttendanceTitle;
    private TextView texViewAttendancePercentage;
    private ProgressBar progressBarAttendance;
    private ImageView imageViewStudent;
    private TextView textViewId;
    private TextView textViewProgramme;
    private TextView textViewRoll;
    private TextView textViewCenterTiming;
    private ImageView imageViewCenterLogo;
    private RelativeLayout relativeLayoutSignupPromo;
    private RelativeLayout relativeLayoutHeaderInfo;
    private LinearLayout linearLayoutAttendance;
    private LinearLayout linearLayoutTestSeries;
    private LinearLayout linearLayoutPackages;
    private LinearLayout linearLayoutScheduleContainer;
    private RecyclerView recyclerViewCircular;
    private RecyclerView recyclerViewPackages;
    private RecyclerView recyclerViewExams;
    private RecyclerView recyclerViewLearning;
    private Button buttonViewAllCircular;
    private Button buttonViewAllStudyMaterials;
    private Button buttonRegister;
    /**
     * Rebuilt on every readCircular result. onDestroy calls its onDestroy when it is not null.
     */
    CircularRecyclerAdapter circularAdapter;
    private PackageRecyclerAdapter packageAdapter;
    private ExamRecyclerAdapter examsAdapter;
    private CircularRecyclerAdapter studyMaterialsAdapter;
    private RelativeLayout rlCalendar;
    private TextView textViewCalendarCount;
    private TextView textViewCircularCount;
    private RelativeLayout rlSyllabus;
    private RelativeLayout rlStudyMaterials;
    /**
     * Stays null until fetchCenterInfo's read returns. countHolidays, countAttendancePresents,
     * calculateAttendancePercentage and checkAppStability read the session start and version
     * numbers from it. The signed-out study-materials button reads its open batch.
     */
    CenterInfoModel centerInfo;
    private TextView textViewStudyMaterialsCount;
    private RelativeLayout rlHomework;
    private TextView textViewHomeworkCount;
    private RelativeLayout rlPayments;
    private TextView textViewPaymentsCount;
    private RelativeLayout rlResults;
    private TextView textViewResultsCount;
    private RelativeLayout rlTransport;
    private RelativeLayout rlCareer;
    private TextView textViewCareerCount;
    private RelativeLayout rlMessaging;
    private TextView textViewMessagingCount;
    private RelativeLayout rlLiveClass;
    private TextView textViewExamDescription;
    private TextView textViewCircularDescription;
    private TextView textViewStudyMaterialDescription;
    private ImageButton imageButtonFacebook;
    private ImageButton imageButtonGoogle;
    private ImageButton imageButtonTwitter;
    private ImageButton imageButtonLinkedin;
    private ImageButton imageButtonJD;
    private ImageButton imageButtonEmail;
    private ImageButton imageButtonWebsite;
    private ImageButton imageButtonChat;
    private ImageView imageViewShare;
    /**
     * Captured once in init and never advanced while the activity lives. It is the exclusive upper
     * bound for the attendance and holiday counts and the end of the day span in
     * calculateAttendancePercentage.
     */
    private long todaysDate;
    private ArrayList<CircularModel> arrayCircular = new ArrayList<>();
    private ArrayList<CircularModel> arrayStudyMaterials = new ArrayList<>();
    private ArrayList<PackageModel> arrayPackages = new ArrayList<>();
    private ImageView imageViewRefreshExams;
    private TextView textViewCenterDescription;
    private TextView textViewCenterAddress;
    private ImageView imageViewMap;
    CollapsingToolbarLayout collapsingToolbarLayout;
    private NavigationView navigationView;
    private ImageView imageViewUser;
    private TextView textViewUsername;
    private TextView textViewUserEmail;
    private Toolbar toolbar;
    private WrapContentHeightViewPager viewPagerSchedule;
    private LayoutInflater inflater;
    private LocalDB localDB;
    /**
     * Running totals rebuilt from zero by countHolidays and countAttendancePresents on each call.
     * They are only read by calculateAttendancePercentage.
     */
    private int countPreviousHolidays = 0;
    private int countAttendancePresents = 0;
    /**
     * Each flag turns true when its count has finished. calculateAttendancePercentage returns
     * early until both are true, so it computes once, whichever count finishes last.
     */
    private Boolean hasHolidays = false;
    private Boolean hasAttendancePresents = false;
    /**
     * Reassigned by showStudentSchedule and showTodaysAttendance. The listener that is re-added
     * and removed with the lifecycle is the copy kept in hashMapRefEvent, not this field.
     */
    ValueEventListener valueEventListener;
    /**
     * Filled by readStudentShortProfile callbacks in whatever order they return. The drawer items
     * index into it, so it must not be replaced after addStudentsToNavigationDrawer has built
     * them.
     */
    private ArrayList<StudentShortModel> arrayListUsersStudent = new ArrayList<>();
    private Menu navMenu;
    private SubMenu subMenu;
    private DatabaseReference refStudyMaterials;
    private DatabaseReference refPackages;
    /**
     * The list that readExams clears and the paper callbacks append to. showExamsCard wraps it in
     * a new adapter once every paper read has returned.
     */
    private ArrayList<ExamUiModel> arrayAvailableExams = new ArrayList<>();
    /**
     * Turns true after the first full round of short-profile reads. This keeps later rounds from
     * adding the "my students" submenu a second time.
     */
    private Boolean isCurrentStudentReadCompletedOnce = false;
    /**
     * Built at field initialisation from the support fragment manager. showStudentSchedule empties
     * it before each timetable read.
     */
    private ViewPagerAdapter adapterSchedule = new ViewPagerAdapter(getSupportFragmentManager());
    /**
     * Shared Bundle that readUser writes "item_id" and "item_name" into.
     */
    private Bundle bundle = new Bundle();
    /**
     * Set by readDisplayStudentDetails from the default student's full profile. prepareSchedule,
     * showStudentSchedule, the exam refresh button and the attendance banner text all read course,
     * batch and name from it.
     */
    StudentModel student;
    /**
     * Overwritten on each pass of readUser's student loop. After the loop they hold the last child
     * visited, and that pair becomes the default when none is stored.
     */
    String defaultStudentKey;
    String defaultStudentCenter;
    /**
     * toReadStudent counts the short-profile reads started. readStudentShortProfile counts the
     * reads that found a profile. When the two are equal, every student has been loaded. Example:
     * three students give 3 starts, and the third successful callback makes 3 == 3.
     */
    int toReadStudent;
    int readStudentShortProfile;
    /**
     * paperToRead counts the paper reads issued by readExams and paperReadComplete counts the ones
     * that have returned. showExamsCard runs when they match. Neither is reset between calls.
     */
    int paperToRead;
    int paperReadComplete;
    /**
     * Holds the delayed app-rating launch. onPause clears all of its callbacks, so leaving within
     * the delay drops the launch.
     */
    private Handler appRatingHandler = new Handler();
    private Boolean authFlag = false;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Maps each live query to its listener. onStart re-adds them, onStop removes them, and
     * showTodaysAttendance detaches and clears the old entries before adding its own. At most one
     * entry is kept.
     */
    private HashMap<Query, ValueEventListener> hashMapRefEvent = new HashMap<>();
    /**
     * Set only by the exam refresh buttons. It makes showExamsCard dismiss the dialog and confirm
     * with a toast.
     */
    private boolean flagRefreshExam = false;

    /**
     * Order matters. init sets context, localDB and the recycler views. initialiseUiVariables
     * binds the views the listeners use. setupNavigationDrawer binds navMenu and the header views
     * the auth listener touches. The auth listener is only added in onStart, which runs after all
     * of this.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_dashboard);
        init();
        initialiseUiVariables();
        setOnClickListeners();
        setupAuthStateListener();
        setupNavigationDrawer();
        // Hands the context to MyUtils.internetStateListener.
        MyUtils.internetStateListener(context);
    }

    private void init() {

        // The toolbar must be bound here because setupNavigationDrawer passes it to the drawer
        // toggle.
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.dashboard));
        setSupportActionBar(toolbar);

        context = this;
        localDB = new LocalDB(this);
        todaysDate = System.currentTimeMillis();
        arrayListUsersStudent = new ArrayList<>();
        linearLayoutScheduleContainer = findViewById(R.id.linearLayoutScheduleContainer);
        viewPagerSchedule = findViewById(R.id.viewPagerSchedule);
        tabLayoutSchedule = findViewById(R.id.tabLayoutSchedule);

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Increments the stored open count, which the next line and checkAppStability read with a
        // modulo.
        localDB.setOpen();

        // Schedules the rating screen 5000 ms after every twentieth open, as long as no rating is
        // stored. Example: the 40th open gives 40 % 20 == 0, so AppRatingActivity starts five
        // seconds later unless onPause cancels it first.
        if (localDB.getOpen() % 20 == 0 && !localDB.getRating()) {
            appRatingHandler.postDelayed(new Runnable() {
                public void run() {
                    Intent i = new Intent(context, AppRatingActivity.class);
                    startActivity(i);
                }
            }, 5000);
        }

        // Makes the language stored in localDB the process-wide default Locale.
        String languageToLoad = localDB.getDefaultLanguage();
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        recyclerViewCircular = findViewById(R.id.recyclerViewCircular);
        recyclerViewLearning = findViewById(R.id.recyclerViewLearning);
        recyclerViewExams = findViewById(R.id.recyclerViewExams);
        imageViewRefreshExams = findViewById(R.id.imageViewRefreshExams);
        recyclerViewPackages = findViewById(R.id.recyclerViewPackages);

        // Reverse layout with stack-from-end draws the adapter's last position at the top.
        // readCircular fills its list in ascending date order. The same setup is used for study
        // materials and packages below.
        LinearLayoutManager linearLayoutManagerCircular = new LinearLayoutManager(this);
        linearLayoutManagerCircular.setStackFromEnd(true);
        linearLayoutManagerCircular.setReverseLayout(true);
        recyclerViewCircular.setLayoutManager(linearLayoutManagerCircular);

        LinearLayoutManager linearLayoutManagerLearning = new LinearLayoutManager(this);
        linearLayoutManagerLearning.setStackFromEnd(true);
        linearLayoutManagerLearning.setReverseLayout(true);
        recyclerViewLearning.setLayoutManager(linearLayoutManagerLearning);

        LinearLayoutManager linearLayoutManagerJobs = new LinearLayoutManager(this);
        linearLayoutManagerJobs.setStackFromEnd(true);
        linearLayoutManagerJobs.setReverseLayout(true);
        recyclerViewPackages.setLayoutManager(linearLayoutManagerJobs);

        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The exam list keeps normal order with a divider between rows. The adapter is bound to an
        // empty list now, and readExams rebinds it before its reads start.
        recyclerViewExams.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        recyclerViewExams.addItemDecoration(dividerItemDecoration);
        arrayAvailableExams = new ArrayList<>();
        examsAdapter = new ExamRecyclerAdapter(context, arrayAvailableExams);
        recyclerViewExams.setAdapter(examsAdapter);

    }

    /**
     * Initialises the layout components and variables
     */
    private void initialiseUiVariables() {

        // Shown at once and covers the first loads. Back can cancel it, but a tap outside cannot.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        textViewCenterName = findViewById(R.id.textViewCenterName);
        imageViewCenterLogo = findViewById(R.id.imageViewCenterLogo);
        linearLayoutNavigation = findViewById(R.id.linearLayoutNavigation);
        linearLayoutEventContainer = findViewById(R.id.linearLayoutEventContainer);
        imageViewCalendarImage = findViewById(R.id.imageViewCalendarImage);
        imageViewStudent = findViewById(R.id.imageViewStudent);
        texViewAttendanceTitle = findViewById(R.id.texViewAttendanceTitle);
        texViewAttendancePercentage = findViewById(R.id.texViewAttendancePercentage);
        textViewId = findViewById(R.id.textViewId);
        textViewProgramme = findViewById(R.id.textViewProgramme);
        textViewRoll = findViewById(R.id.textViewRoll);
        textViewCenterTiming = findViewById(R.id.textViewCenterTiming);
        relativeLayoutSignupPromo = findViewById(R.id.relativeLayoutSignupPromo);
        relativeLayoutHeaderInfo = findViewById(R.id.relativeLayoutHeaderInfo);
        linearLayoutAttendance = findViewById(R.id.linearLayoutAttendance);
        linearLayoutTestSeries = findViewById(R.id.linearLayoutTestSeries);
        linearLayoutPackages = findViewById(R.id.linearLayoutPackages);
        textViewExamDescription = findViewById(R.id.textViewExamDescription);
        textViewCircularDescription = findViewById(R.id.textViewCircularDescription);
        buttonViewAllCircular = findViewById(R.id.buttonViewAllCircular);
        textViewCircularCount = findViewById(R.id.textViewCircularCount);
        textViewStudyMaterialDescription = findViewById(R.id.textViewStudyMaterialDescription);
        buttonViewAllStudyMaterials = findViewById(R.id.buttonViewAllStudyMaterials);
        buttonRegister = findViewById(R.id.buttonRegister);

        rlCalendar = findViewById(R.id.rlCalendar);
        textViewCalendarCount = findViewById(R.id.textViewCalendarCount);
        rlStudyMaterials = findViewById(R.id.rlStudyMaterials);
        textViewStudyMaterialsCount = findViewById(R.id.textViewStudyMaterialsCount);
        rlHomework = findViewById(R.id.rlHomework);
        textViewHomeworkCount = findViewById(R.id.textViewHomeworkCount);
        rlPayments = findViewById(R.id.rlPayments);
        textViewPaymentsCount = findViewById(R.id.textViewPaymentsCount);
        rlResults = findViewById(R.id.rlResults);
        textViewResultsCount = findViewById(R.id.textViewResultsCount);
        rlSyllabus = findViewById(R.id.rlSyllabus);
        rlMessaging = findViewById(R.id.rlMessaging);
        textViewMessagingCount = findViewById(R.id.textViewMessagingCount);
        rlTransport = findViewById(R.id.rlTransport);
        rlCareer = findViewById(R.id.rlCareer);
        rlLiveClass = findViewById(R.id.rlLiveClass);
        textViewCareerCount = findViewById(R.id.textViewCareerCount);

        imageButtonFacebook = findViewById(R.id.imageButtonFacebook);
        imageButtonGoogle = findViewById(R.id.imageButtonGoogle);
        imageButtonTwitter = findViewById(R.id.imageButtonTwitter);
        imageButtonLinkedin = findViewById(R.id.imageButtonLinkedin);
        imageButtonJD = findViewById(R.id.imageButtonJD);
        imageButtonEmail = findViewById(R.id.imageButtonEmail);
        imageButtonWebsite = findViewById(R.id.imageButtonWebsite);
        imageButtonChat = findViewById(R.id.imageButtonChat);
        imageViewShare = findViewById(R.id.imageViewShare);
        textViewCenterDescription = findViewById(R.id.textViewCenterDescription);
        textViewCenterAddress = findViewById(R.id.textViewCenterAddress);
        imageViewMap = findViewById(R.id.imageViewMap);
        progressBarAttendance = findViewById(R.id.progressBarAttendance);
        collapsingToolbarLayout = findViewById(R.id.toolbar_layout);

        // This title stays until readDisplayStudentDetails replaces it with the student's name, or
        // until a sign-out restores it.
        collapsingToolbarLayout.setTitle(getResources().getString(R.string.app_name));

    }

    private void setOnClickListeners() {

        // Tapping today's attendance banner opens the same calendar screen as the calendar tile.
        linearLayoutEventContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, UserCalendarActivity.class);
                startActivity(i);
            }
        });

        imageViewStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserStudentProfileActivity.class);
                startActivity(intent);
            }
        });

        buttonViewAllCircular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, UserCircularActivity.class);
                startActivity(i);
            }
        });

        buttonViewAllStudyMaterials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, UserStudyMaterialsActivity.class);
                // Signed-out visitors have no student batch, so the center's open batch goes along
                // as "batchKey". This reads centerInfo, which fetchCenterInfo sets.
                if (firebaseUser == null) {
                    i.putExtra("batchKey", centerInfo.getOpenBatch());
                }
                startActivity(i);
            }
        });

        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, LoginActivity.class);
                startActivity(i);
            }
        });

        rlCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, UserCalendarActivity.class);
                startActivity(i);
            }
        });

        rlMessaging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, UserQueryActivity.class);
                startActivity(i);
            }
        });

        rlSyllabus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, UserSyllabusActivity.class);
                startActivity(i);
            }
        });

        rlPayments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, UserFeeActivity.class);
                startActivity(i);
            }
        });

        rlResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, UserResultActivity.class);
                startActivity(i);
            }
        });

        rlStudyMaterials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, UserStudyMaterialsActivity.class);
                startActivity(i);
            }
        });

        rlLiveClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, UserLiveClassActivity.class);
                startActivity(i);
            }
        });

        rlHomework.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, UserHomeworkActivity.class);
                startActivity(i);
            }
        });

        rlTransport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, UserTransportActivity.class);
                startActivity(i);
            }
        });

        imageButtonChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, UserQueryActivity.class);
                startActivity(i);
            }
        });

        // Shares a plain-text invitation that includes a store link built from this package name.
        // It logs a SELECT_CONTENT analytics event first, then starts the send intent.
        imageViewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appPackageName = context.getPackageName();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "I'am using this learning app " + getString(R.string.app_name) + " it's very informative. Download at: https://play.google.com/store/apps/details?id=" + appPackageName);
                sendIntent.setType("text/plain");

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "sharing");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "App sharing");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Promotion");
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                context.startActivity(sendIntent);
            }
        });

    }

    /**
     * Only builds the listener. onStart adds it and onStop removes it, and Firebase calls it on
     * registration and again on each sign-in or sign-out.
     */
    private void setupAuthStateListener() {

        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {

                // Signed-out path. It hides the student-only sections, drawer items 0 and 2 and
                // the chat button, and shows the signup promo. It stores the app's center_code and
                // "open" as the default center and student, then readAfterUser loads that center's
                // info, circulars and packages.
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.logThis("onAuthStateChanged User logged out");
                    firebaseUser = null;
                    authFlag = false;
                    // Crashlytics breadcrumbs tag later reports with the center and the fact that
                    // the user is anonymous.
                    crashlytics.log("center " + getResources().getString(R.string.center_code) + " Local App");
                    crashlytics.log("user open user");
                    linearLayoutScheduleContainer.setVisibility(View.GONE);
                    relativeLayoutSignupPromo.setVisibility(View.VISIBLE);
                    linearLayoutAttendance.setVisibility(View.GONE);
                    relativeLayoutHeaderInfo.setVisibility(View.GONE);
                    linearLayoutScheduleContainer.setVisibility(View.GONE);
                    linearLayoutNavigation.setVisibility(View.GONE);
                    imageButtonChat.setVisibility(View.GONE);
                    collapsingToolbarLayout.setTitle(getResources().getString(R.string.app_name));
                    // Hides menu positions 0 and 2 of the drawer. Which items those are depends on
                    // the menu resource's order.
                    navMenu.getItem(0).setVisible(false);
                    navMenu.getItem(2).setVisible(false);
                    // Must be set before readAfterUser, because all three reads there build their
                    // paths from the stored default center.
                    localDB.setDefaultStudentCenter(getResources().getString(R.string.center_code));
                    localDB.setDefaultStudent("open");
                    imageViewUser.setImageDrawable(getResources().getDrawable(R.mipmap.ic_launcher));
                    textViewUserEmail.setText(getResources().getString(R.string.welcome));
                    readAfterUser();
                } else {
                    //logged in
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    // authFlag turns true on the first logged-in callback and is cleared on sign-out.
                    // Later logged-in callbacks while it stays set therefore skip the UI setup and
                    // readUser().
                    if (firebaseUser != null && !authFlag) {

                        authFlag = true;
                        crashlytics.log("center " + localDB.getDefaultStudentCenter());
                        crashlytics.log("user " + firebaseUser.getUid());
                        crashlytics.log("student " + localDB.getDefaultStudent());

                        relativeLayoutSignupPromo.setVisibility(View.GONE);
                        linearLayoutAttendance.setVisibility(View.VISIBLE);
                        relativeLayoutHeaderInfo.setVisibility(View.VISIBLE);
                        linearLayoutScheduleContainer.setVisibility(View.VISIBLE);
                        linearLayoutNavigation.setVisibility(View.VISIBLE);

                        // The display name, email and photo URL feed the drawer header.
                        // personGivenName holds the email.
                        String personName = firebaseUser.getDisplayName();
                        String personGivenName = firebaseUser.getEmail();
                        Uri personPhoto = firebaseUser.getPhotoUrl();

                        MyUtils.logThis("firebaseUser : " + personName + ", " + firebaseUser.getUid() + ", " + personGivenName + ", " + personPhoto);

                        String name = getResources().getString(R.string.welcome);
                        // Keeps the "welcome" text unless the display name is longer than one
                        // character. A null or one-letter name falls back to the resource string.
                        if (personName != null && personName.length() > 1) {
                            name = firebaseUser.getDisplayName();
                        }

                        if (personPhoto != null) {
                            // Loads the photo only when the account has one. Otherwise the header
                            // keeps its current image.
                            MyUtils.loadStudentImageGlide(context, imageViewUser, personPhoto.toString());
                        }

                        // Set on each sign-in callback that passes the authFlag check. A tap on
                        // the header image opens the account screen.
                        imageViewUser.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(UserDashboardActivityOld.this.context, UserAccountActivity.class);
                                startActivity(i);
                            }
                        });

                        textViewUsername.setText(name);
                        textViewUserEmail.setText(firebaseUser.getEmail());
                        // Everything student-specific starts from here. It needs firebaseUser to
                        // be non-null for the path.
                        readUser();

                    }
                }
            }
        };

    }

    /**
     * Reads the user's node once. It decides between sending the user to student search and
     * settling the default student and center, then starts the dashboard loads.
     */
    private void readUser() {
        DatabaseReference refUser = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid());
        // Keeps this user node mirrored in the local cache, so later single reads can be answered
        // offline.
        refUser.keepSynced(true);

        arrayListUsersStudent = new ArrayList<>();
        bundle.putString("item_id", "Student");
        refUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // With no "students" child and no temporary student view, the user is sent to
                // SearchStudentActivity. CLEAR_TOP removes activities above an existing copy of
                // that screen, and finish() removes the dashboard.
                if (!dataSnapshot.child("students").exists() && !localDB.getTempStudentView()) {
                    MyUtils.logThis("no student is added");
                    bundle.putString("item_name", "None");
                    Intent intent = new Intent(context, SearchStudentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    UserDashboardActivityOld.this.finish();
                } else {
                    // Resets both counters before the loop, so the equality check in
                    // readStudentShortProfile compares only this round's starts and successes.
                    toReadStudent = 0;
                    readStudentShortProfile = 0;
                    arrayListUsersStudent = new ArrayList<>();
                    for (DataSnapshot studentSnap : dataSnapshot.child("students").getChildren()) {
                        defaultStudentKey = studentSnap.getKey();
                        defaultStudentCenter = studentSnap.getValue(String.class);
                        // Final copies are taken because the subscription callbacks run later,
                        // after the loop has moved defaultStudentKey and defaultStudentCenter on
                        // to other children.
                        final String studentKey = defaultStudentKey;
                        final String studentCenter = defaultStudentCenter;
                        MyUtils.logThis("Students added = " + defaultStudentKey);
                        // The start count is raised before the read is issued, so a callback from
                        // the local cache cannot see the two counters equal too early.
                        toReadStudent++;
                        readStudentShortProfile(defaultStudentKey, defaultStudentCenter);
                        // A topic is subscribed only while localDB has no record of it. The record
                        // is written in onComplete only when the task succeeded.
                        if (!localDB.getSubscription(defaultStudentKey) && !localDB.getTempStudentView()) {
                            FirebaseMessaging.getInstance().subscribeToTopic(defaultStudentKey)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                localDB.setSubscription(studentKey);
                                            }
                                        }
                                    });
                        }
                        // Same rule for the center topic. Students in the same center share one
                        // topic, and after the first success localDB records it, so later passes
                        // skip it.
                        if (!localDB.getSubscription(defaultStudentCenter) && !localDB.getTempStudentView()) {
                            FirebaseMessaging.getInstance().subscribeToTopic(defaultStudentCenter)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                localDB.setSubscription(studentCenter);
                                            }
                                        }
                                    });
                        }
                    }
                    // When the account has no stored default student, the last looped key is
                    // written there. On success it is mirrored into localDB and the dashboard is
                    // shown again. A failed write only shows the error.
                    if (!dataSnapshot.child("profile").child("defaultStudent").exists() && !localDB.getTempStudentView()) {
                        MyUtils.logThis("defaultStudent not set");
                        refUser.child("profile").child("defaultStudent")
                                .setValue(defaultStudentKey).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                MyUtils.logThis("Setting defaultStudentKey to localdb " + defaultStudentKey);
                                if (defaultStudentKey != null) {
                                    localDB.setDefaultStudent(defaultStudentKey);
                                }
                                MyUtils.logThis("showDashboardData 1");
                                showDashboardData();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                MyUtils.showSimpleDialog(context, "OOPS", e.getMessage());
                            }
                        });
                    }
                    // Same for the default center. The success path re-shows the dashboard only
                    // when localDB then holds a center.
                    if (!dataSnapshot.child("profile").child("defaultStudentCenter").exists() && !localDB.getTempStudentView()) {
                        refUser.child("profile").child("defaultStudentCenter")
                                .setValue(defaultStudentCenter).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                MyUtils.logThis("Setting defaultStudentCenter to localdb " + defaultStudentCenter);
                                if (defaultStudentCenter != null) {
                                    localDB.setDefaultStudentCenter(defaultStudentCenter);
                                }
                                if (localDB.getDefaultStudentCenter() != null) {
                                    MyUtils.logThis("showDashboardData 2");
                                    showDashboardData();
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                MyUtils.showSimpleDialog(context, "OOPS", e.getMessage());
                            }
                        });
                    }
                    // Local defaults are filled from the last looped pair only when none is
                    // stored. A student chosen earlier from the drawer keeps its place.
                    if (localDB.getDefaultStudent() == null) {
                        localDB.setDefaultStudent(defaultStudentKey);
                    }
                    if (localDB.getDefaultStudentCenter() == null) {
                        localDB.setDefaultStudentCenter(defaultStudentCenter);
                    }
                    // Runs right away with whatever defaults localDB holds. Together with the two
                    // success callbacks above, one read can show the dashboard up to three times.
                    showDashboardData();
                    // Starts the center-wide reads once a default center is settled for signed-in
                    // users.
                    readAfterUser();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                MyUtils.showSimpleDialog(context, "OOPS", databaseError.getMessage());
            }
        });
    }

    /**
     * The three reads run in parallel and all take their path from localDB's default center, so
     * callers must set that first.
     */
    private void readAfterUser() {
        fetchCenterInfo();
        readCircular();
        readPackages();
    }

    /**
     * Reads one student's short profile under the given center. It either adds the profile to the
     * drawer list or, if the node is gone, removes the student from the user's account.
     */
    private void readStudentShortProfile(final String studentKey, final String studentCenter) {
        DatabaseReference dbRefStudentShort = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(studentCenter).child("student").child("profile_short").child(studentKey);
        dbRefStudentShort.keepSynced(true);
        dbRefStudentShort.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing profile takes the deletion path instead. Its success restarts the
                // activity, so the counters for this round never meet.
                if (!dataSnapshot.exists()) {
                    applyStudentDeletion(studentKey);
                    return;
                }
                StudentShortModel studentShort = dataSnapshot.getValue(StudentShortModel.class);
                // The key and center are not in the stored value, so they are copied from the
                // read's arguments. The drawer's switch action needs both.
                studentShort.key = studentKey;
                studentShort.center = studentCenter;

                arrayListUsersStudent.add(studentShort);
                readStudentShortProfile++;
                // Equal counts mean this was the last outstanding read of the round. The flag
                // limits submenu creation to the first complete round.
                if (toReadStudent == readStudentShortProfile) {
                    if (!isCurrentStudentReadCompletedOnce) {
                        addStudentsToNavigationDrawer();
                    }
                    isCurrentStudentReadCompletedOnce = true;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Loads the default student's full profile and, from it, the batch- and course-dependent parts
     * of the dashboard: study materials, exams, topics, header, schedule and today's attendance.
     */
    private void readDisplayStudentDetails() {

        DatabaseReference dbRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("student").child("profile").child(localDB.getDefaultStudent());

        dbRef.keepSynced(true);

        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // When the admin side has removed the profile, the stored default student is
                // unlinked and the activity restarts.
                if (!dataSnapshot.exists()) {
                    MyUtils.logThis("student is deleted from admin panel - applyStudentDeletion()");
                    applyStudentDeletion(localDB.getDefaultStudent());
                    return;
                }

                student = dataSnapshot.getValue(StudentModel.class);

                // Both reads need the student's batch, and exams also need the course, so they can
                // only start after this profile arrives.
                readStudyMaterials(student.getBatch());
                readExams(student.getCourse(), student.getBatch());
                // Re-binding on each profile read points the refresh button at the current
                // student's course and batch. The dialog shows until showExamsCard dismisses it.
                imageViewRefreshExams.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        flagRefreshExam = true;
                        arrayAvailableExams = new ArrayList<>();
                        readExams(student.getCourse(), student.getBatch());
                        progressDialog.show();
                    }
                });

                // Subscribes to course and batch topics the same way as student and center topics.
                // The record is written only after a successful subscription, and temporary views
                // never subscribe.
                if (!localDB.getSubscription(student.getCourse()) && !localDB.getTempStudentView()) {
                    FirebaseMessaging.getInstance().subscribeToTopic(student.getCourse())
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        localDB.setSubscription(student.getCourse());
                                    }
                                }
                            });
                    MyUtils.logThis("subscribing to student.getCourse())" + student.getCourse());
                }
                if (!localDB.getSubscription(student.getBatch()) && !localDB.getTempStudentView()) {
                    FirebaseMessaging.getInstance().subscribeToTopic(student.getBatch())
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        localDB.setSubscription(student.getBatch());
                                    }
                                }
                            });
                    MyUtils.logThis("subscribing to student.getBatch()" + student.getBatch());
                }


                collapsingToolbarLayout.setTitle(student.getName());
                imageViewStudent.setImageResource(R.drawable.ic_student_male);
                // The male icon is the default, and only the exact text "Female" switches it. A
                // stored photo then replaces either icon.
                if (student.getGender().equals("Female")) {
                    imageViewStudent.setImageResource(R.drawable.ic_student_female);
                }
                if (student.getImage() != null && !student.getImage().equals("")) {
                    // Skips the Glide load once the activity is finishing, because the callback
                    // can arrive after the user has left.
                    if (!((Activity) context).isFinishing()) {
                        MyUtils.loadStudentImageGlide(context, imageViewStudent, student.getImage());
                    }
                }

                textViewProgramme.setText(String.valueOf(student.getCourseName() + " - " + student.getBatchName()));
                textViewId.setText(student.getId());
                textViewRoll.setText(student.getRoll());
                // Both take the student's batch or key from this read. prepareSchedule reads the
                // field student, so it must be set first.
                prepareSchedule();
                showTodaysAttendance(dataSnapshot.getKey());


            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                MyUtils.showSimpleDialog(context, "OOPS", databaseError.getMessage());
            }
        });
    }

    /**
     * Does the student-level loading only when localDB holds both a default center and a default
     * student. With either one null, nothing is loaded.
     */
    private void showDashboardData() {

        MyUtils.logThis("showDashboardData");

        if (localDB.getDefaultStudentCenter() != null && localDB.getDefaultStudent() != null) {
            MyUtils.logThis(localDB.getDefaultStudentCenter() + " , " + localDB.getDefaultStudent());
            // A temporary student view registers no device token.
            if (!localDB.getTempStudentView()) {
                handleFcmToken();
            }
            readDisplayStudentDetails();
        }


    }

    /**
     * Gets this install's messaging token and records it under the default student's relation
     * node. The stored value is the signed-in user's uid.
     */
    private void handleFcmToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String token = instanceIdResult.getToken();
                        final DatabaseReference userToken = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                .child("center").child(localDB.getDefaultStudentCenter()).child("student").child("relation")
                                .child(localDB.getDefaultStudent()).child("user").child(token);

                        userToken.keepSynced(true);
                        userToken.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // Writes only when that token is not yet recorded for the student,
                                // so repeated visits do not rewrite it.
                                if (!dataSnapshot.exists()) {
                                    userToken.setValue(firebaseUser.getUid());
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                    }
                });
    }

    /**
     * Reads the default center's info and fills the center card, map link and social buttons. It
     * then branches: signed-in users get update checks and attendance counts, while visitors get
     * the open batch's study materials and exams.
     */
    private void fetchCenterInfo() {
        DatabaseReference dbRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("info");
        dbRef.keepSynced(true);
        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Stored in the field because the holiday, attendance, stability and signed-out
                // study-material code all read it later.
                centerInfo = dataSnapshot.getValue(CenterInfoModel.class);

                textViewCenterName.setText(centerInfo.getName());
                if (!TextUtils.isEmpty(centerInfo.getLogo())) {
                    MyUtils.loadStudentImageGlide(context, imageViewCenterLogo, centerInfo.getLogo());
                }
                // Builds the timing line from the center's start and end times, each formatted by
                // MyUtils.getFormattedTime, joined by " to ".
                textViewCenterTiming.setText(String.valueOf(getResources().getString(R.string.timings)
                        + MyUtils.getFormattedTime(centerInfo.getStartTime()) + " to "
                        + MyUtils.getFormattedTime(centerInfo.getEndTime())));
                textViewCenterDescription.setText(centerInfo.getDescription());
                textViewCenterAddress.setText(centerInfo.getAddress());
                // The map link is added only when both coordinates are present. It opens a
                // location query URL with the two values.
                if (centerInfo.getLatitude() != null && centerInfo.getLongitude() != null) {
                    MyUtils.logThis(centerInfo.getLatitude() + " , " + centerInfo.getLongitude());
                    imageViewMap.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String url = "http://maps.google.com/maps?q=loc:" + centerInfo.getLatitude() + "," + centerInfo.getLongitude();
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            context.startActivity(i);
                        }
                    });
                }

                // Set the icons
                if (TextUtils.isEmpty(centerInfo.getFacebook())) {
                    // Each social button is hidden when its field is empty. Otherwise its tap
                    // opens the stored link in WebViewActivity under the "URL" extra.
                    imageButtonFacebook.setVisibility(View.GONE);
                } else {
                    imageButtonFacebook.setVisibility(View.VISIBLE);
                    imageButtonFacebook.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getFacebook());
                            startActivity(intent);
                        }
                    });
                }

                if (TextUtils.isEmpty(centerInfo.getGoogle())) {
                    imageButtonGoogle.setVisibility(View.GONE);
                } else {
                    imageButtonGoogle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getGoogle());
                            startActivity(intent);
                        }
                    });
                }

                if (TextUtils.isEmpty(centerInfo.getTwitter())) {
                    imageButtonTwitter.setVisibility(View.GONE);
                } else {
                    imageButtonTwitter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getTwitter());
                            startActivity(intent);
                        }
                    });
                }

                if (TextUtils.isEmpty(centerInfo.getLinkedin())) {
                    imageButtonLinkedin.setVisibility(View.GONE);
                } else {
                    imageButtonLinkedin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getLinkedin());
                            startActivity(intent);
                        }
                    });
                }

                if (TextUtils.isEmpty(centerInfo.getJustdial())) {
                    imageButtonJD.setVisibility(View.GONE);
                } else {
                    imageButtonJD.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getJustdial());
                            startActivity(intent);
                        }
                    });
                }

                if (TextUtils.isEmpty(centerInfo.getEmail())) {
                    imageButtonEmail.setVisibility(View.GONE);
                } else {
                    imageButtonEmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Composes an email to the center through ACTION_SENDTO with a mailto:
                            // URI. The body names the signed-in user when there is one.
                            String[] address = {centerInfo.getEmail()};
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:"));
                            intent.putExtra(Intent.EXTRA_EMAIL, address);
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Greetings");
                            if (firebaseUser != null) {
                                intent.putExtra(Intent.EXTRA_TEXT, "Hello from " + firebaseUser.getDisplayName());
                            } else {
                                intent.putExtra(Intent.EXTRA_TEXT, "Hello ");
                            }

                            // Starts the intent only when some app can handle it. Without one the
                            // tap does nothing.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                    });
                }

                if (TextUtils.isEmpty(centerInfo.getWebsite())) {
                    imageButtonWebsite.setVisibility(View.GONE);
                } else {
                    imageButtonWebsite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getWebsite());
                            startActivity(intent);
                        }
                    });
                }

                // Update checks and attendance counts need a signed-in user and centerInfo. They
                // are started here so that centerInfo is already set when their callbacks read it.
                if (firebaseUser != null) {
                    checkAppStability();
                    countHolidays();
                    countAttendancePresents();
                } else {
                    // Visitors have no student record, so the center's open batch and open course
                    // stand in for the student's batch and course.
                    readStudyMaterials(centerInfo.getOpenBatch());
                    readExams(centerInfo.getOpenCourse(), centerInfo.getOpenBatch());
                    imageViewRefreshExams.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            flagRefreshExam = true;
                            arrayAvailableExams = new ArrayList<>();
                            readExams(centerInfo.getOpenCourse(), centerInfo.getOpenBatch());
                            progressDialog.show();
                        }
                    });
                }

                // This is the only dismissal of the loading dialog on the normal path. A cancelled
                // read dismisses it too and shows the error.
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Compares the installed version code with the center's stable and latest versions. It shows a
     * blocking update dialog or an occasional optional one.
     */
    private void checkAppStability() {

        // Applies only when the default center is the app's own center_code. For other centers it
        // returns without any dialog.
        if (!localDB.getDefaultStudentCenter().equals(getResources().getString(R.string.center_code))) {
            return;
        }

        boolean flagShowUpdateDialog = true;
        PackageInfo packageInfo = null;

        // If package info cannot be read, it stays null and both checks below are skipped.
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            MyUtils.logThis("cant get package info");
        }

        // Below the stable version, a non-cancellable dialog offers only UPDATE. Showing it clears
        // the flag, so the optional dialog is not stacked on top.
        if (packageInfo != null && (packageInfo.versionCode < centerInfo.getStableVersion())) {
            flagShowUpdateDialog = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
            builder.setTitle("Update Required");
            builder.setCancelable(false);
            builder.setMessage("A newer version of this application is available, please update for latest features");
            builder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the store page through a market: URI. If no app handles it, a toast is
                    // shown instead of a crash.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "Unable to find app on play store", Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.show();
        }

        // Below the latest but not below the stable version, the cancellable dialog appears only
        // on opens divisible by 3. Example: version 12, stable 10, latest 14 shows it on the 9th
        // open but not on the 10th.
        if (packageInfo != null && flagShowUpdateDialog && (packageInfo.versionCode < centerInfo.getLatestVersion())) {

            if (localDB.getOpen() % 3 == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
                builder.setTitle("Update Available");
                builder.setCancelable(true);
                builder.setMessage("A newer version of this application is available, please update for latest features");
                builder.setNegativeButton("LATER", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, "Unable to find app on play store", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                builder.show();
            }

        }
    }


    /**
     * Builds the two lookup tables that showStudentSchedule needs. First it maps staff keys to
     * names. Then it follows the student's course to its subject structure and maps subject keys
     * to names.
     */
    private void prepareSchedule() {
        final DatabaseReference dbRefStaff = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("staff").child("profile_short");
        dbRefStaff.keepSynced(true);
        dbRefStaff.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapStaff) {

                // Staff key to name, read once from the center's short staff profiles.
                final HashMap<String, String> staffKeyName = new HashMap<>();
                for (DataSnapshot snapshot : snapStaff.getChildren()) {
                    StaffModelShort staff = snapshot.getValue(StaffModelShort.class);
                    staffKeyName.put(snapshot.getKey(), staff.getName());
                }

                final DatabaseReference dbRefCourseDetail = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                        .child("center").child(localDB.getDefaultStudentCenter())
                        .child("course").child("details").child(student.getCourse());
                dbRefCourseDetail.keepSynced(true);
                dbRefCourseDetail.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshotCourse) {
                        // The course details name a subject-structure key, and the subjects are
                        // read from that structure.
                        String subjectStructureKey = snapshotCourse.child("subject").getValue(String.class);
                        DatabaseReference dbRefSubjectStructure = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                .child("center").child(localDB.getDefaultStudentCenter())
                                .child("subjectStructure").child(subjectStructureKey).child("subjects");
                        dbRefSubjectStructure.keepSynced(true);
                        dbRefSubjectStructure.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                final HashMap<String, String> subjectKeyName = new HashMap<>();
                                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                    subjectKeyName.put(snapshot.getKey(), snapshot.child("name").getValue(String.class));
                                }

                                // Runs only after both maps are complete, so the schedule always
                                // has the staff and subject names at hand.
                                showStudentSchedule(subjectKeyName, staffKeyName);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Empties the schedule pager's fragments, then reads the student's batch timetable once with
     * the listener kept in valueEventListener.
     */
    private void showStudentSchedule(final HashMap<String, String> subjectKeyName, final HashMap<String, String> staffKeyName) {
        adapterSchedule.removeFragments();
        final DatabaseReference dbRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("batch").child("timetable").child(student.getBatch());
        dbRef.keepSynced(true);
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        dbRef.addListenerForSingleValueEvent(valueEventListener);
    }


    /**
     * Adds a "my students" submenu with one entry per loaded short profile. The item id and order
     * equal its list index, which the click handler uses to look up the student.
     */
    private void addStudentsToNavigationDrawer() {

        subMenu = navMenu.addSubMenu(getResources().getString(R.string.my_students));
        for (int i = 0; i < arrayListUsersStudent.size(); i++) {
            final StudentShortModel myStudent = arrayListUsersStudent.get(i);
            MenuItem item = subMenu.add(R.id.nav_group_students, i, i, myStudent.getName());
            item.setIcon(R.drawable.ic_face);
            final int index = i;
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Switching writes the chosen key and center into localDB and re-runs
                    // showDashboardData for that student.
                    Toast.makeText(context, getResources().getString(R.string.switched_to) + " " + myStudent.getName(), Toast.LENGTH_SHORT).show();
                    localDB.setDefaultStudent(arrayListUsersStudent.get(index).key);
                    localDB.setDefaultStudentCenter(arrayListUsersStudent.get(index).center);
                    showDashboardData();

                    // Returning false lets the menu's normal handling go on to
                    // onNavigationItemSelected, which closes the drawer.
                    return false;
                }
            });
        }
    }


    /**
     * Counts the default student's present days in the current session and marks the count done,
     * then lets calculateAttendancePercentage run if the holiday count is done too.
     */
    private void countAttendancePresents() {
        hasAttendancePresents = false;
        countAttendancePresents = 0;
        Query refAttendance = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("student").child("attendance").child(localDB.getDefaultStudent()).orderByChild("date");
        refAttendance.keepSynced(true);
        refAttendance.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    AttendanceModel attendance = snapshot.getValue(AttendanceModel.class);
                    // A day counts when it is marked present, lies before todaysDate, is not a
                    // Sunday and lies after the session start. A present Sunday is skipped because
                    // Sundays are subtracted from working days.
                    if (attendance.getStatus() && attendance.getDate() < todaysDate && !MyUtils.isSunday(attendance.getDate()) && attendance.getDate() > centerInfo.getSessionStart()) {
                        countAttendancePresents++;
                    }
                }

                hasAttendancePresents = true;
                calculateAttendancePercentage();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Loads the center's latest circulars into the dashboard card, or shows the empty description
     * and hides "view all".
     */
    private void readCircular() {
        final DatabaseReference refCircular = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("announcements").child("circular");
        refCircular.keepSynced(true);
        // Ordering by date with limitToLast(4) keeps the four latest circulars, delivered in
        // ascending date order.
        Query circularQuery = refCircular.orderByChild("date").limitToLast(4);
        circularQuery.keepSynced(true);
        circularQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The list is rebuilt on each result, and a new adapter is bound even when it is
                // empty.
                arrayCircular = new ArrayList<>();
                if (!dataSnapshot.exists()) {
                    textViewCircularDescription.setVisibility(View.VISIBLE);
                    buttonViewAllCircular.setVisibility(View.GONE);
                } else {

                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        CircularModel circular = snapshot.getValue(CircularModel.class);
                        circular.setKey(snapshot.getKey());
                        arrayCircular.add(circular);
                    }
                }

                circularAdapter = new CircularRecyclerAdapter(context, arrayCircular, refCircular, inflater);
                recyclerViewCircular.setAdapter(circularAdapter);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Loads package offers for the default center. The card is hidden only when the whole packages
     * node is absent.
     */
    private void readPackages() {
        refPackages = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("packages");
        refPackages.keepSynced(true);
        refPackages.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if (!dataSnapshot.exists()) {
                    linearLayoutPackages.setVisibility(View.GONE);
                } else {
                    arrayPackages = new ArrayList<>();
                    // Only children of "offers" become cards. If the node exists without offers,
                    // an empty list is bound.
                    for (DataSnapshot packageSnap : dataSnapshot.child("offers").getChildren()) {
                        PackageModel packageModel = packageSnap.getValue(PackageModel.class);
                        packageModel.setKey(packageSnap.getKey());
                        arrayPackages.add(packageModel);
                    }

                    packageAdapter = new PackageRecyclerAdapter(context, arrayPackages);
                    recyclerViewPackages.setAdapter(packageAdapter);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Loads the four latest study materials of a batch into the learning card. A null or empty
     * batch shows the empty description and skips the read.
     */
    private void readStudyMaterials(String batch) {
        if (TextUtils.isEmpty(batch)) {
            textViewStudyMaterialDescription.setVisibility(View.VISIBLE);
            buttonViewAllStudyMaterials.setVisibility(View.GONE);
            return;
        }
        // The path uses the app's built-in center_code, not the stored default center.
        refStudyMaterials = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(getResources().getString(R.string.center_code)).child("batch")
                .child("studyMaterials").child(batch);
        refStudyMaterials.keepSynced(true);
        Query studyMaterialQuery = refStudyMaterials.orderByChild("date").limitToLast(4);
        studyMaterialQuery.keepSynced(true);
        // An empty adapter is bound first, so the card clears while the read is pending. The
        // callback then binds a new adapter over the result.
        arrayStudyMaterials = new ArrayList<>();
        studyMaterialsAdapter = new CircularRecyclerAdapter(context, arrayStudyMaterials, refStudyMaterials, inflater);
        recyclerViewLearning.setAdapter(studyMaterialsAdapter);
        studyMaterialQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                arrayStudyMaterials = new ArrayList<>();
                // With no children, the empty text shows and "view all" hides. The empty adapter
                // below still replaces the old one.
                if (!dataSnapshot.hasChildren()) {
                    textViewStudyMaterialDescription.setVisibility(View.VISIBLE);
                    buttonViewAllStudyMaterials.setVisibility(View.GONE);
                } else {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        CircularModel studyMaterial = snapshot.getValue(CircularModel.class);
                        studyMaterial.setKey(snapshot.getKey());
                        arrayStudyMaterials.add(studyMaterial);
                    }
                }

                studyMaterialsAdapter = new CircularRecyclerAdapter(context, arrayStudyMaterials, refStudyMaterials, inflater);
                recyclerViewLearning.setAdapter(studyMaterialsAdapter);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Finds today's exam papers for a course and batch and sorts them into startable, upcoming and
     * finished. It walks a chain of reads: course details, subject structure, the batch's exam
     * structure, the batch's open exams, and then each open paper.
     */
    private void readExams(String course, final String batch) {

        long currentTimeMillis = System.currentTimeMillis();
        // Today's date string is compared with each paper's formatted date, so only papers dated
        // today are listed.
        final String stringDateToday = MyUtils.getFormattedDate(currentTimeMillis);
        MyUtils.getLongDate(stringDateToday);
        String stringTimeNow = MyUtils.get24Time(currentTimeMillis);
        // 19800000 ms = 5 h 30 min offset
        final long longTimeNow = MyUtils.getLongTime(stringTimeNow) + 19800000L;

        // Empties the collected exams and rebinds the adapter before any read, so stale entries
        // disappear at once.
        arrayAvailableExams.clear();
        recyclerViewExams.setAdapter(examsAdapter);
        // Without a course or batch, the card shows its description, the refresh icon hides and
        // nothing is read.
        if (TextUtils.isEmpty(course) || TextUtils.isEmpty(batch)) {
            textViewExamDescription.setVisibility(View.VISIBLE);
            imageViewRefreshExams.setVisibility(View.GONE);
            MyUtils.logThis("Empty course batch for exam");
            return;
        }

        final DatabaseReference dbRefCourseDetail = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("course").child("details").child(course);
        dbRefCourseDetail.keepSynced(true);
        dbRefCourseDetail.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshotCourse) {

                String subjectStructureKey = snapshotCourse.child("subject").getValue(String.class);
                // A course without a subject structure cannot name its papers, so the card gives
                // up in the same way.
                if (subjectStructureKey == null) {
                    textViewExamDescription.setVisibility(View.VISIBLE);
                    imageViewRefreshExams.setVisibility(View.GONE);
                    MyUtils.logThis("Empty subjectStructureKey");
                    return;
                }
                final DatabaseReference dbRefSubjectStructure = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                        .child("center").child(localDB.getDefaultStudentCenter()).child("subjectStructure").child(subjectStructureKey);
                dbRefSubjectStructure.keepSynced(true);
                dbRefSubjectStructure.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull final DataSnapshot snapSubjectStructure) {

                        DatabaseReference dbRefExamStructure = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                .child("center").child(localDB.getDefaultStudentCenter()).child("exam").child("structure").child(batch);
                        dbRefExamStructure.keepSynced(true);
                        dbRefExamStructure.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull final DataSnapshot snapExamStructure) {

                                DatabaseReference dbRefOpenExams = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                        .child("center").child(localDB.getDefaultStudentCenter()).child("exam").child("open").child(batch);
                                dbRefOpenExams.keepSynced(true);

                                dbRefOpenExams.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapExamSubjects) {

                                        // An absent open-exams node hides the whole test-series
                                        // card. The loop below then has nothing to walk.
                                        if (!snapExamSubjects.exists()) {
                                            linearLayoutTestSeries.setVisibility(View.GONE);
                                            imageViewRefreshExams.setVisibility(View.GONE);
                                            recyclerViewExams.setVisibility(View.GONE);
                                        }

                                        // Children of the open node are exam keys, and their
                                        // children are paper keys. Each paper's details are read
                                        // from exam/subjects/<exam>/<paper>.
                                        for (DataSnapshot snapExam : snapExamSubjects.getChildren()) {

                                            final String examKey = snapExam.getKey();

                                            for (DataSnapshot snapPaper : snapExam.getChildren()) {

                                                final String paperKey = snapPaper.getKey();

                                                // Any null key or center hides the card and returns,
                                                // which abandons the remaining exams and papers of
                                                // this result.
                                                if (localDB.getDefaultStudentCenter() == null || examKey == null || paperKey == null) {
                                                    linearLayoutTestSeries.setVisibility(View.GONE);
                                                    imageViewRefreshExams.setVisibility(View.GONE);
                                                    recyclerViewExams.setVisibility(View.GONE);
                                                    return;
                                                }
                                                // Counted before the read is issued, so the
                                                // completion check cannot match while papers are
                                                // still being requested.
                                                paperToRead++;
                                                DatabaseReference dbRefPaper = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                                        .child("center").child(localDB.getDefaultStudentCenter()).child("exam").child("subjects")
                                                        .child(examKey).child(paperKey);
                                                dbRefPaper.keepSynced(true);
                                                dbRefPaper.addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot snap) {
                                                        // Counted whether or not the paper exists, so a
                                                        // missing paper still lets the totals meet.
                                                        paperReadComplete++;
                                                        if (snap.exists()) {

                                                            // The exam name, minimum and weight come from the
                                                            // batch's exam structure. The date, marks, times and
                                                            // open flag come from the paper, and the subject
                                                            // name comes from the subject structure under the
                                                            // paper's key.
                                                            String stringExamName = snapExamStructure.child(examKey).child("name").getValue(String.class);
                                                            final int minExamMark = snapExamStructure.child(examKey).child("min").getValue(int.class);
                                                            final int examWeight = snapExamStructure.child(examKey).child("weight").getValue(int.class);
                                                            final String subjectKey = snap.getKey();
                                                            final long paperDate = snap.child("date").getValue(long.class);
                                                            final int maxPaperMark = snap.child("max").getValue(int.class);
                                                            final int minPaperMark = snap.child("min").getValue(int.class);
                                                            long timeStart = snap.child("start").getValue(long.class);
                                                            long timeEnd = snap.child("end").getValue(long.class);
                                                            final boolean isOpen = snap.child("open").getValue(boolean.class);
                                                            String stringSubjectName = snapSubjectStructure.child("subjects").child(subjectKey).child("name").getValue(String.class);

                                                            String stringDate = MyUtils.getFormattedDate(paperDate);
                                                            String stringTimeStart = MyUtils.get24Time(timeStart);
                                                            String stringTimeEnd = MyUtils.get24Time(timeEnd);
                                                            // These converted times are only used for the
                                                            // 12-hour display text. The window test below uses
                                                            // the raw start and end values.
                                                            final long longTimeStart = MyUtils.getLongTime(stringTimeStart);
                                                            final long longTimeEnd = MyUtils.getLongTime(stringTimeEnd);
                                                            String stringSubjectTimeStart = MyUtils.get12Time(longTimeStart);
                                                            String stringSubjectTimeEnd = MyUtils.get12Time(longTimeEnd);

                                                            MyUtils.logThis("stringSubjectTimeStart=" + stringSubjectTimeStart + " stringSubjectTimeEnd=" + stringSubjectTimeEnd);

                                                            if (stringDateToday.equals(stringDate)) {
                                                                MyUtils.logThis("exam is today");
                                                                // Now, start and end all carry the same offset.
                                                                // Example: with timeStart 1000, timeEnd 5000 and
                                                                // longTimeNow 3000 + 19800000, the paper is
                                                                // startable. At 500 + 19800000 it is upcoming, and
                                                                // at 6000 + 19800000 it is finished.
                                                                if (longTimeNow >= (timeStart + 19800000L) && longTimeNow <= (timeEnd + 19800000L)) {
                                                                    MyUtils.logThis("exam is now");
                                                                    ExamUiModel exam = new ExamUiModel();
                                                                    exam.setExamKey(examKey);
                                                                    exam.setExamName(stringExamName);
                                                                    exam.setCanStart(true);
                                                                    exam.setPaperKey(paperKey);
                                                                    exam.setPaperName(stringSubjectName);
                                                                    exam.setPaperDate(stringDate);
                                                                    exam.setPaperTime(stringSubjectTimeStart + " - " + stringSubjectTimeEnd);
                                                                    arrayAvailableExams.add(exam);
                                                                } else if (longTimeNow < (timeStart + 19800000L)) {
                                                                    MyUtils.logThis("exam is upcoming");
                                                                    ExamUiModel exam = new ExamUiModel();
                                                                    exam.setExamKey(examKey);
                                                                    exam.setExamName(stringExamName);
                                                                    exam.setCanStart(false);
                                                                    exam.setUpcoming(true);
                                                                    exam.setPaperKey(paperKey);
                                                                    exam.setPaperName(stringSubjectName);
                                                                    exam.setPaperDate(stringDate);
                                                                    exam.setPaperTime(stringSubjectTimeStart + " - " + stringSubjectTimeEnd);
                                                                    arrayAvailableExams.add(exam);
                                                                } else {
                                                                    MyUtils.logThis("exam is finished");
                                                                    ExamUiModel exam = new ExamUiModel();
                                                                    exam.setExamKey(examKey);
                                                                    exam.setExamName(stringExamName);
                                                                    exam.setCanStart(false);
                                                                    exam.setUpcoming(false);
                                                                    exam.setPaperKey(paperKey);
                                                                    exam.setPaperName(stringSubjectName);
                                                                    exam.setPaperDate(stringDate);
                                                                    exam.setPaperTime(stringSubjectTimeStart + " - " + stringSubjectTimeEnd);
                                                                    arrayAvailableExams.add(exam);
                                                                }
                                                            } else {
                                                                MyUtils.logThis("exam not today");
                                                            }
                                                        }
                                                        // The last returning paper read triggers the card.
                                                        // With no open papers, no read is issued, so
                                                        // showExamsCard is not reached this way.
                                                        if (paperToRead == paperReadComplete) {
                                                            showExamsCard();
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                                    }
                                                });
                                            }
                                        }

                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * Binds the collected exams to a new adapter and wires taps. An empty list shows the
     * description and hides the refresh icon.
     */
    private void showExamsCard() {
        if (arrayAvailableExams.isEmpty()) {
            textViewExamDescription.setVisibility(View.VISIBLE);
            imageViewRefreshExams.setVisibility(View.GONE);
        }
        examsAdapter = new ExamRecyclerAdapter(context, arrayAvailableExams);
        recyclerViewExams.setAdapter(examsAdapter);
        // Only a manual refresh shows the dialog, so only then is it dismissed here with a
        // confirmation toast.
        if (flagRefreshExam) {
            progressDialog.dismiss();
            Toast.makeText(context, "exams updated", Toast.LENGTH_SHORT).show();
        }
        examsAdapter.setOnClickListener(new ExamRecyclerAdapter.ClickListener() {
            @Override
            public void onItemClick(View v, ExamUiModel exam, int pos) {
                // Only a paper inside its time window opens the examination screen. It passes
                // "name" as exam and paper names joined by " - ", and "key" and "key2" as the exam
                // and paper keys.
                if (exam.isCanStart()) {
                    Intent intentExamination = new Intent(context, UserExaminationActivity.class);
                    String examPaper = exam.getExamName() + " - " + exam.getPaperName();
                    intentExamination.putExtra("name", examPaper);
                    intentExamination.putExtra("key", exam.getExamKey());
                    intentExamination.putExtra("key2", exam.getPaperKey());
                    startActivity(intentExamination);
                } else {
                    Toast.makeText(context, "cannot start this exam", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Shows whether the student was marked present or absent today, using a live query over
     * today's date range whose listener is tracked for the lifecycle.
     */
    private void showTodaysAttendance(String studentKey) {
        // Subtracts the 5 h 30 min offset from now before taking the date string. getLongDate of
        // that string gives the range start.
        long currentDate = new GregorianCalendar().getTimeInMillis() - 19800000L;
        final String stringTodaysDate = MyUtils.getSimpleDate(currentDate);
        long dateTodayStart = MyUtils.getLongDate(stringTodaysDate);
        // 86400000 ms is 24 h, so the query covers one day. startAt and endAt are both inclusive.
        long dateTodayEnd = MyUtils.getLongDate(stringTodaysDate) + 86400000L;

        Query query = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("student").child("attendance").child(studentKey)
                .orderByChild("date").startAt(dateTodayStart).endAt(dateTodayEnd);
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // No record for today gives the grey "unmarked" banner.
                if (!dataSnapshot.exists()) {
                    linearLayoutEventContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.greyLighten1));
                    imageViewCalendarImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.school));
                    texViewAttendanceTitle.setText(getString(R.string.unmarked));
                }
                // When the day has several records, the last one in date order decides the banner.
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    if (snapshot.child("status").getValue(Boolean.class)) {
                        linearLayoutEventContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.holiday));
                        imageViewCalendarImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.present_student));
                        texViewAttendanceTitle.setText(String.valueOf(student.getName() + " " + getString(R.string.was_present_today)));
                    } else {
                        linearLayoutEventContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.absent));
                        imageViewCalendarImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.absent_student));
                        texViewAttendanceTitle.setText(String.valueOf(student.getName() + " " + getString(R.string.was_absent_today)));
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                MyUtils.logThis("error = " + databaseError.getMessage());
            }
        };
        // Detaches and forgets any earlier attendance listener, so switching students leaves only
        // the current query live.
        for (Map.Entry<Query, ValueEventListener> entry : hashMapRefEvent.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
        hashMapRefEvent.clear();
        // A continuing listener, unlike the other reads. It is stored so onStop can remove it and
        // onStart can add it again.
        query.addValueEventListener(valueEventListener);
        hashMapRefEvent.put(query, valueEventListener);
    }


    /**
     * Counts the center's past holidays within the session, marks the count done, and lets the
     * percentage be computed if the present count is also done.
     */
    private void countHolidays() {
        hasHolidays = false;
        countPreviousHolidays = 0;
        Query refHolidays = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("calendar").orderByChild("date");
        refHolidays.keepSynced(true);
        refHolidays.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    HolidayModel holiday = snapshot.getValue(HolidayModel.class);
                    // A calendar entry counts only if it is a holiday dated after the session
                    // start and before todaysDate.
                    if (holiday.getDate() < todaysDate && holiday.getIsHoliday() && holiday.getDate() > centerInfo.getSessionStart()) {
                        countPreviousHolidays++;
                    }
                }

                hasHolidays = true;
                calculateAttendancePercentage();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Turns the two counts into a percentage, then updates the label and progress bar. Working
     * days are the session's days minus Sundays and past holidays.
     */
    private void calculateAttendancePercentage() {

        if (!hasHolidays || !hasAttendancePresents) {
            return;
        }
        // Example: a session span of 100 days with 14 Sundays and 6 holidays gives 80 working
        // days.
        long countSundaysBetween = MyUtils.countSundaysBetween(centerInfo.getSessionStart(), todaysDate);
        long totalWorkingDays = (MyUtils.countDaysBetween(centerInfo.getSessionStart(), todaysDate)) - (countPreviousHolidays + countSundaysBetween);
        // Zero working days is raised to one, so the long division below cannot throw
        // ArithmeticException.
        if (totalWorkingDays == 0) {
            totalWorkingDays = 1;
        }
        // The division is done in long arithmetic before it becomes a double, so the fraction is
        // cut off. Example: 60 presents in 80 days gives 6000 / 80 = 75, shown as "75.0%". 61
        // presents give 76, not 76.25.
        double countPresentsPercentage = ((countAttendancePresents * 100) / totalWorkingDays);

        texViewAttendancePercentage.setText(getResources().getString(R.string.attendance_) + " " + String.valueOf(countPresentsPercentage) + "%");
        // Colours the progress bar with the holiday colour through SRC_IN, which replaces the
        // drawable's own colour.
        int colorAbsent = ContextCompat.getColor(context, R.color.holiday);
        progressBarAttendance.getProgressDrawable().setColorFilter(colorAbsent, PorterDuff.Mode.SRC_IN);
        progressBarAttendance.setProgress((int) countPresentsPercentage);

        // Hides rather than dismisses the loading dialog once attendance is shown.
        progressDialog.hide();
    }

    /**
     * Unlinks a student from the signed-in user and restarts the activity. If the student was the
     * default, or no default is stored, both defaults are cleared in the account and in localDB.
     */
    private void applyStudentDeletion(String studentKey) {
        MyUtils.logThis("no student - deleting student " + studentKey);
        DatabaseReference refUser = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid());
        MyUtils.logThis("localDB.getDefaultStudent() " + localDB.getDefaultStudent());
        Map<String, Object> childUpdates = new HashMap<>();
        // A null value in updateChildren deletes that path, so this removes the student from the
        // user's list in the same atomic write.
        childUpdates.put("students/" + studentKey, null);
        // Clearing the local defaults lets the next readUser pick a new pair from the remaining
        // students.
        if (localDB.getDefaultStudent() == null || localDB.getDefaultStudent().equals(null) || localDB.getDefaultStudent().equals(studentKey)) {
            childUpdates.put("profile/defaultStudent", null);
            childUpdates.put("profile/defaultStudentCenter", null);
            localDB.setDefaultStudent(null);
            localDB.setDefaultStudentCenter(null);
        }
        refUser.updateChildren(childUpdates)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        progressDialog.dismiss();
                        // Restarts with the same intent, so the whole load sequence runs again on
                        // the updated account.
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Binds the drawer, the toggle and the header views. It must run before the auth listener
     * fires, because that listener writes to navMenu and the header views.
     */
    private void setupNavigationDrawer() {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        // Kept so the auth listener can hide items and addStudentsToNavigationDrawer can append
        // the students submenu.
        navMenu = navigationView.getMenu();
        navigationView.setNavigationItemSelectedListener(this);
        View header = navigationView.getHeaderView(0);
        imageViewUser = header.findViewById(R.id.imageViewUser);
        textViewUsername = header.findViewById(R.id.textViewUsername);
        textViewUserEmail = header.findViewById(R.id.textViewUserEmail);
    }

    /**
     * Back closes an open drawer first and only leaves the screen when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles the fixed drawer items. Student items added at runtime also end here after their own
     * click handler returns false.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Logs the logout as a LOGIN analytics event named "logout". signOut triggers the auth
        // listener's signed-out branch, which reloads the screen as a visitor.
        if (id == R.id.nav_logout) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "logout");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
            firebaseAuth.signOut();
        } else if (id == R.id.nav_admission) {
            Intent intent = new Intent(context, AdmissionActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_manage_students) {
            Intent intent = new Intent(context, ManageStudentsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_change_language) {
            Intent intent = new Intent(context, LanguageActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_about) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "click");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "About Us");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Like");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("URL", "https://www.edu-app.example");
            startActivity(intent);
        }

        // Every selection closes the drawer and reports the item as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Reads the unread counts that localDB keeps per section and shows each count on its tile. A
     * count of zero or less hides the badge.
     */
    private void showNotificationBadges() {
        int circularNew = localDB.getNewData("circular");
        // The key names differ from the tiles: "studentAttendance" drives the calendar badge,
        // "score" the results badge and "studentMessaging" the messaging badge.
        int attendanceNew = localDB.getNewData("studentAttendance");
        int paymentNew = localDB.getNewData("payment");
        int studyMaterialNew = localDB.getNewData("studyMaterial");
        int homeworkNew = localDB.getNewData("homework");
        int careerNew = localDB.getNewData("career");
        int messagingNew = localDB.getNewData("studentMessaging");
        int examNew = localDB.getNewData("score");

        if (circularNew > 0) {
            textViewCircularCount.setVisibility(View.VISIBLE);
            textViewCircularCount.setText(String.valueOf(circularNew));
        } else {
            textViewCircularCount.setVisibility(View.GONE);
        }
        if (attendanceNew > 0) {
            textViewCalendarCount.setVisibility(View.VISIBLE);
            textViewCalendarCount.setText(String.valueOf(attendanceNew));
        } else {
            textViewCalendarCount.setVisibility(View.GONE);
        }
        if (paymentNew > 0) {
            textViewPaymentsCount.setVisibility(View.VISIBLE);
            textViewPaymentsCount.setText(String.valueOf(paymentNew));
        } else {
            textViewPaymentsCount.setVisibility(View.GONE);
        }
        if (studyMaterialNew > 0) {
            textViewStudyMaterialsCount.setVisibility(View.VISIBLE);
            textViewStudyMaterialsCount.setText(String.valueOf(studyMaterialNew));
        } else {
            textViewStudyMaterialsCount.setVisibility(View.GONE);
        }
        if (homeworkNew > 0) {
            textViewHomeworkCount.setVisibility(View.VISIBLE);
            textViewHomeworkCount.setText(String.valueOf(homeworkNew));
        } else {
            textViewHomeworkCount.setVisibility(View.GONE);
        }
        if (careerNew > 0) {
            textViewCareerCount.setVisibility(View.VISIBLE);
            textViewCareerCount.setText(String.valueOf(careerNew));
        } else {
            textViewCareerCount.setVisibility(View.GONE);
        }
        if (messagingNew > 0) {
            textViewMessagingCount.setVisibility(View.VISIBLE);
            textViewMessagingCount.setText(String.valueOf(messagingNew));
        } else {
            textViewMessagingCount.setVisibility(View.GONE);
        }
        if (examNew > 0) {
            textViewResultsCount.setVisibility(View.VISIBLE);
            textViewResultsCount.setText(String.valueOf(examNew));
        } else {
            textViewResultsCount.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a long Snackbar on the toolbar with the no-connection text in white.
     */
    private void showNoInternetSnack() {
        String message = getResources().getString(R.string.no_internet_connection);
        int color = Color.WHITE;
        Snackbar snackbar = Snackbar.make(toolbar, message, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(color);
        snackbar.show();
    }

    /**
     * Resumes Glide requests paused in onPause and refreshes the badges each time the screen
     * returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
        showNotificationBadges();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The auth listener fires when it is added, so each start re-runs the signed-in or
        // signed-out setup. authFlag keeps a signed-in user from being reloaded.
        firebaseAuth.addAuthStateListener(authStateListener);

        // Re-attaches the tracked attendance listener that onStop removed. On the first start the
        // map is still empty.
        for (Map.Entry<Query, ValueEventListener> entry : hashMapRefEvent.entrySet()) {
            entry.getKey().addValueEventListener(entry.getValue());
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        // A temporary student view lasts only until the screen stops, after which localDB forgets
        // it.
        if (localDB.getTempStudentView()) {
            localDB.removeTempStudentView();
        }

        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }

        // Removes the live listeners but keeps the map entries, so onStart can re-add the same
        // query and listener pairs.
        for (Map.Entry<Query, ValueEventListener> entry : hashMapRefEvent.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees Glide's memory cache and lets both material adapters release their resources.
        Glide.get(this).clearMemory();
        if (circularAdapter != null) {
            circularAdapter.onDestroy();
        }
        if (studyMaterialsAdapter != null) {
            studyMaterialsAdapter.onDestroy();
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the dialog, pauses image loading and drops the pending rating launch, so
        // nothing pops up after the user leaves.
        progressDialog.dismiss();
        Glide.with(context).pauseRequests();
        appRatingHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refreshes the badges when the stopped activity comes back.
        showNotificationBadges();
    }
}
