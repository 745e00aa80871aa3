/*
 * Lists a student's exam papers from a Firebase Realtime Database and lets the student start each
 * paper, check its timing or open its results. Loading is a chain of single reads: the student
 * profile, then the course's subject structure key, then the subject structure, then the batch's
 * exam structure, then one answer read per paper. Each step starts the next from its callback.
 * Every answer callback turns one paper into an ExamUiModel, adds it to the shared list and bumps
 * a counter, and dataReady shows the sorted list once that counter reaches the number of papers.
 * Tapping a startable paper asks the callable function allowExam before opening the exam screen,
 * while the menu filters the shown list by state and search text.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.ExamRecyclerAdapter;
import com.rallenix.edu.adapter.ExamUiModel;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.ExamPaperModel;
import com.rallenix.edu.model.StudentShortModel;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that also handles its own navigation drawer's item taps; the per-load state lives in
 * fields that readAllData resets before each load.
 */
public class UserExamListActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Formatted date of the last load, compared by string equality with each paper's formatted
     * date to find papers held today.
     */
    private String stringDateToday;
    private String stringTimeNow;
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Stays null from readAllData until the batch's exam structure arrives, which keeps dataReady
     * from showing the list while papers are still being counted.
     */
    private DataSnapshot snapExamStructure;
    /**
     * Kept so each answer callback can look up a paper's display name by its key.
     */
    private DataSnapshot snapSubjectStructure;
    private DrawerLayout drawer;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    /**
     * Only ever goes from false to true, inside the auth listener.
     */
    private Boolean authFlag = false;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private ExamRecyclerAdapter examsAdapter;
    /**
     * Replaced by a new list on each load; answer callbacks compare their captured list with this
     * field to drop results that belong to an older load.
     */
    private ArrayList<ExamUiModel> arrayAvailableExams;
    private LocalDB localDB;
    /**
     * papersToReadCount counts papers found in the exam structure, papersReadCount counts answer
     * reads that came back or failed; dataReady compares the two.
     */
    private int papersToReadCount, papersReadCount;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Both carry the same fixed offset as the paper date, start and end values they are compared
     * against, so the offset cancels out in each comparison.
     */
    private long longDateToday, longTimeNow;
    /**
     * Null until the profile read succeeds; the swipe handler and every later read need it for the
     * course and batch.
     */
    private StudentShortModel student;

    /**
     * Filter flags for ongoing, upcoming and finished papers, all shown at first and toggled from
     * the menu; each repaint call passes all three.
     */
    boolean ongoing = true;
    boolean upcoming = true;
    boolean finished = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_exam_list);

        // init must run first because it creates the progress dialog, swipe layout and adapter
        // that later steps and callbacks use. setupAuthStateListener only builds the listener;
        // onStart, which runs after onCreate, registers it.
        init();
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);
        // Starts the first load; later loads come from swipe refresh.
        readStudent();

        Toast.makeText(context, "scroll down to refresh", Toast.LENGTH_LONG).show();
    }

    private void init() {
        context = UserExamListActivity.this;
        localDB = new LocalDB(this);

        // The dialog can be dismissed with back but not by touching outside it; whichever step
        // ends the load, successful or not, hides it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // showExamsCard sorts the list oldest first, and reverse layout draws item 0 at the
        // bottom, so the latest paper appears at the top.
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);
        arrayAvailableExams = new ArrayList<>();
        // An empty list until the papers are read, so the search and filter menu work at once.
        examsAdapter = new ExamRecyclerAdapter(context, arrayAvailableExams);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Before the profile is read there is no course or batch to query, so a pull only
                // stops the spinner.
                if (student == null) {
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                readAllData();
            }
        });
    }

    /**
     * Reads the student's short profile under the default center and student stored in LocalDB,
     * and keepSynced keeps that node cached locally. On success the full load starts. A profile
     * that does not exist ends the load with the progress hidden and no further reads.
     */
    private void readStudent() {
        DatabaseReference databaseExam = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("student")
                .child("profile_short")
                .child(localDB.getDefaultStudent());
        databaseExam.keepSynced(true);
        databaseExam.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    student = dataSnapshot.getValue(StudentShortModel.class);
                    readAllData();
                } else {
                    MyUtils.hideProgress(context, progressDialog);
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                onReadCancelled(databaseError);
            }
        });
    }

    /**
     * Starts or restarts a full load: captures today's date and time, resets the list and
     * counters, then begins the read chain with the subject structure.
     */
    private void readAllData() {
        // A single timestamp feeds both the date and the time, so the two always describe the same
        // moment.
        long longTimeNow1 = System.currentTimeMillis();
        //current date in long with a fixed 19800000 ms (5h30m) offset added
        stringDateToday = MyUtils.getFormattedDate(longTimeNow1);
        // For a paper dated D, the later test longDateToday > D + 19800000 reduces to
        // getLongDate(today) > D, since both sides carry the same offset.
        longDateToday = MyUtils.getLongDate(stringDateToday) + 19800000L;
        //current time in long with the same offset added
        stringTimeNow = MyUtils.get24Time(longTimeNow1);
        longTimeNow = MyUtils.getLongTime(stringTimeNow) + 19800000L;

        // A fresh list makes answer callbacks still pending from an earlier load fail the identity
        // check in readExamAnswers, so they are ignored.
        arrayAvailableExams = new ArrayList<>();
        // The adapter set here still holds the previous list until showExamsCard installs a new
        // adapter.
        recyclerView.setAdapter(examsAdapter);
        papersToReadCount = 0;
        papersReadCount = 0;

        // Clearing the snapshots keeps dataReady from firing during this load until the exam
        // structure has been read again.
        snapExamStructure = null;
        snapSubjectStructure = null;

        readSubjectStructure();
    }

    /**
     * Reads the course's subject structure key from course/details/<course>/subject, then reads
     * that structure and stores it for paper names. The exam structure read follows only when the
     * structure exists; a null key or an empty structure ends the load with a toast.
     */
    private void readSubjectStructure() {
        DatabaseReference databaseExam = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("course")
                .child("details")
                .child(student.getCourse());
        databaseExam.keepSynced(true);
        databaseExam.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String subjectStructureKey = dataSnapshot.child("subject").getValue(String.class);
                if (subjectStructureKey != null) {
                    DatabaseReference databaseSubjectStructure = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                            .child("center").child(localDB.getDefaultStudentCenter())
                            .child("subjectStructure").child(subjectStructureKey);
                    databaseSubjectStructure.keepSynced(true);

                    databaseSubjectStructure.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot snap) {
                            snapSubjectStructure = snap;
                            if (snapSubjectStructure.exists()) {
                                readExamStructure();
                            } else {
                                MyUtils.hideProgress(context, progressDialog);
                                swipeRefreshLayout.setRefreshing(false);
                                Toast.makeText(context, "no exams available", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                            onReadCancelled(error);
                        }
                    });
                } else {
                    Toast.makeText(context, getResources().getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                    MyUtils.hideProgress(context, progressDialog);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                onReadCancelled(databaseError);
            }
        });
    }

    /**
     * Reads the exam structure for the student's batch. Each child is an exam with a name and a
     * subjects node, and each child of that node is one paper.
     */
    private void readExamStructure() {
        DatabaseReference databaseExamStructure = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("exam")
                .child("structure")
                .child(student.getBatch());
        databaseExamStructure.keepSynced(true);
        databaseExamStructure.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot snap) {
                snapExamStructure = snap;
                if (snapExamStructure.exists()) {
                    MyUtils.logThis("snapExamStructure read = " + snapExamStructure);

                    // Each paper is counted before its answer read starts. Firebase delivers the
                    // callbacks later on the main thread, so the full count is in place before any
                    // callback compares the counters.
                    for (DataSnapshot snapExam : snapExamStructure.getChildren()) {
                        final String examKey = snapExam.getKey();
                        String examName = snapExam.child("name").getValue(String.class);
                        MyUtils.logThis("examName=" + examName + " examKey " + examKey);

                        for (DataSnapshot snapSubject : snapExam.child("subjects").getChildren()) {

                            final String paperKey = snapSubject.getKey();
                            // A paper without a result node is treated as having its results
                            // hidden.
                            boolean isResultAvailable = false;
                            if (snapSubject.child("result").exists()) {
                                isResultAvailable = snapSubject.child("result").getValue(boolean.class);
                            }
                            MyUtils.logThis("snapSubject=" + snapSubject.toString());
                            papersToReadCount++;

                            // Maps the paper node onto ExamPaperModel, which supplies the date,
                            // start, end, open and published fields used to classify the paper.
                            final ExamPaperModel examSubject = snapSubject.getValue(ExamPaperModel.class);
                            final String fExamName = examName;
                            final boolean fResult = isResultAvailable;
                            MyUtils.logThis("readExamAnswers1 = examName" + fExamName + " examKey" + examKey +
                                    " paperKey" + paperKey + " examSubject" + examSubject + " result" + fResult);
                            readExamAnswers(fExamName, examKey, paperKey, examSubject, fResult);
                        }
                    }
                    // Exams without papers start no answer read: the list is shown from here.
                    dataReady();
                } else {
                    MyUtils.hideProgress(context, progressDialog);
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(context, "no exams available", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                onReadCancelled(error);
            }
        });
    }

    /**
     * Reads whether the student has answers for one paper and classifies the paper against the
     * time captured at the start of the load. Both callbacks add one to papersReadCount and call
     * dataReady, so whichever read returns last shows the list.
     */
    private void readExamAnswers(final String fExamName, final String examKey, final String paperKey,
                                 final ExamPaperModel examSubject, final boolean fResult) {
        MyUtils.logThis("readExamAnswers2 = examName" + fExamName + " examKey" + examKey +
                " paperKey" + paperKey + " examSubject" + examSubject + " result" + fResult);
        DatabaseReference databaseExamAnswers = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("exam")
                .child("answer")
                .child(examKey)
                .child(paperKey)
                .child(localDB.getDefaultStudent());
        databaseExamAnswers.keepSynced(true);
        // Captures the list of the load that started this read, for the stale check in both
        // callbacks.
        final ArrayList<ExamUiModel> targetList = arrayAvailableExams;
        databaseExamAnswers.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapAnswer) {
                if (targetList != arrayAvailableExams) {
                    return;
                }
                MyUtils.logThis("snapAnswer=" + snapAnswer.toString());
                MyUtils.logThis("examSubject " + examSubject.toString());
                // Formatted with the same helper as stringDateToday, so a paper held today gives
                // an equal string.
                String date = MyUtils.getFormattedDate(examSubject.getDate());

                // Start and end go through a 24-hour string and back to a long, then are formatted
                // as 12-hour text for display.
                String stringTimeStart = MyUtils.get24Time(examSubject.getStart());
                String stringTimeEnd = MyUtils.get24Time(examSubject.getEnd());
                long longTimeStart = MyUtils.getLongTime(stringTimeStart);
                long longTimeEnd = MyUtils.getLongTime(stringTimeEnd);
                String timeStart = MyUtils.get12Time(longTimeStart);
                String timeEnd = MyUtils.get12Time(longTimeEnd);

                // The paper name comes from the subject structure by paper key; getValue gives
                // null when that node does not exist.
                String paperName = snapSubjectStructure.child("subjects").child(paperKey).child("name").getValue(String.class);
                ExamUiModel exam = new ExamUiModel();
                exam.setResult(fResult);

                // Classification order: open papers can start at any time; papers dated today are
                // ongoing, later today or missed, depending on the time; earlier dates are
                // finished; everything else is upcoming.
                if (examSubject.isOpen()) {
                    MyUtils.logThis("exam is open " + examKey);
                    exam.setExamKey(examKey);
                    exam.setExamName(fExamName);
                    exam.setCanStart(true);
                    exam.setPublished(examSubject.isPublished());
                    exam.setPaperKey(paperKey);
                    exam.setPaperName(paperName);
                    exam.setPaperDate("anytime");
                    exam.setPaperTime("");
                } else if (stringDateToday.equals(date)) {
                    MyUtils.logThis("exam is today " + examKey);
                    // Example: for start S and end E, a load whose getLongTime value lies between
                    // S and E inclusive is ongoing, because the offset is added on both sides;
                    // exactly E still counts because the check uses <=.
                    if ((longTimeNow >= examSubject.getStart() + 19800000L) &&
                            (longTimeNow <= examSubject.getEnd() + 19800000L)) {
                        //exam is starting now
                        exam.setExamKey(examKey);
                        exam.setExamName(fExamName);
                        exam.setCanStart(true);
                        exam.setPaperKey(paperKey);
                        exam.setPaperName(paperName);
                        exam.setPaperDate(date);
                        exam.setPaperTime(timeStart + " - " + timeEnd);
                    } else if (longTimeNow < examSubject.getStart() + 19800000L) {
                        //exam is upcoming later today
                        exam.setExamKey(examKey);
                        exam.setExamName(fExamName);
                        exam.setCanStart(false);
                        exam.setUpcoming(true);
                        exam.setPaperKey(paperKey);
                        exam.setPaperName(paperName);
                        exam.setPaperDate(date);
                        exam.setPaperTime(timeStart + " - " + timeEnd);
                    } else {
                        //exam is missed
                        exam.setExamKey(examKey);
                        exam.setExamName(fExamName);
                        exam.setCanStart(false);
                        exam.setUpcoming(false);
                        exam.setPaperKey(paperKey);
                        exam.setPaperName(paperName);
                        exam.setPaperDate(date);
                        exam.setPaperTime(timeStart + " - " + timeEnd);
                    }

                } else if (longDateToday > examSubject.getDate() + 19800000L) {
                    MyUtils.logThis("exam finished " + examKey);
                    //exam is finished
                    exam.setExamKey(examKey);
                    exam.setExamName(fExamName);
                    exam.setCanStart(false);
                    exam.setUpcoming(false);
                    exam.setPaperKey(paperKey);
                    exam.setPaperName(paperName);
                    exam.setPaperDate(date);
                    exam.setPaperTime(timeStart + " - " + timeEnd);

                } else {
                    MyUtils.logThis("exam upcoming " + examKey);
                    //exam is upcoming soon
                    exam.setExamKey(examKey);
                    exam.setExamName(fExamName);
                    exam.setCanStart(false);
                    exam.setUpcoming(true);
                    exam.setPaperKey(paperKey);
                    exam.setPaperName(paperName);
                    exam.setPaperDate(date);
                    exam.setPaperTime(timeStart + " - " + timeEnd);

                }

                // hasAnswers is what lets a past paper open its results instead of showing as
                // missed.
                if (snapAnswer.exists()) {
                    exam.setHasAnswers(true);
                }
                // Set for every branch, not only open papers, because the click handler checks it
                // on any startable paper.
                exam.setPublished(examSubject.isPublished());
                arrayAvailableExams.add(exam);
                papersReadCount++;
                dataReady();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed read still counts as read so the remaining papers can complete the
                // count, but it also hides the progress and shows the error.
                if (targetList != arrayAvailableExams) {
                    return;
                }
                onReadCancelled(databaseError);
                papersReadCount++;
                dataReady();
            }
        });
    }

    /**
     * Shared failure path for every read: hides the progress dialog, stops the swipe spinner and
     * shows the database error text.
     */
    private void onReadCancelled(DatabaseError error) {
        MyUtils.hideProgress(context, progressDialog);
        swipeRefreshLayout.setRefreshing(false);
        Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the list only when the exam structure is in and every counted paper has returned; with
     * zero papers both counters are 0, so it fires at once.
     */
    private void dataReady() {
        if (snapExamStructure != null && papersToReadCount == papersReadCount) {
            showExamsCard();
        }
    }

    /**
     * Sorts the collected papers, installs a new adapter on them with the current filter flags and
     * wires up the click handling.
     */
    private void showExamsCard() {
        swipeRefreshLayout.setRefreshing(false);
        // An empty result still installs an empty adapter, so search and filters act on the
        // current load.
        if (arrayAvailableExams.isEmpty()) {
            Toast.makeText(context, getResources().getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
            MyUtils.hideProgress(context, progressDialog);
        }

        // Each sort key is getLongDate of the paper date plus getLongDate of the time text,
        // compared in ascending order.
        Collections.sort(arrayAvailableExams, new Comparator<ExamUiModel>() {
            @Override
            public int compare(ExamUiModel lhs, ExamUiModel rhs) {
                long milliSeconds1 = MyUtils.getLongDate(lhs.getPaperDate());
                milliSeconds1 = milliSeconds1 + MyUtils.getLongDate(lhs.getPaperTime());

                long milliSeconds2 = MyUtils.getLongDate(rhs.getPaperDate());
                milliSeconds2 = milliSeconds2 + MyUtils.getLongDate(rhs.getPaperTime());

                return Long.valueOf(milliSeconds1).compareTo(milliSeconds2);
            }
        });

        // The new adapter replaces the field, so later filter toggles and search text act on this
        // list.
        examsAdapter = new ExamRecyclerAdapter(context, arrayAvailableExams);
        recyclerView.setAdapter(examsAdapter);
        examsAdapter.repaint(ongoing, upcoming, finished);
        examsAdapter.setOnClickListener(new ExamRecyclerAdapter.ClickListener() {
            @Override
            public void onItemClick(View v, ExamUiModel exam, int pos) {
                // The checks run in this order, so a startable paper goes to authorization even
                // when answers already exist, and an upcoming paper only shows its time.
                if (exam.isCanStart()) {
                    if (exam.isPublished()) {
                        authorizeExam(exam);
                    } else {
                        Toast.makeText(context, "question paper is not available", Toast.LENGTH_LONG).show();
                    }

                } else if (exam.isUpcoming()) {
                    Toast.makeText(context, "exam will be available on " + exam.getPaperDate() + " at " + exam.getPaperTime(), Toast.LENGTH_LONG).show();
                } else if (exam.isHasAnswers()) {
                    // The result flag comes from the result node in the exam structure.
                    if (exam.isResult()) {
                        Intent intent = new Intent(context, UserExaminationResultActivity.class);
                        intent.putExtra("name", exam.getExamName() + " - " + exam.getPaperName());
                        intent.putExtra("key", exam.getExamKey());
                        intent.putExtra("key2", exam.getPaperKey());
                        startActivity(intent);
                    } else {
                        Toast.makeText(context, "scores hidden by exam controller", Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(context, "you have missed this paper", Toast.LENGTH_LONG).show();
                }
            }
        });
        MyUtils.hideProgress(context, progressDialog);

    }

    // Authorize the person taking the exam and then start the activity if everything is fine
    private void authorizeExam(final ExamUiModel exam) {
        // Progress stays up for the whole call; the completion listener dismisses it on success
        // and on failure.
        progressDialog.show();

        // The request carries the center, student, exam key, paper key and batch; a JSONException
        // only prints its trace, and the call goes ahead with whatever was put.
        JSONObject obj = new JSONObject();
        try {
            obj.put("center", localDB.getDefaultStudentCenter());
            obj.put("student", localDB.getDefaultStudent());
            obj.put("exam", exam.getExamKey());
            obj.put("subject", exam.getPaperKey());
            obj.put("batch", student.getBatch());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sends the JSON to the callable function allowExam and acts on the reply text.
        FirebaseFunctions.getInstance()
                .getHttpsCallable("allowExam")
                .call(obj)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        if (task.isSuccessful()) {
                            // The reply is matched as text. "Error" is checked first, so a reply
                            // containing both words shows the dialog; a reply containing "true"
                            // opens the exam; anything else is shown as a toast.
                            String reply = task.getResult().getData().toString();
                            MyUtils.logThis("reply from allowExam = " + reply);
                            if (reply.contains("Error")) {
                                MyUtils.showSimpleDialog(context, "OOPS", reply);
                            } else if (reply.contains("true")) {
                                // Same extras as the result screen uses: the display name, the
                                // exam key as key and the paper key as key2.
                                Intent intent = new Intent(context, UserExaminationActivity.class);
                                intent.putExtra("name", exam.getExamName() + " - " + exam.getPaperName());
                                intent.putExtra("key", exam.getExamKey());
                                intent.putExtra("key2", exam.getPaperKey());
                                startActivity(intent);
                            } else {
                                Toast.makeText(context, reply, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            MyUtils.showSimpleDialog(context, "Error", task.getException().toString());
                        }
                        progressDialog.dismiss();
                    }
                });

    }

    /**
     * Builds the listener that leaves for OutActivity once no user is signed in; onStart and
     * onStop add and remove it as the activity starts and stops.
     */
    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    // CLEAR_TOP together with finish keeps this screen from staying on the back
                    // stack after sign-out.
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        if (!authFlag) {
                            authFlag = true;
                        }
                    }
                }
            }
        };
    }

    /**
     * Sets the toolbar as the action bar and links the drawer toggle to it; this activity receives
     * drawer item taps.
     */
    private void setupNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.exams));
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // MyUtils.navigateStudent does the navigation; the drawer is closed afterwards in every
        // case.
        MyUtils.navigateStudent(item.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Each filter item flips its own checked state and flag, then repaints with all three
        // flags; ids not handled here return false.
        switch (item.getItemId()) {
            case R.id.action_ongoing:
                if (item.isChecked()) {
                    item.setChecked(false);
                    ongoing = false;
                } else {
                    item.setChecked(true);
                    ongoing = true;
                }
                examsAdapter.repaint(ongoing, upcoming, finished);
                return true;
            case R.id.action_upcoming:
                if (item.isChecked()) {
                    item.setChecked(false);
                    upcoming = false;
                } else {
                    item.setChecked(true);
                    upcoming = true;
                }
                examsAdapter.repaint(ongoing, upcoming, finished);
                return true;
            case R.id.action_finished:
                if (item.isChecked()) {
                    item.setChecked(false);
                    finished = false;
                } else {
                    item.setChecked(true);
                    finished = true;
                }
                examsAdapter.repaint(ongoing, upcoming, finished);
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Hides the filter item while search is expanded and restores it on collapse;
        // invalidateOptionsMenu rebuilds the menu by calling this method again.
        getMenuInflater().inflate(R.menu.menu_search_filter, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final MenuItem filterItem = menu.findItem(R.id.action_filter);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setMaxWidth(Integer.MAX_VALUE);

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                filterItem.setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                filterItem.setVisible(true);
                invalidateOptionsMenu();
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters the current adapter on every change of the text; submitting does nothing
                // more.
                examsAdapter.getFilter().filter(newText);
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here rather than in onCreate so it is active only while the activity is
        // started; onStop removes it.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
