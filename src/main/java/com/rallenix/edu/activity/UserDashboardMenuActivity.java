/*
 * Shows the home dashboard for a signed-in user and one selected student, and keeps it filled from
 * Firebase Realtime Database. onCreate binds the views and builds the listeners. onStart registers
 * the auth listener. Its first callback with a signed-in user calls readUser. That picks the
 * default student and center, stores them in LocalDB and then starts readCenterInfo,
 * readStudentInfo and readDynamicCategories, each of which builds its database path from those
 * LocalDB values. If the student profile stays missing after repeated reads, applyStudentDeletion
 * unlinks that student and calls readUser again. Shared state includes firebaseUser, authFlag,
 * retry, centerInfo and the one live categories listener.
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

/**
 * The activity is its own navigation drawer listener, so drawer taps arrive in
 * onNavigationItemSelected. Most tiles and links open other screens through intents.
 */
public class UserDashboardMenuActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private DrawerLayout drawer;
    private Context context;
    private LocalDB localDB;
    private ProgressDialog progressDialog;
    private ImageView imageViewStudent, imageViewShare, imageViewExtra1, imageViewExtra2, imageViewExtra3;
    private TextView textViewName, textViewId, textViewRollNumber, textViewProgramme, textViewCenterName, textViewCenterTiming, textViewExtra1, textViewExtra2, textViewExtra3;
    private CardView cardViewCenterProfile, cardViewAnnouncements, cardViewCalendar, cardViewStudyMaterials, cardViewExams, cardViewHomework,
            cardViewLiveClass, cardViewFee, cardViewResult, cardViewMessaging, cardViewTransport, cardViewSyllabus, cardViewEvents, cardViewTimetable, cardViewExtra1, cardViewExtra2, cardViewExtra3;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    /**
     * Set to true only at the first non-null user callback and never cleared in this class. Later
     * auth callbacks, including the one after onStart registers the listener again, therefore do
     * not start readUser a second time.
     */
    private Boolean authFlag = false;
    private ImageButton imageButtonFacebook, imageButtonGoogle, imageButtonTwitter, imageButtonLinkedIn, imageButtonJD, imageButtonEmail, imageButtonWebsite, imageButtonCall;
    /**
     * Filled by readStudentInfo from profile_short and null until that read returns a profile.
     */
    private StudentShortModel student;
    /**
     * Filled by readCenterInfo. The link click handlers and checkAppStability read it later, so
     * they depend on that read having completed.
     */
    private CenterInfoModel centerInfo;
    private FirebaseCrashlytics crashlytics;
    /**
     * Holds the delayed rating prompt so that onPause can cancel it with
     * removeCallbacksAndMessages(null).
     */
    private Handler appRatingHandler;
    private LayoutInflater inflater;
    private LinearLayout linearLayoutDynamicContent, linearLayoutExtra;
    /**
     * Counts consecutive empty reads of the student profile. It is set to 0 in init and again
     * after a successful applyStudentDeletion.
     */
    private int retry;
    /**
     * Kept together with dynamicCategoriesListener so the persistent listener can be detached from
     * the exact path it was added to.
     */
    private DatabaseReference dynamicCategoriesReference;
    /**
     * The only value listener in this class that stays attached. The other reads are single-value
     * events that end after one callback.
     */
    private ValueEventListener dynamicCategoriesListener;

    /**
     * The order is required: init binds the views and creates localDB and the progress dialog, and
     * the later setup steps use them. setupAuthStateListener only builds the listener; onStart
     * registers it.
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
     * Attaches a persistent listener to the current center's dynamic/categories node and rebuilds
     * one card row per category each time the data changes.
     */
    private void readDynamicCategories(){
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter())
                .child("dynamic").child("categories");
        // keepSynced keeps this node cached locally, so later reads can be served from the local
        // copy when offline.
        databaseReference.keepSynced(true);
        // readUser can run again after a student deletion and call this method again. Removing the
        // old listener first keeps only one attached, on the current center's path, so rows are
        // not built twice per change.
        if(dynamicCategoriesListener!=null){
            dynamicCategoriesReference.removeEventListener(dynamicCategoriesListener);
        }
        dynamicCategoriesReference = databaseReference;
        dynamicCategoriesListener = databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // When the node has no children, the rows already shown stay in place.
                // removeAllViews runs only when there are categories to rebuild.
                if(dataSnapshot.hasChildren()){
                    linearLayoutDynamicContent.removeAllViews();
                    for(DataSnapshot snapshot:dataSnapshot.getChildren()){
                        // The key is captured per row so that each card's click listener opens its
                        // own category.
                        String key = snapshot.getKey();
                        String name = snapshot.child("name").getValue(String.class);
                        String description = snapshot.child("description").getValue(String.class);
                        String image = snapshot.child("image").getValue(String.class);

                        // Inflating with a null parent ignores the row root's layout_ attributes.
                        // addView then gives the row the container's default layout params.
                        View view = inflater.inflate(R.layout.row_dynamic_content,null);
                        CardView cardViewContainer = view.findViewById(R.id.cardViewContainer);
                        ImageView imageView =view.findViewById(R.id.imageViewImage);
                        TextView textViewName = view.findViewById(R.id.textViewName);
                        TextView textViewDescription = view.findViewById(R.id.textViewDescription);
                        textViewName.setText(name);
                        textViewDescription.setText(description);
                        MyUtils.loadFullImage(context,imageView,image);
                        
                        cardViewContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Only the category key is passed. The opened screen has to load
                                // the category content itself.
                                Intent intent = new Intent(context,UserDynamicContentActivity.class);
                                intent.putExtra("key",key);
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
     * Binds the views and sets up helpers. It also shows the progress dialog, which stays up until
     * sign-out, a read error, a loaded student or a lifecycle callback hides it.
     */
    private void init(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
        retry = 0;

        context = UserDashboardMenuActivity.this;
        localDB = new LocalDB(context);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // The dialog can be dismissed with Back but not by tapping outside it.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        crashlytics = FirebaseCrashlytics.getInstance();
        appRatingHandler = new Handler();

        MyUtils.logThis("dash init");
        MyUtils.showProgress(context,progressDialog);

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
        imageButtonJD =findViewById(R.id.imageButtonJD);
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

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // setOpen runs before getOpen is read. The rating screen is scheduled only when the count
        // is a multiple of 20 (for example 20 or 40) and getRating is false.
        localDB.setOpen();
        if(localDB.getOpen()%20==0 && !localDB.getRating()){
            // Fires after 5000 ms. onPause removes it, so leaving the dashboard within five
            // seconds means the rating screen is not shown this time.
            appRatingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(context, AppRatingActivity.class);
                    startActivity(intent);
                }
            },5000);
        }
    }

    /**
     * Builds the listener that decides where the user goes. A null user is sent to OutActivity and
     * this activity finishes. A signed-in user causes one readUser call, guarded by authFlag.
     */
    private void setupAuthStateListener(){
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if(firebaseAuth.getCurrentUser()==null){
                    MyUtils.hideProgress(context,progressDialog);
                    Intent intent = new Intent(context,OutActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an OutActivity instance
                    // that is already in the task, instead of stacking a new one on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }else{
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    // authFlag is checked and set here before readUser runs, so only one readUser
                    // call starts from this listener.
                    if(firebaseUser!=null && !authFlag){
                        authFlag = true;
                        MyUtils.logThis("uid = "+firebaseUser.getUid()+" email = "+firebaseUser.getEmail());
                        readUser();
                    }
                }
            }
        };
    }

    /**
     * Reads user/<uid> once. It either sends the user to add a student or fixes the default
     * student and center, subscribes to messaging topics and starts the three dashboard reads.
     */
    private void readUser(){
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        databaseReference.keepSynced(true);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The search screen opens only when there is no students node and no temporary
                // student view. In a temporary view the dashboard goes on with whatever defaults
                // LocalDB already holds.
                if(!(dataSnapshot.child("students").exists()) && !localDB.getTempStudentView()){
                    MyUtils.logThis("no student is added");
                    Intent intent = new Intent(context,SearchStudentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }else{
                    String centerCode="";
                    String key="";

                    // Children iterate in key order by default, so the last child wins. For
                    // example, students {A:"C1", B:"C2"} leaves key "B" and centerCode "C2". With
                    // no children both stay as empty strings.
                    for (DataSnapshot snapshot : dataSnapshot.child("students").getChildren()) {
                        key = snapshot.getKey();
                        centerCode = snapshot.getValue(String.class);
                    }

                    // An existing LocalDB default is kept, so a student chosen earlier is not
                    // replaced by the last one in the list. Only missing values are filled in.
                    if(localDB.getDefaultStudent()==null){
                        localDB.setDefaultStudent(key);
                    }
                    if(localDB.getDefaultStudentCenter()==null){
                        localDB.setDefaultStudentCenter(centerCode);
                    }
                    // These Crashlytics log lines are attached to any later crash report as
                    // context about the student and center.
                    crashlytics.log("center "+localDB.getDefaultStudentCenter());
                    crashlytics.log("student "+localDB.getDefaultStudent()+" from "+localDB.getDefaultStudentCenter());
                    crashlytics.log("user "+firebaseUser.getUid()+" , "+firebaseUser.getEmail());

                    // Each topic is subscribed once and then recorded in LocalDB, only when the
                    // subscription succeeded. Temporary student views never subscribe.
                    if(!localDB.getSubscription(localDB.getDefaultStudent()) && !localDB.getTempStudentView()){
                        FirebaseMessaging.getInstance().subscribeToTopic(localDB.getDefaultStudent()).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    localDB.setSubscription(localDB.getDefaultStudent());
                                }
                            }
                        });
                    }
                    if(!localDB.getSubscription(localDB.getDefaultStudentCenter()) && !localDB.getTempStudentView()){
                        FirebaseMessaging.getInstance().subscribeToTopic(localDB.getDefaultStudentCenter()).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    localDB.setSubscription(localDB.getDefaultStudentCenter());
                                }
                            }
                        });
                    }

                    // The three reads start together and their callbacks may arrive in any order.
                    // All of them build paths from the LocalDB defaults set just above.
                    readCenterInfo();
                    readStudentInfo();
                    readDynamicCategories();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A failed read hides the progress dialog and shows the database error message in
                // a simple dialog.
                MyUtils.hideProgress(context,progressDialog);
                MyUtils.showSimpleDialog(context,"OOPS",databaseError.getMessage());
            }
        });
    }

    /**
     * Reads the default student's profile_short once and fills the header with it. A missing
     * profile is retried, and after repeated misses it is treated as deleted.
     */
    private void readStudentInfo(){
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center")
                .child(localDB.getDefaultStudentCenter()).child("student").child("profile_short").child(localDB.getDefaultStudent());
        databaseReference.keepSynced(true);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                MyUtils.logThis("student dataSnapshot="+dataSnapshot);
                if(!dataSnapshot.exists()){
                    retry++;
                    // retry goes 1..9 here, so at most nine delayed retries are posted; it is reset
                    // in init and after a deletion, so each default student gets the full retries.
                    if(retry<10){
                        // Each retry posts a fresh one-shot read one second later. For example, if
                        // the profile appears after about three seconds, the read that follows
                        // succeeds and the retries stop.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.logThis("retry");
                                readStudentInfo();
                            }
                        },1000);
                    }else{
                        // This is reached on the tenth consecutive empty read, when retry equals
                        // 10.
                        applyStudentDeletion();
                    }
                }else{
                    student = dataSnapshot.getValue(StudentShortModel.class);

                    // An inactive student leads to ManageStudentsActivity and this activity
                    // finishes. The progress dialog left open here is hidden by onPause and
                    // onDestroy as the activity goes away.
                    if(!student.isActive()){
                        Toast.makeText(context,student.getName()+" is not allowed to use the application. contact admin",Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(context,ManageStudentsActivity.class);
                        startActivity(intent);
                        finish();
                        return;
                    }

                    collapsingToolbarLayout.setTitle(student.getName());
                    // A transparent expanded title keeps the name hidden while the toolbar is
                    // expanded, where textViewName already shows it. It shows only when the
                    // toolbar collapses.
                    collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(R.color.transparent));

                    // The male icon is set first and replaced only when the gender is exactly
                    // "Female". The comparison is case-sensitive.
                    imageViewStudent.setImageResource(R.drawable.ic_student_male);
                    if(student.getGender().equals("Female")){
                        imageViewStudent.setImageResource(R.drawable.ic_student_female);
                    }

                    // The photo is loaded only when there is a non-empty image value and the
                    // activity is not finishing, so Glide does not start a load for a closing
                    // activity.
                    if(student.getImage()!=null && !student.getImage().equals("") && !((Activity)context).isFinishing()){
                        MyUtils.loadStudentImageGlide(context,imageViewStudent,student.getImage());
                    }

                    textViewName.setText(student.getName());
                    textViewRollNumber.setText(String.valueOf("Roll No : "+student.getRoll()));
                    textViewProgramme.setText(String.valueOf(student.getCourseName()+" - "+student.getBatchName()));
                    textViewId.setText(String.valueOf("ID : "+student.getId()));

                    MyUtils.logThis("course = "+student.getCourse()+" , "+student.getBatch());

                    // Course and batch topics follow the same rule as the student and center
                    // topics: subscribe once, and record it in LocalDB only after the subscription
                    // succeeds.
                    if(!localDB.getSubscription(student.getCourse()) && !localDB.getTempStudentView()){
                        FirebaseMessaging.getInstance().subscribeToTopic(student.getCourse()).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    localDB.setSubscription(student.getCourse());
                                }
                            }
                        });
                    }
                    if(!localDB.getSubscription(student.getBatch()) && !localDB.getTempStudentView()){
                        FirebaseMessaging.getInstance().subscribeToTopic(student.getBatch()).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    localDB.setSubscription(student.getBatch());
                                }
                            }
                        });
                    }

                    // Device token registration is skipped for temporary student views, in the
                    // same way as the topic subscriptions.
                    if(!localDB.getTempStudentView()){
                        handleFcmToken();
                    }

                    progressDialog.dismiss();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                MyUtils.hideProgress(context,progressDialog);
                MyUtils.showSimpleDialog(context,"OOPS",databaseError.getMessage());
            }
        });
    }

    /**
     * Reads the center's info node once. It fills the center name and hours, sets up the social
     * and contact buttons and up to three extra promo cards, and then runs the version check.
     */
    private void readCenterInfo(){
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center")
                .child(localDB.getDefaultStudentCenter()).child("info");
        databaseReference.keepSynced(true);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                centerInfo = dataSnapshot.getValue(CenterInfoModel.class);
                textViewCenterName.setText(centerInfo.getName());
                // The text is the timings resource followed by the formatted start time, " to ",
                // and the formatted end time.
                textViewCenterTiming.setText(String.valueOf(getResources().getString(R.string.timings)+
                        MyUtils.getFormattedTime(centerInfo.getStartTime())+" to "+MyUtils.getFormattedTime(centerInfo.getEndTime())));

                // Only the Facebook button is made visible here. The other buttons keep their
                // layout visibility when a value is present and are set to GONE when the value is
                // empty.
                if(!TextUtils.isEmpty(centerInfo.getFacebook())){
                    imageButtonFacebook.setVisibility(View.VISIBLE);
                    imageButtonFacebook.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Web links open inside the app's WebViewActivity, which receives the
                            // address in the "URL" extra.
                            Intent intent = new Intent(context,WebViewActivity.class);
                            intent.putExtra("URL",centerInfo.getFacebook());
                            startActivity(intent);
                        }
                    });
                }else{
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
                }else{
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
                }else{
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
                }else{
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
                }else{
                    imageButtonJD.setVisibility(View.GONE);
                }

                if(!TextUtils.isEmpty(centerInfo.getEmail())){
                    imageButtonEmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String[] TO = {centerInfo.getEmail()};
                            // ACTION_SENDTO with a mailto: URI limits the chooser to email apps.
                            // If no app resolves the intent, the tap does nothing.
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:"));
                            intent.putExtra(Intent.EXTRA_EMAIL, TO);
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Greetings");
                            intent.putExtra(Intent.EXTRA_TEXT, "Hello from "+firebaseUser.getDisplayName());
                            if (intent.resolveActivity(getPackageManager()) != null){
                                startActivity(intent);
                            }
                        }
                    });
                }else{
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
                }else{
                    imageButtonWebsite.setVisibility(View.GONE);
                }

                if(!TextUtils.isEmpty(centerInfo.getContact())){
                    imageButtonCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // ACTION_DIAL only opens the dialer with the number filled in, so no
                            // call permission is needed.
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse("tel:"+centerInfo.getContact()));
                            startActivity(callIntent);
                        }
                    });
                }else{
                    imageButtonCall.setVisibility(View.GONE);
                }

                // An extra card is shown only when its text, image and URL are all non-empty.
                // Otherwise it is set to INVISIBLE, which keeps its space so the other cards do
                // not shift. Any shown card also makes linearLayoutExtra visible.
                if(!TextUtils.isEmpty(centerInfo.getExtraText1()) && !TextUtils.isEmpty(centerInfo.getExtraImage1()) && !TextUtils.isEmpty(centerInfo.getExtraUrl1())){
                    MyUtils.loadFullImage(context,imageViewExtra1,centerInfo.getExtraImage1());
                    textViewExtra1.setText(centerInfo.getExtraText1());
                    cardViewExtra1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL",centerInfo.getExtraUrl1());
                            startActivity(intent);
                        }
                    });
                    cardViewExtra1.setVisibility(View.VISIBLE);
                    linearLayoutExtra.setVisibility(View.VISIBLE);
                }else{
                    cardViewExtra1.setVisibility(View.INVISIBLE);
                }

                if(!TextUtils.isEmpty(centerInfo.getExtraText2()) && !TextUtils.isEmpty(centerInfo.getExtraImage2()) && !TextUtils.isEmpty(centerInfo.getExtraUrl2())){
                    MyUtils.loadFullImage(context,imageViewExtra2,centerInfo.getExtraImage2());
                    textViewExtra2.setText(centerInfo.getExtraText2());
                    cardViewExtra2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL",centerInfo.getExtraUrl2());
                            startActivity(intent);
                        }
                    });
                    cardViewExtra2.setVisibility(View.VISIBLE);
                    linearLayoutExtra.setVisibility(View.VISIBLE);
                }else{
                    cardViewExtra2.setVisibility(View.INVISIBLE);
                }

                if(!TextUtils.isEmpty(centerInfo.getExtraText3()) && !TextUtils.isEmpty(centerInfo.getExtraImage3()) && !TextUtils.isEmpty(centerInfo.getExtraUrl3())){
                    MyUtils.loadFullImage(context,imageViewExtra3,centerInfo.getExtraImage3());
                    textViewExtra3.setText(centerInfo.getExtraText3());
                    cardViewExtra3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL",centerInfo.getExtraUrl3());
                            startActivity(intent);
                        }
                    });
                    cardViewExtra3.setVisibility(View.VISIBLE);
                    linearLayoutExtra.setVisibility(View.VISIBLE);
                }else{
                    cardViewExtra3.setVisibility(View.INVISIBLE);
                }

                // This runs last, once centerInfo holds the stable and latest version numbers that
                // checkAppStability compares against.
                checkAppStability();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Wires the fixed dashboard tiles. Each opens its screen without extras, so those screens must
     * find the current student without being given it.
     */
    private void setOnClickListeners(){
        cardViewCenterProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,CenterProfileActivity.class);
                startActivity(intent);
            }
        });

        cardViewAnnouncements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,UserCircularActivity.class);
                startActivity(intent);
            }
        });

        cardViewCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,UserCalendarActivity.class);
                startActivity(intent);
            }
        });

        cardViewStudyMaterials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,UserStudyMaterialsActivity.class);
                startActivity(intent);
            }
        });

        cardViewExams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,UserExamListActivity.class);
                startActivity(intent);
            }
        });

        cardViewHomework.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,UserHomeworkActivity.class);
                startActivity(intent);
            }
        });

        cardViewLiveClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,UserLiveClassActivity.class);
                startActivity(intent);
            }
        });

        cardViewFee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,UserFeeActivity.class);
                startActivity(intent);
            }
        });

        cardViewResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,UserResultActivity.class);
                startActivity(intent);
            }
        });

        cardViewMessaging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,UserQueryActivity.class);
                startActivity(intent);
            }
        });

        cardViewTransport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,UserTransportActivity.class);
                startActivity(intent);
            }
        });

        cardViewSyllabus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,UserSyllabusActivity.class);
                startActivity(intent);
            }
        });

        cardViewEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,UserEventListActivity.class);
                startActivity(intent);
            }
        });

        cardViewTimetable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context,UserTimetableActivity.class);
                startActivity(intent);
            }
        });

        imageViewStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UserStudentProfileActivity.class);
                startActivity(intent);
            }
        });

        imageViewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share text builds a Play Store link from this app's package name and passes
                // it to any app that accepts plain text.
                String appPackageName = context.getPackageName();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "I'am using this learning app "+getString(R.string.app_name)+" it's very informative. Download at: https://play.google.com/store/apps/details?id="+appPackageName);
                sendIntent.setType("text/plain");
                context.startActivity(sendIntent);
            }
        });
    }

    /**
     * Gets the device's instance ID token and records it under the default student's relation/user
     * node, with the user's uid as the value.
     */
    private void handleFcmToken(){
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter())
                        .child("student").child("relation").child(localDB.getDefaultStudent()).child("user").child(newToken);
                databaseReference.keepSynced(true);
                databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // The write happens only when this token is not already recorded, so
                        // reopening the dashboard does not write the same entry again.
                        if(!dataSnapshot.exists()){
                            databaseReference.setValue(firebaseUser.getUid());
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
     * Compares the installed versionCode with the center's stable and latest versions and shows a
     * forced or an optional update dialog. It returns at once unless the default center equals the
     * center_code resource.
     */
    private void checkAppStability() {
        if(!localDB.getDefaultStudentCenter().equals(getResources().getString(R.string.center_code))) {
            return;
        }
        PackageInfo pinfo = null;
        try {
            // If the app's own package cannot be found, pinfo stays null and neither dialog is
            // shown.
            pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        boolean ver = true;
        // For example, versionCode 12 with stable 14 shows the forced dialog. Setting ver to false
        // then stops the optional dialog below from also appearing.
        if(pinfo!=null && pinfo.versionCode<centerInfo.getStableVersion()) {
            ver = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
            builder.setTitle("Update Required");
            // The dialog is not cancelable and has only UPDATE. Tapping UPDATE still closes it,
            // since AlertDialog buttons dismiss their dialog by default.
            builder.setCancelable(false);
            builder.setMessage("A newer version of this application is available, please update for latest features");
            builder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    final String appPackageName = getPackageName();
                    try {
                        // The market: scheme needs a store app. When none is installed,
                        // ActivityNotFoundException leads to a toast instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(context, "Unable to find app on play store", Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.show();
        }

        // The optional prompt is shown only on opens whose count is a multiple of 3. For example,
        // versionCode 14, stable 14, latest 15 and open count 9 shows it, while open count 10 does
        // not.
        if(pinfo!=null && ver && pinfo.versionCode<centerInfo.getLatestVersion() && localDB.getOpen()%3==0) {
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
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    final String appPackageName = getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(context, "Unable to find app on play store", Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Connects the toolbar to the drawer. The toggle shows the menu icon and tracks the open and
     * closed state, and this activity handles menu item taps.
     */
    private void setupNavigationDrawer(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        // syncState, called below, sets the toggle icon to match whether the drawer is currently
        // open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Unlinks the default student whose profile could not be found, clears the defaults both in
     * the database and in LocalDB, and then runs readUser again to choose another student.
     */
    private void applyStudentDeletion(){
        MyUtils.logThis("applyStudentDeletion");
        MyUtils.showProgress(context,progressDialog);
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());

        Map map = new HashMap();
        // The map keys are built from LocalDB before the defaults are cleared below. After
        // clearing, getDefaultStudent would no longer give this student's key.
        map.put("students/"+localDB.getDefaultStudent(),null);

        // A null value in updateChildren deletes that child. All three deletions go in one update,
        // so either they all apply or none do.
        map.put("profile/defaultStudent",null);
        map.put("profile/defaultStudentCenter",null);
        // The LocalDB defaults are cleared before the write result is known. readUser then fills
        // them from what remains. For example, with students {A:"C1", B:"C2"} and B missing, A and
        // C1 become the defaults.
        localDB.setDefaultStudent(null);
        localDB.setDefaultStudentCenter(null);

        databaseReference.updateChildren(map).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                MyUtils.hideProgress(context,progressDialog);
                // Resetting retry gives the next default student the full set of retries.
                retry = 0;
                readUser();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // On failure the LocalDB defaults stay cleared and readUser is not called again.
                // Only an error toast is shown.
                MyUtils.hideProgress(context,progressDialog);
                Toast.makeText(context,"Error : "+e.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Navigation is handed to MyUtils.navigateStudent with the item id. Returning true marks the
     * item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        MyUtils.navigateStudent(item.getItemId(),context,toolbar,firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Hiding the dialog before the window is destroyed keeps it from outliving its activity.
        MyUtils.hideProgress(context,progressDialog);
        // Detaches the persistent categories listener so database changes no longer rebuild views
        // of a destroyed activity. The Glide memory cache is cleared as well.
        if(dynamicCategoriesListener!=null){
            dynamicCategoriesReference.removeEventListener(dynamicCategoriesListener);
        }
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        MyUtils.hideProgress(context,progressDialog);
        // Cancels the pending rating prompt and pauses image loads while the activity is not in
        // the foreground. onResume resumes the loads.
        appRatingHandler.removeCallbacksAndMessages(null);
        Glide.with(context).pauseRequests();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Firebase calls an auth listener once when it is registered, with the current state, so
        // the first readUser starts from here rather than from onCreate.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        // The temporary student view flag lasts only until this activity stops. After that, reads
        // treat the default student as a normal one.
        if(localDB.getTempStudentView()){
            localDB.removeTempStudentView();
        }
        // The listener is removed on every stop and added again on every start. authFlag stays
        // true, so coming back does not read the user again.
        if(authStateListener!=null){
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. The activity's default Back handling runs only when
        // the drawer is already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
