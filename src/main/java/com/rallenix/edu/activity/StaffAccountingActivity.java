/*
 * Shows one student's fee account to staff. It reads the student profile, an optional discount
 * category, the course fee-structure stages, the transport stages and stoppage fare, and the
 * per-stage payment records from Firebase Realtime Database, then builds one row per stage for the
 * RecyclerView. The reads are chained: readStudent, readDiscount, readFeeStructure,
 * readTransportFeeStructure, readTransportFee, readStudentPayments and then renderUI, each started
 * from the previous callback, so the snapshot fields are set before renderUI reads them. Tapping
 * unpaid rows sums their balances, particulars, discount and fine into the bottom sheet. A
 * separate auth-state listener sends a signed-out user to login and renders the drawer menu from
 * the user's authorization for the current center.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.FeeAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.FeeStageModel;
import com.rallenix.edu.model.FeeViewModel;
import com.rallenix.edu.model.StudentModel;
import com.rallenix.edu.model.TransactionModel;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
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
 * Rows come from Firebase snapshots held in fields. The drawer and the auth state drive
 * navigation, and the bottom sheet shows the running total of the rows the staff member has
 * selected.
 */
public class StaffAccountingActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private Button buttonPayNow;
    private StudentModel student;
    private FirebaseAnalytics firebaseAnalytics;
    private ProgressDialog progressDialog;
    /**
     * Student header fields are filled once by readStudent. The payment and particulars fields and
     * bottomSheetHeading are rewritten on each row tap.
     */
    private TextView textViewName, textViewID, textViewRoll, textViewParticulars, textViewPaymentFor, textViewProgramme, bottomSheetHeading;
    private RecyclerView recyclerView;
    private BottomSheetBehavior bottomSheetBehavior;
    private Spinner spinnerMode;
    private LocalDB localDB;
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private FeeAdapter mAdapter;
    /**
     * Set step by step along the read chain. discountSnap stays null when the student has no
     * discount category, and getDiscount then returns 0. feeStagesSnap, snapStagePayments and
     * snapTransaction must all be set before renderUI runs.
     */
    private DataSnapshot snapStagePayments, snapTransaction, feeStagesSnap, transportFeeStagesSnap, discountSnap;
    private TransactionModel transactionModel;
    private Menu navMenu;
    private Context context;
    private String studentKey, stoppageName;
    /**
     * Stays null unless the student has a stoppage with a fare; renderUI adds transport rows only
     * when it is non-null.
     */
    private Integer transportFare;
    private Boolean authFlag = false;
    /**
     * Rebuilt on every render; list positions are the same positions the adapter reports in the
     * click handler, which indexes this list with them.
     */
    private ArrayList<FeeViewModel> transactionList = new ArrayList<>();
    /**
     * Holds the names of the selected stages shown as "Payment For"; it is rebuilt from scratch on
     * each row tap.
     */
    private StringBuilder selectedStageNames = new StringBuilder();
    /**
     * The two live listeners and their references are kept so that onDestroy can detach them;
     * every other read is a single-value read that ends by itself.
     */
    private DatabaseReference userRef, stagePaymentsRef;
    private ValueEventListener userListener, stagePaymentsListener;

    /**
     * The order matters: init sets context, localDB, studentKey and the views that every later
     * step uses, and readStudent starts the data chain last. The auth listener is only created
     * here and is attached in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_collection);
        init();
        setupNavigationDrawer();
        setupAuthStateListener();
        setOnClickListeners();
        MyUtils.internetStateListener(context);
        readStudent();
    }

    private void setOnClickListeners() {
        // The pay button only shows a toast message here.
        buttonPayNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(context, "coming soon", Toast.LENGTH_LONG).show();
            }
        });
        // A tap on the heading expands the sheet from any state other than expanded, so a
        // collapsed or hidden sheet opens, and an expanded one collapses.
        bottomSheetHeading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
    }

    /**
     * Must run before anything else in onCreate. The student key comes from the "key" intent
     * extra, so the starting intent must carry extras with that key.
     */
    private void init() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = this;
        localDB = new LocalDB(this);
        studentKey = getIntent().getExtras().getString("key");
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Shown at once and dismissed by whichever comes first: the user listener, renderUI,
        // onLoadFailed, or hideProgress on an empty fee structure or in onPause and onStop. It can
        // be cancelled with back but not by touching outside.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        bottomSheetHeading = (TextView) findViewById(R.id.bottomSheetHeading);
        textViewPaymentFor = (TextView) findViewById(R.id.textViewPaymentFor);
        textViewParticulars = (TextView) findViewById(R.id.textViewParticulars);
        spinnerMode = (Spinner) findViewById(R.id.spinnerMode);
        textViewName = (TextView) findViewById(R.id.textViewName);
        textViewID = (TextView) findViewById(R.id.textViewID);
        textViewRoll = (TextView) findViewById(R.id.textViewRoll);
        textViewProgramme = (TextView) findViewById(R.id.textViewProgramme);
        buttonPayNow = (Button) findViewById(R.id.buttonPayNow);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomSheetLayout));
        // Payment-mode labels; their order fixes the spinner positions, Cash at 0 through Other at
        // 4.
        List<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add("Cash");
        spinnerArray.add("Cheque");
        spinnerArray.add("Netbanking");
        spinnerArray.add("DD");
        spinnerArray.add("Other");
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMode.setAdapter(spinnerArrayAdapter);
    }

    /**
     * The toggle links the toolbar's home button to the drawer, and syncState draws the icon for
     * the drawer's current state. navMenu is kept so that readUser can show or hide items once the
     * authorization arrives.
     */
    private void setupNavigationDrawer() {
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();
    }

    /**
     * Creates the listener but does not register it; onStart adds it and onStop removes it, so it
     * runs only while the activity is visible.
     */
    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                // A signed-out user is sent to login. CLEAR_TOP drops activities above an existing
                // login screen, and finish removes this one from the back stack.
                if (firebaseAuth.getCurrentUser() == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        // The auth listener fires again on every onStart. authFlag makes sure the
                        // user listener is attached only once, since it is a persistent listener
                        // that is removed only in onDestroy.
                        if (!authFlag) {
                            authFlag = true;
                            readUser();
                        }
                    }
                }
            }
        };
    }

    /**
     * Live listener on the signed-in user's node. keepSynced keeps the local cache of the node up
     * to date.
     */
    private void readUser() {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        ref.keepSynced(true);
        userRef = ref;
        userListener = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot snapUser) {
                // The authorization is looked up under the center stored in localDB. When there is
                // none, the drawer is left as it is, and the dialog is still dismissed below.
                if (snapUser.child("authorization").child(localDB.getCenter()).exists()) {
                    AuthorizationModel authorization = snapUser.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authorization);
                }
                // Runs on every update of the user node and may close the dialog before the fee
                // chain has finished.
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * First link of the read chain: a single read of the student's profile under the current
     * center. The snapshot key is copied into the model because getValue fills only the node's
     * fields.
     */
    private void readStudent() {
        DatabaseReference dbref = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("student").child("profile").child(studentKey);
        dbref.keepSynced(true);
        dbref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                student = snapshot.getValue(StudentModel.class);
                student.key = snapshot.getKey();
                textViewName.setText(student.getName());
                textViewID.setText(student.getId());
                textViewRoll.setText(student.getRoll());
                // Shows course and batch joined, for example "Class 5 - A".
                textViewProgramme.setText(student.getCourseName() + " - " + student.getBatchName());
                // The profile must be loaded first because renderUI later reads the student's
                // name, father and course for the receipt query, and readFeeStructure needs the
                // course key.
                readDiscount();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                onLoadFailed(databaseError);
            }
        });
    }

    /**
     * The discountStudents entry maps the student to a discount category key. Either branch ends
     * in readFeeStructure, so the chain goes on with or without a discount.
     */
    private void readDiscount() {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("discountStudents").child(studentKey);
        reference.keepSynced(true);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String categoryKey = dataSnapshot.getValue(String.class);
                // No category: discountSnap stays null, and getDiscount returns 0 for every stage.
                if (categoryKey == null) readFeeStructure();
                else {
                    DatabaseReference categoryReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("discountCategory").child(categoryKey);
                    categoryReference.keepSynced(true);
                    categoryReference.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // Holds the category's name, on, type and particulars, which
                            // getDiscount reads.
                            discountSnap = dataSnapshot;
                            readFeeStructure();
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            onLoadFailed(databaseError);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                onLoadFailed(databaseError);
            }
        });
    }

    /**
     * The course's fee node holds a key, and the stages of the structure under that key are read
     * next.
     */
    private void readFeeStructure() {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("course").child("details").child(student.getCourse()).child("fee");
        reference.keepSynced(true);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String feeStructureKey = dataSnapshot.getValue(String.class);
                // A course with no fee structure ends the chain here, so no payment listener is
                // attached and renderUI never runs.
                if (feeStructureKey == null) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                    MyUtils.hideProgress(context, progressDialog);
                    return;
                }
                DatabaseReference reference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("feeStructure").child(feeStructureKey).child("stages");
                reference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // A structure with no stages also ends the chain, with the same message.
                        if (!dataSnapshot.exists()) {
                            Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                            MyUtils.hideProgress(context, progressDialog);
                        } else {
                            // Kept for renderUI, which makes one row per child, and for
                            // getDiscount, which reads each stage's particulars.
                            feeStagesSnap = dataSnapshot;
                            readTransportFeeStructure();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        onLoadFailed(databaseError);
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                onLoadFailed(databaseError);
            }
        });
    }

    /**
     * Transport stages are center-wide and are stored even when empty, but they are only iterated
     * when readTransportFee finds a fare.
     */
    private void readTransportFeeStructure() {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("transport").child("feeStructure");
        reference.keepSynced(true);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Holds only the stages child; each stage supplies a name, a due date and a
                // FeeStageModel.
                transportFeeStagesSnap = dataSnapshot.child("stages");
                readTransportFee();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                onLoadFailed(databaseError);
            }
        });
    }

    /**
     * Looks up the student's stoppage among the transport attendees. Without one, transportFare
     * stays null and the chain goes straight to the payments.
     */
    private void readTransportFee() {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("transport").child("attendees").child(studentKey);
        reference.keepSynced(true);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String stoppageKey = dataSnapshot.child("stoppage").getValue(String.class);
                if (stoppageKey == null) readStudentPayments();
                else {
                    DatabaseReference stoppageReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("transport").child("stoppage").child(stoppageKey);
                    stoppageReference.keepSynced(true);
                    stoppageReference.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshotStoppage) {
                            // The fare becomes the single particular of every transport row, and
                            // the stoppage name labels it, for example "Transport Main Gate".
                            transportFare = snapshotStoppage.child("fare").getValue(Integer.class);
                            stoppageName = snapshotStoppage.child("name").getValue(String.class);
                            readStudentPayments();
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            onLoadFailed(databaseError);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                onLoadFailed(databaseError);
            }
        });
    }

    /**
     * Last link of the chain, and the only live one besides the user listener. Every change to
     * this student's byStage payments re-reads the transactions once and calls renderUI again, so
     * the whole list is rebuilt after each payment.
     */
    private void readStudentPayments() {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("transaction").child("byStage").child(studentKey);
        reference.keepSynced(true);
        // This listener stays attached after the activity stops; it is removed in onDestroy.
        stagePaymentsRef = reference;
        stagePaymentsListener = reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                snapStagePayments = dataSnapshot;
                // byStudent is keyed by transaction key. renderUI looks up each byStage payment
                // child by that key to get the receipt number, mode, comments and particulars.
                DatabaseReference transactionReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("transaction").child("byStudent").child(studentKey);
                transactionReference.keepSynced(true);
                transactionReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        snapTransaction = dataSnapshot;
                        renderUI();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        onLoadFailed(databaseError);
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                onLoadFailed(databaseError);
            }
        });
    }

    /**
     * Shared failure handler for each read in the chain: it closes the dialog and shows the
     * database error text, and the chain stops at that step.
     */
    private void onLoadFailed(DatabaseError databaseError) {
        progressDialog.dismiss();
        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds one row per regular stage and, when a fare exists, one per transport stage. For each
     * row the balance is total - amountPaid + discount + fine, where discount is negative. For
     * example, particulars Tuition 5000 and Exam 500 give a total of 5500; with a discount of -500
     * and one payment of 3000 with no fine, the balance is 5500 - 3000 - 500 + 0 = 2000, shown as
     * "PENDING 2000".
     */
    private void renderUI() {
        transactionList = new ArrayList<>();
        for (DataSnapshot sSnap : feeStagesSnap.getChildren()) {
            String feeStageKey = sSnap.getKey();

            FeeViewModel model = new FeeViewModel();
            model.setFeeType(getResources().getString(R.string.regular_fee));
            StringBuilder paymentForParticularsNameString = new StringBuilder();
            StringBuilder paymentForParticularsAmountString = new StringBuilder();
            HashMap<String, Integer> particularsMap = new HashMap<String, Integer>();
            int total = 0, amountPaid = 0, discount = 0, fine = 0;
            String goUrl, balanceDescription, amountType, amountString;
            Long paymentDate = null;

            DataSnapshot pSnapParticulars = sSnap.child("particulars");
            // The stage's particulars give the total and the first lines of the name and amount
            // columns, which are kept in step line by line.
            for (DataSnapshot pSnap : pSnapParticulars.getChildren()) {
                String particularKey = pSnap.getKey();
                int particularAmount = pSnap.getValue(Integer.class);
                particularsMap.put(particularKey, particularAmount);
                paymentForParticularsNameString.append(particularKey).append("\n");
                paymentForParticularsAmountString.append(particularAmount).append(" INR").append("\n");
                total = total + particularAmount;
            }
            // query string of the receipt page, built from the last payment of the stage
            goUrl = "";
            String stageName = feeStagesSnap.child(feeStageKey).child("name").getValue(String.class);
            FeeStageModel feeStage = feeStagesSnap.child(feeStageKey).getValue(FeeStageModel.class);
            // This is the computed discount used when the stage has no payment; the loop below
            // replaces it with the discount recorded on each payment.
            discount = getDiscount(feeStageKey);

            // Each child key is a transaction key. The amounts paid add up, while discount, fine
            // and date come from the last child iterated, as does the receipt shown on the row.
            for (DataSnapshot psSnap : snapStagePayments.child(feeStageKey).getChildren()) {
                amountPaid = amountPaid + psSnap.child("amountPaid").getValue(Integer.class);
                discount = psSnap.child("discount").getValue(Integer.class);
                fine = psSnap.child("fine").getValue(Integer.class);
                paymentDate = psSnap.child("date").getValue(Long.class);
                String transactionKey = psSnap.getKey();
                MyUtils.logThis("snapTransaction" + snapTransaction.toString());
                transactionModel = snapTransaction.child(transactionKey).getValue(TransactionModel.class);
                MyUtils.logThis("snapTransaction=" + snapTransaction.toString());
                // Payments go into the map as negative amounts keyed by receipt number, so adding
                // up the maps of the selected rows nets payments against the fees.
                particularsMap.put("Payment " + transactionModel.getReceiptNo(), -psSnap.child("amountPaid").getValue(Integer.class));
                paymentForParticularsNameString.append("Payment ").append(transactionModel.getReceiptNo()).append("\n");
                paymentForParticularsAmountString.append(-psSnap.child("amountPaid").getValue(Integer.class)).append(" INR").append("\n");
                StringBuilder stageString = new StringBuilder();
                DataSnapshot stageSnap = snapTransaction.child(transactionKey).child("paymentStages");
                for (DataSnapshot ssSnap : stageSnap.getChildren()) {
                    stageString.append(ssSnap.getValue(String.class)).append(", ");
                }
                // Strips the trailing ", " from the stage names, for example "Term 1, Term 2, "
                // becomes "Term 1, Term 2". An empty builder is left as it is.
                if (stageString.length() > 1) stageString = new StringBuilder(stageString.substring(0, stageString.length() - 2));
                // Builds JSON text by concatenation and drops the final comma, for example
                // {"Tuition":5000,"Exam":500}.
                String particularsJson = "{";
                DataSnapshot particularsSnap = snapTransaction.child(transactionKey).child("particulars");
                for (DataSnapshot pSnaps : particularsSnap.getChildren()) {
                    particularsJson = particularsJson + "\"" + pSnaps.getKey() + "\":" + pSnaps.getValue(Long.class) + ",";
                }
                particularsJson = particularsJson.substring(0, particularsJson.length() - 1) + "}";
                // The query is assembled with raw values and encoded only once it is complete.
                // Because it is rebuilt on each payment, only the last transaction's receipt
                // survives.
                goUrl = "amountPaid=" + transactionModel.getAmountPaid() + "&name=" + student.getName() + "&fatherName=" + student.getFather().getName() + "&class=" + student.getCourseName() + " - " + student.getBatchName() + "&studentId=" + student.getId() + "&roll=" + student.getRoll() + "&recipt=" + transactionModel.getReceiptNo() + "&date=" + MyUtils.getFormattedDate(transactionModel.getDate()) + "&paymentFor=" + stageString + "&mode=" + transactionModel.getPaymentMode() + "&remarks=" + transactionModel.getComments() + "&particulars=" + particularsJson + "&client=android";
                model.setReceiptNo("Receipt Number : " + transactionModel.getReceiptNo());
            }
            // With the example above and a payment of 5000, the balance is 5500 - 5000 - 500 + 0 =
            // 0, and the row shows "PAID 5000".
            int balance = total - amountPaid + discount + fine;

            model.setParticularsMap(particularsMap);
            // Uri.encode escapes "&" and "=" as well, so the whole query becomes one encoded
            // string after "?". A stage without payments gets the receipt page path with an empty
            // query.
            goUrl = "https://school-portal.example/admin/receipt/" + localDB.getCenter() + ".html?" + Uri.encode(goUrl);
            model.setReceiptUrl(goUrl);
            model.setBalance(balance);
            model.setStageKey(feeStageKey);
            model.setStageName(stageName);
            model.setUserID(firebaseUser.getUid());
            // Only an exact zero counts as paid and marks the row complete, which later blocks its
            // selection. Any other balance, negative included, is shown as pending with the
            // stage's due date.
            if (balance == 0) {
                amountType = "PAID ";
                amountString = String.valueOf(amountPaid);
                balanceDescription = "for " + feeStage.getName() + "\non " + MyUtils.getFormattedDate(paymentDate);
                model.setComplete(true);
            } else {
                amountType = "PENDING ";
                amountString = String.valueOf(balance);
                balanceDescription = "for " + feeStage.getName() + "\nlast date " + MyUtils.getFormattedDate(feeStage.getDueDate());
            }
            model.setAmount(amountType + amountString);
            model.setDescription(balanceDescription);
            // Discount and fine are added as their own lines after the particulars and payments,
            // so the two columns stay aligned.
            if (discount != 0) {
                paymentForParticularsNameString.append("Discount").append("\n");
                paymentForParticularsAmountString.append(discount).append(" INR").append("\n");
            }
            if (fine != 0) {
                paymentForParticularsNameString.append("Fine").append("\n");
                paymentForParticularsAmountString.append(fine).append(" INR").append("\n");
            }
            // Drops the final newline so that the text ends on its last line.
            if (paymentForParticularsNameString.length() > 2) {
                paymentForParticularsNameString = new StringBuilder(paymentForParticularsNameString.substring(0, paymentForParticularsNameString.length() - 1));
            }
            if (paymentForParticularsAmountString.length() > 2) {
                paymentForParticularsAmountString = new StringBuilder(paymentForParticularsAmountString.substring(0, paymentForParticularsAmountString.length() - 1));
            }
            model.setDiscount(discount);
            model.setFine(fine);
            model.setParticularsNameString(paymentForParticularsNameString.toString());
            model.setParticularsAmountString(paymentForParticularsAmountString.toString());
            model.setReceiptUrl(goUrl);
            transactionList.add(model);
        }
        // Transport rows are only built when the student has a stoppage fare. The fare is the
        // row's only charge, so its total equals the fare.
        if (transportFare != null) {
            for (DataSnapshot sSnap : transportFeeStagesSnap.getChildren()) {
                String feeStageKey = sSnap.getKey();
                FeeViewModel model = new FeeViewModel();
                model.setFeeType(getResources().getString(R.string.transport_fee));
                StringBuilder paymentForParticularsNameString = new StringBuilder();
                StringBuilder paymentForParticularsAmountString = new StringBuilder();
                Long dueDate = transportFeeStagesSnap.child(feeStageKey).child("dueDate").getValue(Long.class);
                // The "Transport" prefix tells these stage names apart from the regular stages in
                // the "Payment For" text.
                String stageName = "Transport " + transportFeeStagesSnap.child(feeStageKey).child("name").getValue(String.class);
                HashMap<String, Integer> particularsMap = new HashMap<String, Integer>();
                particularsMap.put("Transport " + stoppageName, transportFare);
                int total = 0, amountPaid = 0, discount = 0, fine = 0;
                String goUrl, balanceDescription, amountType, amountString;
                Long paymentDate = null;
                paymentForParticularsNameString.append("Transport ").append(stoppageName).append("\n");
                paymentForParticularsAmountString.append(transportFare).append(" INR").append("\n");
                total = total + transportFare;
                goUrl = "";
                FeeStageModel feeStage = transportFeeStagesSnap.child(feeStageKey).getValue(FeeStageModel.class);
                discount = getDiscount(feeStageKey);
                // Same payment netting as for regular stages, keyed by the transport stage key in
                // the same byStage snapshot.
                for (DataSnapshot psSnap : snapStagePayments.child(feeStageKey).getChildren()) {
                    amountPaid = amountPaid + psSnap.child("amountPaid").getValue(Integer.class);
                    discount = psSnap.child("discount").getValue(Integer.class);
                    fine = psSnap.child("fine").getValue(Integer.class);
                    paymentDate = psSnap.child("date").getValue(Long.class);
                    String transactionKey = psSnap.getKey();
                    transactionModel = snapTransaction.child(transactionKey).getValue(TransactionModel.class);
                    particularsMap.put("Payment " + transactionModel.getReceiptNo(), -psSnap.child("amountPaid").getValue(Integer.class));
                    paymentForParticularsNameString.append("Payment ").append(transactionModel.getReceiptNo()).append("\n");
                    paymentForParticularsAmountString.append(-psSnap.child("amountPaid").getValue(Integer.class)).append(" INR").append("\n");
                    StringBuilder stageString = new StringBuilder();
                    DataSnapshot stageSnap = snapTransaction.child(transactionKey).child("paymentStages");
                    for (DataSnapshot ssSnap : stageSnap.getChildren()) {
                        stageString.append(ssSnap.getValue(String.class)).append(", ");
                    }
                    if (stageString.length() > 1) stageString = new StringBuilder(stageString.substring(0, stageString.length() - 2));
                    String particularsJson = "{";
                    DataSnapshot particularsSnap = snapTransaction.child(transactionKey).child("particulars");
                    for (DataSnapshot pSnaps : particularsSnap.getChildren()) {
                        particularsJson = particularsJson + "\"" + pSnaps.getKey() + "\":" + pSnaps.getValue(Long.class) + ",";
                    }
                    particularsJson = particularsJson.substring(0, particularsJson.length() - 1) + "}";
                    goUrl = "amountPaid=" + transactionModel.getAmountPaid() + "&name=" + student.getName() + "&fatherName=" + student.getFather().getName() + "&class=" + student.getCourseName() + " - " + student.getBatchName() + "&studentId=" + student.getId() + "&roll=" + student.getRoll() + "&recipt=" + transactionModel.getReceiptNo() + "&date=" + MyUtils.getFormattedDate(transactionModel.getDate()) + "&paymentFor=" + stageString + "&mode=" + transactionModel.getPaymentMode() + "&remarks=" + transactionModel.getComments() + "&particulars=" + particularsJson + "&client=android";
                    model.setReceiptNo("Receipt Number : " + transactionModel.getReceiptNo());
                }
                // For example, a fare of 800 with one payment of 800 and no discount or fine gives
                // 800 - 800 + 0 + 0 = 0, so the row shows "PAID 800".
                int balance = total - amountPaid + discount + fine;
                model.setParticularsMap(particularsMap);
                goUrl = "https://school-portal.example/admin/receipt/" + localDB.getCenter() + ".html?" + Uri.encode(goUrl);
                model.setReceiptUrl(goUrl);
                model.setBalance(balance);
                model.setStageKey(feeStageKey);
                model.setStageName(stageName);
                model.setUserID(firebaseUser.getUid());
                if (balance == 0) {
                    amountType = "PAID ";
                    amountString = String.valueOf(amountPaid);
                    balanceDescription = "for " + feeStage.getName() + "\non " + MyUtils.getFormattedDate(paymentDate);
                    model.setComplete(true);
                } else {
                    amountType = "PENDING ";
                    amountString = String.valueOf(balance);
                    balanceDescription = "for " + feeStage.getName() + "\nlast date " + MyUtils.getFormattedDate(feeStage.getDueDate());
                }
                model.setAmount(amountType + amountString);
                model.setDescription(balanceDescription);
                if (discount != 0) {
                    paymentForParticularsNameString.append("Discount").append("\n");
                    paymentForParticularsAmountString.append(discount).append(" INR").append("\n");
                }
                if (fine != 0) {
                    paymentForParticularsNameString.append("Fine").append("\n");
                    paymentForParticularsAmountString.append(fine).append(" INR").append("\n");
                }
                if (paymentForParticularsNameString.length() > 2) {
                    paymentForParticularsNameString = new StringBuilder(paymentForParticularsNameString.substring(0, paymentForParticularsNameString.length() - 1));
                }
                if (paymentForParticularsAmountString.length() > 2) {
                    paymentForParticularsAmountString = new StringBuilder(paymentForParticularsAmountString.substring(0, paymentForParticularsAmountString.length() - 1));
                }
                model.setDiscount(discount);
                model.setFine(fine);
                model.setParticularsNameString(paymentForParticularsNameString.toString());
                model.setParticularsAmountString(paymentForParticularsAmountString.toString());
                model.setReceiptUrl(goUrl);
                transactionList.add(model);
            }
        }
        // A new adapter replaces the previous one on every render, and the click listener below is
        // attached to that new adapter. The dialog is closed once the list is shown.
        mAdapter = new FeeAdapter(context, transactionList, true);
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        progressDialog.dismiss();

        mAdapter.setOnClickListener(new FeeAdapter.ClickListener() {
            @Override
            public void onItemClick(View v, FeeViewModel item, int position) {
                // Completed rows cannot be selected; a tap on one is only logged.
                if (item.getComplete() == true) {
                    MyUtils.logThis("cant select");
                } else {
                    // Toggles the row, then rebuilds all totals from the full current selection
                    // rather than adjusting them, so selecting and unselecting in any order gives
                    // the same sums.
                    mAdapter.toggleSelection(position);
                    ArrayList<Integer> selectedPositions = mAdapter.getSelectedItems();
                    double balance = 0;
                    HashMap<String, Integer> particularsMap = new HashMap<>();
                    selectedStageNames = new StringBuilder();
                    int discount = 0;
                    int fine = 0;
                    for (int i = 0; i < selectedPositions.size(); i++) {
                        FeeViewModel m = transactionList.get(selectedPositions.get(i));
                        selectedStageNames.append(m.getStageName()).append(" , ");
                        balance = balance + m.getBalance();
                        discount = discount + m.getDiscount();
                        fine = fine + m.getFine();
                        // Particulars with the same key add up across rows: two stages with
                        // Tuition 5000 give Tuition 10000, while each payment keeps its own
                        // "Payment" key with a negative value.
                        for (Map.Entry<String, Object> entry : m.getParticularsMap().entrySet()) {
                            String key = entry.getKey().toString();
                            // Map values are Objects here, so each one is parsed from its text
                            // form to an int before it is added.
                            int value = Integer.parseInt(entry.getValue().toString());
                            if (particularsMap.get(key) != null) {
                                particularsMap.put(key, particularsMap.get(key) + value);
                            } else {
                                particularsMap.put(key, value);
                            }
                        }
                    }
                    // The summed discount and fine are put under their own keys, and only when
                    // they are non-zero.
                    if (discount != 0) {
                        particularsMap.put("Discount", discount);
                    }
                    if (fine != 0) {
                        particularsMap.put("Fine", fine);
                    }
                    StringBuilder text = new StringBuilder();
                    // HashMap order is not fixed, so the particulars can be listed in any order.
                    for (Map.Entry<String, Integer> entry : particularsMap.entrySet()) {
                        text.append(entry.getKey() + " : " + entry.getValue() + "\n");
                    }
                    if (selectedStageNames.length() > 2)
                        selectedStageNames = new StringBuilder(selectedStageNames.substring(0, selectedStageNames.length() - 2));
                    if (text.length() > 2)
                        text = new StringBuilder(text.substring(0, text.length() - 1));
                    textViewParticulars.setText("Particulars :\n" + text);
                    // balance is a double, so a sum of 2000 is shown as "Total : 2000.0".
                    bottomSheetHeading.setText("Total : " + balance);
                    textViewPaymentFor.setText("Payment For : " + selectedStageNames);
                }
            }
        });
    }

    // Returns the student's discount for the stage as a negative amount.
    private int getDiscount(String stageKey) {
        // Null means the student has no discount category, so there is no discount.
        if (discountSnap == null) return 0;
        String name = discountSnap.child("name").getValue(String.class);
        String on = discountSnap.child("on").getValue(String.class);
        String type = discountSnap.child("type").getValue(String.class);
        DataSnapshot discountParticularsSnap = discountSnap.child("particulars");

        int discount = 0;
        // Amounts and percentages are matched against this stage's particulars in the regular fee
        // structure, by particular key.
        DataSnapshot stageSnap = feeStagesSnap.child(stageKey).child("particulars");
        // AMOUNT with on PARTICULAR adds the fixed amount of each matching particular, plus the
        // "ALL" amount once per stage. For example, stage Tuition 5000 and Exam 500 with discount
        // Tuition 300 and ALL 100 gives 300 + 100 = 400, returned as -400.
        if (type.equals("AMOUNT")) {
            if (on.equals("PARTICULAR")) {

                boolean oneTime = false;
                for (DataSnapshot sSnap : stageSnap.getChildren()) {
                    String particularKey = sSnap.getKey();
                    int particularAmount = sSnap.getValue(Integer.class);
                    for (DataSnapshot dSnap : discountParticularsSnap.getChildren()) {
                        if (dSnap.getKey().equals(particularKey)) {
                            discount += dSnap.getValue(Integer.class);
                        }
                        if (dSnap.getKey().equals("ALL") && oneTime == false) {
                            oneTime = true;
                            discount = discount + dSnap.getValue(Integer.class);
                        }
                    }
                }
            } else {
                // AMOUNT on anything other than PARTICULAR takes only the "ALL" amount, whatever
                // the stage's particulars are.
                for (DataSnapshot dSnap : discountParticularsSnap.getChildren()) {
                    if (dSnap.getKey().equals("ALL")) {
                        discount = discount + dSnap.getValue(Integer.class);
                    }
                }
            }
        } else {
            // Any type other than AMOUNT is treated as a percentage of each matching particular,
            // cut to an int after each addition. For example, Tuition 5000 at 10 and Exam 500 at 5
            // give 500 + 25 = 525, returned as -525.
            for (DataSnapshot sSnap : stageSnap.getChildren()) {
                String particularKey = sSnap.getKey();
                int particularAmount = sSnap.getValue(Integer.class);
                for (DataSnapshot dSnap : discountParticularsSnap.getChildren()) {
                    if (dSnap.getKey().equals(particularKey)) {
                        discount = (int) (discount + ((particularAmount * dSnap.getValue(float.class)) / 100));
                    }
                }
            }
        }
        // The negative sign lets renderUI simply add the discount into the balance.
        return -Math.round(discount);
    }

    /**
     * Delegates the chosen item to MyUtils.navigate and closes the drawer; returning true marks
     * the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        MyUtils.navigate(item.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Registering the listener makes Firebase call it with the current auth state, so the first
     * onStart triggers readUser, or the redirect to login.
     */
    @Override
    protected void onStart() {
        super.onStart();
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    /**
     * Removing the listener here pairs with adding it in onStart. The user listener stays
     * attached, and authFlag stops it from being added a second time on the next start.
     */
    @Override
    protected void onStop() {
        MyUtils.hideProgress(context, progressDialog);
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
        super.onStop();
    }

    /**
     * Closes any open dialog and pauses Glide image loads while the activity is not in front;
     * onResume resumes them.
     */
    @Override
    protected void onPause() {
        MyUtils.hideProgress(context, progressDialog);
        Glide.with(context).pauseRequests();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    /**
     * Detaches the two live listeners. Each is checked for null because it is only set once its
     * read has started, and the single-value reads detach themselves after firing.
     */
    @Override
    protected void onDestroy() {
        if (userRef != null && userListener != null) userRef.removeEventListener(userListener);
        if (stagePaymentsRef != null && stagePaymentsListener != null) stagePaymentsRef.removeEventListener(stagePaymentsListener);
        super.onDestroy();
    }

    /**
     * Back closes an open drawer first and leaves the activity only when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
