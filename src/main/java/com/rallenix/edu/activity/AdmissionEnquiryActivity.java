/*
 * Drives a screen that loads one pending admission enquiry, shows it for review, and then enrols
 * or rejects it in the Firebase Realtime Database. onCreate binds the views, starts a live
 * listener on the enquiry, and wires up the drawer and the buttons. The auth listener, added in
 * onStart, reads the signed-in user's node once. That read passes the user's authorization for the
 * current center to the drawer menu and builds the course and batch choices from the user's roles.
 * Approve only swaps the review panel for an enrollment panel, and Save writes the edited model.
 * One shared progress dialog is shown at start and dismissed as loads and writes finish.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.ProgrammeModel;
import com.rallenix.edu.model.StudentModel;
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
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows one admission enquiry from center/<center>/student/admissions/<key>. Approving copies it,
 * with the chosen course, batch, id and roll, to student/profile and student/profile_short.
 * Declining copies it unchanged to student/archive. In both cases the enquiry node is removed after the copy succeeds.
 */
public class AdmissionEnquiryActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener{

    private Context context;
    private FirebaseAuth firebaseAuth;
    private FirebaseAnalytics firebaseAnalytics;
    private ProgressDialog progressDialog;
    private FirebaseUser firebaseUser;
    private FirebaseAuth.AuthStateListener authStateListener;
    private Menu optionsMenu;
    private Menu navMenu;
    private DrawerLayout drawer;
    private Toolbar toolbar;
    private LocalDB localDB;
    private String currentPhotoPath = "";
    /**
     * Set on the first non-null auth callback so that readUser attaches its listener once, even
     * though the auth listener is re-added in every onStart and fires again.
     */
    private Boolean authFlag = false;
    /**
     * Database key of the enquiry, taken from the launching intent's "key" extra; it is reused as
     * the key of the profile or archive node written later.
     */
    private String studentKey;
    /**
     * Replaced with a fresh model each time the enquiry node changes; Save mutates this same
     * object in place before writing it.
     */
    private StudentModel student;
    /**
     * Points at admissions/<studentKey>; it is used both for the live listener and for removing
     * the enquiry after a successful copy.
     */
    private DatabaseReference refAdmissionEnquiry;
    private ArrayAdapter<String> spinnerAdapterCourse, spinnerAdapterBatch;
    /**
     * Stays null until the user's roles for the current center are read; Save checks it so nothing
     * is written before the course lists exist.
     */
    private ProgrammeModel programmeModel;
    private DatabaseReference refUser;
    /**
     * Kept so onDestroy can detach the same listener instances that were attached.
     */
    private ValueEventListener userListener, enquiryListener;

    //views
    private ImageView imageViewStudent;
    private TextView textViewName,textViewID,textViewRoll,textViewProgramme,textViewContact;
    private TextView textViewDOB,textViewBloodGroup,textViewGender,textViewStudentContact,textViewAadhaar;
    private TextView textViewEmail,textViewReligion,textViewCaste;
    private TextView textViewPAddress,textViewCAddress;
    private TextView textViewDOA,textViewTerm,textViewHouse;
    private TextView textViewG1Type,textViewG1Name,textViewG1Gender,textViewG1Email,textViewG1Contact,textViewG1Occupation,textViewG1Address;
    private TextView textViewG2Type,textViewG2Name,textViewG2Gender,textViewG2Email,textViewG2Contact,textViewG2Occupation,textViewG2Address;
    private Button buttonApprove, buttonDecline, buttonSave;
    private Spinner spinnerCourse, spinnerBatch;
    private EditText editTextId, editTextRoll;
    private LinearLayout linearLayoutEnquiry, linearLayoutEnrollment;
    private ImageButton imageButtonBack;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run before readStudentDetails, because the enquiry listener needs localDB for
        // the center key and the bound views to fill.
        setContentView(R.layout.activity_admission_enquiry);

        init();

        readStudentDetails();
        // The drawer is set up here so navMenu exists before the user listener, which only starts
        // from onStart, renders authorization into it.
        setupNavigationDrawer();
        setupAuthStateListener();
        setOnClickListeners();

