/*
 * Lets a signed-in user pick staff members of the current center from a live list and send them
 * one text message. onCreate binds the views, wires the drawer and buttons, builds the auth
 * listener and starts a realtime query on the center's short staff profiles, and each data change
 * rebuilds the list and its adapter. The auth listener is attached in onStart and detached in
 * onStop. It either registers, once, a listener on the user's record that shapes the drawer, or
 * sends a signed-out user to OutActivity. On confirm, one multi-path update writes a record under
 * each chosen staff member's messaging node, and onDestroy removes both realtime listeners.
 */
package com.rallenix.edu.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.rallenix.edu.adapter.StaffRecyclerAdapter;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.StaffModelShort;
import com.bumptech.glide.Glide;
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
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is also the drawer's item listener, so navigation taps arrive in
 * onNavigationItemSelected.
 */
public class AddStaffMessageActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {


    private Context context;

    private Toolbar toolbar;
    private Button buttonShow,buttonSubmit,buttonSelectAll,buttonSelectNone;
    private RecyclerView recyclerViewAttendees;
    private ProgressDialog progressDialog;
    private TextView textViewSummary;
    private EditText editTextMessage;

    /**
     * Staff rows in list order. Adapter positions and the indices from getSelectedItems map back
     * into this list, so the confirm handler relies on both keeping the same order.
     */
    private ArrayList<StaffModelShort> attendeeList=new ArrayList<>();
    /**
     * Count of rows in the last snapshot, shown as the Total in the summary text. It is reset to
     * zero before each recount.
     */
    private int totalAttendees =0;
    private String selectedBatchKey;
    private StaffRecyclerAdapter attendeesAdapter;
    private Map<String,Boolean> mapStudentKeyAttendance=new HashMap<>();
    /**
     * Latch that lets readUser run only once, although the auth listener fires again on every
     * onStart.
     */
    private Boolean authFlag=false;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    private FirebaseAuth firebaseAuth;
    private FirebaseAnalytics firebaseAnalytics;

