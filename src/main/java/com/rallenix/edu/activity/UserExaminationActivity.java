package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rallenix.edu.R;
import com.rallenix.edu.adapter.QuestionAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.QuestionModel;

import java.util.ArrayList;

/**
 * Sits one exam paper, a question a page: "name" (exam - paper, the title), "key" (exam key) and
 * "key2" (paper key). QuestionAdapter and OptionsRecyclerAdapter cast their context to this class:
 * they read the student's answers through hasAnswer/getAnswer and write them under
 * exam/answer/{exam}/{paper}/{student}; they set fileName before the camera (request 20) and use
 * the gallery (request 21), whose images are added here to the shown question's answer. The time
 * spent on each question is written to exam/corrections/{exam}/{paper}/{student}/time/{question}
 * as {start ms: end ms}, one entry a visit. The student is the default one of LocalDB ("open" for a
 * signed-out visitor), so no sign-in is needed.
 */
public class UserExaminationActivity extends AppCompatActivity {

    public String fileName;
    private Context context;
    private LocalDB localDB;
    private ProgressDialog progressDialog;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private String name, examKey, paperKey, studentKey;
    private DatabaseReference answerRef, correctionsRef, refPaper;
    private ValueEventListener answerListener;
    /** The student's answers, kept current by a live listener so reopened pages show them. */
    private DataSnapshot snapAnswers;
    private ArrayList<QuestionModel> arrayQuestions = new ArrayList<>();
    /** The page whose time is running (-1: none) and when it started. */
    private int timedQuestion = -1;
    private long timedSince;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_examination);
        init();
        MyUtils.internetStateListener(context);
        readAnswers();
    }

    private void init() {
        context = UserExaminationActivity.this;
        localDB = new LocalDB(this);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        name = getIntent().getStringExtra("name");
        examKey = getIntent().getStringExtra("key");
        paperKey = getIntent().getStringExtra("key2");
        studentKey = localDB.getDefaultStudent();

        toolbar = findViewById(R.id.toolbar);
        if (!TextUtils.isEmpty(name))
            toolbar.setTitle(name);
        setSupportActionBar(toolbar);

        viewPager = findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                startTiming(position);
            }
        });

        DatabaseReference refExam = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("exam");
        answerRef = refExam.child("answer").child(examKey).child(paperKey).child(studentKey);
        correctionsRef = refExam.child("corrections").child(examKey).child(paperKey).child(studentKey);
        refPaper = refExam.child("paper").child(examKey).child(paperKey);
        refPaper.keepSynced(true);
    }

    /**
     * The answers are read first and followed for as long as the screen lives; the paper is read
     * once the first answers are in, so the first pages already show them.
     */
    private void readAnswers() {
        answerListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                boolean first = snapAnswers == null;
                snapAnswers = dataSnapshot;
                if (first)
                    readPaper();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                MyUtils.hideProgress(context, progressDialog);
                MyUtils.showSimpleDialog(context, "Error", databaseError.getMessage());
            }
        };
        answerRef.addValueEventListener(answerListener);
    }

    private void readPaper() {
        refPaper.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                arrayQuestions = new ArrayList<>();
                for (DataSnapshot snapQuestion : dataSnapshot.getChildren()) {
                    QuestionModel questionModel = snapQuestion.getValue(QuestionModel.class);
                    questionModel.setKey(snapQuestion.getKey());
                    arrayQuestions.add(questionModel);
                }
                MyUtils.hideProgress(context, progressDialog);
                if (arrayQuestions.isEmpty()) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                    return;
                }
                viewPager.setAdapter(new QuestionAdapter(context, arrayQuestions, examKey, paperKey, studentKey));
                startTiming(viewPager.getCurrentItem());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                MyUtils.hideProgress(context, progressDialog);
                MyUtils.showSimpleDialog(context, "Error", databaseError.getMessage());
            }
        });
    }

    private void startTiming(int position) {
        stopTiming();
        timedQuestion = position;
        timedSince = System.currentTimeMillis();
    }

    /**
     * Ends the visit of the timed page: its time is written, and a text answer still being typed
     * loses focus, which saves it.
     */
    private void stopTiming() {
        View focused = getWindow().getCurrentFocus();
        if (focused != null)
            focused.clearFocus();
        if (timedQuestion < 0 || timedQuestion >= arrayQuestions.size())
            return;
        correctionsRef.child("time").child(arrayQuestions.get(timedQuestion).getKey())
                .child(String.valueOf(timedSince)).setValue(System.currentTimeMillis());
        timedQuestion = -1;
    }

    public boolean hasAnswer(String questionKey, String optionKey) {
        return snapAnswers != null && snapAnswers.child(questionKey).child(optionKey).exists();
    }

    public String getAnswer(String questionKey, String optionKey) {
        if (snapAnswers == null)
            return null;
        return snapAnswers.child(questionKey).child(optionKey).getValue(String.class);
    }

    /**
     * A photo (written by the camera to the cache file fileName) or a picked image is uploaded to Cloud
     * Storage, and its download URL becomes one more image of the shown question's answer.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || arrayQuestions.isEmpty())
            return;
        Uri image = null;
        if (requestCode == 20 && fileName != null) {
            image = MyUtils.getCacheImagePath(context, fileName);
        } else if (requestCode == 21 && data != null && data.getData() != null) {
            image = data.getData();
        }
        if (image == null)
            return;
        String questionKey = arrayQuestions.get(viewPager.getCurrentItem()).getKey();
        final DatabaseReference refImage = answerRef.child(questionKey).child("images").push();
        MyUtils.showProgress(context, progressDialog);
        MyUtils.uploadImage("center/" + localDB.getDefaultStudentCenter() + "/exam/answer/" + examKey + "/" + paperKey
                + "/" + studentKey + "/" + questionKey + "/" + refImage.getKey(), image)
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        MyUtils.hideProgress(context, progressDialog);
                        refImage.setValue(uri.toString());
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
    protected void onResume() {
        super.onResume();
        if (viewPager.getAdapter() != null)
            startTiming(viewPager.getCurrentItem());
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTiming();
    }

    @Override
    protected void onDestroy() {
        if (answerListener != null)
            answerRef.removeEventListener(answerListener);
        super.onDestroy();
    }
}
