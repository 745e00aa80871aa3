/*
 * Shows the posts of one content category for the student's default center, read from Firebase
 * Realtime Database, inside a toolbar-and-drawer screen. onCreate first reads the category node
 * once; only if it exists does readArticles query that category's articles by date and bind a
 * FirebaseRecyclerAdapter. That adapter renders each post's text, attachment rows, an optional
 * YouTube thumbnail and either one image or a nested live image list. Tapping an attachment opens
 * a previously saved copy or starts a DownloadManager download; a receiver registered on the first
 * download saves the local URI under the source URL and opens the file. onStart and onStop add and
 * remove the auth listener, and onDestroy releases thumbnail loaders, all adapters and the
 * download receiver.
 */
package com.rallenix.edu.activity;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.rallenix.edu.holder.CircularViewHolder;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.CircularModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own drawer item listener, so onNavigationItemSelected handles the menu set up in
 * setupNavigationDrawer.
 */
public class UserDynamicContentActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    /**
     * Set to true the first time the auth listener sees a signed-in user, and never reset.
     */
    private Boolean authFlag = false;
    private Context context;
    private DrawerLayout drawer;
    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;
    private DatabaseReference refHomework;
    private FirebaseRecyclerAdapter adapter;
    /**
     * Keyed by thumbnail view, so a recycled row that initializes again replaces its own entry
     * instead of adding one; every value is released in onDestroy.
     */
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    /**
     * Holds the loader from the latest successful thumbnail initialization, whatever row it
     * belongs to.
     */
    private YouTubeThumbnailLoader youTubeThumbnailLoader;
    private LocalDB localDB;
    private LayoutInflater inflater;
    /**
     * Maps each enqueued download id to its source URL so the completion broadcast can store the
     * local file URI under that URL; entries are never removed.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();
    private String categoryKey;
    private String categoryName;
    private Toolbar toolbar;
    /**
     * Assigned in readArticles and used as the main adapter's query, so
     * setupFirebaseRecyclerAdapter must only run after readArticles has set it.
     */
    private Query querySortedChild;
    /**
     * Nested image adapters that are still listening; an entry leaves when its row is rebound and
     * the rest are stopped in onDestroy.
     */
    private List<FirebaseRecyclerAdapter> imageAdapters = new ArrayList<>();
    /**
     * Ensures the receiver is registered once, on the first download, and unregistered in
     * onDestroy only if it was registered, since unregistering an unregistered receiver throws.
     */
    private boolean attachmentReceiverRegistered = false;
    /**
     * Receives DownloadManager completion broadcasts for downloads started by downloadFile.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // get the refid from the download manager
                long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // The id extra defaults to 0 when missing; the lookup then finds no matching row
                // and nothing is opened or saved.
                openDownloadedAttachment(context, referenceId);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_recyclerview);
        // init must run first because it sets context, localDB, categoryKey and the progress
        // dialog used by everything below.
        init();
        // Creating the listener before setupNavigationDrawer is fine, because the listener reads
        // toolbar and drawer only once onStart registers it, after onCreate has set both.
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);
        // Reads center/<default center>/dynamic/categories/<key> once; the category's name becomes
        // the toolbar title. On a missing node or a cancelled read, the progress shown in init is
        // hidden here, because readArticles never runs.
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("dynamic").child("categories").child(categoryKey)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            categoryName = dataSnapshot.child("name").getValue(String.class);
                            toolbar.setTitle(categoryName);
                            readArticles();
                        } else {
                            MyUtils.hideProgress(context, progressDialog);
                            Toast.makeText(context, getResources().getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        MyUtils.hideProgress(context, progressDialog);
                        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Points refHomework at the articles stored under the same category key; the data path goes
     * center, then dynamic, then articles, then key.
     */
    private void readArticles() {
        refHomework = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("dynamic").child("articles").child(categoryKey);
        // The query is ordered by each article's date child, and keepSynced keeps this node cached
        // and updated locally.
        querySortedChild = refHomework.orderByChild("date");
        querySortedChild.keepSynced(true);

        // This one-off read only hides the progress and shows a toast when the category has no
        // articles; the adapter is still attached, so articles added later appear live.
        querySortedChild.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                MyUtils.hideProgress(context, progressDialog);
                if (!dataSnapshot.hasChildren()) {
                    Toast.makeText(context, getResources().getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                }
                setupFirebaseRecyclerAdapter();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                MyUtils.hideProgress(context, progressDialog);
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sets up the shared state used everywhere else: context, LocalDB, the thumbnail map, the
     * inflater, the category key and a progress dialog that is shown at once and hidden by the
     * first database callback.
     */
    private void init() {
        context = this;
        localDB = new LocalDB(this);
        // Calls setNewDataSeen with "dynamicContent" each time this screen is opened.
        localDB.setNewDataSeen("dynamicContent");
        mThumbnailViewToLoaderMap = new HashMap<>();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Back can dismiss the dialog, but a touch outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        MyUtils.showProgress(context, progressDialog);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // With reverse layout and stack-from-end, position 0 sits at the bottom and the list opens
        // anchored on it. For posts in date order A, B, C, the screen shows C, B, A from top to
        // bottom.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mThumbnailViewToLoaderMap = new HashMap<>();

        // The launching intent must carry extras; getExtras() returns null without them and this
        // line throws, and a missing "key" leaves categoryKey null for the database paths built
        // from it.
        categoryKey = getIntent().getExtras().getString("key");
        // Subscribes to the messaging topic named by the category key unless the subscription is
        // already recorded or getTempStudentView is true. Because setSubscription runs only on
        // success, a failed attempt is retried the next time the screen opens.
        if (!localDB.getSubscription(categoryKey)
                &&
                !localDB.getTempStudentView()
        ) {
            FirebaseMessaging.getInstance()
                    .subscribeToTopic(categoryKey)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // The category is recorded as subscribed only when the task succeeded.
                            if (task.isSuccessful()) {
                                localDB.setSubscription(categoryKey);
                            }
                        }
                    });
        }
    }

    /**
     * Binds each child of querySortedChild as a CircularModel row; the adapter keeps listening
     * until onDestroy.
     */
    private void setupFirebaseRecyclerAdapter() {

        FirebaseRecyclerOptions<CircularModel> options = new FirebaseRecyclerOptions.Builder<CircularModel>()
                .setQuery(querySortedChild, CircularModel.class)
                .build();

        adapter = new FirebaseRecyclerAdapter<CircularModel, CircularViewHolder>(options) {
            @NonNull
            @Override
            public CircularViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bulletin, parent, false);
                return new CircularViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull final CircularViewHolder viewHolder, int i, @NonNull final CircularModel model) {


                // The post's database key, used below to build the query for its images node under
                // refHomework.
                final String key = getRef(i).getKey();
                MyUtils.logThis("Title : " + model.getTitle());
                viewHolder.textViewPostTitle.setText(model.getTitle());
                viewHolder.textViewDescription.setText(model.getDescription());
                viewHolder.textViewPostDate.setText(model.getDate());
                // Rows are recycled, so every optional section is hidden first and shown again
                // only when this post has it; otherwise one post's image or video would show on
                // another.
                viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                viewHolder.recyclerViewImage.setVisibility(View.GONE);
                // A recycled row may still hold the live image adapter of the post it showed
                // before. That adapter is stopped and dropped from imageAdapters so it stops
                // updating this row.
                if (viewHolder.recyclerViewImage.getAdapter() instanceof FirebaseRecyclerAdapter) {
                    FirebaseRecyclerAdapter oldImagesAdapter = (FirebaseRecyclerAdapter) viewHolder.recyclerViewImage.getAdapter();
                    oldImagesAdapter.stopListening();
                    imageAdapters.remove(oldImagesAdapter);
                }
                viewHolder.buttonExpandCollapse.setVisibility(View.GONE);

                // Keeps the button label and icon in step with the description's state: "show
                // less" when expanded and "show more" when collapsed.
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
                    public void onClick(@NonNull final View v) {
                        viewHolder.textViewDescription.toggle();
                    }
                });
                // Collapses on every bind so an expanded recycled row doesn't stay expanded for a
                // new post. getDescription() must not be null here, because length() is called on
                // it. The button shows only past 300 characters: 300 hides it and 301 shows it.
                viewHolder.textViewDescription.collapse();
                if (model.getDescription().length() <= 300) {
                    viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                } else {
                    viewHolder.buttonExpandCollapse.setVisibility(View.VISIBLE);
                }


                // set OnClick listener to each file name button
                viewHolder.linearLayoutAttachment.removeAllViews();
                // Attachment rows from the previous bind are removed above; the section then stays
                // hidden unless the files map has entries. Each value is a file URL, and the keys
                // are used only to look the values up.
                viewHolder.linearLayoutAttachment.setVisibility(View.GONE);
                final Map<String, String> data = model.getFiles();
                if (data != null && data.size() > 0) {
                    viewHolder.linearLayoutAttachment.setVisibility(View.VISIBLE);
                    for (Object keys : data.keySet()) {
                        final String urlString = data.get(keys.toString());
                        final Uri uri = Uri.parse(urlString);
                        View attachmentLayout = inflater.inflate(R.layout.row_attachment, viewHolder.linearLayoutAttachment, false);
                        TextView textViewAttachment = attachmentLayout.findViewById(R.id.textViewAttachment);

                        // The visible label is the name MyUtils.getFileName derives from the URL.
                        textViewAttachment.setText(MyUtils.getFileName(UserDynamicContentActivity.this.context, uri));

                        ImageView imageButtonDownloadAttachment = attachmentLayout.findViewById(R.id.imageButtonDownloadAttachment);
                        imageButtonDownloadAttachment.setOnClickListener(new View.OnClickListener() {
                                                                             @Override
                                                                             public void onClick(View v) {
                                                                                 // Without storage permission, the tap only requests
                                                                                 // it and downloads nothing, so the user must tap
                                                                                 // again after granting it.
                                                                                 if (!MyUtils.hasStoragePermission(context)) {
                                                                                     Toast.makeText(context, getResources().getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();
                                                                                     MyUtils.requestStoragePermission(context);
                                                                                 } else {
                                                                                     // A local URI saved under this URL by an earlier
                                                                                     // download is reused. The file is downloaded again
                                                                                     // when there is no entry, when the URI has no path,
                                                                                     // or when the file at that path was deleted.
                                                                                     String savedFilePath = localDB.getString(urlString);
                                                                                     if (savedFilePath != null) {
                                                                                         Uri savedFileUri = Uri.parse(localDB.getString(urlString));
                                                                                         String savedUriPath = savedFileUri.getPath();
                                                                                         if (savedUriPath == null) {
                                                                                             downloadFile(urlString);
                                                                                         } else {
                                                                                             if (new File(savedFileUri.getPath()).exists()) {
                                                                                                 // The MIME type comes from the remote URL, not from
                                                                                                 // the saved file.
                                                                                                 String mimeType = MyUtils.getMimeType(uri.toString());
                                                                                                 openDownloadedAttachment(UserDynamicContentActivity.this.context, savedFileUri, mimeType);
                                                                                             } else {
                                                                                                 downloadFile(urlString);
                                                                                             }
                                                                                         }
                                                                                     } else {
                                                                                         downloadFile(urlString);
                                                                                     }
                                                                                 }
                                                                             }
                                                                         }
                        );
                        viewHolder.linearLayoutAttachment.addView(attachmentLayout);
                    }

                }


                // The thumbnail section is shown only for a video id longer than one character;
                // the id is also stored as the view's tag.
                if (model.getVideo() != null) {
                    if (model.getVideo() != null && model.getVideo().length() > 1) {
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);
                        viewHolder.youTubeThumbnailView.setTag(model.getVideo());

                        // Each initialized loader is kept in the map and in the single field. A
                        // loader replaced on rebind is released at once, the rest in onDestroy.
                        viewHolder.youTubeThumbnailView.initialize(getString(R.string.youtube_developer_key), new YouTubeThumbnailView.OnInitializedListener() {
                            @Override
                            public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {
                                UserDynamicContentActivity.this.youTubeThumbnailLoader = youTubeThumbnailLoader;
                                // put returns the loader this same view held before, if any.
                                YouTubeThumbnailLoader previousLoader = UserDynamicContentActivity.this.mThumbnailViewToLoaderMap.put(youTubeThumbnailView, UserDynamicContentActivity.this.youTubeThumbnailLoader);
                                if (previousLoader != null && previousLoader != youTubeThumbnailLoader) {
                                    previousLoader.release();
                                }
                                // The video set is the one from the model captured when this bind
                                // started the initialization.
                                UserDynamicContentActivity.this.youTubeThumbnailLoader.setVideo(model.getVideo());
                            }

                            // On failure, nothing happens and the thumbnail stays blank while its
                            // container stays visible.
                            @Override
                            public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {
                            }
                        });

                        // Opens ActivityVideo with the video id and the post title as extras.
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

                //check images
                final Map<String, String> dataImage = model.getImages();
                if (dataImage == null) {
                    //hide images
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                } else {
                    final int imageSize = dataImage.size();
                    // The string form of the images node reference is passed to
                    // ImageDetailsActivity as the "url" extra with every image tap.
                    final DatabaseReference imagesRef = getRef(i).child("images");
                    imagesRef.keepSynced(true);
                    String ref = imagesRef.getRef().toString();
                    //query images
                    Query imagesQuery = refHomework.child(key).child("images").orderByKey();
                    imagesQuery.keepSynced(true);

                    // Keeps the value of the last key visited; it is used only when there is
                    // exactly one image, where it is that image's URL. For example, {a: u1} gives
                    // keysValue u1.
                    String tempKeys = "";
                    for (Object keys : dataImage.keySet()) {
                        tempKeys = dataImage.get(keys.toString());
                    }
                    final String keysValue = tempKeys;

                    // One image goes into the single ImageView. Every other count, including an
                    // empty map, goes to the nested RecyclerView fed live by imagesQuery.
                    if (imageSize == 1) {
                        viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.VISIBLE);
                        viewHolder.imageViewPostSingleImage.setVisibility(View.VISIBLE);
                        MyUtils.loadThumbnailGlide(context, viewHolder.imageViewPostSingleImage, keysValue);
                        viewHolder.imageViewPostSingleImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, ImageDetailsActivity.class);
                                intent.putExtra("url", ref);
                                intent.putExtra("imageUrl", keysValue);
                                startActivity(intent);
                            }
                        });
                    } else {
                        //set recycler view
                        viewHolder.recyclerViewImage.setVisibility(View.VISIBLE);
                        // Each child of the images node is read as a plain String URL.
                        FirebaseRecyclerOptions<String> imagesOptions = new FirebaseRecyclerOptions.Builder<String>()
                                .setQuery(imagesQuery, String.class)
                                .build();

                        FirebaseRecyclerAdapter<String, ImageViewHolder> imagesAdapter = new FirebaseRecyclerAdapter<String, ImageViewHolder>(imagesOptions) {
                            @NonNull
                            @Override
                            public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image, parent, false);
                                return new ImageViewHolder(view);
                            }

                            @Override
                            protected void onBindViewHolder(@NonNull final ImageViewHolder imageViewHolder, int j, @NonNull final String model) {

                                MyUtils.loadThumbnailGlide(context, imageViewHolder.imageViewSingleRecyclerImage, model);
                                imageViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        Intent intent = new Intent(context, ImageDetailsActivity.class);
                                        intent.putExtra("url", ref);
                                        intent.putExtra("imageUrl", model);
                                        startActivity(intent);
                                    }
                                });
                            }


                        };
                        // Started as soon as it is attached, and recorded in imageAdapters so a
                        // later rebind of this row or onDestroy can stop it.
                        viewHolder.recyclerViewImage.setAdapter(imagesAdapter);
                        imagesAdapter.startListening();
                        imageAdapters.add(imagesAdapter);
                    }
                }
            }

        };
        // The main adapter starts listening here rather than in onStart, and stops only in
        // onDestroy.
        recyclerView.setAdapter(adapter);
        adapter.startListening();
    }

    /**
     * Home goes to UserDashboardActivity with CLEAR_TOP and finishes this screen. true is returned
     * for every item, so each one counts as handled.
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

    /**
     * Takes the extension from the URL's last segment. For example, ".../report.pdf?alt=media"
     * gives "report.pdf?alt=media", then ".pdf?alt=media" from the last dot, then ".pdf" after
     * cutting at "?". idx > 0 skips names that start with a dot.
     */
    private void downloadFile(String urlString) {
        Uri uri = Uri.parse(urlString);
        final String mimeType = MyUtils.getMimeType(uri.toString());
        String stringFileUrl = new File(urlString).getName();
        int idx = stringFileUrl.lastIndexOf(".");
        String extension = "";
        if (idx > 0) {
            extension = stringFileUrl.substring(idx);
        }
        if (extension.contains("?")) {
            int idx2 = extension.indexOf("?");
            extension = extension.substring(0, idx2);
        }
        //parse the file name
        String fileNamePraser = "%2F";
        int fileNameStartIndex = stringFileUrl.lastIndexOf(fileNamePraser);
        String fileName = MyUtils.getFileName(context, uri);
        // When MyUtils.getFileName gives null or an empty name, a name like "file 123.pdf" is
        // built from the current time in milliseconds and the extension.
        if (fileName == null) {
            fileName = "file " + System.currentTimeMillis() + extension;
        } else if (fileName.length() < 1) {
            fileName = "file " + System.currentTimeMillis() + extension;
        }
        // The completion receiver is registered lazily here, the first time any download starts.
        if (!attachmentReceiverRegistered) {
            context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            attachmentReceiverRegistered = true;
        }
        // The file is saved to the public Downloads directory under fileName, with a notification
        // that stays after completion.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlString));
        request.setDescription(getResources().getString(R.string.downloading));
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setMimeType(mimeType);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // get download service and enqueue file
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id is the only link between the broadcast and the URL, so it is recorded
        // before the toast.
        Long downloadId = downloadManager.enqueue(request);
        downloadIdUrlMap.put(downloadId, urlString);
        Toast.makeText(context, getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up the finished download by id. The local URI is stored under the source URL whenever
     * a row is found, whatever its status. The file is opened only when the status is
     * STATUS_SUCCESSFUL and a local URI exists.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String fileDownloadedPath = downloadIdUrlMap.get(downloadId);
            // An id not in the map, for example one enqueued by an earlier instance of this
            // screen, stores nothing.
            if (fileDownloadedPath != null && fileDownloadedPath.length() > 1) {
                localDB.setString(fileDownloadedPath, downloadLocalUri);
            }
            String downloadMediaType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMediaType);
            }
        }
        cursor.close();
    }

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
            // The read grant lets the app chosen for ACTION_VIEW open the content URI.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "unable to open file", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * When signed out, the drawer icon is removed and the drawer is locked closed. When signed in,
     * the current user is cached and authFlag is set once. Nothing here unlocks the drawer or
     * restores the icon after a later sign-in.
     */
    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    toolbar.setNavigationIcon(null);
                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (
                            firebaseUser != null
                                    && !authFlag
                    ) {
                        authFlag = true;
                    }
                }
            }
        };

    }


    private void setupNavigationDrawer() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's navigation icon, and syncState makes the
        // icon match whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
    }


    /**
     * Navigation for the chosen item is handed to MyUtils.navigateStudent; returning true marks
     * the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        MyUtils.navigateStudent(menuItem.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Glide requests are paused while the screen is not in the foreground, and onResume
        // resumes them.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    /**
     * Releases every thumbnail loader and the latest one, stops the main adapter and each nested
     * image adapter, and unregisters the receiver if it was registered, all before
     * super.onDestroy. Downloads that finish after this are neither recorded nor opened.
     */
    @Override
    protected void onDestroy() {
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
        for (FirebaseRecyclerAdapter imagesAdapter : imageAdapters) {
            imagesAdapter.stopListening();
        }
        imageAdapters.clear();
        if (attachmentReceiverRegistered) {
            context.unregisterReceiver(attachmentDownloadCompleteReceive);
            attachmentReceiverRegistered = false;
        }
        super.onDestroy();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with onStop, so auth changes are handled only while the screen is started; the
        // first callback arrives after onCreate has set toolbar and drawer.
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
