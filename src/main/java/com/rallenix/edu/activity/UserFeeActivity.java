/*
 * Shows a student's fee stages with what is paid and what is pending, and lets the user pick
 * pending stages and start an online payment for them. Loading is a chain of one-time Firebase
 * reads started from onCreate: student profile, discount category, course fee structure, transport
 * fee structure and stoppage. The chain ends in a live listener on the student's per-stage
 * payments, which calls renderUI on every change. renderUI turns the cached snapshots into
 * FeeViewModel rows whose list indexes match the adapter positions the pay button later reads. The
 * pay button builds a transaction record, writes it, then hands off to a payment path chosen by
 * the center code; the default path runs through getPaytmToken, initiatePaytm, onActivityResult
 * and verifyPaytmTransaction.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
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
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.FeeAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.CenterInfoModel;
import com.rallenix.edu.model.FeeStageModel;
import com.rallenix.edu.model.FeeViewModel;
import com.rallenix.edu.model.StudentModel;
import com.rallenix.edu.model.TransactionModel;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.paytm.pgsdk.TransactionManager;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the navigation drawer's item listener; drawer choices go to
 * MyUtils.navigateStudent with this activity's toolbar and auth instance.
 */
public class UserFeeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Set to this activity in init. It is used for dialogs, toasts and intents, including from
     * inside the Firebase and payment callbacks that run after the click handlers return.
     */
    private Context context;
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;

    /**
     * Drives the summary sheet. Its heading, payment-for and particulars texts are rewritten by
     * each row click in renderUI and reset to their empty form in onResume.
     */
    private BottomSheetBehavior bottomSheetBehavior;
    private TextView bottomSheetHeading,textViewPaymentFor,textViewParticulars;
    private Button buttonPayNow;
    /**
     * Null until readStudent's callback fills it. Its key field is set from the snapshot key after
     * deserialization; the pay flows put that key into the gateway URL and the flattened byStage
     * paths.
     */
    private StudentModel student;
    /**
     * Rebuilt on every pay tap with mode, date, a four-digit receipt number and the total amount.
     * The database writes send the HashMaps built alongside it.
     */
    private TransactionModel transactionModel;
    private LocalDB localDB;
    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;
    private FeeAdapter mAdapter;

    // for paytm integration start
    private CenterInfoModel centerInfo;
    /**
     * Push key of the transaction being paid. The second and default pay branches store it here so
     * razorPay, the Paytm calls and the error dialogs in onActivityResult can read it. The first
     * branch declares a local of the same name and does not touch this field.
     */
    private String transactionKey;
    /**
     * Request code handed to the Paytm checkout start; onActivityResult parses a result only when
     * it arrives with this code and a data intent.
     */
    private final Integer PaytmRequestCode = 2;
    // for paytm integration end
    private HashMap paymentJson;
    /**
     * Summary record of one payment across all selected stages: amount, discount, particulars,
     * stage names and receipt number. The default branch writes it as the whole record; the other
     * branches nest it under byAll.
     */
    private HashMap transactionByUser;
    /**
     * Wrapper with byAll and byStage keys, written by the first pay branch under
     * transaction/initiated. The second branch builds a local map of the same shape instead of
     * filling this field.
     */
    private HashMap finalTransactionMap;

    private FirebaseUser firebaseUser;
    /**
     * Rows in display order, regular stages first and transport stages after. The adapter is built
     * on this same list, so the selected adapter positions index straight into it.
     */
    private ArrayList<FeeViewModel> transactionList=new ArrayList<>();
    /**
     * Names of the selected stages joined with commas. Each row click rebuilds it, and the confirm
     * dialog of every pay branch shows it after the amount.
     */
    private StringBuilder selectedStageNames= new StringBuilder();
    private Boolean authFlag=false;
    private int paymentAmount=0;

    /**
     * Stages of the course's fee structure. renderUI reads their particulars and names, and
     * getDiscount also reads per-stage particulars from here, for transport keys as well.
     */
    private DataSnapshot feeStagesSnap;
    private DataSnapshot transportFeeStagesSnap;
    /**
     * Fare of the student's stoppage. It stays null when the student has no stoppage, and renderUI
     * then skips every transport row.
     */
    private Integer transportFare;
    private String stoppageName;

    /**
     * The order matters. init creates the views and the progress dialog that every later step
     * touches, and the auth listener object must exist before onStart registers it. readStudent
     * starts the fee load chain, while readCenterInfo runs in parallel because only the default
     * pay branch needs its result.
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
        readCenterInfo();

        MyUtils.internetStateListener(context);
    }

    /**
     * The progress dialog shown here stays up until the load chain ends in renderUI, in
     * onLoadFailed, in an empty-result toast, or until onPause dismisses it. The dialog can be
     * cancelled with the back key but not by touching outside it.
     */
    private void init(){
        context=this;
        localDB=new LocalDB(this);
        localDB.setNewDataSeen("payment");
        progressDialog=new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        bottomSheetHeading=findViewById(R.id.bottomSheetHeading);
        textViewPaymentFor=findViewById(R.id.textViewPaymentFor);
        textViewParticulars=findViewById(R.id.textViewParticulars);
        buttonPayNow=findViewById(R.id.buttonPayNow);

        // The student-details and options cards in the shared layout are hidden on this screen.
        CardView cardView=findViewById(R.id.cardViewStudentDetails);
        cardView.setVisibility(View.GONE);
        CardView cardView1=findViewById(R.id.cardViewOptions);
        cardView1.setVisibility(View.GONE);

        // The bottom sheet holds the running total, the payment-for text, the particulars and the
        // pay button; its heading is the tap target that expands and collapses it.
        bottomSheetBehavior=BottomSheetBehavior.from(findViewById(R.id.bottomSheetLayout));
        recyclerView=findViewById(R.id.recyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
    }

    private void setOnClickListeners(){
        // The adapter is null until the first renderUI, so a tap before loading finishes only
        // shows the loading toast. The three branches below are chosen by the default center code.
        // Each aggregates the selected rows the same way, then differs in where the record is
        // written and which payment path follows. An empty selection in any branch only shows a
        // toast.
        buttonPayNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paymentJson=new HashMap();
                if (mAdapter == null) {
                    Toast.makeText(context, context.getString(R.string.loading), Toast.LENGTH_SHORT).show();
                    return;
                }

            // For this center code the record is written under transaction/initiated/<uid>, and
            // payment continues in ProcessPayment, which receives a gateway URL built from the
            // same transaction key.
            if(localDB.getDefaultStudentCenter().equals("NOORUL")) {
                transactionModel=new TransactionModel();
                final ArrayList selectedPositions = mAdapter.getSelectedItems();

                if (selectedPositions.isEmpty()) {
                    Toast.makeText(context, "select at least 1 pending stage for payment", Toast.LENGTH_LONG).show();
                } else {

                    // push().getKey() only generates a unique key on the device; nothing is stored
                    // until the OK button's write. The same key names the record, the byStage
                    // entries and the gateway transaction id, so all records of one payment share
                    // it.
                    String transactionKey = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("transaction").child("initiated").child(firebaseUser.getUid()).push().getKey();
                    // add in transaction model
                    transactionModel.setPaymentMode("Online");
                    // The model's receipt number is the four digits at positions 4 to 7 of the
                    // millisecond clock; for 1234567890123 that is 5678. The record written below
                    // uses a different value, the last eight digits of timestamp.
                    long date = System.currentTimeMillis();
                    transactionModel.setDate(date);
                    String dateString = date + "";
                    dateString = dateString.substring(4, 8);
                    transactionModel.setReceiptNo(dateString);

                    int amount = 0;
                    int discount = 0;
                    Long timestamp = null;

                    // One timestamp is shared by the summary and by each byStage entry, so every
                    // record of the payment carries the same date.
                    Calendar c1 = new GregorianCalendar();
                    timestamp = c1.getTimeInMillis();

                    HashMap particulars = new HashMap();
                    HashMap paymentStages = new HashMap();
                    HashMap byStage = new HashMap();

                    // Each selected position is an Integer from the adapter. amount sums each
                    // row's balance, which already includes its discount and fine, so it is what
                    // the user is charged: a row with particulars totalling 1000 and a discount of
                    // -100 adds 900.
                    for (int i = 0; i < selectedPositions.size(); i++) {
                        FeeViewModel fvm = transactionList.get((int) selectedPositions.get(i));

                        MyUtils.logThis("paying for stage = " + fvm.getStageName());


                        amount = amount + fvm.getBalance();

                        // getDiscount returns zero or a negative value, so discount sums to a
                        // negative total. It is recomputed from the discount category here rather
                        // than read from the row.
                        int tempDiscount = getDiscount(fvm.getStageKey());

                        discount = discount + tempDiscount;

                        paymentStages.put(fvm.getStageKey(), fvm.getStageName());

                        // Merges every row's particulars by label, adding values that share a
                        // label across stages. A row's map also holds "Payment <receipt>" entries
                        // with negative amounts from earlier payments, so a stage with tuition
                        // 1000 and a prior payment of 600 contributes tuition 1000 and that
                        // payment as -600.
                        Iterator<Map.Entry<String, Object>> it = fvm.getParticularsMap().entrySet().iterator();

                        while (it.hasNext()) {
                            Map.Entry<String, Object> entry = it.next();

                            String key = entry.getKey().toString();
                            int value = Integer.parseInt(entry.getValue().toString());

                            if (particulars.get(key) != null) {
                                int inner = Integer.parseInt(particulars.get(key).toString());

                                particulars.put(key, inner + value);
                            } else {
                                particulars.put(key, value);
                            }

                        }


                        // for byStage
                        HashMap stageWiseData = new HashMap();
                        // Each stage entry records what this payment puts against that stage: its
                        // balance, the shared timestamp and its own discount. fine is always
                        // written as 0 by this screen.
                        stageWiseData.put("amountPaid", fvm.getBalance());
                        stageWiseData.put("date", timestamp);
                        stageWiseData.put("discount", tempDiscount);
                        stageWiseData.put("fine", 0);


                        HashMap byStageTransaction = new HashMap();
                        byStageTransaction.put(transactionKey, stageWiseData);

                        byStage.put(fvm.getStageKey(), byStageTransaction);
                    }


                    // Built after the loop because it needs the totals. forStudent and createdBy
                    // tie the record to the student and to the signed-in user.
                    transactionByUser = new HashMap();
                    transactionByUser.put("amountPaid", amount);
                    transactionByUser.put("forStudent", localDB.getDefaultStudent());
                    transactionByUser.put("comments", "");
                    transactionByUser.put("createdBy", firebaseUser.getUid());
                    transactionByUser.put("date", timestamp);
                    // The last eight digits of the millisecond timestamp; for 1234567890123 that
                    // is 67890123.
                    String receiptNo = ("" + timestamp).substring(("" + timestamp).length() - 8);
                    transactionByUser.put("receiptNo", receiptNo);
                    transactionByUser.put("discount", discount);
                    transactionByUser.put("fine", 0);

                    // A non-zero discount is added as its own negative "Discount" line, so the
                    // particulars list the reduction that amountPaid already reflects.
                    if (discount != 0) {
                        particulars.put("Discount", discount);
                    }
                    transactionByUser.put("particulars", particulars);

                    transactionByUser.put("paymentMode", "Online");
                    transactionByUser.put("paymentStages", paymentStages);

                    finalTransactionMap = new HashMap();
                    finalTransactionMap.put("byAll", transactionByUser);
                    finalTransactionMap.put("byStage", byStage);

                    transactionModel.setAmountPaid(amount);
                    // Copied into a final local because the dialog and write callbacks run later
                    // and must use the value fixed at tap time.
                    final int payableAmount = amount;
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));


                    builder.setTitle("Confirm Payment");
                    builder.setMessage("are you sure you want to pay " + amount + " INR for " + selectedStageNames);
                    // A final copy of the local key, needed because the anonymous dialog and write
                    // listeners below can only capture final locals.
                    final String txnKey = transactionKey;
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog.show();
                            // The record is written only after the user confirms, and
                            // ProcessPayment is opened only from the success callback, so the
                            // gateway never opens for a transaction without a stored record. On a
                            // failed write the user sees the oops toast and the key is not reused.
                            DatabaseReference transactionReference = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("transaction").child("initiated").child(firebaseUser.getUid()).child(txnKey);
                            MyUtils.logThis("finalTransactionMap=" + finalTransactionMap.toString());
                            transactionReference.setValue(finalTransactionMap).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    Intent intent = new Intent(context, ProcessPayment.class);
                                    try {
                                        // The amount gets ".00" appended, so 900 is sent as
                                        // 900.00. Name, email and phone are URI-encoded. The udf
                                        // fields carry the student key, the center code, the user
                                        // id and the student id alongside the transaction id.
                                        String postURL = "https://payments.example/initiate_payment?txnid=" + txnKey + "&amount=" + payableAmount + ".00&name=" + Uri.encode(student.getName()) + "&email=" + Uri.encode(student.getEmail()) + "&phone=" + Uri.encode(student.getContact()) + "&productinfo=Onlinefee&surl=https://payments.example/response&furl=https://payments.example/response&udf1=" + student.key + "&udf2=" + localDB.getDefaultStudentCenter() + "&udf3=" + firebaseUser.getUid() + "&udf4=" + student.getId() + "&udf5=&address1=&address2=&city=&state=&country=&zipcode=&sub_merchant_id=&unique_id=&split_payments=&customer_authentication_id=&udf6=&udf7=&udf8=&udf9=&udf10=";
                                        Log.d("testurl", postURL);
                                        intent.putExtra("URL", postURL);
                                        intent.putExtra("key", txnKey);
                                        intent.putExtra("otpCode", payableAmount + "");
                                        intent.putExtra("schoolCode", "transaction.getStageKey()");
                                        progressDialog.dismiss();
                                        context.startActivity(intent);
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
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            }else if(localDB.getDefaultStudentCenter().equals("SPARADISE") || localDB.getDefaultStudentCenter().equals("TECHHELEARN")) {
                transactionModel=new TransactionModel();
                final ArrayList selectedPositions = mAdapter.getSelectedItems();

                if (selectedPositions.isEmpty()) {
                    Toast.makeText(context, "select at least 1 pending stage for payment", Toast.LENGTH_LONG).show();
                } else {

                    // Assigning the field rather than a local lets the confirm callback and
                    // razorPay read the same key.
                    transactionKey = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("transaction").child("initiated").child(firebaseUser.getUid()).push().getKey();
                    // add in transaction model
                    transactionModel.setPaymentMode("Online");
                    long date = System.currentTimeMillis();
                    transactionModel.setDate(date);
                    String dateString = date + "";
                    dateString = dateString.substring(4, 8);
                    transactionModel.setReceiptNo(dateString);

                    int amount = 0;
                    int discount = 0;
                    Long timestamp = null;

                    Calendar c1 = new GregorianCalendar();
                    timestamp = c1.getTimeInMillis();

                    HashMap particulars = new HashMap();
                    HashMap paymentStages = new HashMap();
                    HashMap byStage = new HashMap();

                    for (int i = 0; i < selectedPositions.size(); i++) {
                        FeeViewModel fvm = transactionList.get((int) selectedPositions.get(i));

                        MyUtils.logThis("paying for stage = " + fvm.getStageName());


                        amount = amount + fvm.getBalance();

                        int tempDiscount = getDiscount(fvm.getStageKey());

                        discount = discount + tempDiscount;

                        paymentStages.put(fvm.getStageKey(), fvm.getStageName());

                        Iterator<Map.Entry<String, Object>> it = fvm.getParticularsMap().entrySet().iterator();

                        while (it.hasNext()) {
                            Map.Entry<String, Object> entry = it.next();

                            String key = entry.getKey().toString();
                            int value = Integer.parseInt(entry.getValue().toString());

                            if (particulars.get(key) != null) {
                                int inner = Integer.parseInt(particulars.get(key).toString());

                                particulars.put(key, inner + value);
                            } else {
                                particulars.put(key, value);
                            }

                        }


                        // for byStage
                        HashMap stageWiseData = new HashMap();
                        stageWiseData.put("amountPaid", fvm.getBalance());
                        stageWiseData.put("date", timestamp);
                        stageWiseData.put("discount", tempDiscount);
                        stageWiseData.put("fine", 0);


                        HashMap byStageTransaction = new HashMap();
                        byStageTransaction.put(transactionKey, stageWiseData);

                        byStage.put(fvm.getStageKey(), byStageTransaction);


                        // Each stage entry is also collected in paymentJson under a flattened
                        // "byStage/<student>/<stage>/<transaction>" path.
                        paymentJson.put("byStage/"+student.key+"/"+fvm.getStageKey()+"/"+transactionKey,stageWiseData);
                    }


                    transactionByUser = new HashMap();
                    transactionByUser.put("amountPaid", amount);
                    transactionByUser.put("forStudent", localDB.getDefaultStudent());
                    transactionByUser.put("comments", "");
                    transactionByUser.put("createdBy", firebaseUser.getUid());
                    transactionByUser.put("date", timestamp);
                    String receiptNo = ("" + timestamp).substring(("" + timestamp).length() - 8);
                    transactionByUser.put("receiptNo", receiptNo);
                    transactionByUser.put("discount", discount);
                    transactionByUser.put("fine", 0);

                    if (discount != 0) {
                        particulars.put("Discount", discount);
                    }
                    transactionByUser.put("particulars", particulars);

                    transactionByUser.put("paymentMode", "Online");
                    transactionByUser.put("paymentStages", paymentStages);

                    // This local map shadows the finalTransactionMap field, and it is this local
                    // that the confirm callback below writes.
                    HashMap finalTransactionMap = new HashMap();
                    finalTransactionMap.put("byAll", transactionByUser);
                    finalTransactionMap.put("byStage", byStage);

                    transactionModel.setAmountPaid(amount);
                    final int payableAmount = amount;
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));


                    builder.setTitle("Confirm Payment");
                    builder.setMessage("are you sure you want to pay " + amount + " INR for " + selectedStageNames);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog.show();
                            DatabaseReference transactionReference = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("transaction").child("initiated").child(firebaseUser.getUid()).child(transactionKey);
                            MyUtils.logThis("finalTransactionMap=" + finalTransactionMap.toString());
                            transactionReference.setValue(finalTransactionMap).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // The progress dialog is dismissed right after razorPay
                                    // returns; razorPay does not wait for any payment result.
                                    razorPay(payableAmount);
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
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            }
            else {

                // The default branch, for every other center code. It writes a single record under
                // transaction/byUser/<uid> that nests byStage inside it and adds status, blocked
                // and type fields. Payment then runs through getPaytmToken and initiatePaytm.
                transactionModel=new TransactionModel();
                final ArrayList selectedPositions = mAdapter.getSelectedItems();

                if (selectedPositions.isEmpty()) {
                    Toast.makeText(context, "select at least 1 pending stage for payment", Toast.LENGTH_LONG).show();
                } else {

                    // This key is generated under byUser, matching the path the confirm callback
                    // writes to, and it becomes the checkout order id.
                    transactionKey = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("transaction").child("byUser").child(firebaseUser.getUid()).push().getKey();
                    // add in transaction model
                    transactionModel.setPaymentMode("Online");
                    long date = System.currentTimeMillis();
                    transactionModel.setDate(date);
                    String dateString = date + "";
                    dateString = dateString.substring(4, 8);
                    transactionModel.setReceiptNo(dateString);

                    int amount = 0;
                    int discount = 0;
                    Long timestamp = null;

                    Calendar c1 = new GregorianCalendar();
                    timestamp = c1.getTimeInMillis();

                    HashMap particulars = new HashMap();
                    HashMap paymentStages = new HashMap();
                    HashMap byStage = new HashMap();

                    for (int i = 0; i < selectedPositions.size(); i++) {
                        FeeViewModel fvm = transactionList.get((int) selectedPositions.get(i));

                        amount = amount + fvm.getBalance();

                        int tempDiscount = getDiscount(fvm.getStageKey());

                        discount = discount + tempDiscount;

                        paymentStages.put(fvm.getStageKey(), fvm.getStageName());

                        Iterator<Map.Entry<String, Object>> it = fvm.getParticularsMap().entrySet().iterator();

                        while (it.hasNext()) {
                            Map.Entry<String, Object> entry = it.next();

                            String key = entry.getKey().toString();
                            int value = Integer.parseInt(entry.getValue().toString());

                            if (particulars.get(key) != null) {
                                int inner = Integer.parseInt(particulars.get(key).toString());

                                particulars.put(key, inner + value);
                            } else {
                                particulars.put(key, value);
                            }

                        }


                        // for byStage
                        HashMap stageWiseData = new HashMap();
                        stageWiseData.put("amountPaid", fvm.getBalance());
                        stageWiseData.put("date", timestamp);
                        stageWiseData.put("discount", tempDiscount);
                        stageWiseData.put("fine", 0);


                        HashMap byStageTransaction = new HashMap();
                        byStageTransaction.put(transactionKey, stageWiseData);

                        byStage.put(fvm.getStageKey(), byStageTransaction);


                        paymentJson.put("byStage/"+student.key+"/"+fvm.getStageKey()+"/"+transactionKey,stageWiseData);


                    }


                    transactionByUser = new HashMap();
                    transactionByUser.put("amountPaid", amount);
                    transactionByUser.put("forStudent", localDB.getDefaultStudent());
                    transactionByUser.put("comments", "");
                    transactionByUser.put("createdBy", firebaseUser.getUid());
                    transactionByUser.put("date", timestamp);
                    String receiptNo = ("" + timestamp).substring(("" + timestamp).length() - 8);
                    transactionByUser.put("receiptNo", receiptNo);
                    transactionByUser.put("discount", discount);
                    transactionByUser.put("fine", 0);

                    if (discount != 0) {
                        particulars.put("Discount", discount);
                    }
                    transactionByUser.put("particulars", particulars);

                    transactionByUser.put("paymentMode", "Online");
                    transactionByUser.put("paymentStages", paymentStages);
                    // The record starts out with status "initiated", blocked set to 0 and type
                    // "paid".
                    transactionByUser.put("status", "initiated");
                    transactionByUser.put("blocked",0);
                    transactionByUser.put("type","paid");
                    transactionByUser.put("byStage",byStage);

                    transactionModel.setAmountPaid(amount);
                    final int payableAmount = amount;
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));


                    builder.setTitle("Confirm Payment");
                    builder.setMessage("are you sure you want to pay " + amount + " INR for " + selectedStageNames);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MyUtils.logThis("getHOST=" + (centerInfo == null ? null : centerInfo.getENV()) + " getMID=" + (centerInfo == null ? null : centerInfo.getMID()));
                            // centerInfo comes from readCenterInfo, which may not have returned
                            // yet or may lack ENV or MID. In any of these cases nothing is written
                            // and the user is told online payment is unavailable. initiatePaytm
                            // needs both values to build its URLs and the order.
                            if (centerInfo == null || TextUtils.isEmpty(centerInfo.getENV()) || TextUtils.isEmpty(centerInfo.getMID())) {
                                Toast.makeText(context, "online payment is not available for this institute", Toast.LENGTH_LONG).show();
                            } else {
                                progressDialog.show();
                                DatabaseReference transactionReference = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("transaction").child("byUser").child(firebaseUser.getUid()).child(transactionKey);

                                MyUtils.logThis("transactionByUser=" + transactionByUser.toString());

                                // The progress dialog stays up through the token request and
                                // checkout. Each of those steps dismisses it when it ends or
                                // fails.
                                transactionReference.setValue(transactionByUser).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        getPaytmToken(payableAmount+"",transactionKey);
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        progressDialog.dismiss();
                                        Toast.makeText(context, context.getString(R.string.oops), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            }

            }
        });

        // State 3 is BottomSheetBehavior.STATE_EXPANDED, so a tap collapses an expanded sheet and
        // expands it from any other state, including collapsed or dragging.
        bottomSheetHeading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(bottomSheetBehavior.getState()==3){
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }else{
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                }
            }
        });

    }

    /**
     * A one-time read of the center's info node. On cancellation nothing is set, so centerInfo
     * stays null and the default pay branch refuses online payment.
     */
    private void readCenterInfo() {
        DatabaseReference centerReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("info");
        centerReference.keepSynced(true);
        centerReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                centerInfo = dataSnapshot.getValue(CenterInfoModel.class);
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

//paytm start
    public void getPaytmToken(String amount, String transactionKey){

    // Asks the generatePaytmToken callable for a checkout token. The request carries the
    // transaction key, the amount string, the student's name and contact, and the center code. The
    // reply must be a JSON string with status and message fields, where message is the token when
    // status is SUCCESS.
    JSONObject data = new JSONObject();

        try {
        data.put("tkey", transactionKey);
        data.put("amount", amount);
        data.put("sname", student.getName());
        data.put("scontact", student.getContact());
        data.put("center", localDB.getDefaultStudentCenter());

    } catch (JSONException e) {
        progressDialog.dismiss();
        e.printStackTrace();
        MyUtils.showSimpleDialog(context, getString(R.string.oops), e.getMessage()+"\nKey = "+transactionKey);
    }

        // The callable is invoked even after a JSONException above, with whatever fields were
        // already set.
        FirebaseFunctions
            .getInstance()
            .getHttpsCallable("generatePaytmToken")
            .call(data)
            .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    if (task.isSuccessful()) {
                    String response=task.getResult().getData().toString();

                    MyUtils.logThis("reply from generatePaytmToken = "+response);

                    try {
                    JSONObject jsonResponse=new JSONObject(response);
                    // On SUCCESS the progress dialog stays up and checkout starts. Any other
                    // status ends the flow with the returned message and the key, so the user can
                    // quote it.
                    if(jsonResponse.getString("status").equals("SUCCESS")){
                    initiatePaytm(transactionKey, jsonResponse.getString("message"), amount);
                    } else{
                    progressDialog.dismiss();
                    MyUtils.showSimpleDialog(context, "Initialization failed", jsonResponse.getString("message")+"\nKey = "+transactionKey);
                    }

                    } catch (JSONException e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                    MyUtils.showSimpleDialog(context, getString(R.string.oops), e.getMessage()+"\nKey = "+transactionKey);
                    }
                    } else if (task.isCanceled()) {
                    progressDialog.dismiss();
                    MyUtils.logThis("FirebaseFunctions task Failed = "+task.getException().toString());
                    MyUtils.showSimpleDialog(context, "Error", task.getException().toString()+"\nKey = "+transactionKey);
                    }
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                // Reached for a failed call, such as a network error or an error raised by the
                // function, and shows the exception message with the key.
                @Override
                public void onFailure(@NonNull Exception e) {
                    progressDialog.dismiss();
                    MyUtils.logThis("FirebaseFunctions err = "+e);
                    MyUtils.showSimpleDialog(context, getString(R.string.oops), e.getMessage()+"\nKey = "+transactionKey);
                }
            });

 }

    /**
     * Starts checkout with the token. The ENV value from center info is used as the host for both
     * the callback URL and the show-payment-page URL, and MID is the merchant id. The order id is
     * the same transaction key as the stored record, so verification can find it.
     */
    public void initiatePaytm(String transactionKey, String token, String amount){

    String callbackUrl="https://"+centerInfo.getENV()+"/theia/paytmCallback?ORDER_ID="+transactionKey;

    PaytmOrder paytmOrder = new PaytmOrder(transactionKey, centerInfo.getMID(), token,amount, callbackUrl);

    // Every failure callback dismisses the progress dialog and shows the transaction key.
    // onTransactionResponse does not read the bundle's status; it only logs it and asks
    // verifyPaytmTransaction to check the order on the server.
    TransactionManager transactionManager = new TransactionManager(paytmOrder, new PaytmPaymentTransactionCallback() {
    @Override
    public void onTransactionResponse(Bundle bundle) {
    MyUtils.logThis(" onTransactionResponse = "+bundle.toString());
    verifyPaytmTransaction(transactionKey);
    }

    @Override
    public void networkNotAvailable() {
    progressDialog.dismiss();
    MyUtils.showSimpleDialog(context, "Payment Failed", "Network not available\nKey = "+transactionKey);
    }

    @Override
    public void onErrorProceed(String s) {
    progressDialog.dismiss();
    MyUtils.showSimpleDialog(context, "Payment Failed", s+"\nKey = "+transactionKey);
    }

    @Override
    public void clientAuthenticationFailed(String s) {
    progressDialog.dismiss();
    MyUtils.showSimpleDialog(context, "Payment Failed", "Authentication Failed : "+s+"\nKey = "+transactionKey);
    }

    @Override
    public void someUIErrorOccurred(String s) {
    progressDialog.dismiss();
    MyUtils.showSimpleDialog(context, "Payment Failed", "Error : "+s+"\nKey = "+transactionKey);
    }

    @Override
    public void onErrorLoadingWebPage(int i, String s, String s1) {
    progressDialog.dismiss();
    MyUtils.showSimpleDialog(context, "Payment Failed", "Error loading webpage : "+s+" , "+s1+"\nKey = "+transactionKey);
    }

    @Override
    public void onBackPressedCancelTransaction() {
    progressDialog.dismiss();
    MyUtils.showSimpleDialog(context, "Payment Failed", "Payment cancelled by user"+"\nKey = "+transactionKey);
    }

    @Override
    public void onTransactionCancel(String s, Bundle bundle) {
    progressDialog.dismiss();
    MyUtils.showSimpleDialog(context, "Payment Failed", "Transaction cancelled : "+s+"\nKey = "+transactionKey);
    }
 });

    transactionManager.setShowPaymentUrl("https://" + centerInfo.getENV() + "/theia/api/v1/showPaymentPage");

    // A result delivered back to this activity as an activity result arrives in onActivityResult
    // under PaytmRequestCode; there it is parsed and verified on success.
    transactionManager.startTransaction(this, PaytmRequestCode);

 }

    /**
     * Asks the verifyPaytmTransaction callable to check the order for this key and center, and
     * shows either completion or the returned message. Unlike getPaytmToken, only a complete
     * listener is attached, so every unsuccessful outcome, cancelled or failed, reaches the else
     * branch. The progress dialog is dismissed at the end in every case.
     */
    public void verifyPaytmTransaction(String transactionKey){

        JSONObject data = new JSONObject();

        try {
            data.put("tkey", transactionKey);
            data.put("center", localDB.getDefaultStudentCenter());

        } catch (JSONException e) {
            progressDialog.dismiss();
            e.printStackTrace();
            MyUtils.showSimpleDialog(context, getString(R.string.oops), e.getMessage()+"\nKey = "+transactionKey);
        }

        FirebaseFunctions
            .getInstance()
            .getHttpsCallable("verifyPaytmTransaction")
            .call(data)
            .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    if (task.isSuccessful()) {
                    String response=task.getResult().getData().toString();

                    MyUtils.logThis("reply from verifyPaytmTransaction = "+response);

                        try {
                            JSONObject jsonResponse=new JSONObject(response);
                            if(jsonResponse.getString("status").equals("SUCCESS")){
                                MyUtils.showSimpleDialog(context,"Transaction Complete","your payment with refno:"+transactionKey+" is completed successfully");
                            } else{
                                MyUtils.showSimpleDialog(context, "Payment Failed", jsonResponse.getString("message")+"\nKey = "+transactionKey);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            MyUtils.showSimpleDialog(context, getString(R.string.oops), e.getMessage()+"\nKey = "+transactionKey);
                        }
                    } else {
                        MyUtils.showSimpleDialog(context, "Error", task.getException().toString()+"\nKey = "+transactionKey);
                    }
                    progressDialog.dismiss();
                }
            });
    }

    /**
     * Handles a checkout result. resultCode 0 is Activity.RESULT_CANCELED and is reported as
     * cancelled. Otherwise the "response" extra must be a JSON string: a STATUS of TXN_SUCCESS
     * triggers server verification using its ORDERID, and any other status shows RESPMSG. Any
     * other request code, or a null data intent, ends in the "Invalid result" dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == PaytmRequestCode && data != null) {

    MyUtils.logThis("onActivityResult data = "+data.toString()+" resultCode="+resultCode);
    MyUtils.logThis("onActivityResult resultCode = "+resultCode);
    if(resultCode==0){
    progressDialog.dismiss();
    MyUtils.showSimpleDialog(context, "Payment Failed", "Transaction cancelled"+"\nKey = "+transactionKey);
    } else {
    String response = data.getStringExtra("response");
    MyUtils.logThis("onActivityResult response = " + response);

        try {
            JSONObject jsonResponse = new JSONObject(response);
            // Verification uses the ORDERID from the response rather than the field, and the
            // failure dialog below also quotes that ORDERID.
            if (jsonResponse.getString("STATUS").equals("TXN_SUCCESS")) {

                verifyPaytmTransaction(jsonResponse.getString("ORDERID"));

            } else {
                progressDialog.dismiss();
                MyUtils.showSimpleDialog(context, "Payment Failed", jsonResponse.getString("RESPMSG") + "\nKey = " + jsonResponse.getString("ORDERID"));
            }

        } catch (JSONException e) {
            progressDialog.dismiss();
            e.printStackTrace();
            MyUtils.showSimpleDialog(context, getString(R.string.oops), e.getMessage() + "\nKey = " + transactionKey);
        }
    }
     } else{
     progressDialog.dismiss();
     MyUtils.showSimpleDialog(context, "Payment Failed", "Invalid result"+"\nKey = "+transactionKey);
     }

}

// paytm end




//razorpay start
    private void razorPay(int amount) {
        // Keeps the amount in paymentAmount. The reference number in the description comes from
        // the transactionKey field, which the calling branch set.
        paymentAmount=amount;

        try {
            JSONObject options = new JSONObject();

            options.put("name", getString(R.string.app_name));
            options.put("description", "Reference No. #" + transactionKey);
            options.put("image", this.getResources().getDrawable(R.drawable.ic_launcher_foreground));
            options.put("theme.color", R.color.colorPrimaryDark);
            options.put("currency", "INR");
            // The amount option is the rupee figure with "00" appended as text, giving the value
            // in paise: 900 becomes "90000".
            options.put("amount", amount+"00");
            options.put("prefill.email", firebaseUser.getEmail());
            options.put("prefill.contact",student.getContact());
        } catch(Exception e) {
            MyUtils.logThis("Error in starting Razorpay Checkout " + e.getMessage());
            MyUtils.showDialog(context,"Error "+e.getMessage(),null);
        }
    }

    //razorpay end



    private void readStudent(){
        // First step of the load chain. The profile is read once, using the default center and
        // student stored in LocalDB. A missing profile stops the chain with the progress dialog
        // hidden; otherwise the snapshot key is kept on the model and readDiscount follows.
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("student").child("profile").child(localDB.getDefaultStudent());
        databaseReference.keepSynced(true);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                student = dataSnapshot.getValue(StudentModel.class);
                if (student == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                    return;
                }
                student.key=dataSnapshot.getKey();
                readDiscount();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Only shows the error message; the chain stops here.
                Toast.makeText(context,databaseError.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Category node of the student's discount, or null when the student has none. While it is
     * null, getDiscount returns 0 for every stage.
     */
    private DataSnapshot discountSnap;

    /**
     * discountStudents/<student> holds only a category key. The category itself, with its name,
     * on, type and particulars fields, is read in a second step. Either way readFeeStructure runs
     * next, so fee data is never processed before the discount is settled.
     */
    private void readDiscount(){
        DatabaseReference discountCategoryReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("discountStudents").child(localDB.getDefaultStudent());
        discountCategoryReference.keepSynced(true);
        discountCategoryReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String discountKey=dataSnapshot.getValue(String.class);

                if(discountKey==null){
                    readFeeStructure();
                }else {
                    DatabaseReference discountDetailReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("discountCategory").child(discountKey);
                    discountDetailReference.keepSynced(true);
                    discountDetailReference.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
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
     * The course's fee node holds the id of a fee structure, and the stages are read from
     * feeStructure/<id>/stages. With no stages the chain stops with a nothing-to-show toast;
     * otherwise the stages are cached and transport is read next. student must already be loaded,
     * since the course comes from it.
     */
    private void readFeeStructure(){
        DatabaseReference feeIDReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("course").child("details").child(student.getCourse()).child("fee");
        feeIDReference.keepSynced(true);

        feeIDReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String feeID=dataSnapshot.getValue(String.class);

                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("feeStructure").child(feeID).child("stages");
                databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if(!dataSnapshot.exists()){
                            Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                            MyUtils.hideProgress(context,progressDialog);
                        }else{
                            feeStagesSnap=dataSnapshot;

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
     * Caches the center's transport stages. If the node is absent, the cached snapshot simply has
     * no children and renderUI adds no transport rows.
     */
    private void readTransportFeeStructure(){
        DatabaseReference feeIDReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("transport").child("feeStructure");
        feeIDReference.keepSynced(true);

        feeIDReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                transportFeeStagesSnap=dataSnapshot.child("stages");
                readTransportFee();

            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                onLoadFailed(databaseError);
            }
        });


    }

    /**
     * Reads the stoppage key from the student's transport attendee node. Without one,
     * transportFare and stoppageName stay null and payments are read directly. Otherwise the
     * stoppage's fare and name are read first, then payments.
     */
    private void readTransportFee(){
        DatabaseReference feeIDReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("transport").child("attendees").child(localDB.getDefaultStudent());
        feeIDReference.keepSynced(true);
        feeIDReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String stopageKey=dataSnapshot.child("stoppage").getValue(String.class);
                if(stopageKey==null){
                    readStudentPayments();
                }else{
                    DatabaseReference stoppageIDReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("transport").child("stoppage").child(stopageKey);
                    stoppageIDReference.keepSynced(true);
                    stoppageIDReference.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot2) {
                            transportFare=dataSnapshot2.child("fare").getValue(Integer.class);
                            stoppageName=dataSnapshot2.child("name").getValue(String.class);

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
     * Payments per stage for this student, keyed by stage and then by transaction key, and the
     * student's full transaction records keyed by transaction key.
     */
    private DataSnapshot snapStagePayments,snapTransaction;
    private DatabaseReference paymentsReference;
    private ValueEventListener paymentsListener;
    /**
     * The only persistent listener in the chain. Every change under transaction/byStage/<student>
     * re-reads the byStudent transactions once and calls renderUI again, so the rows follow new
     * payments. The reference and listener are kept so onDestroy can detach them.
     */
    private void readStudentPayments(){
        DatabaseReference paymentIDReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("transaction").child("byStage").child(localDB.getDefaultStudent());
        paymentIDReference.keepSynced(true);
        paymentsReference = paymentIDReference;
        paymentsListener = paymentIDReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                snapStagePayments=dataSnapshot;
                DatabaseReference paymentMainReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("transaction").child("byStudent").child(localDB.getDefaultStudent());
                paymentMainReference.keepSynced(true);
                paymentMainReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        snapTransaction=dataSnapshot;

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
     * Shared error end for the load chain: hides the progress dialog and shows the database error
     * message.
     */
    private void onLoadFailed(DatabaseError databaseError){
        progressDialog.dismiss();
        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Rebuilds every row from the cached snapshots, so it can run again on each payment change.
     * Per stage, amount is the sum of the particulars, payments under the stage key are summed,
     * and balance = amount - paid + discount + fine, with discount negative. Example: particulars
     * 1000 and 200, discount -100, no payments gives PENDING 1100; after a payment of 1100 stored
     * with discount -100, balance is 0 and the row shows PAID 1100.
     */
    private void renderUI(){
        int transactionTotal=0,discount=0,balance=0,fine=0;
        Long lastPayment=null;
        FeeViewModel feeViewModel;

        // A new list on each call. The adapter is recreated below with it, which also drops any
        // earlier selection.
        transactionList =new ArrayList<>();

        for(DataSnapshot shot : feeStagesSnap.getChildren()){
            String key = shot.getKey();

            // render for regular fee
            feeViewModel=new FeeViewModel();
            feeViewModel.setFeeType(getResources().getString(R.string.regular_fee));

            StringBuilder particularNameString=new StringBuilder();
            StringBuilder particularAmountString=new StringBuilder();

            HashMap particularsMap=new HashMap();
            int amount=0;
            // Each particular is kept three ways: in the map used by the pay flow, and as matching
            // name and amount lines for display.
            for (DataSnapshot particularSnap: shot.child("particulars").getChildren()) {
                String label=particularSnap.getKey();
                int value=particularSnap.getValue(Integer.class);
                particularsMap.put(label,value);

                particularNameString.append(label).append("\n");
                particularAmountString.append(value).append(" INR\n");

                amount=amount+value;
            }

            String name = feeStagesSnap.child(key).child("name").getValue(String.class);


            // this should display amount, date, description, name, particulars, dueDate, lastPayment date, balance,
            FeeStageModel feeStage=feeStagesSnap.child(key).getValue(FeeStageModel.class);
            // Starts from the category discount. Once the stage has payments, the loop replaces it
            // with the discount stored on each payment in turn, so the last one iterated wins.
            // fine likewise comes only from stored payments.
            discount=getDiscount(key);
            transactionTotal=0;
            String receiptQueryString="";

            for (DataSnapshot paymentSnap : snapStagePayments.child(key).getChildren()) {
                transactionTotal=transactionTotal + paymentSnap.child("amountPaid").getValue(Integer.class);
                discount= paymentSnap.child("discount").getValue(Integer.class);
                fine= paymentSnap.child("fine").getValue(Integer.class);
                lastPayment=paymentSnap.child("date").getValue(Long.class);

                String transactionKey=paymentSnap.getKey();
                // Each byStage payment key is looked up in the byStudent transactions for its
                // receipt number and receipt details. The paid amount goes in as a negative
                // "Payment <receipt>" particular, which the pay flow later merges.
                TransactionModel transaction = snapTransaction.child(transactionKey).getValue(TransactionModel.class);
                particularsMap.put("Payment "+transaction.getReceiptNo(),-paymentSnap.child("amountPaid").getValue(Integer.class));

                particularNameString.append("Payment "+transaction.getReceiptNo()).append("\n");
                particularAmountString.append(-paymentSnap.child("amountPaid").getValue(Integer.class)).append(" INR\n");

                StringBuilder pStages=new StringBuilder();

                for (DataSnapshot paymentStage : snapTransaction.child(transactionKey).child("paymentStages").getChildren()) {
                    pStages.append(paymentStage.getValue(String.class)).append(", ");
                }
                // Removes the trailing ", " left after the last stage name.
                if(pStages.length()>1){
                    pStages= new StringBuilder(pStages.substring(0, pStages.length() - 2));
                }

                // Builds a JSON-style object of the transaction's particulars, such as
                // {"Tuition":1000,"Discount":-100}, then drops the trailing comma before closing
                // it.
                String pParticularString="{";
                for (DataSnapshot particular : snapTransaction.child(transactionKey).child("particulars").getChildren()) {
                    pParticularString = pParticularString + "\""+particular.getKey()+"\":"+particular.getValue(Long.class)+",";

                }
                pParticularString = pParticularString.substring(0, pParticularString.length() - 1);
                pParticularString=pParticularString+"}";

                // Rebuilt for every payment, so only the last payment iterated supplies the
                // receipt link and the receipt number shown on the row.
                receiptQueryString="amountPaid="+transaction.getAmountPaid()+"&name="+student.getName()+"&fatherName="+student.getFather().getName()+"&class="+student.getCourseName()+" - "+student.getBatchName()+"&studentId="+student.getId()+"&roll="+student.getRoll()+"&recipt="+transaction.getReceiptNo()+"&date="+MyUtils.getFormattedDate(transaction.getDate())+"&paymentFor="+pStages+"&mode="+transaction.getPaymentMode()+"&remarks="+transaction.getComments()+"&particulars="+pParticularString;

                feeViewModel.setReceiptNo(("Receipt Number : "+transaction.getReceiptNo()));

            }

            // Using the example above, with two payments of 600 and 500 and a stored discount of
            // -100 on the last: 1200 - 1100 - 100 + 0 = 0.
            balance=amount-transactionTotal+discount+fine;

            feeViewModel.setParticularsMap(particularsMap);

            String receiptUrl="https://edu.example/admin/receipt/"+localDB.getDefaultStudentCenter()+".html?"+Uri.encode(receiptQueryString);

            feeViewModel.setReceiptUrl(receiptUrl);
            feeViewModel.setBalance(balance);
            feeViewModel.setStageKey(key);
            feeViewModel.setStageName(name);
            feeViewModel.setUserID(firebaseUser.getUid());


            // A regular stage counts as paid only when its balance is exactly zero and its
            // particulars total is non-zero; a zero-amount stage stays PENDING 0. Paid rows are
            // marked complete, which makes the row click handler ignore them.
            if(balance==0 && amount!=0){
                feeViewModel.setAmount("PAID "+transactionTotal);
                feeViewModel.setDescription("for "+feeStage.getName()+"\non "+MyUtils.getFormattedDate(lastPayment));
                feeViewModel.setComplete(true);
            }else{
                feeViewModel.setAmount("PENDING "+balance);
                feeViewModel.setDescription("for "+feeStage.getName()+"\nlast date "+MyUtils.getFormattedDate(feeStage.getDueDate()));
            }
            feeViewModel.setDiscount(discount);
            feeViewModel.setFine(fine);

                // Discount and fine get their own display lines; the discount shows as its
                // negative amount.
                if(discount!=0){
                    particularNameString.append("Discount\n");
                    particularAmountString.append(discount).append(" INR\n");
                }

                if(fine!=0){
                    particularNameString.append("Fine\n");
                    particularAmountString.append(fine).append(" INR\n");
                }

            // Drops the final newline so the name and amount columns end without a blank line.
            if(particularNameString.length()>2){
                particularNameString= new StringBuilder(particularNameString.substring(0, particularNameString.length() - 1));
            }
            if(particularAmountString.length()>2){
                particularAmountString= new StringBuilder(particularAmountString.substring(0, particularAmountString.length() - 1));
            }
            feeViewModel.setParticularsNameString(particularNameString.toString());
            feeViewModel.setParticularsAmountString(particularAmountString.toString());
            feeViewModel.setReceiptUrl(receiptUrl);

        transactionList.add(feeViewModel);

            // Resets the running values so nothing carries into the next stage.
            transactionTotal=0;
            discount=0;
            balance=0;
            fine=0;
            lastPayment=null;
        }



        //render transport

        if(transportFare!=null){
            // Each transport stage charges the same stoppage fare, labelled with the stoppage
            // name, and is matched to payments by the transport stage key.
            for(DataSnapshot transportShot : transportFeeStagesSnap.getChildren()){
                String transportKey = transportShot.getKey();

                // render for transport fee
                feeViewModel=new FeeViewModel();
                feeViewModel.setFeeType(getResources().getString(R.string.transport_fee));

                StringBuilder particularNameString=new StringBuilder();
                StringBuilder particularAmountString=new StringBuilder();

                Long dueDate=transportFeeStagesSnap.child(transportKey).child("dueDate").getValue(Long.class);
                String name="Transport "+transportFeeStagesSnap.child(transportKey).child("name").getValue(String.class);

                HashMap particularsMap=new HashMap();
                particularsMap.put("Transport "+stoppageName,transportFare);

                particularNameString.append("Transport ").append(stoppageName).append("\n");
                particularAmountString.append(transportFare).append(" INR\n");

                // The stage's whole amount is the fare; transport stages have no particulars of
                // their own.
                int amount=transportFare;

                // this should display amount, date, description, name, particulars, dueDate, lastPayment date, balance,
                FeeStageModel feeStage=transportFeeStagesSnap.child(transportKey).getValue(FeeStageModel.class);
                // getDiscount reads particulars from the regular fee stages, so with a
                // per-particular or percentage rule the result depends on entries under this
                // transport key there. An overall amount rule applies regardless.
                discount=getDiscount(transportKey);
                transactionTotal=0;
                String receiptQueryString="";

                for (DataSnapshot paymentSnap : snapStagePayments.child(transportKey).getChildren()) {
                    transactionTotal=transactionTotal + paymentSnap.child("amountPaid").getValue(Integer.class);
                    discount= paymentSnap.child("discount").getValue(Integer.class);
                    fine= paymentSnap.child("fine").getValue(Integer.class);
                    lastPayment=paymentSnap.child("date").getValue(Long.class);

                    String transactionKey=paymentSnap.getKey();
                    TransactionModel transaction = snapTransaction.child(transactionKey).getValue(TransactionModel.class);
                    particularsMap.put("Payment "+transaction.getReceiptNo(),-paymentSnap.child("amountPaid").getValue(Integer.class));

                    particularNameString.append("Payment "+transaction.getReceiptNo()).append("\n");
                    particularAmountString.append(-paymentSnap.child("amountPaid").getValue(Integer.class)).append(" INR\n");

                    StringBuilder pStages=new StringBuilder();

                    for (DataSnapshot paymentStage : snapTransaction.child(transactionKey).child("paymentStages").getChildren()) {
                        pStages.append(paymentStage.getValue(String.class)).append(", ");
                    }
                    if(pStages.length()>1){
                        pStages= new StringBuilder(pStages.substring(0, pStages.length() - 2));
                    }

                    String pParticularString="{";
                    for (DataSnapshot particular : snapTransaction.child(transactionKey).child("particulars").getChildren()) {
                        pParticularString = pParticularString + "\""+particular.getKey()+"\":"+particular.getValue(Long.class)+",";

                    }
                    pParticularString = pParticularString.substring(0, pParticularString.length() - 1);
                    pParticularString=pParticularString+"}";

                    receiptQueryString="amountPaid="+transaction.getAmountPaid()+"&name="+student.getName()+"&fatherName="+student.getFather().getName()+"&class="+student.getCourseName()+" - "+student.getBatchName()+"&studentId="+student.getId()+"&roll="+student.getRoll()+"&recipt="+transaction.getReceiptNo()+"&date="+MyUtils.getFormattedDate(transaction.getDate())+"&paymentFor="+pStages+"&mode="+transaction.getPaymentMode()+"&remarks="+transaction.getComments()+"&particulars="+pParticularString;

                    feeViewModel.setReceiptNo(("Receipt Number : "+transaction.getReceiptNo()));

                }

                // Same formula as regular stages: fare minus paid, plus the negative discount and
                // the fine.
                balance=amount-transactionTotal+discount+fine;

                feeViewModel.setParticularsMap(particularsMap);

                String receiptUrl="https://edu.example/admin/receipt/"+localDB.getDefaultStudentCenter()+".html?"+Uri.encode(receiptQueryString);

                feeViewModel.setReceiptUrl(receiptUrl);
                feeViewModel.setBalance(balance);
                feeViewModel.setStageKey(transportKey);
                feeViewModel.setStageName(name);
                feeViewModel.setUserID(firebaseUser.getUid());


                // Unlike regular stages, a zero balance alone marks a transport row as paid.
                if(balance==0){
                    feeViewModel.setAmount("PAID "+transactionTotal);
                    feeViewModel.setDescription("for "+feeStage.getName()+"\non "+MyUtils.getFormattedDate(lastPayment));
                    feeViewModel.setComplete(true);
                }else{
                    feeViewModel.setAmount("PENDING "+balance);
                    feeViewModel.setDescription("for "+feeStage.getName()+"\nlast date "+MyUtils.getFormattedDate(feeStage.getDueDate()));
                }
                feeViewModel.setDiscount(discount);
                feeViewModel.setFine(fine);

                if(discount!=0){
                    particularNameString.append("Discount\n");
                    particularAmountString.append(discount).append(" INR\n");
                }

                if(fine!=0){
                    particularNameString.append("Fine\n");
                    particularAmountString.append(fine).append(" INR\n");
                }

                if(particularNameString.length()>2){
                    particularNameString= new StringBuilder(particularNameString.substring(0, particularNameString.length() - 1));
                }
                if(particularAmountString.length()>2){
                    particularAmountString= new StringBuilder(particularAmountString.substring(0, particularAmountString.length() - 1));
                }
                feeViewModel.setParticularsNameString(particularNameString.toString());
                feeViewModel.setParticularsAmountString(particularAmountString.toString());
                feeViewModel.setReceiptUrl(receiptUrl);

                transactionList.add(feeViewModel);

                discount=0;
                balance=0;
                fine=0;
                lastPayment=null;
            }



        }


        // The new adapter replaces the old one and starts with nothing selected; the pay button's
        // null check passes from here on.
        mAdapter=new FeeAdapter(context,transactionList,true);
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        progressDialog.dismiss();


        // Completed rows are ignored. Otherwise the selection is toggled and the whole summary is
        // recomputed from all selected rows: balances are summed as a double, shown as for example
        // "Total : 1100.0", discounts and fines are totalled, and particulars are merged by label,
        // with Discount and Fine added when non-zero.
        mAdapter.setOnClickListener(new FeeAdapter.ClickListener() {
            @Override
            public void onItemClick(View view, FeeViewModel fvm, int position) {

                if(fvm.getComplete()){
                    MyUtils.logThis("cant select");
                }else {
                    mAdapter.toggleSelection(position);

                    ArrayList selectedPositions = mAdapter.getSelectedItems();
                    double totalAmount = 0;
                    HashMap particulars = new HashMap();

                    // Reset here so the confirm dialog in the pay handler shows exactly the
                    // current selection.
                    selectedStageNames= new StringBuilder();

                    int totalDiscount=0,totalFine=0;

                    for (int i = 0; i < selectedPositions.size(); i++) {
                        FeeViewModel fvm1 = transactionList.get((int) selectedPositions.get(i));
                        selectedStageNames.append(fvm1.getStageName()).append(" , ");

                        // The total is the sum of balances, the same figure the pay handler
                        // charges.
                        totalAmount = totalAmount + (double) fvm1.getBalance();
                        totalDiscount = totalDiscount + (int) fvm1.getDiscount();
                        totalFine = totalFine + (int) fvm1.getFine();

                        Iterator<Map.Entry<String, Object>> it = fvm1.getParticularsMap().entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, Object> entry = it.next();

                            String key = entry.getKey().toString();
                            int value = Integer.parseInt(entry.getValue().toString());

                            if (particulars.get(key) != null) {
                                int inner = (int) particulars.get(key);

                                particulars.put(key, inner + value);
                            } else {
                                particulars.put(key, value);
                            }

                        }
                    }

                    // These totals replace any same-named entries from the merged particulars.
                    if(totalDiscount!=0){
                        particulars.put("Discount",totalDiscount);
                    }

                    if(totalFine!=0){
                        particulars.put("Fine",totalFine);
                    }


                    StringBuilder pBuilder = new StringBuilder();

                    Iterator<Map.Entry<String, Object>> it1 = particulars.entrySet().iterator();
                    while (it1.hasNext()) {
                        Map.Entry<String, Object> entry = it1.next();
                        pBuilder.append(entry.getKey() + " : " + entry.getValue() + "\n");
                    }

                    // Drops the last two characters of the trailing separator; the particulars
                    // text likewise drops its final newline.
                    if(selectedStageNames.length()>2){
                        selectedStageNames= new StringBuilder(selectedStageNames.substring(0, selectedStageNames.length() - 2));
                    }
                    if(pBuilder.length()>2){
                        pBuilder= new StringBuilder(pBuilder.substring(0, pBuilder.length() - 1));
                    }

                    textViewParticulars.setText(String.valueOf("Particulars :\n"+pBuilder));
                    bottomSheetHeading.setText(String.valueOf("Total : "+totalAmount));
                    textViewPaymentFor.setText(String.valueOf("Payment For : "+selectedStageNames));
                }

            }
        });
    }

    /**
     * Returns one stage's discount as zero or a negative whole number, so callers add it to reduce
     * a balance. With no category it returns 0. Otherwise the category's type and on fields pick
     * one of three rules.
     */
    private int getDiscount(String stageKey){

        if(discountSnap==null){
            return 0;
        }

        String discountName=discountSnap.child("name").getValue(String.class);
        String discountOn=discountSnap.child("on").getValue(String.class);
        String discountType=discountSnap.child("type").getValue(String.class);

        DataSnapshot discountSnapParticulars;
        DataSnapshot feeSnapParticulars;

        discountSnapParticulars=discountSnap.child("particulars");
        feeSnapParticulars=feeStagesSnap.child(stageKey).child("particulars");

        int finalDiscount=0;

        // AMOUNT with on PARTICULAR: for each fee particular, a discount entry with the same label
        // adds its amount, and an "ALL" entry adds once per stage. Example: particulars tuition
        // 1000 and lab 200 with discount entries tuition 50 and ALL 20 give 50 + 20 = 70, so -70
        // is returned.
        if(discountType.equals("AMOUNT")){
            // overall or on particular Amount
            if(discountOn.equals("PARTICULAR")){
                // on particular Amount
                boolean flag=false;
                for(DataSnapshot feeShot:feeSnapParticulars.getChildren()){
                    String feeKey=feeShot.getKey();
                    int amount=feeShot.getValue(Integer.class);

                    for(DataSnapshot disShot:discountSnapParticulars.getChildren()){
                        if(disShot.getKey().equals(feeKey)) {
                            finalDiscount = finalDiscount+disShot.getValue(Integer.class);
                        }

                        if(disShot.getKey().equals("ALL")) {
                            if(!flag) {
                                finalDiscount = finalDiscount + disShot.getValue(Integer.class);
                                flag=true;
                            }
                        }
                    }
                }

            }else{
                // overall Amount
                for(DataSnapshot disShot:discountSnapParticulars.getChildren()){
                    // AMOUNT with any other on value adds only the "ALL" entry, whatever the
                    // stage's particulars are.
                    if(disShot.getKey().equals("ALL")) {
                        finalDiscount = finalDiscount+disShot.getValue(Integer.class);
                    }
                }
            }
        }else{
            // on particular Percentage
            for(DataSnapshot feeShot:feeSnapParticulars.getChildren()){
                // Any type other than AMOUNT is a percentage per matching particular, truncated to
                // an int at each step. Example: tuition 1000 at 10 gives 100, then lab 250 at 2.5
                // adds 6.25 and truncates to 106, so -106 is returned.
                String feeKey=feeShot.getKey();
                int amount=feeShot.getValue(Integer.class);

                for(DataSnapshot disShot:discountSnapParticulars.getChildren()){
                    if(disShot.getKey().equals(feeKey)) {
                        finalDiscount = (int)(finalDiscount+amount*disShot.getValue(Float.class)/100);
                    }
                }
            }
        }

        // Negated so the value can be added to a balance; the result is already whole, so the
        // rounding leaves it unchanged.
        return -Math.round(finalDiscount);

    }

    /**
     * firebaseUser is assigned only in this callback, while renderUI and the pay flows read it, so
     * they rely on the listener having fired after onStart registered it. A signed-out state hides
     * the progress dialog, opens OutActivity with CLEAR_TOP and finishes this screen.
     */
    private void setupAuthStateListener(){
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user == null) {
                    // user is signed out, go to the logged-out screen
                    MyUtils.hideProgress(context,progressDialog);
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }else{

                    // Re-read from the auth instance on each signed-in callback, so a change of
                    // user replaces the cached value.
                    firebaseUser=FirebaseAuth.getInstance().getCurrentUser();

                    // authFlag is only set here, on the first callback with a signed-in user.
                    if(firebaseUser!=null && !authFlag){
                        authFlag=true;
                    }
                }
            }
        };
    }

    /**
     * The drawer toggle is tied to the toolbar, so the toolbar's navigation button opens the
     * drawer.
     */
    private void setupNavigationDrawer(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.fee));
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Closes the drawer after every selection and reports the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        MyUtils.navigateStudent(item.getItemId(),context,toolbar,firebaseAuth);

        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * The home button returns to UserDashboardActivity with CLEAR_TOP and finishes this screen;
     * every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            Intent intent = new Intent(getApplicationContext(), UserDashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

        }
        return true;

    }

    /**
     * Dismissing here means a dialog left showing by an unfinished load or payment step is not
     * left over when the user comes back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        progressDialog.dismiss();
    }
    /**
     * Registered here and removed in onStop, so sign-out is only acted on while the screen is
     * visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        firebaseAuth.addAuthStateListener(authStateListener);
    }
    /**
     * The null check guards against removing a listener that was never created.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }
    /**
     * Runs on first display and on every return, including from ProcessPayment or checkout. It
     * clears the selection and resets the sheet texts and state, so no earlier selection appears
     * as still chosen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(mAdapter!=null){
            mAdapter.selectNone();
        }
        bottomSheetHeading.setText("Total : 0.0");
        textViewPaymentFor.setText("PaymentFor :");
        textViewParticulars.setText("Particulars :");
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Detaches the byStage payments listener, which would otherwise keep calling renderUI for a
     * destroyed activity. paymentsListener is only set once readStudentPayments has run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (paymentsListener != null) {
            paymentsReference.removeEventListener(paymentsListener);
        }
    }

    /**
     * AES encryption in ECB mode with PKCS5 padding, using the bytes of the aes_key string
     * resource as the key; the key must be 16, 24 or 32 bytes or init throws InvalidKeyException.
     * The ciphertext is returned as Base64 with the DEFAULT flag, which inserts line breaks.
     */
    public String encryptFile(String original) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException {

        SecretKey sKey = new SecretKeySpec(getString(R.string.aes_key).getBytes(), "AES");
        Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aesCipher.init(Cipher.ENCRYPT_MODE, sKey);
        byte[] cipherText = aesCipher.doFinal(original.getBytes());
        String encryptedMessage=Base64. encodeToString(cipherText, Base64.DEFAULT);

        return  encryptedMessage;
    }

    /**
     * Reverses encryptFile with the same resource key, cipher mode and Base64 flag. Both methods
     * use the platform default charset for string bytes, so text round-trips only when that
     * charset is the same on both sides.
     */
    public  String decryptFile(String cipherText) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException {

        SecretKey sKey = new SecretKeySpec(getString(R.string.aes_key).getBytes(), "AES");
        Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aesCipher.init(Cipher.DECRYPT_MODE, sKey);
        byte[] decryptedMessage = aesCipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT));

        return  new String(decryptedMessage);
    }
}
