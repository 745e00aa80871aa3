/*
 * Drives the signed-out landing screen, its navigation drawer, the admission form together with
 * the staff enquiry view that reads the form back, and the language screen. All of these run under
 * Robolectric with center data seeded through TestData. Screens are started with setup() followed
 * by TestData.idle, and what they show is gathered as newline-separated text from visible views.
 * Each next screen is found from the intent the previous one started. Where a test goes on, it
 * builds that screen from the same intent. The admission test links the form and the enquiry view
 * through the database key of the enquiry it just submitted.
 */
package com.rallenix.edu;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rallenix.edu.activity.AdmissionActivity;
import com.rallenix.edu.activity.AdmissionEnquiryActivity;
import com.rallenix.edu.activity.LanguageActivity;
import com.rallenix.edu.activity.LoginActivity;
import com.rallenix.edu.activity.OutActivity;
import com.rallenix.edu.activity.UserCircularActivity;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.activity.UserStudyMaterialsActivity;
import com.rallenix.edu.activity.WebViewActivity;
import com.rallenix.edu.helper.LocalDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signed-out landing (OutActivity), its drawer, and the admission and language screens. */
@RunWith(RobolectricTestRunner.class)
public class LandingTest {

    @Before
    public void setUp() {
        TestData.reset();
    }

    /**
     * Returns the text of each visible TextView under the view in depth-first order, each followed
     * by a newline. Buttons and EditTexts are TextViews, so their text is included too.
     */
    private static String texts(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A GONE or INVISIBLE view is skipped along with all its children, so text inside a hidden
        // section never reaches the result, even when the child itself is visible.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    private static OutActivity startLanding() {
        OutActivity landing = Robolectric.buildActivity(OutActivity.class).setup().get();
        TestData.idle();
        return landing;
    }

    private static Intent click(OutActivity landing, int id) {
        // Each click takes its intent off the shadow's queue of started activities, so successive
        // clicks are checked in order. A click that starts nothing yields null, and the caller's
        // getComponent then throws.
        landing.findViewById(id).performClick();
        return shadowOf(landing).getNextStartedActivity();
    }

    @Test
    public void landingShowsTheCenterAndLeadsOn() {
        StringBuilder circulars = new StringBuilder();
        // Builds five circular entries. The first is "c1": {"title": "Circular 1", "description":
        // "Text", "date": 1000}, each later entry is preceded by a comma, and the dates rise to
        // 5000.
        for (int i = 1; i <= 5; i++) {
            circulars.append(i > 1 ? "," : "").append("\"c").append(i).append("\": {\"title\": \"Circular ").append(i)
                    .append("\", \"description\": \"Text\", \"date\": ").append(1000 * i).append('}');
        }
        // openBatch "b10a" matches the batch key under studyMaterials, and the study-materials
        // button is expected to pass that same value as batchKey.
        TestData.seed("center/NOORUL", "{\"info\": {\"name\": \"Noorul Tuition Center\", \"address\": \"12 Lake Road\", \"startTime\": 32400000, \"endTime\": 63000000, \"openCourse\": \"c10\", \"openBatch\": \"b10a\"},"
                + "\"announcements\": {\"circular\": {" + circulars + "}},"
                + "\"packages\": {\"offers\": {\"p1\": {\"name\": \"Crash course\", \"description\": \"Six weeks\", \"price\": 4000, \"color\": \"1E88E5\", \"image\": \"\"}}},"
                + "\"batch\": {\"studyMaterials\": {\"b10a\": {\"m1\": {\"title\": \"Algebra notes\", \"description\": \"Chapter 1\", \"date\": 3000}}}}}");
        OutActivity landing = startLanding();
        String shown = texts(landing.getWindow().getDecorView());
        for (String text : new String[]{"Noorul Tuition Center", "12 Lake Road", "Circular 5", "Circular 2", "Crash course", "Algebra notes"}) {
            assertTrue(text, shown.contains(text));
        }
        // With dates 1000 to 5000, Circular 1 is the oldest; it must be left out while Circular 2
        // still shows. The trailing newline matches the end of a whole text item, so only a text
        // ending exactly in "Circular 1" counts.
        assertTrue(!shown.contains("Circular 1\n"));

        assertEquals(UserCircularActivity.class.getName(), click(landing, R.id.buttonViewAllCircular).getComponent().getClassName());
        Intent materials = click(landing, R.id.buttonViewAllStudyMaterials);
        assertEquals(UserStudyMaterialsActivity.class.getName(), materials.getComponent().getClassName());
        assertEquals("b10a", materials.getStringExtra("batchKey"));
        // Share is an ACTION_SEND intent with no component class, so it is checked by its action.
        assertEquals(Intent.ACTION_SEND, click(landing, R.id.imageViewShare).getAction());
        assertEquals(LoginActivity.class.getName(), click(landing, R.id.buttonRegister).getComponent().getClassName());
    }

