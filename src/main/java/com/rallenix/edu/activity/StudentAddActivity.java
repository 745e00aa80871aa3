/*
 * Adds a new student, or edits an existing one when a key is given, writing the full profile and
 * the short profile together. The course and batch choices come from the roles snapshot that
 * onRoles receives from StaffFormActivity. For a new student the spinners are filled at once. For
 * an edit, the student is read first, then the spinners are filled and the form is populated, so
 * they can open on the stored course and batch. Picking a course rebuilds the batch list. submit
 * checks the form, copies it into the held StudentModel, and saves both profiles in one update map
 * built under a single key.
 */
package com.rallenix.edu.activity;

import android.app.DatePickerDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rallenix.edu.R;
import com.rallenix.edu.helper.DateSetListener;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.ProgrammeModel;
import com.rallenix.edu.model.StudentModel;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Adds a student, or edits the one whose key is in "key"; opened from StudentListActivity and StudentSelectFeeActivity.
 * Writes the full profile, center/{c}/student/profile/{key}, and the fields of the short profile that the
 * lists, the parents' sign-in and the birthdays read, center/{c}/student/profile_short/{key}; a new
 * student is active. The course and batch come from the staff member's roles.
 */
public class StudentAddActivity extends StaffFormActivity {

    /**
     * The order gives the spinner positions: 0 is "Male" and 1 is "Female". submit and showStudent
     * convert between a position and the stored string through this list.
     */
    private static final List<String> GENDERS = Arrays.asList("Male", "Female");

    /**
     * Null for a new student. When set, it is the existing student's key, used both for the read
     * and as the write path.
     */
    private String key;
    /**
     * Built from the roles snapshot in initProgramme. It stays null when the snapshot is missing,
     * and submit then refuses to save.
     */
    private ProgrammeModel programmeModel;
    /**
     * The student being edited (fields this screen does not show are kept), or a new one.
     */
    private StudentModel student = new StudentModel();
    private Spinner spinnerCourse, spinnerBatch, spinnerGender;
    private EditText editTextName, editTextID, editTextRoll, editTextContact, editTextEmail, editTextDOB, editTextDOA,
            editTextAddress, editTextPermanentAddress, editTextFather, editTextFatherContact, editTextMother, editTextMotherContact;

    public StudentAddActivity() {
        super(R.layout.activity_student_add);
    }

    @Override
    protected void init() {
        key = getIntent().getStringExtra("key");
        if (key != null)
            setTitle("Edit student");
        // Hidden in onRoles for a new student, or in readStudent's callbacks when editing.
        progressDialog.show();

        spinnerCourse = findViewById(R.id.spinnerCourse);
        spinnerBatch = findViewById(R.id.spinnerBatch);
        spinnerGender = findViewById(R.id.spinnerGender);
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, GENDERS);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGender.setAdapter(genderAdapter);

