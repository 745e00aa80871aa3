/*
 * Builds a StudentModel from a long admission form and stores it as a new pushed enquiry under the
 * center stored in LocalDB. A submit runs readForm, which validates the fields and marks the bad
 * ones, and then save, which is protected so a subclass can replace the write. The date of birth
 * comes from a date picker, and the admission date is the moment of submission. Father and mother
 * records are built from their own fields plus the permanent address.
 */
package com.rallenix.edu.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.DateSetListener;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.StudentModel;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Calendar;

/**
 * Admission form for a visitor or a parent; opened from OutActivity's and the student drawers. The
 * filled-in form is an enquiry, center/{c}/student/admissions/{key}, that staff approve or reject
 * in AdmissionEnquiryActivity. UserRegistrationActivity uses the same form.
 */
public class AdmissionActivity extends AppCompatActivity {

    /**
     * These fields are protected so that a subclass overriding save can reach the context, the
     * center store and the dialog.
     */
    protected Context context;
    protected LocalDB localDB;
    protected ProgressDialog progressDialog;
    private EditText editTextName, editTextDob, editTextContact, editTextEmail, editTextBloodGroup,
            editTextAadhaar, editTextReligion, editTextCaste, editTextPermanentAddress, editTextCurrentAddress,
            editTextFatherName, editTextFatherContact, editTextFatherOccupation,
            editTextMotherName, editTextMotherContact, editTextMotherOccupation;
    /**
     * Its checked id decides both the gender check and the stored gender.
     */
    private RadioGroup radioGroupGender;
    /**
     * The female button displays the gender error, because a RadioButton is a TextView and has
     * setError while a RadioGroup does not.
     */
    private RadioButton radioButtonFemale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admission);
        init();
        setOnClickListeners();
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = this;
        localDB = new LocalDB(this);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.processing));
        // The dialog cannot be cancelled, so the user cannot dismiss it while a write is running.
        progressDialog.setCancelable(false);

        editTextName = findViewById(R.id.editTextName);
        radioGroupGender = findViewById(R.id.radioGroupGender);
        radioButtonFemale = findViewById(R.id.radioButtonFemale);
        editTextDob = findViewById(R.id.editTextDob);
        editTextContact = findViewById(R.id.editTextContact);
        editTextEmail = findViewById(R.id.editTextEmail);
        editTextBloodGroup = findViewById(R.id.editTextBloodGroup);
        editTextAadhaar = findViewById(R.id.editTextAadhaar);
        editTextReligion = findViewById(R.id.editTextReligion);
        editTextCaste = findViewById(R.id.editTextCaste);
        editTextPermanentAddress = findViewById(R.id.editTextPermanentAddress);
        editTextCurrentAddress = findViewById(R.id.editTextCurrentAddress);
        editTextFatherName = findViewById(R.id.editTextFatherName);
        editTextFatherContact = findViewById(R.id.editTextFatherContact);
        editTextFatherOccupation = findViewById(R.id.editTextFatherOccupation);
        editTextMotherName = findViewById(R.id.editTextMotherName);
        editTextMotherContact = findViewById(R.id.editTextMotherContact);
        editTextMotherOccupation = findViewById(R.id.editTextMotherOccupation);
    }

    private void setOnClickListeners() {
        editTextDob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date, because the date of birth field starts empty.
                Calendar calendar = Calendar.getInstance();
                new DatePickerDialog(context, new DateSetListener(editTextDob), calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        ((Button) findViewById(R.id.buttonSubmit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null result means at least one field failed and is already marked, so nothing
                // is saved.
                StudentModel student = readForm();
                if (student != null) save(student);
            }
        });
    }

    /**
     * The text is trimmed, so a field holding only spaces counts as empty in every check.
     */
    private static String text(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * The student of the form, or null after marking what is missing. Checks run from the bottom
     * field to the top one, so focus ends on the topmost invalid field. The enquiry and profile
     * screens need the gender and both addresses.
     */
    private StudentModel readForm() {
        // Each failing check overwrites this value. For example, if the name is empty and the
        // contact is "12345", the contact is marked first and then the name takes the focus, while
        // both fields show their errors.
        View viewFocus = null;
        // Errors from an earlier submit are cleared first, so fields fixed since then lose their
        // stale marks. The email field and the female button are cleared on the next lines.
        for (EditText editText : new EditText[]{editTextCurrentAddress, editTextPermanentAddress, editTextContact, editTextDob, editTextName}) {
            editText.setError(null);
        }
        editTextEmail.setError(null);
        radioButtonFemale.setError(null);

        // When both addresses are empty, both are marked, and the permanent address is the one
        // left in viewFocus.
        for (EditText editText : new EditText[]{editTextCurrentAddress, editTextPermanentAddress}) {
            if (TextUtils.isEmpty(text(editText))) {
                editText.setError(getString(R.string.error_field_required));
                viewFocus = editText;
            }
        }
        // The email is optional: only a non-empty address that fails isValidEmail is an error.
        if (!TextUtils.isEmpty(text(editTextEmail)) && !MyUtils.isValidEmail(text(editTextEmail))) {
            editTextEmail.setError(getString(R.string.invalid_email));
            viewFocus = editTextEmail;
        }
        // Only the trimmed length is checked. An empty contact gets "required", while "98765", at
        // 5 characters, gets "invalid". Any value of 10 or more characters passes, whatever it
        // contains.
        if (text(editTextContact).length() < 10) {
            editTextContact.setError(getString(TextUtils.isEmpty(text(editTextContact)) ? R.string.error_field_required : R.string.invalid));
            viewFocus = editTextContact;
        }
        // The date is parsed before the emptiness check, but the value is used only when the whole
        // form passes.
        long dob = MyUtils.getLongDate(text(editTextDob));
        if (TextUtils.isEmpty(text(editTextDob))) {
            editTextDob.setError(getString(R.string.error_field_required));
            viewFocus = editTextDob;
        }
        // -1 is the id that RadioGroup reports when no button is checked.
        if (radioGroupGender.getCheckedRadioButtonId() == -1) {
            radioButtonFemale.setError(getString(R.string.error_field_required));
            viewFocus = radioGroupGender;
        }
        if (TextUtils.isEmpty(text(editTextName))) {
            editTextName.setError(getString(R.string.error_field_required));
            viewFocus = editTextName;
        }
        if (viewFocus != null) {
            viewFocus.requestFocus();
            return null;
        }

        StudentModel student = new StudentModel();
        student.setName(text(editTextName));
        // Any checked button other than the female one is stored as "Male".
        student.setGender(radioGroupGender.getCheckedRadioButtonId() == R.id.radioButtonFemale ? "Female" : "Male");
        student.setDob(dob);
        // The admission date is the time of submission, not a value entered in the form.
        student.setDoa(System.currentTimeMillis());
        student.setContact(text(editTextContact));
        student.setEmail(text(editTextEmail));
        student.setBloodGroup(text(editTextBloodGroup));
        student.setAadhaar(text(editTextAadhaar));
        student.setReligion(text(editTextReligion));
        student.setCaste(text(editTextCaste));
        student.setPermanentAddress(text(editTextPermanentAddress));
        student.setCurrentAddress(text(editTextCurrentAddress));
        // The father and mother records are always created, even when their fields are blank. Only
        // the relation and gender are fixed per parent.
        student.setFather(guardian("Father", "Male", editTextFatherName, editTextFatherContact, editTextFatherOccupation));
        student.setMother(guardian("Mother", "Female", editTextMotherName, editTextMotherContact, editTextMotherOccupation));
        return student;
    }

    private StudentModel.Guardian guardian(String relation, String gender, EditText name, EditText contact, EditText occupation) {
        StudentModel.Guardian guardian = new StudentModel.Guardian();
        guardian.setRelation(relation);
        guardian.setGender(gender);
        guardian.setName(text(name));
        guardian.setContact(text(contact));
        guardian.setOccupation(text(occupation));
        // The guardian's email is always stored empty.
        guardian.setEmail("");
        // Each guardian takes the student's permanent address, not an address of its own.
        guardian.setAddress(text(editTextPermanentAddress));
        return guardian;
    }

    /**
     * Sends the form as an admission enquiry, then closes the screen.
     */
    protected void save(final StudentModel student) {
        // Offline the database keeps the enquiry and sends it later, so the screen closes at once;
        // the progress dialog is shown only when online.
        if (MyUtils.handleOfflineTask(context, "Application saved Offline", new GetUserCallback() {
            @Override
            public void done() {
                finish();
            }
        })) {
            MyUtils.showProgress(context, progressDialog);
        }
        // push() gives each submission its own key, so two submits make two separate enquiries.
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("student").child("admissions").push()
                .setValue(student)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        MyUtils.hideProgress(context, progressDialog);
                        // The closing callback runs from notifyTask, so the screen finishes only
                        // through that call.
                        MyUtils.notifyTask(context, "Application submitted", "The center will contact you on " + student.getContact(), new GetUserCallback() {
                            @Override
                            public void done() {
                                finish();
                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    // A null callback keeps the form filled in, so the user can submit again.
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MyUtils.hideProgress(context, progressDialog);
                        MyUtils.notifyTask(context, "Error", e.getMessage(), null);
                    }
                });
    }
}
