/*
 * Shows the center's staff list and sends a tapped member to their profile or, for users with the
 * right access, lets them choose the authorization screen instead. The list comes from one read of
 * center/{c}/staff/profile_short, and the center id comes from LocalDB. A live listener also
 * watches the signed-in user's authorization record for the same center. Each tap goes through
 * showOptions, which checks the latest authorization value. The listener is removed in onDestroy,
 * and the one-shot staff read needs no removal.
 */
package com.rallenix.edu.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rallenix.edu.R;
import com.rallenix.edu.adapter.StaffRecyclerAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.StaffModelShort;

import java.util.ArrayList;

/**
 * The center's staff (center/{c}/staff/profile_short); opened from StaffDashboardActivity and the
 * staff drawer. A staff member opens StaffProfileActivity, or, for a user allowed to see or edit
 * authorizations, a choice of that or StaffAuthorizationActivity (both with the staff key in "key").
 */
public class StaffListActivity extends AppCompatActivity {

    private Context context;
    private LocalDB localDB;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    /**
     * The latest value from the authorization listener. It is null until the first callback
     * arrives, when no user is signed in, or when no record exists; showOptions then treats the
     * user as having no authorization rights.
     */
    private AuthorizationModel authorization;
    /**
     * This reference and authorizationListener are kept so onDestroy can detach the same listener
     * that readAuthorization added. Both stay null when no user was signed in.
     */
    private DatabaseReference authorizationRef;
    private ValueEventListener authorizationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_list);
        // init has to run first: both reads use localDB for the center id, and readAllStaff fills
        // the recyclerView and hides the progress dialog that init creates.
        init();
        readAuthorization();
        readAllStaff();
    }

    private void init() {
        context = this;
        localDB = new LocalDB(context);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Either callback of readAllStaff hides this dialog, so it only covers the staff read; the
        // authorization read can finish later without it.
        MyUtils.showProgress(context, progressDialog);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    /**
     * The signed-in user's authorization for this center, which decides whether the
     * authorization screen is offered.
     */
    private void readAuthorization() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user the reference and listener stay null, and authorization stays
        // null, so every tap opens the profile directly.
        if (firebaseUser == null) return;
        authorizationRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid()).child("authorization").child(localDB.getCenter());
        // A persistent listener rather than a single read, so if the user's rights change while
        // this screen is open, the next tap already uses the new rights.
        authorizationListener = authorizationRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // When the user has no authorization record under this center, getValue
                        // returns null, and showOptions treats that as having no rights.
                        authorization = dataSnapshot.getValue(AuthorizationModel.class);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
    }

    private void readAllStaff() {
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("staff").child("profile_short")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        MyUtils.hideProgress(context, progressDialog);
                        ArrayList<StaffModelShort> staffList = new ArrayList<>();
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            StaffModelShort staff = snapshot.getValue(StaffModelShort.class);
                            // The key comes from the child's name under profile_short. The screens
                            // opened from a tap get it as the "key" extra.
                            staff.key = snapshot.getKey();
                            staffList.add(staff);
                        }
                        // An empty result still reaches setAdapter below, so the list is shown
                        // empty with a toast rather than left without an adapter.
                        if (staffList.isEmpty()) {
                            Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                        }
                        StaffRecyclerAdapter adapter = new StaffRecyclerAdapter(context, staffList, false);
                        adapter.setOnClickListener(new StaffRecyclerAdapter.ClickListener() {
                            @Override
                            public void onItemClick(View view, StaffModelShort staff, int position) {
                                showOptions(staff);
                            }
                        });
                        recyclerView.setAdapter(adapter);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        MyUtils.hideProgress(context, progressDialog);
                        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void showOptions(final StaffModelShort staff) {
        // The dialog is offered if any one of the three flags is set. For example, admin false,
        // read false and write true still shows it. A null authorization or all three false opens
        // the profile at once.
        if (authorization == null || !(authorization.isAdmin() || authorization.isR_authorization() || authorization.isW_authorization())) {
            open(StaffProfileActivity.class, staff.key);
            return;
        }
        new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite))
                .setTitle(staff.getName())
                .setItems(new String[]{"Profile", "Authorization"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is "Profile" and item 1 is "Authorization", matching the order of
                        // the array given to setItems.
                        open(which == 0 ? StaffProfileActivity.class : StaffAuthorizationActivity.class, staff.key);
                    }
                })
                .show();
    }

    private void open(Class<?> screen, String staffKey) {
        Intent intent = new Intent(context, screen);
        intent.putExtra("key", staffKey);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Both can be null when no user was signed in at creation, since readAuthorization then
        // returned early.
        if (authorizationRef != null && authorizationListener != null) {
            authorizationRef.removeEventListener(authorizationListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
