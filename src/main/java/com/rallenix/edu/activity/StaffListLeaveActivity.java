/*
 * Lists the signed-in staff member's leave entries for the current center from the Realtime
 * Database as message cards, and lets the staff reply to each one. onCreate builds the views and
 * shows a shared loading dialog. When onStart's auth listener first sees a signed-in user, two
 * reads start: one loads the user's authorization to shape the drawer and menu, and one reads the
 * leave node once before attaching a live FirebaseRecyclerAdapter to the same query. A reply is
 * written to the student's messaging path, and only after that write succeeds is a notification
 * pushed. Several callbacks dismiss the same progress dialog, so it closes on whichever finishes
 * first.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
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

public class StaffListLeaveActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Becomes true the first time a signed-in user is seen, so the two reads and the adapter setup
     * run once per activity instance even though the auth listener fires again on every onStart.
     */
    private Boolean authFlag = false;
    private Context context;
    private RecyclerView recyclerView;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseAuth.AuthStateListener authStateListener;
    private ProgressDialog progressDialog;
    private DrawerLayout drawer;
    private Menu navMenu;
    private Menu optionsMenu;
    private Toolbar toolbar;
    private LocalDB localDB;
    private Query queryLeaves;
    private DatabaseReference refNotification;
    private FirebaseRecyclerAdapter adapter;
    private DatabaseReference refUser;
    private ValueEventListener userListener;
    /**
     * Set by readUser and read by onCreateOptionsMenu, so the add action is hidden whether the
     * options menu is built before or after the user data arrives.
     */
    private boolean hideAddAction = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_leave);

        init();
        setupNavigationDrawer();
        setupAuthStateListener();
        MyUtils.internetStateListener(context);
    }


    private void init() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = this;
        localDB = new LocalDB(this);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog is shown before any data is requested; readUser, readAllLeaves and the reply
        // callbacks each dismiss it.
        progressDialog.show();

        drawer = findViewById(R.id.drawer_layout);

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // With a reversed layout anchored from the end, the last child returned by the query is
        // drawn at the top of the list.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Notification node for the center stored in LocalDB; each reply pushes a new child here.
        refNotification = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("notification");
    }


    private void readAllLeaves() {
        // The path depends on firebaseUser, so this must only run after the auth listener has set
        // it.
        queryLeaves = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("staff").child(firebaseUser.getUid())
                .child("leave");
        // Keeps this node's local copy synced so the list can still fill from cache when offline.
        queryLeaves.keepSynced(true);
        // This one-time read only decides whether to show the empty-list toast and closes the
        // dialog; the adapter below provides the live list.
        queryLeaves.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapLeaves) {
                progressDialog.dismiss();
                if (!snapLeaves.hasChildren())
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                // The adapter is attached even when there are no children, so entries added later
                // still appear.
                setupFirebaseRecyclerAdapter();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }


    private void setupFirebaseRecyclerAdapter() {
        FirebaseRecyclerOptions options = new FirebaseRecyclerOptions.Builder<MessagingModel>().setQuery(queryLeaves, MessagingModel.class).build();
        adapter = new FirebaseRecyclerAdapter<MessagingModel, MessagingViewHolder>(options) {
            @NonNull
            @Override
            public MessagingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_messaging_card, parent, false);
                return new MessagingViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull final MessagingViewHolder viewHolder, int position, @NonNull final MessagingModel model) {
                // The key of the bound leave entry; it becomes the child key under the student's
                // messaging node and is passed to the notification.
                final String postKey = getRef(position).getKey();

                viewHolder.textViewDate.setText(MyUtils.getFormattedDate(model.getDate()));
                viewHolder.textViewSubject.setText(model.getSubject());
                viewHolder.textViewMessage.setText(model.getMessage());
                viewHolder.buttonReply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The reply goes to the student's messaging path, under the student id
                        // stored in the model and the same key as this entry.
                        final DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                .child("center").child(localDB.getCenter()).child("student").child("messaging")
                                .child(model.getStudent()).child(postKey);

                        // An empty reply is rejected before anything is written or any dialog is
                        // shown.
                        if (viewHolder.editTextReply.getText().toString().length() < 1) {
                            Toast.makeText(context, "invalid reply", Toast.LENGTH_LONG).show();
                            return;
                        }
                        model.setReply(viewHolder.editTextReply.getText().toString());

                        model.setReply(viewHolder.editTextReply.getText().toString());
                        // The dialog is shown only when MyUtils.handleOfflineTask returns true;
                        // otherwise the write still goes ahead without it.
                        if (MyUtils.handleOfflineTask(context,"Replied Offline",null)){
                            progressDialog.show();
                        }
                        // setValue writes the whole model, now carrying the reply, and replaces
                        // whatever is stored at that path.
                        ref.setValue(model).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                MyUtils.logAction(context, "update", firebaseUser.getUid(), postKey, "replied to query " +
                                        model.getSubject() + " , message : " + model.getMessage(), "student messaging");
                                // Built only after the reply write succeeds, so a notification
                                // never refers to a reply that was not stored.
                                NotificationModel notificationModel = new NotificationModel(model.getStudent(),
                                        localDB.getCenter() + " replied to your query", "studentMessaging", model.getReply(), postKey, "");
                                // push() generates a new unique child key, so repeated replies add
                                // notifications instead of overwriting earlier ones.
                                refNotification.push().setValue(notificationModel).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        progressDialog.dismiss();
                                        MyUtils.notifyTask(context, "Circular posted", "Notifications sent", null);
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // If the notification fails, the reply is already saved;
                                        // only the notification error is reported and the dialog
                                        // is closed.
                                        MyUtils.notifyTask(context, "Circular posted", "Notifications Error : " + e.getMessage(), null);
                                        progressDialog.dismiss();
                                    }
                                });
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                progressDialog.dismiss();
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
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(actionBarDrawerToggle);
        // Syncs the toolbar's drawer icon with the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // Kept so readUser can show or hide drawer entries once the authorization data arrives.
        navMenu = navigationView.getMenu();
    }


    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // A signed-out state sends the user to the login screen, clearing activities above
                // it, and finishes this one.
                if (firebaseAuth.getCurrentUser() == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    // authFlag makes the reads start only on the first signed-in callback, because
                    // the listener is added again on each onStart.
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        readUser();
                        readAllLeaves();
                    }
                }
            }
        };
    }


    private void readUser() {
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid());
        ref.keepSynced(true);
        refUser = ref;
        // A persistent listener rather than a single read, so authorization changes re-render the
        // drawer; refUser and userListener are kept so onDestroy can detach it.
        userListener = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapUser) {
                // Without an authorization entry for this center, the drawer and menu are left
                // unchanged, but the dialog is still dismissed below.
                if (snapUser.child("authorization").child(localDB.getCenter()).exists()) {
                    AuthorizationModel authorizationModel = snapUser.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authorizationModel);
                    // When the isW_study_materials flag is false, the add action is hidden now if
                    // the menu exists, or later through hideAddAction.
                    if (!authorizationModel.isW_study_materials()) {
                        hideAddAction = true;
                        // optionsMenu is null until onCreateOptionsMenu has run.
                        if (optionsMenu != null) {
                            optionsMenu.findItem(R.id.action_add).setVisible(false);
                        }
                    }
                }
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Navigation is handed off to MyUtils, and the drawer is closed afterwards whatever item
        // was chosen.
        MyUtils.navigate(menuItem.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(Gravity.START);
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_add, menu);
        // Covers the case where the user data arrived before the menu was built.
        if (hideAddAction) {
            menu.findItem(R.id.action_add).setVisible(false);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            // The add action opens StudentMessageActivity; the event is still passed to the
            // superclass.
            Intent intent = new Intent(context, StudentMessageActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Adding the listener triggers it with the current auth state, which is what starts the
        // first load.
        firebaseAuth.addAuthStateListener(authStateListener);
        // The adapter is null until the first leave read completes, so it is restarted here only
        // on later starts.
        if (adapter != null) {
            adapter.startListening();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
        if (adapter != null) {
            // Stops adapter updates while the activity is not visible; onStart starts them again.
            adapter.stopListening();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (refUser != null && userListener != null) {
            // Detaches the persistent user listener so it no longer calls back into a destroyed
            // activity.
            refUser.removeEventListener(userListener);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Image loading through Glide is paused while the activity is not in the foreground and
        // resumed in onResume.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


}
