/*
 * Shows the public landing screen for a signed-out user: the center's details and contact links,
 * the latest circulars and study materials, offered packages, and today's open exam papers, all
 * read once from the Firebase Realtime Database under the node for the built-in center code. The
 * auth state listener decides what happens. With no user it stores the open defaults in LocalDB
 * and starts the center info, circular and package reads. With a user it opens the dashboard
 * instead. The center info read then starts the study material and exam reads with its open batch
 * and course. Exams are gathered through a chain of nested reads, and two counters detect when the
 * last paper read has returned so the list can be shown once.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.CenterInfoModel;
import com.rallenix.edu.model.CircularModel;
import com.rallenix.edu.model.PackageModel;
import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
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

import java.util.ArrayList;

/**
 * Acts as its own navigation drawer listener, so drawer item taps arrive in
 * onNavigationItemSelected below.
 */
public class OutActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private Toolbar toolbar;
    private DrawerLayout drawer;
    private FirebaseAuth firebaseAuth;
    private FirebaseAnalytics firebaseAnalytics;
    private TextView textViewNoExams, textViewNoCircular, textViewNoStudyMaterials, textViewCenterName, textViewCenterAddress, textViewCenterTiming, textViewCenterDescription;
    private Button buttonViewAllCircular, buttonViewAllStudyMaterials, buttonRegister;
    private RecyclerView recyclerViewCircular, recyclerViewLearning, recyclerViewExams, recyclerViewPackages;
    private ImageView imageViewCenterLogo, imageViewMap, imageViewShare, imageViewRefreshExams;
    private ImageButton imageButtonFacebook, imageButtonGoogle, imageButtonTwitter, imageButtonLinkedIn, imageButtonJD, imageButtonEmail, imageButtonWebsite, imageButtonCall;
    private FirebaseCrashlytics crashlytics;
    /**
     * Kept as fields so onDestroy can release whichever of these adapters was created; each stays
     * null until its section has loaded data.
     */
    private CircularRecyclerAdapter circularAdapter, studyMaterialsAdapter;
    private PackageRecyclerAdapter packageAdapter;
    /**
     * Each read callback replaces these lists with new ones rather than clearing them, so an
     * adapter built earlier keeps the list it was given.
     */
    private ArrayList<CircularModel> arrayCircular = new ArrayList<>(), arrayStudyMaterials = new ArrayList<>();
    private ArrayList<PackageModel> arrayPackages = new ArrayList<>();
    private LocalDB localDB;
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Null until the center info read succeeds; the view-all study materials button checks it
     * before reading the open batch.
     */
    private CenterInfoModel centerInfo;
    private ExamRecyclerAdapter examsAdapter;
    /**
     * Filled by the paper read callbacks in readExams and handed to a new adapter in
     * showExamsCard.
     */
    private ArrayList<ExamUiModel> arrayAvailableExams = new ArrayList<>();
    /**
     * paperToRead counts paper reads started, and paperReadComplete counts callbacks returned;
     * when they are equal, the last outstanding paper read has finished.
     */
    private int paperToRead = 0, paperReadComplete = 0;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Shown during init and hidden when the center info read ends, either way; onPause also
     * dismisses it.
     */
    private ProgressDialog progressDialog;
    private LinearLayout linearLayoutTestSeries, linearLayoutPackages;
    /**
     * Set once the dashboard has been launched, so later signed-in callbacks on this same instance
     * do not launch it again.
     */
    private Boolean authFlag = false;
    /**
     * Set only in the signed-in branch of the auth listener; the email button uses it to choose
     * the greeting text.
     */
    private FirebaseUser firebaseUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: init binds every view and sets context, which the click listeners,
        // the drawer setup and the internet state helper all use. setupAuthStateListener only
        // builds the listener; onStart attaches it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_out);
        init();
        setOnClickListeners();
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);
    }

    /**
     * Binds views, prepares the three reversed lists and the exam list, and shows the loading
     * dialog before any data is requested.
     */
    private void init() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // context must be set before the progress dialog and the adapters below are created,
        // because they all receive it.
        context = this;
        localDB = new LocalDB(this);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // The dialog cannot be dismissed by back or by an outside touch, so it stays up until code
        // hides it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Shown here and hidden only from the center info callbacks or onPause, so it covers the
        // wait for the center details only.
        MyUtils.showProgress(context, progressDialog);

        firebaseAuth = FirebaseAuth.getInstance();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        crashlytics = FirebaseCrashlytics.getInstance();

        textViewCenterTiming = findViewById(R.id.textViewCenterTiming);

        imageViewCenterLogo = findViewById(R.id.imageViewCenterLogo);
        textViewCenterName = findViewById(R.id.textViewCenterName);
        textViewCenterDescription = findViewById(R.id.textViewCenterDescription);
        textViewCenterAddress = findViewById(R.id.textViewCenterAddress);
        imageViewMap = findViewById(R.id.imageViewMap);

        imageButtonFacebook = findViewById(R.id.imageButtonFacebook);
        imageButtonGoogle = findViewById(R.id.imageButtonGoogle);
        imageButtonTwitter = findViewById(R.id.imageButtonTwitter);
        imageButtonLinkedIn = findViewById(R.id.imageButtonLinkedIn);
        imageButtonJD = findViewById(R.id.imageButtonJD);
        imageButtonEmail = findViewById(R.id.imageButtonEmail);
        imageButtonWebsite = findViewById(R.id.imageButtonWebsite);
        imageButtonCall = findViewById(R.id.imageButtonCall);

        imageViewShare = findViewById(R.id.imageViewShare);
        linearLayoutTestSeries = findViewById(R.id.linearLayoutTestSeries);
        linearLayoutPackages = findViewById(R.id.linearLayoutPackages);
        textViewNoExams = findViewById(R.id.textViewNoExams);
        textViewNoCircular = findViewById(R.id.textViewNoCircular);
        buttonViewAllCircular = findViewById(R.id.buttonViewAllCircular);
        textViewNoStudyMaterials = findViewById(R.id.textViewNoStudyMaterials);
        buttonViewAllStudyMaterials = findViewById(R.id.buttonViewAllStudyMaterials);
        buttonRegister = findViewById(R.id.buttonRegister);

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        recyclerViewCircular = findViewById(R.id.recyclerViewCircular);
        LinearLayoutManager layoutManagerCircular = new LinearLayoutManager(this);
        // Stack-from-end plus reverse layout puts the last item of the list at the top. The
        // date-ordered queries return oldest first, so the newest entry is shown first.
        layoutManagerCircular.setStackFromEnd(true);
        layoutManagerCircular.setReverseLayout(true);
        recyclerViewCircular.setLayoutManager(layoutManagerCircular);

        recyclerViewLearning = findViewById(R.id.recyclerViewLearning);
        LinearLayoutManager layoutManagerLearning = new LinearLayoutManager(this);
        layoutManagerLearning.setStackFromEnd(true);
        layoutManagerLearning.setReverseLayout(true);
        recyclerViewLearning.setLayoutManager(layoutManagerLearning);

        recyclerViewExams = findViewById(R.id.recyclerViewExams);
        imageViewRefreshExams = findViewById(R.id.imageViewRefreshExams);
        recyclerViewExams.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecorationExams = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerViewExams.addItemDecoration(dividerItemDecorationExams);
        // The exam list starts out with an empty adapter so the view has one before any data
        // arrives; showExamsCard later swaps in an adapter over the filled list.
        arrayAvailableExams = new ArrayList<>();
        examsAdapter = new ExamRecyclerAdapter(context, arrayAvailableExams);
        recyclerViewExams.setAdapter(examsAdapter);

        recyclerViewPackages = findViewById(R.id.recyclerViewPackages);
        LinearLayoutManager layoutManagerPackages = new LinearLayoutManager(this);
        layoutManagerPackages.setStackFromEnd(true);
        layoutManagerPackages.setReverseLayout(true);
        recyclerViewPackages.setLayoutManager(layoutManagerPackages);

    }

    private void setOnClickListeners() {

        buttonViewAllCircular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserCircularActivity.class);
                startActivity(intent);
            }
        });

        buttonViewAllStudyMaterials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserStudyMaterialsActivity.class);
                // A batch key is passed only after the center info has loaded; before that the
                // study materials screen starts without it.
                if (centerInfo != null)
                    intent.putExtra("batchKey", centerInfo.getOpenBatch());
                startActivity(intent);
            }
        });

        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LoginActivity.class);
                startActivity(intent);
            }
        });

        // Logs a select-content analytics event, then sends plain text that names the app and a
        // store link built from this app's package name.
        imageViewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = context.getPackageName();
                Intent intent = new Intent();
                String shareBody = "I'am using this learning app " + getString(R.string.app_name) + " it's very informative. Download at: https://play.google.com/store/apps/details?id=" + appPackageName;
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                intent.setType("text/plain");
                Bundle bundleShare = new Bundle();
                bundleShare.putString(FirebaseAnalytics.Param.ITEM_ID, "sharing");
                bundleShare.putString(FirebaseAnalytics.Param.ITEM_NAME, "App sharing");
                bundleShare.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Promotion");
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundleShare);
                context.startActivity(intent);

            }
        });

    }

    /**
     * Firebase calls this listener once when it is attached in onStart and again on each sign-in
     * or sign-out, so the signed-out loads run again on every start of the screen.
     */
    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // Signed out: the local store is set to the built-in center code and the open
                // student before reading, then the three independent reads start. The center info
                // read in turn starts the study material and exam reads.
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.logThis("onAuthStateChanged User logged out");
                    crashlytics.log("center " + getResources().getString(R.string.center_code) + " Local App");
                    crashlytics.log("user open user");
                    localDB.setDefaultStudentCenter(getResources().getString(R.string.center_code));
                    localDB.setDefaultStudent("open");
                    readCenterInfo();
                    readCircular();
                    readPackages();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    // authFlag keeps the dashboard from being started twice by one instance. This
                    // screen is not finished here, so it stays below the dashboard.
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        Intent intent = new Intent(context, UserDashboardActivity.class);
                        startActivity(intent);
                    }
                }
            }
        };
    }

    /**
     * Reads the center info node once; keepSynced keeps a local copy of it current, so later reads
     * can be served from the cache. Every field is applied to the views, and only then are the
     * batch-dependent sections requested.
     */
    private void readCenterInfo() {
        DatabaseReference refCenterInfo = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(getString(R.string.center_code)).child("info");
        refCenterInfo.keepSynced(true);
        refCenterInfo.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // The snapshot is mapped onto CenterInfoModel by matching field names, and the
                // rest of this callback reads from this result.
                centerInfo = snapshot.getValue(CenterInfoModel.class);

                textViewCenterName.setText(centerInfo.getName());

                // The logo is requested only when a URL is present; otherwise the image view keeps
                // whatever the layout gave it.
                if (!TextUtils.isEmpty(centerInfo.getLogo())) {
                    MyUtils.loadStudentImageGlide(context, imageViewCenterLogo, centerInfo.getLogo());
                }

                // Example: a timings label, then the formatted start time, " to ", and the
                // formatted end time, both as returned by getFormattedTime.
                textViewCenterTiming.setText(String.valueOf(getResources().getString(R.string.timings) + MyUtils.getFormattedTime(centerInfo.getStartTime()) + " to " + MyUtils.getFormattedTime(centerInfo.getEndTime())));
                textViewCenterDescription.setText(centerInfo.getDescription());
                textViewCenterAddress.setText(centerInfo.getAddress());

                // The map icon appears only when both coordinates are present. A tap opens a maps
                // query URL for latitude,longitude in whatever app handles the view intent.
                if (centerInfo.getLatitude() != null && centerInfo.getLongitude() != null) {
                    imageViewMap.setVisibility(View.VISIBLE);
                    MyUtils.logThis(centerInfo.getLatitude() + " , " + centerInfo.getLongitude());
                    imageViewMap.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            String uri = "http://maps.google.com/maps?q=loc:" + centerInfo.getLatitude() + "," + centerInfo.getLongitude();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            context.startActivity(intent);
                        }
                    });
                }

                // The same rule holds for each link below: a non-empty value gets a click handler
                // that opens that value in the in-app WebViewActivity, and an empty one hides its
                // button. Only this button is also made visible explicitly; the others keep the
                // layout's visibility when a value exists.
                if (!TextUtils.isEmpty(centerInfo.getFacebook())) {
                    imageButtonFacebook.setVisibility(View.VISIBLE);
                    imageButtonFacebook.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getFacebook());
                            startActivity(intent);
                        }
                    });
                } else {
                    imageButtonFacebook.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(centerInfo.getGoogle())) {
                    imageButtonGoogle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getGoogle());
                            startActivity(intent);
                        }
                    });
                } else {
                    imageButtonGoogle.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(centerInfo.getTwitter())) {
                    imageButtonTwitter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getTwitter());
                            startActivity(intent);
                        }
                    });
                } else {
                    imageButtonTwitter.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(centerInfo.getLinkedin())) {
                    imageButtonLinkedIn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getLinkedin());
                            startActivity(intent);
                        }
                    });
                } else {
                    imageButtonLinkedIn.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(centerInfo.getJustdial())) {
                    imageButtonJD.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getJustdial());
                            startActivity(intent);
                        }
                    });
                } else {
                    imageButtonJD.setVisibility(View.GONE);
                }

                // SENDTO with a bare mailto: data URI limits the choice to email apps, while the
                // address, subject and body travel as extras.
                if (!TextUtils.isEmpty(centerInfo.getEmail())) {
                    imageButtonEmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String[] TO = {centerInfo.getEmail()};

                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            emailIntent.setData(Uri.parse("mailto:"));
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Greetings");
                            // firebaseUser is set only when a user is signed in, so on this
                            // signed-out path the plain greeting is normally used.
                            if (firebaseUser != null)
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "Hello from " + firebaseUser.getDisplayName());
                            else
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "Hello ");

                            // Without this check, startActivity would throw
                            // ActivityNotFoundException on a device with no email app; with it,
                            // the tap does nothing.
                            if (emailIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(emailIntent);
                            }

                        }
                    });
                } else {
                    imageButtonEmail.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(centerInfo.getWebsite())) {
                    imageButtonWebsite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getWebsite());
                            startActivity(intent);
                        }
                    });
                } else {
                    imageButtonWebsite.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(centerInfo.getContact())) {
                    imageButtonCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_DIAL only opens the dialer with the number filled in, so no
                            // call permission is needed.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + centerInfo.getContact()));
                            startActivity(intent);
                        }
                    });
                } else {
                    imageButtonCall.setVisibility(View.GONE);
                }

                // The open batch feeds both reads and the open course only the exam read; an empty
                // value makes either of them show its empty state without querying.
                readStudyMaterials(centerInfo.getOpenBatch());
                readExams(centerInfo.getOpenCourse(), centerInfo.getOpenBatch());
                // The dialog is hidden once the center section is filled and both dependent reads
                // have started, not after they return.
                MyUtils.hideProgress(context, progressDialog);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Without the center info there is no open batch or course, so both sections show
                // their empty state.
                readStudyMaterials(null);
                readExams(null, null);
                MyUtils.hideProgress(context, progressDialog);
            }
        });

    }

    /**
     * Reads the four latest circulars. The query sorts ascending by date and limitToLast keeps the
     * tail, so dates 1 to 6 give 3, 4, 5, 6, which the reversed layout shows as 6, 5, 4, 3.
     */
    private void readCircular() {
        DatabaseReference refCircular = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(getString(R.string.center_code)).child("announcements").child("circular");
        refCircular.keepSynced(true);
        Query queryCircular = refCircular.orderByChild("date").limitToLast(4);
        queryCircular.keepSynced(true);
        queryCircular.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A fresh list for each load; on an empty result, no adapter is set, so the list
                // view keeps whatever it showed before.
                arrayCircular = new ArrayList<>();
                if (!snapshot.exists()) {
                    textViewNoCircular.setVisibility(View.VISIBLE);
                    buttonViewAllCircular.setVisibility(View.GONE);
                } else {
                    for (DataSnapshot dataSnapshotChild : snapshot.getChildren()) {
                        CircularModel model = dataSnapshotChild.getValue(CircularModel.class);
                        // The database key is not part of the mapped fields, so it is copied onto
                        // each model for the adapter's use.
                        model.setKey(dataSnapshotChild.getKey());
                        arrayCircular.add(model);
                    }
                    // The adapter gets the unqueried circular reference together with the items.
                    circularAdapter = new CircularRecyclerAdapter(context, arrayCircular, refCircular, inflater);
                    recyclerViewCircular.setAdapter(circularAdapter);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Reads the whole packages node but lists only the children of its offers child.
     */
    private void readPackages() {
        DatabaseReference refPackages = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(getString(R.string.center_code)).child("packages");
        refPackages.keepSynced(true);
        refPackages.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // The whole packages section is hidden only when the node is absent. A node with
                // no offers child still gets an empty adapter, and the section stays visible.
                if (!snapshot.exists()) {
                    linearLayoutPackages.setVisibility(View.GONE);
                } else {
                    arrayPackages = new ArrayList<>();
                    for (DataSnapshot dataSnapshotChild : snapshot.child("offers").getChildren()) {
                        PackageModel model = dataSnapshotChild.getValue(PackageModel.class);
                        model.setKey(dataSnapshotChild.getKey());
                        arrayPackages.add(model);
                    }
                    packageAdapter = new PackageRecyclerAdapter(context, arrayPackages);
                    recyclerViewPackages.setAdapter(packageAdapter);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * A null or empty batch shows the empty state and skips the query; this is the path taken when
     * the center info read fails.
     */
    private void readStudyMaterials(String batch) {
        if (TextUtils.isEmpty(batch)) {
            textViewNoStudyMaterials.setVisibility(View.VISIBLE);
            buttonViewAllStudyMaterials.setVisibility(View.GONE);
            return;
        }
        DatabaseReference refStudyMaterials = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(getResources().getString(R.string.center_code)).child("batch").child("studyMaterials").child(batch);
        refStudyMaterials.keepSynced(true);
        // Same pattern as the circulars: the four latest entries by date, displayed newest first
        // by the reversed layout.
        Query queryStudyMaterials = refStudyMaterials.orderByChild("date").limitToLast(4);
        queryStudyMaterials.keepSynced(true);

        // An empty adapter is bound before the query, so any earlier items are cleared while the
        // read is pending.
        arrayStudyMaterials = new ArrayList<>();
        studyMaterialsAdapter = new CircularRecyclerAdapter(context, arrayStudyMaterials, refStudyMaterials, inflater);
        recyclerViewLearning.setAdapter(studyMaterialsAdapter);

        queryStudyMaterials.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                arrayStudyMaterials = new ArrayList<>();
                // hasChildren rather than exists, so a present but childless node also counts as
                // empty.
                if (!snapshot.hasChildren()) {

                    textViewNoStudyMaterials.setVisibility(View.VISIBLE);
                    buttonViewAllStudyMaterials.setVisibility(View.GONE);
                } else {
                    for (DataSnapshot dataSnapshotChild : snapshot.getChildren()) {
                        CircularModel model = dataSnapshotChild.getValue(CircularModel.class);
                        model.setKey(dataSnapshotChild.getKey());
                        arrayStudyMaterials.add(model);
                    }
                    studyMaterialsAdapter = new CircularRecyclerAdapter(context, arrayStudyMaterials, refStudyMaterials, inflater);
                    recyclerViewLearning.setAdapter(studyMaterialsAdapter);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Builds today's exam list through nested one-shot reads: course details give a subject key,
     * then the subject structure supplies paper names, the exam structure for the batch supplies
     * exam names, and the open exams for the batch list exam and paper keys. Each paper then gets
     * its own read. A failure at any level ends the chain silently.
     */
    private void readExams(String course, String batch) {
        long longTime = System.currentTimeMillis();
        // Today's date in the same format used for each paper's date, so the two can be compared
        // as strings.
        String stringDateToday = MyUtils.getFormattedDate(longTime);
        MyUtils.getLongDate(stringDateToday);
        // current time of day, shifted by the same offset as the paper times below
        long longTimeNow = MyUtils.getLongTime(MyUtils.get24Time(longTime)) + 19800000;
        // Every start of the screen loads again: the list and both counters start over.
        arrayAvailableExams = new ArrayList<>();
        paperToRead = 0;
        paperReadComplete = 0;
        // This rebinds the existing adapter, which still holds the list it was built with; the new
        // list is shown only when showExamsCard builds its own adapter.
        recyclerViewExams.setAdapter(examsAdapter);

        // Either value missing means no exam lookup is possible, so the empty state is shown and
        // no read is made.
        if (TextUtils.isEmpty(course) || TextUtils.isEmpty(batch)) {
            textViewNoExams.setVisibility(View.VISIBLE);
            imageViewRefreshExams.setVisibility(View.GONE);
            MyUtils.logThis("Empty course batch for exam");
            return;
        }

        DatabaseReference refCourse = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(getString(R.string.center_code)).child("course").child("details").child(course);
        refCourse.keepSynced(true);
        refCourse.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshotCourse) {
                String subject = snapshotCourse.child("subject").getValue(String.class);
                // The subject key names the subject structure node; without it no paper names can
                // be resolved, so the chain stops here with the empty state.
                if (subject == null) {
                    textViewNoExams.setVisibility(View.VISIBLE);
                    imageViewRefreshExams.setVisibility(View.GONE);
                    MyUtils.logThis("Empty subjectStructureKey");
                    return;
                }

                DatabaseReference refSubject = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(getString(R.string.center_code)).child("subjectStructure").child(subject);
                refSubject.keepSynced(true);
                refSubject.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapSubjectStructure) {

                        // The exam structure for the batch maps each exam key to details such as
                        // its name, read below by exam key.
                        DatabaseReference refStructure = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(getString(R.string.center_code)).child("exam").child("structure").child(batch);
                        refStructure.keepSynced(true);
                        refStructure.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapExamStructure) {

                                // Open exams for the batch are two levels deep: each child is an
                                // exam key, and each grandchild is a paper key.
                                DatabaseReference refExams = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(getString(R.string.center_code)).child("exam").child("open").child(batch);
                                refExams.keepSynced(true);
                                refExams.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapExamSubjects) {

                                        // With nothing open the whole test series section is
                                        // hidden. The loops below then see no children, so
                                        // showExamsCard is not called.
                                        if (!snapExamSubjects.exists()) {
                                            linearLayoutTestSeries.setVisibility(View.GONE);
                                            imageViewRefreshExams.setVisibility(View.GONE);
                                            recyclerViewExams.setVisibility(View.GONE);
                                        }

                                        // Every exam and paper pair gets one read at
                                        // exam/subjects/<exam>/<paper>; the counters let the
                                        // callbacks know when the last of them has returned.
                                        for (DataSnapshot dataSnapshotChildExams : snapExamSubjects.getChildren()) {

                                            String springExamKey = dataSnapshotChildExams.getKey();
                                            for (DataSnapshot dataSnapshotChildSubjects : dataSnapshotChildExams.getChildren()) {
                                                String stringSubjectKey = dataSnapshotChildSubjects.getKey();

                                                // A missing key hides the section and returns from
                                                // the whole callback, so no further pairs are read.
                                                if (springExamKey == null || stringSubjectKey == null) {
                                                    linearLayoutTestSeries.setVisibility(View.GONE);
                                                    imageViewRefreshExams.setVisibility(View.GONE);
                                                    recyclerViewExams.setVisibility(View.GONE);
                                                    return;
                                                }
                                                // Incremented before the listener is added. All
                                                // increments happen in this loop, before its
                                                // callbacks can run on the main thread, so
                                                // paperToRead holds the full count when the
                                                // callbacks compare.
                                                paperToRead++;
                                                DatabaseReference refExamSubject = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(getString(R.string.center_code)).child("exam").child("subjects").child(springExamKey).child(stringSubjectKey);
                                                refExamSubject.keepSynced(true);
                                                refExamSubject.addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot snapSubject) {

                                                        // Counted first, so a missing paper still advances
                                                        // the tally. Example: three pairs make paperToRead
                                                        // 3, and only the callback that brings
                                                        // paperReadComplete to 3 calls showExamsCard.
                                                        paperReadComplete++;
                                                        if (!snapSubject.exists()) {
                                                            if (paperToRead == paperReadComplete) {
                                                                showExamsCard();
                                                            }
                                                            return;
                                                        }

                                                        // The exam name comes from the exam structure read
                                                        // above, looked up by this pair's exam key.
                                                        String examName = snapExamStructure.child(springExamKey).child("name").getValue(String.class);
                                                        snapExamStructure.child(springExamKey).child("min").getValue(int.class).intValue();
                                                        snapExamStructure.child(springExamKey).child("weight").getValue(int.class).intValue();

                                                        // Equals stringSubjectKey, since the reference ended
                                                        // with that child; it is used to find the paper's
                                                        // display name in the subject structure.
                                                        String paperKey = snapSubject.getKey();
                                                        long longDate = snapSubject.child("date").getValue(long.class);
                                                        snapSubject.child("max").getValue(int.class).intValue();
                                                        snapSubject.child("min").getValue(int.class).intValue();
                                                        long longTimeSubjectStart = snapSubject.child("start").getValue(long.class);
                                                        long longTimeSubjectEnd = snapSubject.child("end").getValue(long.class);
                                                        snapSubject.child("open").getValue(boolean.class).booleanValue();

                                                        String inputSubject = snapSubjectStructure.child("subjects").child(paperKey).child("name").getValue(String.class);
                                                        // The paper's date is formatted the same way as
                                                        // today for the string comparison below. The start
                                                        // and end times go through 24-hour text and back to
                                                        // a long, then become 12-hour text for display.
                                                        String stringSubjectDate = MyUtils.getFormattedDate(longDate);
                                                        String stringTimeSubjectStart = MyUtils.get24Time(longTimeSubjectStart);
                                                        String stringTimeSubjectEnd = MyUtils.get24Time(longTimeSubjectEnd);
                                                        long longTimeStart = MyUtils.getLongTime(stringTimeSubjectStart);
                                                        long longTimeEnd = MyUtils.getLongTime(stringTimeSubjectEnd);

                                                        stringTimeSubjectStart = MyUtils.get12Time(longTimeStart);
                                                        stringTimeSubjectEnd = MyUtils.get12Time(longTimeEnd);
                                                        MyUtils.logThis("stringSubjectTimeStart=" + stringTimeSubjectStart + " " + "stringSubjectTimeEnd=" + stringTimeSubjectEnd);

                                                        // Only papers dated today produce a list entry;
                                                        // others are still counted, so completion is
                                                        // detected either way.
                                                        if (stringDateToday.equals(stringSubjectDate)) {
                                                            MyUtils.logThis("exam is today");
                                                            // The raw start and end each get the same 19800000
                                                            // as the current time, and the bounds are inclusive.
                                                            // Example: with shifted start 36,000,000 and end
                                                            // 43,200,000, a shifted now of 40,000,000 can start,
                                                            // 30,000,000 is upcoming, and 50,000,000 falls to
                                                            // the finished branch.
                                                            if (longTimeNow >= (longTimeSubjectStart + 19800000) && longTimeNow <= (longTimeSubjectEnd + 19800000)) {
                                                                MyUtils.logThis("exam is now");
                                                                ExamUiModel model = new ExamUiModel();
                                                                model.setExamKey(springExamKey);
                                                                model.setExamName(examName);
                                                                model.setCanStart(true);
                                                                model.setPaperKey(stringSubjectKey);
                                                                model.setPaperName(inputSubject);
                                                                model.setPaperDate(stringSubjectDate);
                                                                model.setPaperTime(stringTimeSubjectStart + " - " + stringTimeSubjectEnd);
                                                                arrayAvailableExams.add(model);
                                                            } else if (longTimeNow < (longTimeSubjectStart + 19800000)) {
                                                                MyUtils.logThis("exam is upcoming");
                                                                ExamUiModel model = new ExamUiModel();
                                                                model.setExamKey(springExamKey);
                                                                model.setExamName(examName);
                                                                model.setCanStart(false);
                                                                model.setUpcoming(true);
                                                                model.setPaperKey(stringSubjectKey);
                                                                model.setPaperName(inputSubject);
                                                                model.setPaperDate(stringSubjectDate);
                                                                model.setPaperTime(stringTimeSubjectStart + " - " + stringTimeSubjectEnd);
                                                                arrayAvailableExams.add(model);
                                                            } else {
                                                                MyUtils.logThis("exam is finished");
                                                                ExamUiModel model = new ExamUiModel();
                                                                model.setExamKey(springExamKey);
                                                                model.setExamName(examName);
                                                                model.setCanStart(false);
                                                                model.setUpcoming(false);
                                                                model.setPaperKey(stringSubjectKey);
                                                                model.setPaperName(inputSubject);
                                                                model.setPaperDate(stringSubjectDate);
                                                                model.setPaperTime(stringTimeSubjectStart + " - " + stringTimeSubjectEnd);
                                                                arrayAvailableExams.add(model);
                                                            }
                                                        } else {
                                                            MyUtils.logThis("exam not today");
                                                        }
                                                        // Only the callback that completes the tally builds
                                                        // the list, so the adapter is created once per load,
                                                        // not once per paper.
                                                        if (paperToRead == paperReadComplete) {
                                                            showExamsCard();
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError error) {

                                                    }
                                                });
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {

                                    }
                                });
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Runs once the paper reads have all returned. An empty list shows the no-exams text and hides
     * the refresh icon, but an adapter is still bound. Taps on entries marked startable open the
     * examination screen with the exam key as "key", the paper key as "key2", and an "exam -
     * paper" title; other entries show a toast.
     */
    private void showExamsCard() {
        if (arrayAvailableExams.isEmpty()) {
            textViewNoExams.setVisibility(View.VISIBLE);
            imageViewRefreshExams.setVisibility(View.GONE);
        }
        examsAdapter = new ExamRecyclerAdapter(context, arrayAvailableExams);
        recyclerViewExams.setAdapter(examsAdapter);
        examsAdapter.setOnClickListener(new ExamRecyclerAdapter.ClickListener() {
            @Override
            public void onItemClick(View v, ExamUiModel model, int pos) {
                if (model.isCanStart()) {
                    Intent intent = new Intent(context, UserExaminationActivity.class);
                    intent.putExtra("name", model.getExamName() + " - " + model.getPaperName());
                    intent.putExtra("key", model.getExamKey());
                    intent.putExtra("key2", model.getPaperKey());
                    startActivity(intent);
                } else {
                    Toast.makeText(context, "cannot start this exam", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Links the drawer to the toolbar's navigation icon; syncState makes the icon match the
     * drawer's current open or closed state.
     */
    private void setupNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Handles the three drawer items; every tap, known or not, closes the drawer and returns true
     * so the item shows as selected. The about item logs an analytics event before opening a fixed
     * page in the web view.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        if (id == R.id.nav_admission) {
            intent = new Intent(context, AdmissionActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_change_language) {
            intent = new Intent(context, LanguageActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_about) {
            Bundle bundleAbout = new Bundle();
            bundleAbout.putString(FirebaseAnalytics.Param.ITEM_ID, "click");
            bundleAbout.putString(FirebaseAnalytics.Param.ITEM_NAME, "About Us");
            bundleAbout.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Like");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundleAbout);

            intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("URL", "https://www.about-us.example");
            startActivity(intent);
        }
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Attaching the listener makes Firebase report the current auth state at once, which
        // starts either the signed-out loads or the dashboard launch.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the listener while stopped stops auth callbacks from starting reads or
        // launching screens for a screen that is not visible.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees Glide's in-memory cache and lets the circular and study material adapters release
        // their resources before the activity goes.
        Glide.get(this).clearMemory();
        if (circularAdapter != null)
            circularAdapter.onDestroy();
        if (studyMaterialsAdapter != null)
            studyMaterialsAdapter.onDestroy();
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hiding the dialog here keeps it from outliving the visible screen. It is not shown again
        // on resume, even if the center read is still pending.
        progressDialog.dismiss();
        // Image loads for this screen pause while it is in the background and resume in onResume.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first; only a closed drawer lets back leave the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
