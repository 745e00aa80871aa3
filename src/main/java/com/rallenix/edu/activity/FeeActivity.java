/*
 * Shows a student's fee stages, regular and transport, with what is pending and what is paid, and
 * lets the user pick pending stages and record an online payment for them. On create, a chain of
 * one-shot Realtime Database reads runs in a fixed order: student profile, discount category,
 * course fee structure, transport fee structure, transport stoppage, then stage payments and
 * transactions. Each read starts the next from its callback, and the last one calls renderUI.
 * renderUI builds the FeeViewModel list and adapter from the shared snapshot fields. Tapping rows
 * fills the bottom sheet, and the pay button turns the selection into an initiated transaction
 * written under the signed-in user.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.FeeAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.FeeStageModel;
import com.rallenix.edu.model.FeeViewModel;
import com.rallenix.edu.model.StudentModel;
import com.rallenix.edu.model.TransactionModel;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class FeeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * The bottom-sheet text views are filled by the row click handler and reset in onResume.
     */
    private TextView bottomSheetHeading, textViewParticulars, textViewPaymentFor;
    private Button buttonPayNow;
    private BottomSheetBehavior bottomSheetBehavior;
    private Context context;
    private ProgressDialog progressDialog;
    private LocalDB localDB;
    private FirebaseUser firebaseUser;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseAuth firebaseAuth;
    private DrawerLayout drawer;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private FeeAdapter mAdapter;
    private TransactionModel transactionModel;
    /**
     * Rows in adapter order. The adapter reports selected positions as indexes into this list, so
     * it must be the same list the current adapter was built from.
     */
    private ArrayList<FeeViewModel> transactionList = new ArrayList<>();
    /**
     * Snapshots kept by the loading chain for renderUI and getDiscount. discountSnap stays null
     * when the student has no discount category.
     */
    private DataSnapshot snapPayments, feeStagesSnap, transportFeeStagesSnap, snapTransaction, discountSnap;
    /**
     * Names of the selected stages, rebuilt on each row tap and shown in the payment confirmation
     * message.
     */
    private StringBuilder selectedStageNames = new StringBuilder();
    private Boolean authFlag = false;
    private StudentModel student;
    private int paymentAmount = 0;
    /**
     * Push key of the transaction being initiated in the SPARADISE branch. It is used both inside
     * the maps and as the database child name.
     */
    private String transactionKey;
    private HashMap <String, Object> transactionByAllMap;
    private HashMap finalTransactionMap;
    private HashMap paymentJson;
    /**
     * Set only when the student has a transport stoppage. While it is null, renderUI adds no
     * transport rows.
     */
    private Integer transportFare;
    private String stoppageName;
    /**
     * Reference and listener of the one persistent payments subscription, kept so onDestroy can
     * detach it.
     */
    private DatabaseReference paymentsRef;
    private ValueEventListener paymentsListener;

    /**
     * The order matters: init creates the context, dialog and views that the later steps use, and
     * readStudent starts the asynchronous loading chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_fee_list);
        init();
        setupAuthStateListener();
        setupNavigationDrawer();
        setOnClickListeners();
        readStudent();
        MyUtils.internetStateListener(context);
    }

    /**
     * Binds views and shows the loading dialog, which stays up until renderUI, an empty-stage
     * result or onLoadFailed dismisses it.
     */
    private void init() {
        context = FeeActivity.this;
        localDB = new LocalDB(FeeActivity.this);
        // Marks payment data as seen in local storage, since this screen is where the user views
        // it.
        localDB.setNewDataSeen("payment");
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(true);
        // The dialog can be closed with back but not by tapping outside it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        bottomSheetHeading = findViewById(R.id.bottomSheetHeading);
        textViewPaymentFor = findViewById(R.id.textViewPaymentFor);
        textViewParticulars = findViewById(R.id.textViewParticulars);
        buttonPayNow = findViewById(R.id.buttonPayNow);
        CardView cardViewStudentDetails = findViewById(R.id.cardViewStudentDetails);
        // The student details and options cards are part of the shared layout but are hidden on
        // this screen.
        cardViewStudentDetails.setVisibility(View.GONE);
        CardView cardViewOptions = findViewById(R.id.cardViewOptions);
        cardViewOptions.setVisibility(View.GONE);
        // The bottom sheet holds the running total, stage names and particulars for the current
        // selection.
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomSheetLayout));
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(FeeActivity.this);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Wires the pay button and the bottom-sheet heading. Both handlers read state that renderUI
     * and the row click handler fill in.
     */
    private void setOnClickListeners() {
        buttonPayNow.setOnClickListener(view -> {
            // Before renderUI has built the adapter, there is nothing to select, so a tap does
            // nothing.
            if (mAdapter == null) {
                return;
            }
            paymentJson = new HashMap<>();
            // Only the SPARADISE and NOORUL centers build an online payment. Any other center gets
            // a toast.
            if (localDB.getDefaultStudentCenter().equals("SPARADISE")) {
                Integer discountAmount = 0;
                transactionModel = new TransactionModel();
                // The selected items are positions in transactionList, boxed as Integer and cast
                // back in the loop below.
                ArrayList arrayList = mAdapter.getSelectedItems();
                if (arrayList.isEmpty()) {
                    Toast.makeText(context, "select at least 1 pending stage for payment", Toast.LENGTH_LONG).show();
                } else {
                    DatabaseReference dbRefNewTransaction = FirebaseDatabase.getInstance()
                            .getReferenceFromUrl(context.getString(R.string.database_url))
                            .child("center")
                            .child(localDB.getDefaultStudentCenter())
                            .child("transaction")
                            .child("initiated")
                            .child(firebaseUser.getUid());
                    // push() creates a unique key locally, with no network round trip. The same
                    // key names the initiated record and each per-stage entry inside it.
                    transactionKey = dbRefNewTransaction.push().getKey();
                    transactionModel.setPaymentMode("Online");
                    Long timestamp = System.currentTimeMillis();
                    transactionModel.setDate(timestamp);
                    String timeStampStr = timestamp.toString();
                    // Characters four to seven of the millisecond timestamp. For example,
                    // 1712345678901 gives "3456".
                    String receiptNo = timeStampStr.substring(4, 8);
                    transactionModel.setReceiptNo(receiptNo);
                    // A second reading of the current time, which is stored as the date of the
                    // per-stage and summary records.
                    Date currentCalendarDate = new GregorianCalendar().getTime();
                    Long currentCalendarDateTimeStamp = currentCalendarDate.getTime();
                    int amountToPay = 0;
                    int totalDiscountAmount = 0;
                    HashMap <String, Object> particularsMap = new HashMap <>();
                    HashMap <String, Object> stageMap = new HashMap <>();
                    HashMap <String, Object> transactionMap = new HashMap <>();
                    // Merges every selected stage into one transaction: it sums the balances and
                    // discounts, gathers stage names, adds up particulars by name and builds one
                    // per-stage record each.
                    for (int i = 0; i < arrayList.size(); i++) {
                        FeeViewModel fe = transactionList.get((Integer) arrayList.get(i));
                        MyUtils.logThis("paying for stage = " + fe.getStageName());
                        // The balance from renderUI already includes the stage's negative discount
                        // and its fine, so this sum is the net amount due.
                        amountToPay += fe.getBalance();
                        // getDiscount returns zero or a negative amount, so totalDiscountAmount is
                        // zero or negative too.
                        discountAmount = getDiscount(fe.getStageKey());
                        totalDiscountAmount += discountAmount;
                        stageMap.put(
                                fe.getStageKey(),
                                fe.getStageName()
                        );
                        // The iteration and removal run on a copy, so the row's own particulars
                        // map keeps its entries if the payment is built again.
                        Iterator it = new HashMap(fe.getParticularsMap()).entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry pair = (Map.Entry) it.next();
                            String particular = pair.getKey().toString();
                            int amount = Integer.parseInt(pair.getValue().toString());
                            // Amounts with the same particular name are added together across
                            // stages. For example, Tuition 500 in two stages becomes Tuition 1000.
                            if (particularsMap.get(particular) != null) {
                                particularsMap.put(particular, Integer.parseInt(particularsMap.get(particular).toString()) + amount);
                            } else {
                                particularsMap.put(particular, amount);
                            }
                            it.remove(); // avoids a ConcurrentModificationException
                        }
                        // The per-stage payment record, nested as stageKey, then transactionKey,
                        // then this map inside byStage.
                        HashMap <String, Object> map = new HashMap <>();
                        map.put("amountPaid", fe.getBalance());
                        map.put("date", currentCalendarDateTimeStamp);
                        map.put("discount", discountAmount);
                        map.put("fine", 0);
                        HashMap <String, Object> map2 = new HashMap <>();
                        map2.put(transactionKey, map);
                        transactionMap.put(fe.getStageKey(), map2);
                        // The same per-stage record, keyed by a slash path of student key, stage
                        // key and transaction key.
                        paymentJson.put("byStage/" + student.key + "/" + fe.getStageKey() + "/" + transactionKey, map);
                    }
                    // The summary record for the whole transaction, stored under byAll next to the
                    // per-stage records.
                    transactionByAllMap = new HashMap <>();
                    transactionByAllMap.put("amountPaid", amountToPay);
                    transactionByAllMap.put("forStudent", localDB.getDefaultStudent());
                    transactionByAllMap.put("comments", "");
                    transactionByAllMap.put("createdBy", firebaseUser.getUid());
                    transactionByAllMap.put("date", currentCalendarDateTimeStamp);
                    String timestampStr = currentCalendarDateTimeStamp.toString();
                    // The last eight digits of the timestamp string. For example, 1712345678901
                    // gives "45678901".
                    String receiptNoFin = timestampStr.substring(timestampStr.length() - 8);
                    transactionByAllMap.put("receiptNo", receiptNoFin);
                    transactionByAllMap.put("discount", totalDiscountAmount);
                    transactionByAllMap.put("fine", 0);
                    // A non-zero total discount is listed as its own negative particular, next to
                    // the fee items.
                    if (totalDiscountAmount != 0) {
                        particularsMap.put("Discount", totalDiscountAmount);
                    }
                    transactionByAllMap.put("particulars", particularsMap);
                    transactionByAllMap.put("paymentMode", "Online");
                    transactionByAllMap.put("paymentStages", stageMap);
                    // The whole initiated record: byAll holds the summary and byStage holds the
                    // per-stage maps, written in one setValue.
                    HashMap <String, Object> fullTransactionMap = new HashMap <>();
                    fullTransactionMap.put("byAll", transactionByAllMap);
                    fullTransactionMap.put("byStage", transactionMap);
                    transactionModel.setAmountPaid(amountToPay);
                    AlertDialog.Builder alertDialogBuilder;
                    alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
                    alertDialogBuilder.setTitle("Confirm Payment")
                            .setMessage("are you sure you want to pay " + amountToPay + " INR for " + selectedStageNames)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Nothing is written until the user confirms. A cancel leaves
                                    // the pushed key unused, because push() only generated it
                                    // locally.
                                    progressDialog.show();
                                    DatabaseReference dbRef = FirebaseDatabase.getInstance()
                                            .getReferenceFromUrl(context.getString(R.string.database_url))
                                            .child("center")
                                            .child(localDB.getDefaultStudentCenter())
                                            .child("transaction")
                                            .child("initiated")
                                            .child(firebaseUser.getUid())
                                            .child(transactionKey);
                                    MyUtils.logThis("finalTransactionMap=" + fullTransactionMap.toString());
                                    // setValue replaces anything already at this key. On success
                                    // the dialog closes and nothing else happens here.
                                    dbRef.setValue(fullTransactionMap).addOnSuccessListener(new OnSuccessListener <Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            progressDialog.dismiss();
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            progressDialog.dismiss();
                                            Toast.makeText(context, context.getString(R.string.oops), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            } else if (localDB.getDefaultStudentCenter().equals("NOORUL")) {
                Integer discountAmount;
                transactionModel = new TransactionModel();
                ArrayList arrayList = mAdapter.getSelectedItems();
                if (arrayList.isEmpty()) {
                    Toast.makeText(context, "select at least 1 pending stage for payment", Toast.LENGTH_LONG).show();
                } else {
                    DatabaseReference dbRefNewTransaction = FirebaseDatabase.getInstance()
                            .getReferenceFromUrl(context.getString(R.string.database_url))
                            .child("center")
                            .child(localDB.getDefaultStudentCenter())
                            .child("transaction")
                            .child("initiated")
                            .child(firebaseUser.getUid());
                    String paymentKey = dbRefNewTransaction.push().getKey();
                    transactionModel.setPaymentMode("Online");
                    Long timestamp = System.currentTimeMillis();
                    transactionModel.setDate(timestamp);
                    String timeStampStr = timestamp.toString();
                    String receiptNo = timeStampStr.substring(4, 8);
                    transactionModel.setReceiptNo(receiptNo);
                    Date currentCalendarDate = new GregorianCalendar().getTime();
                    Long currentCalendarDateTimeStamp = currentCalendarDate.getTime();
                    int amountToPay = 0;
                    int totalDiscountAmount = 0;
                    HashMap <String, Object> particularsMap = new HashMap <>();
                    HashMap <String, Object> stageMap = new HashMap <>();
                    HashMap <String, Object> transactionMap = new HashMap <>();
                    for (int i = 0; i < arrayList.size(); i++) {
                        FeeViewModel fe = transactionList.get((Integer) arrayList.get(i));
                        MyUtils.logThis("paying for stage = " + fe.getStageName());
                        amountToPay += fe.getBalance();
                        discountAmount = getDiscount(fe.getStageKey());
                        totalDiscountAmount += discountAmount;
                        stageMap.put(
                                fe.getStageKey(),
                                fe.getStageName()
                        );
                        Iterator it = new HashMap(fe.getParticularsMap()).entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry pair = (Map.Entry) it.next();
                            String particular = pair.getKey().toString();
                            int amount = Integer.parseInt(pair.getValue().toString());
                            if (particularsMap.get(particular) != null) {
                                particularsMap.put(particular, Integer.parseInt(particularsMap.get(particular).toString()) + amount);
                            } else {
                                particularsMap.put(particular, amount);
                            }
                            it.remove(); // avoids a ConcurrentModificationException
                        }
                        HashMap <String, Object> map = new HashMap <>();
                        map.put("amountPaid", fe.getBalance());
                        map.put("date", currentCalendarDateTimeStamp);
                        map.put("discount", discountAmount);
                        map.put("fine", 0);
                        HashMap <String, Object> map2 = new HashMap <>();
                        map2.put(paymentKey, map);
                        transactionMap.put(fe.getStageKey(), map2);
                    }
                    transactionByAllMap = new HashMap <>();
                    transactionByAllMap.put("amountPaid", amountToPay);
                    transactionByAllMap.put("forStudent", localDB.getDefaultStudent());
                    transactionByAllMap.put("comments", "");
                    transactionByAllMap.put("createdBy", firebaseUser.getUid());
                    transactionByAllMap.put("date", currentCalendarDateTimeStamp);
                    String timestampStr = currentCalendarDateTimeStamp.toString();
                    String receiptNoFin = timestampStr.substring(timestampStr.length() - 8);
                    transactionByAllMap.put("receiptNo", receiptNoFin);
                    transactionByAllMap.put("discount", totalDiscountAmount);
                    transactionByAllMap.put("fine", 0);
                    if (totalDiscountAmount != 0) {
                        particularsMap.put("Discount", totalDiscountAmount);
                    }
                    transactionByAllMap.put("particulars", particularsMap);
                    transactionByAllMap.put("paymentMode", "Online");
                    transactionByAllMap.put("paymentStages", stageMap);
                    finalTransactionMap = new HashMap <>();
                    finalTransactionMap.put("byAll", transactionByAllMap);
                    finalTransactionMap.put("byStage", transactionMap);
                    transactionModel.setAmountPaid(amountToPay);
                    AlertDialog.Builder alertDialogBuilder;
                    alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
                    // A final copy of the total, so the anonymous listeners below can capture it.
                    int finalAmountToPay = amountToPay;
                    alertDialogBuilder.setTitle("Confirm Payment")
                            .setMessage("are you sure you want to pay " + amountToPay + " INR for " + selectedStageNames)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog.show();
                                    DatabaseReference dbRef = FirebaseDatabase.getInstance()
                                            .getReferenceFromUrl(context.getString(R.string.database_url))
                                            .child("center")
                                            .child(localDB.getDefaultStudentCenter())
                                            .child("transaction")
                                            .child("initiated")
                                            .child(firebaseUser.getUid())
                                            .child(paymentKey);
                                    MyUtils.logThis("finalTransactionMap=" + finalTransactionMap.toString());
                                    // Once the initiated record is stored, the payment request
                                    // strings are built from the same key, the student key and the
                                    // amount.
                                    dbRef.setValue(finalTransactionMap).addOnSuccessListener(new OnSuccessListener <Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            Intent intent = new Intent(context, ProcessPayment.class);
                                            try {
                                                // The request with readable field values. Mandatory
                                                // fields are the key, the student key and the
                                                // amount, joined by "|".
                                                String plainText1 = "https://eazypay.icicibank.com/EazyPG?merchantid=MERCHANT_ID&mandatory%20fields="+ paymentKey +"|" + student.key + "|" + finalAmountToPay + "&optional%20fields=&returnurl=http://school.example&Reference%20No=" + paymentKey +"&submerchantid=1234&transaction%20amount="+ finalAmountToPay +"&paymode=9";

                                                // Each field value goes through encryptFile and then
                                                // Uri.encode. Base64 output can contain '+', '/' and
                                                // '=', which would otherwise break the query string.
                                                String plainText = "https://eazypay.icicibank.com/EazyPG?merchantid=MERCHANT_ID&mandatory%20fields="+Uri.encode(encryptFile(paymentKey +"|" + student.key + "|" + finalAmountToPay))+"&optional%20fields=&returnurl="+Uri.encode(encryptFile("http://school.example"))+"&Reference%20No="+ Uri.encode(encryptFile(paymentKey)) +"&submerchantid="+ Uri.encode(encryptFile(student.key)) +"&transaction%20amount="+ Uri.encode(encryptFile(finalAmountToPay+"")) +"&paymode="+ Uri.encode(encryptFile("9"));
                                                MyUtils.logThis(plainText1);
                                                MyUtils.logThis(plainText);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            progressDialog.dismiss();
                                            Toast.makeText(context, context.getString(R.string.oops), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            } else {
                Toast.makeText(context, "online payment unavailable for this institute", Toast.LENGTH_LONG).show();
            }
        });
        // Tapping the heading toggles the sheet between expanded and collapsed. Any state other
        // than expanded, including half-open, expands it.
        bottomSheetHeading.setOnClickListener((View.OnClickListener) view -> {
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    /**
     * The first step of the loading chain. The course stored in the profile is what
     * readFeeStructure uses later.
     */
    private void readStudent() {
        DatabaseReference dbRefStudent = FirebaseDatabase.getInstance().getReferenceFromUrl(this.getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("student")
                .child("profile")
                .child(localDB.getDefaultStudent());
        // keepSynced keeps this path cached locally, so single-value reads can be answered
        // offline.
        dbRefStudent.keepSynced(true);
        dbRefStudent.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                student = snapshot.getValue(StudentModel.class);
                // The key is not part of the stored value, so it is copied from the snapshot. The
                // payment code uses it as the student identifier.
                student.key = snapshot.getKey();
                readDiscount();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                onLoadFailed(error);
            }
        });
    }

    /**
     * discountStudents maps the student to a discount category key. With no key, discountSnap
     * stays null and every getDiscount call returns zero.
     */
    private void readDiscount() {
        DatabaseReference dbRef = FirebaseDatabase.getInstance().getReferenceFromUrl(this.getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("discountStudents")
                .child(localDB.getDefaultStudent());
        dbRef.keepSynced(true);
        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String discountKey = snapshot.getValue(String.class);
                if (discountKey == null) {
                    readFeeStructure();
                } else {
                    DatabaseReference dbRef = FirebaseDatabase.getInstance().getReferenceFromUrl(FeeActivity.this.getString(R.string.database_url))
                            .child("center")
                            .child(localDB.getDefaultStudentCenter())
                            .child("discountCategory")
                            .child(discountKey);
                    dbRef.keepSynced(true);
                    dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // The whole category node is kept. getDiscount reads its name, on,
                            // type and particulars children.
                            discountSnap = snapshot;
                            readFeeStructure();
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            onLoadFailed(error);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                onLoadFailed(error);
            }
        });

    }

    /**
     * The course's fee node holds the key of a fee structure, whose stages are then read.
     */
    private void readFeeStructure() {
        DatabaseReference dbRefFeeStage = FirebaseDatabase.getInstance().getReferenceFromUrl(this.getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("course")
                .child("details")
                .child(student.getCourse())
                .child("fee");
        dbRefFeeStage.keepSynced(true);
        dbRefFeeStage.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String key = snapshot.getValue(String.class);
                FirebaseDatabase ref = FirebaseDatabase.getInstance();
                ref.getReferenceFromUrl(FeeActivity.this.getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("feeStructure").child(key).child("stages")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                // With no stages there are no rows to show, so the chain stops
                                // here and the dialog is hidden.
                                if (snapshot.exists()) {
                                    feeStagesSnap = snapshot;
                                    readTransportFeeStructure();
                                } else {
                                    Toast.makeText(context, FeeActivity.this.getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                                    MyUtils.hideProgress(context, progressDialog);
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                                MyUtils.hideProgress(context, progressDialog);
                            }
                        });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                onLoadFailed(error);
            }
        });
    }

    /**
     * Transport stages are shared by the whole center. If the node has no stages child, the
     * snapshot is empty and the transport loop adds no rows.
     */
    private void readTransportFeeStructure() {
        DatabaseReference dbRefTransportFee = FirebaseDatabase.getInstance().getReferenceFromUrl(this.getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("transport")
                .child("feeStructure");
        dbRefTransportFee.keepSynced(true);
        dbRefTransportFee.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                transportFeeStagesSnap = snapshot.child("stages");
                readTransportFee();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                onLoadFailed(error);
            }
        });
    }

    /**
     * The student's transport attendee entry names a stoppage. With no stoppage, transportFare
     * stays null and transport rows are skipped.
     */
    private void readTransportFee() {
        DatabaseReference dbRef = FirebaseDatabase.getInstance().getReferenceFromUrl(this.getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("transport")
                .child("attendees")
                .child(localDB.getDefaultStudent());
        dbRef.keepSynced(true);
        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String stoppageKey = snapshot.child("stoppage").getValue(String.class);
                if (stoppageKey == null) {
                    readStudentPayments();
                } else {
                    DatabaseReference dbRefStoppage = FirebaseDatabase.getInstance().getReferenceFromUrl(FeeActivity.this.getString(R.string.database_url))
                            .child("center")
                            .child(localDB.getDefaultStudentCenter()).child("transport")
                            .child("stoppage").child(stoppageKey);
                    dbRefStoppage.keepSynced(true);
                    dbRefStoppage.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // The fare of the stoppage is charged for every transport stage in
                            // renderUI.
                            transportFare = snapshot.child("fare").getValue(Integer.class);
                            stoppageName = snapshot.child("name").getValue(String.class);
                            readStudentPayments();
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            onLoadFailed(error);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                onLoadFailed(error);
            }
        });
    }

    /**
     * The last step of the chain, and the only persistent listener. Each change under the
     * student's byStage payments re-reads byStudent transactions and runs renderUI again, which
     * rebuilds the list and adapter.
     */
    private void readStudentPayments() {
        DatabaseReference dbRefPayments = FirebaseDatabase.getInstance().getReferenceFromUrl(this.getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("transaction")
                .child("byStage")
                .child(localDB.getDefaultStudent());
        dbRefPayments.keepSynced(true);
        // The reference is stored so onDestroy can remove the listener. Without that, it would
        // keep firing after the activity is gone.
        paymentsRef = dbRefPayments;
        paymentsListener = dbRefPayments.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                snapPayments = snapshot;
                DatabaseReference dbRefTransaction = FirebaseDatabase.getInstance()
                        .getReferenceFromUrl(FeeActivity.this.getString(R.string.database_url))
                        .child("center")
                        .child(localDB.getDefaultStudentCenter())
                        .child("transaction")
                        .child("byStudent").child(localDB.getDefaultStudent());
                dbRefTransaction.keepSynced(true);
                dbRefTransaction.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Transactions keyed by the same push keys as the per-stage payments.
                        // renderUI looks each payment up here for its receipt data.
                        snapTransaction = snapshot;
                        renderUI();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        onLoadFailed(error);
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                onLoadFailed(error);
            }
        });
    }

    /**
     * Shared error path for the loading chain. It closes the dialog and shows the database error
     * message, and no further step runs.
     */
    private void onLoadFailed(DatabaseError error) {
        progressDialog.dismiss();
        Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds one row per regular fee stage, and one per transport stage when a fare exists. For
     * each row it works out the particulars, the payments, the discount, the fine, the balance and
     * a receipt link, then replaces the adapter. Because the payments listener is persistent, this
     * can run many times.
     */
    private void renderUI() {
        // A fresh list is made each time. The new adapter built at the end uses it, so older
        // selection positions do not carry over.
        transactionList = new ArrayList<>();
        for (DataSnapshot stage : feeStagesSnap.getChildren()) {
            String url = "";
            int totalAmountPaid = 0, fine = 0, discount = 0;
            String stageKey = stage.getKey();
            FeeViewModel feeViewModel = new FeeViewModel();
            feeViewModel.setFeeType(getResources().getString(R.string.regular_fee));
            StringBuilder particularsNameStringBuilder = new StringBuilder();
            StringBuilder particularsAmountStringBuilder = new StringBuilder();
            int totalAmount = 0;
            // Particular name to amount. Payments are added below as negative entries, and the pay
            // button later merges these maps.
            HashMap particularsHashMap = new HashMap();
            for (
                    DataSnapshot particular : stage.child("particulars").getChildren()) {
                String key = particular.getKey();
                // The value is unboxed to int, so every particular under a stage needs a numeric
                // value.
                int amount = particular.getValue(Integer.class);
                particularsHashMap.put(key, amount);
                particularsNameStringBuilder.append(key);
                particularsNameStringBuilder.append("\n");
                particularsAmountStringBuilder.append(amount);
                particularsAmountStringBuilder.append(" INR\n");
                totalAmount += amount;
            }
            String stageName = feeStagesSnap.child(stageKey).child("name").getValue(String.class);
            FeeStageModel sm = feeStagesSnap.child(stageKey).getValue(FeeStageModel.class);

            // This starts as the category's discount for the stage. If the stage has payments, the
            // loop replaces it with the discount stored on the last payment it visits.
            discount = getDiscount(stageKey);

            Long paymentTimeStamp = null;
            String particularPayKey;
            // The stage's payments, keyed by transaction key. Each one is subtracted from the
            // total and listed as a "Payment <receipt>" line.
            for (DataSnapshot payment : snapPayments.child(stageKey).getChildren()) {
                int amountPaid = payment.child("amountPaid").getValue(Integer.class);
                totalAmountPaid += amountPaid;
                discount = payment.child("discount").getValue(Integer.class);
                fine = payment.child("fine").getValue(Integer.class);
                paymentTimeStamp = payment.child("date").getValue(Long.class);
                particularPayKey = payment.getKey();
                MyUtils.logThis("snapTransaction=" + snapTransaction.toString());
                // The matching transaction in byStudent supplies the receipt number, date, mode,
                // comments, stage names and particulars.
                TransactionModel transaction = snapTransaction.child(particularPayKey).getValue(TransactionModel.class);
                particularsHashMap.put("Payment " + transaction.getReceiptNo(), -amountPaid);
                particularsNameStringBuilder.append("Payment " + transaction.getReceiptNo());
                particularsNameStringBuilder.append("\n");
                particularsAmountStringBuilder.append(-amountPaid);
                particularsAmountStringBuilder.append(" INR\n");

                StringBuilder paymentStageNames = new StringBuilder();
                for (DataSnapshot paymentStage : snapTransaction.child(particularPayKey).child("paymentStages").getChildren()) {
                    String particular = paymentStage.getValue(String.class);
                    paymentStageNames.append(particular);
                    paymentStageNames.append(", ");
                }
                // Drops the trailing ", " from the joined stage names.
                if (paymentStageNames.length() > 1) {
                    paymentStageNames = new StringBuilder(paymentStageNames.substring(0, paymentStageNames.length() - 2));
                }
                // particulars of the transaction as a JSON object for the receipt page
                String particularsStr = "{";
                for (DataSnapshot particular : snapTransaction.child(particularPayKey).child("particulars").getChildren()) {
                    String key = particular.getKey();
                    particularsStr += "\"" + key + "\":" + particular.getValue(Long.class) + ",";
                }
                // Replaces the trailing comma with a closing brace. For example, Tuition 500 and
                // Lab 200 give {"Tuition":500,"Lab":200}.
                particularsStr = particularsStr.substring(0, particularsStr.length() - 1);
                particularsStr += "}";
                MyUtils.logThis("payment date = " + MyUtils.getFormattedDate(transaction.getDate()) + " , " + transaction.getDate());
                // Query fields for the receipt page. Each payment overwrites url, so the stage's
                // link describes the last payment visited.
                url = "amountPaid" + "=" + transaction.getAmountPaid() + "&" +
                        "name" + "=" + student.getName() + "&" +
                        "fatherName" + "=" + student.getFather().getName() + "&" +
                        "class" + "=" + student.getCourseName() + " - " + student.getBatchName() + "&" +
                        "studentId" + "=" + student.getId() + "&" +
                        "roll" + "=" + student.getRoll() + "&" +
                        "recipt" + "=" + transaction.getReceiptNo() + "&" +
                        "date" + "=" + MyUtils.getFormattedDate(transaction.getDate()) + "&" +
                        "paymentFor" + "=" + paymentStageNames + "&" +
                        "mode" + "=" + transaction.getPaymentMode() + "&" +
                        "remarks" + "=" + transaction.getComments() + "&" +
                        "particulars" + "=" + particularsStr + "&" +
                        "client" + "=" + "android";
                // Likewise, the last payment visited sets the receipt number shown on the row.
                feeViewModel.setReceiptNo("Receipt Number" + " : " + transaction.getReceiptNo());
            }
            // Discount is zero or negative, and fine is added. For example, a total of 1200, 700
            // paid and a discount of -100 give 1200 - 700 - 100 + 0 = 400 pending.
            int balance = (totalAmount - totalAmountPaid) + discount + fine;
            feeViewModel.setParticularsMap(particularsHashMap);
            // The whole query string is encoded as one value, so its '&' and '=' characters are
            // escaped. The page is chosen by the center name from local storage.
            url = "https://receipts.example/admin/receipt/" + localDB.getCenter() + ".html?" + Uri.encode(url);
            feeViewModel.setReceiptUrl(url);
            feeViewModel.setBalance(balance);
            feeViewModel.setStageKey(stageKey);
            feeViewModel.setStageName(stageName);
            feeViewModel.setUserID(firebaseUser.getUid());
            // A stage counts as paid only when the balance is zero and it has some fee. A stage
            // with no particulars shows as pending 0 and can still be selected.
            if (balance == 0 && totalAmount != 0) {
                feeViewModel.setAmount("PAID " + totalAmountPaid);
                // paymentTimeStamp is the date of the last payment visited in the loop.
                feeViewModel.setDescription("for " + sm.getName() + "\n" +
                        "on " + MyUtils.getFormattedDate(paymentTimeStamp));
                feeViewModel.setComplete(true);
            } else {
                feeViewModel.setAmount("PENDING " + balance);
                feeViewModel.setDescription("for " + sm.getName() + "\n" +
                        "last date " + MyUtils.getFormattedDate(sm.getDueDate()));
            }
            // The discount and fine lines are added only to the display strings. They are not
            // added to particularsHashMap.
            if (discount != 0) {
                particularsNameStringBuilder.append("Discount");
                particularsNameStringBuilder.append("\n");
                particularsAmountStringBuilder.append(discount);
                particularsAmountStringBuilder.append(" INR\n");
            }
            if (fine != 0) {
                particularsNameStringBuilder.append("Fine");
                particularsNameStringBuilder.append("\n");
                particularsAmountStringBuilder.append(fine);
                particularsAmountStringBuilder.append(" INR\n");
            }
            // Removes the trailing newline, so the last line has no blank line after it.
            if (particularsNameStringBuilder.length() > 2) {
                particularsNameStringBuilder = new StringBuilder(particularsNameStringBuilder.substring(0, particularsNameStringBuilder.length() - 1));
            }
            if (particularsAmountStringBuilder.length() > 2) {
                particularsAmountStringBuilder = new StringBuilder(particularsAmountStringBuilder.substring(0, particularsAmountStringBuilder.length() - 1));
            }


            feeViewModel.setDiscount(discount);
            feeViewModel.setFine(fine);
            feeViewModel.setParticularsNameString(particularsNameStringBuilder.toString());
            feeViewModel.setParticularsAmountString(particularsAmountStringBuilder.toString());
            feeViewModel.setReceiptUrl(url);
            transactionList.add(feeViewModel);
        }
        // Transport rows exist only if the stoppage read set a fare. Every transport stage then
        // costs that same fare.
        if (transportFare != null) {
            for (DataSnapshot stage : transportFeeStagesSnap.getChildren()) {
                int totalAmountPaid = 0, fine = 0, discount = 0;
                String stageKey = stage.getKey();
                FeeViewModel feeViewModel2 = new FeeViewModel();
                feeViewModel2.setFeeType(getResources().getString(R.string.transport_fee));
                Long transportDueDate = transportFeeStagesSnap.child(stageKey).child("dueDate").getValue(Long.class);
                StringBuilder particularsNameStringBuilder = new StringBuilder();
                StringBuilder particularsAmountStringBuilder = new StringBuilder();
                int totalAmount = 0;
                String stageName = "Transport " + transportFeeStagesSnap.child(stageKey).child("name").getValue(String.class);
                HashMap particularsHashMap = new HashMap();
                // The only charge line for a transport stage, named after the student's stoppage.
                particularsHashMap.put("Transport " + stoppageName, transportFare);
                particularsNameStringBuilder.append("Transport ");
                particularsNameStringBuilder.append(stoppageName);
                particularsNameStringBuilder.append("\n");
                particularsAmountStringBuilder.append(transportFare);
                particularsAmountStringBuilder.append(" INR\n");
                totalAmount += transportFare;


                FeeStageModel sm = transportFeeStagesSnap.child(stageKey).getValue(FeeStageModel.class);

                // getDiscount reads particulars from the regular feeStagesSnap under this key.
                // PARTICULAR and percentage discounts find entries only if a regular stage uses
                // the same key, while an ALL amount discount applies either way.
                discount = getDiscount(stageKey);

                Long paymentTimeStamp = null;
                String particularPayKey;
                String url = "";
                // Transport payments are read from the same byStage snapshot as regular ones,
                // keyed by the transport stage key.
                for (DataSnapshot payment : snapPayments.child(stageKey).getChildren()) {
                    int amountPaid = payment.child("amountPaid").getValue(Integer.class);
                    totalAmountPaid += amountPaid;
                    discount = payment.child("discount").getValue(Integer.class);
                    fine = payment.child("fine").getValue(Integer.class);
                    paymentTimeStamp = payment.child("date").getValue(Long.class);
                    particularPayKey = payment.getKey();
                    TransactionModel transaction = snapTransaction.child(particularPayKey).getValue(TransactionModel.class);
                    particularsHashMap.put("Payment " + transaction.getReceiptNo(), -amountPaid);
                    particularsNameStringBuilder.append("Payment " + transaction.getReceiptNo());
                    particularsNameStringBuilder.append("\n");
                    particularsAmountStringBuilder.append(-amountPaid);
                    particularsAmountStringBuilder.append(" INR\n");

                    StringBuilder paymentStageNames = new StringBuilder();
                    for (DataSnapshot paymentStage : snapTransaction.child(particularPayKey).child("paymentStages").getChildren()) {
                        String particular = paymentStage.getValue(String.class);
                        paymentStageNames.append(particular);
                        paymentStageNames.append(", ");
                    }
                    if (paymentStageNames.length() > 1) {
                        paymentStageNames = new StringBuilder(paymentStageNames.substring(0, paymentStageNames.length() - 2));
                    }
                    String particularsStr = "{";
                    for (DataSnapshot particular : snapTransaction.child(particularPayKey).child("particulars").getChildren()) {
                        String key = particular.getKey();
                        particularsStr += "\"" + key + "\":" + particular.getValue(Long.class) + ",";
                    }
                    particularsStr = particularsStr.substring(0, particularsStr.length() - 1);
                    particularsStr += "}";
                    url = "amountPaid" + "=" + transaction.getAmountPaid() + "&" +
                            "name" + "=" + student.getName() + "&" +
                            "fatherName" + "=" + student.getFather().getName()  + "&" +
                            "class" + "=" + student.getCourseName() + " - " + student.getBatchName()  + "&" +
                            "studentId" + "=" + student.getId()  + "&" +
                            "roll" + "=" + student.getRoll()  + "&" +
                            "recipt" + "=" + transaction.getReceiptNo()  + "&" +
                            "date" + "=" + MyUtils.getFormattedDate(transaction.getDate())  + "&" +
                            "paymentFor" + "=" + paymentStageNames  + "&" +
                            "mode" + "=" + transaction.getPaymentMode()  + "&" +
                            "remarks" + "=" + transaction.getComments()  + "&" +
                            "particulars" + "=" + particularsStr  + "&" +
                            "client" + "=" + "android";
                    feeViewModel2.setReceiptNo("Receipt Number" + " : " + transaction.getReceiptNo());
                }
                // Same formula as regular stages: total minus paid, plus the negative discount and
                // the fine.
                int balance = (totalAmount - totalAmountPaid) + discount + fine;
                feeViewModel2.setParticularsMap(particularsHashMap);
                url = "https://receipts.example/admin/receipt/" + localDB.getCenter() + ".html?" + Uri.encode(url);
                feeViewModel2.setReceiptUrl(url);
                feeViewModel2.setBalance(balance);
                feeViewModel2.setStageKey(stageKey);
                feeViewModel2.setStageName(stageName);
                feeViewModel2.setUserID(firebaseUser.getUid());
                // Here a zero balance alone marks the transport stage as paid.
                if (balance == 0) {
                    feeViewModel2.setAmount("PAID " + totalAmountPaid);
                    feeViewModel2.setDescription("for " + sm.getName() + "\n" +
                            "on " + MyUtils.getFormattedDate(paymentTimeStamp));
                    feeViewModel2.setComplete(true);
                } else {
                    feeViewModel2.setAmount("PENDING " + balance);
                    feeViewModel2.setDescription("for " + sm.getName() + "\n" +
                            "last date " + MyUtils.getFormattedDate(sm.getDueDate()));
                }
                if (discount != 0) {
                    particularsNameStringBuilder.append("Discount");
                    particularsNameStringBuilder.append("\n");
                    particularsAmountStringBuilder.append(discount);
                    particularsAmountStringBuilder.append(" INR\n");
                }
                if (fine != 0) {
                    particularsNameStringBuilder.append("Fine");
                    particularsNameStringBuilder.append("\n");
                    particularsAmountStringBuilder.append(fine);
                    particularsAmountStringBuilder.append(" INR\n");
                }
                if (particularsNameStringBuilder.length() > 2) {
                    particularsNameStringBuilder = new StringBuilder(particularsNameStringBuilder.substring(0, particularsNameStringBuilder.length() - 1));
                }
                if (particularsAmountStringBuilder.length() > 2) {
                    particularsAmountStringBuilder = new StringBuilder(particularsAmountStringBuilder.substring(0, particularsAmountStringBuilder.length() - 1));
                }
                feeViewModel2.setDiscount(discount);
                feeViewModel2.setFine(fine);
                feeViewModel2.setParticularsNameString(particularsNameStringBuilder.toString());
                feeViewModel2.setParticularsAmountString(particularsAmountStringBuilder.toString());
                feeViewModel2.setReceiptUrl(url);

                transactionList.add(feeViewModel2);
            }
        }


        // Rebuilt on every render, so any earlier selection is lost. The selection logic and the
        // pay button both depend on this adapter.
        mAdapter = new FeeAdapter(context, transactionList, true);
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        progressDialog.dismiss();
        mAdapter.setOnClickListener(new FeeAdapter.ClickListener() {
            @Override
            public void onItemClick(View v, FeeViewModel fe, int position) {
                // Paid stages cannot be selected.
                if (fe.getComplete()) {
                    MyUtils.logThis("cant select");
                } else {
                    // After toggling, all totals are recomputed from scratch over the full current
                    // selection, not updated by the one tapped row.
                    mAdapter.toggleSelection(position);
                    ArrayList arrayList = mAdapter.getSelectedItems();
                    MyUtils.logThis(String.valueOf("getStageKey" + fe.getStageKey() + " , " + fe.getBalance() + " , getTransactionKey" + fe.getTransactionKey()));
                    // A double, so the sheet shows values like "Total : 1500.0".
                    double amountToPay = 0.0f;
                    int totalDiscount = 0;
                    int totalFine = 0;
                    HashMap particularsHashMap = new HashMap();
                    selectedStageNames = new StringBuilder();
                    for (int i = 0; i < arrayList.size(); i++) {
                        FeeViewModel feeViewModel2 = transactionList.get((Integer) arrayList.get(i));
                        selectedStageNames.append(feeViewModel2.getStageName()).append(" , ");
                        // Balances already include discount and fine. The discount and fine totals
                        // below only add display lines and are not subtracted again.
                        amountToPay += feeViewModel2.getBalance();
                        totalDiscount += feeViewModel2.getDiscount();
                        totalFine += feeViewModel2.getFine();
                        // This reads the row's map directly without removing entries, so the maps
                        // stay intact for the pay button.
                        Iterator it = feeViewModel2.getParticularsMap().entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry pair = (Map.Entry) it.next();
                            String particular = pair.getKey().toString();
                            int amount = Integer.parseInt(pair.getValue().toString());
                            if (particularsHashMap.get(particular) != null) {
                                // The cast assumes the stored values are Integers, which they are
                                // when this handler itself or renderUI put them there.
                                particularsHashMap.put(particular, (Integer) particularsHashMap.get(particular) + amount);
                            } else {
                                particularsHashMap.put(particular, amount);
                            }
                        }
                    }
                    // A single Discount or Fine entry replaces any merged value under the same
                    // name with the total over all selected rows.
                    if (totalDiscount != 0) {
                        particularsHashMap.put("Discount", totalDiscount);
                    }
                    if (totalFine != 0) {
                        particularsHashMap.put("Fine", totalFine);
                    }
                    StringBuilder particularsStringBuilder = new StringBuilder();
                    Iterator it = particularsHashMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        particularsStringBuilder.append(pair.getKey() + " : " + pair.getValue() + "\n");
                    }
                    // Cuts the last two characters of the trailing " , ". For example, "Term 1 ,
                    // Term 2 , " becomes "Term 1 , Term 2 " with a trailing space.
                    if (selectedStageNames.length() > 2) {
                        selectedStageNames = new StringBuilder(selectedStageNames.substring(0, selectedStageNames.length() - 2));
                    }
                    if (particularsStringBuilder.length() > 2) {
                        particularsStringBuilder = new StringBuilder(particularsStringBuilder.substring(0, particularsStringBuilder.length() - 1));
                    }
                    textViewParticulars.setText(String.valueOf("Particulars :\n" + particularsStringBuilder));
                    bottomSheetHeading.setText(String.valueOf("Total : " + amountToPay));
                    textViewPaymentFor.setText(String.valueOf("Payment For : " + selectedStageNames));
                }
            }
        });
    }

    /**
     * Works out the category discount for one stage and returns it as zero or a negative whole
     * number. The type "AMOUNT" adds fixed sums; any other type is treated as a percentage of
     * matching particulars. The name and value locals are read but do not affect the result.
     */
    private int getDiscount(String stageKey) {
        if (discountSnap == null) {
            return 0;
        } else {
            String discountName = discountSnap.child("name").getValue(String.class);
            String discountOnType = discountSnap.child("on").getValue(String.class);
            String discountValueType = discountSnap.child("type").getValue(String.class);
            DataSnapshot discountParticulars = discountSnap.child("particulars");
            DataSnapshot feeStageParticulars = feeStagesSnap.child(stageKey).child("particulars");
            int discountAmount = 0;
            // For an AMOUNT discount on PARTICULAR, each stage particular adds the discount entry
            // with the same name, and an ALL entry is added once. For example, Tuition 1000 and
            // Lab 200 with discounts Tuition 100 and ALL 50 give 150, returned as -150.
            if (discountValueType.equals("AMOUNT")) {
                if (discountOnType.equals("PARTICULAR")) {
                    // an "ALL" entry is counted only once per stage
                    boolean allApplied = false;
                    for (DataSnapshot particular : feeStageParticulars.getChildren()) {
                        String key = particular.getKey();
                        int value = particular.getValue(Integer.class);
                        for (DataSnapshot discountParticular : discountParticulars.getChildren()) {
                            if (discountParticular.getKey().equals(key)) {
                                discountAmount += discountParticular.getValue(Integer.class);
                            }
                            // This check sits inside the stage-particulars loop, so a stage with
                            // no particulars gets no ALL discount in this mode.
                            if ((discountParticular.getKey().equals("ALL")) && !allApplied) {
                                discountAmount += discountParticular.getValue(Integer.class);
                                allApplied = true;
                            }
                        }
                    }
                } else {
                    // For an AMOUNT discount not on PARTICULAR, only the ALL entry counts, and it
                    // does not depend on the stage's particulars.
                    for (DataSnapshot discountParticular : discountParticulars.getChildren()) {
                        if (discountParticular.getKey().equals("ALL")) {
                            discountAmount += discountParticular.getValue(Integer.class);
                        }
                    }
                }
            } else {
                // percentage discount applied per matching particular
                for (DataSnapshot particular : feeStageParticulars.getChildren()) {
                    String key = particular.getKey();
                    int value = particular.getValue(Integer.class);
                    for (DataSnapshot discountParticular : discountParticulars.getChildren()) {
                        if (discountParticular.getKey().equals(key)) {
                            // The int compound assignment truncates each share. For example, 10
                            // percent of 1005 is 100.5, which adds 100.
                            discountAmount += (value * discountParticular.getValue(Float.class) / 100);
                        }
                    }
                }

            }
            // returned as a negative amount, since it reduces the balance
            return -Math.round(discountAmount);
        }
    }

    /**
     * firebaseUser is assigned only here. The pay button and renderUI read it, so they depend on
     * this callback, which runs when the listener is added in onStart. Signing out sends the user
     * to OutActivity and closes this screen.
     */
    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    Intent intent = new Intent(context, OutActivity.class);
                    // CLEAR_TOP removes activities above an existing OutActivity instance, so
                    // going back does not return to this screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        if (!authFlag) {
                            authFlag = true;
                        }
                    }
                }
            }
        };
    }

    /**
     * Sets the toolbar title and links the drawer toggle to the toolbar. syncState makes the
     * toggle icon match the drawer's current open or closed state.
     */
    private void setupNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.fee));
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Menu navigation is handed to the shared MyUtils helper, with the auth instance it needs. The
     * drawer is then closed.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        MyUtils.navigateStudent(item.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The home button returns to the dashboard, and every menu item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(getApplicationContext(), UserDashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        return true;
    }

    /**
     * Dismissing here keeps the dialog from staying tied to the window while the activity is not
     * in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        progressDialog.dismiss();
    }

    /**
     * Added here and removed in onStop, so auth changes are handled only while the activity is
     * visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    /**
     * Detaches the persistent payments listener. Both fields are null if the loading chain never
     * reached that step.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (paymentsRef != null && paymentsListener != null) {
            paymentsRef.removeEventListener(paymentsListener);
        }
    }

    /**
     * Clears any selection and resets the bottom sheet each time the screen returns, for example
     * after leaving for another screen. On the first resume mAdapter is still null.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mAdapter != null) {
            mAdapter.selectNone();
        }
        bottomSheetHeading.setText("Total : 0.0");
        textViewPaymentFor.setText("PaymentFor :");
        textViewParticulars.setText("Particulars :");
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Encrypts with AES in ECB mode with PKCS5 padding, using the raw bytes of a string resource
     * as the key, and returns Base64 on one line. The key must be 16, 24 or 32 bytes, or init
     * throws InvalidKeyException. A 20-byte input pads to 32 bytes, which is 44 Base64 characters.
     */
    public String encryptFile(String plainText) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException {
        SecretKeySpec sks = new SecretKeySpec(getString(R.string.aes_key).getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, sks);
        byte[]encryption = cipher.doFinal(plainText.getBytes());
        return android.util.Base64.encodeToString(encryption, android.util.Base64.NO_WRAP);
    }

    /**
     * The reverse of encryptFile, with the same key and cipher settings. Flag 0 is Base64 DEFAULT,
     * which also accepts the NO_WRAP output, and the bytes are read back with the platform
     * charset.
     */
    public String decryptFile(String cipherText) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException {
        SecretKeySpec sks = new SecretKeySpec(getString(R.string.aes_key).getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, sks);
        byte[] decode = android.util.Base64.decode(cipherText, 0);
        byte[] decryption;
        decryption = cipher.doFinal(decode);
        return new String(decryption);
    }
}
