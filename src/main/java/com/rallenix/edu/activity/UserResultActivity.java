/*
 * Shows one student's exam results from a Firebase Realtime Database as a list of cards, each
 * listing subject marks either as text rows or as a bar chart, plus any downloadable attachments.
 * Loading is a chain of single reads: the student's short profile gives a course, the course gives
 * a subject-structure key, that structure gives subject names, and the date-ordered result query
 * decides whether anything is shown. Only then is a FirebaseRecyclerAdapter built on that same
 * query, reading the subject-name map and structure snapshot kept in fields. A menu item switches
 * between text and chart view, saves the choice locally and rebuilds the adapter, while an auth
 * listener active between onStart and onStop sends a signed-out user to OutActivity.
 */
package com.rallenix.edu.activity;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.ResultModel;
import com.rallenix.edu.model.StudentShortModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own drawer item listener; most fields below are filled by asynchronous database
 * callbacks, so they stay null until the read chain reaches the step that sets them.
 */
public class UserResultActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private Context context;

    private Toolbar toolbar;
    private DrawerLayout drawer;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Supplies the selected student's center and id used in every database path here, and stores
     * the chosen result view between launches.
     */
    private LocalDB localDB;
    private FirebaseUser firebaseUser;

    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Becomes true the first time the auth listener sees a signed-in user.
     */
    private Boolean authFlag = false;

    private RecyclerView recyclerView;
    /**
     * Result query ordered by date, built in readResult and reused as the adapter's source, so the
     * adapter can only be built after readResult has run.
     */
    private Query querySortedChild;
    private FirebaseRecyclerAdapter adapter;
    private LayoutInflater inflater;
    /**
     * Whole subject-structure node for the student's course, set by the no-argument
     * readSubjectStructure; the binder reads subjects/<key>/name from it for the chart legend
     * labels.
     */
    DataSnapshot snapSubjectStructure;
    /**
     * Subject key to display name, rebuilt by readSubjectStructure(String) and used for the text
     * rows' subject labels; a key with no entry gives a null label.
     */
    HashMap<String, String> mapKeyName = new HashMap<>();
    private ProgressDialog progressDialog;
    private MenuItem menuItemSwitchView;
    /**
     * Decides which of the two views each bound row keeps; loaded from local storage in init and
     * flipped by the menu toggle.
     */
    private boolean isGraphicalView = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_recyclerview);
        // init must run first because it sets context, localDB and the progress dialog that the
        // listener, drawer and read chain all use.
        init();
        setupAuthStateListener();
        setupNavigationDrawer();

        MyUtils.internetStateListener(context);
        // Starts the asynchronous read chain; the screen stays behind the dialog until a step in
        // the chain dismisses it.
        readStudent();
    }

    private void init() {
        context = this;
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        localDB = new LocalDB(UserResultActivity.this);
        localDB.setNewDataSeen("score");
        String result_view_status = localDB.getResultView();
        // Any stored value containing "graphical" selects the chart view; the toggle writes either
        // "graphical" or "normal".
        isGraphicalView = result_view_status.contains("graphical");
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The dialog cannot be closed by back or an outside touch, so it stays up until a read
        // finishes or fails.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(this);
        recyclerViewLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Reverse layout with stack-from-end puts the last adapter item at the top, so with the
        // date-ascending query the latest result appears first.
        recyclerViewLayoutManager.setStackFromEnd(true);
        recyclerViewLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
    }

    /**
     * First link of the load chain: reads the student's short profile, then the course's
     * subject-structure key, and hands that key to readSubjectStructure(String). A missing profile
     * or any failed read dismisses the dialog and shows a toast, which ends the chain.
     */
    private void readStudent() {
        DatabaseReference databaseReferenceStudent = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("student").child("profile_short").child(localDB.getDefaultStudent());
        // keepSynced keeps a local copy of this node in step with the server, so the single-value
        // read can be answered from that copy.
        databaseReferenceStudent.keepSynced(true);
        databaseReferenceStudent.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshotStudent) {
                if (!dataSnapshotStudent.exists()) {
                    progressDialog.dismiss();
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                } else {
                    StudentShortModel studentShortModel = dataSnapshotStudent.getValue(StudentShortModel.class);
                    String course = studentShortModel.getCourse();

                    DatabaseReference databaseReferenceCourseDetails = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                            .child("center").child(localDB.getDefaultStudentCenter())
                            .child("course").child("details").child(course)
                            .child("subject");
                    databaseReferenceCourseDetails.keepSynced(true);
                    databaseReferenceCourseDetails.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshotCourseDetails) {
                            // The course's subject field holds the key of a subject-structure
                            // node, not the subjects themselves.
                            String subjectStructureKey = dataSnapshotCourseDetails.getValue(String.class);
                            readSubjectStructure(subjectStructureKey);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            progressDialog.dismiss();
                            Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Second link: maps each child key under subjectStructure/<key>/subjects to its name field,
     * then calls readResult. A failed read dismisses the dialog and stops the chain.
     */
    private void readSubjectStructure(final String subjectStructureKey) {
        DatabaseReference databaseReferenceSubjectStructure = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("subjectStructure").child(subjectStructureKey).child("subjects");
        databaseReferenceSubjectStructure.keepSynced(true);
        databaseReferenceSubjectStructure.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshotSubjectStructure) {
                // A new map is built on every call, so keys from an earlier structure do not
                // survive a repeat load.
                mapKeyName = new HashMap<>();
                for (DataSnapshot snapshot : dataSnapshotSubjectStructure.getChildren()) {
                    String key = snapshot.getKey();
                    String value = snapshot.child("name").getValue(String.class);
                    mapKeyName.put(key, value);
                }
                readResult();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Third link: builds the date-ordered result query, keeps it in querySortedChild for the
     * adapter, and reads it once only to decide whether there is anything to show.
     */
    private void readResult() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("exam").child("result").child(localDB.getDefaultStudent());
        databaseReference.keepSynced(true);

        querySortedChild = databaseReference.orderByChild("date");

        querySortedChild.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The dialog closes here, before the remaining reads, so failures in the next link
                // surface only as toasts.
                progressDialog.hide();
                progressDialog.dismiss();

                // An empty result node ends the chain with a toast and no adapter is created,
                // leaving the list blank.
                if (!dataSnapshot.hasChildren()) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                } else {
                    readSubjectStructure();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fourth link: walks student profile, course and subject-structure key again, keeps the whole
     * structure node in snapSubjectStructure and then creates the adapter. Errors here only toast,
     * since the dialog is already gone.
     */
    private void readSubjectStructure() {
        DatabaseReference databaseReferenceStudent = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("student").child("profile_short").child(localDB.getDefaultStudent());
        databaseReferenceStudent.keepSynced(true);
        databaseReferenceStudent.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapStudent) {
                StudentShortModel studentModel = snapStudent.getValue(StudentShortModel.class);
                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                        .child("center").child(localDB.getDefaultStudentCenter())
                        .child("course").child("details").child(studentModel.getCourse());
                databaseReference.keepSynced(true);
                databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapCourseDetail) {
                        // Unlike readSubjectStructure(String), this keeps the structure node
                        // itself, one level above its subjects child, which is why the binder adds
                        // "subjects" to its lookups.
                        String subjectLayoutKey=snapCourseDetail.child("subject").getValue(String.class);

                        DatabaseReference databaseReferenceSubjectStructure = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                .child("center").child(localDB.getDefaultStudentCenter())
                                .child("subjectStructure").child(subjectLayoutKey);
                        databaseReferenceSubjectStructure.keepSynced(true);
                        databaseReferenceSubjectStructure.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snap) {
                                // A missing structure node leaves the list without an adapter.
                                if(!snap.exists()){
                                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                                }
                                else{
                                    snapSubjectStructure = snap;
                                    setupFirebaseRecyclerAdapter();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The listener is only created here; onStart attaches it and onStop removes it, so it reacts
     * only while the activity is started.
     */
    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // Signed out: the dialog is hidden, OutActivity is opened with CLEAR_TOP so
                // activities above an existing instance of it are removed, and this screen
                // finishes.
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    Intent mIntent = new Intent(context, OutActivity.class);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mIntent);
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
     * The toolbar becomes the support action bar before the toggle is built so the toggle can
     * place its drawer icon there; syncState matches that icon to the drawer's current open or
     * closed state.
     */
    private void setupNavigationDrawer() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.result));
        setSupportActionBar(toolbar);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(UserResultActivity.this);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The chosen destination is handled by MyUtils.navigateStudent; the drawer is then closed
        // and true marks the item as handled.
        MyUtils.navigateStudent(item.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    @Override
    protected void onPause() {
        super.onPause();

    }


    /**
     * Builds a FirebaseRecyclerAdapter over querySortedChild and starts it; the adapter keeps
     * listening, so rows update as results change. Called when the read chain completes and again
     * on every view toggle, each time with a new adapter.
     */
    private void setupFirebaseRecyclerAdapter() {
        FirebaseRecyclerOptions<ResultModel> options =
                new FirebaseRecyclerOptions.Builder<ResultModel>()
                        .setQuery(querySortedChild, ResultModel.class)
                        .build();

        adapter = new FirebaseRecyclerAdapter<ResultModel, ResultViewHolder>(options) {

            @NonNull
            @Override
            public ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Passing the parent with attachToRoot false gives the row correct layout params
                // without adding it to the parent, which RecyclerView does itself.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_result, parent, false);
                return new ResultViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull final ResultViewHolder viewHolder, int position, @NonNull ResultModel model) {
                Log.d("mylog", "----------------------------------------------");
                final String title = model.getTitle();
                Log.d("mylog", "Title : " + title);
                viewHolder.textViewPostTitle.setText(model.getTitle());
                viewHolder.textViewDescription.setText(model.getDescription());
                viewHolder.textViewPostDate.setText(model.getDate());

                Map<String, Integer> scores = model.getScores();
                // Rows are recycled, so mark rows from a previous bind are removed before new ones
                // are added.
                viewHolder.linearLayoutMarksContainer.removeAllViews();

                // Palette for the text rows in this order: custom colors, then the chart library's
                // joyful, colorful, liberty and pastel templates, then holo blue; subject number i
                // takes entry i.
                List<Integer> colors = new ArrayList<>();
                for (int c : MyUtils.CUSTOM_COLORS) colors.add(c);
                for (int c : ColorTemplate.JOYFUL_COLORS) colors.add(c);
                for (int c : ColorTemplate.COLORFUL_COLORS) colors.add(c);
                for (int c : ColorTemplate.LIBERTY_COLORS) colors.add(c);
                for (int c : ColorTemplate.PASTEL_COLORS) colors.add(c);
                colors.add(ColorTemplate.getHoloBlue());


                setUpChart(viewHolder);
                ArrayList<IBarDataSet> dataSets = new ArrayList<>();

                // The first dataset is the maximum mark at position 0, which addData places at x =
                // 1 as a reference bar ahead of the subjects.
                dataSets.add(addData(0, model.getMaxmarks(), "Max Marks"));


                String subjectNames = "";
                String marks = "";

                // i counts subjects: the text row reads colors at i before the increment, the bar
                // uses ++i. With two subjects, the first row gets colors[0] and a bar at x = 2
                // colored MATERIAL_COLORS[1], the second gets colors[1] and a bar at x = 3 colored
                // MATERIAL_COLORS[2].
                int i = 0;
                for (Object object : scores.keySet()) {
                    String subject = object.toString();
                    int mark = scores.get(subject);
                    subjectNames += subject + "\n";
                    marks += String.valueOf(mark) + " / " + model.getMaxmarks() + "\n";
                    View v = inflater.inflate(R.layout.row_marks, null);
                    TextView tvSubjects = (TextView) v.findViewById(R.id.textViewSubject);
                    TextView tvMarks = (TextView) v.findViewById(R.id.textViewMarks);
                    LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.linearLayoutColor);
                    linearLayout.setBackgroundColor(colors.get(i));
                    tvSubjects.setTextColor(colors.get(i));
                    tvMarks.setTextColor(colors.get(i));
                    // The text label comes from mapKeyName while the bar label below comes from
                    // snapSubjectStructure; both read the name field under the same subject key.
                    tvSubjects.setText(mapKeyName.get(subject));
                    // 99000 marks a placeholder score that is shown as 0
                    mark = (mark == 99000)?0:mark ;
                    // Example: a stored mark of 99000 with max marks 100 shows as 0/100 and is
                    // also charted as 0, since mark is replaced before both uses.
                    tvMarks.setText(String.valueOf(mark + "/" + model.getMaxmarks()));
                    viewHolder.linearLayoutMarksContainer.addView(v);


                    String subjectName=snapSubjectStructure.child("subjects").child(subject).child("name").getValue(String.class);
                    dataSets.add(addData(++i, mark,subjectName));
                }


                // Each bar is its own dataset, so each gets its own color and legend entry.
                BarData data = new BarData(dataSets);
                data.setValueTextSize(10f);

                viewHolder.horizontalBarChart.setData(data);


                MyUtils.logThis("isGraphicalView=" + isGraphicalView);
                // Only the layout for the unused mode is hidden, chosen by isGraphicalView at the
                // moment this row is bound.
                if (isGraphicalView) {
                    viewHolder.linearLayoutMarksView.setVisibility(View.GONE);
                } else {
                    viewHolder.linearLayoutChartView.setVisibility(View.GONE);
                }


                // The attachment area is cleared and hidden on every bind so a recycled row cannot
                // show another result's files; it becomes visible only when this result has at
                // least one attachment.
                viewHolder.linearLayoutAttachment.removeAllViews();
                viewHolder.linearLayoutAttachment.setVisibility(View.GONE);
                Map<String, String> attachment = model.getAttachment();
                if (attachment != null && attachment.size() > 0) {
                    MyUtils.logThis("total no of attachments = " + attachment.size());
                    viewHolder.linearLayoutAttachment.setVisibility(View.VISIBLE);
                    // Each entry maps a display name to a download URL, and gets one inflated row
                    // with its own download button.
                    for (Object object : attachment.keySet()) {
                        String attachmentName = object.toString();
                        final String attachmentUrl = attachment.get(object.toString());
                        MyUtils.logThis(attachmentName + " = " + attachmentUrl);
                        View v = inflater.inflate(R.layout.row_attachment, null);
                        TextView textViewAttachment = (TextView) v.findViewById(R.id.textViewAttachment);
                        final ImageView imageButtonDownloadAttachment = (ImageView) v.findViewById(R.id.imageButtonDownloadAttachment);
                        textViewAttachment.setText(attachmentName);
                        imageButtonDownloadAttachment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Without storage permission a tap only shows a toast and asks for
                                // permission, so the user must tap again once it is granted.
                                if (MyUtils.hasStoragePermission(context)) {

                                    // The saved name uses the URL's last path segment: for
                                    // ".../report.pdf?alt=media", getName gives
                                    // "report.pdf?alt=media", lastIndexOf finds ".pdf?alt=media",
                                    // and cutting at "?" leaves ".pdf", giving "file <current
                                    // millis>.pdf". A segment with no dot gets no extension.
                                    String download_file_name = new File(attachmentUrl).getName();

                                    int dotIndex = download_file_name.lastIndexOf(".");
                                    String fileExtension = dotIndex >= 0 ? download_file_name.substring(dotIndex) : "";
                                    if (fileExtension.contains("?")) {
                                        fileExtension = fileExtension.substring(0, fileExtension.indexOf("?"));
                                    }
                                    String fileName = "file " + System.currentTimeMillis() + fileExtension;
                                    MyUtils.logThis("fileName = " + fileName);
                                    MyUtils.logThis("download url = " + attachmentUrl);

                                    // DownloadManager carries out the transfer outside the app,
                                    // saves into the public Downloads folder and shows a
                                    // notification that remains after completion.
                                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(attachmentUrl));
                                    request.setDescription(getString(R.string.downloading));
                                    request.setTitle(context.getString(R.string.app_name));
                                    request.allowScanningByMediaScanner();
                                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                                    DownloadManager manager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
                                    manager.enqueue(request);
                                    Toast.makeText(context, getString(R.string.download_started), Toast.LENGTH_SHORT).show();
                                    // The button is hidden once the download is queued so this row
                                    // cannot queue it again; a later bind inflates fresh rows, so
                                    // the button shows again.
                                    imageButtonDownloadAttachment.setVisibility(View.GONE);
                                } else {
                                    Toast.makeText(context, getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();
                                    MyUtils.requestStoragePermission(context);
                                }
                            }
                        });

                        viewHolder.linearLayoutAttachment.addView(v);
                    }
                }
            }

            // Configures the chart before data is set: no x axis or right axis, a left axis
            // starting at 0 so bars rise from zero, bars fitted to the axis, a 2500 ms vertical
            // grow animation and a wrapping horizontal legend at the bottom left. The value 20
            // caps how many entries can still have value labels drawn.
            private void setUpChart(ResultViewHolder viewHolder) {
                viewHolder.horizontalBarChart.setDrawBarShadow(false);
                viewHolder.horizontalBarChart.setMaxVisibleValueCount(20);
                viewHolder.horizontalBarChart.setPinchZoom(false);
                viewHolder.horizontalBarChart.getLegend().setWordWrapEnabled(true);
                viewHolder.horizontalBarChart.getDescription().setEnabled(false);
                XAxis xAxis = viewHolder.horizontalBarChart.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

                xAxis.setEnabled(false);
                YAxis yLeft = viewHolder.horizontalBarChart.getAxisLeft();
                yLeft.setDrawAxisLine(false);
                yLeft.setDrawGridLines(false);
                yLeft.setAxisMinimum(0f);

                YAxis yRight = viewHolder.horizontalBarChart.getAxisRight();
                yRight.setEnabled(false);


                viewHolder.horizontalBarChart.setFitBars(true);
                viewHolder.horizontalBarChart.animateY(2500);

                Legend l = viewHolder.horizontalBarChart.getLegend();
                l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
                l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
                l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
                l.setDrawInside(false);
                l.setFormSize(8f);
                l.setXEntrySpace(4f);

            }

            // Wraps one mark as a single-entry dataset at x = position + 1 with the label as
            // legend text; position also indexes MATERIAL_COLORS, so it must stay below that
            // array's length.
            private BarDataSet addData(int position, int mark, String subjectName) {
                ArrayList<BarEntry> values = new ArrayList<>();
                values.add(new BarEntry(position + 1, mark));
                BarDataSet d = new BarDataSet(values, subjectName);
                d.setColor(MyUtils.MATERIAL_COLORS[position]);
                return d;
            }
        };

        // startListening attaches the adapter to the query so it fills the list; onDestroy and the
        // view toggle stop it.
        recyclerView.setAdapter(adapter);
        adapter.startListening();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_result, menu);
        // Kept so the toggle handler can change this item's icon.
        menuItemSwitchView = menu.findItem(R.id.action_switch_view);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home returns to the dashboard, clearing activities above it, and finishes this screen.
        int id = item.getItemId();
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(getApplicationContext(), UserDashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (id == R.id.action_switch_view) {
            // The icon shows the mode the next tap switches to: the chart icon while text is
            // shown, the text icon while the chart is shown.
            if (isGraphicalView) {
                menuItemSwitchView.setIcon(R.drawable.ic_graph);
                Toast.makeText(context, getString(R.string.switched_to_text_view), Toast.LENGTH_LONG).show();
                isGraphicalView = false;
                // The stored value is what init reads back with contains("graphical") on the next
                // launch.
                localDB.setResultView("normal");
                firebaseAnalytics.setUserProperty("result_view", "normal");

                // Logs the switch as a "Taste" event; the graphical branch sends the same event
                // with graph_view names instead of result_view.
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "click");
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "result_view");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "result_view");
                firebaseAnalytics.logEvent("Taste", params);

            } else {
                menuItemSwitchView.setIcon(R.drawable.ic_text);
                Toast.makeText(context, getString(R.string.switched_to_graphical_view), Toast.LENGTH_LONG).show();
                isGraphicalView = true;
                localDB.setResultView("graphical");
                firebaseAnalytics.setUserProperty("result_view", "graphical");

                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "click");
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "graph_view");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "graph_view");
                firebaseAnalytics.logEvent("Taste", params);
            }
            // Rows read isGraphicalView only while being bound, so the old adapter is stopped and
            // a new one built to rebind every row in the new mode.
            if (adapter != null) adapter.stopListening();
            setupFirebaseRecyclerAdapter();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        // Stops the adapter's database listener together with the activity.
        if (adapter != null) adapter.stopListening();
        super.onDestroy();
    }

    /**
     * Holds the views that onBindViewHolder fills; each is looked up once when its row is inflated
     * rather than on every bind.
     */
    public static class ResultViewHolder extends RecyclerView.ViewHolder {
        LinearLayout linearLayoutAttachment;
        View view;
        TextView textViewPostTitle;
        TextView textViewDescription;
        TextView textViewPostDate;
        LinearLayout linearLayoutMarksContainer, linearLayoutParent, linearLayoutMarksView, linearLayoutChartView;
        private BarChart horizontalBarChart;

        public ResultViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            textViewPostTitle = (TextView) itemView.findViewById(R.id.textViewPostTitle);
            textViewDescription = (TextView) view.findViewById(R.id.textViewPostDescription);
            textViewPostDate = (TextView) view.findViewById(R.id.textViewPostDate);
            linearLayoutMarksContainer = (LinearLayout) view.findViewById(R.id.linearLayoutMarksContainer);
            linearLayoutParent = (LinearLayout) view.findViewById(R.id.linearLayoutParent);
            linearLayoutMarksView = (LinearLayout) view.findViewById(R.id.linearLayoutMarksView);
            linearLayoutChartView = (LinearLayout) view.findViewById(R.id.linearLayoutChartView);
            linearLayoutAttachment = (LinearLayout) view.findViewById(R.id.linearLayoutAttachment);
            horizontalBarChart = (BarChart) view.findViewById(R.id.horizontalBarChart);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Attached here and removed in onStop; adding it also calls it once with the current
        // sign-in state, so a user already signed out is redirected at once.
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
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
