/*
 * Shows a staff member the homework submissions that students of one batch made for one post, each
 * with the student's name, comment, date and attached images. onCreate builds the views, reads the
 * post key ("key") and batch key ("key2") from the intent and prepares the drawer and an auth
 * listener that onStart registers. The first signed-in callback starts two reads. One is a live
 * read of the user's profile, which re-renders the drawer menu. The other chain reads the batch's
 * students, then the submissions, and only when both are non-empty builds a live list adapter
 * whose rows each host a nested image adapter. The list and image adapters and the profile
 * listener are shared state, and onDestroy tears them down.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.rallenix.edu.helper.ExpandableTextView;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.HomeworkViewHolder;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.HomeworkSubmissionModel;
import com.rallenix.edu.model.StudentShortModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own drawer item listener so menu taps go through onNavigationItemSelected.
 */
public class StaffHomeworkSubmissionActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Short profiles of the batch's students, keyed by student key; set in readStudents before any
     * adapter exists and read on every row bind to look up names.
     */
    private DataSnapshot studentsSnap;
    /**
     * Keeps the profile and student reads to one run per activity instance, since the auth
     * listener fires again each time onStart registers it.
     */
    private boolean authFlag = false;
    private Context context;
    private ProgressDialog progressDialog;
    private LocalDB localDB;
    private String staffKey;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    private Toolbar toolbar;
    private FirebaseAnalytics firebaseAnalytics;
    private DatabaseReference refProfile;
    private ValueEventListener profileListener;
    /**
     * Nested image adapters that are currently listening; a row bind removes a recycled holder's
     * old one, and onDestroy stops those left.
     */
    private final List<FirebaseRecyclerAdapter> imageAdapters = new ArrayList<>();
    private Menu navMenu;
    private DrawerLayout drawer;
    private RecyclerView recyclerView;
    private FirebaseRecyclerAdapter adapter;
    private DatabaseReference refHomeworkSubmission;
    /**
     * postKey comes from extra "key" and batchKey from extra "key2"; together they pick the
     * submissions node.
     */
    private String batchKey, postKey;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_homework_submission);
        init();
        setupNavigationDrawer();
        setupAuthStateListener();
    }

    /**
     * Only builds the listener; onStart adds it and onStop removes it. A signed-out state sends
     * the user to LoginActivity with CLEAR_TOP and finishes this screen.
     */
    private void setupAuthStateListener() {

        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {

                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

                    if (firebaseUser != null) {
                        // Without this guard, every stop and start would add another profile
                        // listener and overwrite profileListener, so onDestroy could remove only
                        // the newest one.
                        if (!authFlag) {
                            authFlag = true;

                            staffKey = firebaseUser.getUid();

                            readUser();//read user

                            readStudents();

                        }
                    }
                }
            }
        };


    }

    private void readUser() {


        // Live listener on user/<uid>, so the drawer is re-rendered on every profile change until
        // onDestroy removes it.
        refProfile = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(staffKey);
        refProfile.keepSynced(true);
        profileListener = refProfile.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapUser) {
                AuthorizationModel authorizationModel;
                // Authorization is read under the center stored in LocalDB; if that center has no
                // entry, the drawer keeps its current items.
                if (snapUser.child("authorization").child(localDB.getCenter()).exists()) {
                    authorizationModel = snapUser.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authorizationModel);
                }
                // When there are no students, readSubmissions never runs, and only this read
                // dismisses the dialog.
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Must run first in onCreate: context, localDB and firebaseAuth are used by every later step.
     * The dialog opened here is closed by whichever read finishes or fails.
     */
    private void init() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = this;
        localDB = new LocalDB(this);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // With a reversed layout the adapter's last item is drawn first, so the submission with
        // the greatest key appears at the top.
        llm.setStackFromEnd(true);
        llm.setReverseLayout(true);
        recyclerView.setLayoutManager(llm);

        // The caller must pass extras; getExtras returns null when there are none, and this line
        // would then throw.
        postKey = getIntent().getExtras().getString("key");
        batchKey = getIntent().getExtras().getString("key2");
        MyUtils.logThis("batchKey = " + batchKey + " , postKey = " + postKey);

    }

    /**
     * Single read of center/<center>/student/profile_short filtered to batch == batchKey. Only a
     * non-empty result goes on to readSubmissions.
     */
    private void readStudents() {
        DatabaseReference refStudent = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("student").child("profile_short");
        refStudent.keepSynced(true);
        // keepSynced and a one-time read mean students added to the batch later are not picked up
        // until the activity is recreated.
        refStudent.orderByChild("batch").equalTo(batchKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapStudents) {
                studentsSnap = snapStudents;
                if (snapStudents.hasChildren()) {
                    MyUtils.logThis("students = " + snapStudents.toString());
                    readSubmissions();
                } else {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads center/<center>/batch/homeworkSubmission/<batch>/<post>, whose children are keyed by
     * student key. This one-time read only checks for content; the adapter then listens live on
     * the same reference.
     */
    private void readSubmissions() {
        refHomeworkSubmission = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("batch").child("homeworkSubmission").child(batchKey).child(postKey);
        refHomeworkSubmission.keepSynced(true);
        refHomeworkSubmission.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Dismissed before branching, so both the empty and the filled outcome close the
                // dialog.
                progressDialog.dismiss();
                if (dataSnapshot.hasChildren()) {
                    MyUtils.logThis("snapshot = " + dataSnapshot.toString());
                    setupFirebaseRecyclerAdapter();
                } else {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Each child of the submissions node becomes one row, mapped to HomeworkSubmissionModel.
     */
    private void setupFirebaseRecyclerAdapter() {
        FirebaseRecyclerOptions options = new FirebaseRecyclerOptions.Builder<HomeworkSubmissionModel>().setQuery(refHomeworkSubmission, HomeworkSubmissionModel.class).build();
        adapter = new FirebaseRecyclerAdapter<HomeworkSubmissionModel, HomeworkViewHolder>(options) {
            @Override
            public HomeworkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bulletin_response, parent, false);
                return new HomeworkViewHolder(v);
            }

            @Override
            protected void onBindViewHolder(final HomeworkViewHolder viewHolder, int position, final HomeworkSubmissionModel model) {
                // The row key is the submitter's student key, used both for the name lookup and
                // for the images path.
                final String studentKey = getRef(position).getKey();

                // A submitter who has since left the batch is not among its students: no name.
                viewHolder.textViewPostTitle.setText(studentsSnap.child(studentKey).child("name").getValue(String.class));
                viewHolder.textViewDescription.setText(model.getComment());
                viewHolder.textViewPostDate.setText(model.getDate());
                viewHolder.buttonResponse.setText("View Submissions");
                viewHolder.buttonResponse.setVisibility(View.GONE);

                //response
                viewHolder.buttonResponse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, StaffHomeworkSubmissionActivity.class);
                        intent.putExtra("key", studentKey);
                        intent.putExtra("key2", batchKey);
                        startActivity(intent);
                    }
                });

                // Holders are recycled, so every optional view is reset to GONE before this row
                // decides what to show.
                viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);//default = gone
                viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE); //default = gone
                viewHolder.imageViewPostSingleImage.setVisibility(View.GONE); //default = gone
                viewHolder.recyclerViewImage.setVisibility(View.GONE); //default = gone

                // The toggle button stays hidden, but the expand listener still keeps its label
                // and icon in step with the text state.
                viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                viewHolder.textViewDescription.setOnExpandListener(new ExpandableTextView.OnExpandListener() {
                    @Override
                    public void onExpand(final ExpandableTextView view) {
                        viewHolder.buttonExpandCollapse.setText(getString(R.string.show_less));
                        viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand, 0, 0, 0);
                    }

                    @Override
                    public void onCollapse(final ExpandableTextView view) {
                        viewHolder.buttonExpandCollapse.setText(getString(R.string.show_more));
                        viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_collapse, 0, 0, 0);
                    }
                });

                viewHolder.buttonExpandCollapse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        viewHolder.textViewDescription.toggle();
                    }
                });

                //images
                Map<String, String> images = model.getImages();
                // A recycled holder can still carry the adapter of the row it showed before;
                // stopping it and dropping it from the list keeps it from loading the old row's
                // images and keeps onDestroy from stopping it twice.
                if (viewHolder.recyclerViewImage.getAdapter() instanceof FirebaseRecyclerAdapter) {
                    FirebaseRecyclerAdapter oldImage = (FirebaseRecyclerAdapter) viewHolder.recyclerViewImage.getAdapter();
                    oldImage.stopListening();
                    imageAdapters.remove(oldImage);
                }
                // Rows without images return here with the image list still GONE from the reset
                // above.
                if (images == null) {
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                    return;
                }

                // Same node as the query below, since getRef(position) is refHomeworkSubmission's
                // child for studentKey; its URL string is passed on to ImageDetailsActivity as
                // "url".
                DatabaseReference refImages = getRef(position).child("images");
                refImages.keepSynced(true);
                final String imageDbRef = refImages.getRef().toString();

                // Key order fixes the image order within a row, for example keys a, b, c show left
                // to right as stored.
                Query query = refHomeworkSubmission.child(studentKey).child("images").orderByKey();
                query.keepSynced(true);
                viewHolder.recyclerViewImage.setVisibility(View.VISIBLE);
                FirebaseRecyclerOptions optionsImage = new FirebaseRecyclerOptions.Builder<String>().setQuery(query, String.class).build();

                FirebaseRecyclerAdapter<String, ImageViewHolder> adapterImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(optionsImage) {
                    @Override
                    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image, parent, false);
                        return new ImageViewHolder(v);
                    }

                    @Override
                    protected void onBindViewHolder(final ImageViewHolder holder, int position, final String model) {
                        // Here model is the image string stored under the images node, loaded as a
                        // thumbnail.
                        MyUtils.loadThumbnailGlide(context, holder.imageViewSingleRecyclerImage, model);
                        holder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, ImageDetailsActivity.class);
                                intent.putExtra("url", imageDbRef);
                                intent.putExtra("imageUrl", model);
                                startActivity(intent);
                            }
                        });
                    }
                };
                // A new adapter per bind; FirebaseUI adapters load nothing until startListening,
                // and tracking it lets onDestroy stop it.
                viewHolder.recyclerViewImage.setAdapter(adapterImage);
                adapterImage.startListening();
                imageAdapters.add(adapterImage);
            }
        };

        // startListening attaches the live query; rows then follow submissions being added,
        // changed or removed.
        recyclerView.setAdapter(adapter);
        adapter.startListening();

    }

    /**
     * Stores navMenu, which readUser renders into; it runs in onCreate, before onStart can trigger
     * any read.
     */
    private void setupNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();
    }

    /**
     * Navigation is handed to MyUtils.navigate with the shared analytics and auth instances;
     * returning true marks the item handled, and the drawer is closed either way.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        MyUtils.navigate(id, context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onStart() {
        // Adding the listener triggers an immediate callback, which starts the reads on the first
        // start and is blocked by authFlag afterwards.
        super.onStart();
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        // Removing the listener while stopped means a sign-out in that time is acted on only at
        // the next start.
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears Glide's memory cache, then stops the main and image adapters and removes the
        // profile listener, so no callbacks reach this destroyed activity.
        Glide.get(this).clearMemory();
        if (adapter != null) {
            adapter.stopListening();
        }
        for (FirebaseRecyclerAdapter imageAdapter : imageAdapters) {
            imageAdapter.stopListening();
        }
        if (profileListener != null) {
            refProfile.removeEventListener(profileListener);
        }
        super.onDestroy();
    }


}
