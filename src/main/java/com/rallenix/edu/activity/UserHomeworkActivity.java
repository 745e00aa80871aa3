/*
 * Shows the signed-in student's homework for their batch from the Firebase Realtime Database, and
 * lets the student open attachments, images and videos or go to a submission screen. Loading is a
 * chain of one-time reads started from onCreate. The full student profile supplies the key used
 * for submission lookups, and the short profile supplies the batch. A one-time check of that
 * batch's homework, ordered by date, then builds the live recycler adapter. Each bound row starts
 * a submission lookup, a YouTube thumbnail loader and, for several images, a nested adapter;
 * onDestroy releases the loaders and stops the adapters. Attachments are fetched through
 * DownloadManager, and a broadcast receiver saves the local file of each download this screen
 * started in LocalDB and opens it, so a later tap opens the saved file instead of downloading
 * again.
 */
package com.rallenix.edu.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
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
import com.rallenix.edu.model.HomeworkModel;
import com.rallenix.edu.model.StudentModel;
import com.rallenix.edu.model.StudentShortModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.github.hujiaweibujidao.wava.Techniques;
import com.github.hujiaweibujidao.wava.YoYo;
import com.google.android.material.navigation.NavigationView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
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
 * The activity is its own drawer item listener: setupNavigationDrawer registers it on the
 * NavigationView, and onNavigationItemSelected passes the chosen item to MyUtils.navigateStudent.
 */
