/*
 * Lists a center's incoming student queries and lets staff reply to each one from its card.
 * onCreate builds the views and Firebase references, then readQuery reads the messaging_new node
 * once to dismiss the loading dialog and warn when it is empty, and only after that attaches a
 * live FirebaseRecyclerAdapter to the same query. A reply writes the whole model into the
 * student's own messaging node under the same key, and on success pushes a notification entry for
 * that student. An auth-state listener, added in onStart and removed in onStop, sends signed-out
 * users to login; on the first signed-in callback it starts a live read of the user's
 * authorization, which renders the drawer and can hide the add action.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.rallenix.edu.holder.MessagingViewHolder;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.MessagingModel;
import com.rallenix.edu.model.NotificationModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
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

public class StudentQueryActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private RecyclerView recyclerView;
    private Query queryMessaging;
    private ProgressDialog progressDialog;
    private Context context;
    private DrawerLayout drawer;
    private Toolbar toolbar;
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    /**
     * Set on the first signed-in callback so readUser attaches its listener only once, even though
     * the auth listener is re-added on every onStart and fires again each time.
     */
    private Boolean authFlag = false;
    /**
     * optionsMenu stays null until onCreateOptionsMenu runs, so readUser must check it before
     * hiding the add item.
     */
    private Menu navMenu, optionsMenu;
    private FirebaseRecyclerAdapter adapter;
    private LocalDB localDB;
    private DatabaseReference refNotification;
    private DatabaseReference refUser;
    private ValueEventListener userListener;
    /**
     * Records the decision to hide the add action in case the user data arrives before the options
     * menu exists; onCreateOptionsMenu applies it later.
     */
    private boolean hideAdd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging);
        // init must run first: setupNavigationDrawer needs drawer and toolbar, and readQuery needs
        // localDB and progressDialog.
        init();
        setupNavigationDrawer();
        setupAuthStateListener();

        //read query
        readQuery();


        MyUtils.internetStateListener(context);
    }

    private void init() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //context
        context = this;

        //local db
        localDB = new LocalDB(this);

        //firebase auth
        firebaseAuth = FirebaseAuth.getInstance();

        //firebase analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //progress dialog
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog is shown at once and closed by whichever callback finishes first: the query
        // read, the user read or a reply. Back can cancel it, but a touch outside cannot.
        progressDialog.show();

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        //recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        // Reverse layout puts the adapter's last item, which is the last child in query order, at
        // the top. Combined with stack-from-end, a short list stays anchored to the top of the
        // screen rather than the bottom.
        mLayoutManager.setStackFromEnd(true);
        mLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(mLayoutManager);

        //refNotification
        refNotification = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getCenter())
                .child("notification");
    }

    private void readQuery() {
        // Queries live under center/<center>/student/messaging_new. This same query object later
        // backs the adapter.
        queryMessaging = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getCenter())
                .child("student")
                .child("messaging_new");

        //keep synced
        queryMessaging.keepSynced(true);

        //read data once
        queryMessaging.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapStudyMaterials) {
                progressDialog.dismiss();

                // An empty node only shows a toast. The adapter is still set up, so entries added
                // later appear live.
                if (!snapStudyMaterials.hasChildren()) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                }

                //set the recycler view
                setupFirebaseRecyclerAdapter();
            }

            // On failure the adapter is never created, so the list stays empty and onDestroy skips
            // stopListening.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Must run after readQuery has assigned queryMessaging. Listening starts here and stops only
     * in onDestroy, so the list keeps updating while the activity is stopped.
     */
    private void setupFirebaseRecyclerAdapter() {

        FirebaseRecyclerOptions<MessagingModel> options = new FirebaseRecyclerOptions.Builder<MessagingModel>()
                .setQuery(queryMessaging, MessagingModel.class)
                .build();


        adapter = new FirebaseRecyclerAdapter<MessagingModel, MessagingViewHolder>(options) {
            @Override
            public MessagingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_messaging_card, parent, false);

                return new MessagingViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(final MessagingViewHolder viewHolder, int position, final MessagingModel model) {
                // postKey is the database key of this query entry. It is reused as the child key
                // in the student's messaging node and in the notification, which ties the reply to
                // its query.
                final String postKey = getRef(position).getKey();

                viewHolder.textViewDate.setText(MyUtils.getFormattedDate(model.getDate()));
                viewHolder.textViewSubject.setText(model.getSubject());
                viewHolder.textViewMessage.setText(model.getMessage());


                //clear edit text
                viewHolder.editTextReply.setText("");

                //clear focus
                viewHolder.editTextReply.clearFocus();

                // The reply box was cleared just above because holders are recycled, so text typed
                // in one row would otherwise show up in another. The click listener is set again
                // on each bind so it captures this row's model and postKey.
                viewHolder.buttonReply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //get reference to student's messaging
                        final DatabaseReference modelRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                .child("center")
                                .child(localDB.getCenter())
                                .child("student")
                                .child("messaging")
                                .child(model.getStudent())
                                .child(postKey);

                        MyUtils.logThis("ref=" + modelRef.toString());

                        // Only the length is checked, so a reply of just spaces is accepted.
                        if (viewHolder.editTextReply.getText().toString().length() < 1) {
                            Toast.makeText(context, "invalid reply", Toast.LENGTH_LONG).show();
                            return;
                        }

                        //set the reply to the model
                        model.setReply(viewHolder.editTextReply.getText().toString());


                        //set reply
                        model.setReply(viewHolder.editTextReply.getText().toString());
                        MyUtils.logThis("reply=" + viewHolder.editTextReply.getText().toString());


                        //handle offline task
                        if (MyUtils.handleOfflineTask(context, "Replied Offline", null)) {
                            // The dialog is shown only when handleOfflineTask returns true; either
                            // way the write below is still issued.
                            progressDialog.show();
                        }

                        //perform update
                        modelRef.setValue(model)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    // firebaseUser was set by the auth listener, which is added in
                                    // onStart. The notification is addressed to the student id on
                                    // the model and carries the reply text and postKey.
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        //log
                                        MyUtils.logAction(context, "update", firebaseUser.getUid(), postKey,
                                                "replied to query " + model.getSubject() + " , message : " + model.getMessage(), "student messaging");

                                        // the parent is notified of the reply
                                        refNotification.push().setValue(new NotificationModel(model.getStudent(),
                                                localDB.getCenter() + " replied to your query", "studentMessaging", model.getReply(), postKey, ""));

                                        //clear and notify
                                        MyUtils.notifyTask(context, "Replied to query", "Notifications sent", null);

                                        // The dialog is dismissed only after the log and
                                        // notification writes have been issued, without waiting
                                        // for them to complete.
                                        progressDialog.dismiss();
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // On failure nothing else is written, no log and no
                                        // notification, but the model object already holds the
                                        // reply text.
                                        progressDialog.dismiss();

                                        //notify error
                                        MyUtils.notifyTask(context, "Error", e.getMessage(), null);
                                    }
                                });
                    }
                });
            }

        };
        recyclerView.setAdapter(adapter);
        adapter.startListening();
    }

    private void setupNavigationDrawer() {
        //drawer layout
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        //nav view
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // navMenu is kept so readUser can render the drawer items from the user's authorization.
        navMenu = navigationView.getMenu();
    }

    private void setupAuthStateListener() {
        // The listener is only created here; onStart registers it and onStop removes it.
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    // CLEAR_TOP together with finish() keeps this activity from staying in the
                    // back stack behind the login screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    // The null check and authFlag together make readUser run once per activity
                    // instance.
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        readUser();
                    }
                }
            }
        };
    }

    private void readUser() {
        // Reads user/<uid>. This needs firebaseUser, so it runs only from the auth listener.
        refUser = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        refUser.keepSynced(true);
        // This is a persistent listener, so later changes to the authorization re-render the
        // drawer until onDestroy removes it.
        userListener = refUser.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapUser) {
                // When the user has no authorization entry for this center, the drawer is not
                // re-rendered, but the dialog is still dismissed below.
                if (snapUser.child("authorization").child(localDB.getCenter()).exists()) {
                    AuthorizationModel authorizationModel = snapUser.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);

                    //update ui
                    MyUtils.renderDrawerUI(navMenu, authorizationModel);

                    //hide add button
                    if (!authorizationModel.isW_messaging()) {
                        // hideAdd is never reset, so once hidden the add action stays hidden for
                        // the life of this activity, even if the permission is granted later.
                        hideAdd = true;
                        if (optionsMenu != null) {
                            optionsMenu.findItem(R.id.action_add).setVisible(false);
                        }
                    }
                }
                progressDialog.dismiss();
            }

            // A cancelled user read does nothing, so the dialog is left for the other callbacks to
            // dismiss.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        //navigate
        MyUtils.navigate(menuItem.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);

        //close drawer
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_add, menu);
        // This applies a hide decision that readUser made before the menu existed.
        if (hideAdd) {
            menu.findItem(R.id.action_add).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            // The intent is started, and the call still falls through to the superclass
            // afterwards.
            startActivity(new Intent(context, StudentMessageActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering the listener makes it fire at once with the current auth state, which drives
        // the login redirect or readUser.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Image loading is paused while the activity is not in the foreground and resumed in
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
        super.onDestroy();
        // adapter is null if the query read failed or has not returned yet.
        if (adapter != null) {
            adapter.stopListening();
        }
        // userListener is set only when readUser ran, and refUser is assigned in the same method,
        // so refUser is non-null here.
        if (userListener != null) {
            refUser.removeEventListener(userListener);
        }
    }

    @Override
    public void onBackPressed() {
        //close navigation drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the back press; only a closed drawer lets back reach the default
        // handling.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

}
