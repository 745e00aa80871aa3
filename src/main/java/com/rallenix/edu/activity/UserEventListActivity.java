/*
 * Shows a batch's events from Firebase Realtime Database as a list, with a navigation drawer
 * around it. onCreate prepares the views, a progress dialog and an auth listener, and onStart
 * registers that listener. Its callback calls readStudyMaterials, which takes the batch key from
 * the intent or from the student's short profile. readMaterials then checks once that the batch
 * has any events before setupFirebaseRecyclerAdapter binds a live adapter to the date-ordered
 * query. A notification key taken from LocalDB is shared across these steps: it picks one row to
 * scroll to and to highlight a single time.
 */
package com.rallenix.edu.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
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
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.EventShortViewHolder;
import com.rallenix.edu.model.CircularModel;
import com.rallenix.edu.model.StudentShortModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.github.hujiaweibujidao.wava.Techniques;
import com.github.hujiaweibujidao.wava.YoYo;
import com.google.android.material.navigation.NavigationView;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class UserEventListActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Receives breadcrumb logs recording which batch and center were opened.
     */
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    // FIREBASE
    private DatabaseReference refStudyMaterials;
    /**
     * Events of one batch ordered by their date child; it is set in readMaterials and then read by
     * the adapter options.
     */
    private Query querySortedChild;
    private FirebaseRecyclerAdapter adapter;

    private ProgressDialog progressDialog;
    private Context context;
    private Toolbar toolbar;
    private DrawerLayout drawer;

    private LocalDB localDB;
    private RecyclerView recyclerView;
    /**
     * Key of the event to highlight; it is cleared to an empty string after its row is first
     * bound.
     */
    private String notificationKey;
    private LayoutInflater inflater;
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    private YouTubeThumbnailLoader youTubeThumbnailLoader;
    private FirebaseUser firebaseUser;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Set on the first signed-in auth callback so that later callbacks do not read the events
     * again.
     */
    private Boolean authFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_recyclerview);

        // init runs before setupNavigationDrawer, but both end before onStart registers the auth
        // listener, so toolbar and drawer exist by the time readStudyMaterials uses them.
        init();
        setupAuthStateListener();
        setupNavigationDrawer();

        MyUtils.internetStateListener(context);
    }

    private void init() {
        context = this;

        localDB = new LocalDB(this);
        localDB.setNewDataSeen("events");
        mThumbnailViewToLoaderMap = new HashMap<>();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Back can dismiss the dialog, but a touch outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        MyUtils.showProgress(context, progressDialog);

        // The key is read and then removed, so only this opening of the screen highlights that
        // event.
        notificationKey = localDB.getString("events");
        localDB.removeString("events");

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // With reverse layout, item 0 is drawn at the bottom, so the child with the greatest date
        // value appears at the top.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mThumbnailViewToLoaderMap = new HashMap<>();
    }

    private void readStudyMaterials() {

        String batchKey = getIntent().getStringExtra("batchKey");
        // A null extra means the screen was opened for the current student; a non-null but empty
        // extra shows "nothing to show" instead.
        if (batchKey != null) {
            // show events of the batch passed in the intent
            toolbar.setNavigationIcon(null);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            if (!TextUtils.isEmpty(batchKey)) {
                crashlytics.log("batchKey open batch " + batchKey);
                readMaterials(batchKey);
            } else {
                Toast.makeText(context, getResources().getString(R.string.nothing_to_show), Toast.LENGTH_LONG)
                        .show();
                progressDialog.dismiss();
            }
        } else {
            // student view
            // find the batch of student

            DatabaseReference refStudent = FirebaseDatabase.getInstance()
                    .getReferenceFromUrl(getString(R.string.database_url)).child("center")
                    .child(localDB.getDefaultStudentCenter()).child("student")
                    .child("profile_short").child(localDB.getDefaultStudent());

            // Looks up the student's short profile once to get the batch key.
            refStudent.keepSynced(true);
            refStudent.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {  // student
                        StudentShortModel student = dataSnapshot.getValue(StudentShortModel.class);
                        crashlytics.log("batchKey student batch " + student.getBatch());
                        readMaterials(student.getBatch());
                    } else {
                        // Logs the user id, or "open" when the default student is the open one.
                        String uid = !localDB.getDefaultStudent().equals("open") ? firebaseUser.getUid() : "open";
                        MyUtils.logError(context, "read", uid, localDB.getDefaultStudent(),
                                "no snapshot for " + dataSnapshot.getRef().toString(), "UserStudyMaterialsActivity");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    MyUtils.hideProgress(context, progressDialog);
                    Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    private void readMaterials(String batchKey) {
        crashlytics.log("readMaterials of " + localDB.getDefaultStudentCenter());
        refStudyMaterials = FirebaseDatabase
                .getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("batch")
                .child("event")
                .child(batchKey);

        // Realtime Database sorts this query by the date child's value; keepSynced keeps the
        // query's data mirrored in the local cache.
        querySortedChild = refStudyMaterials.orderByChild("date");
        querySortedChild.keepSynced(true);

        // This single read only decides between the empty-batch toast and building the adapter;
        // the adapter keeps its own listener after that.
        querySortedChild.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The dialog is hidden in both outcomes so it never stays over the list or the
                // toast.
                MyUtils.hideProgress(context, progressDialog);
                if (!dataSnapshot.hasChildren()) {
                    Toast.makeText(context, getResources().getString(R.string.nothing_to_show), Toast.LENGTH_LONG)
                            .show();
                } else {
                    setupFirebaseRecyclerAdapter();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                MyUtils.hideProgress(context, progressDialog);
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setupFirebaseRecyclerAdapter() {
        FirebaseRecyclerOptions<CircularModel> options = new FirebaseRecyclerOptions.Builder<CircularModel>()
                .setQuery(querySortedChild, CircularModel.class)
                .build();

        // Stops any earlier adapter so that a replaced adapter no longer receives updates.
        if (adapter != null) {
            adapter.stopListening();
        }
        adapter = new FirebaseRecyclerAdapter<CircularModel, EventShortViewHolder>(options) {
            @Override
            public EventShortViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_event_short, parent, false);
                return new EventShortViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull EventShortViewHolder viewHolder, int position,
                                            @NonNull CircularModel model) {

                final String postKey = getRef(position).getKey();

                // The row whose key matches the notification key fades in over 1500 ms while its
                // background fades from amber to white over 2000 ms.
                if (postKey.equals(notificationKey)) {
                    YoYo.with(Techniques.FadeInDown)
                            .duration(1500)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(viewHolder.linearLayoutContainer);

                    ObjectAnimator.ofObject(viewHolder.linearLayoutContainer,
                            "backgroundColor", new ArgbEvaluator(), getResources().getColor(R.color.amber), Color.WHITE)
                            .setDuration(2000)
                            .start();

                    // Clearing the key means that rebinding the same row after scrolling does not
                    // replay the animation.
                    notificationKey = "";
                }

                MyUtils.logThis("Title : " + model.getTitle());
                viewHolder.textViewTitle.setText(model.getTitle());
                viewHolder.textViewDescription.setText(model.getDescription());
                viewHolder.textViewDate.setText(model.getDate());

                viewHolder.linearLayoutContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The details screen gets only the event's database key and loads the rest
                        // itself.
                        Intent intent = new Intent(context, UserEventDetailsActivity.class);
                        intent.putExtra("key", postKey);
                        context.startActivity(intent);
                    }
                });

                String url = "";

                // Views are recycled, so the image is cleared before any early return to stop an
                // earlier row's picture from showing.
                viewHolder.imageViewEvent.setImageDrawable(null);
                Map<String, String> images = model.getImages();
                if (images == null) {
                    return;
                }

                int size = images.size();

                // Only the first entry the map iterates is used as the thumbnail URL.
                for (String key : images.keySet()) {
                    url = images.get(key.toString());
                    break;
                }

                // An empty map leaves url as "" and loads nothing.
                if (size >= 1) {
                    MyUtils.loadThumbnailGlide(context, viewHolder.imageViewEvent, url);
                }

            }
        };

        recyclerView.setAdapter(adapter);
        // The adapter is attached and then started, so rows fill as the query delivers children.
        adapter.startListening();

        // here it will check the key instead of the position
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                String key = adapter.getRef(positionStart).getKey();
                if (key.equals(notificationKey)) {
                    recyclerView.scrollToPosition(positionStart);
                }
            }
        });
    }

    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // Signed out, the screen falls back to the configured center and the "open"
                // student and reads that student's events; this branch has no authFlag guard.
                if (firebaseAuth.getCurrentUser() == null) {
                    localDB.setDefaultStudentCenter(getString(R.string.center_code));
                    localDB.setDefaultStudent("open");
                    readStudyMaterials();
                } else {
                    // The user is read again from FirebaseAuth and checked for null before any
                    // read happens.
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        // authFlag keeps the events from being read more than once
                        if (!authFlag) {
                            authFlag = true;
                            readStudyMaterials();
                        }
                    }
                }
            }
        };
    }

    private void setupNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.events));
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // MyUtils.navigateStudent handles the chosen item using the item id, the toolbar and the
        // auth instance.
        MyUtils.navigateStudent(item.getItemId(), context, toolbar, firebaseAuth);

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Glide image loads are paused while the activity is not in the foreground and resumed in
        // onResume.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    protected void onDestroy() {
        Glide.get(this).clearMemory();
        // Releases each YouTube thumbnail loader held in the map, as well as the single loader
        // field when it is set.
        for (YouTubeThumbnailLoader loader : mThumbnailViewToLoaderMap.values()) {
            loader.release();
        }
        if (youTubeThumbnailLoader != null) {
            youTubeThumbnailLoader.release();
        }
        // Stops the adapter's database listener before the activity goes away.
        if (adapter != null) {
            adapter.stopListening();
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // FirebaseAuth calls the listener as soon as it is registered, so each start runs the auth
        // check again; for a signed-in user, authFlag limits this to one read.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the listener in onStop pairs with adding it in onStart, so callbacks stop while
        // the activity is stopped.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
