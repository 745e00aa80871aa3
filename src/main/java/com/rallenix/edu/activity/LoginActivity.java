/*
 * Runs the start screen, where a user signs in with email and password, creates an account,
 * requests a password reset email, or signs in by phone after looking up students registered under
 * a contact number. Email login and sign-up only start Firebase authentication. The auth state
 * listener registered in onStart then chooses the next screen from flagLoginClicked and name,
 * which the attempt methods set just before calling Firebase. Phone sign-in runs its own chain:
 * the search stores matching students in studentsSnapshot, the verification callbacks store the
 * verification id, and a successful credential sign-in links those students to the user and opens
 * the dashboard. Shared settings live in LocalDB, and the listener's signed-out branch clears
 * them.
 */
package com.rallenix.edu.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.ConnectivityReceiver;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.SearchStudentModel;
import com.github.hujiaweibujidao.wava.Techniques;
import com.github.hujiaweibujidao.wava.YoYo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are filled in onCreate, linkUIVariables and setOnClickListeners before any listener can
 * fire, and the callbacks below read them later, so those setup calls must complete first.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Holds this activity so anonymous listeners can reach it where "this" would mean the listener
     * object.
     */
    private Context context;
    /**
     * One non-cancelable dialog is shared by every flow, so each path that shows it has to dismiss
     * or hide it on both success and failure; onStop also dismisses it.
     */
    private ProgressDialog progressDialog;
    private TextView textViewLogin, textViewSignup, textViewForgotPassword, textViewContact;
    private RelativeLayout relativeLayoutLogin, relativeLayoutSignup;
    private EditText editTextEmail, editTextPassword, editTextName,
            editTextEmailSignUp, editTextPasswordSignUp, editTextConfirmPassword,
            editTextDialog, editTextContact, editTextOtp;
    private Button buttonLogIn, buttonSignUp, buttonSubmitOtp, buttonSearch;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private LocalDB localDB;
    private TextInputLayout textInputLayoutEmail, textInputLayoutPassword,
            textInputLayoutName, textInputLayoutEmailSignUp,
            textInputLayoutPasswordSignUp, textInputLayoutConfirmPassword;
    /**
     * flagLoginClicked is true after a valid email login attempt and false after a valid sign-up
     * attempt, and it steers the auth listener. internalError records that the sign-up complete
     * listener has already reported a failure. Both start false.
     */
    private Boolean flagLoginClicked = false, internalError = false;
    private FirebaseFunctions firebaseFunctions;
    /**
     * Null until attemptSignup first runs; from then on it holds the last typed name, even when
     * that attempt failed validation.
     */
    private String name;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * mAuth and firebaseAuth both come from FirebaseAuth.getInstance(), the default-app instance,
     * so the phone code and the email code act on the same signed-in user.
     */
    private FirebaseAuth mAuth;
    private LinearLayout linearLayoutContact, linearLayoutOtp;
    /**
     * Assigned near the end of setOnClickListeners and read by the contact search listener when it
     * builds PhoneAuthOptions.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    private FirebaseUser mCurrentUser;
    /**
     * mVerificationId comes from onCodeSent and is consumed by the OTP button. contact is the
     * trimmed number from the last search.
     */
    private String mVerificationId,contact;
    private TextView textViewPolicy, textViewTerms;
    /**
     * Result of the last contact search that found at least one student; both phone sign-in
     * methods iterate it to build the student links.
     */
    DataSnapshot studentsSnapshot;
    private ArrayList<SearchStudentModel> listSearchStudents = new ArrayList<SearchStudentModel>();
    /**
     * Set by the auth listener whenever a user is signed in; addOpenUser reads its uid.
     */
    FirebaseUser firebaseUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_signup);

        context = this;
        localDB = new LocalDB(this);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.logging_in));
        progressDialog.setCancelable(false);
        mAuth = FirebaseAuth.getInstance();
        mCurrentUser = mAuth.getCurrentUser();
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseFunctions = FirebaseFunctions.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // A placeholder input for the reset dialog; resetEmail replaces it with a fresh EditText
        // on each call.
        editTextDialog = new EditText(this);
        editTextDialog.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        textViewPolicy = (TextView) findViewById(R.id.textViewPolicy);
        textViewPolicy.setPaintFlags(textViewPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Logs a LOGIN analytics event tagged "policy" before opening the page in WebViewActivity,
        // which receives the address in the "URL" extra.
        textViewPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "policy");
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("URL", "https://www.learning-portal.example/policy.html");
                startActivity(intent);
            }
        });

        textViewTerms = (TextView) findViewById(R.id.textViewTerms);
        textViewTerms.setPaintFlags(textViewTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Same pattern as the policy link, with the event tagged "terms".
        textViewTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "terms");
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("URL", "https://www.learning-portal.example/terms.html");
                startActivity(intent);
            }
        });

        // linkUIVariables must run before setOnClickListeners and showInitialAnimation, because
        // both dereference the views it looks up. setupAuthStateListener only builds the listener;
        // onStart registers it after onCreate returns.
        linkUIVariables();
        setOnClickListeners();
        setupAuthStateListener();
        showInitialAnimation();
    }

    /**
     * The zero-duration slides place the panels at once, with the login panel in view and the
     * sign-up panel moved out, before any staggered animation starts.
     */
    private void showInitialAnimation() {
        YoYo.with(Techniques.SlideInDown)
                .duration(0)
                .interpolate(new AccelerateDecelerateInterpolator())
                .playOn(relativeLayoutLogin);

        YoYo.with(Techniques.SlideOutDown)
                .duration(0)
                .interpolate(new AccelerateDecelerateInterpolator())
                .playOn(relativeLayoutSignup);
        // Each later view bounces over a longer time (1600, 1800, 2000, then 2200 ms for the
        // forgot-password link), so the form appears to settle from top to bottom.
        YoYo.with(Techniques.BounceInUp)
                .duration(1600)
                .interpolate(new AccelerateDecelerateInterpolator())
                .playOn(textInputLayoutEmail);

        YoYo.with(Techniques.BounceInUp)
                .duration(1800)
                .interpolate(new AccelerateDecelerateInterpolator())
                .playOn(textInputLayoutPassword);

        YoYo.with(Techniques.BounceInUp)
                .duration(2000)
                .interpolate(new AccelerateDecelerateInterpolator())
                .playOn(buttonLogIn);

        YoYo.with(Techniques.BounceInUp)
                .duration(2000)
                .interpolate(new AccelerateDecelerateInterpolator())
                .playOn(buttonLogIn);

        YoYo.with(Techniques.BounceInUp)
                .duration(2200)
                .interpolate(new AccelerateDecelerateInterpolator())
                .playOn(textViewForgotPassword);

    }

    /**
     * Looks up every view that the listeners and animations use; the ids must exist in
     * activity_login_signup, or the later calls on these fields would fail on null.
     */
    private void linkUIVariables() {
        textViewLogin = (TextView) findViewById(R.id.textViewLogin);
        textViewSignup = (TextView) findViewById(R.id.textViewSignup);
        textViewForgotPassword = (TextView) findViewById(R.id.textViewForgotPassword);

        linearLayoutContact = (LinearLayout) findViewById(R.id.linearLayoutContact);
        linearLayoutOtp = (LinearLayout) findViewById(R.id.linearLayoutOtp);
        buttonSubmitOtp = (Button) findViewById(R.id.buttonSubmitOtp);
        editTextOtp = (EditText) findViewById(R.id.editTextOtp);
        relativeLayoutLogin = (RelativeLayout) findViewById(R.id.relativeLayoutLogin);
        relativeLayoutSignup = (RelativeLayout) findViewById(R.id.relativeLayoutSignup);
        textViewContact = (TextView) findViewById(R.id.textViewContact);
        editTextContact = (EditText) findViewById(R.id.editTextContact);
        buttonSearch = (Button) findViewById(R.id.buttonSearch);
        buttonSignUp = (Button) findViewById(R.id.buttonSignUp);
        buttonLogIn = (Button) findViewById(R.id.buttonLogIn);
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextEmailSignUp = (EditText) findViewById(R.id.editTextEmailSignUp);
        editTextPasswordSignUp = (EditText) findViewById(R.id.editTextPasswordSignUp);
        editTextConfirmPassword = (EditText) findViewById(R.id.editTextConfirmPassword);

        textInputLayoutEmail = (TextInputLayout) findViewById(R.id.textInputLayoutEmail);
        textInputLayoutPassword = (TextInputLayout) findViewById(R.id.textInputLayoutPassword);
        textInputLayoutName = (TextInputLayout) findViewById(R.id.textInputLayoutName);
        textInputLayoutEmailSignUp = (TextInputLayout) findViewById(R.id.textInputLayoutEmailSignUp);
        textInputLayoutPasswordSignUp = (TextInputLayout) findViewById(R.id.textInputLayoutPasswordSignUp);
        textInputLayoutConfirmPassword = (TextInputLayout) findViewById(R.id.textInputLayoutConfirmPassword);
    }

    /**
     * Validates the login form and starts email sign-in only when both fields pass; otherwise it
     * marks the errors and moves focus.
     */
    private void attemptLogin() {

        // Hides the keyboard through whichever of the three views holds focus; if none of them
        // does, the keyboard is left as it is.
        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (editTextPassword.isFocused()) {
            inputManager.hideSoftInputFromWindow(editTextPassword.getWindowToken(), 0);
        } else if (editTextEmail.isFocused()) {
            inputManager.hideSoftInputFromWindow(editTextEmail.getWindowToken(), 0);
        } else if (buttonLogIn.isFocused()) {
            inputManager.hideSoftInputFromWindow(buttonLogIn.getWindowToken(), 0);
        }

        // Clears errors from the previous attempt so that only the current problems are shown.
        editTextEmail.setError(null);
        editTextPassword.setError(null);

        String email, password;
        email = this.editTextEmail.getText().toString();
        password = editTextPassword.getText().toString();

        // The checks run from the bottom field upward and each failure overwrites viewFocus, so
        // the field that ends up focused is the top-most failing one, email before password.
        boolean cancelFlag = false;
        View viewFocus = null;

        // For example, "abc" gets the at-least-6 message. An empty password fails this check too,
        // and the next check then replaces the message with the required-field one.
        if (password.length() < 6) {
            editTextPassword.setError(this.getResources().getString(R.string.at_least_6));
            viewFocus = editTextPassword;
            cancelFlag = true;
        }

        if (TextUtils.isEmpty(password)) {
            editTextPassword.setError(getString(R.string.error_field_required));
            viewFocus = editTextPassword;
            cancelFlag = true;
        }

        // Whatever isValidEmail returns for an empty string, the emptiness check below runs last
        // and leaves the required-field message.
        if (!MyUtils.isValidEmail(email)) {
            editTextEmail.setError(getString(R.string.invalid_email));
            viewFocus = editTextEmail;
            cancelFlag = true;
        }

        if (TextUtils.isEmpty(email)) {
            editTextEmail.setError(getString(R.string.error_field_required));
            viewFocus = editTextEmail;
            cancelFlag = true;
        }

        if (cancelFlag) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            viewFocus.requestFocus();
        } else {
            // The flag must be set before sign-in starts, because the auth listener can fire as
            // soon as sign-in succeeds and reads it to take the account-routing branch.
            flagLoginClicked = true;
            loginToFirebase(email, password);
        }
    }

    /**
     * On failure it shows a toast and dismisses the dialog. On success it only logs analytics and
     * leaves the dialog up, since the auth listener dismisses it after reading the user record and
     * then navigates.
     */
    private void loginToFirebase(String email, String password) {
        progressDialog.setMessage(getString(R.string.logging_in));
        progressDialog.show();
        firebaseAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            Toast.makeText(context, getString(R.string.wrong_email_password),
                                    Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "email_password");
                            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
                        }

                    }
                });
    }

    /**
     * Wires every button, link and keyboard action and builds the phone verification callbacks.
     * Everything here runs inside onCreate, before the user can tap anything.
     */
    private void setOnClickListeners() {

        // Contact search: it validates the number, finds students with that contact under the
        // stored center, lists them, and then starts phone verification of the number.
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputManager = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(buttonSearch.getWindowToken(), 0);

                // isConnected shows the offline snackbar itself when it returns false.
                if(!isConnected()){
                    showNoInternetSnack();
                }else{
                    // Kept in a field so the phone number and the prompt built below use the same
                    // trimmed value.
                    contact = editTextContact.getText().toString().trim();

                    boolean cancelFlag = false;
                    View viewFocus = null;

                    editTextContact.setError(null);

                    // An empty entry fails this check and also the length check below, which runs
                    // second, so the invalid message is the one that stays.
                    if (TextUtils.isEmpty(contact)) {
                        editTextContact.setError(getString(R.string.error_field_required));
                        viewFocus = editTextContact;
                        editTextContact.requestFocus();
                        cancelFlag = true;

                    }
                    // Only the length is checked. For example, "98765" (five characters) is
                    // rejected, while any text of ten or more characters passes to the query.
                    if (contact.length() < 10) {
                        editTextContact.setError(getString(R.string.invalid));
                        viewFocus = editTextContact;
                        editTextContact.requestFocus();
                        cancelFlag = true;

                    }
                    if (cancelFlag) {
                        // There was an error; don't attempt login and focus the first
                        // form field with an error.
                        viewFocus.requestFocus();
                    } else {
                        // Reads center/<center>/student/profile_short and keeps the children whose
                        // contact field equals the typed number. The center comes from LocalDB, so
                        // one must already be stored there.
                        Query  query = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url))
                                .child("center")
                                .child(localDB.getCenter())
                                .child("student").child("profile_short").orderByChild("contact").equalTo(contact);

                        // keepSynced keeps this query's data synced in the local cache, even after
                        // the single-value listener has detached.
                        query.keepSynced(true);

                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        progressDialog.dismiss();
                                        // With no match, only a toast is shown: no SMS is
                                        // requested and the contact panel stays visible.
                                        if (!dataSnapshot.hasChildren()) {
                                            Toast.makeText(context, getString(R.string.no_student_found), Toast.LENGTH_LONG).show();
                                        } else {
                                            // Stored for the sign-in methods, which read it after
                                            // verification to know which students to link.
                                            studentsSnapshot = dataSnapshot;
                                            String names = "";
                                            // Each student adds one line of the form name
                                            // course-batch. For example, name N, courseName C and
                                            // batchName B add "N C-B" and a newline, and a missing
                                            // field appears as "null" through string
                                            // concatenation.
                                            for (DataSnapshot child : studentsSnapshot.getChildren()) {
                                                String studentId = child.getKey();
                                                String studentName = child.child("name").getValue(String.class);
                                                String studentCourse = child.child("courseName").getValue(String.class);
                                                String studentBatch = child.child("batchName").getValue(String.class);
                                                names = names + studentName + " " + studentCourse + "-" + studentBatch + "\n";
                                            }
                                            textViewContact.setText(names + "\nEnter 6 Digit OTP code sent to +91 " + contact);

                                            // The number is the typed contact with "+91" in front,
                                            // so "9876543210" becomes "+919876543210". The
                                            // 60-second timeout bounds the verification attempt,
                                            // and setActivity ties the callbacks to this activity.
                                            PhoneAuthOptions options =
                                                    PhoneAuthOptions.newBuilder(mAuth)
                                                            .setPhoneNumber("+91" + contact)       // Phone number to verify
                                                            .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                                                            .setActivity(LoginActivity.this)                 // Activity (for callback binding)
                                                            .setCallbacks(mCallbacks)          // OnVerificationStateChangedCallbacks
                                                            .build();
                                            // Results arrive later through mCallbacks, as
                                            // onCodeSent, onVerificationCompleted or
                                            // onVerificationFailed.
                                            PhoneAuthProvider.verifyPhoneNumber(options);
                                            progressDialog.show();

                                            // Switches to the OTP panel at once;
                                            // onVerificationFailed switches back so the user can
                                            // search again.
                                            linearLayoutContact.setVisibility(View.GONE);
                                            linearLayoutOtp.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        progressDialog.dismiss();
                                        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }
                        );

                    }
                }


            }
        });


        // Returning true consumes every editor action on this field; only SEND starts a login, and
        // other actions do nothing.
        editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_SEND) {
                    attemptLogin();
                }
                return true;
            }
        });

        // Same handling for the confirm field, where DONE starts a sign-up.
        editTextConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    attemptSignup();
                }
                return true;
            }
        });

        buttonLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        buttonSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSignup();
            }
        });

        textViewLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel's alpha serves as the marker of which panel is showing. When the login
                // panel is already fully opaque, the tap does nothing, so the slides do not
                // replay.
                if (relativeLayoutLogin.getAlpha() != 1) {
                    // The same placement as showInitialAnimation, but over 400 ms so the swap is
                    // visible, followed by the same staggered bounce of the login fields.
                    YoYo.with(Techniques.SlideInDown)
                            .duration(400)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(relativeLayoutLogin);
                    YoYo.with(Techniques.SlideOutDown)
                            .duration(400)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(relativeLayoutSignup);
                    YoYo.with(Techniques.BounceInUp)
                            .duration(1600)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(textInputLayoutEmail);

                    YoYo.with(Techniques.BounceInUp)
                            .duration(1800)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(textInputLayoutPassword);
                    YoYo.with(Techniques.BounceInUp)
                            .duration(2000)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(buttonLogIn);

                    YoYo.with(Techniques.BounceInUp)
                            .duration(2200)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(textViewForgotPassword);
                }
            }
        });

        textViewForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetEmail();
            }
        });

        textViewSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Mirror of the login swap: sign-up slides up into view, login slides up out of
                // it, and the five sign-up views bounce in from 1600 to 2400 ms.
                if (relativeLayoutSignup.getAlpha() != 1) {
                    YoYo.with(Techniques.SlideInUp)
                            .duration(400)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(relativeLayoutSignup);
                    YoYo.with(Techniques.SlideOutUp)
                            .duration(400)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(relativeLayoutLogin);
                    YoYo.with(Techniques.BounceInUp)
                            .duration(1600)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(textInputLayoutName);
                    YoYo.with(Techniques.BounceInUp)
                            .duration(1800)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(textInputLayoutEmailSignUp);
                    YoYo.with(Techniques.BounceInUp)
                            .duration(2000)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(textInputLayoutPasswordSignUp);
                    YoYo.with(Techniques.BounceInUp)
                            .duration(2200)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(textInputLayoutConfirmPassword);
                    YoYo.with(Techniques.BounceInUp)
                            .duration(2400)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(buttonSignUp);
                }
            }
        });



        // Phone verification callbacks. They are assigned here, which is before any search click
        // can happen, so the search listener finds them set.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(@NonNull PhoneAuthCredential credential) {

                signInWithPhoneAuthCredential(credential);

            }

            @Override
            public void onVerificationFailed(@NonNull FirebaseException e) {
                // Hides the progress dialog, reports the error, and restores the contact panel so
                // the user can retry.
                Log.w("mylog", "onVerificationFailed", e);
                MyUtils.hideProgress(LoginActivity.this,progressDialog);

                // An invalid-credential error shows the library's message, a too-many-requests
                // error shows a fixed quota text, and any other error shows its own message.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    Toast.makeText(getApplicationContext(), e.getMessage().toString(), Toast.LENGTH_LONG).show();
                }
                else if (e instanceof FirebaseTooManyRequestsException) {
                    Toast.makeText(getApplicationContext(), "SMS Quota exceeded", Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }

                linearLayoutContact.setVisibility(View.VISIBLE);
                linearLayoutOtp.setVisibility(View.GONE);

            }
            @Override
            public void onCodeSent(String verificationId,PhoneAuthProvider.ForceResendingToken token) {
                Log.d("mylog", "onCodeSent:" + verificationId);
                MyUtils.hideProgress(LoginActivity.this,progressDialog);

                linearLayoutContact.setVisibility(View.GONE);
                linearLayoutOtp.setVisibility(View.VISIBLE);
                editTextOtp.requestFocus();

                mVerificationId = verificationId;
            }
        };


        // Manual OTP route. "12345" is rejected and "123456" is accepted. Only the length is
        // checked, so a longer entry also goes on to getCredential.
        buttonSubmitOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String otp = editTextOtp.getText().toString();
                if (otp.isEmpty() || otp.length() < 6) {
                    editTextOtp.setError("Invalid OTP");
                } else {
                    PhoneAuthCredential phoneAuthCredential = PhoneAuthProvider.getCredential(mVerificationId, otp);
                    progressDialog.show();
                    signInWithPhoneAuthCredentialOTP(phoneAuthCredential);
                }
            }
        });

    }

    /**
     * Manual route of phone sign-in. It signs in with the typed-code credential, writes links from
     * each found student to this user, then opens the user dashboard. The listener is registered
     * against this activity, so the Tasks API removes it when the activity stops.
     */
    public void signInWithPhoneAuthCredentialOTP(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d("mylog", "signInWithCredential:success");
                            // The user is taken from the sign-in result rather than from
                            // FirebaseAuth's current user.
                            FirebaseUser user = task.getResult().getUser();
                            if (user != null) {

                                // Builds a map from student id to the center_code string, taken
                                // from studentsSnapshot, which the contact search set. For
                                // example, students s1 and s2 give {s1: code, s2: code}.
                                Map<String, Object> childUpdates = new HashMap<String, Object>();
                                for (DataSnapshot child : studentsSnapshot.getChildren()) {
                                    String studentId = child.getKey();
                                    childUpdates.put(studentId ,getString(R.string.center_code));

                                }

                                // setValue replaces the whole user/<uid>/students node, so any
                                // links already stored there are dropped.
                                FirebaseDatabase.getInstance()
                                        .getReferenceFromUrl(getString(R.string.database_url))
                                        .child("user")
                                        .child(user.getUid())
                                        .child("students")
                                        .setValue(childUpdates)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {

                                                MyUtils.hideProgress(context, progressDialog);

                                                // CLEAR_TASK with NEW_TASK empties the task before
                                                // the dashboard starts, so Back does not return to
                                                // this screen.
                                                Intent intent = new Intent(LoginActivity.this, UserDashboardActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);

                                                finish();

                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                // The user stays signed in and on this screen, with
                                                // a generic failure toast.
                                                MyUtils.hideProgress(context, progressDialog);
                                                MyUtils.logThis(e.getMessage());
                                                Toast.makeText(context, getString(R.string.unable_to_submit), Toast.LENGTH_LONG).show();
                                            }
                                        });


                            }

                        } else {
                            // Sign in failed, display a message and update the UI
                            Log.w("mylog", "signInWithCredential:failure", task.getException());
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                            }
                            // Every failure, whatever the exception, ends with the same "wrong
                            // OTP" toast.
                            MyUtils.hideProgress(LoginActivity.this,progressDialog);
                            Toast.makeText(context, "wrong OTP", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Automatic route of phone sign-in, reached from onVerificationCompleted when the credential
     * arrives without the code being typed. It matches the manual route except that it hides the
     * progress dialog before the write.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d("mylog", "signInWithCredential:success");

                            // Reads the user from firebaseAuth, the same default instance that
                            // mAuth used for sign-in.
                            if (firebaseAuth.getCurrentUser() != null) {
                                MyUtils.hideProgress(LoginActivity.this,progressDialog);

                                Map<String, Object> childUpdates = new HashMap<String, Object>();
                                for (DataSnapshot child : studentsSnapshot.getChildren()) {
                                    String studentId = child.getKey();
                                    childUpdates.put(studentId, getString(R.string.center_code));
                                }

                                // Writes the same student-to-center map as the manual route,
                                // replacing user/<uid>/students as a whole.
                                FirebaseDatabase.getInstance()
                                        .getReferenceFromUrl(getString(R.string.database_url))
                                        .child("user")
                                        .child(firebaseAuth.getCurrentUser().getUid())
                                        .child("students")
                                        .setValue(childUpdates)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {

                                                MyUtils.hideProgress(context, progressDialog);

                                                Intent intent = new Intent(LoginActivity.this, UserDashboardActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);

                                                finish();

                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                MyUtils.hideProgress(context, progressDialog);
                                                MyUtils.logThis(e.getMessage());
                                                Toast.makeText(context, getString(R.string.unable_to_submit), Toast.LENGTH_LONG).show();
                                            }
                                        });

                            }

                        } else {
                            // Sign in failed, display a message and update the UI
                            MyUtils.hideProgress(LoginActivity.this,progressDialog);
                            Log.w("mylog", "signInWithCredential:failure", task.getException());
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                            }

                            // Unlike the manual route, the exception's own message is shown.
                            Toast.makeText(getApplicationContext(), task.getException().getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Shows a dialog for the address to send a password reset link to, prefilled from the login
     * email field.
     */
    private void resetEmail() {

        // A new EditText on each call, since a view already attached to an earlier dialog cannot
        // be given to another parent.
        editTextDialog = new EditText(this);
        editTextDialog.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        editTextDialog.setText(editTextEmail.getText().toString());

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogDark));
        builder.setTitle(this.getResources().getString(R.string.email));
        builder.setMessage(this.getResources().getString(R.string.tell_email));
        builder.setView(editTextDialog);
        builder.setPositiveButton(this.getResources().getString(R.string.send),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        final String textDialogEmail = editTextDialog.getText().toString();
                        // Only emptiness is checked here; a malformed address is left to Firebase,
                        // whose failure listener shows the error.
                        if (TextUtils.isEmpty(textDialogEmail)) {
                            MyUtils.showSimpleDialog(context, getString(R.string.invalid_email), getString(R.string.error_field_required));
                        } else {
                            // Replaces whatever message the shared dialog last held;
                            // loginToFirebase and signUpToFirebase set their own message before
                            // showing it.
                            progressDialog.show();
                            progressDialog.setMessage(getString(R.string.processing));

                            firebaseAuth.sendPasswordResetEmail(textDialogEmail)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            // The progress dialog closes on either outcome, and
                                            // only success also closes the input dialog and
                                            // confirms the address.
                                            progressDialog.dismiss();

                                            if (task.isSuccessful()) {
                                                dialog.dismiss();
                                                MyUtils.showSimpleDialog(context, "Email sent", "password reset link sent to " + textDialogEmail);
                                            }
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            // Shows the failure reason; the complete listener
                                            // above has already dismissed the progress dialog.
                                            MyUtils.showSimpleDialog(context, "OOPS", e.getMessage());
                                        }
                                    });
                        }
                    }
                });
        builder.setNegativeButton(this.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Central router for every sign-in route. FirebaseAuth calls it once when it is registered in
     * onStart and again whenever the signed-in user changes. Sign-up and email login only start
     * authentication, and navigation happens here; phone sign-in navigates by itself.
     */
    private void setupAuthStateListener() {

        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {

                // Runs on every auth change, including the first call when the listener is
                // registered, when there may be no user.
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // user is logged in
                    firebaseUser = user;
                    MyUtils.logThis("uid = " + firebaseUser.getUid());
                    // flagLoginClicked picks the branch. attemptLogin sets it to true and
                    // attemptSignup sets it to false and sets name. Any other arrival with a
                    // signed-in user, such as completing phone sign-in, has no name to set up and
                    // takes neither branch.
                    if (flagLoginClicked) {

                        // Reads the whole user/<uid> node once to decide which kind of account
                        // this is.
                        DatabaseReference mUserDatabase = FirebaseDatabase.getInstance()
                                .getReferenceFromUrl(getString(R.string.database_url))
                                .child("user")
                                .child(firebaseUser.getUid());
                        mUserDatabase.keepSynced(true);

                        mUserDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                progressDialog.dismiss();

                                // The authorization child marks a staff account. It is checked
                                // first, so a user with both authorization and students goes to
                                // the staff dashboard.
                                if (dataSnapshot.child("authorization").exists()) {
                                    MyUtils.logThis("User has staff account");
                                    //user has staff account

                                    String center = dataSnapshot.child("profile").child("defaultCenter").getValue(String.class);
                                    localDB.setCenter(center);
                                    localDB.setIsStaffAccount();

                                    Intent intent = new Intent(context, StaffDashboardActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();

                                } else if (dataSnapshot.child("students").exists()) {
                                    MyUtils.logThis("User has student account");
                                    //user has student account

                                    for (DataSnapshot child : dataSnapshot.child("students").getChildren()) {
                                        String studentId = child.getKey();
                                        String defaultStudentCenter = child.getValue(String.class);
                                        localDB.setDefaultStudent(studentId);
                                        localDB.setDefaultStudentCenter(defaultStudentCenter);
                                    }

                                    Intent intent = new Intent(context, UserDashboardActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();

                                } else {
                                    MyUtils.logThis("Plane user just signed up");

                                    //plane user just signed up
                                    Intent intent = new Intent(context, SearchStudentActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);

                                    finish();

                                }


                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                progressDialog.dismiss();
                                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });


                    } else if (name != null) {
                        // setup profile

                        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                .setDisplayName(name).build();

                        firebaseUser
                                .updateProfile(profileUpdates)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        // A failed update only shows a toast; the navigation below
                                        // runs on both outcomes.
                                        if (!task.isSuccessful()) {
                                            progressDialog.dismiss();
                                            Toast.makeText(context, getString(R.string.oops),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        // Any app_type value other than "open" goes straight to
                                        // the user dashboard.
                                        if (!getResources().getString(R.string.app_type).equals("open")) {
                                            Intent intent = new Intent(context, UserDashboardActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                            finish();
                                        } else {
                                            MyUtils.hideProgress(context, progressDialog);

                                            // In the "open" build the user is asked whether they
                                            // are a registered student. The dialog cannot be
                                            // cancelled, so one of the two buttons must be chosen.
                                            androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(
                                                    new ContextThemeWrapper(context, R.style.DialogWhite));
                                            alertDialogBuilder.setTitle("Registered student !");
                                            alertDialogBuilder.setCancelable(false);
                                            alertDialogBuilder
                                                    .setMessage("are you a registered student of this institute studying In-Campus/Off-Campus ?")
                                                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                            // Opens the search on top of this activity without
                                                            // finishing it, so Back returns here.
                                                            Intent intent = new Intent(context, SearchStudentActivity.class);
                                                            startActivity(intent);
                                                        }
                                                    })
                                                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                            MyUtils.hideProgress(context, progressDialog);
                                                            // Sends an unregistered user to registration and
                                                            // clears the task, so this screen is gone from the
                                                            // back stack.
                                                            Intent intent = new Intent(context, UserRegistrationActivity.class);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            startActivity(intent);
                                                            finish();
                                                        }
                                                    });
                                            alertDialogBuilder.show();
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // Shows the update failure and closes the progress dialog,
                                        // in addition to the complete listener's handling.
                                        MyUtils.showSimpleDialog(context, "OOPS", e.getMessage());
                                        progressDialog.dismiss();
                                    }
                                });
                    }


                } else {
                    // user is logged out
                    MyUtils.logThis("user signed out");
                    // Clears the center, default student, default student center and staff flag,
                    // so a later sign-in does not inherit them. This also runs on the first
                    // callback when nobody is signed in.
                    localDB.removeCenter();
                    localDB.removeDefaultStudent();
                    localDB.removeDefaultStudentCenter();
                    localDB.resetIsStaffAccount();
                    progressDialog.dismiss();
                }
            }
        };
    }

    /**
     * Calls the "addOpenUser" HTTPS function with the app's center code and, on success, makes the
     * current user their own default student at that center before opening registration.
     */
    private void addOpenUser() {

        JSONObject params = new JSONObject();

        // JSONObject.put throws here only for a null name or a non-finite number. The call below
        // still runs after the catch.
        try {
            params.put("center", getResources().getString(R.string.center_code));
        } catch (JSONException e) {
            progressDialog.dismiss();
            e.printStackTrace();
        }

        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();

        mFunctions
                .getHttpsCallable("addOpenUser")
                .call(params)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        progressDialog.dismiss();
                        if (task.isSuccessful()) {
                            // The function's data is read as text; any result containing "Error"
                            // is treated as a failure reported by the server and shown in a
                            // dialog.
                            String result = task.getResult().getData().toString();
                            if (result.contains("Error")) {
                                MyUtils.showSimpleDialog(context, "OOPS", result);
                            } else {
                                Intent intent = new Intent(context, UserRegistrationActivity.class);
                                // Uses the uid of firebaseUser, which the auth listener sets, so a
                                // user must be signed in before this call.
                                localDB.setDefaultStudent(firebaseUser.getUid());
                                localDB.setDefaultStudentCenter(getResources().getString(R.string.center_code));
                                MyUtils.hideProgress(context, progressDialog);

                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            progressDialog.dismiss();
                            MyUtils.showSimpleDialog(context, "Error", task.getException().toString());
                        }
                    }
                });
    }

    /**
     * Validates the sign-up form and starts account creation only when all fields pass.
     */
    private void attemptSignup() {

        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (editTextName.isFocused()) {
            inputManager.hideSoftInputFromWindow(editTextName.getWindowToken(), 0);
        } else if (editTextEmailSignUp.isFocused()) {
            inputManager.hideSoftInputFromWindow(editTextEmail.getWindowToken(), 0);
        } else if (editTextPasswordSignUp.isFocused()) {
            inputManager.hideSoftInputFromWindow(editTextPassword.getWindowToken(), 0);
        } else if (editTextConfirmPassword.isFocused()) {
            inputManager.hideSoftInputFromWindow(editTextConfirmPassword.getWindowToken(), 0);
        } else if (buttonSignUp.isFocused()) {
            inputManager.hideSoftInputFromWindow(buttonSignUp.getWindowToken(), 0);
        }

        editTextName.setError(null);
        editTextEmailSignUp.setError(null);
        editTextPasswordSignUp.setError(null);
        editTextConfirmPassword.setError(null);

        // name is assigned before validation, so it is updated even when the attempt is rejected.
        name = this.editTextName.getText().toString();
        String email = editTextEmailSignUp.getText().toString();
        String password = editTextPasswordSignUp.getText().toString();
        String confirmPassword = editTextConfirmPassword.getText().toString();

        boolean cancelFlag = false;
        View viewFocus = null;

        // The checks run upward through confirm, password, match, email and name, and the last
        // failure sets viewFocus, so the top-most bad field gets focus.
        if (confirmPassword.length() < 6) {
            editTextConfirmPassword.setError(this.getResources().getString(R.string.at_least_6));
            viewFocus = editTextConfirmPassword;
            cancelFlag = true;
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            editTextConfirmPassword.setError(getString(R.string.error_field_required));
            viewFocus = editTextConfirmPassword;
            cancelFlag = true;
        }

        if (password.length() < 6) {
            editTextPasswordSignUp.setError(this.getResources().getString(R.string.at_least_6));
            viewFocus = editTextPasswordSignUp;
            cancelFlag = true;
        }

        if (TextUtils.isEmpty(password)) {
            editTextPasswordSignUp.setError(getString(R.string.error_field_required));
            viewFocus = editTextPasswordSignUp;
            cancelFlag = true;
        }

        // For example, "abcdef" and "abcdeg" both pass the length checks but differ, so both
        // fields are cleared and marked; focus goes to the password unless email or name also
        // failed.
        if (!password.equals(confirmPassword)) {
            editTextPasswordSignUp.setText("");
            editTextConfirmPassword.setText("");
            editTextPasswordSignUp.setError(this.getResources().getString(R.string.passwords_do_not_match));
            editTextConfirmPassword.setError(this.getResources().getString(R.string.passwords_do_not_match));
            viewFocus = editTextPasswordSignUp;
            cancelFlag = true;
        }

        if (!MyUtils.isValidEmail(email)) {
            editTextEmailSignUp.setError(getString(R.string.invalid_email));
            viewFocus = editTextEmailSignUp;
            cancelFlag = true;
        }

        if (TextUtils.isEmpty(email)) {
            editTextEmailSignUp.setError(getString(R.string.error_field_required));
            viewFocus = editTextEmailSignUp;
            cancelFlag = true;
        }

        if (TextUtils.isEmpty(name)) {
            editTextName.setError(getString(R.string.error_field_required));
            viewFocus = editTextName;
            cancelFlag = true;
        }

        if (cancelFlag) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            viewFocus.requestFocus();
        } else {
            // Setting the flag to false, with name already set, makes the auth listener take the
            // profile setup branch once the account exists.
            flagLoginClicked = false;
            signUpToFirebase(email, password);
        }
    }

    /**
     * Creates the account with the given email and password. Success only logs a "signup"
     * analytics event and leaves the progress dialog up, while the auth listener sets the display
     * name and navigates.
     */
    private void signUpToFirebase(String email, String password) {

        progressDialog.setMessage(getString(R.string.signing_up));
        progressDialog.show();

        firebaseAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            MyUtils.showSimpleDialog(context, getString(R.string.failed_to_create_user), task.getException().getMessage());
                            // Lets the failure listener skip a second dialog for the same failure
                            // if it runs after this one.
                            internalError = true;
                            progressDialog.dismiss();
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "signup");
                            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (!internalError)
                            MyUtils.showSimpleDialog(context, "OOPS", e.getMessage());
                        progressDialog.dismiss();
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering the listener makes Firebase call it once with the current state; together
        // with the removal in onStop, the listener is active only while the screen is visible.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the shared dialog so that its window does not stay up while the activity is
        // stopped.
        progressDialog.dismiss();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }


    /**
     * Anchors the snackbar to the search button and sets its text to white through Material's
     * snackbar_text view.
     */
    private void showNoInternetSnack() {
        String message = getResources().getString(R.string.no_internet_connection);
        Snackbar snackbar;
        snackbar = Snackbar.make(buttonSearch, message, Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        TextView textView = snackBarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Reads the connection state from ConnectivityReceiver, shows the offline snackbar when there
     * is no connection, and returns the flag.
     */
    private boolean isConnected() {
        boolean connected = ConnectivityReceiver.isConnected();
        if (!connected) {
            showNoInternetSnack();
        }
        return connected;
    }

}
