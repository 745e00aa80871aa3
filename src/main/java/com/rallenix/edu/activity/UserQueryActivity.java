/*
 * Shows one student's message thread with the center and lets the student send new messages.
 * onCreate runs setup in a fixed order: it opens the local store and a loading dialog, wires auth,
 * the drawer and the list, loads the student's short profile, and then listens to the student's
 * messaging node ordered by date. The first data callback builds a FirebaseRecyclerAdapter on that
 * same query, and the adapter keeps the rows current after that. Sending goes from the toolbar add
 * action to an input dialog, then to a multi-path write whose result shows up back in the list. A
 * key taken from the local store marks one message to scroll to and highlight once.
 */
package com.rallenix.edu.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
import com.rallenix.edu.holder.QueryViewHolder;
import com.rallenix.edu.model.QueryModel;
import com.rallenix.edu.model.StudentShortModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.github.hujiaweibujidao.wava.Techniques;
import com.github.hujiaweibujidao.wava.YoYo;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class UserQueryActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set to the activity itself in init; toasts, dialogs and the Firebase callbacks all use it.
     */
    private Context context;
    private FirebaseUser firebaseUser;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Becomes true on the first auth callback that finds a signed-in user and then stays true.
     */
    private Boolean authFlag = false;
    private DrawerLayout drawer;
    private LocalDB localDB;
    private DatabaseReference databaseReferenceStudentQueries;
    /**
     * The same messaging node ordered by the "date" child; the value listener and the adapter
     * options both use this query, so they see the same rows.
     */
    private Query querySortedChild;
    private ProgressDialog progressDialog;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    /**
     * Stays null until the first data callback builds it; readQuery and onDestroy both rely on
     * that null check.
     */
    private FirebaseRecyclerAdapter adapter;
    private ValueEventListener valueEventListener;
    /**
     * Filled asynchronously by readStudentShortProfile; submitQuery refuses to send while it is
     * still null.
     */
    StudentShortModel student;
    /**
     * Key read from the local store under "studentMessaging"; the row with this key is scrolled to
     * and animated, then the field is set to "" so that happens only once.
     */
    private String notificationKey;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_recyclerview);
        // Must run first, because it sets context and localDB, which every later step uses, and it
        // shows the loading dialog that the callbacks close.
        init();
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);
        // Runs before readQuery so that recyclerView and notificationKey are set before the data
        // callback can build the adapter.
        initializeUIComponents();
        // Runs in parallel with readQuery; a message sent before this read finishes is rejected in
        // submitQuery.
        readStudentShortProfile();
        readQuery();
    }

    private void readQuery() {
        // Path is center/<default center>/student/messaging/<default student>; submitQuery climbs
        // two parents from this reference to write its update.
        databaseReferenceStudentQueries = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("student").child("messaging").child(localDB.getDefaultStudent());
        // Keeps this node cached and synced, so the list can be filled from local data while
        // offline.
        databaseReferenceStudentQueries.keepSynced(true);

        querySortedChild = databaseReferenceStudentQueries.orderByChild("date");
        querySortedChild.keepSynced(true);

        // This listener fires on the first load and again on every change under this student's
        // messaging node. Each call closes the loading dialog, shows the empty-state toast when
        // there are no messages, and sets up the adapter on the first call.
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Closes the loading dialog on every data event, whether the node has rows or not.
                progressDialog.hide();
                progressDialog.dismiss();

                // Also fires on a later change that leaves the node empty, not just on the first
                // load.
                if (!dataSnapshot.hasChildren())
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();

                // Builds the adapter once; later changes reach the rows through the adapter's own
                // listener, while this listener keeps running for the empty-state toast.
                if (adapter == null)
                    setupFirebaseRecyclerAdapter();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a failed read the dialog is closed and the database error text is shown as it
                // is.
                progressDialog.hide();
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
        querySortedChild.addValueEventListener(valueEventListener);
    }


    private void init() {
        context = this;
        localDB = new LocalDB(this);

        // Marks data under "studentMessaging" as seen as soon as the screen opens.
        localDB.setNewDataSeen("studentMessaging");

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        // Not cancelable, so the dialog stays until a data, error or submit callback closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void initializeUIComponents() {
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager((Context) this);
        // With reverse layout, position 0 (the earliest date) sits at the bottom and later
        // messages stack above it.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);

        recyclerView.setLayoutManager(linearLayoutManager);

        notificationKey = localDB.getString("studentMessaging");
        // Removed right after it is read, so opening the screen again does not highlight the same
        // message.
        localDB.removeString("studentMessaging");
    }

    private void setupFirebaseRecyclerAdapter() {
        FirebaseRecyclerOptions<QueryModel> options = new FirebaseRecyclerOptions.Builder<QueryModel>()
                .setQuery(querySortedChild, QueryModel.class).build();

        adapter = new FirebaseRecyclerAdapter<QueryModel, QueryViewHolder>(options) {

            @NonNull
            @Override
            public QueryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_query, parent, false);

                return new QueryViewHolder(itemView);
            }

            @Override
            protected void onBindViewHolder(final QueryViewHolder viewHolder, int position, final QueryModel model) {
                // Closes the loading dialog again; the calls also run when the dialog is already
                // closed.
                progressDialog.hide();
                progressDialog.dismiss();

                MyUtils.logThis("----------------------------------------------");
                MyUtils.logThis("Message : " + model.getMessage());
                MyUtils.logThis("Reply : " + model.getReply());

                viewHolder.textViewQueryDate.setText(MyUtils.getFormattedDate(model.getDate()));

                viewHolder.textViewMessage.setText(model.getMessage());
                viewHolder.textViewReply.setText(model.getReply());
                viewHolder.textViewReply.setMovementMethod(LinkMovementMethod.getInstance());

                // Rows are recycled, so both bubbles are made visible again before the checks
                // below may hide one.
                viewHolder.linearLayoutTeam.setVisibility(View.VISIBLE);
                viewHolder.linearLayoutYou.setVisibility(View.VISIBLE);

                // A message just sent has reply "" (set in submitQuery), so its team bubble stays
                // hidden until a reply is written.
                if (model.getReply()  == null || TextUtils.isEmpty(model.getReply()))
                    viewHolder.linearLayoutTeam.setVisibility(View.GONE);


                if (model.getMessage() == null || TextUtils.isEmpty(model.getMessage()))
                    viewHolder.linearLayoutYou.setVisibility(View.GONE);


                // Compares the row's database key with the stored key; once notificationKey is "",
                // no real push key matches.
                if (getRef(position).getKey().equals(notificationKey)) {
                    YoYo.with(Techniques.FadeInDown)
                            .duration(1500)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(viewHolder.linearLayoutContainer);

                    // The background fades from amber to the activity background over 2000 ms,
                    // while the fade-in-down plays for 1500 ms.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofObject(viewHolder.linearLayoutContainer, "backgroundColor", new ArgbEvaluator(), getResources().getColor(R.color.amber), getResources().getColor(R.color.activityBackground));
                    objectAnimator.setDuration(2000);
                    objectAnimator.start();

                    // Cleared so that scrolling the row off screen and binding it again does not
                    // replay the animation.
                    notificationKey = "";
                }
            }
        };

        recyclerView.setAdapter(adapter);
        adapter.startListening();

        // When rows are inserted, checks whether the first inserted row is the stored key and, if
        // it is, scrolls to it; only positionStart is checked, not the whole range.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                try {
                    if (adapter.getRef(positionStart).getKey().equals(notificationKey))
                        recyclerView.scrollToPosition(positionStart);
                } catch (Exception e) {
                    MyUtils.logThis(e.getMessage());
                }
            }
        });

    }

    /**
     * Collects a message in a three-line text field and hands it to submitQuery; the send button
     * shows the loading dialog first, and submitQuery closes it.
     */
    private void showInputAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
        builder.setTitle(getString(R.string.write_to_us));

        final EditText editTextMessage = new EditText(this);
        editTextMessage.setHint(getString(R.string.type_a_message));
        editTextMessage.setHintTextColor(getResources().getColor(R.color.greyDarken2));
        editTextMessage.setTextColor(getResources().getColor(R.color.black));
        editTextMessage.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editTextMessage.setLines(3);
        builder.setView(editTextMessage);

        builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Text is read before the dialog is cancelled; an empty field gives a toast and no
                // write.
                String dialogMessage = editTextMessage.getText().toString();
                dialog.cancel();

                if (TextUtils.isEmpty(dialogMessage)) {
                    Toast.makeText(context, getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
                } else {
                    progressDialog.show();
                    submitQuery(dialogMessage);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
        editTextMessage.requestFocus();

        // Forces the soft keyboard open so the user can type at once in the focused field.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }


    /**
     * Builds the message record and writes it, in one update under a new push key, to the same
     * node that readQuery listens to, so the list updates from that listener, and to
     * messaging_new, the inbox StudentQueryActivity lists for the staff. The loading dialog shown
     * before this call is closed on either outcome.
     */
    private void submitQuery(String dialogMessage) {
        if (student == null) {
            progressDialog.hide();
            progressDialog.dismiss();
            Toast.makeText(context, getString(R.string.unable_to_submit), Toast.LENGTH_LONG).show();
            return;
        }
        // Fields are filled from the loaded profile and the local store; reply starts empty.
        QueryModel queryModel = new QueryModel();
        queryModel.setDate(System.currentTimeMillis());
        queryModel.setMessage(dialogMessage);
        // For name N, course C and batch B the subject is "N (C - B)".
        queryModel.setSubject(student.getName() + " (" + student.getCourseName() + " - " + student.getBatchName() + ")" );
        queryModel.setStudent(localDB.getDefaultStudent());
        queryModel.setReply("");

        // The push key is created on the client, so both copies of the message share one key.
        String key = databaseReferenceStudentQueries.push().getKey();
        Map<String, Object> update = new HashMap<>();
        update.put("messaging/" + localDB.getDefaultStudent() + "/" + key, queryModel);
        update.put("messaging_new/" + key, queryModel);

        // Two getParent calls go from center/X/student/messaging/S to center/X/student, so the
        // paths become center/X/student/messaging/S/key and center/X/student/messaging_new/key,
        // both written in one updateChildren call.
        databaseReferenceStudentQueries.getParent().getParent()
                .updateChildren(update)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        progressDialog.hide();
                        progressDialog.dismiss();
                        Toast.makeText(context, getResources().getString(R.string.received), Toast.LENGTH_LONG).show();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        progressDialog.hide();
                        progressDialog.dismiss();
                        Toast.makeText(context, getString(R.string.unable_to_submit), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Reads the student's short profile once, into student; the message subject is built from it.
     */
    private void readStudentShortProfile() {

        DatabaseReference databaseReferenceStudent = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("student").child("profile_short").child(localDB.getDefaultStudent());

        databaseReferenceStudent.keepSynced(true);

        databaseReferenceStudent.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                student = dataSnapshot.getValue(StudentShortModel.class);
                // The snapshot key is kept on the model because the mapped value does not carry
                // it.
                if (student != null)
                    student.key = dataSnapshot.getKey();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }

    /**
     * On sign-out the listener closes the dialog, opens OutActivity with CLEAR_TOP and finishes
     * this screen; it is only registered between onStart and onStop.
     */
    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.hideProgress(context,progressDialog);
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // The user is read again from the shared FirebaseAuth instance instead of the
                    // callback argument.
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                    }
                }
            }
        };
    }

    private void setupNavigationDrawer() {

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.messaging));
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's home button; syncState sets the icon to
        // match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // The chosen item id is handed to the shared student navigation helper together with the
        // auth instance.
        MyUtils.navigateStudent(id, context,toolbar,firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The add action is the only way to open the input dialog; the call then falls through to
        // the superclass.
        if (id == R.id.action_add) {
            showInputAlert();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Stops the adapter's listener and removes the value listener; both null checks cover a
        // screen closed before the first data arrived.
        if (adapter != null)
            adapter.stopListening();
        if (querySortedChild != null && valueEventListener != null)
            querySortedChild.removeEventListener(valueEventListener);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // firebaseAuth is set in onCreate, which always runs before onStart.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        // Paired with onStart, so the listener fires only while the screen is visible.
        if (authStateListener != null)
            firebaseAuth.removeAuthStateListener(authStateListener);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
