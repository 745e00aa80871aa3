/*
 * Drives the sign-in screen through Robolectric and checks where each route leads and what it
 * writes. Every test starts from an emptied store, seeds JSON data and accounts through TestData,
 * then types into fields, clicks views and calls TestData.idle() so that pending work settles
 * before asserting. The outcomes are checked through field errors, toasts, dialogs, the next
 * started Intent, LocalDB values and read-back database paths. Several flows carry on into the
 * screen they open, such as student search, registration, the dashboard and the web page, by
 * building that activity from the captured Intent.
 */
package com.rallenix.edu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.activity.LoginActivity;
import com.rallenix.edu.activity.ManageStudentsActivity;
import com.rallenix.edu.activity.SearchStudentActivity;
import com.rallenix.edu.activity.StaffDashboardActivity;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.activity.UserRegistrationActivity;
import com.rallenix.edu.activity.WebViewActivity;
import com.rallenix.edu.helper.LocalDB;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LoginActivity's routes and the screens they open: SearchStudentActivity, UserRegistrationActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Two active students at center NOORUL in the same course and batch. The contact of s1,
     * 9811111111, drives the phone and contact searches, and the id of s2, N002, drives the id
     * search.
     */
    private static final String STUDENTS = "{\"student\": {\"profile_short\": {"
            + "\"s1\": {\"name\": \"Anu Thomas\", \"id\": \"N001\", \"contact\": \"9811111111\", \"courseName\": \"Class 10\", \"batchName\": \"Morning\", \"gender\": \"Female\", \"active\": true},"
            + "\"s2\": {\"name\": \"Rahul Nair\", \"id\": \"N002\", \"contact\": \"9822222222\", \"courseName\": \"Class 10\", \"batchName\": \"Morning\", \"gender\": \"Male\", \"active\": true}}}}";

    @Before
    public void setUp() {
        // Runs before every test so that seeded data and the signed-in user from one test do not
        // leak into the next.
        TestData.reset();
    }

    private static LoginActivity startLogin() {
        // setup() takes the activity through create, start and resume so its views exist and its
        // listeners are attached before any typing.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestData.idle();
        return activity;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the field shows no error, which is what assertNull-style checks would rely
     * on.
     */
    private static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles after every click so any database or auth callback the click started has run
        // before the caller asserts.
        TestData.idle();
    }

    private static Object read(String path) {
        // A one-element array serves as a writable holder, because the anonymous listener cannot
        // assign to a local variable.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        TestData.idle();
        // Stays null if the listener never fired during idle() or if the read was cancelled, so a
        // null result can mean either a missing value or an undelivered callback.
        return value[0];
    }

    /** Signs in with email and password on a fresh login screen; returns the screen it opened. */
    private static Intent logIn(String email, String password) {
        LoginActivity login = startLogin();
        type(login, R.id.editTextEmail, email);
        type(login, R.id.editTextPassword, password);
        click(login, R.id.buttonLogIn);
        // getNextStartedActivity() pops the oldest started Intent and returns null when nothing
        // was started, as for the wrong password below.
        return shadowOf(login).getNextStartedActivity();
    }

    private static String account(String email) {
        // The account is signed in once so that it exists and has a uid, then signed out so that
        // the test begins with nobody signed in.
        String uid = TestData.signIn(email);
        FirebaseAuth.getInstance().signOut();
        TestData.idle();
        return uid;
    }

    @Test
    public void logInChecksTheFields() {
        LoginActivity login = startLogin();
        // Clicking with both fields empty must mark each one as required.
        click(login, R.id.buttonLogIn);
        assertEquals("This field is required", error(login, R.id.editTextEmail));
        assertEquals("This field is required", error(login, R.id.editTextPassword));

        type(login, R.id.editTextEmail, "parent@x");
        // "abc" has three characters, below the six-character minimum the password error names.
        type(login, R.id.editTextPassword, "abc");
        click(login, R.id.buttonLogIn);
        assertEquals("Invalid email address", error(login, R.id.editTextEmail));
        assertEquals("At least 6 characters", error(login, R.id.editTextPassword));
        // Neither round of bad input may reach sign-in, so no user is current afterwards.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void logInOpensTheScreenOfTheAccount() {
        // Three accounts cover the three routes: one with an authorization and a default center
        // (staff), one with a linked student (parent), and one with no data at all.
        String staff = account("staff@x.example");
        TestData.seed("user/" + staff, "{\"authorization\": {\"NOORUL\": {\"r_student\": true}}, \"profile\": {\"defaultCenter\": \"NOORUL\"}}");
        String parent = account("parent@x.example");
        TestData.seed("user/" + parent, "{\"students\": {\"s1\": \"NOORUL\"}}");
        account("new@x.example");

        // The password differs from "secret123", which the later successful logins use, so nothing
        // may be started and the failure is shown as a toast.
        assertNull(logIn("parent@x.example", "wrong123"));
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());

        Intent intent = logIn("staff@x.example", "secret123");
        assertEquals(StaffDashboardActivity.class.getName(), intent.getComponent().getClassName());
        LocalDB localDB = new LocalDB(app());
        // A staff login must also record in LocalDB that the account is staff, together with the
        // default center taken from the profile.
        assertTrue(localDB.getIsStaffAccount());
        assertEquals("NOORUL", localDB.getCenter());
        // Signs out between logins so that the next logIn() starts with no current user.
        FirebaseAuth.getInstance().signOut();

        intent = logIn("parent@x.example", "secret123");
        assertEquals(UserDashboardActivity.class.getName(), intent.getComponent().getClassName());
        // The parent's only linked student, s1, becomes the default student.
        assertEquals("s1", new LocalDB(app()).getDefaultStudent());
        FirebaseAuth.getInstance().signOut();

        intent = logIn("new@x.example", "secret123");
        // An account with neither an authorization nor students is sent to the student search so
        // it can link one.
        assertEquals(SearchStudentActivity.class.getName(), intent.getComponent().getClassName());
    }

    private static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Fills the sign-up form and sends it; returns the "Registered student ?" dialog. */
    private static androidx.appcompat.app.AlertDialog signUp(LoginActivity login) {
        // The link switches the screen to the sign-up form; the fields below belong to that form.
        click(login, R.id.textViewSignup);
        type(login, R.id.editTextName, "Mini Thomas");
        type(login, R.id.editTextEmailSignUp, "mini@x.example");
        type(login, R.id.editTextPasswordSignUp, "secret123");
        type(login, R.id.editTextConfirmPassword, "secret123");
        click(login, R.id.buttonSignUp);
        // The cast assumes the latest dialog is the appcompat AlertDialog that asks whether a
        // student is already registered.
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void signUpThenFindAndLinkAStudent() {
        TestData.seed("center/NOORUL", STUDENTS);
        LoginActivity login = startLogin();
        click(login, R.id.textViewSignup);
        type(login, R.id.editTextName, "Mini Thomas");
        type(login, R.id.editTextEmailSignUp, "mini@x.example");
        type(login, R.id.editTextPasswordSignUp, "secret123");
        // The confirmation "secret124" differs from "secret123" by its last digit, so the form
        // must reject it.
        type(login, R.id.editTextConfirmPassword, "secret124");
        click(login, R.id.buttonSignUp);
        assertEquals("Passwords do not match", error(login, R.id.editTextConfirmPassword));
        // After a mismatch the password field is expected to be cleared as well as the
        // confirmation being flagged.
        assertEquals("", ((EditText) login.findViewById(R.id.editTextPasswordSignUp)).getText().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // Answering yes (the student is already registered) creates the account with the typed
        // display name and leads to the search screen.
        signUp(login).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("Mini Thomas", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(SearchStudentActivity.class.getName(), intent.getComponent().getClassName());

        // The search screen is built from the Intent that sign-up produced, so any extras it
        // carries are what the screen receives.
        SearchStudentActivity search = Robolectric.buildActivity(SearchStudentActivity.class, intent).setup().get();
        type(search, R.id.editTextSearch, "N002");
        click(search, R.id.buttonSearch);
        RecyclerView list = search.findViewById(R.id.recyclerView);
        // Under Robolectric the RecyclerView creates no child rows until it is measured and laid
        // out; without these two calls getChildAt(0) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        View row = list.getChildAt(0);
        assertEquals("Rahul Nair", ((TextView) row.findViewById(R.id.textViewName)).getText().toString());
        // The programme line joins courseName and batchName with " - ", giving "Class 10 -
        // Morning" for s2.
        assertEquals("Class 10 - Morning", ((TextView) row.findViewById(R.id.textViewProgramme)).getText().toString());
        // Tapping the card links the found student to the signed-in user, stores it as the default
        // student and opens the user dashboard.
        row.findViewById(R.id.cardViewParent).performClick();
        TestData.idle();

        // The link is stored as user/<uid>/students/<studentKey> with the student's center as its
        // value.
        assertEquals("NOORUL", read("user/" + uid + "/students/s2"));
        assertEquals("s2", new LocalDB(app()).getDefaultStudent());
        assertEquals(UserDashboardActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addFromManageStudentsFindsByContactOrSaysNone() {
        TestData.seed("center/NOORUL", STUDENTS);
        TestData.signIn("mini@x.example");
        ManageStudentsActivity manage = Robolectric.buildActivity(ManageStudentsActivity.class).setup().get();
        // The add action on the manage screen must open the student search; that Intent is reused
        // to build the search screen.
        shadowOf(manage).clickMenuItem(R.id.action_add);
        Intent intent = shadowOf(manage).getNextStartedActivity();
        SearchStudentActivity search = Robolectric.buildActivity(SearchStudentActivity.class, intent).setup().get();
        click(search, R.id.buttonSearch);
        assertEquals("This field is required", error(search, R.id.editTextSearch));

        type(search, R.id.editTextSearch, "9000000000");
        click(search, R.id.buttonSearch);
        // A contact that matches no seeded student gives a toast instead of results.
        assertEquals("No student found", ShadowToast.getTextOfLatestToast());

        type(search, R.id.editTextSearch, "9811111111");
        click(search, R.id.buttonSearch);
        // The contact of s1 matches exactly one student, so the adapter holds one row; the earlier
        // test matched by id instead.
        assertEquals(1, ((RecyclerView) search.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void signUpThenRegisterAStudent() {
        // The center info names an open course and batch, and the course details resolve them to
        // "Class 10" and "Morning", which the assertions below expect on the new student.
        TestData.seed("center/NOORUL", "{\"info\": {\"name\": \"Noorul\", \"openCourse\": \"c10\", \"openBatch\": \"b10a\"},"
                + "\"course\": {\"details\": {\"c10\": {\"name\": \"Class 10\", \"batches\": {\"b10a\": \"Morning\"}}}}}");
        LoginActivity login = startLogin();
        // Answering no (no registered student yet) leads to the registration form instead of the
        // search.
        signUp(login).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestData.idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(UserRegistrationActivity.class.getName(), intent.getComponent().getClassName());

        UserRegistrationActivity registration = Robolectric.buildActivity(UserRegistrationActivity.class, intent).setup().get();
        TestData.idle();
        type(registration, R.id.editTextName, "Mini Thomas");
        registration.findViewById(R.id.radioButtonFemale).performClick();
        type(registration, R.id.editTextDob, "5-3-2012");
        type(registration, R.id.editTextContact, "9833333333");
        type(registration, R.id.editTextPermanentAddress, "1 Hill Road");
        type(registration, R.id.editTextCurrentAddress, "1 Hill Road");
        click(registration, R.id.buttonSubmit);

        // A student registered this way is keyed by the user's own uid, so the link path repeats
        // the uid.
        assertEquals("NOORUL", read("user/" + uid + "/students/" + uid));
        assertEquals("Class 10", read("center/NOORUL/student/profile/" + uid + "/courseName"));
        assertEquals("Morning", read("center/NOORUL/student/profile_short/" + uid + "/batchName"));
        // From the entered date "5-3-2012" only the day and month, "5-3", are kept as the birthday
        // in the short profile.
        assertEquals("5-3", read("center/NOORUL/student/profile_short/" + uid + "/bday"));
        intent = shadowOf(registration).getNextStartedActivity();
        assertEquals(UserDashboardActivity.class.getName(), intent.getComponent().getClassName());

        UserDashboardActivity dashboard = Robolectric.buildActivity(UserDashboardActivity.class, intent).setup().get();
        TestData.idle();
        assertEquals("Mini Thomas", ((TextView) dashboard.findViewById(R.id.textViewName)).getText().toString());
    }

    @Test
    public void phoneSignInLinksTheStudentsOfTheNumber() {
        TestData.seed("center/NOORUL", STUDENTS);
        LoginActivity login = startLogin();
        click(login, R.id.buttonSearch);
        // An empty contact and the five-digit "98111" both get the same "Invalid" error before any
        // lookup.
        assertEquals("Invalid", error(login, R.id.editTextContact));
        type(login, R.id.editTextContact, "98111");
        click(login, R.id.buttonSearch);
        assertEquals("Invalid", error(login, R.id.editTextContact));

        type(login, R.id.editTextContact, "9000000000");
        click(login, R.id.buttonSearch);
        assertEquals("No student found", ShadowToast.getTextOfLatestToast());

        type(login, R.id.editTextContact, "9811111111");
        click(login, R.id.buttonSearch);
        // Only the start of the label is fixed: the student's name followed by course and batch
        // joined by "-".
        assertTrue(((TextView) login.findViewById(R.id.textViewContact)).getText().toString().startsWith("Anu Thomas Class 10-Morning"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.linearLayoutOtp).getVisibility());

        // The code is looked up for the number with the "+91" prefix added to the ten typed
        // digits, here +919811111111.
        String code = PhoneAuthProvider.getLastCodeSent("+919811111111");
        // Picks a six-digit value that always differs from the real code: "111111" when the code
        // is "000000", otherwise "000000".
        type(login, R.id.editTextOtp, code.equals("000000") ? "111111" : "000000");
        click(login, R.id.buttonSubmitOtp);
        assertEquals("wrong OTP", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        type(login, R.id.editTextOtp, code);
        click(login, R.id.buttonSubmitOtp);
        // The correct code signs the user in, and every student with that contact, here s1, is
        // linked to the new uid.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("NOORUL", read("user/" + uid + "/students/s1"));
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(UserDashboardActivity.class.getName(), intent.getComponent().getClassName());
        // The dashboard is started with FLAG_ACTIVITY_NEW_TASK, and exactly one screen is started
        // in total.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(shadowOf(login).getNextStartedActivity());
        // Only progress dialogs may have been shown on this path; any alert dialog would fail the
        // check.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue(dialog instanceof android.app.ProgressDialog);
        }
        assertTrue(login.isFinishing());
    }

    private static AlertDialog forgotPassword(LoginActivity login, String email) {
        click(login, R.id.textViewForgotPassword);
        // The forgot-password dialog's custom view is expected to be the EditText for the address.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
        // After the positive button the latest alert dialog is the result dialog, whose title
        // reports the outcome.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void forgotPasswordSendsTheLinkToAKnownAddress() {
        account("parent@x.example");
        LoginActivity login = startLogin();
        // An empty address, a known one and an unknown one give the three titles "Invalid email
        // address", "Email sent" and "OOPS".
        assertEquals("Invalid email address", shadowOf(forgotPassword(login, "")).getTitle());
        assertEquals("Email sent", shadowOf(forgotPassword(login, "parent@x.example")).getTitle());
        assertEquals("OOPS", shadowOf(forgotPassword(login, "nobody@x.example")).getTitle());
    }

    @Test
    public void policyAndTermsOpenTheirPages() {
        LoginActivity login = startLogin();
        click(login, R.id.textViewPolicy);
        Intent intent = shadowOf(login).getNextStartedActivity();
        // The page to show travels in the "URL" extra, and WebViewActivity loads exactly that
        // address into its WebView.
        assertEquals("https://www.learning-portal.example/policy.html", intent.getStringExtra("URL"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("https://www.learning-portal.example/policy.html", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        click(login, R.id.textViewTerms);
        intent = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://www.learning-portal.example/terms.html", intent.getStringExtra("URL"));
    }
}