        editTextName = findViewById(R.id.editTextName);
        editTextID = findViewById(R.id.editTextID);
        editTextRoll = findViewById(R.id.editTextRoll);
        editTextContact = findViewById(R.id.editTextContact);
        editTextEmail = findViewById(R.id.editTextEmail);
        editTextDOB = findViewById(R.id.editTextDOB);
        editTextDOA = findViewById(R.id.editTextDOA);
        editTextAddress = findViewById(R.id.editTextAddress);
        editTextPermanentAddress = findViewById(R.id.editTextPermanentAddress);
        editTextFather = findViewById(R.id.editTextFather);
        editTextFatherContact = findViewById(R.id.editTextFatherContact);
        editTextMother = findViewById(R.id.editTextMother);
        editTextMotherContact = findViewById(R.id.editTextMotherContact);
        setOnClickListeners();
    }

    private void pickDate(final EditText editText) {
        Calendar calendar = Calendar.getInstance();
        // DateSetListener writes the chosen date into the field. Each picker opens on today's
        // date, not the date already in the field.
        new DatePickerDialog(context, new DateSetListener(editText), calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void setOnClickListeners() {
        editTextDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(editTextDOB);
            }
        });
        editTextDOA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(editTextDOA);
            }
        });
        spinnerCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The course spinner's positions match getCourseKeys, because its adapter was
                // built from getCourseNames of the same ProgrammeModel.
                String courseKey = programmeModel.getCourseKeys().get(position);
                ArrayAdapter<String> batchAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, programmeModel.getBatchNames(courseKey));
                batchAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // A new adapter replaces the batch list on every course change, so batch positions
                // always refer to the selected course's getBatchKeys and getBatchNames.
                spinnerBatch.setAdapter(batchAdapter);
                // an edited student's batch is chosen when its course is
                int batch = programmeModel.getBatchKeys(courseKey).indexOf(student.getBatch());
                // For a new student, getBatch gives nothing from that course's key list, so
                // indexOf is -1 and the spinner stays on its first batch. The same happens when an
                // edited student's stored batch is not in the chosen course.
                if (batch >= 0) spinnerBatch.setSelection(batch);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        ((Button) findViewById(R.id.buttonSubmit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void initProgramme(DataSnapshot snapshotRoles) {
        // Without roles, no ProgrammeModel is made and the spinners stay empty. The dialog is
        // shown, and submit shows the same one later.
        if (!snapshotRoles.exists()) {
            MyUtils.showSimpleDialog(context, "Permission Required", getString(R.string.no_roles));
            return;
        }
        programmeModel = new ProgrammeModel(snapshotRoles);
        ArrayAdapter<String> courseAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, programmeModel.getCourseNames());
        courseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCourse.setAdapter(courseAdapter);
    }

    private static String text(EditText editText) {
        return editText.getText().toString().trim();
    }

    private static String dateText(long date) {
        // Zero means no date stored and shows as an empty field. Any other value is formatted by
        // MyUtils.getSimpleDate.
        return date == 0 ? "" : MyUtils.getSimpleDate(date);
    }

    private void showStudent() {
        editTextName.setText(student.getName());
        editTextID.setText(student.getId());
        editTextRoll.setText(student.getRoll());
        // A stored gender not in GENDERS, or null, gives indexOf -1. Math.max turns that into 0,
        // so the spinner shows "Male".
        spinnerGender.setSelection(Math.max(0, GENDERS.indexOf(student.getGender())));
        editTextContact.setText(student.getContact());
        editTextEmail.setText(student.getEmail());
        editTextDOB.setText(dateText(student.getDob()));
        editTextDOA.setText(dateText(student.getDoa()));
        editTextAddress.setText(student.getCurrentAddress());
        editTextPermanentAddress.setText(student.getPermanentAddress());
        // Guardian fields are only filled when that guardian exists; otherwise the fields stay
        // empty.
        if (student.getFather() != null) {
            editTextFather.setText(student.getFather().getName());
            editTextFatherContact.setText(student.getFather().getContact());
        }
        if (student.getMother() != null) {
            editTextMother.setText(student.getMother().getName());
            editTextMotherContact.setText(student.getMother().getContact());
        }
        // Choosing the course starts its onItemSelected, which rebuilds the batch spinner and
        // selects the student's batch. This only works because student has been assigned before
        // this call.
        if (programmeModel != null) {
            int course = programmeModel.getCourseKeys().indexOf(student.getCourse());
            if (course >= 0) spinnerCourse.setSelection(course);
        }
    }

    /**
     * The spinners are filled once the student is read, so that they open on its course and batch.
     */
    private void readStudent(final DataSnapshot snapshotRoles) {
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("student").child("profile").child(key)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        MyUtils.hideProgress(context, progressDialog);
                        // Runs before the exists check, so the spinners are filled even when the
                        // student is missing, and the form then acts like a new student under the
                        // given key.
                        initProgramme(snapshotRoles);
                        if (!snapshot.exists()) {
                            MyUtils.showSimpleDialog(context, getString(R.string.oops), getString(R.string.no_student_found));
                            return;
                        }
                        // Replaces the blank StudentModel, so fields this form never shows (such
                        // as blood group or religion) are carried through to the save.
                        student = snapshot.getValue(StudentModel.class);
                        showStudent();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        MyUtils.hideProgress(context, progressDialog);
                    }
                });
    }

    /**
     * A guardian with the given name and contact; the readers need the guardian and its address.
     */
    private static StudentModel.Guardian guardian(StudentModel.Guardian guardian, String relation, String gender, String name, String contact) {
        // A new guardian gets its relation and gender from the arguments. An existing one keeps
        // its relation, gender and every other field; only its name and contact change.
        if (guardian == null) {
            guardian = new StudentModel.Guardian();
            guardian.setRelation(relation);
            guardian.setGender(gender);
        }
        // A missing address is stored as "" rather than left out.
        if (guardian.getAddress() == null) guardian.setAddress("");
        guardian.setName(name);
        guardian.setContact(contact);
        return guardian;
    }

    private void submit() {
        String name = text(editTextName);
        String contact = text(editTextContact);

        editTextName.setError(null);
        editTextContact.setError(null);
        View viewFocus = null;
        // All failing fields get an error message, but focus goes to the first one. With both
        // empty, both fields show "required" and the name field gets focus.
        if (TextUtils.isEmpty(name)) {
            editTextName.setError(getString(R.string.error_field_required));
            viewFocus = editTextName;
        }
        // Parents sign in with this number, as typed there: at least 10 digits.
        if (TextUtils.isEmpty(contact)) {
            editTextContact.setError(getString(R.string.error_field_required));
            if (viewFocus == null) viewFocus = editTextContact;
        } else if (contact.length() < 10) {
            editTextContact.setError(getString(R.string.invalid));
            if (viewFocus == null) viewFocus = editTextContact;
        }
        if (viewFocus != null) {
            viewFocus.requestFocus();
            return;
        }
        // A position below 0 means the batch spinner has no selection, for example when the chosen
        // course has no batches.
        if (programmeModel == null || spinnerBatch.getSelectedItemPosition() < 0) {
            MyUtils.showSimpleDialog(context, "Permission Required", getString(R.string.no_roles));
            return;
        }
        // The course and batch positions index the same ProgrammeModel lists that filled the
        // spinners, so a key and its name always come from the same entry.
        String courseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
        int batch = spinnerBatch.getSelectedItemPosition();

        student.setName(name);
        student.setId(text(editTextID));
        student.setRoll(text(editTextRoll));
        student.setGender(GENDERS.get(spinnerGender.getSelectedItemPosition()));
        student.setContact(contact);
        student.setEmail(text(editTextEmail));
        // An empty date field is passed to getLongDate as "".
        student.setDob(MyUtils.getLongDate(text(editTextDOB)));
        student.setDoa(MyUtils.getLongDate(text(editTextDOA)));
        student.setCurrentAddress(text(editTextAddress));
        student.setPermanentAddress(text(editTextPermanentAddress));
        student.setFather(guardian(student.getFather(), "Father", "Male", text(editTextFather), text(editTextFatherContact)));
        student.setMother(guardian(student.getMother(), "Mother", "Female", text(editTextMother), text(editTextMotherContact)));
        student.setCourse(courseKey);
        student.setCourseName(programmeModel.getCourseNames().get(spinnerCourse.getSelectedItemPosition()));
        student.setBatch(programmeModel.getBatchKeys(courseKey).get(batch));
        student.setBatchName(programmeModel.getBatchNames(courseKey).get(batch));
        // A student with no image gets "", so the full profile always has an image value.
        if (student.getImage() == null) student.setImage("");

        DatabaseReference refStudent = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("student");
        // For a new student, push().getKey() makes a unique key on the client without writing
        // anything. That key is then used for both the profile and the profile_short paths.
        final boolean isNew = key == null;
        final String studentKey = isNew ? refStudent.child("profile").push().getKey() : key;

        Map<String, Object> updates = new HashMap<>();
        // Both paths sit under refStudent (center/{c}/student), so one update map carries the full
        // profile and the short fields.
        updates.put("profile/" + studentKey, student);
        putShortProfile(updates, studentKey, student, isNew);

        save(refStudent, updates, "Student saved Offline", new GetUserCallback() {
            @Override
            public void done() {
                // The log records "add" or "update" with the student's key, using firebaseUser
                // from StaffFormActivity.
                MyUtils.logAction(context, isNew ? "add" : "update", firebaseUser.getUid(), studentKey,
                        (isNew ? "student added " : "student updated ") + student.getName(), "student profile");
                finishAfter("Student saved", student.getName() + " saved");
            }
        });
    }

    /**
     * Puts the fields of the short profile, center/{c}/student/profile_short/{key}, that the lists, the
     * parents' sign-in and the birthdays read, into an update of center/{c}/student; a new student is active.
     */
    static void putShortProfile(Map<String, Object> updates, String studentKey, StudentModel student, boolean isNew) {
        // Each field gets its own path, such as "profile_short/{key}/name". For an edit, image and
        // active are not put, so the map does not touch them.
        String shortPath = "profile_short/" + studentKey + "/";
        updates.put(shortPath + "name", student.getName());
        updates.put(shortPath + "id", student.getId());
        updates.put(shortPath + "roll", student.getRoll());
        updates.put(shortPath + "gender", student.getGender());
        updates.put(shortPath + "contact", student.getContact());
        updates.put(shortPath + "course", student.getCourse());
        updates.put(shortPath + "courseName", student.getCourseName());
        updates.put(shortPath + "batch", student.getBatch());
        updates.put(shortPath + "batchName", student.getBatchName());
        // "d-M" of the birthday, as the start screen looks up today's birthdays
        updates.put(shortPath + "bday", student.getDob() == 0 ? null : new SimpleDateFormat("d-M", Locale.ENGLISH).format(student.getDob()));
        // A new student starts with an empty image and active set to true.
        if (isNew) {
            updates.put(shortPath + "image", "");
            updates.put(shortPath + "active", true);
        }
    }

    @Override
    protected void onSignedIn() {
        readUser();
    }

    @Override
    protected void onRoles(DataSnapshot snapshotRoles) {
        // Editing waits for the student read before filling the spinners, so they can open on its
        // course and batch. A new student gets the spinners filled at once.
        if (key != null) {
            readStudent(snapshotRoles);
        } else {
            MyUtils.hideProgress(context, progressDialog);
            initProgramme(snapshotRoles);
        }
    }
}
