/*
 * Shows the full profile of the student whose center and id are stored in LocalDB. One Firebase
 * read fills the student, father (G1) and mother (G2) fields. A progress dialog covers the screen
 * until that read succeeds or fails. A navigation drawer passes menu choices to
 * MyUtils.navigateStudent. An auth listener, active between onStart and onStop, sends the user to
 * OutActivity once no one is signed in.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.StudentModel;
import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class UserStudentProfileActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private ProgressDialog progressDialog;
    private Context context;
    /**
     * Provides the default center and student ids that form the profile path.
     */
    private LocalDB localDB;

    private TextView textViewName, textViewID, textViewRoll, textViewProgramme, textViewContact;
    private TextView textViewDOB, textViewBloodGroup, textViewGender, textViewStudentContact, textViewAadhaar, textViewEmail, textViewReligion, textViewCaste, textViewPAddress, textViewCAddress, textViewDOA, textViewTerm, textViewHouse;
    private ImageView imageViewStudent;

    /**
     * The G1 views are filled from the father record and the G2 views from the mother record.
     */
    private TextView textViewG1Type, textViewG1Name, textViewG1Gender, textViewG1Email, textViewG1Contact, textViewG1Occupation, textViewG1Address;
    private TextView textViewG2Type, textViewG2Name, textViewG2Gender, textViewG2Email, textViewG2Contact, textViewG2Occupation, textViewG2Address;

    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    private FirebaseAuth.AuthStateListener authStateListener;
    private Boolean authFlag = false;
    private Toolbar toolbar;
    private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_student_profile);
        init();
        // The profile read does not wait for auth. firebaseAuth is assigned in
        // setupAuthStateListener, which must run before onStart registers the listener.
        readProfile();
        setupAuthStateListener();
        setupNavigationDrawer();

        // MyUtils handles the connectivity watch; this screen only passes its context.
        MyUtils.internetStateListener(context);

    }

    private void init() {


        context = this;
        localDB = new LocalDB(this);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        // Not cancelable, so the dialog stays until readProfile's callback hides it.
        progressDialog.setCancelable(false);
        MyUtils.showProgress(context, progressDialog);

        imageViewStudent = findViewById(R.id.imageViewStudent);

        textViewName = findViewById(R.id.textViewName);
        textViewID = findViewById(R.id.textViewID);
        textViewRoll = findViewById(R.id.textViewRoll);
        textViewProgramme = findViewById(R.id.textViewProgramme);
        textViewContact = findViewById(R.id.textViewContact);

        textViewDOB = findViewById(R.id.textViewDOB);
        textViewBloodGroup = findViewById(R.id.textViewBloodGroup);
        textViewGender = findViewById(R.id.textViewGender);
        textViewStudentContact = findViewById(R.id.textViewStudentContact);
        textViewAadhaar = findViewById(R.id.textViewAadhaar);
        textViewEmail = findViewById(R.id.textViewEmail);
        textViewReligion = findViewById(R.id.textViewReligion);
        textViewCaste = findViewById(R.id.textViewCaste);
        textViewPAddress = findViewById(R.id.textViewPAddress);
        textViewCAddress = findViewById(R.id.textViewCAddress);
        textViewDOA = findViewById(R.id.textViewDOA);
        textViewTerm = findViewById(R.id.textViewTerm);
        textViewHouse = findViewById(R.id.textViewHouse);

        textViewG1Type = findViewById(R.id.textViewG1Type);
        textViewG1Name = findViewById(R.id.textViewG1Name);
        textViewG1Gender = findViewById(R.id.textViewG1Gender);
        textViewG1Email = findViewById(R.id.textViewG1Email);
        textViewG1Contact = findViewById(R.id.textViewG1Contact);
        textViewG1Occupation = findViewById(R.id.textViewG1Occupation);
        textViewG1Address = findViewById(R.id.textViewG1Address);

        textViewG2Type = findViewById(R.id.textViewG2Type);
        textViewG2Name = findViewById(R.id.textViewG2Name);
        textViewG2Gender = findViewById(R.id.textViewG2Gender);
        textViewG2Email = findViewById(R.id.textViewG2Email);
        textViewG2Contact = findViewById(R.id.textViewG2Contact);
        textViewG2Occupation = findViewById(R.id.textViewG2Occupation);
        textViewG2Address = findViewById(R.id.textViewG2Address);
    }


    private void readProfile() {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // Path is center/<default center>/student/profile/<default student>; keepSynced keeps a
        // local synced copy for the single read.
        DatabaseReference reference = database.getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("student").child("profile").child(localDB.getDefaultStudent());
        reference.keepSynced(true);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing or leaf-only node has no children. In that case only a toast appears,
                // every field keeps its layout default, and the spinner is still hidden below.
                if (!snapshot.hasChildren()) {
                    //show error message
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                } else {
                    StudentModel student = snapshot.getValue(StudentModel.class);
                    // The male icon is the default, replaced by the female icon only when gender
                    // equals exactly "Female". Any non-empty image value then replaces either icon
                    // with the loaded picture.
                    imageViewStudent.setImageResource(R.drawable.ic_student_male);
                    if (student.getGender().equals("Female")) {
                        imageViewStudent.setImageResource(R.drawable.ic_student_female);
                    }
                    if (student.getImage() != null && !student.getImage().equals("")) {
                        MyUtils.loadFullImage(context, imageViewStudent, student.getImage());
                    }
                    textViewName.setText(student.getName());
                    textViewID.setText(student.getId());
                    textViewRoll.setText(student.getRoll());
                    textViewProgramme.setText(student.getCourseName() + " - " + student.getBatchName());
                    textViewContact.setText(student.getContact());

                    // Birth and admission dates both go through MyUtils.getSimpleDate for display.
                    textViewDOB.setText(MyUtils.getSimpleDate(student.getDob()));
                    textViewBloodGroup.setText(student.getBloodGroup());
                    textViewGender.setText(student.getGender());
                    // The same contact value fills both the header contact and the
                    // personal-details contact.
                    textViewStudentContact.setText(student.getContact());
                    textViewAadhaar.setText(student.getAadhaar());
                    textViewEmail.setText(student.getEmail());
                    textViewReligion.setText(student.getReligion());
                    textViewCaste.setText(student.getCaste());
                    // Both address fields show the toString of the address objects held by
                    // StudentModel.
                    textViewPAddress.setText(student.getPermanentAddress().toString());
                    textViewCAddress.setText(student.getCurrentAddress().toString());
                    textViewDOA.setText(MyUtils.getSimpleDate(student.getDoa()));
                    textViewTerm.setText(student.getTerm());
                    textViewHouse.setText(student.getHouse());

                    textViewG1Type.setText(student.getFather().getRelation());
                    textViewG1Name.setText(student.getFather().getName());
                    textViewG1Gender.setText(student.getFather().getGender());
                    textViewG1Email.setText(student.getFather().getEmail());
                    textViewG1Contact.setText(student.getFather().getContact());
                    textViewG1Occupation.setText(student.getFather().getOccupation());
                    textViewG1Address.setText(student.getFather().getAddress().toString());

                    textViewG2Type.setText(student.getMother().getRelation());
                    textViewG2Name.setText(student.getMother().getName());
                    textViewG2Gender.setText(student.getMother().getGender());
                    textViewG2Email.setText(student.getMother().getEmail());
                    textViewG2Contact.setText(student.getMother().getContact());
                    textViewG2Occupation.setText(student.getMother().getOccupation());
                    textViewG2Address.setText(student.getMother().getAddress().toString());

                }
                // This runs after both branches, so the spinner is hidden whether or not data was
                // found.
                MyUtils.hideProgress(context, progressDialog);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Hides the progress dialog and shows the error in a dialog.
                MyUtils.hideProgress(context, progressDialog);
                // On failure the spinner is removed first, and then the database error message is
                // shown in a dialog titled "oops".
                MyUtils.showSimpleDialog(context, getResources().getString(R.string.oops), databaseError.getMessage());
            }
        });
    }

    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // With no signed-in user, the spinner is hidden and the app opens OutActivity,
                // clearing any activities above it, before closing this screen.
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    UserStudentProfileActivity.this.finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                    }
                }
            }
        };
    }

    private void setupNavigationDrawer() {
        // The toolbar becomes the action bar, so that the drawer toggle can draw its icon there.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar icon to the drawer, and syncState makes the icon match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        ((NavigationView) findViewById(R.id.navigationView)).setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Navigation is handled by MyUtils using the item id. The drawer then closes, and
        // returning true marks the item as selected.
        MyUtils.navigateStudent(item.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Glide image loads are paused while the screen is not in the foreground and resumed in
        // onResume.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Firebase calls the listener once at registration with the current state, so a signed-out
        // user is redirected right away.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The listener is removed in onStop to match the add in onStart, so it is only active
        // while the screen is visible.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }
}
