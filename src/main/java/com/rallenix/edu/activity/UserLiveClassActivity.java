/*
 * Lists the live classes of the signed-in student's batch in a live-updating list, with join
 * links, video thumbnails and a one-time highlight. onCreate calls init, which marks "liveClass"
 * data as seen, takes and clears the pending notification key, shows a loading dialog and sets up
 * a reversed list. onCreate then prepares the auth listener and the drawer. onStart registers the
 * auth listener. Its first callback with a user calls readStudent once, which gets the batch from
 * the short profile. readLiveClasses then builds a date-ordered query, checks it once for
 * emptiness and hands it to setupFirebaseRecyclerAdapter. A signed-out state at any time sends the
 * app to OutActivity. onDestroy releases the thumbnail loaders kept in a shared map and stops the
 * adapter.
 */
package com.rallenix.edu.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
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
import com.rallenix.edu.model.CircularModel;
import com.rallenix.edu.model.StudentShortModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.github.hujiaweibujidao.wava.Techniques;
import com.github.hujiaweibujidao.wava.YoYo;
import com.google.android.material.navigation.NavigationView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The live classes of the default student's batch (center/{c}/batch/classroom/{batch}), newest first.
 * A class with a link can be started; its video opens the classroom (ActivityClassroom), which finds the
 * student's batch by itself for the chat. The class named by a pending notification is highlighted.
 */
