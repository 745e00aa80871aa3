/*
 * Shows the log entries of one chosen day for the center stored in LocalDB, loaded when the show
 * button is pressed. onCreate builds the views, drawer and click handlers, prepares an auth
 * listener that onStart registers, and starts a one-time read of the center's short staff profiles
 * into the static staffMaster, which getStaff reads from. Once a user is signed in, readUser
 * listens to that user's record and redraws the drawer menu from the authorization entry for the
 * center. With no user, the activity opens OutActivity and finishes. The live logs query and the
 * user listener are kept in fields so that a new query or onDestroy can detach them.
 */
package com.rallenix.edu.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.LogsAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.LogsModel;
import com.rallenix.edu.model.StaffModelShort;
import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements the navigation listener so drawer item taps reach onNavigationItemSelected once
 * setupNavigationDrawer registers this activity.
 */
public class LogsActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private Context context;
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private EditText editTextDate;
    private Button buttonShow;
    private RecyclerView recyclerView;
    private TextView textViewSummary;
    private FirebaseAuth.AuthStateListener authStateListener;
    private LocalDB localDB;
    private FirebaseUser firebaseUser;
    private Menu navMenu;
    private ProgressDialog progressDialog;
    /**
     * Starts at the current time and holds the last date picked, so the picker reopens on that
     * date.
     */
    private Calendar calendarDate = Calendar.getInstance();
    /**
     * Filled by the logs listener on every data change and then handed to a new LogsAdapter.
     */
    private ArrayList<LogsModel> logsList = new ArrayList<>();
    /**
     * Start of the selected day in milliseconds, parsed from the date field, used as the query's
     * lower bound.
     */
    private Long dateOfAttendance;
    private LogsAdapter logsAdapter;
    /**
     * Set on the first signed-in callback so readUser attaches its listener once per activity
     * instance, even though the auth listener fires again after every onStart.
     */
    private Boolean authFlag = false;
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseAuth firebaseAuth;
    /**
     * The live query and its listener are stored as a pair so the next show press or onDestroy can
     * remove the listener and switch off keepSynced.
     */
    private Query logsQuery;
    private ValueEventListener logsListener;
    private DatabaseReference userReference;
    private ValueEventListener userListener;
    /**
     * Static so getStaff can be called without an activity instance; it stays null until
     * readAllStaff's read returns, and a later instance sees the earlier snapshot until its own
     * read replaces it.
     */
    static DataSnapshot staffMaster;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);
        // init must run first: the drawer needs the toolbar, and the click handlers need
        // editTextDate and buttonShow, all of which it looks up.
        init();
        setupNavigationDrawer();
        setOnClickListeners();
        // Only builds the listener; it starts receiving callbacks when onStart adds it.
        setupAuthStateListener();
        readAllStaff();
    }

    private void init() {
        context = this;
        localDB = new LocalDB(this);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog stays up until readUser's callback or a logs result dismisses it.
        progressDialog.show();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        textViewSummary = (TextView) findViewById(R.id.textViewSummary);
        editTextDate = (EditText) findViewById(R.id.editTextDate);
        // Shows today through MyUtils.getSimpleDate; the show button parses this text, not
        // calendarDate.
        editTextDate.setText(MyUtils.getSimpleDate(System.currentTimeMillis()));
        buttonShow = (Button) findViewById(R.id.buttonShow);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        logsList = new ArrayList<>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Reversed layout puts the last list item first. Since the query orders by date ascending,
        // the latest log appears at the top.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Not attached yet; the recycler view receives an adapter only in the logs listener's
        // onDataChange.
        logsAdapter = new LogsAdapter(context, logsList);
    }

    private void setOnClickListeners() {
        editTextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePicker = new DatePickerDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // monthOfYear is zero-based, the same as Calendar's own month
                                // field, so it is passed straight to set. Only the date part is
                                // written back to the field.
                                calendarDate.set(year, monthOfYear, dayOfMonth);
                                editTextDate.setText(MyUtils.getSimpleDate(calendarDate.getTimeInMillis()));
                            }
                        },
                        calendarDate.get(Calendar.YEAR),
                        calendarDate.get(Calendar.MONTH),
                        calendarDate.get(Calendar.DAY_OF_MONTH));
                datePicker.show();
            }
        });
        buttonShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a notice; loading continues whether or not the staff snapshot has arrived.
                if (staffMaster == null) {
                    Toast.makeText(context, "please wait. initializing...", Toast.LENGTH_LONG).show();
                }
                progressDialog.show();
                String dateText = editTextDate.getText().toString();
                // Converts the displayed date text back to milliseconds, so the range depends on
                // getSimpleDate and getLongDate using the same format.
                dateOfAttendance = MyUtils.getLongDate(dateText);
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, so a start T gives the range T to
                // T + 86,400,000.
                long period = 24 * 60 * 60 * 1000;
                long dateOfAttendanceEnd = dateOfAttendance + period;
                // logsList now points at a fresh empty list, which the new listener clears and
                // fills.
                logsList = new ArrayList<>();
                logsAdapter.notifyDataSetChanged();
                // Reads center/<center>/logs ordered by the child "date", limited to the selected
                // day's range, with both ends inclusive.
                Query query = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                        .child("center")
                        .child(localDB.getCenter())
                        .child("logs")
                        .orderByChild("date")
                        .startAt(dateOfAttendance.longValue())
                        .endAt(dateOfAttendanceEnd);
                // Detaches the previous day's listener first. Without this, updates to an earlier
                // range would keep refilling the list and overwrite the current day's results.
                if (logsQuery != null && logsListener != null) {
                    logsQuery.removeEventListener(logsListener);
                    logsQuery.keepSynced(false);
                }
                // Keeps only the current range synced locally; the old query was unsynced just
                // above.
                query.keepSynced(true);
                logsQuery = query;
                // addValueEventListener stays registered and fires again whenever logs in the
                // range change. Each call rebuilds logsList from the snapshot.
                query.addValueEventListener(logsListener = new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    // The count comes straight from the snapshot, so it
                                                    // matches the rows shown.
                                                    textViewSummary.setText(String.valueOf("Total " + dataSnapshot.getChildrenCount() + " logs"));
                                                    logsList.clear();
                                                    for (DataSnapshot logsSnapshot : dataSnapshot.getChildren()) {
                                                        LogsModel logsModel = logsSnapshot.getValue(LogsModel.class);
                                                        logsSnapshot.getKey();
                                                        logsList.add(logsModel);
                                                    }
                                                    // A new adapter is built and attached on every
                                                    // change instead of notifying the existing one.
                                                    logsAdapter = new LogsAdapter(context, logsList);
                                                    recyclerView.setAdapter(logsAdapter);
                                                    // Closes the dialog opened by the show press.
                                                    progressDialog.dismiss();
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {
                                                    progressDialog.dismiss();
                                                    Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            }

                );
            }
        });
    }

    /**
     * Reads center/<center>/staff/profile_short once and stores the whole snapshot for getStaff
     * lookups. On cancellation nothing happens, so staffMaster keeps its previous value.
     */
    private void readAllStaff() {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getCenter())
                .child("staff")
                .child("profile_short");
        reference.keepSynced(true);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                staffMaster = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Maps the staffKey child of the cached snapshot to StaffModelShort. It requires readAllStaff
     * to have finished, and yields null for a key with no profile.
     */
    public static StaffModelShort getStaff(String staffKey) {
        return staffMaster.child(staffKey).getValue(StaffModelShort.class);
    }

    /**
     * The toggle links the toolbar's drawer button to the drawer, and syncState sets its icon.
     * navMenu is kept so readUser can re-render the items.
     */
    private void setupNavigationDrawer() {
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();
    }

    /**
     * Needs firebaseUser set by the auth listener. It listens to user/<uid> continuously, so a
     * change in authorization redraws the menu without a restart.
     */
    private void readUser() {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("user")
                .child(firebaseUser.getUid());
        reference.keepSynced(true);
        userReference = reference;
        reference.addValueEventListener(userListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapUser) {
                // With no authorization entry for this center, the menu is left as it is, but the
                // dialog is still dismissed.
                if (snapUser.child("authorization").child(localDB.getCenter()).exists()) {
                    AuthorizationModel authorizationModel = snapUser.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authorizationModel);
                }
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.logThis("user not logged in");
                    Intent intent = new Intent(context, OutActivity.class);
                    // Clearing the top and finishing prevents Back from returning to this screen
                    // while signed out.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    // Without the flag, every onStart would attach another user listener, and only
                    // the last one would be stored for removal in onDestroy.
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        readUser();
                    }
                }
            }
        };
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Navigation is left to MyUtils.navigate, and the drawer is then closed.
        MyUtils.navigate(item.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Firebase calls an auth listener right after it is added, so the first onStart triggers
        // the signed-in or signed-out branch at once.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the listener here means auth changes are only handled while the activity is
        // visible.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses Glide image loads while the activity is in the background, and onResume resumes
        // them.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches both long-lived listeners so they no longer call back into this finished
        // activity.
        if (logsQuery != null && logsListener != null) {
            logsQuery.removeEventListener(logsListener);
            logsQuery.keepSynced(false);
        }
        if (userReference != null && userListener != null) {
            userReference.removeEventListener(userListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is shut.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
