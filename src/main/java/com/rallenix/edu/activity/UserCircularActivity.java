/*
 * Shows the circular announcements of the student's current center, read live from a Firebase
 * Realtime Database node, in a newest-first list. It highlights and scrolls to one post whose key
 * was stored in LocalDB for a notification. onCreate prepares state and shows a progress dialog,
 * and onStart attaches an auth listener. Each auth callback calls readAllCircular, which does a
 * one-shot read and then builds a live adapter that binds each post's text, expandable
 * description, attachments, YouTube thumbnail and images. Attachments are downloaded through
 * DownloadManager and opened through a FileProvider URI. The loaders, the nested image adapters
 * and the download receiver are kept in fields so that onDestroy can release them.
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
import com.github.hujiaweibujidao.wava.Techniques;
import com.github.hujiaweibujidao.wava.YoYo;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the navigation drawer's item listener, registered in setupNavigationDrawer.
 */
public class UserCircularActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private Context context;
    private LocalDB localDB;
    private LayoutInflater inflater;
    /**
     * Set to true only inside the auth listener, the first time a signed-in user is seen.
     */
    private Boolean authFlag = false;
    private Toolbar toolbar;
    /**
     * Firebase key of the post to highlight, taken from LocalDB in init. It is set to an empty
     * string after its row is animated once, so recycled rows are not highlighted again.
     */
    private String notificationKey;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Replaced each time setupFirebaseRecyclerAdapter runs; the previous instance is stopped
     * first.
     */
    private FirebaseRecyclerAdapter adapter;

    private ProgressDialog progressDialog;
    private DrawerLayout drawer;

    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;

    private DatabaseReference databaseReferenceBulletin;
    private Query querySortedChild;

    /**
     * Loader from the most recent successful thumbnail initialisation; onDestroy releases it along
     * with the map entries.
     */
    private YouTubeThumbnailLoader youTubeThumbnailLoader;
    /**
     * Keyed by thumbnail view, so a recycled view that gets a new loader has its old loader
     * released instead of leaked.
     */
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    // Every started row image adapter, so that onDestroy can stop them all.
    private final List<FirebaseRecyclerAdapter> imageAdapters = new ArrayList<>();

    /**
     * Maps DownloadManager ids to source URLs, so the completion handler can record where each
     * URL's file was saved.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();
    /**
     * Ensures the completion receiver is registered at most once and is unregistered in onDestroy
     * only if it was registered.
     */
    private boolean attachmentReceiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_recyclerview);
        // init runs before the listeners because the auth callback uses localDB and
        // progressDialog. setupNavigationDrawer sets toolbar and drawer before onStart attaches
        // the listener that uses them.
        init();
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);
    }

    private void init() {
        context = this;
        localDB = new LocalDB(this);
        localDB.setNewDataSeen("circular");
        mThumbnailViewToLoaderMap = new HashMap<>();
        // Read and then removed, so the highlight applies only to this opening of the screen.
        notificationKey = localDB.getString("circular");
        localDB.removeString("circular");

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        // Stays visible until the one-shot read in readAllCircular finishes or fails, or until
        // onPause.
        MyUtils.showProgress(context, progressDialog);
    }

    private void readAllCircular() {
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        // Combined with reverse layout, the query's ascending date order is shown bottom-up. The
        // child with the greatest date value appears at the top, and the list opens at that end.
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Path is center/<default center>/announcements/circular. When no user is signed in, the
        // auth callback resets the center to the center_code resource just before this runs.
        databaseReferenceBulletin = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("announcements").child("circular");
        // Keeps the node cached locally so the list can also fill from cache without a connection.
        databaseReferenceBulletin.keepSynced(true);

        querySortedChild = databaseReferenceBulletin.orderByChild("date");
        querySortedChild.keepSynced(true);
        // The single read is used only to close the progress dialog and report an empty node. The
        // live adapter is built afterwards in every success case, so posts added later still
        // appear.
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
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();

            }
        });

    }

    private void setupFirebaseRecyclerAdapter() {
        // readAllCircular runs on every auth callback, so an earlier adapter may still be
        // listening and must be stopped before it is replaced.
        if (adapter != null) {
            adapter.stopListening();
        }
        FirebaseRecyclerOptions<CircularModel> options = new FirebaseRecyclerOptions.Builder<CircularModel>()
                .setQuery(querySortedChild, CircularModel.class).build();
        adapter = new FirebaseRecyclerAdapter<CircularModel, CircularViewHolder>(options) {
            @Override
            public CircularViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.row_bulletin, viewGroup, false);
                return new CircularViewHolder(v);
            }

            @Override
            protected void onBindViewHolder(final CircularViewHolder viewHolder, int position, final CircularModel model) {

                // Key of this post's database child; it is compared with the notification key and
                // reused below to reach the post's images node.
                String key = getRef(position).getKey();
                boolean notificationHighlight = key.equals(notificationKey);
                // Fade-in plus a 2-second amber-to-white background fade marks the notified post
                // once.
                if (notificationHighlight) {
                    YoYo.with(Techniques.FadeInDown)
                            .duration(1500)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(viewHolder.linearLayoutContainer);
                    ObjectAnimator colorFade = ObjectAnimator.ofObject(viewHolder.linearLayoutContainer, "backgroundColor", new ArgbEvaluator(), getResources().getColor(R.color.amber), Color.WHITE);
                    colorFade.setDuration(2000);
                    colorFade.start();
                    notificationKey = "";
                }

                //bind values to views
                viewHolder.textViewPostTitle.setText(model.getTitle());
                viewHolder.textViewDescription.setText(model.getDescription());
                viewHolder.textViewPostDate.setText(model.getDate());

                //hide all optional views
                viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                viewHolder.recyclerViewImage.setVisibility(View.GONE);
                viewHolder.buttonExpandCollapse.setVisibility(View.GONE);

                //set expandable textView scenarios
                viewHolder.textViewDescription.setOnExpandListener(new ExpandableTextView.OnExpandListener() {
                    @Override
                    public void onExpand(@NonNull final ExpandableTextView view) {
                        viewHolder.buttonExpandCollapse.setText(getString(R.string.show_less));
                        viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand, 0, 0, 0);
                    }

                    @Override
                    public void onCollapse(@NonNull final ExpandableTextView view) {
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

                // Every bind starts collapsed. The toggle button appears only above 200
                // characters; for example, a 150-character description gets no button and a
                // 250-character one does.
                viewHolder.textViewDescription.collapse();
                if (model.getDescription().length() <= 200) {
                    viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                } else {
                    viewHolder.buttonExpandCollapse.setVisibility(View.VISIBLE);
                }

                // Clears attachment rows left by the post this recycled holder showed before.
                viewHolder.linearLayoutAttachment.removeAllViews();
                viewHolder.linearLayoutAttachment.setVisibility(View.GONE);
                Map<String, String> attachments = model.getFiles();
                if (attachments != null && attachments.size() > 0) {//attachments available
                    viewHolder.linearLayoutAttachment.setVisibility(View.VISIBLE);
                    // One row per map entry. The map keys serve only to look up the URLs, and the
                    // displayed name comes from MyUtils.getFileName.
                    for (Object k : attachments.keySet()) {
                        final String attachmentUrl = attachments.get(k.toString());
                        final Uri attachmentUri = Uri.parse(attachmentUrl);
                        View attachmentView = inflater.inflate(R.layout.row_attachment, viewHolder.linearLayoutAttachment, false);
                        TextView textView = attachmentView.findViewById(R.id.textViewAttachment);
                        String attachmentFileName = MyUtils.getFileName(context, attachmentUri);
                        textView.setText(attachmentFileName);
                        ImageView downloadAttachment = attachmentView.findViewById(R.id.imageButtonDownloadAttachment);
                        downloadAttachment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Order of checks: request storage permission if missing. If
                                // LocalDB holds a local URI for this URL, open that file when it
                                // still exists. In every other case, download the file again.
                                if (!MyUtils.hasStoragePermission(context)) {
                                    Toast.makeText(context, getResources().getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();
                                    MyUtils.requestStoragePermission(context);
                                } else if (localDB.getString(attachmentUrl) != null) {
                                    Uri uri = Uri.parse(localDB.getString(attachmentUrl));
                                    if (uri.getPath() == null) {
                                        downloadFile(attachmentUrl);
                                    } else {
                                        File file = new File(uri.getPath());
                                        if (file.exists()) {
                                            // The MIME type is derived from the remote URL, not
                                            // from the local file.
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
                        viewHolder.linearLayoutAttachment.addView(attachmentView);
                    }
                }

                //video
                if (model.getVideo() != null) {
                    if (model.getVideo().length() > 1) {
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);

                        viewHolder.youTubeThumbnailView.setTag(model.getVideo());
                        // Initialised on every bind. On success, the new loader replaces any
                        // different loader held for the same view, and that old loader is
                        // released.
                        viewHolder.youTubeThumbnailView.initialize(getString(R.string.youtube_developer_key),
                                new YouTubeThumbnailView.OnInitializedListener() {
                                    @Override
                                    public void onInitializationSuccess(final YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader mYouTubeThumbnailLoader) {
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
                        // The play button opens ActivityVideo with the video id and the post title
                        // as extras.
                        viewHolder.ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, ActivityVideo.class);
                                intent.putExtra("videoId", model.getVideo());
                                intent.putExtra("videoTitle", model.getTitle());
                                startActivity(intent);
                            }
                        });
                    } else {
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                    }
                }else {
                    viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                }

                //image
                final Map<String, String> map = model.getImages();
                if (map == null) {
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                } else {
                    int size = map.size();
                    // String form of this post's images reference, passed to ImageDetailsActivity
                    // as the "url" extra together with the tapped image URL.
                    DatabaseReference ref = getRef(position).child("images");
                    ref.keepSynced(true);
                    final String imageDbRef = ref.getRef().toString();
                    // The same images node, reached from the bulletin reference and the post key
                    // and ordered by key; it feeds the nested adapter.
                    final Query singleImageQuery = databaseReferenceBulletin.child(key).child("images").orderByKey();
                    singleImageQuery.keepSynced(true);

                    // After the loop this holds the last value in iteration order. It is used only
                    // when there is exactly one entry, so it is then that image's URL.
                    String keysValue = "";
                    for (Object s : map.keySet()) {
                        keysValue = map.get(s.toString());
                    }

                    if (size == 1) {
                        viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.VISIBLE);
                        viewHolder.imageViewPostSingleImage.setVisibility(View.VISIBLE);
                        MyUtils.loadThumbnailGlide(context, viewHolder.imageViewPostSingleImage, keysValue);
                        final String finalKeysValue = keysValue;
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
                        // Taken for 0 entries as well as for 2 or more. With an empty map the
                        // nested list is shown but has no rows.
                        viewHolder.recyclerViewImage.setVisibility(View.VISIBLE);
                        FirebaseRecyclerOptions<String> imageOptions = new FirebaseRecyclerOptions.Builder<String>()
                                .setQuery(singleImageQuery, String.class)
                                .build();
                        FirebaseRecyclerAdapter<String, ImageViewHolder> imageAdapter = new FirebaseRecyclerAdapter<String, ImageViewHolder>(imageOptions) {
                            @Override
                            public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
                                View inflatedView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_image, viewGroup, false);
                                return new ImageViewHolder(inflatedView);
                            }

                            @Override
                            protected void onBindViewHolder(@NonNull final ImageViewHolder imageViewHolder, int i, final String s) {
                                MyUtils.loadThumbnailGlide(context, imageViewHolder.imageViewSingleRecyclerImage, s);
                                imageViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(context, ImageDetailsActivity.class);
                                        intent.putExtra("url", imageDbRef);
                                        intent.putExtra("imageUrl", s);
                                        startActivity(intent);
                                    }
                                });
                            }
                        };
                        // A recycled holder may still have a listening image adapter from an
                        // earlier post. It is stopped and dropped from the tracking list so the
                        // list holds only attached adapters.
                        RecyclerView.Adapter<?> previousImageAdapter = viewHolder.recyclerViewImage.getAdapter();
                        if (previousImageAdapter instanceof FirebaseRecyclerAdapter) {
                            ((FirebaseRecyclerAdapter<?, ?>) previousImageAdapter).stopListening();
                            imageAdapters.remove(previousImageAdapter);
                        }
                        viewHolder.recyclerViewImage.setAdapter(imageAdapter);
                        imageAdapter.startListening();
                        // Recorded so that onDestroy can stop it.
                        imageAdapters.add(imageAdapter);
                    }
                }
            }
        };

        recyclerView.setAdapter(adapter);
        // Listening starts after the adapter is attached, so the first data arrives at a
        // RecyclerView that can display it.
        adapter.startListening();

        // When rows are inserted, only the first inserted position is compared with the
        // notification key; a match scrolls the list to that post.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                int count = adapter.getItemCount();
                int lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
                String postKey = adapter.getRef(positionStart).getKey();
                MyUtils.logThis("postKey=" + postKey + " , notificationKey=" + notificationKey + " at position " + positionStart);
                boolean condition = postKey.equals(notificationKey);
                if (condition) {
                    recyclerView.scrollToPosition(positionStart);
                    MyUtils.logThis("scroll to " + positionStart);
                }
            }
        });
    }

    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                // Signed out: the default student becomes "open", the center comes from resources,
                // the drawer icon is removed and the drawer is locked closed.
                if (user == null) {
                    localDB.setDefaultStudent("open");
                    localDB.setDefaultStudentCenter(getString(R.string.center_code));
                    toolbar.setNavigationIcon(null);
                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                    }
                }
                // Runs for both signed-in and signed-out states, so every auth state change
                // rebuilds the list.
                readAllCircular();
            }
        };
    }

    private void setupNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.announcements));
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation button and syncs the icon with
        // the drawer's state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // MyUtils.navigateStudent acts on the chosen item. The drawer is then closed, and
        // returning true marks the item as handled.
        MyUtils.navigateStudent(item.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void downloadFile(String url) {
        final Uri uri = Uri.parse(url);
        String mimeType = MyUtils.getMimeType(uri.toString());
        String urlFileName = new File(url).getName();
        int extensionPlace = urlFileName.lastIndexOf(".");
        String extension = "";
        if (extensionPlace > 0) {
            extension = urlFileName.substring(extensionPlace);
        }
        if (extension.contains("?")) {
            extension = extension.substring(0, extension.indexOf("?"));
        }

        int tokenPlace = urlFileName.lastIndexOf("%2F");
        String fileName = MyUtils.getFileName(context, uri);
        // Null and empty names both fall back to "file " plus the current milliseconds plus the
        // extension, for example "file 1700000000000.pdf".
        if (fileName == null) {
            fileName = "file " + System.currentTimeMillis() + extension;
        } else if (fileName.length() < 1) {
            fileName = "file " + System.currentTimeMillis() + extension;
        }
        // The receiver is registered lazily on the first download and stays registered until
        // onDestroy.
        if (!attachmentReceiverRegistered) {
            context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            attachmentReceiverRegistered = true;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription(getResources().getString(R.string.downloading));
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setMimeType(mimeType);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saved under the public Downloads folder with the chosen name. The system notification
        // shows during the download and after it completes.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = manager.enqueue(request);
        // Recorded so that the completion broadcast for this id can be traced back to its URL.
        downloadIdUrlMap.put(downloadId, url);
        Toast.makeText(context, getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles download-complete broadcasts, and opens the file through the id-based
     * openDownloadedAttachment overload.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Falls back to 0 when the broadcast carries no id; the id then goes to the lookup
                // like any other.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    /**
     * Looks up the finished download by id. It saves the download's local URI in LocalDB under the
     * source URL, and opens the file only if the status is successful and a local URI exists.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // An empty cursor means no row for this id, so nothing is stored or opened.
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            String urlString = downloadIdUrlMap.get(downloadId);
            // Ids without a recorded URL, or with one of length 0 or 1, are not stored, but a
            // successful download can still be opened.
            if (urlString != null && urlString.length() > 1) {
                localDB.setString(urlString, downloadLocalUri);
            }
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
    }

    /**
     * Opens a local file in another app. A file: URI is turned into a content URI, because a plain
     * file path cannot be handed to other apps on newer Android versions.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                File file = new File(attachmentUri.getPath());
                // The authority is the package name plus ".provider", so it must match the
                // FileProvider declared for this app.
                attachmentUri = FileProvider.getUriForFile(context, getPackageName() + ".provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // The read grant lets the receiving app open the content URI.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "unable to open file", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPause() {
        // Hides the dialog when the screen is left, in case the one-shot read has not yet
        // completed.
        MyUtils.hideProgress(context, progressDialog);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases what this screen started: Glide's memory cache, every thumbnail loader, the
        // main adapter, the download receiver if registered, and each tracked image adapter.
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
        // Firebase calls an auth listener as soon as it is added, so this triggers the first
        // readAllCircular, and it runs again after each return to the foreground.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        // The listener is attached only while the activity is started, which avoids reloading in
        // the background.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and otherwise leaves the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
