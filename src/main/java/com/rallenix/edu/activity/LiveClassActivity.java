/*
 * Shows the live-class entries of one batch, read from Firebase Realtime Database, as cards with a
 * start-class link, a collapsible description, attachments, a YouTube thumbnail and images. Users
 * with the write flag can also delete entries or open the add screen. The auth listener added in
 * onStart calls readUser once. readUser's user snapshot supplies the authorization and roles. The
 * roles fill the course spinner, a course fills the batch spinner, and a batch triggers
 * readLiveClass, which builds the list adapter. Attachments go through DownloadManager, whose
 * completion broadcast stores each file's local URI in LocalDB under its source URL so later taps
 * open the saved copy. onDestroy releases the thumbnail loaders, adapters, receiver and user
 * listener gathered along the way.
 */
package com.rallenix.edu.activity;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.ExpandableTextView;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.HomeworkViewHolder;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.CircularModel;
import com.rallenix.edu.model.ProgrammeModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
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
 * Implements the drawer's item listener, so taps in the navigation drawer arrive at
 * onNavigationItemSelected.
 */
public class LiveClassActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Null until readUser finds an authorization entry for the local center; rows bound while it
     * is null skip the delete-icon setup, and the add item keeps its menu default.
     */
    AuthorizationModel authorization;
    private Toolbar toolbar;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    private FirebaseAuth.AuthStateListener authStateListener;
    private DrawerLayout drawer;
    /**
     * Set on the first signed-in auth callback so that readUser attaches its user listener only
     * once, even though the auth listener is re-added and fires again on every onStart.
     */
    private Boolean authFlag = false;
    private Context context;
    /**
     * Shown in init and kept until a readUser or readLiveClass callback dismisses it; the delete
     * flow may show it again and dismisses it when the removal succeeds or fails.
     */
    private ProgressDialog progressDialog;
    private FirebaseAnalytics firebaseAnalytics;
    private Spinner spinnerCourse, spinnerBatch;
    private ArrayAdapter<String> spinnerAdapterCourse, spinnerAdapterBatch;
    private RecyclerView recyclerViewLiveClass;
    /**
     * Key of the batch picked in spinnerBatch; it names the classroom node read by readLiveClass
     * and is passed to ActivityClassroom as "key2".
     */
    private String selectedBatchKey;
    /**
     * Holds only the loader from the most recent thumbnail initialization; the map below keeps one
     * loader per thumbnail view.
     */
    private YouTubeThumbnailLoader youTubeThumbnailLoader;
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    private ProgrammeModel programmeModel;
    /**
     * Reassigned on every batch selection; the list adapter, the delete action and the nested
     * image queries all resolve entries relative to it.
     */
    private DatabaseReference databaseReferenceLiveClass;
    /**
     * Replaced each time a batch is chosen; the previous instance is stopped first so it no longer
     * listens to the old batch.
     */
    private FirebaseRecyclerAdapter adapter;
    /**
     * Nested image adapters of rows with two or more images; each is added when bound, removed
     * when its row is rebound, and any still present are stopped in onDestroy.
     */
    private final List<FirebaseRecyclerAdapter> imageAdapters = new ArrayList<>();
    /**
     * Guards the completion receiver so it is registered at most once and unregistered only if it
     * was registered.
     */
    private boolean attachmentReceiverRegistered = false;
    private Menu optionsMenu;
    /**
     * Remembers that the add item must be hidden when the authorization arrives before the options
     * menu exists.
     */
    private boolean hideAdd = false;
    private DatabaseReference userReference;
    private ValueEventListener userListener;
    private Menu navMenu;
    private LayoutInflater inflater;
    /**
     * Ties DownloadManager ids to the URL they were enqueued for, so the completion handler can
     * store the local URI under that URL in LocalDB; entries live only in memory.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();
    private LocalDB localDB;
    /**
     * to receive broadcast after attachment download complete
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registration already filters on ACTION_DOWNLOAD_COMPLETE; the action is still
            // checked before any lookup is done.
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A missing id extra yields 0, which is then looked up like any other id.
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // Queries the finished download, records where it was saved and opens it if it
                // succeeded.
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_class);
        // init must run first: it assigns context, the toolbar and the spinners that the drawer
        // setup and the spinner listeners use; the auth listener is only built here and attached
        // in onStart.
        init();
        setupNavigationDrawer();
        setupAuthStateListener();
        setOnClickListeners();
        MyUtils.internetStateListener(context);
    }

    /**
     * Wires the course-to-batch cascade: a course selection rebuilds the batch list, and a batch
     * selection loads that batch's live classes.
     */
    private void setOnClickListeners() {
        spinnerCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Course names fill the spinner and course keys are indexed by the same position,
                // so the two lists are taken to be parallel.
                String selectedCourseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                spinnerAdapterBatch = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, programmeModel.getBatchNames(selectedCourseKey));
                spinnerAdapterBatch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Setting a new non-empty adapter makes the batch spinner select position 0 and
                // call its listener, so picking a course loads its first batch without a second
                // tap.
                spinnerBatch.setAdapter(spinnerAdapterBatch);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spinnerBatch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedCourseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                // The batch position indexes the key list of the currently selected course, so
                // both spinners are read fresh at this point.
                selectedBatchKey = programmeModel.getBatchKeys(selectedCourseKey).get(spinnerBatch.getSelectedItemPosition());
                // Each batch selection builds a new reference and a new adapter; nothing from the
                // previous batch is reused.
                readLiveClass();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Called on every user snapshot from readUser. A missing roles node only shows the dialog and
     * leaves the spinners empty, so no batch can load; otherwise the course adapter is replaced,
     * which resets the selection and reloads through the spinner listeners.
     */
    private void initProgramme(DataSnapshot snapshotRoles) {
        if (!snapshotRoles.exists()) {
            MyUtils.showSimpleDialog(context, "Permission Required", getString(R.string.no_roles));
        } else {
            programmeModel = new ProgrammeModel(snapshotRoles);
            spinnerAdapterCourse = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, programmeModel.getCourseNames());
            spinnerAdapterCourse.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCourse.setAdapter(spinnerAdapterCourse);
        }
    }

    /**
     * Sets up views and services before any listener runs; the loading dialog shown here cancels
     * on back but not on an outside touch.
     */
    private void init() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawer = findViewById(R.id.drawer_layout);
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
        //Spinners
        spinnerCourse = findViewById(R.id.spinnerCourse);
        spinnerBatch = findViewById(R.id.spinnerBatch);
        recyclerViewLiveClass = (RecyclerView) findViewById(R.id.recyclerViewStudyMaterials);
        mThumbnailViewToLoaderMap = new HashMap<>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Reverse layout together with stack-from-end puts the adapter's last item at the top, so
        // rows appear in descending key order.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerViewLiveClass.setLayoutManager(linearLayoutManager);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    }

    private void readLiveClass() {
        // Path is center/<center from LocalDB>/batch/classroom/<selectedBatchKey>;
        // selectedBatchKey must already be set by the batch spinner.
        databaseReferenceLiveClass = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("batch").child("classroom").child(selectedBatchKey);
        // Keeps this batch's node cached and synced so the list and the delete action also work
        // from the local cache.
        databaseReferenceLiveClass.keepSynced(true);
        // This one-shot read, ordered by date, only decides when to dismiss the dialog and whether
        // to toast that nothing exists; the adapter built afterwards queries the unordered
        // reference.
        databaseReferenceLiveClass.orderByChild("date").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapStudyMaterials) {
                progressDialog.dismiss();
                // An empty batch still gets an adapter, so entries added later appear without
                // reselecting.
                if (!snapStudyMaterials.hasChildren()) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                }
                setupFirebaseRecyclerAdapter();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // On a cancelled read no adapter is built, and the previous batch's adapter stays
                // in place.
                progressDialog.dismiss();
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds the list adapter over the current batch reference; each CircularModel child becomes
     * one row_bulletin_response card.
     */
    private void setupFirebaseRecyclerAdapter() {
        FirebaseRecyclerOptions<CircularModel> options = new FirebaseRecyclerOptions.Builder<CircularModel>()
                .setQuery(databaseReferenceLiveClass, CircularModel.class)
                .build();
        // Stops the previous adapter before replacing it; otherwise it would keep listening to the
        // batch that was selected before.
        if (adapter != null) {
            adapter.stopListening();
        }
        adapter = new FirebaseRecyclerAdapter<CircularModel, HomeworkViewHolder>(options) {
            @Override
            public HomeworkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bulletin_response, parent, false);
                return new HomeworkViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(final HomeworkViewHolder homeworkViewHolder, int position, final CircularModel model) {
                // The child key is taken from the snapshot reference and stored on the model;
                // delete, the image query and the classroom intent all use it.
                final String postKey = getRef(position).getKey();
                model.setKey(postKey);
                MyUtils.logThis(model.getTitle());
                homeworkViewHolder.textViewPostTitle.setText(model.getTitle());
                homeworkViewHolder.textViewDescription.setText(model.getDescription());
                homeworkViewHolder.textViewPostDate.setText(model.getDate());
                // Holders are recycled, so every optional section is hidden first and shown again
                // only if this entry has the data.
                homeworkViewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                homeworkViewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                homeworkViewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                homeworkViewHolder.recyclerViewImage.setVisibility(View.GONE);
                // A recycled holder may still carry the nested image adapter of another entry; it
                // is stopped and dropped from the tracked list before this entry binds.
                if (homeworkViewHolder.recyclerViewImage.getAdapter() instanceof FirebaseRecyclerAdapter) {
                    FirebaseRecyclerAdapter oldImageAdapter = (FirebaseRecyclerAdapter) homeworkViewHolder.recyclerViewImage.getAdapter();
                    oldImageAdapter.stopListening();
                    imageAdapters.remove(oldImageAdapter);
                }
                homeworkViewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                homeworkViewHolder.buttonResponse.setText("START CLASS");
                // An empty or null URL hides the button; otherwise a tap sends ACTION_VIEW for the
                // parsed URL, and a toast appears when no app can handle it.
                if (TextUtils.isEmpty(model.getUrl())) {
                    homeworkViewHolder.buttonResponse.setVisibility(View.GONE);
                } else {
                    homeworkViewHolder.buttonResponse.setVisibility(View.VISIBLE);
                    homeworkViewHolder.buttonResponse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getUrl()));
                            try {
                                startActivity(browserIntent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(context, "unable to open link", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                // The expand and collapse callbacks keep the button text and icon in step with the
                // description's state.
                homeworkViewHolder.textViewDescription.setOnExpandListener(new ExpandableTextView.OnExpandListener() {
                    @Override
                    public void onExpand(final ExpandableTextView view) {
                        homeworkViewHolder.buttonExpandCollapse.setText(getString(R.string.show_less));
                        homeworkViewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand, 0, 0, 0);
                    }

                    @Override
                    public void onCollapse(final ExpandableTextView view) {
                        homeworkViewHolder.buttonExpandCollapse.setText(getString(R.string.show_more));
                        homeworkViewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_collapse, 0, 0, 0);
                    }
                });
                homeworkViewHolder.buttonExpandCollapse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        homeworkViewHolder.textViewDescription.toggle();
                    }
                });
                // Collapsing on every bind stops a recycled holder from showing this entry
                // expanded because the previous entry was.
                homeworkViewHolder.textViewDescription.collapse();
                MyUtils.logThis("getDescription length=" + model.getDescription().length());
                //hide buttonExpandCollapse if characters <= 200
                if (model.getDescription().length() <= 200) {
                    homeworkViewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                    MyUtils.logThis("hide buttonExpandCollapse <=200 ");
                } else {
                    homeworkViewHolder.buttonExpandCollapse.setVisibility(View.VISIBLE);
                    int len = 200;
                    if (model.getDescription().length() < 200) {
                        len = model.getDescription().length();
                    }
                    MyUtils.logThis("show buttonExpandCollapse words->" + model.getDescription().substring(0, len));
                }
                // Delete is offered only when the authorization grants isW_live_class.
                if (authorization != null && authorization.isW_live_class()) {
                    homeworkViewHolder.imageViewDelete.setVisibility(View.VISIBLE);
                    homeworkViewHolder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder;
                            // The confirmation dialog uses the DialogWhite theme wrapper around
                            // the activity context.
                            builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
                            builder.setTitle("Confirm delete!");
                            builder.setMessage("Are you sure you want to delete ?");
                            builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The confirmation dialog is closed before the removal starts.
                                    dialog.cancel();
                                    // The progress dialog is shown only when handleOfflineTask
                                    // returns true. It is dismissed when the delete completes.
                                    if (MyUtils.handleOfflineTask(context, "Deleted Offline", null))
                                        progressDialog.show();
                                    // Removes the whole entry under the batch reference; the
                                    // adapter's own listener then drops the row, so no manual list
                                    // update is needed.
                                    databaseReferenceLiveClass.child(postKey).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            progressDialog.dismiss();
                                            // Records the deletion with the signed-in user's uid,
                                            // the entry key and its title under the "live class"
                                            // category.
                                            MyUtils.logAction(context, "delete", firebaseUser.getUid(), postKey, "live class deleted - " + model.getTitle(), "live class");
                                            // The completion callback passed to notifyTask does
                                            // nothing further.
                                            MyUtils.notifyTask(context, "Action complete", "live class deleted successfully", new GetUserCallback() {
                                                @Override
                                                public void done() {
                                                }
                                            });
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            progressDialog.dismiss();
                                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                        }
                    });
                }
                /**
                 * show attachment
                 */
                homeworkViewHolder.linearLayoutAttachment.removeAllViews();
                // Rows from a recycled holder are cleared and the container hidden, then shown
                // again only if this entry has files.
                homeworkViewHolder.linearLayoutAttachment.setVisibility(View.GONE);
                // Each value of the files map is an attachment URL; the keys are used only to
                // reach the values.
                Map<String, String> mapAttachments = model.getFiles();
                if (mapAttachments != null && mapAttachments.size() > 0) {
                    homeworkViewHolder.linearLayoutAttachment.setVisibility(View.VISIBLE);
                    for (Object key : mapAttachments.keySet()) {
                        String attachmentUrl = mapAttachments.get(key.toString());
                        final Uri attachmentUri = Uri.parse(attachmentUrl);
                        // Each attachment gets its own row_attachment view, inflated into the
                        // container but attached only by the addView call below.
                        View view = inflater.inflate(R.layout.row_attachment, homeworkViewHolder.linearLayoutAttachment, false);
                        TextView textViewAttachment = (TextView) view.findViewById(R.id.textViewAttachment);
                        // The label shown is the name MyUtils.getFileName gives for the remote
                        // URI.
                        String attachmentName = MyUtils.getFileName(context, attachmentUri);
                        textViewAttachment.setText(attachmentName);
                        ImageView imageButtonDownloadAttachment = (ImageView) view.findViewById(R.id.imageButtonDownloadAttachment);
                        imageButtonDownloadAttachment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Without storage permission nothing is opened or downloaded. With
                                // it, LocalDB is checked for a local URI saved under this URL: no
                                // entry, a URI without a path, or a path whose file no longer
                                // exists all lead to a new download; an existing file opens
                                // directly.
                                if (MyUtils.hasStoragePermission(context)) {
                                    if (localDB.getString(attachmentUrl) != null) {
                                        Uri uri = Uri.parse(localDB.getString(attachmentUrl));
                                        if (uri.getPath() == null) {
                                            downloadFile(attachmentUrl);
                                        } else {
                                            if (new File(uri.getPath()).exists()) {
                                                String fileUriString = attachmentUri.toString();
                                                // The MIME type comes from the remote URL, not from
                                                // the local copy.
                                                String type = MyUtils.getMimeType(fileUriString);
                                                openDownloadedAttachment(context, uri, type);
                                            } else {
                                                downloadFile(attachmentUrl);
                                            }
                                        }
                                    } else {
                                        downloadFile(attachmentUrl);
                                    }
                                } else {
                                    Toast.makeText(context, getResources().getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();
                                    // After the permission request the user has to tap the icon
                                    // again; nothing is retried on its own.
                                    MyUtils.requestStoragePermission(context);
                                }

                            }
                        });
                        //add view
                        homeworkViewHolder.linearLayoutAttachment.addView(view);
                    }
                }
                // A null video id or one of a single character, such as "x", hides the thumbnail
                // section; a longer id shows it.
                if (model.getVideo() != null) {
                    MyUtils.logThis("video found validating ");
                    if (model.getVideo().length() > 1) {
                        MyUtils.logThis("video id = " + model.getVideo());
                        homeworkViewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);
                        // The view's tag is set to the video id of the entry it shows.
                        homeworkViewHolder.youTubeThumbnailView.setTag(model.getVideo());
                        // Initialization is asynchronous; the thumbnail appears only once the
                        // success callback hands over a loader, and a failure leaves the view
                        // blank.
                        homeworkViewHolder.youTubeThumbnailView.initialize(getString(R.string.youtube_developer_key), new YouTubeThumbnailView.OnInitializedListener() {
                            @Override
                            public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {
                                LiveClassActivity.this.youTubeThumbnailLoader = youTubeThumbnailLoader;
                                // Each view's current loader is kept in the map so onDestroy can
                                // release them; a replaced one is released here. The field holds
                                // only the latest one.
                                YouTubeThumbnailLoader previousLoader = LiveClassActivity.this.mThumbnailViewToLoaderMap.put(youTubeThumbnailView, youTubeThumbnailLoader);
                                if (previousLoader != null) {
                                    previousLoader.release();
                                }
                                // The loader fetches the thumbnail for the video id of the entry
                                // bound when initialization started.
                                LiveClassActivity.this.youTubeThumbnailLoader.setVideo(model.getVideo());
                            }

                            @Override
                            public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {
                            }
                        });
                        // Play opens ActivityClassroom with the video id, title, entry key as
                        // "key" and batch key as "key2".
                        homeworkViewHolder.ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final Intent intent = new Intent(context, ActivityClassroom.class);
                                intent.putExtra("videoId", model.getVideo());
                                intent.putExtra("videoTitle", model.getTitle());
                                intent.putExtra("key", model.getKey());
                                intent.putExtra("key2", selectedBatchKey);
                                startActivity(intent);
                            }
                        });

                    } else {
                        MyUtils.logThis("invalid video");
                        homeworkViewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                    }
                } else {
                    MyUtils.logThis("No video");
                    homeworkViewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                }
                final Map<String, String> images = model.getImages();
                // With no images map both image views stay hidden and the bind ends here; the
                // nested recycler was already hidden above.
                if (images == null) {
                    MyUtils.logThis("no of images : 0");
                    homeworkViewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                    homeworkViewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                    return;
                }
                int size = images.size();
                MyUtils.logThis("no of images : " + size);
                // Both the row's images reference and the ordered query are kept synced; the
                // reference's URL string is what ImageDetailsActivity receives as "url".
                final DatabaseReference dbRefImages = getRef(position).child("images");
                dbRefImages.keepSynced(true);
                final String imageDbRef = dbRefImages.getRef().toString();
                Query queryImageUrls = databaseReferenceLiveClass.child(postKey).child("images").orderByKey();
                queryImageUrls.keepSynced(true);
                //keep the last image url
                String keysValue = "";
                // Leaves keysValue holding the value reached last in the map's iteration order; it
                // is used only when the map has exactly one entry, so it is that single URL.
                for (Object x : images.keySet()) {
                    keysValue = images.get(x.toString());
                }
                // One image is loaded into the single ImageView through Glide, and the bind
                // returns without creating a nested adapter; a tap passes the images reference and
                // that URL to ImageDetailsActivity.
                if (size == 1) {
                    homeworkViewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.VISIBLE);
                    homeworkViewHolder.imageViewPostSingleImage.setVisibility(View.VISIBLE);
                    MyUtils.loadThumbnailGlide(context, homeworkViewHolder.imageViewPostSingleImage, keysValue);
                    final String finalKeysValue = keysValue;
                    homeworkViewHolder.imageViewPostSingleImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final Intent intent = new Intent(context, ImageDetailsActivity.class);
                            intent.putExtra("url", imageDbRef);
                            intent.putExtra("imageUrl", finalKeysValue);
                            startActivity(intent);
                        }
                    });
                    MyUtils.logThis("show 1 image return");
                    return;
                }
                // Two or more images, or an empty but non-null map, show the nested recycler; its
                // adapter reads the images child ordered by key, and each value is one image URL.
                homeworkViewHolder.recyclerViewImage.setVisibility(View.VISIBLE);
                FirebaseRecyclerOptions<String> options = new FirebaseRecyclerOptions.Builder<String>()
                        .setQuery(queryImageUrls, String.class)
                        .build();
                FirebaseRecyclerAdapter<String, ImageViewHolder> adapter = new FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {
                    @Override
                    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image, parent, false);
                        return new ImageViewHolder(view);
                    }

                    @Override
                    protected void onBindViewHolder(final ImageViewHolder imageViewHolder, int position, final String model) {
                        MyUtils.loadThumbnailGlide(context, imageViewHolder.imageViewSingleRecyclerImage, model);
                        imageViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final Intent intent = new Intent(context, ImageDetailsActivity.class);
                                intent.putExtra("url", imageDbRef);
                                intent.putExtra("imageUrl", model);
                                startActivity(intent);
                            }
                        });
                    }
                };
                // The nested adapter starts listening straight away and is tracked so that a later
                // rebind or onDestroy can stop it.
                homeworkViewHolder.recyclerViewImage.setAdapter(adapter);
                adapter.startListening();
                imageAdapters.add(adapter);
            }
        };
        // The list only receives data after startListening; the previous adapter was stopped
        // above.
        recyclerViewLiveClass.setAdapter(adapter);
        adapter.startListening();
    }

    /**
     * Links the drawer to the toolbar through the toggle, whose syncState sets the initial icon;
     * the navigation menu is kept for renderDrawerUI once the authorization arrives.
     */
    private void setupNavigationDrawer() {
        DrawerLayout drawer1 = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer1, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer1.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();
    }

    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // Without a signed-in user the activity opens LoginActivity with CLEAR_TOP and
                // finishes itself.
                if (firebaseAuth.getCurrentUser() == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    // Only the first signed-in callback reads the user; later callbacks from
                    // re-adding the listener in onStart are ignored.
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        //setup drawer
                        readUser();
                    }

                }
            }
        };
    }

    //read user details
    private void readUser() {
        // Reads user/<uid> and keeps it synced; the reference is stored so onDestroy can remove
        // the listener.
        DatabaseReference databaseReferenceUserCurrent = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        databaseReferenceUserCurrent.keepSynced(true);
        userReference = databaseReferenceUserCurrent;
        // A persistent listener, so every change to the user node runs the authorization and role
        // handling again.
        userListener = databaseReferenceUserCurrent.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapUser) {
                // Authorization is kept per center; a user with no entry for the local center
                // leaves the field unchanged.
                if (snapUser.child("authorization").child(localDB.getCenter()).exists()) {
                    authorization = snapUser.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authorization);
                    // Rows bound before the authorization arrived show their delete icons now.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // optionsMenu is assigned in onCreateOptionsMenu; until then the choice is kept
                    // in hideAdd, which onCreateOptionsMenu applies.
                    if (!authorization.isW_live_class()) {
                        // hideAdd is only ever set to true here; a later snapshot granting the
                        // flag does not show the item again.
                        hideAdd = true;
                        if (optionsMenu != null) {
                            optionsMenu.findItem(R.id.action_add).setVisible(false);
                        }
                    }
                }
                initProgramme(snapUser.child("roles").child(localDB.getCenter()));
                // Dismisses the loading dialog shown in init whether or not roles were found.
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * download a file to the public downloads directory
     * for open in another app
     *
     * @param url : url of the attachment
     */
    private void downloadFile(String url) {
        // The MIME type and the download title both come from the URL; the file is saved under
        // Downloads so other apps can open it.
        Uri attachmentUri = Uri.parse(url);
        String type = MyUtils.getMimeType(attachmentUri.toString());
        //get file extension
        String filename = new File(url).getName();
        String fileExtension = "";
        int indexOfLastDot = filename.lastIndexOf(".");
        // Requiring the dot after position 0 means a name such as ".hidden" gets no extension.
        if (indexOfLastDot > 0) {
            fileExtension = filename.substring(indexOfLastDot);
        }
        //strip query parameters from the extension
        if (fileExtension.contains("?")) {
            fileExtension = fileExtension.substring(0, fileExtension.indexOf("?"));
        }
        int lastIndexOfPercentForwardSlash = filename.lastIndexOf("%2F");
        String fileName = MyUtils.getFileName(context, attachmentUri);
        // A null or empty name falls back to "file " plus the current time in milliseconds plus
        // the extension, so a nameless attachment still gets a unique file name.
        if (fileName == null) {
            fileName = "file " + System.currentTimeMillis() + fileExtension;
        } else {
            if (fileName.length() < 1) {
                fileName = "file " + System.currentTimeMillis() + fileExtension;
            }
        }
        /**
         * Register Download Complete Listener
         */
        if (!attachmentReceiverRegistered) {
            // Registered on the first download only and unregistered in onDestroy.
            context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            attachmentReceiverRegistered = true;
        }
        /**
         * Create Download Request
         */
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The request shows its name as the notification title, keeps the notification after
        // completion and writes to the public Downloads directory under that name.
        request.setDescription(getResources().getString(R.string.downloading));
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        // Uses the MIME type guessed from the URL so the downloaded file opens with a matching
        // app.
        request.setMimeType(type);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // get download service and enqueue file
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId;
        downloadId = manager.enqueue(request);
        // The id is recorded before the download can finish, so the completion broadcast can find
        // its URL.
        downloadIdUrlMap.put(downloadId, url);
        Toast.makeText(context, getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up one download by id. The local URI is saved in LocalDB under the source URL before
     * the status is checked, but the file is opened only when the status is successful and the
     * local URI is not null.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            String downloadUrl = downloadIdUrlMap.get(downloadId);
            // Ids that are not in the map, or map to a URL of one character or less, are not
            // cached.
            if (downloadUrl != null) {
                if (downloadUrl.length() > 1) {
                    localDB.setString(downloadUrl, downloadLocalUri);
                }
            }
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
    }

    /**
     * Opens a local file with an ACTION_VIEW intent; a null URI does nothing.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(context, getPackageName() + ".provider", file);
            }
            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // The read-permission flag lets the receiving app open the content URI without storage
            // permission of its own.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                // A toast replaces the crash that ActivityNotFoundException would cause when no
                // app handles this type.
                Toast.makeText(context, "unable to open file", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Navigation is done by MyUtils.navigate; the drawer closes afterwards, and true marks the
        // item as handled.
        MyUtils.navigate(item.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored so readUser can hide the add item later, and hideAdd covers an
        // authorization that arrived before the menu was created.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_add, menu);
        if (hideAdd) {
            menu.findItem(R.id.action_add).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add item opens LiveClassAddActivity; the event is still passed to the superclass.
        if (item.getItemId() == R.id.action_add) {
            Intent intent = new Intent(context, LiveClassAddActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Firebase auth listener is called as soon as it is added, which is what starts
        // readUser on the first start; authFlag stops repeat reads on later starts.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The auth listener is removed while the activity is stopped, so no redirect to login
        // happens in the background.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Glide requests pause while the activity is not in front and resume in onResume.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer1 = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer1.isDrawerOpen(GravityCompat.START)) {
            drawer1.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears Glide's memory cache before the loaders, adapters, receiver and user listener are
        // released.
        Glide.get(this).clearMemory();
        // Releases every thumbnail loader created by the row bindings, and stops the main and
        // image adapters' database listening.
        for (YouTubeThumbnailLoader loader : mThumbnailViewToLoaderMap.values()) {
            loader.release();
        }
        if (youTubeThumbnailLoader != null) {
            youTubeThumbnailLoader.release();
        }
        if (adapter != null) {
            adapter.stopListening();
        }
        for (FirebaseRecyclerAdapter imageAdapter : imageAdapters) {
            imageAdapter.stopListening();
        }
        if (attachmentReceiverRegistered) {
            // Unregisters only if downloadFile registered the receiver; unregistering one that was
            // never registered would throw.
            context.unregisterReceiver(attachmentDownloadCompleteReceive);
        }
        if (userListener != null) {
            // userReference is set together with userListener in readUser, so it is non-null
            // whenever this removal runs.
            userReference.removeEventListener(userListener);
        }
        super.onDestroy();
    }
}
