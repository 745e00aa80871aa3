/*
 * Shows the result of a payment that the launching intent reports, and on success builds a receipt
 * link. Status, reference number and amount come from intent extras in init. Two reads from
 * Firebase Realtime Database then run independently. The student profile read starts in onCreate.
 * The transaction read starts only after the auth listener, registered in onStart, first reports a
 * signed-in user, because its path needs that user's uid. Each read callback sets its own flag and
 * calls onReady, so the screen is drawn once, by whichever callback finishes second.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.StudentModel;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;

public class UserShowPayment extends AppCompatActivity {

    private ImageView imageViewStatus;
    private TextView textViewReferenceNo, textViewAmount, textViewStatus, textViewReceipt;
    private Button buttonNext;
    private LinearLayout linearLayoutStatus, linearLayoutReceipt;
    private ImageButton imageButtonReceipt;

    /**
     * Filled in init from the intent extras "URL", "key" and "otpCode"; showStatus picks the
     * success or failure branch by whether paymentStatus contains "success".
     */
    private String paymentStatus, refNo, balance;
    private Context context;
    /**
     * Each snapshot is held until both reads have finished, then consumed by showStatus.
     */
    private DataSnapshot snapStudent, dataSnapshotTransaction;
    private ProgressDialog progressDialog;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Ensures readTransaction starts at most once, although the auth listener fires on every
     * onStart and every sign-in change.
     */
    private Boolean authFlag = false;
    private FirebaseFunctions firebaseFunctions;
    private LocalDB localDB;
    /**
     * Set by the two read callbacks; onReady needs both to be true.
     */
    private boolean transactionRead = false, studentRead = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_status);
        // init must run first, because readStudent and the auth listener use context, localDB and
        // refNo, and onStart uses the firebaseAuth assigned there.
        init();
        setupAuthStateListener();

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserShowPayment.this.finish();
            }
        });
        readStudent();
    }

    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // With no signed-in user, the app opens LoginActivity, clearing any activities
                // above it in the task, and closes this screen.
                if (firebaseAuth.getCurrentUser() == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    UserShowPayment.this.finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    MyUtils.logThis("auth firebaseUser");
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        readTransaction();
                    }
                }
            }
        };
    }

    private void readStudent() {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // Path is center/<default center>/student/profile/<default student>, both ids taken from
        // LocalDB.
        DatabaseReference reference = database.getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("student/profile").child(localDB.getDefaultStudent());
        // keepSynced keeps a local copy of this location synced, so the single read can be served
        // from the cache.
        reference.keepSynced(true);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                snapStudent = snapshot;
                studentRead = true;
                onReady();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Only a toast is shown; studentRead stays false, so onReady never draws the
                // status.
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void readTransaction() {
        //read payment receipt number from transaction
        MyUtils.logThis("firebaseUser.getUid()=" + firebaseUser.getUid());
        MyUtils.logThis("refNo=" + refNo);
        // The path is center/<default center>/transaction/initiated/<uid>/<refNo>, so it needs a
        // signed-in user and the "key" extra.
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("transaction").child("initiated").child(firebaseUser.getUid()).child(refNo).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                dataSnapshotTransaction = snapshot;
                MyUtils.logThis("trans =" + dataSnapshotTransaction.toString());
                // The receipt number is shown as soon as the transaction arrives, even if the
                // student read is still pending.
                textViewReceipt.setText("Receipt No. : " + dataSnapshotTransaction.child("byAll").child("receiptNo").getValue());
                transactionRead = true;
                onReady();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                // transactionRead stays false, so nothing is drawn; only the spinner is removed.
                MyUtils.hideProgress(context, progressDialog);
            }
        });
    }

    /**
     * Called from both callbacks, which run on the main thread, so the two flags are read without
     * contention. Only the later of the two calls passes the check.
     */
    private void onReady() {
        if (studentRead&&transactionRead){
            showStatus();
        }
    }

    private void init() {
        context = this;
        localDB = new LocalDB(this);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        // The dialog cannot be dismissed by the user. It stays up until showStatus, a transaction
        // error or onPause hides it.
        progressDialog.setCanceledOnTouchOutside(false);


        MyUtils.showProgress(context, progressDialog);

        linearLayoutStatus = findViewById(R.id.linearLayoutStatus);
        textViewReceipt = findViewById(R.id.textViewReceipt);

        linearLayoutReceipt = findViewById(R.id.linearLayoutReceipt);
        imageButtonReceipt = findViewById(R.id.imageButtonReceipt);

        imageViewStatus = findViewById(R.id.imageViewStatus);
        buttonNext = findViewById(R.id.buttonNext);
        textViewReferenceNo = findViewById(R.id.textViewReferenceNo);
        textViewAmount = findViewById(R.id.textViewAmount);
        textViewStatus = findViewById(R.id.textViewStatus);


        paymentStatus = getIntent().getStringExtra("URL");
        refNo = getIntent().getStringExtra("key");
        balance = getIntent().getStringExtra("otpCode");

        textViewAmount.setText("Amount : " + balance + " INR");

        // On failure the reference line is left unset; refNo appears inside the status text
        // instead.
        if (paymentStatus.contains("success")) {
            textViewReferenceNo.setText("Reference No. : " + refNo);
        }
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFunctions = FirebaseFunctions.getInstance();
    }

    private void showStatus() {
        if (paymentStatus.contains("success")) {
            //payment is successful

            textViewStatus.setText("Transaction Complete");
            imageViewStatus.setImageResource(R.drawable.ic_done);
            imageViewStatus.setBackgroundResource(R.drawable.round_green);
            linearLayoutReceipt.setVisibility(View.VISIBLE);

            StudentModel student = snapStudent.getValue(StudentModel.class);
            StringBuilder stages = new StringBuilder();
            // Joins the paymentStages values with ", " and then drops the last separator. For
            // example, "Term 1" and "Term 2" become "Term 1, Term 2, " and then "Term 1, Term 2".
            // With no stages the builder stays empty.
            for (DataSnapshot snapshot : dataSnapshotTransaction.child("byAll").child("paymentStages").getChildren()) {
                stages.append(snapshot.getValue(String.class)).append(", ");
            }
            if (stages.length() > 2) {
                stages = new StringBuilder(stages.substring(0, stages.length() - 2));
            }


            // Builds a JSON-style object from the particulars children, each value read as a Long.
            // For example, tuition=500 and lab=200 give {"tuition":500,"lab":200}, and no children
            // give {}.
            String encode = "{";
            for (DataSnapshot snapshot : dataSnapshotTransaction.child("byAll").child("particulars").getChildren()) {
                encode += "\"" + snapshot.getKey() + "\":" + snapshot.getValue(Long.class) + ",";
            }

            // drop the trailing comma, if any
            if (encode.endsWith(",")) {
                encode = encode.substring(0, encode.length() - 1);
            }
            encode = encode + "}";


            // The query string joins student fields, transaction fields, the stage list and the
            // particulars object; remarks is sent empty.
            String qs = "amountPaid=" + balance +
                    "&name=" + student.getName() + "&fatherName=" + snapStudent.child("father").child("name").getValue(String.class) +
                    "&class=" + student.getCourseName() + " - " + student.getBatchName() +
                    "&studentId=" + student.getId() + "&roll=" + student.getRoll() +
                    "&recipt=" + dataSnapshotTransaction.child("byAll").child("receiptNo").getValue() +
                    "&date=" + dataSnapshotTransaction.child("byAll").child("date").getValue() +
                    "&paymentFor=" + stages +
                    "&mode=" + dataSnapshotTransaction.child("byAll").child("paymentMode").getValue() +
                    "&remarks=" +
                    "&particulars=" + encode +
                    "&client=android";

            // The query string is escaped with Uri.encode and appended after "?" to a page named
            // after the default center.
            final String finalReceiptUrl = "https://edu.receipts.example/admin/receipt/" + localDB.getDefaultStudentCenter() + ".html?" + Uri.encode(qs);

            // The click handler is set only on the success path, where the receipt layout is
            // visible.
            imageButtonReceipt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("URL", finalReceiptUrl);
                    startActivity(intent);
                }
            });

        } else {
            //payment failed
            MyUtils.logThis("payment failed : " + refNo);
            // On failure refNo is shown as the status text, and the receipt section is hidden.
            textViewStatus.setText("Transaction Failed" + "\n" + "Status : " + refNo);
            imageViewStatus.setImageResource(R.drawable.ic_exclamation);
            imageViewStatus.setBackgroundResource(R.drawable.round_red);
            linearLayoutReceipt.setVisibility(View.GONE);
        }
        // The spinner is removed and the Next button shown only after one of the two branches has
        // drawn the result.
        MyUtils.hideProgress(context, progressDialog);
        buttonNext.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is not shown again on resume; a read that finishes later still updates the
        // views.
        MyUtils.hideProgress(context, progressDialog);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Firebase calls the listener once at registration with the current state. That call is
        // what triggers the first readTransaction.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }
}
