/*
 * Lets staff pick one of a center's vehicles, see its live tracking page and its route's stoppages
 * with monthly fares, and draw and save a route as map points in Firebase Realtime Database.
 * onCreate builds the views and then reads the center's vehicles once into two parallel lists that
 * back the spinner. Picking a vehicle loads its tracking URL, attaches a live query on the
 * stoppages of its route, and sets the route node that the save button writes to. Map taps collect
 * points in order, save writes them under that route node, and clear empties both the map and the
 * list. The auth listener is attached only between onStart and onStop; a signed-out user is sent
 * to the login screen, and a signed-in one triggers a single user read that shapes the drawer
 * menu.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import com.rallenix.edu.model.AuthorizationModel;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drawer item selections come back to onNavigationItemSelected, because the activity registers
 * itself as the NavigationView's listener.
 */
public class StaffTransportActivity
        extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Guards readUser so it runs at most once per activity instance, even though the auth listener
     * is re-added on every onStart and can fire many times.
     */
    private Boolean                      authFlag = false;
    private Context                      context;
    private Menu                         navMenu;
    private Spinner                      spinnerBusRoutes;
    private LocalDB                      localDB;
    private Toolbar                      toolbar;
    /**
     * Snapshot of every vehicle of the center, kept so that a spinner selection can read route,
     * tracking, name and number without another read; it is null until readTransport's callback
     * returns.
     */
    private DataSnapshot                 vehicleMaster;
    private DrawerLayout                 drawer;
    private BottomSheetBehavior          bottomSheetBehavior;
    private TextView                     bottomSheetHeading;
    private FirebaseUser                 firebaseUser;
    private FirebaseAuth                 firebaseAuth;
    private Menu                         optionsMenu;
    private TextView                     textViewTransportName;
    private TextView                     textViewTransportFare;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseAnalytics            firebaseAnalytics;
    private ProgressDialog               progressDialog;
    private WebView                      webViewTransport;

    /**
     * Parallel to allVehicleName: spinner position i shows allVehicleName[i] and maps back to the
     * vehicle key allVehicleKey[i].
     */
    private List<String> allVehicleKey;
    private List<String> allVehicleName;
    boolean flagRoutesReady = false;
    boolean flagMapsReady = false;
    Boolean flagMapInteraction = false;

    /**
     * Points tapped on the map, in tap order; save writes them in this order and clear empties the
     * list.
     */
    private ArrayList<LatLng> markerPoints;
    private GoogleMap mMap;
    private Button buttonSave;
    /**
     * Route node of the selected vehicle; it stays null until a vehicle with a route is selected
     * and is reset to null for a vehicle without one, which the save button checks.
     */
    private DatabaseReference databaseReferenceTransportRoute;
    /**
     * The live stoppage query and its listener are kept so they can be detached when the selection
     * changes or the activity is destroyed.
     */
    private Query stoppageQuery;
    private ValueEventListener stoppageListener;
    /**
     * The user node and its listener are kept for removal in onDestroy.
     */
    private DatabaseReference databaseReferenceUser;
    private ValueEventListener userListener;
    private Button buttonClear;
    int mPosition;
    Marker busMarker;
    Bitmap bitmap;
    BitmapDescriptor icon;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_transport);

        // init must run first, because it creates the lists, views and progress dialog that the
        // later steps and their callbacks use. setupAuthStateListener only builds the listener;
        // onStart, which runs after onCreate, attaches it.
        init();
        setOnClickListeners();
        readTransport();
        setupNavigationDrawer();
        setupAuthStateListener();

    }


    /**
     * Reads center/{center}/transport/vehicle once, fills the parallel key and name lists and the
     * spinner, and dismisses the progress dialog that init showed.
     */
    private void readTransport() {
        DatabaseReference databaseReferenceTransport = FirebaseDatabase
                .getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getCenter())
                .child("transport")
                .child("vehicle");
        // keepSynced keeps this path mirrored in Firebase's local cache, so the read can be
        // answered from cached data.
        databaseReferenceTransport.keepSynced(true);
        databaseReferenceTransport.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot snapshotVehicle) {
                // Stored for the spinner listener, which looks up the selected vehicle's fields in
                // this snapshot.
                vehicleMaster = snapshotVehicle;

                // Populating Spinner to select ROUTE
                if (vehicleMaster.exists()) {
                    // Each child is one vehicle, and its key and name are appended at the same
                    // index of the two lists.
                    for (DataSnapshot snapshotRoute : vehicleMaster.getChildren()) {
                        String routeKey = snapshotRoute.getKey();
                        String routeCode = snapshotRoute.child("vehicleName").getValue(String.class);

                        allVehicleKey.add(routeKey);
                        allVehicleName.add(routeCode);

                        // The adapter is built over allVehicleName, so a spinner position is also
                        // an index into allVehicleKey.
                        ArrayAdapter<String> spinnerArrayAdapterBusRoute = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, allVehicleName);
                        spinnerArrayAdapterBusRoute.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerBusRoutes.setAdapter(spinnerArrayAdapterBusRoute);

                    }
                    // The dialog is dismissed whether or not any vehicle exists; with none, the
                    // user gets a nothing-to-show toast instead.
                    progressDialog.dismiss();
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                }

                // Reading Stoppages Master for FARE
                DatabaseReference databaseReferenceTransport = FirebaseDatabase
                        .getInstance()
                        .getReferenceFromUrl(getString(R.string.database_url))
                        .child("center")
                        .child(localDB.getDefaultStudentCenter())
                        .child("transport")
                        .child("stoppage");
                // A second single read, of the stoppage node under the default student center,
                // starts only after the vehicle read has returned.
                databaseReferenceTransport.keepSynced(true);
                databaseReferenceTransport.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot snapshotRoute) {
                        Long fare = snapshotRoute.child("fare").getValue(Long.class);
                        String name = snapshotRoute.child("name").getValue(String.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Dismisses the dialog if this second read is cancelled.
                        progressDialog.dismiss();
                    }
                });
            }

            // If the vehicle read fails, the dialog is dismissed and the database error message is
            // shown, and the spinner stays empty.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Wires the bottom sheet, the vehicle spinner, the save and clear buttons, and the map tap
     * handler.
     */
    private void setOnClickListeners() {

        // Bottom Sheet
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int newState) {
                // The heading text follows every state change of the sheet, whether it comes from
                // a drag or from code.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetHeading.setText(getString(R.string.available_vehicles));
                } else {
                    bottomSheetHeading.setText(getString(R.string.expand_for_vehicles));
                }
            }

            @Override
            public void onSlide(@NonNull View view, float v) {
            }
        });
        bottomSheetHeading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the heading toggles the sheet between expanded and collapsed.
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    bottomSheetHeading.setText(getString(R.string.available_vehicles));
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    bottomSheetHeading.setText(getString(R.string.expand_for_vehicles));
                }
            }
        });
        // The sheet starts expanded.
        bottomSheetHeading.setText(getString(R.string.available_vehicles));
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        spinnerBusRoutes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
                flagRoutesReady = true;

                // The position indexes the parallel key list. vehicleMaster is already set here,
                // because the spinner has items only after readTransport stored the snapshot.
                String vehicleKey = allVehicleKey.get(position);
                Object routeValue = vehicleMaster.child(vehicleKey).child("route").getValue();
                // route is read as a plain Object and turned into a string, so a stored number 3
                // and a stored string "3" both give "3".
                String routeKey = routeValue == null ? null : routeValue.toString();
                String tracking = vehicleMaster.child(vehicleKey).child("tracking").getValue(String.class);
                String vname = vehicleMaster.child(vehicleKey).child("vehicleName").getValue(String.class);
                String vno = vehicleMaster.child(vehicleKey).child("vehicleNo").getValue(String.class);
                MyUtils.logThis(vehicleKey +" , " + tracking + " , " + vname + " , "+ vno);
                // A non-empty tracking value is loaded as a URL with JavaScript, wide viewport and
                // zoom enabled; otherwise the view shows a blank page and a toast.
                if (tracking != null && tracking.length() > 0) {
                    webViewTransport.getSettings().setJavaScriptEnabled(true);
                    webViewTransport.getSettings().setLoadWithOverviewMode(true);
                    webViewTransport.getSettings().setUseWideViewPort(true);
                    webViewTransport.getSettings().setBuiltInZoomControls(true);
                    webViewTransport.getSettings().setPluginState(WebSettings.PluginState.ON);
                    webViewTransport.setWebViewClient(new HelloWebViewClient());
                    webViewTransport.loadUrl(tracking);
                } else {
                    webViewTransport.loadUrl( "about:blank" );
                    Toast.makeText(context, "Tracking not linked for this vehicle",Toast.LENGTH_LONG).show();
                }


                // Detaches the previous route's listener before a new one is attached, so only the
                // selected route's stoppages update the text views.
                if (stoppageQuery != null) {
                    stoppageQuery.removeEventListener(stoppageListener);
                    stoppageQuery = null;
                }
                // With no route, the route reference is cleared so save refuses, a nothing-to-show
                // text is set, and no query is made.
                if (routeKey == null) {
                    databaseReferenceTransportRoute = null;
                    textViewTransportName.setText(getString(R.string.nothing_to_show));
                    textViewTransportFare.setText("");
                    return;
                }

                // Reading Stoppages Master for [List of fares, List of stoppage names] of selected ROUTE
                DatabaseReference databaseReferenceTransport = FirebaseDatabase
                        .getInstance()
                        .getReferenceFromUrl(getString(R.string.database_url))
                        .child("center")
                        .child(localDB.getCenter())
                        .child("transport")
                        .child("stoppage");
                // The route's markers are saved under transport/route/{routeKey}.
                databaseReferenceTransportRoute = databaseReferenceTransport.getParent().child("route").child(routeKey);
                // Matches every stoppage whose route child equals the selected route key.
                Query query = databaseReferenceTransport.orderByChild("route").equalTo(routeKey);
                query.keepSynced(true);
                stoppageQuery = query;
                // addValueEventListener returns the listener it registered, and it is stored for
                // later removal; onDataChange fires now and again on each change to the matching
                // stoppages.
                stoppageListener = query.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot snapshotStoppage) {
                        if (snapshotStoppage.hasChildren()) {
                            StringBuilder fare = new StringBuilder();
                            StringBuilder name = new StringBuilder();
                            // append each stoppage's fare and name, one per line

                            for (DataSnapshot snapshotRoute : snapshotStoppage.getChildren()) {
                                // Fares and names are built line by line so the two text views
                                // line up row by row, e.g. fare 500 and name Market give ": 500
                                // Rs/mo" beside "Market".
                                fare.append(": ").append(snapshotRoute.child("fare").getValue()).append(" Rs/mo\n");
                                name.append(snapshotRoute.child("name").getValue()).append("\n");
                            }
                            textViewTransportName.setText(name.toString());
                            textViewTransportFare.setText(fare.toString());
                        } else {
                            // No stoppage on this route: the names view shows nothing-to-show and
                            // the fares view is emptied.
                            textViewTransportName.setText(getString(R.string.nothing_to_show));
                            textViewTransportFare.setText("");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled stoppage query shows the database error and leaves the text
                        // views as they were.
                        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saving needs a route node, which is set only once a vehicle with a route has
                // been selected.
                if (databaseReferenceTransportRoute == null) {
                    Toast.makeText(context,"Select a route first",Toast.LENGTH_LONG).show();
                    return;
                }

                // Maps each marker key to a latitude/longitude pair and becomes the whole value of
                // the route node.
                Map<String, Object> markers = new HashMap<>();

                for (int i=0; i<markerPoints.size(); i++) {
                    Map<String, Object> child = new HashMap<>();
                    child.put("latitude", markerPoints.get(i).latitude);
                    child.put("longitude", markerPoints.get(i).longitude);
                    // Keys run marker1000, marker1001, and so on (i = 0 gives "marker1000"). The
                    // +1000 keeps them four digits, so string order matches list order for up to
                    // 9000 points. setValue replaces the route, so no point of an earlier, longer
                    // route stays.
                    markers.put("marker"+(i+1000), child);
                }

                // Writes the map in a single setValue call and reports the outcome with a toast.
                databaseReferenceTransportRoute.setValue(markers)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Toast.makeText(context,"saved",Toast.LENGTH_LONG).show();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText(context,"failure",Toast.LENGTH_LONG).show();
                            }
                        });

            }
        });

        // Each tap on the map adds a route point and its marker.
        ((MapView) findViewById(R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // mMap is set only once the map is ready, which is why the clear button checks it
                // for null.
                mMap = googleMap;
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        // Each tap is appended to markerPoints and drawn as a marker, so list
                        // order is tap order.
                        markerPoints.add(point);
                        mMap.addMarker(new MarkerOptions().position(point));
                    }
                });
            }
        });

        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear removes the drawn markers and the collected points, but what is already
                // saved stays unchanged until the next save.
                if (mMap != null) {
                    mMap.clear();
                }
                markerPoints.clear();
            }
        });
    }

    /**
     * Creates the lists and looks up the views and Firebase instances that onCreate's later steps
     * need, and shows the loading dialog.
     */
    private void init() {
        context = this;
        localDB = new LocalDB(this);

        MyUtils.internetStateListener(context);

        markerPoints = new ArrayList<>();
        allVehicleName = new ArrayList<>();
        allVehicleKey = new ArrayList<>();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        setSupportActionBar(toolbar);

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The dialog is shown here and dismissed by readTransport's callbacks, by readUser, or by
        // onPause. Back can cancel it; a touch outside cannot.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        bitmap= BitmapFactory.decodeResource(context.getResources(), R.drawable.bus);

        buttonSave = (Button) findViewById(R.id.buttonSave);
        buttonClear = (Button) findViewById(R.id.buttonClear);
        spinnerBusRoutes = (Spinner) findViewById(R.id.spinnerBusRoutes);

        View bottomSheetLayout = findViewById(R.id.bottomSheetLayout);
        // BottomSheetBehavior.from throws unless this view is a child of a CoordinatorLayout and
        // carries a bottom sheet behavior.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
        bottomSheetHeading = (TextView) findViewById(R.id.bottomSheetHeading);

        textViewTransportFare = (TextView) findViewById(R.id.textViewTransportFare);
        textViewTransportName = (TextView) findViewById(R.id.textViewTransportName);
        webViewTransport = (WebView) findViewById(R.id.webViewTransport);
    }

    /**
     * Links the toolbar's drawer icon to the drawer and keeps the navigation menu so readUser can
     * adjust its items.
     */
    private void setupNavigationDrawer() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();
    }

    /**
     * A signed-out state opens LoginActivity with CLEAR_TOP and finishes this screen; a signed-in
     * state starts readUser, but only the first time.
     */
    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener()
        {
            public void onAuthStateChanged(FirebaseAuth firebaseAuth)
            {
                if (firebaseAuth.getCurrentUser() == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        readUser();
                    }
                }
            }
        };
    }

    /**
     * Listens live on user/{uid}. When an authorization entry for the current center exists, it is
     * mapped to an AuthorizationModel and used to render the drawer menu.
     */
    private void readUser() {
        databaseReferenceUser = FirebaseDatabase
                .getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("user")
                .child(firebaseUser.getUid());
        databaseReferenceUser.keepSynced(true);
        userListener = databaseReferenceUser.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapUser) {
                if (snapUser.child("authorization").child(localDB.getCenter()).exists()) {
                    AuthorizationModel authorizationModel = snapUser.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authorizationModel);
                    MyUtils.logThis("readUser");
                }
                // The dialog is dismissed even when the user has no authorization for this center.
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * The auth listener is active only while the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        firebaseAuth.removeAuthStateListener(authStateListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here keeps the loading dialog from staying open after the screen is paused.
        progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // userListener stays null if readUser never ran, so removal is skipped in that case.
        if (userListener != null) {
            databaseReferenceUser.removeEventListener(userListener);
        }
        // Detaches the live stoppage query, so no further callbacks reach the text views after
        // destruction.
        if (stoppageQuery != null) {
            stoppageQuery.removeEventListener(stoppageListener);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Routing is delegated to MyUtils.navigate; the drawer is then closed, and returning true
        // marks the item as handled.
        MyUtils.navigate(item.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
