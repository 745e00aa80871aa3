/*
 * Shows one student's result for one exam paper by reading, in order, the student's saved answers,
 * the center's corrections and the paper's questions from the Firebase Realtime Database. It then
 * scores each question and fills the summary text views, a pie chart and a per-question answer
 * list. Reading starts once the auth listener sees a signed-in user and runs again on each swipe
 * refresh, while a signed-out state sends the user to OutActivity. The three snapshots are kept in
 * fields and handed to ExamAnswerRecyclerAdapter, which is told to stop its listeners in
 * onDestroy.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.ExamAnswerRecyclerAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.OptionModel;
import com.rallenix.edu.model.QuestionModel;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class UserExaminationResultActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    private Toolbar toolbar;
    private DrawerLayout drawer;

    private DatabaseReference answerRef, correctionsRef,refPaper;
    /**
     * Hold the latest results of the three reads; readPaper uses snapAnswers and snapCorrections,
     * so they must be set by the earlier callbacks before it runs.
     */
    private DataSnapshot snapAnswers, snapCorrections,snapQuestionPaper;

    private String examKey, paperKey,paperName;
    private Context context;
    private LocalDB localDB;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressDialog progressDialog;

    private RecyclerView recyclerView;
    private LayoutInflater inflater;
    /**
     * Replaced with a fresh list on every readPaper run, so a refresh does not append to the
     * previous questions.
     */
    private ArrayList<QuestionModel> arrayQuestions = new ArrayList<>();
    private ExamAnswerRecyclerAdapter examsAnswerRecyclerAdapter;
    /**
     * Set on the first signed-in callback so the initial read chain starts once per activity, even
     * though the auth listener fires again each time onStart re-attaches it.
     */
    private Boolean authFlag = false;


    private PieChart pieChart;


    private TextView textViewAvgTime, textViewTotalTimeTaken, textViewAttempted, textViewOverallMarks, textViewRemarks, textViewRank;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_examination_result);
        // init must come first: it sets context, used inside the auth listener, and paperName,
        // used as the toolbar title; the auth listener is only built here and is attached later in
        // onStart.
        init();
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);
    }

    private void init() {
        context = UserExaminationResultActivity.this;
        localDB = new LocalDB(this);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Shown before any read starts; it is hidden either after the result list first lays out
        // or in showReadError, and the back key can dismiss it but a touch outside cannot.
        progressDialog.show();

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        // get values from intent
        examKey = getIntent().getStringExtra("key");
        // examKey and paperKey become path segments of all three database references below, so the
        // calling screen has to supply them.
        paperKey = getIntent().getStringExtra("key2");
        paperName = getIntent().getStringExtra("name");

        textViewOverallMarks = findViewById(R.id.textViewOverallMarks);
        textViewAttempted = findViewById(R.id.textViewAttempted);
        textViewTotalTimeTaken = findViewById(R.id.textViewTotalTimeTaken);
        textViewAvgTime = findViewById(R.id.textViewAvgTime);
        textViewRemarks = findViewById(R.id.textViewRemarks);
        textViewRank = findViewById(R.id.textViewRank);
        // View layout inflator
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Recycler view options
        recyclerView = findViewById(R.id.recyclerView);
        // set recyclerView layout params
        LinearLayout.LayoutParams recyclerLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        recyclerLayoutParams.setMargins(5, 5, 5, 5);
        recyclerView.setLayoutParams(recyclerLayoutParams);
        // set layout manager
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        firebaseAuth = FirebaseAuth.getInstance();


        // The student's saved answers live under
        // center/<center>/exam/answer/<examKey>/<paperKey>/<student>, with one child per question
        // key; keepSynced keeps this path in the local cache.
        answerRef = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("exam")
                .child("answer")
                .child(examKey)
                .child(paperKey)
                .child(localDB.getDefaultStudent());
        answerRef.keepSynced(true);

        // Corrections use the same path shape under "corrections" and may hold the time, marks,
        // rank and remarks children that readPaper reads.
        correctionsRef = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("exam")
                .child("corrections")
                .child(examKey)
                .child(paperKey)
                .child(localDB.getDefaultStudent());
        correctionsRef.keepSynced(true);

        // The paper has no student segment, so every student of the center reads the same question
        // list.
        refPaper  = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("exam").child("paper").child(examKey).child(paperKey);
        refPaper.keepSynced(true);
    }

    /**
     * Re-runs the whole read chain without re-showing the progress dialog; the swipe spinner is
     * stopped when readPaper finishes or a read fails.
     */
    private void refreshData() {
        readAnswers();
    }

    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // A signed-out user is sent to OutActivity with CLEAR_TOP and this screen
                // finishes, so no read is started.
                if (firebaseAuth.getCurrentUser() == null) {
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        if (!authFlag) {
                            authFlag = true;
                            readAnswers();
                        }
                    }
                }
            }
        };
    }


    private void readAnswers() {
        MyUtils.logThis("examKey = "+examKey+" paperKey = "+paperKey);
        // Each read starts the next from its callback, because readPaper needs both snapAnswers
        // and snapCorrections to be set. A failed read hides the dialog and refresh spinner and
        // shows the error.
        answerRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                snapAnswers = dataSnapshot;
                readCorrections();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                showReadError(databaseError);
            }
        });
    }

    /**
     * Second step of the chain: it stores the corrections snapshot and only then starts the paper
     * read.
     */
    private void readCorrections() {
        MyUtils.logThis("examKey = "+examKey+" paperKey = "+paperKey);
        correctionsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                snapCorrections = dataSnapshot;
                readPaper();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                showReadError(databaseError);
            }
        });
    }

    /**
     * Last step of the chain: it scores every question against snapAnswers and snapCorrections,
     * fills the summary views and chart, and builds the answer list.
     */
    private void readPaper()
    {
        refPaper.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                snapQuestionPaper = dataSnapshot;

                arrayQuestions = new ArrayList<>();
                int questionCount = 0;
                int attemptedCount = 0;
                int totalMarks = 0;
                int totalTimeTaken = 0; // in milli second
                int remarksManualCount = 0;
                int unAttemptedMarks = 0;
                int totalMarksGained = 0;
                int totalMarksMissed = 0;
                int totalMarksLost = 0;
                // When the paper is missing, a toast is shown and every counter stays zero, but
                // the summary, chart and an empty list are still set below.
                if (!snapQuestionPaper.exists()) {
                    Toast.makeText(context, "no paper", Toast.LENGTH_LONG).show();
                } else {
                    // prepare question model array list
                    for (DataSnapshot snapQuestion : snapQuestionPaper.getChildren()) {
                        // The question key is copied from the snapshot key because the mapped
                        // value does not carry it; later lookups in answers, time and marks all
                        // use it.
                        QuestionModel questionModel = snapQuestion.getValue(QuestionModel.class);
                        questionModel.setKey(snapQuestion.getKey());
                        arrayQuestions.add(questionModel);

                        // increase question count
                        questionCount++;
                        // manage question marks
                        totalMarks = totalMarks + questionModel.getMarks();
                        // time taken from the start (key) and end (value) times saved in corrections
                        for(DataSnapshot snap : snapCorrections.child("time").child(questionModel.getKey()).getChildren())
                        {
                            // Each time child has a start timestamp as its key and an end
                            // timestamp as its value, and every pair adds end minus start; for
                            // example, key "1000" with value 4000 adds 3000 ms, and several
                            // sessions on one question are summed.
                            long start = Long.parseLong(snap.getKey());
                            totalTimeTaken = (int) (totalTimeTaken + (snap.getValue(Long.class)- start));
                        }
                        // check the question option and its answer, first get its type
                        boolean questionAttempted = false;
                        boolean isCorrect = false;
                        // For option questions, any saved answer child marks the question
                        // attempted, and it is correct if any saved option is flagged correct in
                        // the paper; a checkbox with picks o1 (correct) and o2 (wrong) counts as
                        // correct.
                        if (questionModel.getType().equals("radio") || questionModel.getType().equals("checkbox")) {
                            for (DataSnapshot snapAnswer : snapAnswers.child(questionModel.getKey()).getChildren()) {
                                // first get saved answer
                                MyUtils.logThis("snapQuestion = "+snapQuestion.toString());
                                MyUtils.logThis("savedOption getKey = "+snapAnswer.getKey());
                                MyUtils.logThis("option = "+snapQuestion.child("options").child(snapAnswer.getKey()).toString());
                                OptionModel option = snapQuestion.child("options").child(snapAnswer.getKey()).getValue(OptionModel.class);
                                // option is null when the saved key has no matching option in the
                                // paper; such an answer still counts as attempted.
                                if (option != null) {
                                    option.setKey(snapAnswer.getKey());
                                    option.setQuestionKey(questionModel.getKey());
                                }
                                if (option != null){
                                    if(snapAnswers.child(option.getQuestionKey()).child(option.getKey()).exists())  {
                                        if (option.isCorrect()) {
                                            isCorrect = true; // its either correct or wrong // manage correct answer for calculation
                                        }
                                    }
                                }
                                questionAttempted = true;
                            }
                        } else if (questionModel.getType().equals("textfields")) {
                            // For text fields, each saved entry is looked up by its key among the
                            // question's options, and one matching entry is enough to make the
                            // question correct.
                            for (DataSnapshot da : snapAnswers.child(questionModel.getKey()).getChildren()) {
                                // first get saved answer
                                OptionModel optionModel = snapQuestionPaper.child(questionModel.getKey()).child("options")
                                        .child(da.getKey()).getValue(OptionModel.class);
                                if (da.getKey() == null) {
                                    continue;
                                }
                                // A saved entry with no matching option is counted as attempted
                                // but is not compared.
                                if (optionModel == null) {
                                    questionAttempted = true;
                                    continue;
                                }
                                optionModel.setKey(da.getKey());
                                optionModel.setQuestionKey(questionModel.getKey());
                                // The saved text is trimmed and compared case-insensitively, so "
                                // Paris " matches an option "paris".
                                String savedAnswerString = snapAnswers.child(questionModel.getKey()).child(da.getKey()).getValue(String.class).trim();
                                if (savedAnswerString.equalsIgnoreCase(optionModel.getOption())) {
                                    isCorrect = true; // its either correct or wrong // manage correct answer for calculation
                                }
                                questionAttempted = true;
                            }
                        } else if (questionModel.getType().equals("textarea")) {
                            // mark it if there is an answer
                            questionAttempted = snapAnswers.child(questionModel.getKey()).child("o0").exists();
                            // get saved manual marks to set and show
                            if (snapCorrections.child("marks").child(questionModel.getKey()).exists()) {
                                int manualMarks = snapCorrections.child("marks").child(questionModel.getKey()).getValue(Integer.TYPE);
                                MyUtils.logThis("textarea manualMarks=" + manualMarks);
                                questionModel.setMarks(manualMarks);
                                questionAttempted = true;
                                isCorrect = true;
                            }
                        }
                        MyUtils.logThis("questionAttempted="+questionAttempted + " hasCorrectAnswer="+isCorrect);
                        // manage saved answer
                        if (questionAttempted) {
                            attemptedCount++;
                            if (isCorrect) {
                                //  correct
                                totalMarksGained = totalMarksGained + questionModel.getMarks();
                                MyUtils.logThis("question=" + questionModel.getQuestion() + " type=" + questionModel.getType() + " gained="+questionModel.getMarks()+" , "+totalMarksGained);
                            } else {
                                //  wrong
                                if (questionModel.getType().equals("textarea"))  // check if text area with manual validation // if yes and marks not entered
                                    remarksManualCount++;
                                else {
                                    totalMarksLost = totalMarksLost + questionModel.getLost();
                                    totalMarksMissed = totalMarksMissed + (questionModel.getMarks() - questionModel.getLost());
                                }
                            }
                        } else {
                            //  un attempted
                            unAttemptedMarks = unAttemptedMarks + questionModel.getMarks();
                        }
                    }
                }
                // set marks to display
                MyUtils.logThis("totalMarksObtained=0 totalMarksGained"+ totalMarksGained +" - totalMarksLost"+totalMarksLost);
                // The lost marks are subtracted from the gained marks; gained 12 and lost 2 out of
                // 20 shows "10 / 20".
                int totalMarksObtained = totalMarksGained - totalMarksLost;
                textViewOverallMarks.setText(String.valueOf(totalMarksObtained + " / " + totalMarks));
                // manage attempted status
                textViewAttempted.setText(String.valueOf("Attempted : " + attemptedCount + "/" + questionCount));
                // The guard keeps the average from dividing by a zero question count when the
                // paper is missing or empty.
                if (questionCount != 0) {
                    // Integer division turns milliseconds into whole minutes and leftover seconds,
                    // and Math.floor returns a double, so 125000 ms shows "2.0 min 5.0 sec". The
                    // average divides the total by the question count first, so 125000 ms over 5
                    // questions gives 25000 ms, shown as "0.0 min 25.0 sec".
                    textViewTotalTimeTaken.setText(String.valueOf("Time taken : " + (Math.floor(((totalTimeTaken / 1000) / 60) << 0)) + " min " + (Math.floor((totalTimeTaken/1000) % 60)) + " sec"));
                    textViewAvgTime.setText(String.valueOf("Avg time : " + (Math.floor(((totalTimeTaken / questionCount) / 1000 / 60) << 0)) + " min " + Math.floor(((totalTimeTaken / questionCount)/1000) % 60) + " sec"));
                } else {
                    textViewTotalTimeTaken.setText("Time taken : 0");
                    textViewAvgTime.setText("Avg time : 0");
                }
                // manage rank
                textViewRank.setText("Ranked n/a");
                // The rank from corrections, read as a String, replaces the "n/a" default only
                // when it exists.
                if (snapCorrections.child("rank").exists())
                    textViewRank.setText("Ranked " + snapCorrections.child("rank").getValue(String.class));
                // manage remarks
                textViewRemarks.setText("no Remarks");
                // if manual corrections required
                if (remarksManualCount > 0)
                    textViewRemarks.setText(remarksManualCount + " manual corrections required");
                // if there is any remarks from center
                if (snapCorrections.child("remarks").exists())
                    textViewRemarks.setText("Remarks\n" + snapCorrections.child("remarks").getValue(String.class));
                // set exam results adapter
                examsAnswerRecyclerAdapter = new ExamAnswerRecyclerAdapter(
                        context,
                        arrayQuestions,
                        examKey,
                        paperKey,
                        inflater,
                        snapQuestionPaper,
                        snapAnswers,
                        snapCorrections);
                // The adapter gets the raw snapshots as well as the question list, so it can show
                // saved answers and corrections for each row.
                recyclerView.setAdapter(examsAnswerRecyclerAdapter);
                // hide progressbar once recycler view is ready
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        MyUtils.hideProgress(context, progressDialog);
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
                // Set pie-chart
                pieChart = findViewById(R.id.pieChart);
                pieChart.setRotationEnabled(true);
                pieChart.setDrawEntryLabels(false);
                pieChart.setHoleRadius(25f);
                pieChart.setTransparentCircleAlpha(0);
                // Float division gives the score percentage, so 10 obtained out of 20 shows
                // "50.0%".
                pieChart.setCenterText(Math.floor((float) totalMarksObtained/totalMarks * 100) + "%");
                pieChart.setCenterTextSize(11);
                pieChart.getDescription().setEnabled(false);
                pieChart.setContentDescription("");
                // insert data to pie chart and hide refresh bar
                swipeRefreshLayout.setRefreshing(false);
                addDataSet(totalMarksGained,totalMarksLost,unAttemptedMarks,totalMarksMissed);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                showReadError(databaseError);
            }
        });
    }

    /**
     * Shared failure handler for all three reads: it clears both loading indicators and shows the
     * database error message.
     */
    private void showReadError(DatabaseError databaseError) {
        MyUtils.hideProgress(context, progressDialog);
        swipeRefreshLayout.setRefreshing(false);
        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
    }

    // add value to pie chart graph
    private void addDataSet(float AA, float BB, float CC,float DD) {
        MyUtils.logThis(AA + " , "+BB + " , "+CC);
        ArrayList<PieEntry> yEntries = new ArrayList<>();
        yEntries.add(new PieEntry(CC, "Unanswered"));
        yEntries.add(new PieEntry(AA, "Gained"));
        yEntries.add(new PieEntry(BB, "Lost"));
        yEntries.add(new PieEntry(DD, "Missed"));
        PieDataSet pieDataSet = new PieDataSet(yEntries, "");
        pieDataSet.setSliceSpace(2f);
        pieDataSet.setValueTextSize(12f);
        // add color
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(getResources().getColor(R.color.grey));
        colors.add(getResources().getColor(R.color.green));
        colors.add(getResources().getColor(R.color.red));
        colors.add(getResources().getColor(R.color.amber));
        pieDataSet.setColors(colors);
        // add legend to chart
        Legend legend = pieChart.getLegend();
        legend.setForm(Legend.LegendForm.CIRCLE);
        legend.setPosition(Legend.LegendPosition.LEFT_OF_CHART);
        // create pie data object
        PieData pieData = new PieData(pieDataSet);
        pieChart.setData(pieData);
        // invalidate redraws the chart with the new data, so a refresh replaces the old slices.
        pieChart.invalidate();
    }


    /**
     * Uses paperName for the toolbar title, so it must run after init has read the intent.
     */
    private void setupNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(paperName);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer,
                toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(UserExaminationResultActivity.this);
    }

    /**
     * Item handling is passed to MyUtils.navigateStudent, and the drawer is closed after any
     * selection.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        MyUtils.navigateStudent(id, UserExaminationResultActivity.this, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The toolbar home button returns to UserDashboardActivity with CLEAR_TOP and finishes this
     * screen; every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            Intent intent = new Intent(getApplicationContext(), UserDashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Firebase calls the listener when it is added, which is what first starts the read chain;
        // authFlag keeps later re-attachments from reading again.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detached while the activity is stopped, so no sign-out redirect or first read happens in
        // the background.
        if (authStateListener != null)
            firebaseAuth.removeAuthStateListener(authStateListener);
    }

    @Override
    protected void onDestroy() {
        // Stops the image listeners of the answer list.
        if (examsAnswerRecyclerAdapter != null)
            examsAnswerRecyclerAdapter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; back only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }


}
