/*
 * Shows the study materials of one batch as a live list read from Firebase Realtime Database, with
 * a highlight for the item a notification points to and downloads for attachments. onStart
 * attaches an auth listener, and its callback calls readStudyMaterials. That method finds the
 * batch key, either from the intent extra or from the student's short profile. It then calls
 * readMaterials, which checks that the batch has entries before setupFirebaseRecyclerAdapter
 * builds the list. Each row shows its text, attachments, a YouTube thumbnail and one image or a
 * nested image list. Attachment downloads go through DownloadManager, and downloadIdUrlMap ties
 * each finished download back to its URL. onDestroy stops the adapters, the thumbnail loaders and
 * the download receiver that are still held.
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
import android.text.TextUtils;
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

public class UserStudyMaterialsActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private Context context;
    private LocalDB localDB;
    private DrawerLayout drawer;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    /**
     * Set the first time a signed-in user is seen, so the signed-in branch of the auth listener
     * loads materials only once per activity instance, even though the listener is re-added on
     * every onStart.
     */
    private Boolean authFlag = false;
    private RecyclerView recyclerView;
    /**
     * Key of the entry to highlight and scroll to. It is read once from LocalDB in init and set to
     * an empty string after the first highlighted bind, so later rebinds of that row do not replay
     * the animation.
     */
    private String notificationKey;
    private FirebaseRecyclerAdapter adapter;
    private LayoutInflater inflater;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Set by readMaterials. setupFirebaseRecyclerAdapter and each row's image query depend on both
     * of these, so they must be assigned before the adapter is built.
     */
    private DatabaseReference refStudyMaterials;
    private Query querySortedChild;
    /**
     * Holds the loader most recently handed over by any thumbnail view. The map below holds one
     * loader per thumbnail view.
     */
    private YouTubeThumbnailLoader youTubeThumbnailLoader;
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    // Every started row image adapter, so that onDestroy can stop them all.
    private final List<FirebaseRecyclerAdapter> imageAdapters = new ArrayList<>();
    /**
     * Maps each DownloadManager id enqueued here to its source URL, so the completion receiver can
     * store the local file under that URL. It lives only in memory, so a download that finishes
     * after onDestroy has unregistered the receiver is not recorded.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();
    /**
     * Keeps registerReceiver to a single call and tells onDestroy whether there is a receiver to
     * unregister.
     */
    private boolean attachmentReceiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before init and setupNavigationDrawer, because both look up views
        // in it.
        setContentView(R.layout.activity_user_recyclerview);

        init();
        setupAuthStateListener();
        // Sets up toolbar and drawer, which readStudyMaterials changes. That method is reached
        // only through the auth listener attached in onStart, so it always runs after onCreate has
        // finished.
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);
    }

    /**
     * Prepares local storage, the loading dialog, the pending notification key and the list
     * layout. The dialog stays up until the first database read succeeds or fails.
     */
    private void init() {

        context = this;
        localDB = new LocalDB(this);
        localDB.setNewDataSeen("studyMaterial");
        mThumbnailViewToLoaderMap = new HashMap<>();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        MyUtils.showProgress(context, progressDialog);

        // The key is read and then removed, so the highlight belongs to this one opening from a
        // notification and is not shown again on a later visit.
        notificationKey = localDB.getString("studyMaterial");
        localDB.removeString("studyMaterial");

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // With reverse layout the adapter's last item is placed at the top, and stack-from-end
        // keeps the rows aligned from that edge. The query sorts by date in ascending order, so
        // the greatest date value appears first.
        llm.setStackFromEnd(true);
        llm.setReverseLayout(true);
        recyclerView.setLayoutManager(llm);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mThumbnailViewToLoaderMap = new HashMap<>();
    }

    /**
     * Chooses where the batch key comes from. A batchKey extra in the intent wins; otherwise the
     * key is the batch field of the current student's short profile. Both paths end in
     * readMaterials. This runs again whenever the auth listener takes the signed-out branch.
     */
    private void readStudyMaterials() {

        String openBatchKey = getIntent().getStringExtra("batchKey"); // a batch key passed in the intent opens that batch directly
        // The extra only has to be present, even if it is empty, for the drawer to be locked
        // closed and the toolbar's drawer icon removed.
        if (openBatchKey != null) {
            //hide drawer
            toolbar.setNavigationIcon(null);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (!TextUtils.isEmpty(openBatchKey)) {
                crashlytics.log("batchKey open batch " + openBatchKey);
                readMaterials(openBatchKey);

            } else {
                // An empty key has nothing to read, so the screen shows the nothing-to-show
                // message and closes the dialog.
                Toast.makeText(context, getResources().getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        } else {
            //get profile data
            DatabaseReference refStudentProfile = FirebaseDatabase.getInstance().
                    getReferenceFromUrl(getString(R.string.database_url)).
                    child("center").
                    child(localDB.getDefaultStudentCenter()).
                    child("student").
                    child("profile_short").
                    child(localDB.getDefaultStudent());
            // keepSynced keeps this profile node in the local cache, so the single-value read can
            // be answered offline after an earlier sync.
            refStudentProfile.keepSynced(true);

            refStudentProfile.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        StudentShortModel studentShortModel = dataSnapshot.getValue(StudentShortModel.class);
                        crashlytics.log("batchKey student batch " + studentShortModel.getBatch());
                        readMaterials(studentShortModel.getBatch());

                    } else {
                        // The user id logged is "open" for the visitor flow, because firebaseUser
                        // is assigned only in the signed-in branch of the auth listener.
                        String userID = (localDB.getDefaultStudent().equals("open")) ? "open" : firebaseUser.getUid();
                        MyUtils.logError(context, "read", userID, localDB.getDefaultStudent(), "no snapshot for " +
                                dataSnapshot.getRef().toString(), "UserStudyMaterialsActivity");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    MyUtils.hideProgress(context, progressDialog);
                    Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Reads center/{center}/batch/studyMaterials/{batchKey} once to check whether it has children.
     * The live adapter is built only when at least one entry exists, and the progress dialog is
     * hidden on both outcomes.
     */
    private void readMaterials(String batchKey) {

        crashlytics.log("readMaterials of " + localDB.getDefaultStudentCenter());
        refStudyMaterials = FirebaseDatabase.getInstance().
                getReferenceFromUrl(getString(R.string.database_url)).
                child("center").
                child(localDB.getDefaultStudentCenter()).
                child("batch").
                child("studyMaterials").
                child(batchKey);
        // Children are sorted by their date field, which defines the order the list adapter uses.
        querySortedChild = refStudyMaterials.orderByChild("date");
        querySortedChild.keepSynced(true);

        querySortedChild.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                MyUtils.hideProgress(context, progressDialog);
                if (!dataSnapshot.hasChildren()) {
                    Toast.makeText(context, getResources().getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                } else {
                    setupFirebaseRecyclerAdapter();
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
     * Builds the list adapter over querySortedChild. Any earlier adapter stops listening first,
     * because a signed-out user reaches this method again on each onStart, and two live adapters
     * would otherwise both receive updates.
     */
    private void setupFirebaseRecyclerAdapter() {
        if (adapter != null) {
            adapter.stopListening();
        }
        FirebaseRecyclerOptions<CircularModel> options = new FirebaseRecyclerOptions.Builder<CircularModel>()
                .setQuery(querySortedChild, CircularModel.class)
                .build();
        adapter = new FirebaseRecyclerAdapter<CircularModel, CircularViewHolder>(options) {

            @Override
            public CircularViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View bulletinView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_bulletin, parent, false);
                CircularViewHolder holder = new CircularViewHolder(bulletinView);
                return holder;
            }

            @Override
            protected void onBindViewHolder(final CircularViewHolder viewHolder, int position, final CircularModel model) {
                // The database key of the row, compared against notificationKey and used to build
                // the row's image query.
                final String key = getRef(position).getKey();

                if (key.equals(notificationKey)) {
                    // The highlighted row fades in from above over 1500 ms while its background
                    // fades from amber to white over 2000 ms.
                    YoYo.with(Techniques.FadeInDown)
                            .duration(1500)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(viewHolder.linearLayoutContainer);
                    ObjectAnimator anim = ObjectAnimator.ofObject(viewHolder.linearLayoutContainer, "backgroundColor",
                            new ArgbEvaluator(), getResources().getColor(R.color.amber), Color.WHITE);
                    anim.setDuration(2000);
                    anim.start();
                    notificationKey = "";
                }

                MyUtils.logThis("Title : " + model.getTitle());
                viewHolder.textViewPostTitle.setText(model.getTitle());
                viewHolder.textViewDescription.setText(model.getDescription());
                viewHolder.textViewPostDate.setText(model.getDate());
                // Row holders are recycled, so every optional part is hidden first. The steps
                // below show again only what this model has.
                viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                viewHolder.recyclerViewImage.setVisibility(View.GONE);


                viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                // Switches the button label and icon to match the description's expanded or
                // collapsed state.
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

                // first collapse to show less on every reload
                viewHolder.textViewDescription.collapse();

                // Only descriptions longer than 300 characters get the toggle. For example, a
                // description of 301 characters shows the button, and one of exactly 300
                // characters does not.
                if (model.getDescription().length() <= 300) {
                    // short description: no show more button
                    viewHolder.buttonExpandCollapse.setVisibility(View.GONE);

                } else {
                    // long description: show the expand/collapse button
                    viewHolder.buttonExpandCollapse.setVisibility(View.VISIBLE);
                }

                // attachment
                viewHolder.linearLayoutAttachment.removeAllViews();
                // The attachment list is rebuilt from scratch each bind, so views left over from a
                // recycled row are cleared first.
                viewHolder.linearLayoutAttachment.setVisibility(View.GONE);
                Map<String, String> attachments = model.getFiles();
                if (attachments != null && attachments.size() > 0) {
                    viewHolder.linearLayoutAttachment.setVisibility(View.VISIBLE);
                    // Adds one row per attachment map entry. The map key is used only to look up
                    // the URL, and the label comes from the file name MyUtils derives from that
                    // URL.
                    for (Object fmKey : attachments.keySet()) {
                        final String attachmentUrl = attachments.get(fmKey.toString());
                        final Uri attachmentUri = Uri.parse(attachmentUrl);

                        View attachment = inflater.inflate(R.layout.row_attachment, viewHolder.linearLayoutAttachment, false);
                        TextView textView = (TextView) attachment.findViewById(R.id.textViewAttachment);
                        textView.setText(MyUtils.getFileName(context, attachmentUri));
                        ImageView imageView = (ImageView) attachment.findViewById(R.id.imageButtonDownloadAttachment);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // With storage permission, a local URI saved in LocalDB under this
                                // URL is opened if its file still exists. If the URI has no path,
                                // or the file is gone, the attachment is downloaded again, as it
                                // is when nothing is saved. Without permission, the user gets a
                                // toast and a permission request.
                                if (MyUtils.hasStoragePermission(context)) {
                                    if (localDB.getString(attachmentUrl) != null) {
                                        Uri downloadedFileUri = Uri.parse(localDB.getString(attachmentUrl));
                                        if (downloadedFileUri.getPath() == null) {
                                            downloadFile(attachmentUrl);
                                        } else {
                                            File downloadedFile = new File(downloadedFileUri.getPath());
                                            if (downloadedFile.exists()) {
                                                // The MIME type is taken from the remote URL, not
                                                // from the downloaded file.
                                                String mimeType = MyUtils.getMimeType(attachmentUri.toString());
                                                openDownloadedAttachment(context, downloadedFileUri, mimeType);
                                            } else {
                                                downloadFile(attachmentUrl);
                                            }
                                        }
                                    } else {
                                        downloadFile(attachmentUrl);
                                    }
                                } else {
                                    Toast.makeText(context, getResources().getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();
                                    MyUtils.requestStoragePermission(context);
                                }
                            }
                        });
                        viewHolder.linearLayoutAttachment.addView(attachment);
                    }
                }

                // video
                if (model.getVideo() != null) {
                    // Only a video value longer than one character counts as a video id. Anything
                    // shorter hides the thumbnail area.
                    if (model.getVideo().length() > 1) {

                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);
                        viewHolder.youTubeThumbnailView.setTag(model.getVideo());
                        viewHolder.youTubeThumbnailView.initialize(getString(R.string.youtube_developer_key),
                                new YouTubeThumbnailView.OnInitializedListener() {
                                    @Override
                                    public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView,
                                                                        YouTubeThumbnailLoader mYouTubeThumbnailLoader) {

                                        youTubeThumbnailLoader = mYouTubeThumbnailLoader;
                                        // A recycled thumbnail view may already have a loader from
                                        // an earlier row. put returns that loader, and it is
                                        // released when it differs from the new one, so each view
                                        // keeps a single active loader.
                                        YouTubeThumbnailLoader oldLoader = mThumbnailViewToLoaderMap.put(youTubeThumbnailView, youTubeThumbnailLoader);
                                        if (oldLoader != null && oldLoader != youTubeThumbnailLoader) {
                                            oldLoader.release();
                                        }
                                        // Uses the model captured at bind time, so the thumbnail
                                        // shown matches the row the view was bound for when
                                        // initialization finished.
                                        youTubeThumbnailLoader.setVideo(model.getVideo());
                                    }

                                    @Override
                                    public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView,
                                                                        YouTubeInitializationResult youTubeInitializationResult) {
                                    }
                                });

                        viewHolder.ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The video screen gets the video id and title through intent
                                // extras.
                                Intent videoIntent = new Intent(context, ActivityVideo.class);
                                videoIntent.putExtra("videoId", model.getVideo());
                                videoIntent.putExtra("videoTitle", model.getTitle());
                                startActivity(videoIntent);
                            }
                        });

                    } else {
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                }

                //images
                Map<String, String> images = model.getImages();
                if (images == null) {
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                } else {
                    int imageCount = images.size();
                    // The string form of this row's images node goes to the details screen as
                    // "url", alongside the tapped image's own URL.
                    DatabaseReference imageDetailsRef = getRef(position).child("images");
                    imageDetailsRef.keepSynced(true);
                    final String imageDbRef = imageDetailsRef.getRef().toString();

                    String imageUrl = "";
                    // Points at the same images node as imageDetailsRef, ordered by key. It feeds
                    // the nested list used when a row has several images.
                    Query query = refStudyMaterials.child(key).child("images").orderByKey();
                    query.keepSynced(true);

                    // Leaves imageUrl holding the last value in the map's iteration order. It is
                    // used only when the map has exactly one entry, where that entry is the one
                    // read.
                    for (Object mImageKey : images.keySet()) {
                        imageUrl = images.get(mImageKey.toString());
                    }
                    final String finalImageUrl = imageUrl;
                    // Exactly one image is shown in a single image view. Any other count,
                    // including an empty map, goes to the nested horizontal list.
                    if (imageCount == 1) {

                        viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.VISIBLE);
                        viewHolder.imageViewPostSingleImage.setVisibility(View.VISIBLE);
                        MyUtils.loadThumbnailGlide(context, viewHolder.imageViewPostSingleImage, imageUrl);

                        viewHolder.imageViewPostSingleImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent detailsIntent = new Intent(context, ImageDetailsActivity.class);
                                detailsIntent.putExtra("url", imageDbRef);
                                detailsIntent.putExtra("imageUrl", finalImageUrl);
                                startActivity(detailsIntent);
                            }
                        });

                    } else {
                        viewHolder.recyclerViewImage.setVisibility(View.VISIBLE);

                        FirebaseRecyclerOptions<String> optionsImages = new FirebaseRecyclerOptions.Builder<String>()
                                .setQuery(query, String.class)
                                .build();

                        // Nested adapter whose items are image URL strings. Tapping an image opens
                        // the details screen with that image's URL.
                        FirebaseRecyclerAdapter<String, ImageViewHolder> firebaseRecyclerImageAdapter = new FirebaseRecyclerAdapter<String, ImageViewHolder>(optionsImages) {
                            @Override
                            public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                                View imageViewHolderView = LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.row_image, parent, false);
                                ImageViewHolder imageViewHolder = new ImageViewHolder(imageViewHolderView);
                                return imageViewHolder;
                            }

                            @Override
                            protected void onBindViewHolder(final ImageViewHolder imageViewHolder, int position, final String model) {
                                MyUtils.loadThumbnailGlide(context, imageViewHolder.imageViewSingleRecyclerImage, model);
                                imageViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent detailsIntent = new Intent(context, ImageDetailsActivity.class);
                                        detailsIntent.putExtra("url", imageDbRef);
                                        detailsIntent.putExtra("imageUrl", model);
                                        startActivity(detailsIntent);
                                    }
                                });
                            }
                        };

                        // A recycled holder may still carry the previous row's image adapter. It
                        // stops listening and leaves imageAdapters before it is replaced, so the
                        // list only tracks adapters that are still attached.
                        RecyclerView.Adapter<?> previousImageAdapter = viewHolder.recyclerViewImage.getAdapter();
                        if (previousImageAdapter instanceof FirebaseRecyclerAdapter) {
                            ((FirebaseRecyclerAdapter<?, ?>) previousImageAdapter).stopListening();
                            imageAdapters.remove(previousImageAdapter);
                        }
                        viewHolder.recyclerViewImage.setAdapter(firebaseRecyclerImageAdapter);
                        firebaseRecyclerImageAdapter.startListening();
                        // Tracked here so onDestroy can stop it.
                        imageAdapters.add(firebaseRecyclerImageAdapter);
                    }
                }
            }
        };

        recyclerView.setAdapter(adapter);
        // Listening starts after the adapter is attached, so the first data events reach a
        // RecyclerView that is ready to draw them.
        adapter.startListening();

        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

                // scroll to the item opened from a notification
                if (adapter.getRef(positionStart).getKey().equals(notificationKey)) {
                    recyclerView.scrollToPosition(positionStart);
                }
            }
        });
    }

    /**
     * Builds a file name and enqueues the download into the public Downloads folder. For a last
     * path segment of "notes.pdf?v=2", the extension found after the last dot is ".pdf?v=2", and
     * cutting it at "?" leaves ".pdf". A name whose only dot comes first gets no extension. When
     * MyUtils returns no name or an empty one, the name becomes "file " plus the current
     * milliseconds plus that extension.
     */
    private void downloadFile(String attachmentUrl) {

        Uri attachmentUri = Uri.parse(attachmentUrl);
        String attachmentMime = MyUtils.getMimeType(attachmentUri.toString());
        String newFileName;
        String file = new File(attachmentUrl).getName();
        int end1 = file.lastIndexOf(".");
        String extension = "";
        if (end1 > 0) {
            extension = file.substring(end1);
        }
        if (extension.contains("?")) {
            extension = extension.substring(0, extension.indexOf("?"));
        }
        int start = file.lastIndexOf("%2F");
        newFileName = MyUtils.getFileName(context, attachmentUri);
        if (newFileName == null) {
            newFileName = "file " + System.currentTimeMillis() + extension;
        } else if (newFileName.length() < 1) {
            newFileName = "file " + System.currentTimeMillis() + extension;
        }

        // The completion receiver is registered on the first download only, and stays registered
        // until onDestroy.
        if (!attachmentReceiverRegistered) {
            context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            attachmentReceiverRegistered = true;
        }
        DownloadManager.Request request = null;
        request = new DownloadManager.Request(Uri.parse(attachmentUrl));

        request.setDescription(context.getResources().getString(R.string.downloading));
        request.setTitle(newFileName);
        request.allowScanningByMediaScanner();
        request.setMimeType(attachmentMime);
        // The system notification stays visible while downloading and after the download
        // completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, newFileName);

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = manager.enqueue(request);
        // Recorded right after enqueue, so the completion broadcast can find which attachment this
        // id belongs to.
        downloadIdUrlMap.put(downloadId, attachmentUrl);
        Toast.makeText(context, context.getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();
    }

    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A broadcast without an id gives 0. The database query then finds no row, and
                // nothing is opened.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    /**
     * Looks up one download by id. The local URI is saved in LocalDB under the attachment URL
     * before the status is checked, and the file is opened only when the status is successful and
     * the URI is not null. The cursor is closed whether or not a row was found.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            // remember the local file for this attachment url
            String url = downloadIdUrlMap.get(downloadId);
            if (url != null) {
                // The URL must be longer than one character before it is used as a LocalDB key.
                if (url.length() > 1) {
                    localDB.setString(url, downloadLocalUri);
                }
            }

            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        cursor.close();
    }

    /**
     * Opens a local file in whatever app handles its MIME type. A null URI does nothing, and a
     * missing handler shows a toast.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(context, getPackageName() + ".provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // Grants the receiving app read access to the content URI for this intent only.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "unable to open file", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Creates the listener that decides which flow loads the materials; it is attached in onStart
     * and removed in onStop. Signed out, it sets the default center from resources and the student
     * to "open", then loads on every callback. Signed in, it loads only the first time.
     */
    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();

        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                //signed out, visitor/unregistered flow
                if (firebaseAuth.getCurrentUser() == null) {
                    localDB.setDefaultStudentCenter(getString(R.string.center_code));
                    localDB.setDefaultStudent("open");
                    readStudyMaterials();

                }
                // signed in, known user flow
                else {
                    // The current user is read from the shared FirebaseAuth instance, and loading
                    // happens only when that user is not null.
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        if (!authFlag) {
                            authFlag = true;
                            readStudyMaterials();
                        }
                    }
                }
            }
        };
    }

    /**
     * Wires the toolbar as the action bar and links it to the drawer toggle. syncState makes the
     * toggle icon match the drawer's current state.
     */
    private void setupNavigationDrawer() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.study_materials));
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle =
                new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Navigation for a menu item is handled by MyUtils. Returning true marks the item as selected,
     * and the drawer is closed either way.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
        MyUtils.navigateStudent(item.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses Glide image loads while the screen is hidden. onResume starts them again.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    /**
     * Releases every loader in the thumbnail map and the most recent loader, stops the list
     * adapter and each tracked image adapter, and unregisters the download receiver if it was
     * registered. All of this runs before super.onDestroy.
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
        // FirebaseAuth calls a newly added listener with the current state, so every onStart runs
        // the auth callback again. That is why authFlag is needed for the signed-in flow.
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
        // Back first closes an open drawer, and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
