package com.rallenix.edu.activity;

import android.text.TextUtils;
import android.widget.EditText;

import com.google.firebase.database.DatabaseReference;
import com.rallenix.edu.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds a study material to the chosen batches of the staff member's roles:
 * center/{c}/batch/studyMaterials/{batch}/{key} (title, description, date, optional video and attachment link),
 * and a notification to each batch.
 */
public class StudyMaterialsAddActivity extends BatchPostActivity {

    private EditText editTextAttachment;

    public StudyMaterialsAddActivity() {
        super(R.layout.activity_study_materials_add, "studyMaterials", "studyMaterial", "study material", "Study material");
    }

    @Override
    protected void initFields() {
        editTextAttachment = findViewById(R.id.editTextAttachment);
    }

    @Override
    protected void putFields(Map<String, Object> post, DatabaseReference refCenter) {
        String attachment = editTextAttachment.getText().toString().trim();
        if (!TextUtils.isEmpty(attachment)) {
            Map<String, String> files = new HashMap<>();
            files.put(refCenter.push().getKey(), attachment);
            post.put("files", files);
        }
    }
}
