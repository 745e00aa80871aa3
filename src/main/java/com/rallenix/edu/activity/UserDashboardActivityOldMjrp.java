/*
 * Implements the student dashboard for a signed-in user. It reads the user's linked students from
 * Firebase Realtime Database, settles on a default student and center in LocalDB, and subscribes
 * messaging topics. From those two ids it loads center info, the student's short profile, the
 * dynamic content categories and the latest circulars. The auth listener is registered in onStart
 * and removed in onStop. authFlag makes sure that readUser starts the loading chain only once per
 * activity instance. Center info then triggers update prompts and automatic attendance, while a
 * student profile that stays missing unlinks that student and restarts the chain through readUser.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.CircularRecyclerAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AttendanceModel;
import com.rallenix.edu.model.CenterInfoModel;
import com.rallenix.edu.model.CircularModel;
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
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementing the drawer's item listener lets setupNavigationDrawer register this activity
 * itself, so every drawer tap arrives in onNavigationItemSelected.
 */
public class UserDashboardActivityOldMjrp extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set to this at the start of init, before any other use. The anonymous listeners and database
     * callbacks use it as their Context, and readStudentInfo casts it back to Activity to check
     * isFinishing.
     */
    private Context context;
    /**
     * Shown as soon as init runs. It normally ends when readStudentInfo has filled the profile
     * views. Auth loss, a profile read error and onPause also end it, and applyStudentDeletion
     * shows it again while its update is in flight.
     */
    private ProgressDialog progressDialog;

    private RelativeLayout rlCalendar, rlStudyMaterials, rlHomework, rlPayments, rlResults, rlSyllabus, rlMessaging, rlExams, rlTransport, rlLiveClass;
    private CardView cardViewExtra1, cardViewExtra2, cardViewExtra3;
    private ImageView imageViewStudent, imageViewCenterLogo, imageViewShare, imageViewExtra1, imageViewExtra2, imageViewExtra3, imageViewMap, imageViewLiveMjrp;
    private TextView textViewCenterName, textViewCenterTiming, textViewCenterDescription, textViewCenterAddress, textViewCircularDescription, textViewCircularCount;
    private TextView textViewId, textViewRoll, textViewProgramme, textViewExtra1, textViewExtra2, textViewExtra3, textViewCalendarCount, textViewStudyMaterialsCount, textViewHomeworkCount, textViewPaymentsCount, textViewMessagingCount, textViewResultsCount;
    private ImageButton imageButtonFacebook, imageButtonGoogle, imageButtonTwitter, imageButtonLinkedIn, imageButtonJD, imageButtonCall, imageButtonEmail, imageButtonWebsite;
    private Button buttonViewAllCircular;
    private RecyclerView recyclerViewCircular;
    private CircularRecyclerAdapter circularAdapter;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private LinearLayout linearLayoutExtra, linearLayoutDynamicContent;

    private Toolbar toolbar;
    private DrawerLayout drawer;
    /**
     * Replaced with a fresh list on every circular read rather than cleared, so an adapter built
     * from an older list keeps its own reference.
     */
    private ArrayList<CircularModel> arrayCircular = new ArrayList<>();
    /**
     * Filled by readStudentInfo. The topic-subscription callbacks read its course and batch again
     * when they complete.
     */
    private StudentShortModel student;
    /**
     * Filled by readCenterInfo. The link and card click listeners call its getters at click time
     * rather than copying the values, so they use whatever centerInfo holds when tapped.
     */
    private CenterInfoModel centerInfo;

    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;

    private LocalDB localDB;
    /**
     * Holds the delayed rating prompt posted in init. onPause clears every pending callback on it,
     * so the prompt only opens if the dashboard stays in front for the full delay.
     */
    private Handler appRatingHandler = new Handler();
    /**
     * The auth listener fires on every registration in onStart and on each auth change. Once this
     * flag is set, later signed-in callbacks skip readUser, so returning to the screen does not
     * restart the whole loading chain.
     */
    private Boolean authFlag = false;
    private LayoutInflater inflater;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Counts consecutive empty reads of the student profile. It is reset to 0 only when the retry
     * limit is reached.
     */
    private int retry = 0;
    /**
     * Remembers the path and listener of the persistent categories subscription, so it can be
     * removed before a new one is added and again in onDestroy.
     */
    private DatabaseReference dynamicCategoriesRef;
    private ValueEventListener dynamicCategoriesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_dashboard2);

        init();
        setOnClickListeners();
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);

    }

    /**
     * Binds the toolbar and every dashboard view, and creates LocalDB and the loading dialog. It
     * also records this launch and may schedule the rating prompt.
     */
    private void init() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.dashboard));
        setSupportActionBar(toolbar);
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);

        // Must precede the ProgressDialog construction below, which receives this field. The
        // anonymous listeners created later read the same field.
        context = this;
        localDB = new LocalDB(this);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Back can cancel the dialog, but a tap outside it does not. It stays up from the first
        // frame until the student profile arrives or an error hides it.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        imageViewStudent = (ImageView) findViewById(R.id.imageViewStudent);
        textViewId = (TextView) findViewById(R.id.textViewId);
        textViewProgramme = (TextView) findViewById(R.id.textViewProgramme);
        textViewRoll = (TextView) findViewById(R.id.textViewRoll);
        textViewCenterTiming = (TextView) findViewById(R.id.textViewCenterTiming);
        textViewCenterName = (TextView) findViewById(R.id.textViewCenterName);
        imageViewCenterLogo = (ImageView) findViewById(R.id.imageViewCenterLogo);
        textViewCenterDescription = (TextView) findViewById(R.id.textViewCenterDescription);
        textViewCenterAddress = (TextView) findViewById(R.id.textViewCenterAddress);
        imageViewMap = (ImageView) findViewById(R.id.imageViewMap);
        imageViewLiveMjrp = (ImageView) findViewById(R.id.imageViewLiveMjrp);
        textViewCircularDescription = (TextView) findViewById(R.id.textViewCircularDescription);
        buttonViewAllCircular = (Button) findViewById(R.id.buttonViewAllCircular);
        textViewCircularCount = (TextView) findViewById(R.id.textViewCircularCount);
        rlCalendar = (RelativeLayout) findViewById(R.id.rlCalendar);
        textViewCalendarCount = (TextView) findViewById(R.id.textViewCalendarCount);
        rlStudyMaterials = (RelativeLayout) findViewById(R.id.rlStudyMaterials);
        textViewStudyMaterialsCount = (TextView) findViewById(R.id.textViewStudyMaterialsCount);
        rlHomework = (RelativeLayout) findViewById(R.id.rlHomework);
        textViewHomeworkCount = (TextView) findViewById(R.id.textViewHomeworkCount);
        rlPayments = (RelativeLayout) findViewById(R.id.rlPayments);
        textViewPaymentsCount = (TextView) findViewById(R.id.textViewPaymentsCount);
        rlResults = (RelativeLayout) findViewById(R.id.rlResults);
        textViewResultsCount = (TextView) findViewById(R.id.textViewResultsCount);
        rlSyllabus = (RelativeLayout) findViewById(R.id.rlSyllabus);
        rlMessaging = (RelativeLayout) findViewById(R.id.rlMessaging);
        rlExams = (RelativeLayout) findViewById(R.id.rlExams);
        textViewMessagingCount = (TextView) findViewById(R.id.textViewMessagingCount);
        rlTransport = (RelativeLayout) findViewById(R.id.rlTransport);
        rlLiveClass = (RelativeLayout) findViewById(R.id.rlLiveClass);
        imageButtonFacebook = (ImageButton) findViewById(R.id.imageButtonFacebook);
        imageButtonGoogle = (ImageButton) findViewById(R.id.imageButtonGoogle);
        imageButtonTwitter = (ImageButton) findViewById(R.id.imageButtonTwitter);
        imageButtonLinkedIn = (ImageButton) findViewById(R.id.imageButtonLinkedIn);
        imageButtonJD = (ImageButton) findViewById(R.id.imageButtonJD);
        imageButtonEmail = (ImageButton) findViewById(R.id.imageButtonEmail);
        imageButtonWebsite = (ImageButton) findViewById(R.id.imageButtonWebsite);
        imageButtonCall = (ImageButton) findViewById(R.id.imageButtonCall);
        imageViewShare = (ImageView) findViewById(R.id.imageViewShare);

        linearLayoutExtra = (LinearLayout) findViewById(R.id.linearLayoutExtra);
        linearLayoutDynamicContent = (LinearLayout) findViewById(R.id.linearLayoutDynamicContent);
        cardViewExtra1 = (CardView) findViewById(R.id.cardViewExtra1);
        cardViewExtra2 = (CardView) findViewById(R.id.cardViewExtra2);
        cardViewExtra3 = (CardView) findViewById(R.id.cardViewExtra3);
        imageViewExtra1 = (ImageView) findViewById(R.id.imageViewExtra1);
        imageViewExtra2 = (ImageView) findViewById(R.id.imageViewExtra2);
        imageViewExtra3 = (ImageView) findViewById(R.id.imageViewExtra3);
        textViewExtra1 = (TextView) findViewById(R.id.textViewExtra1);
        textViewExtra2 = (TextView) findViewById(R.id.textViewExtra2);
        textViewExtra3 = (TextView) findViewById(R.id.textViewExtra3);

        recyclerViewCircular = (RecyclerView) findViewById(R.id.recyclerViewCircular);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Reverse layout combined with stacking from the end shows the last adapter item at the
        // top. The circular query returns items in ascending date order, so the newest circular
        // appears first.
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(true);
        recyclerViewCircular.setLayoutManager(layoutManager);

        // Kept in a field because readDynamicCategories inflates rows with it and readCircular
        // passes it to the circular adapter.
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // setOpen records this launch in LocalDB, and getOpen returns the stored count. The rating
        // prompt is scheduled only when that count is a multiple of 20 (for example 20, 40 or 60)
        // and getRating is false. The same count drives the optional update prompt in
        // checkAppStability.
        localDB.setOpen();
        if ((localDB.getOpen() % 20 == 0) && !localDB.getRating()) {
            // Starts AppRatingActivity after 5000 ms. If onPause runs first, the runnable is
            // removed and the prompt waits for the next qualifying launch.
            appRatingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(context, AppRatingActivity.class);
                    startActivity(intent);
                }
            }, 5000);
        }

    }

    /**
     * Wires the fixed navigation targets once at creation. Each tile starts its own screen and
     * leaves the dashboard on the back stack. Listeners that depend on center data are attached
     * later, in readCenterInfo.
     */
    private void setOnClickListeners() {
        imageViewLiveMjrp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserLiveClassActivity.class);
                // This image opens the live class screen with one fixed key in the "key" extra,
                // whereas the rlLiveClass tile opens the same screen without any extra.
                intent.putExtra("key", "-M67ANKJXEKiBAD9-5qO");
                startActivity(intent);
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
                Intent intent = new Intent(context, UserCircularActivity.class);
                startActivity(intent);
            }
        });

        rlCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserCalendarActivity.class);
                startActivity(intent);
            }
        });

        rlMessaging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserQueryActivity.class);
                startActivity(intent);
            }
        });

        rlExams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserExamListActivity.class);
                startActivity(intent);
            }
        });

        rlSyllabus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserSyllabusActivity.class);
                startActivity(intent);
            }
        });

        rlPayments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserFeeActivity.class);
                startActivity(intent);
            }
        });

        rlResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserResultActivity.class);
                startActivity(intent);
            }
        });

        rlStudyMaterials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserStudyMaterialsActivity.class);
                startActivity(intent);
            }
        });

        rlLiveClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserLiveClassActivity.class);
                startActivity(intent);
            }
        });

        rlHomework.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserHomeworkActivity.class);
                startActivity(intent);
            }
        });

        rlTransport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserTransportActivity.class);
                startActivity(intent);
            }
        });

        imageViewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store link in the shared text is built from the running package name, so it
                // always points to the installed app's own listing.
                String appPackageName = context.getPackageName();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "I'am using this learning app " + getString(R.string.app_name) + " it's very informative. Download at: https://play.google.com/store/apps/details?id=" + appPackageName);
                sendIntent.setType("text/plain");

                Bundle bundle = new Bundle();
                bundle.putString("item_id", "sharing");
                bundle.putString("item_name", "App sharing");
                bundle.putString("item_category", "Promotion");

                // ACTION_SEND with a text/plain type lets the system offer any app that accepts
                // plain text.
                context.startActivity(sendIntent);
            }
        });
    }

    /**
     * Only builds the listener; onStart registers it and onStop removes it. A null current user
     * clears the back stack down to OutActivity and finishes this screen. A signed-in user is read
     * into firebaseUser, and the first such callback starts readUser.
     */
    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    Intent intent = new Intent(context, OutActivity.class);
                    // CLEAR_TOP together with finish() keeps the back button from returning to a
                    // dashboard whose user has signed out.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // Later methods read this field for the user's uid, email and display name:
                    // readUser, handleFcmToken, applyStudentDeletion and the email button.
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        MyUtils.logThis("uid = " + firebaseUser.getUid() + " email = " + firebaseUser.getEmail());
                        readUser();
                    }
                }
            }
        };
    }

    /**
     * Reads /user/{uid} once and decides the default student and center before any center-scoped
     * read starts. It runs again after applyStudentDeletion, and then the cleared defaults let it
     * pick a different linked student.
     */
    private void readUser() {
        DatabaseReference refUser = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid())
                ;
        // keepSynced keeps this node cached locally, so a single-value read can still be answered
        // offline after the first sync.
        refUser.keepSynced(true);
        refUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The screen continues when the user has linked students or LocalDB marks a
                // temporary student view. In every other case the else branch sends the user to
                // add a student.
                if (dataSnapshot.child("students").exists() || localDB.getTempStudentView()) {
                    String studentId = "";
                    String centerId = "";
                    // Each child of "students" maps a student id to its center id. The loop
                    // overwrites on every pass, so only the last child survives. For example, {s1:
                    // c1, s2: c2} leaves s2 and c2 as the candidates.
                    for (DataSnapshot snapStudent : dataSnapshot.child("students").getChildren()) {
                        studentId = snapStudent.getKey();
                        centerId = snapStudent.getValue(String.class);
                    }
                    // The candidates are stored only when no default exists yet. An existing
                    // default always wins, and after applyStudentDeletion has set both to null,
                    // the next pass adopts the last linked student.
                    if(localDB.getDefaultStudent()==null){
                        localDB.setDefaultStudent(studentId);
                    }

                    if(localDB.getDefaultStudentCenter()==null){
                        localDB.setDefaultStudentCenter(centerId);
                    }

                    // These breadcrumbs go into crash reports, so a crash can be matched to the
                    // center, student and user involved.
                    crashlytics.log("center " + localDB.getDefaultStudentCenter());
                    crashlytics.log("student " + localDB.getDefaultStudent() + " from " + localDB.getDefaultStudentCenter());
                    crashlytics.log("user " + firebaseUser.getUid() + " , " + firebaseUser.getEmail());

                    // A topic is marked as subscribed only when its subscription succeeded.
                    // Temporary views never subscribe.
                    if (!localDB.getSubscription(localDB.getDefaultStudent()) && !localDB.getTempStudentView()) {
                        // The topic name is the default student's id. A failed subscription leaves
                        // the LocalDB mark unset, so the next readUser tries again.
                        FirebaseMessaging.getInstance().subscribeToTopic(localDB.getDefaultStudent()).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    localDB.setSubscription(localDB.getDefaultStudent());
                                }
                            }
                        });
                    }

                    // The same rule applies to the center topic, which is named after the default
                    // center id.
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

                    // All the reads below build their paths from the default center and student,
                    // so the defaults must be set before this point.
                    readCenterInfo();
                    // The four reads run concurrently and may complete in any order. Each callback
                    // only touches its own part of the screen, so no read waits for another.
                    readStudentInfo();
                    readDynamicCategories();
                    readCircular();
                } else {
                    MyUtils.logThis("no student is added");
                    // A user with no linked student lands on the search screen. CLEAR_TOP and
                    // finish() remove the dashboard from the back stack.
                    Intent intent = new Intent(context, SearchStudentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A failed or denied read shows the database error in a dialog and leaves the
                // screen as it is.
                MyUtils.showSimpleDialog(context,"OOPS",databaseError.getMessage());
            }
        });
    }

    /**
     * Subscribes to /center/{center}/dynamic/categories with a persistent listener and builds one
     * card per category. Because readUser can run more than once, any earlier listener is removed
     * first, so only one subscription feeds the layout at a time.
     */
    private void readDynamicCategories() {
        DatabaseReference refContentCategories = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("dynamic").child("categories");
        refContentCategories.keepSynced(true);
        if (dynamicCategoriesRef != null && dynamicCategoriesListener != null) {
            dynamicCategoriesRef.removeEventListener(dynamicCategoriesListener);
        }
        dynamicCategoriesRef = refContentCategories;
        dynamicCategoriesListener = refContentCategories.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapContentCategory) {
                // Rows are rebuilt only when the node has children. The whole container is cleared
                // first, so an update replaces the rows instead of appending duplicates. An update
                // that leaves the node empty keeps the current rows.
                if(snapContentCategory.hasChildren()){
                    linearLayoutDynamicContent.removeAllViews();
                    for(DataSnapshot snap : snapContentCategory.getChildren()){
                        // Declared final so the click listener below can capture this category's
                        // key.
                        final String key = snap.getKey();
                        String name = snap.child("name").getValue(String.class);
                        String description = snap.child("description").getValue(String.class);
                        final String image = snap.child("image").getValue(String.class);
                        View view = inflater.inflate(R.layout.row_dynamic_content, null);
                        CardView cardViewContainer = (CardView) view.findViewById(R.id.cardViewContainer);
                        ImageView imageViewImage = (ImageView) view.findViewById(R.id.imageViewImage);
                        TextView textViewName = (TextView) view.findViewById(R.id.textViewName);
                        TextView textViewDescription = (TextView) view.findViewById(R.id.textViewDescription);
                        textViewName.setText(name);
                        textViewDescription.setText(description);
                        MyUtils.loadFullImage(context,imageViewImage,image);
                        // Tapping a card opens the dynamic content screen with the category key in
                        // the "key" extra.
                        cardViewContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, UserDynamicContentActivity.class);
                                intent.putExtra("key", key);
                                startActivity(intent);
                            }
                        });
                        linearLayoutDynamicContent.addView(view);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Reads the short profile at /center/{center}/student/profile_short/{student} once. A missing
     * node is retried before the student is unlinked. An inactive student is redirected away.
     * Otherwise the header is filled, course and batch topics are subscribed, and the device token
     * is registered.
     */
    private void readStudentInfo() {
        DatabaseReference refStudent = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("student").child("profile_short").child(localDB.getDefaultStudent());

        refStudent.keepSynced(true);
        refStudent.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                MyUtils.logThis("student dataSnapshot=" + dataSnapshot);

                if (!dataSnapshot.exists()) {
                    // retry a few times before treating the student as deleted
                    retry++;
                    // Each miss increments retry before the test, so misses 1 through 9 each
                    // schedule another read after 1000 ms. The tenth consecutive miss takes the
                    // else branch. A profile that never appears therefore costs about nine seconds
                    // before applyStudentDeletion runs.
                    if (retry < 10) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.logThis("retry");
                                readStudentInfo();
                            }
                        }, 1000);
                    } else {
                        // The counter is reset first, so a later lookup after the unlink starts
                        // again from zero.
                        retry = 0;
                        applyStudentDeletion();
                    }
                } else {
                    student = dataSnapshot.getValue(StudentShortModel.class);
                    // An inactive student gets a toast, and the dashboard finishes in favour of
                    // ManageStudentsActivity. The return skips all the header, topic and token
                    // work below.
                    if (!student.isActive()) {
                        Toast.makeText(context, student.getName() + " is not allowed to use the application. contact admin", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(context, ManageStudentsActivity.class);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    collapsingToolbarLayout.setTitle(student.getName());
                    // The male icon is the default and the female icon replaces it when the gender
                    // is "Female". A stored image then loads over either icon.
                    imageViewStudent.setImageResource(R.drawable.ic_student_male);
                    if (student.getGender().equals("Female")) {
                        imageViewStudent.setImageResource(R.drawable.ic_student_female);
                    }
                    // The image load also requires that the activity is not finishing, so no image
                    // request starts for a screen that is already going away.
                    if (student.getImage() != null && !student.getImage().equals("") && !((Activity) context).isFinishing()) {
                        MyUtils.loadStudentImageGlide(context, imageViewStudent, student.getImage());
                    }
                    toolbar.setTitle(student.getName());
                    textViewRoll.setText(String.valueOf(student.getRoll()));
                    textViewProgramme.setText(String.valueOf(student.getCourseName() + " - " + student.getBatchName()));
                    textViewId.setText(String.valueOf(student.getId()));


                    // Course and batch topics follow the same rule as the student and center
                    // topics. A topic is marked in LocalDB only after a successful subscription,
                    // and temporary views never subscribe.
                    if (!localDB.getSubscription(student.getCourse()) && !localDB.getTempStudentView()) {
                        FirebaseMessaging.getInstance().subscribeToTopic(student.getCourse()).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    localDB.setSubscription(student.getCourse());
                                }
                            }
                        });
                    }
                    if (!localDB.getSubscription(student.getBatch()) && !localDB.getTempStudentView()) {
                        FirebaseMessaging.getInstance().subscribeToTopic(student.getBatch()).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    localDB.setSubscription(student.getBatch());
                                }
                            }
                        });
                    }
                    // Only a real linked student registers this device's token. A temporary view
                    // leaves the relation node untouched.
                    if (!localDB.getTempStudentView()) {

                        handleFcmToken();
                    }
                    // This is the normal end of the loading dialog that init showed.
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                MyUtils.hideProgress(context, progressDialog);
                MyUtils.showSimpleDialog(context,"OOPS",databaseError.getMessage());
            }
        });

    }

    /**
     * Fetches this install's messaging token, then records it under
     * /center/{center}/student/relation/{student}/user/{token} with the user's uid as the value.
     * The node is read first and written only when it is absent, so repeat launches make no
     * writes. The default ids are read from LocalDB when the token arrives.
     */
    private void handleFcmToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String mToken = instanceIdResult.getToken();
                        final DatabaseReference userToken = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                .child("center").child(localDB.getDefaultStudentCenter())
                                .child("student").child("relation")
                                .child(localDB.getDefaultStudent())
                                .child("user").child(mToken);
                        userToken.keepSynced(true);
                        userToken.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot2) {
                                if (!dataSnapshot2.exists()) {
                                    //Save token and uid in relation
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
     * Reads /center/{center}/info once into centerInfo. It fills the center header, shows or hides
     * each contact and link button, and shows each extra card only when it is fully configured.
     * After that it runs the version check and, when the center enables it, automatic attendance,
     * because both need values from this same snapshot.
     */
    private void readCenterInfo() {
        DatabaseReference refCenterInfo = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("info");
        refCenterInfo.keepSynced(true);
        refCenterInfo.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                centerInfo = dataSnapshot.getValue(CenterInfoModel.class);

                textViewCenterName.setText(centerInfo.getName());
                // A logo is loaded only when one is set. An empty or null value keeps the image
                // from the layout.
                if (!TextUtils.isEmpty(centerInfo.getLogo())) {
                    MyUtils.loadStudentImageGlide(context, imageViewCenterLogo, centerInfo.getLogo());
                }
                textViewCenterTiming.setText(getResources().getString(R.string.timings) + MyUtils.getFormattedTime(centerInfo.getStartTime()) + " to " + MyUtils.getFormattedTime(centerInfo.getEndTime()));
                textViewCenterDescription.setText(centerInfo.getDescription());
                textViewCenterAddress.setText(centerInfo.getAddress());
                // The map click is wired only when both coordinates are present. Otherwise the map
                // image gets no listener at all.
                if (centerInfo.getLatitude() != null && centerInfo.getLongitude() != null) {
                    MyUtils.logThis(centerInfo.getLatitude() + " , " + centerInfo.getLongitude());
                    imageViewMap.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The coordinates go into a public maps query URL, and ACTION_VIEW
                            // lets a maps app or the browser open it.
                            String latLongUri = "http://maps.google.com/maps?q=loc:" + centerInfo.getLatitude() + "," + centerInfo.getLongitude();
                            Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(latLongUri));
                            context.startActivity(i);
                        }
                    });
                }

                // Each link button follows the same rule. A non-empty value attaches a click that
                // opens the URL in WebViewActivity, and an empty one sets the button to GONE. Only
                // this first button is also set VISIBLE here; the others keep their layout
                // visibility when their link is set.
                if(!TextUtils.isEmpty(centerInfo.getFacebook())){
                    imageButtonFacebook.setVisibility(View.VISIBLE);
                    imageButtonFacebook.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context,WebViewActivity.class);
                            intent.putExtra("URL",centerInfo.getFacebook());
                            startActivity(intent);
                        }
                    });
                } else {
                    imageButtonFacebook.setVisibility(View.GONE);
                }

                if(!TextUtils.isEmpty(centerInfo.getGoogle())){
                    imageButtonGoogle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context,WebViewActivity.class);
                            intent.putExtra("URL",centerInfo.getGoogle());
                            startActivity(intent);
                        }
                    });
                }
                else {
                    imageButtonGoogle.setVisibility(View.GONE);
                }

                if(!TextUtils.isEmpty(centerInfo.getTwitter())){
                    imageButtonTwitter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context,WebViewActivity.class);
                            intent.putExtra("URL",centerInfo.getTwitter());
                            startActivity(intent);
                        }
                    });
                }
                else {
                    imageButtonTwitter.setVisibility(View.GONE);
                }

                if(!TextUtils.isEmpty(centerInfo.getLinkedin())){
                    imageButtonLinkedIn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context,WebViewActivity.class);
                            intent.putExtra("URL",centerInfo.getLinkedin());
                            startActivity(intent);
                        }
                    });
                }
                else {
                    imageButtonLinkedIn.setVisibility(View.GONE);
                }

                if(!TextUtils.isEmpty(centerInfo.getJustdial())){
                    imageButtonJD.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context,WebViewActivity.class);
                            intent.putExtra("URL",centerInfo.getJustdial());
                            startActivity(intent);
                        }
                    });
                }
                else {
                    imageButtonJD.setVisibility(View.GONE);
                }

                if(!TextUtils.isEmpty(centerInfo.getEmail())){
                    imageButtonEmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // ACTION_SENDTO with a bare mailto: URI limits the choice to email
                            // apps. The address goes in EXTRA_EMAIL, and the body includes the
                            // signed-in user's display name.
                            String[] TO = {centerInfo.getEmail()};
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            emailIntent.setData(Uri.parse("mailto:"));
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Greetings");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, "Hello from " + firebaseUser.getDisplayName());

                            // resolveActivity returns null when no installed app can handle the
                            // intent, and in that case the tap does nothing instead of throwing
                            // ActivityNotFoundException.
                            if (emailIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(emailIntent);
                            }
                        }
                    });
                }
                else {
                    imageButtonEmail.setVisibility(View.GONE);
                }

                if(!TextUtils.isEmpty(centerInfo.getWebsite())){
                    imageButtonWebsite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context,WebViewActivity.class);
                            intent.putExtra("URL",centerInfo.getWebsite());
                            startActivity(intent);
                        }
                    });
                }
                else {
                    imageButtonWebsite.setVisibility(View.GONE);
                }

                if(!TextUtils.isEmpty(centerInfo.getContact())){
                    imageButtonCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_DIAL only pre-fills the number in the dialer and places no
                            // call, so no call permission is needed.
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse("tel:" + centerInfo.getContact()));
                            startActivity(callIntent);
                        }
                    });
                }
                else {
                    imageButtonCall.setVisibility(View.GONE);
                }


                // An extra card appears only when its text, image and URL are all non-empty. Shown
                // cards also reveal the shared container. A card that lacks any of the three
                // becomes INVISIBLE rather than GONE, so it keeps its slot and the other cards do
                // not shift.
                if (!TextUtils.isEmpty(centerInfo.getExtraText1()) && !TextUtils.isEmpty(centerInfo.getExtraImage1()) && !TextUtils.isEmpty(centerInfo.getExtraUrl1())) {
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
                } else {
                    cardViewExtra1.setVisibility(View.INVISIBLE);
                }

                if (!TextUtils.isEmpty(centerInfo.getExtraText2()) && !TextUtils.isEmpty(centerInfo.getExtraImage2()) && !TextUtils.isEmpty(centerInfo.getExtraUrl2())) {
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
                } else {
                    cardViewExtra2.setVisibility(View.INVISIBLE);
                }

                if (!TextUtils.isEmpty(centerInfo.getExtraText3()) && !TextUtils.isEmpty(centerInfo.getExtraImage3()) && !TextUtils.isEmpty(centerInfo.getExtraUrl3())) {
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
                } else {
                    cardViewExtra3.setVisibility(View.INVISIBLE);
                }
                // The version check always runs once center info arrives. Attendance is marked
                // only when the center has app attendance turned on.
                checkAppStability();
                if (centerInfo.isAppAttendance()) {
                    markTodaysAttendance();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Compares the installed versionCode with the center's stable and latest versions. If the app
     * is below stable, a non-cancelable "Update Required" dialog appears. If it is at or above
     * stable but below latest, a cancelable prompt appears on every third open. For example,
     * installed 12 with stable 14 gives the forced dialog, and installed 14 with stable 12 and
     * latest 15 gives the optional prompt when the open count is 3, 6, 9 and so on.
     */
    private void checkAppStability() {

        //  version checks apply only to the app's own center
        if (!localDB.getDefaultStudentCenter().equals(getResources().getString(R.string.center_code))) {
            return;
        }
        boolean stableFlag = true;
        PackageInfo packageInfo = null;
        try {
            // If the app's own package info cannot be read, packageInfo stays null and both checks
            // are skipped, so no dialog appears.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            MyUtils.logThis("cant get package info");
        }
        // check for stable version
        if (packageInfo != null && packageInfo.versionCode < centerInfo.getStableVersion()) {
            // Clearing this flag stops the optional prompt below from stacking on top of the
            // forced one.
            stableFlag = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
            builder.setTitle("Update Required");
            builder.setCancelable(false);
            builder.setMessage("A newer version of this application is available, please update for latest features");
            builder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(myAppLinkToMarket);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "Unable to find app on play store", Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.show();

        }

        if (packageInfo != null && stableFlag && packageInfo.versionCode < centerInfo.getLatestVersion() && (localDB.getOpen() % 3 == 0)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
            builder.setTitle("Update Available");
            builder.setCancelable(true);
            builder.setMessage("A newer version of this application is available, please update for latest features");
            builder.setNegativeButton("LATER", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(myAppLinkToMarket);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "Unable to find app on play store", Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.show();
        }
    }


    /**
     * Checks whether the default student already has an attendance record dated within today's
     * bounds and pushes one if none exists. The date string is parsed back into a long that serves
     * as the start bound, and the end bound adds 86,400,000 ms (24 hours). For a start value S the
     * query covers S through S + 86,400,000, and both bounds are inclusive.
     */
    private void markTodaysAttendance() {
        // setup attendance
        String stringDate = MyUtils.getSimpleDate(new GregorianCalendar().getTimeInMillis());
        long startDateLong = MyUtils.getLongDate(stringDate);
        long endDateLong = MyUtils.getLongDate(stringDate) + 86400000;

        final DatabaseReference refAttendance = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("student").child("attendance")
                .child(localDB.getDefaultStudent());
        // orderByChild("date") with startAt and endAt returns only the records whose date falls in
        // that inclusive range. Any match at all means today is already marked.
        Query q2 = refAttendance.orderByChild("date").startAt(startDateLong).endAt(endDateLong);
        q2.keepSynced(true);
        q2.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    // The new record is timestamped with the current time, carries a note saying
                    // it was marked from the app, and stores the student id. push() gives it a
                    // unique generated key under the student's attendance node.
                    AttendanceModel attendanceModel = new AttendanceModel(System.currentTimeMillis(), "auto marked from app", true, localDB.getDefaultStudent());
                    MyUtils.logThis("save attendance");
                    refAttendance.push().setValue(attendanceModel).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            MyUtils.logThis("Attendance marking error : " + e.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                MyUtils.logThis("error = " + databaseError.getMessage());
            }
        });
    }

    /**
     * Reads the four most recent circulars by date once and rebuilds the adapter from them. With
     * no circulars, the empty-state text appears, the view-all button is hidden, and an adapter
     * over an empty list is still set.
     */
    private void readCircular() {
        final DatabaseReference refCircular = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("announcements").child("circular");
        refCircular.keepSynced(true);

        // limitToLast(4) on a date ordering keeps the four largest dates and returns them in
        // ascending order. The reversed layout manager then shows the newest one at the top.
        Query q = refCircular.orderByChild("date").limitToLast(4);

        q.keepSynced(true);
        q.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                arrayCircular = new ArrayList<>();
                if (!dataSnapshot.exists()) {
                    textViewCircularDescription.setVisibility(View.VISIBLE);
                    buttonViewAllCircular.setVisibility(View.GONE);
                } else {
                    for (DataSnapshot snap : dataSnapshot.getChildren()) {
                        CircularModel circular = snap.getValue(CircularModel.class);
                        // Each model keeps its database key, and the adapter also receives the
                        // circular reference, so it can address individual circular nodes.
                        circular.setKey(snap.getKey());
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
     * Unlinks the default student whose profile could not be found, then runs readUser again. The
     * link and both stored defaults are removed together in a single multi-path updateChildren
     * call. The LocalDB defaults are cleared before the write, so the next readUser treats them as
     * unset and picks a new student, or sends a user with no students left to the search screen.
     */
    private void applyStudentDeletion() {
        MyUtils.logThis("applyStudentDeletion");
        MyUtils.showProgress(context, progressDialog);
        DatabaseReference refUser = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid());

        Map<String, Object> updates = new HashMap<>();
        // Setting a path to null in updateChildren deletes that child, so this removes only the
        // default student's link under the user.
        updates.put("students/" + localDB.getDefaultStudent(), null);
        // The removed student is the default one, so the defaults are always cleared and readUser
        // picks another linked student (or sends a user left with none to add one).
        updates.put("profile/defaultStudent", null);
        updates.put("profile/defaultStudentCenter", null);
        localDB.setDefaultStudent(null);
        localDB.setDefaultStudentCenter(null);
        // A failed write only hides the progress and shows a toast. The local defaults stay
        // cleared, and no reread happens.
        refUser.updateChildren(updates).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                MyUtils.hideProgress(context, progressDialog);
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

    /**
     * Connects the toolbar's navigation button to the drawer. syncState draws the toggle icon for
     * the drawer's current open or closed state.
     */
    private void setupNavigationDrawer() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        // Drawer taps go to onNavigationItemSelected on this activity.
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Reads LocalDB's new-item counters for seven sections and shows each count as a badge. A
     * count of zero or less hides that badge, so a cleared counter removes it on the next refresh.
     */
    private void showNotificationBadges() {
        int newCircular = localDB.getNewData("circular");
        int newCalendar = localDB.getNewData("studentAttendance");
        int newPayments = localDB.getNewData("payment");
        int newStudyMaterials = localDB.getNewData("studyMaterial");
        int newHomework = localDB.getNewData("homework");
        int newMessaging = localDB.getNewData("studentMessaging");
        int newResults = localDB.getNewData("score");
        if (newCircular > 0) {
            textViewCircularCount.setVisibility(View.VISIBLE);
            textViewCircularCount.setText(String.valueOf(newCircular));
        } else {
            textViewCircularCount.setVisibility(View.GONE);
        }

        if (newCalendar > 0) {
            textViewCalendarCount.setVisibility(View.VISIBLE);
            textViewCalendarCount.setText(String.valueOf(newCalendar));
        } else {
            textViewCalendarCount.setVisibility(View.GONE);
        }

        if (newPayments > 0) {
            textViewPaymentsCount.setVisibility(View.VISIBLE);
            textViewPaymentsCount.setText(String.valueOf(newPayments));
        } else {
            textViewPaymentsCount.setVisibility(View.GONE);
        }

        if (newStudyMaterials > 0) {
            textViewStudyMaterialsCount.setVisibility(View.VISIBLE);
            textViewStudyMaterialsCount.setText(String.valueOf(newStudyMaterials));
        } else {
            textViewStudyMaterialsCount.setVisibility(View.GONE);
        }

        if (newHomework > 0) {
            textViewHomeworkCount.setVisibility(View.VISIBLE);
            textViewHomeworkCount.setText(String.valueOf(newHomework));
        } else {
            textViewHomeworkCount.setVisibility(View.GONE);
        }

        if (newMessaging > 0) {
            textViewMessagingCount.setVisibility(View.VISIBLE);
            textViewMessagingCount.setText(String.valueOf(newMessaging));
        } else {
            textViewMessagingCount.setVisibility(View.GONE);
        }

        if (newResults > 0) {
            textViewResultsCount.setVisibility(View.VISIBLE);
            textViewResultsCount.setText(String.valueOf(newResults));
        } else {
            textViewResultsCount.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        // Restarts the Glide requests that onPause suspended, then refreshes the badges so counts
        // changed on other screens show up on return.
        super.onResume();
        Glide.with(context).resumeRequests();
        showNotificationBadges();
    }

    @Override
    protected void onStart() {
        // Firebase calls an auth listener right after it is registered, so every start runs the
        // signed-in or signed-out branch at once. authFlag keeps readUser from repeating.
        super.onStart();
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A temporary student view lasts only while this screen is visible. Leaving it drops the
        // LocalDB mark, so a later readUser with no linked students goes to the search screen.
        if (localDB.getTempStudentView()) {
            localDB.removeTempStudentView();
        }

        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees Glide's memory cache and lets the circular adapter release its resources. Removing
        // the persistent categories listener stops callbacks that would otherwise add rows to
        // views of a destroyed activity.
        super.onDestroy();
        Glide.get(this).clearMemory();
        if (circularAdapter != null) {
            circularAdapter.onDestroy();
        }
        if (dynamicCategoriesRef != null && dynamicCategoriesListener != null) {
            dynamicCategoriesRef.removeEventListener(dynamicCategoriesListener);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog's window from outliving the activity. Clearing the
        // handler cancels a pending rating prompt, and pausing Glide stops image loads while the
        // screen is hidden.
        progressDialog.dismiss();
        Glide.with(context).pauseRequests();
        appRatingHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onResume follows every restart and refreshes the badges again, so the counts show
        // correctly either way.
        showNotificationBadges();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only a closed drawer lets the default back action
        // leave the dashboard.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // MyUtils.navigateStudent handles the chosen item using the toolbar and the auth instance.
        // The drawer then closes, and returning true marks the item as handled.
        MyUtils.navigateStudent(item.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