    private Menu navMenu;
    private DrawerLayout drawer;
    private LocalDB localDB;
    /**
     * Query and listener are kept as a pair so onDestroy can detach exactly the listener that
     * readAllStaff added.
     */
    private Query staffQuery;
    private ValueEventListener staffListener;
    /**
     * The same pairing for the user-record listener added by readUser.
     */
    private DatabaseReference userRef;
    private ValueEventListener userListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_staff_message);

        // Order matters here. init creates the views, LocalDB, progress dialog and adapter that
        // the later steps and readAllStaff use, and the drawer setup needs the toolbar that init
        // finds.
        init();
        setupNavigationDrawer();
        setOnClickListeners();
        setupAuthStateListener();

        // The progress dialog shown in init stays up until this query or the user read answers.
        readAllStaff();

    }

    private void readAllStaff() {

        // Starts from empty state; the listener below clears these again on every snapshot.
        attendeeList=new ArrayList<>();
        attendeesAdapter.notifyDataSetChanged();
        totalAttendees =0;
        mapStudentKeyAttendance=new HashMap<>();


        // Rows come from center/<center>/staff/profile_short, ordered by each row's batch child
        // and kept only where batch equals selectedBatchKey.
        Query profileRef= FirebaseDatabase
                .getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getCenter())
                .child("staff")
                .child("profile_short")
                .orderByChild("batch")
                .equalTo(selectedBatchKey);
        // keepSynced keeps the local cache for this query up to date, so later reads can be served
        // from it.
        profileRef.keepSynced(true);

        staffQuery=profileRef;
        // A value listener fires with the whole result now and again on every change under the
        // query, so everything below rebuilds state from scratch.
        staffListener=profileRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                attendeeList.clear();
                totalAttendees =0;
                mapStudentKeyAttendance.clear();

                // Each child becomes one row whose key field is its database key. For example,
                // children A and B give totalAttendees 2 and two rows in snapshot order.
                for(DataSnapshot snap: dataSnapshot.getChildren()){
                    StaffModelShort attendee=snap.getValue(StaffModelShort.class);
                    attendee.key=snap.getKey();
                    attendeeList.add(attendee);
                    totalAttendees++;
                    mapStudentKeyAttendance.put(attendee.key,false);

                }


                // Selected is written as 0 rather than read from the adapter, because the adapter
                // is replaced just below.
                textViewSummary.setText(String.valueOf("Total : "+ totalAttendees +"\nSelected : " +0));

                // A new adapter is made on every snapshot, so any current selection is dropped
                // whenever the data changes, and the click listener has to be attached again.
                attendeesAdapter=new StaffRecyclerAdapter(context,attendeeList,true);
                recyclerViewAttendees.setAdapter(attendeesAdapter);

                attendeesAdapter.setOnClickListener(new StaffRecyclerAdapter.ClickListener() {
                    @Override
                    public void onItemClick(View v, StaffModelShort model, int pos) {
                        // Toggles the tapped position, then recounts. With 5 rows and 2 picked,
                        // the summary reads Total : 5 and Selected : 2.
                        attendeesAdapter.toggleSelection(pos);

                        textViewSummary.setText(String.valueOf("Total : "+ totalAttendees +"\nSelected : " + attendeesAdapter.getSelectedItemCount()));
                    }
                });

                // Runs whether this query or the user read answers first.
                progressDialog.dismiss();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a failed or denied read, the list stays as it was and the error text is
                // shown.
                progressDialog.dismiss();
                Toast.makeText(context,"Error : " + databaseError.getMessage(),Toast.LENGTH_LONG).show();
            }
        });

    }


    private void init() {

        // Stored for the anonymous listeners, where this refers to the listener rather than the
        // activity.
        context=this;
        localDB=new LocalDB(this);
        progressDialog=new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        // The dialog can be cancelled with the back key but not by touching outside it.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        toolbar=findViewById(R.id.toolbar);
        buttonShow=findViewById(R.id.buttonShow);
        buttonSubmit=findViewById(R.id.buttonSubmit);
        buttonSelectAll=findViewById(R.id.buttonSelectAll);
        buttonSelectNone=findViewById(R.id.buttonSelectNone);
        recyclerViewAttendees=findViewById(R.id.recyclerViewAttendees);
        textViewSummary=findViewById(R.id.textViewSummary);
        editTextMessage=findViewById(R.id.editTextMessage);

        firebaseAuth=FirebaseAuth.getInstance();
        firebaseAnalytics=FirebaseAnalytics.getInstance(this);

        attendeeList=new ArrayList<>();
        recyclerViewAttendees.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL);
        recyclerViewAttendees.addItemDecoration(dividerItemDecoration);
        // This first adapter is not attached to the RecyclerView here; the snapshot handler
        // attaches its own adapter.
        attendeesAdapter =new StaffRecyclerAdapter(context, attendeeList,true);


    }

    private void setOnClickListeners() {



        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Positions are indices into attendeeList. An empty selection stops here, before
                // any dialog opens.
                final ArrayList<Integer> selectedItems=attendeesAdapter.getSelectedItems();
                if(selectedItems.size()<1){
                    Toast.makeText(context,"You have not selected any staff",Toast.LENGTH_LONG).show();
                    return;
                }

                // The text is read now and captured by the dialog, so edits made after the dialog
                // opens are not sent.
                final String  message =editTextMessage.getText().toString();

                new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite))
                        .setTitle("Confirm !")
                        .setMessage("Selected Staff : " +selectedItems.size()+ "\n\nMessage-\n" +message)

                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                        .setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Turns positions into a set of staff keys for the lookup below;
                                // every value is true.
                                Map<String,Boolean> mapAttendance=new HashMap<>();
                                for(int i=0;i<selectedItems.size();i++){
                                    mapAttendance.put( attendeeList.get( selectedItems.get(i)).key,true);
                                }

                                Map<String,Object> messageMap=new HashMap<>();
                                // push() only generates a new unique key on the client, without
                                // writing anything. The same key is used for every recipient, so
                                // their entries share one id.
                                String messageKey= FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                        .child("center")
                                        .child(localDB.getCenter())
                                        .child("staff")
                                        .child("messaging")
                                        .push()
                                        .getKey();
                                StringBuilder stringBuilderStaffId=new StringBuilder();
                                // Walks every adapter row and keeps those whose key is in the map,
                                // so entries are built in list order.
                                for(int i=0;i< attendeesAdapter.getItemCount();i++){
                                    StaffModelShort staff = attendeesAdapter.getItem(i);
                                    // A non-null get means the key is present, since the map only
                                    // ever holds true values.
                                    boolean isPresent=mapAttendance.get(staff.key) != null;
                                    if(isPresent){


                                        // Each recipient gets five paths under
                                        // staffKey/messageKey. For two picked staff A and B, the
                                        // map holds ten entries, such as A/<messageKey>/reply. The
                                        // typed text is stored as reply, message is left empty,
                                        // and date takes the server's clock.
                                        messageMap.put(staff.key+"/"+messageKey+"/date",ServerValue.TIMESTAMP);
                                        messageMap.put(staff.key+"/"+messageKey+"/message","");
                                        messageMap.put(staff.key+"/"+messageKey+"/reply",message);
                                        messageMap.put(staff.key+"/"+messageKey+"/staff",staff.key);
                                        messageMap.put(staff.key+"/"+messageKey+"/subject","Message from institute");
                                        // Builds a comma list of keys with a trailing comma, for
                                        // example "A,B,", used only in the log call.
                                        stringBuilderStaffId.append(staff.key+",");
                                    }
                                }
                                final String keys=stringBuilderStaffId.toString();

                                // updateChildren applies all paths relative to messaging in one
                                // atomic write, so either every recipient gets the entry or none
                                // does.
                                FirebaseDatabase.getInstance()
                                        .getReferenceFromUrl(getString(R.string.database_url))
                                        .child("center")
                                        .child(localDB.getCenter())
                                        .child("staff")
                                        .child("messaging")
                                        .updateChildren(messageMap)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {

                                                Toast.makeText(context,"message sent",Toast.LENGTH_LONG).show();
                                                progressDialog.dismiss();
                                                // firebaseUser was set by the auth listener. The log
                                                // records the key list, the recipient count and the
                                                // text.
                                                MyUtils.logAction(context,"add",firebaseUser.getUid(),keys,"message sent to " + selectedItems.size() + " staff , Message : " +message , "staff messaging");

                                                // After the user closes the confirmation dialog, the
                                                // message box is emptied and the select-none handler
                                                // runs to clear the selection and the summary.
                                                MyUtils.showDialog(context,"Message sent", new GetUserCallback() {
                                                    @Override
                                                    public void done() {
                                                        editTextMessage.setText("");
                                                        buttonSelectNone.performClick();
                                                        progressDialog.dismiss();
                                                    }
                                                });

                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // On failure nothing was written, so the selection and the
                                        // text stay for another try.
                                        Toast.makeText(context,"Error : " + e.getMessage(),Toast.LENGTH_LONG).show();
                                        progressDialog.dismiss();
                                    }
                                });
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();



            }
        });

        // Both selection buttons change the adapter's selection, then redraw the summary from its
        // selected count.
        buttonSelectNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attendeesAdapter.selectNone();
                textViewSummary.setText(String.valueOf("Total : "+ totalAttendees +"\nSelected : " + attendeesAdapter.getSelectedItemCount()));
            }
        });

        buttonSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attendeesAdapter.selectAll();
                textViewSummary.setText(String.valueOf("Total : "+ totalAttendees +"\nSelected : " + attendeesAdapter.getSelectedItemCount()));
            }
        });

    }

    private void setupNavigationDrawer() {

        drawer =  findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the drawer's state; syncState sets the
        // initial icon.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);

        // The menu is kept so readUser can adjust its items by the user's authorization.
        navMenu=navigationView.getMenu();

    }

    private void readUser(){

        // Reads user/<uid>, which relies on firebaseUser having been set by the auth listener
        // before this call.
        DatabaseReference reference=FirebaseDatabase.getInstance().getReferenceFromUrl(this.getString(R.string.database_url))
                .child("user")
                .child(firebaseUser.getUid());
        reference.keepSynced(true);

        userRef=reference;
        userListener=reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapUser) {
                // Drawer items are only adjusted when the user has an authorization entry for the
                // current center; otherwise the menu stays as inflated.
                if(snapUser.child("authorization").child(localDB.getCenter()).exists()){
                    AuthorizationModel authorizationModel=snapUser.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu,authorizationModel);
                }
                // Runs on every snapshot, with or without an authorization entry.
                progressDialog.dismiss();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void setupAuthStateListener() {

        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull final FirebaseAuth firebaseAuth) {

                // A signed-in user triggers the one-time readUser. A signed-out user is sent to
                // OutActivity with CLEAR_TOP, and this activity finishes so Back cannot return to
                // it.
                if (firebaseAuth.getCurrentUser() != null) {

                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if(firebaseUser !=null) {
                        if (!authFlag) {
                            authFlag = true;

                            readUser();

                        }
                    }

                } else {
                    MyUtils.logThis("user not logged in");
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        };
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // MyUtils.navigate handles the item by its id. The drawer then closes, and returning true
        // marks the item as selected.
        MyUtils.navigate(item.getItemId(),context,firebaseAnalytics,toolbar,firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Firebase calls an auth listener right after it is added, with the current state, so the
        // sign-in check runs on each start.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null){
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses Glide image loads while the activity is not in the foreground, and onResume
        // restarts them.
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
        // Realtime listeners stay active until removed, so both are detached here once the
        // activity is gone.
        if (staffQuery != null && staffListener != null) {
            staffQuery.removeEventListener(staffListener);
        }
        if (userRef != null && userListener != null) {
            userRef.removeEventListener(userListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and only leaves the screen when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }



}