        MyUtils.internetStateListener(context);
    }

    private void setOnClickListeners() {

        buttonApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Approve writes nothing; it only reveals the enrollment panel where course,
                // batch, id and roll are chosen.
                linearLayoutEnquiry.setVisibility(View.GONE);
                linearLayoutEnrollment.setVisibility(View.VISIBLE);
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // getSelectedItemPosition returns -1 when a spinner has no selection, and
                // programmeModel is null when no roles were found, so Save does nothing until both
                // choices exist.
                if(programmeModel == null || spinnerCourse.getSelectedItemPosition() < 0 || spinnerBatch.getSelectedItemPosition() < 0) {
                    return;
                }
                // Course keys and names are read at the same index, as are batch keys and names.
                // For example, course position 1 and batch position 0 take courseKeys[1], and then
                // that course's batchKeys[0] and batchNames[0].
                String courseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                String courseName = programmeModel.getCourseNames().get(spinnerCourse.getSelectedItemPosition());
                // Batch lists are looked up by the chosen course key; this matches the batch
                // spinner only because the course listener rebuilds the batch adapter from the
                // same key.
                String batchKey = programmeModel.getBatchKeys(courseKey).get(spinnerBatch.getSelectedItemPosition());
                String batchName = programmeModel.getBatchNames(courseKey).get(spinnerBatch.getSelectedItemPosition());

                student.setCourse(courseKey);
                student.setCourseName(courseName);
                student.setBatch(batchKey);
                student.setBatchName(batchName);
                // Id and roll are taken exactly as typed, including empty text.
                student.setRoll(editTextRoll.getText().toString());
                student.setId(editTextId.getText().toString());

                saveStudent();
            }
        });

        buttonDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder;
                // The dialog is themed through a ContextThemeWrapper so it uses the DialogWhite
                // style instead of the activity theme.
                builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
                builder.setTitle("Confirm reject!");
                builder.setMessage("Are you sure you want to reject this application form ?");
                builder.setPositiveButton("Confirm",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling first removes the dialog before the asynchronous
                                // reject starts.
                                dialog.cancel();

                                // The progress dialog is shown only when handleOfflineTask returns
                                // true.
                                if(MyUtils.handleOfflineTask(context, "Rejected Offline", null)) {
                                    progressDialog.show();
                                }
                                rejectStudent();
                            }
                        });

                builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                builder.show();
            }
        });

        spinnerCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // Fires for each course selection, including the one the spinner reports after
                // initProgramme sets its adapter, so the batch spinner is filled without extra
                // code.
                String courseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());

                MyUtils.logThis("spinnerCourse change to " + courseKey);

                // A new adapter replaces the old batch list, which resets the batch selection to
                // the first batch of the newly chosen course.
                spinnerAdapterBatch = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, programmeModel.getBatchNames(courseKey));
                spinnerAdapterBatch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerBatch.setAdapter(spinnerAdapterBatch);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the review panel; the choices made in the enrollment panel stay in
                // the widgets until Save reads them.
                linearLayoutEnquiry.setVisibility(View.VISIBLE);
                linearLayoutEnrollment.setVisibility(View.GONE);
            }
        });
    }

    private void init() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = AdmissionEnquiryActivity.this;
        localDB = new LocalDB(this);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The dialog is shown right away and dismissed by the first listener callback that reaches
        // a dismiss call. Because it is cancelable, Back can hide it early.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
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
        buttonApprove = findViewById(R.id.buttonApprove);
        buttonDecline = findViewById(R.id.buttonDecline);
        buttonSave = findViewById(R.id.buttonSave);
        imageButtonBack = findViewById(R.id.imageButtonBack);
        linearLayoutEnquiry = findViewById(R.id.linearLayoutEnquiry);
        linearLayoutEnrollment = findViewById(R.id.linearLayoutEnrollment);
        spinnerCourse = findViewById(R.id.spinnerCourse);
        spinnerBatch = findViewById(R.id.spinnerBatch);
        editTextId = findViewById(R.id.editTextId);
        editTextRoll = findViewById(R.id.editTextRoll);
    }

    /**
     * Approval is two writes in sequence. The profile and short profile copies go first, in one
     * update, and the enquiry is removed only after that succeeds. A failed first write leaves the enquiry untouched. A failed
     * removal leaves the student both in profile and in admissions. finish is handed over as the
     * callback only when both succeed; the failure paths pass null, so the screen stays open.
     */
    private void saveStudent() {

        if(MyUtils.handleOfflineTask(context, "Application approved Offline", new GetUserCallback() {
            @Override
            public void done() { finish(); }
        })){
            progressDialog.show();
        }

        // The database root comes from the database_url string resource rather than the default
        // instance URL.
        DatabaseReference refMyZone = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url));
        // The profile entry reuses the enquiry's key and replaces any existing node under that key
        // with this student; the short profile is that of a new student, as StudentAddActivity writes it.
        Map<String, Object> updates = new HashMap<>();
        updates.put("profile/" + studentKey, student);
        StudentAddActivity.putShortProfile(updates, studentKey, student, true);
        // updateChildren applies every path in the map in one atomic write under
        // center/<center>/student, so profile and short profile either both land or neither does.
        refMyZone.child("center").child(localDB.getCenter()).child("student").updateChildren(updates)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        refAdmissionEnquiry.removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {

                                progressDialog.dismiss();
                                // firebaseUser is set here because Save needs programmeModel,
                                // which exists only after the auth listener has set firebaseUser
                                // and called readUser.
                                MyUtils.logAction(context, "add", firebaseUser.getUid(), studentKey, "student approved " + student.getName() + "  from admissions", "Admissions");
                                // The finish callback closes the screen after the notification,
                                // since the enquiry it shows no longer exists.
                                MyUtils.notifyTask(context, "Student enrolled", "student " + student.getName() + " approved", new GetUserCallback() {
                                    @Override
                                    public void done() { finish(); }
                                });
                            }
                        })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {

                                        progressDialog.dismiss();
                                        MyUtils.notifyTask(context, "Student enrolled", "Error deleting admission enquiry : " + e.getMessage(), null);
                                    }
                                });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                        progressDialog.dismiss();
                        // No finish callback is passed, so the enrollment panel stays open and
                        // Save can be pressed again.
                        MyUtils.notifyTask(context, "Error", e.getMessage(), null);
                    }
                });

    }

    /**
     * Follows the same copy-then-remove order as saveStudent, but writes the unmodified enquiry to
     * archive/<studentKey>. setValue replaces any node already under that key.
     */
    private void rejectStudent() {

        if(MyUtils.handleOfflineTask(context, "Application rejected Offline", new GetUserCallback() {
            @Override
            public void done() { finish(); }
        })){
            progressDialog.show();
        }

        DatabaseReference refArchive = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url));
        refArchive.child("center").child(localDB.getCenter()).child("student").child("archive").child(studentKey).setValue(student)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        refAdmissionEnquiry.removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {

                                progressDialog.dismiss();
                                // Logged as a "delete" action in the Admissions category, with the
                                // user's uid and the enquiry key.
                                MyUtils.logAction(context, "delete", firebaseUser.getUid(), studentKey, "student rejected " + student.getName() + "  from admissions", "Admissions");
                                MyUtils.notifyTask(context, "Student rejected", "student " + student.getName() + " rejected", new GetUserCallback() {
                                    @Override
                                    public void done() { finish(); }
                                });
                            }
                        })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {

                                        progressDialog.dismiss();
                                        // Reached when the archive copy exists but the enquiry
                                        // could not be removed, so the same student is then
                                        // present in both places.
                                        MyUtils.notifyTask(context, "Student rejected", "Error deleting admission enquiry : " + e.getMessage(), null);
                                    }
                                });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                        progressDialog.dismiss();
                        // The archive write failed, so nothing changed and the enquiry is still
                        // listed.
                        MyUtils.notifyTask(context, "Error", e.getMessage(), null);
                    }
                });
    }

    /**
     * Listens on user/<uid> for the life of the screen. Each change re-renders the drawer and
     * rebuilds the course list, which resets the course and batch selection.
     */
    private void readUser() {

        DatabaseReference mUser = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        // keepSynced keeps this node cached and refreshed locally, so later reads can be served
        // offline.
        mUser.keepSynced(true);
        refUser = mUser;
        userListener = mUser.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot snapUser) {

                // The drawer is rendered only when an authorization entry exists for the current
                // center; otherwise the menu is left as it was.
                if(snapUser.child("authorization").child(localDB.getCenter()).exists()) {
                    AuthorizationModel authorization = snapUser.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authorization);
                }

                // Roles are read for the current center only, so the course list shows just the
                // programmes this user holds roles in.
                initProgramme(snapUser.child("roles").child(localDB.getCenter()));
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void initProgramme(DataSnapshot snapshotRoles) {

        // Without roles no course adapter is set and programmeModel stays as it was, so on a first
        // load Save does nothing.
        if(!snapshotRoles.exists()){
            MyUtils.showSimpleDialog(context, "Permission Required", getString(R.string.no_roles));
        }else{
            // ProgrammeModel is built from the roles snapshot and supplies the parallel course key
            // and name lists and the per-course batch lists used by the spinners.
            programmeModel = new ProgrammeModel(snapshotRoles);

            spinnerAdapterCourse = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, programmeModel.getCourseNames());
            spinnerAdapterCourse.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCourse.setAdapter(spinnerAdapterCourse);
        }
    }

    private void setupAuthStateListener() {

        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // Firebase calls this listener once when it is added and again on each sign-in or
                // sign-out.
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user == null) {
                    MyUtils.logThis("user not logged in");
                    // A signed-out user is sent to OutActivity. CLEAR_TOP drops any activities
                    // above an existing instance of it, and finish removes this screen.
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // The user is read from the singleton instance rather than the callback
                    // argument; both refer to the same auth state.
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        if(!authFlag) {
                            authFlag = true;
                            readUser();
                        }
                    }
                }
            }
        };
    }

    private void setupNavigationDrawer() {

        drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's navigation icon to the drawer; syncState sets the icon to
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // The menu is kept so readUser can apply the user's authorization to it.
        navMenu = navigationView.getMenu();
    }

    private void readStudentDetails() {

        // The launching intent must carry extras with a "key" string; the whole enquiry path is
        // built from it.
        Bundle bundle = getIntent().getExtras();
        studentKey = bundle.getString("key");

        refAdmissionEnquiry = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url));
        refAdmissionEnquiry = refAdmissionEnquiry.child("center").child(localDB.getCenter()).child("student").child("admissions").child(studentKey);
        // keepSynced keeps the enquiry cached locally so it can be shown and edited offline.
        refAdmissionEnquiry.keepSynced(true);
        enquiryListener = refAdmissionEnquiry.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // When the node is missing, for example after this screen removed it, the views
                // keep their last values and the dialog is not dismissed here.
                if(!dataSnapshot.exists());
                else {

                    student = dataSnapshot.getValue(StudentModel.class);

                    imageViewStudent.setImageResource(R.drawable.ic_student_male);
                    // The male icon is the default; the female icon replaces it only when the
                    // gender is exactly "Female", matched case-sensitively.
                    if(student.getGender().equals("Female")) imageViewStudent.setImageResource(R.drawable.ic_student_female);

                    // A stored image is loaded over the placeholder icon only when its URL is
                    // neither null nor empty.
                    if(student.getImage() != null && !student.getImage().equals("")) {
                        MyUtils.loadFullImage(context, imageViewStudent, student.getImage());
                    }

                    textViewName.setText(student.getName());
                    textViewID.setText(student.getId());
                    textViewRoll.setText(student.getRoll());
                    // Shown as course name, a spaced hyphen, then batch name, for example "Science
                    // - A".
                    textViewProgramme.setText(student.getCourseName() + " - " + student.getBatchName());
                    textViewContact.setText(student.getContact());
                    // Dates of birth and admission are stored values formatted through
                    // getSimpleDate before display.
                    textViewDOB.setText(MyUtils.getSimpleDate(student.getDob()));
                    textViewBloodGroup.setText(student.getBloodGroup());
                    textViewGender.setText(student.getGender());
                    textViewStudentContact.setText(student.getContact());
                    textViewAadhaar.setText(student.getAadhaar());
                    textViewEmail.setText(student.getEmail());
                    textViewReligion.setText(student.getReligion());
                    textViewCaste.setText(student.getCaste());
                    // Addresses are nested objects shown through their toString.
                    textViewPAddress.setText(student.getPermanentAddress().toString());
                    textViewCAddress.setText(student.getCurrentAddress().toString());
                    textViewDOA.setText(MyUtils.getSimpleDate(student.getDoa()));
                    textViewTerm.setText(student.getTerm());
                    textViewHouse.setText(student.getHouse());
                    // The first guardian block is filled from the father entry, relation included,
                    // and the second from the mother entry.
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

                    // Dismissed only after every field is filled, so the dialog covers the whole
                    // first render.
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Routing for each drawer item is left to MyUtils.navigate; returning true marks the item
        // as selected.
        MyUtils.navigate(item.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here means readUser runs only after onCreate has finished, so navMenu and
        // the spinners exist before it uses them.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onStart, so auth changes are not handled while the screen is stopped.
        if(authStateListener != null){
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both value listeners were added with addValueEventListener and stay attached until
        // removed, so they are detached here when the screen is destroyed.
        if(refUser != null && userListener != null) {
            refUser.removeEventListener(userListener);
        }
        if(refAdmissionEnquiry != null && enquiryListener != null) {
            refAdmissionEnquiry.removeEventListener(enquiryListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses image loads started with this context while the screen is not in the foreground;
        // onResume restarts them.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