public class UserHomeworkActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawer;
    private ProgressDialog progressDialog;
    private FirebaseRecyclerAdapter adapter;
    private RecyclerView recyclerView;
    private Context context;
    private Boolean authFlag = false;
    private DatabaseReference refHomework;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    /**
     * Key of the homework entry to highlight, read from LocalDB in init; it is set to an empty
     * string once that row has been animated, so rebinding the same row does not replay the
     * highlight.
     */
    private String notificationKey;
    /**
     * Holds the loader from the most recent successful thumbnail initialization across all rows;
     * onDestroy releases it in addition to the loaders in the per-view map.
     */
    private YouTubeThumbnailLoader youTubeThumbnailLoader;
    /**
     * Maps each YouTubeThumbnailView to its current loader, so that a recycled view that receives
     * a new loader can release the old one, and onDestroy can release every loader still held.
     */
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    // Every started row image adapter, so that onDestroy can stop them all.
    private final List<FirebaseRecyclerAdapter> imageAdapters = new ArrayList<>();
    private Toolbar toolbar;
    private LocalDB localDB;
    private LayoutInflater inflater;
    /**
     * The batch's homework ordered by date, set in readHomework and reused as the adapter's query,
     * so setupFirebaseRecyclerAdapter has to run only after this is assigned.
     */
    private Query querySortedChild;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_recyclerview);

        // init must come first because it sets context, localDB and the progress dialog that every
        // later step uses; readStudent then starts the database chain that ends in building the
        // adapter.
        init();
        // The auth listener is only created here; onStart attaches it, which works because
        // onCreate always runs before onStart.
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);
        readStudent();
    }

    /**
     * Called only from readStudent, after the full profile has loaded: reads the short profile to
     * get the batch, then checks the batch's homework once before building the adapter.
     */
    private void readHomework() {
        crashlytics.log("readHomework center = " + localDB.getDefaultStudentCenter()
                + " , student = " + localDB.getDefaultStudent());
        DatabaseReference ref = FirebaseDatabase.getInstance().
                getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("student")
                .child("profile_short")
                .child(localDB.getDefaultStudent());

        // keepSynced keeps this path cached and refreshed locally, so the one-time read can be
        // answered from the cache while offline.
        ref.keepSynced(true);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                StudentShortModel student = snapshot.getValue(StudentShortModel.class);

                // The homework node combines the center stored in LocalDB with the batch taken
                // from the short profile, so the list shows the homework of the student's current
                // batch.
                refHomework = FirebaseDatabase.getInstance().
                        getReferenceFromUrl(getString(R.string.database_url))
                        .child("center")
                        .child(localDB.getDefaultStudentCenter())
                        .child("batch")
                        .child("homework")
                        .child(student.getBatch());

                querySortedChild = refHomework.orderByChild("date");
                querySortedChild.keepSynced(true);
                // This one-time read only decides whether to warn that nothing is there and closes
                // the dialog; the adapter built next attaches its own live listener to the same
                // query, and it is built even when there are no children.
                querySortedChild.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        MyUtils.hideProgress(context, progressDialog);
                        if (!snapshot.hasChildren()) {
                            Toast.makeText(context, getResources().getString(R.string.nothing_to_show),
                                    Toast.LENGTH_LONG).show();
                        }

                        setupFirebaseRecyclerAdapter();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        MyUtils.hideProgress(context, progressDialog);
                        Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                MyUtils.hideProgress(context, progressDialog);
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }


    private void init() {
        context = this;
        localDB = new LocalDB(this);
        localDB.setNewDataSeen("homework");
        mThumbnailViewToLoaderMap = new HashMap<>();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog is shown here and closed by whichever step of the read chain finishes first:
        // a read error, a missing student, the homework check, or a row bind.
        MyUtils.showProgress(context, progressDialog);
        // The stored "homework" key is read and removed at once, so the highlight applies only to
        // this opening; a later opening without a newly stored key highlights nothing.
        notificationKey = localDB.getString("homework");
        localDB.removeString("homework");
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setStackFromEnd(true);
        // The query sorts ascending by "date" and the layout is reversed, so the entry that sorts
        // last is placed first in the list.
        mLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(mLayoutManager);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mThumbnailViewToLoaderMap = new HashMap<>();
    }

    /**
     * Builds the live list over querySortedChild; each change under the batch's homework node
     * rebinds rows through onBindViewHolder below, which also uses refHomework, so both must be
     * set before this runs.
     */
    private void setupFirebaseRecyclerAdapter() {
        FirebaseRecyclerOptions options =
                new FirebaseRecyclerOptions.Builder<HomeworkModel>()
                        .setQuery(querySortedChild, HomeworkModel.class)
                        .build();

        adapter = new FirebaseRecyclerAdapter<HomeworkModel, HomeworkViewHolder>(options) {

            @Override
            public HomeworkViewHolder onCreateViewHolder(ViewGroup parent, int i) {
                View view;
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bulletin_response, parent, false);
                return new HomeworkViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(final HomeworkViewHolder viewHolder, int position, final HomeworkModel model) {

                // The database key of this homework entry ties the row to the notification
                // highlight, the submission lookup, the submission screen extra and the images
                // query.
                final String postKey = getRef(position).getKey();
                String imageUrl = "";
                // The row whose key matches the notification key fades in over 1500 ms while its
                // background fades from amber to white over 2000 ms.
                if (postKey.equals(notificationKey)) {
                    YoYo.with(Techniques.FadeInDown)
                            .duration(1500).interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(viewHolder.linearLayoutContainer);

                    ObjectAnimator.ofObject(viewHolder.linearLayoutContainer,
                            "backgroundColor",
                            new ArgbEvaluator(),
                            getResources().getColor(R.color.amber),
                            Color.WHITE)
                            .setDuration(2000)
                            .start();

                    notificationKey = "";
                }

                MyUtils.logThis("Title : " + model.getTitle());

                viewHolder.textViewPostTitle.setText(model.getTitle());
                viewHolder.textViewDescription.setText(model.getDescription());
                viewHolder.textViewPostDate.setText(model.getDate());

                viewHolder.buttonResponse.setVisibility(View.GONE);

                // Example: with submittable true and lastDate one hour ahead in epoch milliseconds
                // the button shows; when lastDate has passed or is null it stays hidden by the
                // reset just above, which is needed because rows are recycled.
                if (model.isSubmittable() &&
                        model.getLastDate() != null &&
                        model.getLastDate() > System.currentTimeMillis()) {
                    viewHolder.buttonResponse.setVisibility(View.VISIBLE);
                }

                // The lookup only restyles the button for the saved or unsaved state; its
                // visibility remains whatever the deadline check above decided.
                readHomeworkSubmission(postKey, viewHolder.buttonResponse);

                viewHolder.buttonResponse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, UserHomeworkSubmissionActivity.class);
                        intent.putExtra("key", postKey);
                        startActivity(intent);
                    }
                });

                // All media containers start hidden so that a recycled row does not keep the
                // previous homework's images or video; the branches below reveal only what this
                // model holds.
                viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                viewHolder.recyclerViewImage.setVisibility(View.GONE);

                // Expanding description
                viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                viewHolder.textViewDescription.setOnExpandListener(new ExpandableTextView.OnExpandListener() {
                    @Override
                    public void onExpand(@NonNull final ExpandableTextView view) {
                        viewHolder.buttonExpandCollapse.setText(getString(R.string.show_less));
                        viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_collapse, 0, 0, 0);
                    }
                    @Override
                    public void onCollapse(@NonNull final ExpandableTextView view) {
                        viewHolder.buttonExpandCollapse.setText(getString(R.string.show_more));
                        viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand, 0, 0, 0);
                    }
                });
                viewHolder.buttonExpandCollapse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        viewHolder.textViewDescription.toggle();
                    }
                });
                // force the toggle
                viewHolder.textViewDescription.collapse();
                // Collapsing first makes a recycled row that was expanded start collapsed. A
                // description of 450 characters shows the expand button, while one of exactly 300
                // hides it.
                if (model.getDescription().length() <= 300) {
                    viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                } else {
                    viewHolder.buttonExpandCollapse.setVisibility(View.VISIBLE);
                }
                // Expanding description ends.


                // attachment
                viewHolder.linearLayoutAttachment.removeAllViews();
                viewHolder.linearLayoutAttachment.setVisibility(View.GONE);
                final Map<String, String> files = model.getFiles();
                // Only a non-empty files map shows the container, which was emptied just above
                // because it may come from a recycled row; one row_attachment view is inflated per
                // entry and labeled with the name MyUtils derives from the URL.
                if (files != null && files.size() > 0) {
                    viewHolder.linearLayoutAttachment.setVisibility(View.VISIBLE);
                    for (Object key: files.keySet()) {
                        final String attachmentUrl = files.get(key.toString());
                        final Uri attachmentUri = Uri.parse(attachmentUrl);
                        final View view = inflater.inflate(R.layout.row_attachment, viewHolder.linearLayoutAttachment, false);
                        TextView textViewAttachment = view.findViewById(R.id.textViewAttachment);
                        textViewAttachment.setText(MyUtils.getFileName(context , attachmentUri));

                        // Download attachment
                        ImageView imageButtonDownload = view.findViewById(R.id.imageButtonDownloadAttachment);
                        imageButtonDownload.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Without storage permission the tap only requests it and returns,
                                // so the user has to tap again after granting it.
                                if (!MyUtils.hasStoragePermission(context)) {
                                    Toast.makeText(context, getResources()
                                            .getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();
                                    MyUtils.requestStoragePermission(context);
                                    return;
                                }

                                // LocalDB maps an attachment URL to the local URI recorded when
                                // its download finished. With no entry, a URI without a path, or a
                                // file that no longer exists, the file is downloaded again;
                                // otherwise the saved copy is opened with a MIME type taken from
                                // the remote URL.
                                if (localDB.getString(attachmentUrl) != null) {
                                    final Uri uri = Uri.parse(localDB.getString(attachmentUrl));
                                    if (uri.getPath() == null) {
                                        downloadFile(attachmentUrl);
                                    } else {
                                        File file = new File(uri.getPath());
                                        if (file.exists()) {
                                            String mimeType = MyUtils.getMimeType(attachmentUri.toString());
                                            openDownloadedAttachment(context, uri, mimeType);
                                        } else {
                                            downloadFile(attachmentUrl);
                                        }
                                    }
                                } else {
                                    downloadFile(attachmentUrl);
                                }
                            }
                        });
                        // download attachment ends
                        viewHolder.linearLayoutAttachment.addView(view);
                    }
                }
                // attachment ends


                if (model.getVideo() != null) {
                    // A video value of length 0 or 1 is treated like null and keeps the thumbnail
                    // container hidden.
                    if (model.getVideo().length() > 1) {
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);
                        viewHolder.youTubeThumbnailView.setTag(model.getVideo());
                        // Each bind initializes the view again with the developer key. On success
                        // the returned loader replaces any different loader stored for this view,
                        // that old loader is released so loaders do not pile up as rows recycle,
                        // and the new one is pointed at this model's video id.
                        viewHolder.youTubeThumbnailView.initialize(getString(R.string.youtube_developer_key), new YouTubeThumbnailView.OnInitializedListener() {
                            @Override
                            public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader mYouTubeThumbnailLoader) {
                                youTubeThumbnailLoader = mYouTubeThumbnailLoader;
                                YouTubeThumbnailLoader oldLoader = mThumbnailViewToLoaderMap.put(youTubeThumbnailView, youTubeThumbnailLoader);
                                if (oldLoader != null && oldLoader != youTubeThumbnailLoader) {
                                    oldLoader.release();
                                }
                                youTubeThumbnailLoader.setVideo(model.getVideo());
                            }

                            @Override
                            public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {
                            }
                        });

                       // The play button opens ActivityVideo with the video id and title; the
                       // thumbnail itself only shows a preview.
                       viewHolder.ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, ActivityVideo.class);
                                intent.putExtra("videoId", model.getVideo());
                                intent.putExtra("videoTitle", model.getTitle());
                                startActivity(intent);
                            }
                        });

                    } else {
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                }

                final Map<String, String> images = model.getImages();
                // Without an images map both image containers stay hidden and the bind ends here,
                // skipping all the image setup below.
                if (images == null) {
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                    return;
                }

                int size = images.size();

                DatabaseReference imageRef = getRef(position).child("images");
                imageRef.keepSynced(true);
                // The database URL of this entry's images node, passed to ImageDetailsActivity as
                // "url" together with the URL of the tapped image.
                final String imageDbRef = imageRef.getRef().toString();

                // The nested list reads the same images node, reached through refHomework and the
                // row key, ordered by key.
                final Query query = refHomework.child(postKey).child("images").orderByKey();
                query.keepSynced(true);

                // When the map holds exactly one entry this leaves imageUrl set to that single
                // value, which the single-image branch below loads.
                for (Object key: images.keySet()) {
                    imageUrl = images.get(key.toString());
                }

                // Exactly one image goes into the large single view; any other size, an empty map
                // included, uses the nested recycler.
                if (size == 1) {
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.VISIBLE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.VISIBLE);

                    MyUtils.loadThumbnailGlide(context,
                            viewHolder.imageViewPostSingleImage,
                            imageUrl);

                    final String finalKeysValue = imageUrl;
                    viewHolder.imageViewPostSingleImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, ImageDetailsActivity.class);
                            intent.putExtra("url", imageDbRef);
                            intent.putExtra("imageUrl", finalKeysValue);
                            startActivity(intent);
                        }
                    });

                } else {
                    viewHolder.recyclerViewImage.setVisibility(View.VISIBLE);
                    FirebaseRecyclerOptions options =
                            new FirebaseRecyclerOptions.Builder<String>()
                                    .setQuery(query, String.class)
                                    .build();
                    FirebaseRecyclerAdapter<String, ImageViewHolder> adapter =
                            new FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {

                                @Override
                                public ImageViewHolder onCreateViewHolder(ViewGroup parent, int i) {
                                    View view;
                                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image, parent, false);
                                    return new ImageViewHolder(view);
                                }

                                @Override
                                protected void onBindViewHolder(final ImageViewHolder imageViewHolder, int position, final String model) {
                                    MyUtils.loadThumbnailGlide(context,
                                            imageViewHolder.imageViewSingleRecyclerImage,
                                            model);
                                    imageViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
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

                    // Rows are recycled, so this recycler may still hold the adapter from an
                    // earlier bind. It is stopped and removed from imageAdapters before the new
                    // one starts, so only adapters still attached keep listening and the list does
                    // not grow with every bind.
                    RecyclerView.Adapter<?> previousImageAdapter = viewHolder.recyclerViewImage.getAdapter();
                    if (previousImageAdapter instanceof FirebaseRecyclerAdapter) {
                        ((FirebaseRecyclerAdapter<?, ?>) previousImageAdapter).stopListening();
                        imageAdapters.remove(previousImageAdapter);
                    }
                    viewHolder.recyclerViewImage.setAdapter(adapter);
                    adapter.startListening();
                    imageAdapters.add(adapter);

                }
            }
        };

        // startListening attaches the live query; onDestroy calls stopListening on this adapter.
        recyclerView.setAdapter(adapter);
        adapter.startListening();
    }

    /**
     * Looks up this student's submission for one homework under the batch's homeworkSubmission
     * node, keyed by batch, homework key and student key. It relies on the student field filled by
     * readStudent, which is loaded before the adapter that calls this method is built.
     */
    private void readHomeworkSubmission(final String homeworkKey, final Button buttonRegister) {
        MyUtils.logThis("Batch=" + student.getBatch() + " student=" + student.key);
        FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("batch")
                .child("homeworkSubmission")
                .child(student.getBatch())
                .child(homeworkKey)
                .child(student.key)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        MyUtils.logThis("readHomework = " + snapshot.toString());
                        // An existing node means a response is stored: the button shows a green
                        // check, reads "Response Saved" and is disabled.
                        if (snapshot.exists()) {
                            buttonRegister.setText("Response Saved");
                            buttonRegister.setBackgroundColor(getResources().getColor(R.color.white));
                            buttonRegister.setCompoundDrawablesWithIntrinsicBounds(
                                    getResources().getDrawable(R.drawable.ic_check_green),
                                    null, null, null);
                            buttonRegister.setTextColor(getResources().getColor(R.color.green));
                            buttonRegister.setEnabled(false);
                        } else {
                            // A recycled row may still show another homework's saved response.
                            buttonRegister.setText("Submit response");
                            buttonRegister.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                            buttonRegister.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            buttonRegister.setTextColor(getResources().getColor(R.color.white));
                            buttonRegister.setEnabled(true);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

        // Runs right after the read is started, not inside its callback, so the dialog closes on
        // the first row bind without waiting for the submission result.
        MyUtils.hideProgress(context, progressDialog);
    }

    /**
     * The toolbar home item returns to the dashboard; CLEAR_TOP removes activities above an
     * existing dashboard in the task and finish closes this screen. Every item is reported as
     * handled, including ones the switch ignores.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(getApplicationContext(), UserDashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
        }
        return true;
    }


    // Downloads Attachment
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();
    /**
     * The completion receiver is registered on the first download and kept until onDestroy; this
     * flag stops later downloads from registering it again and tells onDestroy whether to
     * unregister, since unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean attachmentReceiverRegistered = false;
    /**
     * Derives a file name, makes sure the completion receiver is registered, and enqueues the URL
     * with DownloadManager into the public Downloads folder.
     */
    private void downloadFile(String attachmentUrl) {
        Uri uri = Uri.parse(attachmentUrl);
        String mimeType = MyUtils.getMimeType(uri.toString());
        String extension = "";
        String filename = new File(attachmentUrl).getName();
        // Example: for a URL ending in notes%2Fsheet.pdf?alt=media the last segment is
        // notes%2Fsheet.pdf?alt=media, the text from the last dot is .pdf?alt=media, and cutting
        // at the question mark leaves .pdf. A name with no dot, or a dot only at index 0, leaves
        // the extension empty.
        int extStart = filename.lastIndexOf(".");
        if (extStart > 0) {
            extension = filename.substring(extStart);
        }
        if (extension.contains("?")) {
            int endQuestionIndex = extension.indexOf("?");
            extension = extension.substring(0, endQuestionIndex);
        }
        filename.lastIndexOf("%2F");
        // The display name from MyUtils is used as the file name; when it is null or empty, the
        // name becomes "file " followed by the current milliseconds and the extension found above.
        filename = MyUtils.getFileName(context, uri);
        if (filename == null) {
            filename = "file " + System.currentTimeMillis() + extension;
        } else {
            if (filename.length() < 1) {
                filename = "file " + System.currentTimeMillis() + extension;
            }
        }

        if (!attachmentReceiverRegistered) {
            context.registerReceiver(attachmentDownloadCompleteReceive,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            attachmentReceiverRegistered = true;
        }
        DownloadManager downloadManager;
        DownloadManager.Request request;
        request = new DownloadManager.Request(Uri.parse(attachmentUrl));
        request.setDescription(getResources().getString(R.string.downloading));
        request.setTitle(filename);
        request.allowScanningByMediaScanner();
        request.setMimeType(mimeType);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file is saved under the chosen name in the public Downloads directory, and
        // VISIBLE_NOTIFY_COMPLETED keeps the system notification after the download completes.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = downloadManager.enqueue(request);
        // The id-to-URL map lets the completion handler find which remote URL a finished download
        // belongs to; it exists only in this activity instance.
        downloadIdUrlMap.put(downloadId, attachmentUrl);
        Toast.makeText(context, getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();
    }

    /**
     * Receives every ACTION_DOWNLOAD_COMPLETE broadcast while registered, not only this screen's
     * downloads; a missing id extra becomes 0.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    /**
     * Queries DownloadManager for the finished id. The local URI is saved in LocalDB under the
     * original URL only when this instance enqueued the download, so later taps can reopen it; the
     * file is opened when the status is successful and a local URI exists, even for ids not in the
     * map.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // An unknown id gives an empty cursor and nothing happens; the cursor is closed in both
        // cases.
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String attachmentUrl = downloadIdUrlMap.get(downloadId);
            if (attachmentUrl != null && attachmentUrl.length() > 1) {
                localDB.setString(attachmentUrl, localUri);
            }

            int downloadFileMediaTypeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
            String mimeType = cursor.getString(downloadFileMediaTypeIndex);

            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                if (localUri != null) {
                    openDownloadedAttachment(context, Uri.parse(localUri), mimeType);
                }
            }
        }
        cursor.close();
    }

    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attacmentMimeType) {
        if (attachmentUri != null) {
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(context, getPackageName() + ".provider", file);
            }
            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attacmentMimeType);
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, "unable to open file", Toast.LENGTH_LONG).show();
            }
        }
    }


    //Auth Listener
    private void setupAuthStateListener() {
        // A null current user sends the student to OutActivity and closes this screen; a signed-in
        // user only sets authFlag. The listener fires only while attached, between onStart and
        // onStop.
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull final FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.hideProgress(context, progressDialog);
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


    // Navigation drawer
    private void setupNavigationDrawer() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.homework));

        setSupportActionBar(toolbar);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle ties the drawer to the toolbar's navigation icon, and syncState makes the
        // icon match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView
                navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The chosen item is acted on by MyUtils.navigateStudent with the toolbar and auth
        // instance, and the drawer is then closed whatever the item was.
        MyUtils.navigateStudent(item.getItemId(), context, toolbar, firebaseAuth);

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Image loads are paused while the screen is not in the foreground and resumed again in
        // onResume.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    protected void onDestroy() {
        // Releases what rows acquired, namely every thumbnail loader, the main and nested
        // adapters' listeners and the download receiver, before calling super.onDestroy; downloads
        // finishing after this are no longer handled by this screen.
        Glide.get(this).clearMemory();
        for (YouTubeThumbnailLoader loader : mThumbnailViewToLoaderMap.values()) {
            loader.release();
        }

        if (youTubeThumbnailLoader != null) {
            youTubeThumbnailLoader.release();
        }
        if (adapter != null) {
            adapter.stopListening();
        }

        if (attachmentReceiverRegistered) {
            context.unregisterReceiver(attachmentDownloadCompleteReceive);
            attachmentReceiverRegistered = false;
        }
        for (FirebaseRecyclerAdapter imageAdapter : imageAdapters) {
            imageAdapter.stopListening();
        }
        super.onDestroy();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Attached here and removed in onStop, so the sign-out redirect only happens while the
        // screen is visible.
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
        // Back first closes an open drawer; only when the drawer is closed does Back leave the
        // screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Starts as an empty model and is replaced by readStudent; the submission lookup reads its
     * batch and key.
     */
    StudentModel student = new StudentModel();
    private void readStudent() {
        DatabaseReference studenRef = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("student")
                .child("profile")
                .child(localDB.getDefaultStudent());
        studenRef.keepSynced(true);
        studenRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapStudent) {
                student = snapStudent.getValue(StudentModel.class);
                // A missing profile closes the dialog and stops the chain here, so readHomework
                // never runs and no adapter is created.
                if (student == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                    return;
                }
                // The profile node's own key is the student key used in the submission path.
                student.key = snapStudent.getKey();
                MyUtils.logThis("snapStudent=" + snapStudent.toString());
                readHomework();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                MyUtils.hideProgress(context, progressDialog);
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

}