public class UserLiveClassActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private Context context;
    private LocalDB localDB;
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    private FirebaseRecyclerAdapter adapter;
    private Query querySortedChild;
    /**
     * Key of the class named by a pending notification, or null if none. It is cleared to "" after
     * the first highlight.
     */
    private String notificationKey;
    /**
     * Makes sure the data load starts only once, although the auth listener fires on every onStart
     * and every auth change.
     */
    private Boolean authFlag = false;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Remembers each thumbnail view's current loader, so a recycled view's old loader can be
     * released and every loader can be released in onDestroy.
     */
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_recyclerview);
        init();
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);
    }

    private void init() {
        context = this;
        localDB = new LocalDB(this);
        localDB.setNewDataSeen("liveClass");
        notificationKey = localDB.getString("liveClass");
        // Removed right after reading, so the highlight applies only to this opening of the
        // screen.
        localDB.removeString("liveClass");

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        MyUtils.showProgress(context, progressDialog);

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        // The query yields classes in ascending date order; the reversed layout draws the last one
        // first. For example, dates 1, 2, 3 show as 3, 2, 1 from the top.
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void readStudent() {
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("student").child("profile_short").child(localDB.getDefaultStudent())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Only the batch is used from this short profile.
                        StudentShortModel student = snapshot.getValue(StudentShortModel.class);
                        // Without a batch, the dialog is hidden and the list is never set up.
                        if (student == null || TextUtils.isEmpty(student.getBatch())) {
                            MyUtils.hideProgress(context, progressDialog);
                            Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The dialog stays up until readLiveClasses gets its first result.
                        readLiveClasses(student.getBatch());
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        MyUtils.hideProgress(context, progressDialog);
                    }
                });
    }

    private void readLiveClasses(String batchKey) {
        querySortedChild = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("batch").child("classroom").child(batchKey).orderByChild("date");
        // Keeps this location cached locally and refreshed, so the adapter's later reads can come
        // from the cache.
        querySortedChild.keepSynced(true);
        // A single read used only to hide the dialog and warn when the list is empty. The adapter
        // is set up either way, so classes added later still appear.
        querySortedChild.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                MyUtils.hideProgress(context, progressDialog);
                if (!snapshot.hasChildren()) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                }
                setupFirebaseRecyclerAdapter();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                MyUtils.hideProgress(context, progressDialog);
            }
        });
    }

    private void setupFirebaseRecyclerAdapter() {
        FirebaseRecyclerOptions<CircularModel> options = new FirebaseRecyclerOptions.Builder<CircularModel>()
                .setQuery(querySortedChild, CircularModel.class).build();
        adapter = new FirebaseRecyclerAdapter<CircularModel, HomeworkViewHolder>(options) {
            @NonNull
            @Override
            public HomeworkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bulletin_response, parent, false);
                return new HomeworkViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull final HomeworkViewHolder viewHolder, int position, @NonNull final CircularModel model) {
                // The class's child key under the batch; the classroom receives it as "key".
                final String classKey = getRef(position).getKey();
                // When there is no pending notification, notificationKey is null and equals
                // returns false.
                if (classKey.equals(notificationKey)) {
                    YoYo.with(Techniques.FadeInDown).duration(1500).interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(viewHolder.linearLayoutContainer);
                    ObjectAnimator.ofObject(viewHolder.linearLayoutContainer, "backgroundColor", new ArgbEvaluator(),
                            getResources().getColor(R.color.amber), Color.WHITE).setDuration(2000).start();
                    // Cleared so the highlight does not replay when this row is bound again by
                    // scrolling or a data change.
                    notificationKey = "";
                }

                viewHolder.textViewPostTitle.setText(model.getTitle());
                viewHolder.textViewDescription.setText(model.getDescription());
                viewHolder.textViewPostDate.setText(model.getDate());

                viewHolder.textViewDescription.setOnExpandListener(new ExpandableTextView.OnExpandListener() {
                    @Override
                    public void onExpand(@NonNull ExpandableTextView view) {
                        viewHolder.buttonExpandCollapse.setText(getString(R.string.show_less));
                        viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand, 0, 0, 0);
                    }

                    @Override
                    public void onCollapse(@NonNull ExpandableTextView view) {
                        viewHolder.buttonExpandCollapse.setText(getString(R.string.show_more));
                        viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_collapse, 0, 0, 0);
                    }
                });
                viewHolder.buttonExpandCollapse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolder.textViewDescription.toggle();
                    }
                });
                // Holders are recycled, so each bind starts collapsed instead of inheriting
                // another row's expanded state.
                viewHolder.textViewDescription.collapse();
                String description = model.getDescription();
                // The toggle shows only for descriptions over 200 characters: 250 shows it, while
                // exactly 200 or null hides it.
                viewHolder.buttonExpandCollapse.setVisibility(description != null && description.length() > 200 ? View.VISIBLE : View.GONE);

                // A class with a link can be joined there.
                viewHolder.buttonResponse.setText("START CLASS");
                // Visibility is set on every bind, so a recycled row never keeps the previous
                // class's button.
                if (TextUtils.isEmpty(model.getUrl())) {
                    viewHolder.buttonResponse.setVisibility(View.GONE);
                } else {
                    viewHolder.buttonResponse.setVisibility(View.VISIBLE);
                    viewHolder.buttonResponse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the link with whichever app handles that URI.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(model.getUrl())));
                        }
                    });
                }

                // The lecture's video opens the classroom; without "key2" it reads the student's own batch.
                if (model.getVideo() != null && model.getVideo().length() > 1) {
                    // Reached only when the video id is longer than one character; null, empty or
                    // one-character values hide the thumbnail.
                    viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);
                    viewHolder.youTubeThumbnailView.initialize(getString(R.string.youtube_developer_key), new YouTubeThumbnailView.OnInitializedListener() {
                        @Override
                        public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader loader) {
                            // put returns the loader this view had before. A rebound view gets a
                            // new loader each time, so the previous one is released instead of
                            // kept alive next to it.
                            YouTubeThumbnailLoader oldLoader = mThumbnailViewToLoaderMap.put(youTubeThumbnailView, loader);
                            if (oldLoader != null && oldLoader != loader) {
                                oldLoader.release();
                            }
                            // Loads the thumbnail for this class's video id into the view.
                            loader.setVideo(model.getVideo());
                        }

                        @Override
                        public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult result) {
                        }
                    });
                    viewHolder.ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The classroom gets the video id, the title and the class key.
                            Intent intent = new Intent(context, ActivityClassroom.class);
                            intent.putExtra("videoId", model.getVideo());
                            intent.putExtra("videoTitle", model.getTitle());
                            intent.putExtra("key", classKey);
                            startActivity(intent);
                        }
                    });
                } else {
                    // Hidden so a recycled holder does not show another class's thumbnail.
                    viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                }
            }
        };
        recyclerView.setAdapter(adapter);
        // Starts live updates from the query; onDestroy stops them.
        adapter.startListening();
    }

    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // Signed out: the dialog is hidden and the app goes to OutActivity, clearing
                // activities above it.
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else if (!authFlag) {
                    // Set before readStudent so the callbacks that follow later registrations in
                    // onStart do not load the list again.
                    authFlag = true;
                    readStudent();
                }
            }
        };
    }

    private void setupNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.live_classes));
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
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        MyUtils.navigateStudent(item.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onPause() {
        MyUtils.hideProgress(context, progressDialog);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering the listener makes Firebase call it with the current state, which is what
        // first triggers the data load.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        firebaseAuth.removeAuthStateListener(authStateListener);
    }

    @Override
    protected void onDestroy() {
        // Frees every thumbnail loader still held for this screen's views.
        for (YouTubeThumbnailLoader loader : mThumbnailViewToLoaderMap.values()) {
            loader.release();
        }
        if (adapter != null) {
            adapter.stopListening();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
