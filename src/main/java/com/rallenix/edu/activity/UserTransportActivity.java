/*
 * Shows the signed-in student's transport: the vehicle name and number, the stoppage name and
 * fare, and a tracking page in an embedded WebView when the vehicle has a tracking URL. onCreate
 * sets up the views, the auth listener and the drawer, then starts the reads at once without
 * waiting for an auth callback. The reads are nested: the attendee record gives the stoppage and
 * vehicle keys, the stoppage gives its name and fare, and the vehicle gives its details and
 * tracking URL. Errors at any level go to the first text line, and each branch that ends the chain
 * dismisses the loading dialog.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.HelloWebViewClient;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class UserTransportActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private LocalDB localDB;
    private FirebaseAuth.AuthStateListener authStateListener;
    private DrawerLayout drawer;
    private Toolbar toolbar;
    private Context context;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    private Boolean authFlag = false;
    private GoogleMap mMap;
    private ProgressDialog progressDialog;
    private WebView webViewTransport;
    /**
     * textView1 holds the vehicle line, the no-transport message or an error; textView2 holds the
     * stoppage line or the admin hint.
     */
    private TextView textView1, textView2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_transport);
        init();
        setOnClickListeners();
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);
        // The center and student keys come from localDB rather than from the auth state, so this
        // read does not depend on a listener callback.
        readTransport();
    }

    /**
     * Shows the loading dialog before any read starts and configures the WebView: JavaScript on,
     * overview mode with a wide viewport so the page is scaled to fit its width, built-in zoom,
     * and HelloWebViewClient as its client.
     */
    private void init() {
        context = this;
        localDB = new LocalDB(UserTransportActivity.this);
        webViewTransport = findViewById(R.id.webViewTransport);
        textView1 = findViewById(R.id.textView1);
        textView2 = findViewById(R.id.textView2);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        webViewTransport.getSettings().setJavaScriptEnabled(true);
        webViewTransport.getSettings().setLoadWithOverviewMode(true);
        webViewTransport.getSettings().setUseWideViewPort(true);
        webViewTransport.getSettings().setBuiltInZoomControls(true);
        webViewTransport.getSettings().setPluginState(WebSettings.PluginState.ON);
        webViewTransport.setWebViewClient(new HelloWebViewClient());
    }

    private void setOnClickListeners() {
    }

    /**
     * Reads the attendee node for the default student under the default center and, when it holds
     * both keys, chains to the stoppage and vehicle nodes under the same transport branch.
     * vehicleKey is final so the nested callback can use it.
     */
    private void readTransport() {
        DatabaseReference databaseReferenceAttendees = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("transport").child("attendees").child(localDB.getDefaultStudent());
        databaseReferenceAttendees.keepSynced(true);
        databaseReferenceAttendees.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshotAttendees) {
                // No attendee record, or one without a stoppage or vehicle, means no transport.
                // The message is shown in red, the dialog is dismissed, and the chain stops here.
                if(!dataSnapshotAttendees.exists()
                        || dataSnapshotAttendees.child("stoppage").getValue(String.class) == null
                        || dataSnapshotAttendees.child("vehicle").getValue(String.class) == null){
                    textView1.setText("You are not availing any transport service");
                    textView2.setText("Contact Institute's Admin");
                    textView1.setTextColor(getResources().getColor(R.color.red));
                    textView2.setTextColor(getResources().getColor(R.color.red));
                    progressDialog.dismiss();
                    return;
                }

                // Both keys are non-null here, because the check above returns when either is
                // missing.
                String stoppageKey = dataSnapshotAttendees.child("stoppage").getValue(String.class);
                final String vehicleKey = dataSnapshotAttendees.child("vehicle").getValue(String.class);
                DatabaseReference databaseReferenceStoppage = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                        .child("center").child(localDB.getDefaultStudentCenter())
                        .child("transport").child("stoppage").child(stoppageKey);
                databaseReferenceStoppage.keepSynced(true);
                databaseReferenceStoppage.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshotStoppage) {
                        // The fare is read as a Long; e.g. a fare of 30 at a stoppage named Main
                        // Gate later prints Main Gate : INR 30.
                        Long stoppageFare = dataSnapshotStoppage.child("fare").getValue(Long.class);
                        String stoppageName = dataSnapshotStoppage.child("name").getValue(String.class);
                        // The vehicle read starts only after the stoppage read succeeds, so the
                        // stoppage name and fare are ready when the vehicle callback fills both
                        // lines.
                        DatabaseReference databaseReferenceVehicle = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                .child("center").child(localDB.getDefaultStudentCenter())
                                .child("transport").child("vehicle").child(vehicleKey);
                        databaseReferenceVehicle.keepSynced(true);
                        databaseReferenceVehicle.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshotVehicle) {
                                String tracking = snapshotVehicle.child("tracking").getValue(String.class);
                                String vechileName = snapshotVehicle.child("vehicleName").getValue(String.class);
                                String vechileNo = snapshotVehicle.child("vehicleNo").getValue(String.class);
                                // String concatenation prints any missing field as the word null.
                                textView1.setText(vechileName+" : "+vechileNo);
                                textView2.setText(stoppageName+" : INR "+stoppageFare);
                                progressDialog.dismiss();
                                // The tracking page loads only for a non-empty URL; otherwise the
                                // WebView loads nothing and only the two text lines show.
                                if (tracking != null && tracking.length() > 0){
                                    webViewTransport.loadUrl(tracking);
                                }
                            }

                            // A failed read at any level writes its message into the first line
                            // and dismisses the dialog, leaving textView2 unchanged.
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                textView1.setText(databaseError.getMessage());
                                progressDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        textView1.setText(databaseError.getMessage());
                        progressDialog.dismiss();
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                textView1.setText(databaseError.getMessage());
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Only the signed-out case changes the screen: it hides the dialog, opens OutActivity with
     * CLEAR_TOP and closes this activity. A signed-in callback stores the user and sets authFlag
     * but starts no read, since readTransport already ran in onCreate.
     */
    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        if (!authFlag) {
                            authFlag = true;
                        }
                    }
                }
            }
        };
    }

    /**
     * Makes the toolbar the action bar, links it to the drawer through a toggle button, and routes
     * menu taps to onNavigationItemSelected.
     */
    private void setupNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);

    }

    /**
     * Hands the tapped item id to MyUtils.navigateStudent with the toolbar and auth instance, then
     * closes the drawer; returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        MyUtils.navigateStudent(item.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Dismisses the loading dialog whenever the activity pauses, so it is not left showing when
     * the user comes back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    /**
     * Adding the listener makes Firebase call it with the current auth state, so a user who is
     * already signed out is redirected on start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    /**
     * Detaching here stops sign-out redirects while the activity is stopped; onStart attaches the
     * listener again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    /**
     * Back first closes an open drawer; only when the drawer is closed does it leave the screen.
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
