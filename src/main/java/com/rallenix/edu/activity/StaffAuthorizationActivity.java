/*
 * Loads one staff member's profile, per-center permission flags and batch assignments from
 * Firebase Realtime Database, shows them as checkboxes and a batch list, and writes each set back
 * when its save button is pressed. onCreate builds the two per-staff references from the intent's
 * "key" extra and the center held in LocalDB, then starts live listeners for the profile, the
 * permissions and the roles. The roles listener in turn starts a single listener on the center's
 * course details, and showProgrammes merges the two cached snapshots into the adapter's rows.
 * Separately, the auth-state listener added in onStart sends a signed-out user to LoginActivity
 * or, once, reads the signed-in user's own permissions to shape the navigation drawer and dismiss
 * the loading dialog. Each listener stored in a field is detached in onDestroy.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.CheckboxAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.CheckedModel;
import com.rallenix.edu.model.ProgrammeModel;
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
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for editing one staff member's permission flags and the course batches assigned to them
 * (roles), both stored for the current center under that staff member's user node, where the
 * staff screens read them.
 */
public class StaffAuthorizationActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener
{

    /**
     * Stays null until showProgrammes has run once, which needs both the roles and the course
     * snapshots; the roles save button ignores clicks until then.
     */
    private CheckboxAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Latest snapshots of user/<staffKey>/roles/<center> and center/<center>/course/details,
     * cached so that a change to either can redraw the batch list without re-reading the other.
     */
    private DataSnapshot snapRoles, snapAllProgrammes;
    private Toolbar toolbar;
    private Context context;
    private LocalDB localDB;
    private DatabaseReference refAuthorization, refRoles;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    /**
     * Set on the first signed-in callback so that readUser attaches only one user listener,
     * although the auth-state listener is added again on every onStart.
     */
    private Boolean authFlag = false;
    private FirebaseAnalytics firebaseAnalytics;
    private DrawerLayout drawer;
    private Menu navMenu;
    private ProgressDialog progressDialog;
    private CheckBox checkBoxRStudent, checkBoxWStudent, checkBoxWCircular, checkBoxRStudentAttendance,
            checkBoxWStudentAttendance, checkBoxRFee, checkBoxWFee, checkBoxRStudyMaterials,
            checkBoxWStudyMaterials, checkBoxRHomework, checkBoxWHomework, checkBoxWContent,
            checkBoxRContent, checkBoxRLiveClass, checkBoxWLiveClass, checkBoxRAdmissions,
            checkBoxWAdmissions, checkBoxRStaff, checkBoxWStaff, checkBoxRAuthorization,
            checkBoxWAuthorization, checkBoxWStaffCircular, checkBoxRStudentMessaging, checkBoxWStudentMessaging,
            checkBoxRStaffAttendance, checkBoxWStaffAttendance, checkBoxRStaffMessaging, checkBoxWStaffMessaging,
            checkBoxRStaffLeave, checkBoxWStaffLeave, checkBoxRStaffFeedback, checkBoxWStaffFeedback, checkBoxAdmin,
            checkBoxRExam, checkBoxWExam, checkBoxRTransport, checkBoxWTransport, checkBoxRLibrary, checkBoxWLibrary,
            checkBoxRHostel, checkBoxWHostel, checkBoxWBlog, checkBoxWCalendar, checkBoxRSettings, checkBoxWSettings,
            checkBoxRLogs;
    private Button buttonAuthorization, buttonRoles;
    private ImageView imageViewStaff;
    private TextView textViewName, textViewID, textViewDesignation, textViewEmail, textViewContact;
    /**
     * Refreshed on each profile change; both save callbacks read its name for the log entry and
     * the notification.
     */
    private StaffModelShort staff;
    /**
     * The uid of the staff member being edited, used as the child key under both "user" and the
     * center's staff profiles.
     */
    private String staffKey;
    private DatabaseReference refCourse, refStaff, refUser;
    /**
     * Kept so onDestroy can detach each one; a field stays null when its read never started, as
     * when the intent has no extras or the roles have not arrived yet.
     */
    private ValueEventListener courseListener, staffListener, authorizationListener, rolesListener, userListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // init must come before setupNavigationDrawer, because the drawer toggle is built from the
        // toolbar field that init assigns.
        setContentView(R.layout.activity_staff_authorization);
        init();
        setupNavigationDrawer();
        // Only creates the listener; onStart registers it, so readUser and firebaseUser are set
        // after onCreate returns.
        setupAuthStateListener();
        MyUtils.internetStateListener(context);
        // Without extras there is no staff key, so no reference is built and no read starts; the
        // null checks in onDestroy cover this path.
        if (getIntent().getExtras() == null)
        {
            Toast.makeText(context, getResources().getString(R.string.oops), Toast.LENGTH_LONG).show();
            finish();
        }
        else
        {
            // The "key" extra identifies the staff member, whose uid it is. Both references below
            // are user/<key>/<authorization or roles>/<center>.
            staffKey = getIntent().getExtras().getString("key");

            refAuthorization = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                    .child("user").child(staffKey).child("authorization").child(localDB.getCenter());
            refRoles = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                    .child("user").child(staffKey).child("roles").child(localDB.getCenter());

            // All three reads attach live listeners. readRoles also triggers readAllProgrammes, so
            // the course read always starts after the first roles snapshot and never before it.
            readStaff();
            readAuthorization();
            readRoles();
            // Attached only after refAuthorization and refRoles exist, since both click handlers
            // write through them.
            setOnClickListeners();
        }
    }

    private void setOnClickListeners()
    {
        buttonRoles.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A click before the batch list is built is ignored, so a save can never send an
                // empty tree in place of rows that simply have not loaded.
                if (adapter == null)
                    return;
                // The dialog is shown only when MyUtils.handleOfflineTask returns true; the
                // success and failure callbacks both dismiss it.
                if (MyUtils.handleOfflineTask(StaffAuthorizationActivity.this.context, "Role " +
                        "saved Offline", null))
                    progressDialog.show();
                //Creating the data tree
                Map<String, Object> map = new HashMap<>();
                // Each selected row carries its course and batch keys and names, and the loops
                // below group rows by course key.
                List<CheckedModel> selectedItems = adapter.getSelectedItems();
                for (int i = 0; i < selectedItems.size(); i++)
                {
                    String courseKey = selectedItems.get(i).getCourseKey();
                    String course = selectedItems.get(i).getCourseName();
                    String batchKey = selectedItems.get(i).getBatchKey();
                    String batch = selectedItems.get(i).getBatchName();
                    Map<String, Object> mapCourse = new HashMap<>();
                    Map<String, String> mapBatch = new HashMap<>();
                    mapBatch.put(batchKey, batch);
                    // Gathers every other selected batch of the same course into mapBatch. For
                    // selected rows (C1,B1), (C1,B2) and (C2,B3), the first and second rows each
                    // yield C1 with batches {B1, B2}, and the third yields C2 with {B3}.
                    for (int j = 0; j < selectedItems.size(); j++)
                    {
                        CheckedModel nextItem = selectedItems.get(j);
                        if (courseKey.equals(nextItem.getCourseKey()) && !batchKey.equals(nextItem.getBatchKey()))
                        {
                            mapBatch.put(nextItem.getBatchKey(), nextItem.getBatchName());
                        }
                    }
                    // The stored course name comes from the row being processed, so the list's
                    // course names decide what is written.
                    mapCourse.put("name", course);
                    mapCourse.put("batches", mapBatch);
                    // A course with several selected batches is put once per selected row; every
                    // put holds the same batch map, so the last one simply replaces an equal
                    // entry.
                    map.put(courseKey, mapCourse);
                }
                //Setting up the tree to firebase
                refRoles.setValue(map).addOnSuccessListener(new OnSuccessListener<Void>()
                {
                    @Override
                    public void onSuccess(Void aVoid)
                    {
                        progressDialog.dismiss();
                        // The signed-in user's uid is the actor and staffKey the target of the
                        // logged action.
                        MyUtils.logAction(StaffAuthorizationActivity.this.context, "update",
                                firebaseUser.getUid(), staffKey, "role " +
                                        "updated for " + staff.getName(), "staff role");
                        MyUtils.notifyTask(StaffAuthorizationActivity.this.context, "Role" +
                                " updated", "Staff assigned new roles", null);
                    }
                }).addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(@NonNull Exception e)
                    {
                        progressDialog.dismiss();
                        MyUtils.notifyTask(StaffAuthorizationActivity.this.context, "Error",
                                e.getMessage(), null);
                    }
                });
            }
        });
        buttonAuthorization.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The same dialog rule as the roles save applies: shown only when
                // handleOfflineTask returns true, and dismissed by either callback.
                if (MyUtils.handleOfflineTask(StaffAuthorizationActivity.this.context, "Permission " +
                        "saved Offline", null))
                    progressDialog.show();
                //Creating the data Tree
                AuthorizationModel auth = new AuthorizationModel();

                auth.setR_student(checkBoxRStudent.isChecked());
                auth.setW_student(checkBoxWStudent.isChecked());
                auth.setW_circular(checkBoxWCircular.isChecked());
                auth.setR_attendance(checkBoxRStudentAttendance.isChecked());
                auth.setW_attendance(checkBoxWStudentAttendance.isChecked());
                auth.setR_live_class(checkBoxRLiveClass.isChecked());
                auth.setW_live_class(checkBoxWLiveClass.isChecked());
                auth.setR_fee(checkBoxRFee.isChecked());
                auth.setW_fee(checkBoxWFee.isChecked());
                // The student messaging checkboxes map to the model's r_messaging and w_messaging,
                // while the staff messaging ones use the staff_messaging fields.
                auth.setR_messaging(checkBoxRStudentMessaging.isChecked());
                auth.setW_messaging(checkBoxWStudentMessaging.isChecked());

                auth.setR_study_materials(checkBoxRStudyMaterials.isChecked());
                auth.setW_study_materials(checkBoxWStudyMaterials.isChecked());
                auth.setR_homework(checkBoxRHomework.isChecked());
                auth.setW_homework(checkBoxWHomework.isChecked());
                auth.setR_content(checkBoxRContent.isChecked());
                auth.setW_content(checkBoxWContent.isChecked());

                auth.setR_admissions(checkBoxRAdmissions.isChecked());
                auth.setW_admissions(checkBoxWAdmissions.isChecked());
                auth.setR_staff(checkBoxRStaff.isChecked());
                auth.setW_staff(checkBoxWStaff.isChecked());
                auth.setR_authorization(checkBoxRAuthorization.isChecked());
                auth.setW_authorization(checkBoxWAuthorization.isChecked());
                auth.setW_staff_circular(checkBoxWStaffCircular.isChecked());
                auth.setR_staff_attendance(checkBoxRStaffAttendance.isChecked());
                auth.setW_staff_attendance(checkBoxWStaffAttendance.isChecked());
                auth.setR_staff_messaging(checkBoxRStaffMessaging.isChecked());
                auth.setW_staff_messaging(checkBoxWStaffMessaging.isChecked());
                auth.setR_staff_leave(checkBoxRStaffLeave.isChecked());
                auth.setW_staff_leave(checkBoxWStaffLeave.isChecked());
                auth.setR_staff_feedback(checkBoxRStaffFeedback.isChecked());
                auth.setW_staff_feedback(checkBoxWStaffFeedback.isChecked());

                auth.setAdmin(checkBoxAdmin.isChecked());
                auth.setR_exam(checkBoxRExam.isChecked());
                auth.setW_exam(checkBoxWExam.isChecked());
                auth.setR_transport(checkBoxRTransport.isChecked());
                auth.setW_transport(checkBoxWTransport.isChecked());
                auth.setR_library(checkBoxRLibrary.isChecked());
                auth.setW_library(checkBoxWLibrary.isChecked());
                auth.setR_hostel(checkBoxRHostel.isChecked());
                auth.setW_hostel(checkBoxWHostel.isChecked());
                auth.setW_blog(checkBoxWBlog.isChecked());
                auth.setR_logs(checkBoxRLogs.isChecked());
                auth.setW_calendar(checkBoxWCalendar.isChecked());
                // The settings checkboxes are stored as the model's r_setup and w_setup flags.
                auth.setR_setup(checkBoxRSettings.isChecked());
                auth.setW_setup(checkBoxWSettings.isChecked());

                //Setting up the tree to firebase
                refAuthorization.setValue(auth).addOnSuccessListener(new OnSuccessListener<Void>()
                {
                    @Override
                    public void onSuccess(Void aVoid)
                    {
                        progressDialog.dismiss();
                        // As in the roles save, the actor is the signed-in user and the target is
                        // staffKey.
                        MyUtils.logAction(StaffAuthorizationActivity.this.context, "update",
                                firebaseUser.getUid(), staffKey, "authorization " +
                                        "updated for " + staff.getName(), "staff authorization");
                        MyUtils.notifyTask(StaffAuthorizationActivity.this.context, "Authorization " +
                                        "updated", "Staff " + staff.getName() +
                                        " assigned" +
                                        " " +
                                        "new permissions",
                                null);
                    }
                }).addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(@NonNull Exception e)
                    {
                        progressDialog.dismiss();
                        MyUtils.notifyTask(StaffAuthorizationActivity.this.context, "Error",
                                e.getMessage(), null);
                    }
                });
            }
        });
    }

    private void init()
    {
        // The toolbar must be set as the action bar before setupNavigationDrawer builds its toggle
        // from it.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        setSupportActionBar(toolbar);
        context = StaffAuthorizationActivity.this;
        localDB = new LocalDB(StaffAuthorizationActivity.this);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The dialog opens at once and stays up until the signed-in user's node is read in
        // readUser, or until a save callback dismisses it.
        progressDialog = new ProgressDialog(context);

        progressDialog.setMessage(getString(R.string.loading));
        // Back can cancel the dialog, but a touch outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        //Staff Info
        buttonAuthorization = (Button) findViewById(R.id.buttonAuthorization);
        buttonRoles = (Button) findViewById(R.id.buttonRoles);
        imageViewStaff = (ImageView) findViewById(R.id.imageViewStaff);
        textViewName = (TextView) findViewById(R.id.textViewName);
        textViewID = (TextView) findViewById(R.id.textViewID);
        textViewEmail = (TextView) findViewById(R.id.textViewEmail);
        textViewDesignation = (TextView) findViewById(R.id.textViewDesignation);
        textViewContact = (TextView) findViewById(R.id.textViewContact);

        //Checkboxes on screen
        checkBoxRStudent = (CheckBox) findViewById(R.id.checkBoxRStudent);
        checkBoxWStudent = (CheckBox) findViewById(R.id.checkBoxWStudent);
        checkBoxWCircular = (CheckBox) findViewById(R.id.checkBoxWCircular);
        checkBoxRStudentAttendance = (CheckBox) findViewById(R.id.checkBoxRStudentAttendance);
        checkBoxWStudentAttendance = (CheckBox) findViewById(R.id.checkBoxWStudentAttendance);
        checkBoxRLiveClass = (CheckBox) findViewById(R.id.checkBoxRLiveClass);
        checkBoxWLiveClass = (CheckBox) findViewById(R.id.checkBoxWLiveClass);
        checkBoxRFee = (CheckBox) findViewById(R.id.checkBoxRFee);
        checkBoxWFee = (CheckBox) findViewById(R.id.checkBoxWFee);
        checkBoxWStudentMessaging = (CheckBox) findViewById(R.id.checkBoxWStudentMessaging);

        checkBoxRStudyMaterials = (CheckBox) findViewById(R.id.checkBoxRStudyMaterials);
        checkBoxWStudyMaterials = (CheckBox) findViewById(R.id.checkBoxWStudyMaterials);
        checkBoxRHomework = (CheckBox) findViewById(R.id.checkBoxRHomework);
        checkBoxWHomework = (CheckBox) findViewById(R.id.checkBoxWHomework);
        checkBoxRContent = (CheckBox) findViewById(R.id.checkBoxRContent);
        checkBoxWContent = (CheckBox) findViewById(R.id.checkBoxWContent);
        checkBoxRStudentMessaging = (CheckBox) findViewById(R.id.checkBoxRStudentMessaging);

        checkBoxRAdmissions = (CheckBox) findViewById(R.id.checkBoxRAdmissions);
        checkBoxWAdmissions = (CheckBox) findViewById(R.id.checkBoxWAdmissions);
        checkBoxRStaff = (CheckBox) findViewById(R.id.checkBoxRStaff);
        checkBoxWStaff = (CheckBox) findViewById(R.id.checkBoxWStaff);
        checkBoxRAuthorization = (CheckBox) findViewById(R.id.checkBoxRAuthorization);
        checkBoxWAuthorization = (CheckBox) findViewById(R.id.checkBoxWAuthorization);
        checkBoxWStaffCircular = (CheckBox) findViewById(R.id.checkBoxWStaffCircular);
        checkBoxRStaffAttendance = (CheckBox) findViewById(R.id.checkBoxRStaffAttendance);
        checkBoxWStaffAttendance = (CheckBox) findViewById(R.id.checkBoxWStaffAttendance);
        checkBoxRStaffMessaging = (CheckBox) findViewById(R.id.checkBoxRStaffMessaging);
        checkBoxWStaffMessaging = (CheckBox) findViewById(R.id.checkBoxWStaffMessaging);
        checkBoxRStaffLeave = (CheckBox) findViewById(R.id.checkBoxRStaffLeave);
        checkBoxWStaffLeave = (CheckBox) findViewById(R.id.checkBoxWStaffLeave);
        checkBoxRStaffFeedback = (CheckBox) findViewById(R.id.checkBoxRStaffFeedback);
        checkBoxWStaffFeedback = (CheckBox) findViewById(R.id.checkBoxWStaffFeedback);

        checkBoxAdmin = (CheckBox) findViewById(R.id.checkBoxAdmin);
        checkBoxRExam = (CheckBox) findViewById(R.id.checkBoxRExam);
        checkBoxWExam = (CheckBox) findViewById(R.id.checkBoxWExam);
        checkBoxRTransport = (CheckBox) findViewById(R.id.checkBoxRTransport);
        checkBoxWTransport = (CheckBox) findViewById(R.id.checkBoxWTransport);
        checkBoxRLibrary = (CheckBox) findViewById(R.id.checkBoxRLibrary);
        checkBoxWLibrary = (CheckBox) findViewById(R.id.checkBoxWLibrary);
        checkBoxRHostel = (CheckBox) findViewById(R.id.checkBoxRHostel);
        checkBoxWHostel = (CheckBox) findViewById(R.id.checkBoxWHostel);
        checkBoxWBlog = (CheckBox) findViewById(R.id.checkBoxWBlog);
        checkBoxRSettings = (CheckBox) findViewById(R.id.checkBoxRSettings);
        checkBoxRLogs = (CheckBox) findViewById(R.id.checkBoxRLogs);
        checkBoxWCalendar = (CheckBox) findViewById(R.id.checkBoxWCalendar);
        checkBoxWSettings = (CheckBox) findViewById(R.id.checkBoxWSettings);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Vertical, non-reversed list for the course and batch rows that CheckboxAdapter supplies.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    private void readStaff()
    {
        // The profile comes from the center's short staff profiles, keyed by the same staffKey
        // used under "user".
        refStaff = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("staff")
                .child("profile_short").child(staffKey);
        staffListener = refStaff.addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // The listener is live, so the header text refreshes whenever the stored profile
                // changes.
                staff = dataSnapshot.getValue(StaffModelShort.class);
                textViewName.setText(staff.getName());
                textViewID.setText(staff.getId());
                textViewContact.setText(staff.getContact());
                textViewDesignation.setText(staff.getDesignation());
                textViewEmail.setText(staff.getEmail());
                // Only the exact value "Female" switches the placeholder drawable; any other value
                // keeps the image set by the layout.
                if ("Female".equals(staff.getGender()))
                    imageViewStaff.setImageResource(R.drawable.ic_staff_female);
                // A non-empty image path loads over the placeholder chosen above, so a stored
                // photo takes precedence over the gender drawable.
                if (staff.getImage() != null && !staff.getImage().equals(""))
                    MyUtils.loadFullImage(StaffAuthorizationActivity.this.context,
                            imageViewStaff, staff.getImage());
            }

            // On cancellation the header keeps whatever text it last showed.
            @Override
            public void onCancelled(DatabaseError databaseError)
            {
            }
        });
    }

    private void readAuthorization()
    {
        authorizationListener = refAuthorization.addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // When the node does not exist, the checkboxes take the values of a freshly
                // constructed model instead.
                AuthorizationModel auth = new AuthorizationModel();
                if (dataSnapshot.exists())
                    auth = dataSnapshot.getValue(AuthorizationModel.class);

                //Setting up checkbox values from the stored permissions
                checkBoxRStudent.setChecked(auth.isR_student());
                checkBoxWStudent.setChecked(auth.isW_student());
                checkBoxWCircular.setChecked(auth.isW_circular());
                checkBoxRStudentAttendance.setChecked(auth.isR_attendance());
                checkBoxWStudentAttendance.setChecked(auth.isW_attendance());
                checkBoxRLiveClass.setChecked(auth.isR_live_class());
                checkBoxWLiveClass.setChecked(auth.isW_live_class());
                checkBoxRFee.setChecked(auth.isR_fee());
                checkBoxWFee.setChecked(auth.isW_fee());
                checkBoxRStudentMessaging.setChecked(auth.isR_messaging());
                checkBoxWStudentMessaging.setChecked(auth.isW_messaging());

                checkBoxRStudyMaterials.setChecked(auth.isR_study_materials());
                checkBoxWStudyMaterials.setChecked(auth.isW_study_materials());
                checkBoxRHomework.setChecked(auth.isR_homework());
                checkBoxWHomework.setChecked(auth.isW_homework());
                checkBoxRContent.setChecked(auth.isR_content());
                checkBoxWContent.setChecked(auth.isW_content());

                checkBoxRAdmissions.setChecked(auth.isR_admissions());
                checkBoxWAdmissions.setChecked(auth.isW_admissions());
                checkBoxRStaff.setChecked(auth.isR_staff());
                checkBoxWStaff.setChecked(auth.isW_staff());
                checkBoxRAuthorization.setChecked(auth.isR_authorization());
                checkBoxWAuthorization.setChecked(auth.isW_authorization());
                checkBoxWStaffCircular.setChecked(auth.isW_staff_circular());
                checkBoxRStaffAttendance.setChecked(auth.isR_staff_attendance());
                checkBoxWStaffAttendance.setChecked(auth.isW_staff_attendance());
                checkBoxRStaffMessaging.setChecked(auth.isR_staff_messaging());
                checkBoxWStaffMessaging.setChecked(auth.isW_staff_messaging());
                checkBoxRStaffLeave.setChecked(auth.isR_staff_leave());
                checkBoxWStaffLeave.setChecked(auth.isW_staff_leave());
                checkBoxRStaffFeedback.setChecked(auth.isR_staff_feedback());
                checkBoxWStaffFeedback.setChecked(auth.isW_staff_feedback());

                checkBoxAdmin.setChecked(auth.isAdmin());
                checkBoxRExam.setChecked(auth.isR_exam());
                checkBoxWExam.setChecked(auth.isW_exam());
                checkBoxRTransport.setChecked(auth.isR_transport());
                checkBoxWTransport.setChecked(auth.isW_transport());
                checkBoxRLibrary.setChecked(auth.isR_library());
                checkBoxWLibrary.setChecked(auth.isW_library());
                checkBoxRHostel.setChecked(auth.isR_hostel());
                checkBoxWHostel.setChecked(auth.isW_hostel());
                checkBoxWBlog.setChecked(auth.isW_blog());
                checkBoxRLogs.setChecked(auth.isR_logs());
                checkBoxWCalendar.setChecked(auth.isW_calendar());
                checkBoxRSettings.setChecked(auth.isR_setup());
                checkBoxWSettings.setChecked(auth.isW_setup());

            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void readRoles()
    {
        rolesListener = refRoles.addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // Cached before the list is drawn, because showProgrammes reads snapRoles to
                // decide which rows to pre-tick.
                snapRoles = dataSnapshot;
                // Every roles change goes through here, so the list is redrawn whenever the staff
                // member's assignments change, not only on the first read.
                readAllProgrammes();
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setupNavigationDrawer()
    {
        // The same drawer view that init stored in the field, looked up again locally.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Syncs the toggle icon with the drawer's current open or closed state.
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // Kept so readUser can pass the menu to MyUtils.renderDrawerUI once the signed-in user's
        // permissions are known.
        navMenu = navigationView.getMenu();
    }

    private void setupAuthStateListener()
    {
        authStateListener = new FirebaseAuth.AuthStateListener()
        {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth)
            {
                // A signed-out state at any time ends this screen and opens LoginActivity, with
                // FLAG_ACTIVITY_CLEAR_TOP applied to the intent.
                if (firebaseAuth.getCurrentUser() == null)
                {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                else
                {
                    // Refreshed on every signed-in callback, while readUser still runs only the
                    // first time.
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null && !authFlag)
                    {
                        authFlag = true;
                        readUser();
                    }
                }
            }
        };
    }

    private void readUser()
    {
        // Unlike refAuthorization, this points at the signed-in user's own node, not at the staff
        // member being edited.
        refUser = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url)).child("user")
                .child(firebaseUser.getUid());
        // Keeps this node synced locally, so its listener can also be answered from the local
        // copy.
        refUser.keepSynced(true);
        userListener = refUser.addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot snapUser)
            {
                // The drawer is shaped by the signed-in user's permissions for the current center;
                // without that node the drawer is left as it is.
                if (snapUser.child("authorization").child(localDB.getCenter()).exists())
                {
                    AuthorizationModel authorization = snapUser.child("authorization").child(localDB
                            .getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authorization);
                }
                // Apart from the save callbacks and this read's failure, this is the only dismissal
                // of the dialog opened in init. It runs whether or not the user has an authorization node.
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

    }

    private void readAllProgrammes()
    {
        // A course listener is attached at most once. Later roles changes reuse the cached course
        // snapshot, and if that snapshot has not arrived yet, the course listener's first callback
        // draws the list with the latest snapRoles.
        if (courseListener != null)
        {
            if (snapAllProgrammes != null)
                showProgrammes();
            return;
        }
        // Course and batch details for the current center, which supply every row the user can
        // tick.
        refCourse = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("course")
                .child("details");
        // Keeps the course details synced locally.
        refCourse.keepSynced(true);
        courseListener = refCourse.addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot snap)
            {
                // Cached so that later roles changes can redraw the list without another read.
                snapAllProgrammes = snap;
                showProgrammes();
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showProgrammes()
    {
        // ProgrammeModel exposes index-aligned lists: the course name at index i belongs to the
        // course key at index i, and likewise for each course's batch keys and names.
        ProgrammeModel model = new ProgrammeModel(snapAllProgrammes);
        List<CheckedModel> list = new ArrayList<>();

        // One row is produced per batch of each course. For two courses with three batches and one
        // batch, the list gets four rows in course order.
        for (int i = 0; i < model.getCourseKeys().size(); i++)
        {
            String courseKey = model.getCourseKeys().get(i);
            String courseName = model.getCourseNames().get(i);
            for (int j = 0; j < model.getBatchKeys(courseKey).size(); j++)
            {
                String batchKey = model.getBatchKeys(courseKey).get(j);
                String batchName = model.getBatchNames(courseKey).get(j);
                CheckedModel check = new CheckedModel();
                check.setCourseKey(courseKey);
                check.setCourseName(courseName);
                check.setBatchKey(batchKey);
                check.setBatchName(batchName);
                // A batch is pre-ticked only when
                // user/<staffKey>/roles/<center>/<courseKey>/batches/<batchKey> exists.
                // The batch's stored name is not compared.
                if (snapRoles.child(courseKey).child("batches").child(batchKey).exists())
                    check.setChecked(true);
                list.add(check);
            }
        }
        // A new adapter is built on each call, so ticks not yet saved are replaced by the stored
        // state whenever roles or courses change.
        adapter = new CheckboxAdapter(context, list);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // MyUtils.navigate handles the chosen item, and the drawer is closed afterwards whatever
        // the item was.
        MyUtils.navigate(item.getItemId(), context, firebaseAnalytics,
                toolbar, firebaseAuth);
        //close the drawer when done
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Registered here and removed in onStop, so sign-in checks happen only while the screen is
        // visible.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The null check covers a listener that was never created.
        if (authStateListener != null)
            firebaseAuth.removeAuthStateListener(authStateListener);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Image loads started through Glide for this context pause while the screen is not in the
        // foreground, and resume in onResume.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Each database listener is removed only if it was attached; a listener is non-null only
        // after its reference has been assigned, so each removal has a target.
        if (courseListener != null)
            refCourse.removeEventListener(courseListener);
        if (staffListener != null)
            refStaff.removeEventListener(staffListener);
        if (authorizationListener != null)
            refAuthorization.removeEventListener(authorizationListener);
        if (rolesListener != null)
            refRoles.removeEventListener(rolesListener);
        if (userListener != null)
            refUser.removeEventListener(userListener);
    }

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only otherwise leaves the screen.
        if (drawer.isDrawerOpen(Gravity.START))
        {
            drawer.closeDrawer(Gravity.START);
        }
        else
        {
            super.onBackPressed();
        }
    }
}
