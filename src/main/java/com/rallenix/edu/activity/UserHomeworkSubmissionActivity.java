/*
 * Collects one student's answer to a homework, uploading any number of images first and then
 * writing comment, date and image URLs in a single write. onCreate runs init, which builds the
 * views and a horizontal image strip backed by the images list and shows a loading dialog. It then
 * wires the buttons and calls readStudent. readStudent loads the full profile, keeps student and
 * studentKey, enables Submit and then calls readHomework to fill the title. Each picked image goes
 * from ACTION_GET_CONTENT to onActivityResult, which uploads it and appends its download URL to
 * images. submit depends on readStudent having succeeded, which the disabled button enforces.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.StudentModel;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The default student's response to one homework (extra "key"): a comment and images picked from the
 * gallery and uploaded to Cloud Storage, written to
 * center/{c}/batch/homeworkSubmission/{batch}/{homework}/{student} as
 * {comment, date (epoch ms), images {key: download url}}, the shape StaffHomeworkSubmissionActivity reads and
 * UserHomeworkActivity checks. The batch is the one of the student's profile, as UserHomeworkActivity
 * uses for that check. After saving, the homework list opens again and shows it as saved.
 */
public class UserHomeworkSubmissionActivity extends AppCompatActivity {

    /**
     * Request code that ties the picker's answer to the check in onActivityResult.
     */
    private static final int PICK_IMAGE_REQUEST = 21;

    private Context context;
    private LocalDB localDB;
    private ProgressDialog progressDialog;
    /**
     * Homework key from the launching intent. It is used in both the database path and the Cloud
     * Storage upload path.
     */
    private String key;
    private StudentModel student;
    /**
     * The snapshot key of the profile read, which is the default student's id.
     */
    private String studentKey;
    private TextView textViewHomeworkTitle;
    private EditText editTextComment;
    private Button buttonAddImage, buttonSubmit;
    private RecyclerView recyclerViewImage;
    /**
     * Download URLs in upload order. The adapter reads this list directly, so each add must be
     * followed by a notify call.
     */
    private final ArrayList<String> images = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_homework_submission);
        init();
        setOnClickListeners();
        readStudent();
    }

    private void init() {
        context = this;
        localDB = new LocalDB(this);
        key = getIntent().getStringExtra("key");
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        // Back can dismiss the dialog, but a tap outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Hidden again by either callback in readStudent.
        MyUtils.showProgress(context, progressDialog);

        textViewHomeworkTitle = findViewById(R.id.textViewHomeworkTitle);
        editTextComment = findViewById(R.id.editTextComment);
        buttonAddImage = findViewById(R.id.buttonAddImage);
        buttonSubmit = findViewById(R.id.buttonSubmit);
        recyclerViewImage = findViewById(R.id.recyclerViewImage);
        recyclerViewImage.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerViewImage.setAdapter(new RecyclerView.Adapter<ImageViewHolder>() {
            @NonNull
            @Override
            public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
                MyUtils.loadThumbnailGlide(context, holder.imageViewSingleRecyclerImage, images.get(position));
            }

            @Override
            public int getItemCount() {
                return images.size();
            }
        });
    }

    /** The student's batch and key, then the homework's title. Submitting waits for the batch. */
    private void readStudent() {
        // Stays disabled until the profile supplies a batch, because submit builds its path from
        // student.getBatch() and studentKey, which are null before then.
        buttonSubmit.setEnabled(false);
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("student").child("profile").child(localDB.getDefaultStudent())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapStudent) {
                        MyUtils.hideProgress(context, progressDialog);
                        student = snapStudent.getValue(StudentModel.class);
                        // With no profile or an empty batch, Submit stays disabled and no title is
                        // loaded; only the toast appears.
                        if (student == null || TextUtils.isEmpty(student.getBatch())) {
                            Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                            return;
                        }
                        studentKey = snapStudent.getKey();
                        buttonSubmit.setEnabled(true);
                        // Runs only after the batch is known, since the homework path includes it.
                        readHomework();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        MyUtils.hideProgress(context, progressDialog);
                        Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void readHomework() {
        // If the title is missing, getValue returns null and setText(null) shows an empty title.
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("batch").child("homework").child(student.getBatch()).child(key).child("title")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        textViewHomeworkTitle.setText(snapshot.getValue(String.class));
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
    }

    private void setOnClickListeners() {
        buttonAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any app that handles GET_CONTENT for images can answer, with a single content
                // URI.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE_REQUEST);
            }
        });
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = editTextComment.getText().toString().trim();
                // The comment is required; images are optional.
                if (TextUtils.isEmpty(comment)) {
                    editTextComment.setError(getString(R.string.error_field_required));
                    editTextComment.requestFocus();
                    return;
                }
                submit(comment);
            }
        });
    }

    private void submit(String comment) {
        // One node per student per homework: batch, then homework key, then student key.
        DatabaseReference refSubmission = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("batch").child("homeworkSubmission").child(student.getBatch()).child(key).child(studentKey);
        Map<String, Object> submission = new HashMap<>();
        submission.put("comment", comment);
        submission.put("date", System.currentTimeMillis());
        // With no uploads, the images child is left out and the node holds only comment and date.
        if (!images.isEmpty()) {
            Map<String, Object> imageMap = new HashMap<>();
            for (String image : images) {
                // push().getKey() only creates a key locally and writes nothing. Keys made later
                // sort after earlier ones, so two uploads keep their upload order when read by
                // key.
                imageMap.put(refSubmission.child("images").push().getKey(), image);
            }
            submission.put("images", imageMap);
        }
        MyUtils.showProgress(context, progressDialog);
        // setValue replaces the whole node, so submitting again overwrites the earlier comment and
        // images instead of merging with them.
        refSubmission.setValue(submission).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                MyUtils.hideProgress(context, progressDialog);
                Toast.makeText(context, getString(R.string.received), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(context, UserHomeworkActivity.class);
                // With CLEAR_TOP, an existing UserHomeworkActivity in the task is brought back and
                // this screen is removed, rather than a new list being stacked on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                MyUtils.hideProgress(context, progressDialog);
                Toast.makeText(context, getString(R.string.unable_to_submit), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code, or a result without a URI does nothing.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            MyUtils.showProgress(context, progressDialog);
            // The Cloud Storage path ends in the current milliseconds, for example
            // .../1700000000123, so each pick becomes its own object. The student segment is the
            // same id as studentKey, because the profile was read under that child.
            MyUtils.uploadImage("center/" + localDB.getDefaultStudentCenter() + "/homeworkSubmission/" + key + "/"
                    + localDB.getDefaultStudent() + "/" + System.currentTimeMillis(), data.getData())
                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            MyUtils.hideProgress(context, progressDialog);
                            images.add(uri.toString());
                            // The new URL is the last element, so the third image is inserted at
                            // position 2.
                            recyclerViewImage.getAdapter().notifyItemInserted(images.size() - 1);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            MyUtils.hideProgress(context, progressDialog);
                            // On failure the list and strip stay as they were.
                            Toast.makeText(context, getString(R.string.unable_to_submit), Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onPause() {
        // Hides the dialog when the screen leaves the foreground. A pending upload or write still
        // calls its listener, which hides it again.
        MyUtils.hideProgress(context, progressDialog);
        super.onPause();
    }
}