    @Test
    public void emptySectionsSayNothingOrHide() {
        // Info that carries only a name leaves circulars, packages and study materials empty. The
        // two empty notes are expected to show, and the view-all buttons and the package list to
        // be hidden.
        TestData.seed("center/NOORUL", "{\"info\": {\"name\": \"Noorul Tuition Center\"}}");
        OutActivity landing = startLanding();
        assertEquals(View.VISIBLE, landing.findViewById(R.id.textViewNoCircular).getVisibility());
        assertEquals(View.GONE, landing.findViewById(R.id.buttonViewAllCircular).getVisibility());
        assertEquals(View.GONE, landing.findViewById(R.id.linearLayoutPackages).getVisibility());
        assertEquals(View.VISIBLE, landing.findViewById(R.id.textViewNoStudyMaterials).getVisibility());
        assertEquals(View.GONE, landing.findViewById(R.id.buttonViewAllStudyMaterials).getVisibility());
    }

    @Test
    public void signedInUserGoesOnToTheDashboard() {
        TestData.seed("center/NOORUL", "{\"info\": {\"name\": \"Noorul Tuition Center\"}}");
        TestData.signIn("parent@x.example");
        OutActivity landing = startLanding();
        // No click is made: a signed-in user is expected to be sent on to the dashboard while the
        // landing starts.
        assertEquals(UserDashboardActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
    }

    private static Intent drawer(OutActivity landing, int id) {
        ((NavigationView) landing.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        return shadowOf(landing).getNextStartedActivity();
    }

    @Test
    public void drawerOpensAdmissionLanguageAndAbout() {
        TestData.seed("center/NOORUL", "{\"info\": {\"name\": \"Noorul Tuition Center\"}}");
        OutActivity landing = startLanding();
        assertEquals(AdmissionActivity.class.getName(), drawer(landing, R.id.nav_admission).getComponent().getClassName());
        assertEquals(LanguageActivity.class.getName(), drawer(landing, R.id.nav_change_language).getComponent().getClassName());
        Intent about = drawer(landing, R.id.nav_about);
        assertEquals(WebViewActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("https://www.about-us.example", about.getStringExtra("URL"));
    }

    private static void type(AdmissionActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void admissionFormSendsAnEnquiryTheStaffCanRead() {
        TestData.seed("center/NOORUL", "{\"info\": {\"name\": \"Noorul Tuition Center\"}}");
        Intent intent = drawer(startLanding(), R.id.nav_admission);
        // The form is built from the intent the drawer started, so it receives what the landing
        // would hand it.
        AdmissionActivity form = Robolectric.buildActivity(AdmissionActivity.class, intent).setup().get();
        // Submitting the empty form is expected to flag the five required fields and the female
        // radio button, which carries the gender error. Email and father's name are not in the
        // checked list.
        form.findViewById(R.id.buttonSubmit).performClick();
        for (int id : new int[]{R.id.editTextName, R.id.editTextDob, R.id.editTextContact, R.id.editTextPermanentAddress, R.id.editTextCurrentAddress}) {
            assertEquals("This field is required", ((EditText) form.findViewById(id)).getError());
        }
        assertEquals("This field is required", ((TextView) form.findViewById(R.id.radioButtonFemale)).getError());

        type(form, R.id.editTextName, "Arun Das");
        form.findViewById(R.id.radioButtonMale).performClick();
        type(form, R.id.editTextDob, "14-8-2011");
        type(form, R.id.editTextContact, "98444");
        // For the second submit, only contact and email are left wrong, so only their errors are
        // checked.
        type(form, R.id.editTextEmail, "arun@x");
        type(form, R.id.editTextPermanentAddress, "4 Beach Road");
        type(form, R.id.editTextCurrentAddress, "4 Beach Road");
        type(form, R.id.editTextFatherName, "Das K");
        form.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("Invalid", ((EditText) form.findViewById(R.id.editTextContact)).getError());
        assertEquals("Invalid email address", ((EditText) form.findViewById(R.id.editTextEmail)).getError());

        // A ten-digit number and an emptied email must pass, which shows that email may be left
        // blank. This third submit is the one expected to write the enquiry.
        type(form, R.id.editTextContact, "9844444444");
        type(form, R.id.editTextEmail, "");
        form.findViewById(R.id.buttonSubmit).performClick();
        TestData.idle();
        // A one-element array is used because the anonymous listener can only capture an
        // effectively final local. After the loop it holds the last child key under admissions,
        // which with a single submission is the new enquiry.
        final String[] key = new String[1];
        FirebaseDatabase.getInstance().getReference("center/NOORUL/student/admissions").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) key[0] = child.getKey();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // key[0] is used only after this idle call.
        TestData.idle();

        // The enquiry is opened signed in as staff, with the key as an extra. "Male" comes from
        // the chosen radio button and the other texts from the typed fields.
        TestData.signIn("staff@x.example");
        AdmissionEnquiryActivity enquiry = Robolectric.buildActivity(AdmissionEnquiryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AdmissionEnquiryActivity.class).putExtra("key", key[0])).setup().get();
        TestData.idle();
        String shown = texts(enquiry.getWindow().getDecorView());
        for (String text : new String[]{"Arun Das", "Male", "14-8-2011", "9844444444", "4 Beach Road", "Das K"}) {
            assertTrue(text, shown.contains(text));
        }
    }

    @Test
    public void languageChoiceIsKeptAndApplied() {
        // The default locale is saved and restored in finally, so a locale changed by saving Hindi
        // does not carry into other tests, even when an assertion fails.
        Locale before = Locale.getDefault();
        try {
            TestData.seed("center/NOORUL", "{\"info\": {\"name\": \"Noorul Tuition Center\"}}");
            Intent intent = drawer(startLanding(), R.id.nav_change_language);
            LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, intent).setup().get();
            language.findViewById(R.id.radioButtonHindi).performClick();
            // Saving is expected to store "hi" in LocalDB, switch the application's configuration
            // locale to Hindi and finish the screen.
            language.findViewById(R.id.buttonSave).performClick();
            assertEquals("hi", new LocalDB(language).getDefaultLanguage());
            Configuration config = RuntimeEnvironment.getApplication().getResources().getConfiguration();
            assertEquals("hi", config.locale.getLanguage());
            assertTrue(language.isFinishing());

            // A new LanguageActivity built from the same intent is expected to preselect the
            // stored choice.
            language = Robolectric.buildActivity(LanguageActivity.class, intent).setup().get();
            assertEquals(R.id.radioButtonHindi, ((android.widget.RadioGroup) language.findViewById(R.id.radioGroupLanguage)).getCheckedRadioButtonId());
        } finally {
            Locale.setDefault(before);
        }
    }
}
