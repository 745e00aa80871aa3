/*
 * Shows the current center's circular announcements from the Firebase Realtime Database as a
 * newest-first list, where each row has text, attachments, an optional YouTube thumbnail and
 * images, and lets users with write rights delete posts or open the add screen. onCreate runs
 * init, then the drawer setup, then readCircular, which does a one-time read that dismisses the
 * progress dialog and then builds the live adapter. The auth listener it builds is registered in
 * onStart and starts readUser once, and the user's authorization from that read controls the
 * delete icons, the drawer and the add menu item. Attachments download through DownloadManager; a
 * receiver registered on the first download stores each file's local URI in LocalDB under its
 * remote URL, so later taps open the saved file instead. onDestroy releases the thumbnail loaders,
 * stops every adapter, unregisters the receiver and removes the user listener.
 */
package com.rallenix.edu.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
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
import com.rallenix.edu.holder.CircularViewHolder;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.CircularModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.github.hujiaweibujidao.wava.Techniques;
import com.github.hujiaweibujidao.wava.YoYo;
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
 * Implements the navigation view's item listener so drawer selections reach
 * onNavigationItemSelected.
 */
public class StudentCircularActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private Toolbar toolbar;
    /**
     * Null until onCreateOptionsMenu runs; readUser uses it to hide the add item when the menu
     * already exists by the time authorization arrives.
     */
    private Menu optionsMenu;
    private ProgressDialog progressDialog;
    private LocalDB localDB;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private DrawerLayout drawer;
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseUser firebaseUser;
    private DatabaseReference refCircular;
    private Menu navMenu;

    /**
     * Stays null until readUser finds an authorization entry for the current center, and row
     * binding checks for null, so rows bound earlier show no delete icon.
     */
    AuthorizationModel authorization;

    /**
     * Makes sure readUser runs at most once, because the auth listener fires again on every
     * onStart.
     */
    private Boolean authFlag = false;

    private LayoutInflater inflater;
    private Context context;
    private RecyclerView recyclerView;
    private Query querySortedChild;
    private FirebaseRecyclerAdapter adapter;
    /**
     * Maps each thumbnail view to its current loader. Recycled views reuse their entry, so the map
     * holds one loader per view holder.
     */
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    // Every started row image adapter, so that onDestroy can stop them all.
    private final List<FirebaseRecyclerAdapter> imageAdapters = new ArrayList<>();
    /**
     * Key of the post to highlight, read from LocalDB in init. After one row has been highlighted
     * it is set to "" so rebinding never plays the animation again.
     */
    private String notificationKey;

    private YouTubeThumbnailLoader youTubeThumbnailLoader;

    /**
     * Links a DownloadManager enqueue id to the remote URL it fetched, so the completion receiver
     * can record where that URL was saved. Entries are never removed.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();
    /**
     * Set on the first download so the receiver is registered only once and unregistered in
     * onDestroy only if it was registered.
     */
    private boolean attachmentReceiverRegistered = false;
    private DatabaseReference refUser;
    private ValueEventListener userListener;
    /**
     * Remembers that the add item must be hidden, for the case where the options menu is created
     * after readUser has decided.
     */
    private boolean hideAdd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circular);

        // init must run first: it sets context, localDB, the toolbar and the progress dialog,
        // which the drawer setup, readCircular and the listeners all use.
        init();

        setupNavigationDrawer();

        readCircular();

        // Only builds the listener. onStart, which runs after onCreate, registers it with
        // FirebaseAuth.
        setupAuthStateListener();

        MyUtils.internetStateListener(context);
    }

    private void readCircular() {
        // Points at center/<current center>/announcements/circular. The center comes from LocalDB,
        // so it must be stored before this screen opens.
        refCircular = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getCenter())
                .child("announcements")
                .child("circular");
        // keepSynced keeps this node in the local cache, so reads made offline still return the
        // last data.
        refCircular.keepSynced(true);

        // Sorts the posts by their date child in ascending order. The reversed layout manager set
        // in init then draws the last one, the newest, at the top.
        querySortedChild = refCircular.orderByChild("date");
        querySortedChild.keepSynced(true);
        // A one-time read used only to dismiss the dialog and report an empty list. The adapter
        // made afterwards attaches its own live listener.
        querySortedChild.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // readUser also dismisses this dialog; whichever finishes first hides it, and the
                // second dismiss has no effect.
                progressDialog.dismiss();

                // An empty result only shows a toast. The adapter is still built, so posts added
                // later appear live.
                if (!dataSnapshot.hasChildren()) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                }

                //adapter
                setupFirebaseRecyclerAdapter();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void init() {
        //toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = this;
        localDB = new LocalDB(this);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Marks circular data as seen in LocalDB when this screen opens.
        localDB.setNewDataSeen("circular");

        mThumbnailViewToLoaderMap = new HashMap<>();

        // The key is read and then removed, so the highlight applies only to the launch that
        // delivered it.
        notificationKey = localDB.getString("circular");
        localDB.removeString("circular");

        //progress dialog
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        // The dialog can be closed with back but not by touching outside it.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        drawer = findViewById(R.id.drawer_layout);

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Reverse layout places the last adapter item at the top, and stack-from-end anchors the
        // list there, so the newest post shows first.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Used to inflate the attachment rows inside onBindViewHolder.
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // When signed out, opens OutActivity with CLEAR_TOP and finishes, so this screen
                // cannot be returned to without a user.
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.logThis("user not logged in");
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    //user has logged in, show logged in UI
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

                    // authFlag blocks later sign-in callbacks from adding a second user listener.
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        //user is signed in
                        readUser();
                    }
                }
            }
        };
    }

    private void setupFirebaseRecyclerAdapter() {
        //adapter
        FirebaseRecyclerOptions<CircularModel> options =
                new FirebaseRecyclerOptions.Builder<CircularModel>()
                        .setQuery(querySortedChild, CircularModel.class)
                        .build();

        adapter = new FirebaseRecyclerAdapter<CircularModel, CircularViewHolder>(options) {
            @NonNull
            @Override
            public CircularViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_bulletin, parent, false);
                return new CircularViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull final CircularViewHolder viewHolder, int position,
                                            @NonNull final CircularModel model) {

                // The post key is used three ways: to match the notification highlight, as the
                // path to delete, and to query the post's images.
                final String postKey = getRef(position).getKey();

                // For the highlighted post, fades the row in over 1.5 s and fades its background
                // from amber to white over 2 s.
                if (postKey.equals(notificationKey)) {
                    Techniques animation = Techniques.FadeInDown;
                    YoYo.with(animation)
                            .duration(1500)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(viewHolder.linearLayoutContainer);

                    ObjectAnimator anim = ObjectAnimator.ofObject
                            (viewHolder.linearLayoutContainer, "backgroundColor", new ArgbEvaluator(),
                                    getResources().getColor(R.color.amber),
                                    Color.WHITE);
                    anim.setDuration(2000);
                    anim.start();

                    notificationKey = "";
                }

                viewHolder.textViewPostTitle.setText(model.getTitle());

                viewHolder.textViewDescription.setText(model.getDescription());
                viewHolder.textViewPostDate.setText(model.getDate());

                // View holders are recycled, so every media view is hidden first and only the
                // parts this post has are shown again below.
                viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                viewHolder.recyclerViewImage.setVisibility(View.GONE);

                viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                // Swaps the button label and icon between show less and show more whenever the
                // text expands or collapses.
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

                // Collapsed on each bind so a recycled row never starts expanded from an earlier
                // post.
                viewHolder.textViewDescription.collapse();

                // The button appears only for descriptions longer than 200 characters: a
                // 250-character text shows it and a 200-character text does not.
                if (model.getDescription().length() <= 200) {
                    viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                } else {
                    viewHolder.buttonExpandCollapse.setVisibility(View.VISIBLE);
                }

                // The delete icon is shown only when the center authorization has the circular
                // write flag.
                if (authorization != null && authorization.isW_circular()) {
                    viewHolder.imageViewDelete.setVisibility(View.VISIBLE);
                    viewHolder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder dialog;
                            dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
                            dialog.setTitle("Confirm delete!");
                            dialog.setMessage("Are you sure you want to delete ?");
                            dialog.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Closes the confirm dialog before the delete starts.
                                    arg0.cancel();

                                    // The progress dialog is shown only when
                                    // MyUtils.handleOfflineTask returns true; the success listener
                                    // dismisses it.
                                    if (MyUtils.handleOfflineTask(context, "Deleted Offline", null)) {
                                        progressDialog.show();
                                    }

                                    // Removing the post node makes the live adapter drop the row.
                                    // The success handler reads firebaseUser, which the auth
                                    // listener sets.
                                    refCircular
                                            .child(postKey)
                                            .removeValue()
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    progressDialog.dismiss();
                                                    MyUtils.logAction(context,
                                                            "delete",
                                                            firebaseUser.getUid(),
                                                            postKey,
                                                            "student circular deleted - " +
                                                                    model.getTitle(),
                                                            "student circular");

                                                    MyUtils.notifyTask(context, "Action complete", "Student circular deleted successfully",
                                                            new GetUserCallback() {
                                                                @Override
                                                                public void done() {
                                                                }
                                                            });
                                                }
                                            });
                                }
                            });
                            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.cancel();
                                }
                            });
                            dialog.show();
                        }
                    });
                }

                // Clears attachment rows left from the post this recycled holder showed before, so
                // they do not pile up.
                viewHolder.linearLayoutAttachment.removeAllViews();
                viewHolder.linearLayoutAttachment.setVisibility(View.GONE);
                Map<String, String> mapFiles = model.getFiles();

                if (mapFiles != null && mapFiles.size() > 0) {
                    viewHolder.linearLayoutAttachment.setVisibility(View.VISIBLE);
                    // Adds one attachment row per entry in the files map. The map key is only used
                    // to look up the URL.
                    for (Object object : mapFiles.keySet()) {
                        String key = object.toString();
                        final String attachmentUrl = mapFiles.get(key);

                        final Uri attachmentUri = Uri.parse(attachmentUrl);

                        View viewAttachment = inflater.inflate(R.layout.row_attachment, viewHolder.linearLayoutAttachment, false);

                        TextView textViewAttachmentName = viewAttachment.findViewById(R.id.textViewAttachment);
                        textViewAttachmentName.setText(MyUtils.getFileName(context, attachmentUri));

                        ImageView imageButtonDownloadAttachment = viewAttachment.findViewById(R.id.imageButtonDownloadAttachment);
                        imageButtonDownloadAttachment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                //if permission is not given
                                if (!MyUtils.hasStoragePermission(context)) {

                                    Toast.makeText(context, getResources()
                                            .getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();

                                    MyUtils.requestStoragePermission(context);

                                    return;
                                }

                                //get attachment uri
                                String attachmentUriString = localDB.getString(attachmentUrl);

                                if (attachmentUriString != null) {
                                    Uri uri = Uri.parse(attachmentUriString);

                                    if (uri.getPath() == null) {
                                        downloadFile(attachmentUrl);
                                    } else {
                                        //if corresponding file exists open it
                                        File uriFile = new File(uri.getPath());
                                        if (uriFile.exists()) {
                                            String attachmentMimeType = MyUtils.getMimeType(attachmentUri.toString());
                                            openDownloadedAttachment(context, uri, attachmentMimeType);
                                        } else {
                                            //here uriFile.exists() returns false so run downloadFile(attachmentUrl)
                                            downloadFile(attachmentUrl);
                                        }
                                    }
                                } else {
                                    //attachmentUriString is null which means no file with id = attachmentUrl
                                    //is downloaded so run downloadFile(attachmentUrl)
                                    downloadFile(attachmentUrl);
                                }

                            }
                        });

                        viewHolder.linearLayoutAttachment.addView(viewAttachment);
                    }
                }


                // A video id must be longer than one character to show the thumbnail; null or
                // shorter ids keep the container hidden.
                if (model.getVideo() != null) {
                    if (model.getVideo().length() > 1) {
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);

                        viewHolder.youTubeThumbnailView.setTag(model.getVideo());
                        // Initialization is asynchronous. Its callback may come after the holder
                        // has been rebound to another post.
                        viewHolder.youTubeThumbnailView.initialize(getString(R.string.youtube_developer_key), new YouTubeThumbnailView.OnInitializedListener() {
                            @Override
                            public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {
                                // Each view's current loader is kept in the map so onDestroy can
                                // release it; a replaced one is released here. The field holds only
                                // the most recent loader.
                                StudentCircularActivity.this.youTubeThumbnailLoader = youTubeThumbnailLoader;
                                // put returns the loader this view held before. Releasing it when
                                // it differs leaves at most one live loader per view.
                                YouTubeThumbnailLoader oldLoader = mThumbnailViewToLoaderMap.put(youTubeThumbnailView, StudentCircularActivity.this.youTubeThumbnailLoader);
                                if (oldLoader != null && oldLoader != StudentCircularActivity.this.youTubeThumbnailLoader) {
                                    oldLoader.release();
                                }
                                StudentCircularActivity.this.youTubeThumbnailLoader.setVideo(model.getVideo());
                            }

                            @Override
                            public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {

                            }
                        });

                        // Play opens ActivityVideo with the video id and the post title.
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
                } else {
                    viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                }

                Map<String, String> images = model.getImages();

                // Posts without an images map end the binding here; the image recycler was already
                // hidden above.
                if (images == null) {
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                    return;
                }

                // A non-null but empty map has size 0, so it takes the multi-image branch, whose
                // query then gives no rows.
                int size = images.size();

                // The string form of the images node reference is passed to ImageDetailsActivity
                // as "url" together with the tapped image URL.
                final DatabaseReference reference = getRef(position).child("images");
                reference.keepSynced(true);
                final String imageDbRef = reference.getRef().toString();

                // Builds the same images node as a key-ordered query; only the multi-image adapter
                // uses it.
                Query query = refCircular.child(postKey).child("images").orderByKey();
                query.keepSynced(true);

                // Keeps the value of the last key in map iteration order. This only matters when
                // the map has one entry, which is then the sole image URL.
                String finalKeysValue = "";
                for (Object object : images.keySet()) {
                    String key = object.toString();
                    finalKeysValue = images.get(key);
                }

                // A single image is loaded into the plain ImageView by Glide; more than one uses a
                // nested live adapter.
                if (size == 1) {
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.VISIBLE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.VISIBLE);

                    MyUtils.loadThumbnailGlide(context, viewHolder.imageViewPostSingleImage, finalKeysValue);

                    final String finalKeysValue1 = finalKeysValue;
                    viewHolder.imageViewPostSingleImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, ImageDetailsActivity.class);
                            intent.putExtra("url", imageDbRef);
                            intent.putExtra("imageUrl", finalKeysValue1);
                            startActivity(intent);
                        }
                    });

                } else {
                    viewHolder.recyclerViewImage.setVisibility(View.VISIBLE);

                    //adapter
                    FirebaseRecyclerOptions<String> optionsImage
                            = new FirebaseRecyclerOptions.Builder<String>()
                            .setQuery(query, String.class)
                            .build();

                    FirebaseRecyclerAdapter<String, ImageViewHolder> adapterImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(optionsImage) {
                        @NonNull
                        @Override
                        public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                            View view = LayoutInflater.from(parent.getContext())
                                    .inflate(R.layout.row_image, parent, false);
                            return new ImageViewHolder(view);
                        }

                        @Override
                        protected void onBindViewHolder(@NonNull final ImageViewHolder imageViewHolder, int position,
                                                        @NonNull final String model) {

                            MyUtils.loadThumbnailGlide(context,imageViewHolder.imageViewSingleRecyclerImage, model);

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
                    // A recycled holder may still carry an image adapter from an earlier post; it
                    // is stopped and dropped from the tracking list before the new one takes its
                    // place.
                    RecyclerView.Adapter<?> previousImageAdapter = viewHolder.recyclerViewImage.getAdapter();
                    if (previousImageAdapter instanceof FirebaseRecyclerAdapter) {
                        ((FirebaseRecyclerAdapter<?, ?>) previousImageAdapter).stopListening();
                        imageAdapters.remove(previousImageAdapter);
                    }
                    viewHolder.recyclerViewImage.setAdapter(adapterImage);
                    adapterImage.startListening();
                    // Tracked so that onDestroy can stop each adapter still listening.
                    imageAdapters.add(adapterImage);

                }
            }
        };

        recyclerView.setAdapter(adapter);
        // The main adapter keeps listening until onDestroy, not only while the activity is in the
        // foreground.
        adapter.startListening();
    }

    private void readUser() {
        // Reads user/<uid> for the signed-in user; firebaseUser must already be set, which the
        // auth listener does before calling this.
        refUser = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("user")
                .child(firebaseUser.getUid());

        refUser.keepSynced(true);

        // A persistent listener, so any later change to the user's authorization updates the
        // drawer, the rows and the add item while the screen is open.
        userListener = refUser.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapUser) {

                // If the user has no entry for this center, authorization keeps its earlier value
                // and hideAdd stays as it was.
                if (snapUser.child("authorization").child(localDB.getCenter()).exists()) {

                    authorization = snapUser.child("authorization").child(localDB.getCenter())
                            .getValue(AuthorizationModel.class);

                    MyUtils.renderDrawerUI(navMenu, authorization);
                    // Rows bound before the authorization arrived show their delete icons now.
                    if (adapter != null) {
                        // Rebinds the visible rows so the delete icon follows the new
                        // authorization.
                        adapter.notifyDataSetChanged();
                    }

                    // Without write rights the add item is hidden now if the menu exists, and
                    // hideAdd covers a menu created later. Nothing in this class sets it back to
                    // false.
                    if (!authorization.isW_circular()) {
                        hideAdd = true;
                        if (optionsMenu != null) {
                            optionsMenu.findItem(R.id.action_add).setVisible(false);
                        }
                    }
                }
                // Dismissed on each data change, whether or not an authorization entry exists.
                progressDialog.dismiss();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void setupNavigationDrawer() {
        /*navigation drawer*/
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle links the drawer to the toolbar's home button; syncState sets the icon to
        // match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // Saved so readUser can pass the drawer menu to MyUtils.renderDrawerUI.
        navMenu = navigationView.getMenu();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Navigation is handled by MyUtils.navigate. Returning true shows the item as selected.
        MyUtils.navigate(item.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Saved for readUser; if authorization already said to hide the add item, it is hidden
        // right after inflating.
        optionsMenu = menu;

        // Inflate the main_menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add, menu);
        if (hideAdd) {
            menu.findItem(R.id.action_add).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_add) {
            // Opens StudentCircularAddActivity. The item is hidden for users without the circular
            // write flag.
            Intent intent = new Intent(context, StudentCircularAddActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * This broadcast receiver will be called when the file download completes
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                //get the id of the completed download
                long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                openDownloadedAttachment(context, referenceId);
            }
        }
    };

    private void downloadFile(String attachmentUrl) {

        //get uri from url
        Uri uri = Uri.parse(attachmentUrl);

        //determine extension
        String attachmentMimeType = MyUtils.getMimeType(uri.toString());
        // The extension is the last dot part of the URL's final path segment, with any query
        // string cut off: "report.pdf?alt=media" gives ".pdf". A name with no dot, or only a
        // leading one, gives "". It is used only in the fallback name.
        String urlString = new File(attachmentUrl).getName();
        int startOfExtension = urlString.lastIndexOf(".");
        String extension = "";
        if (startOfExtension > 0) {
            extension = urlString.substring(startOfExtension);
        }

        if (extension.contains("?")) {
            extension = extension.substring(0, extension.indexOf("?"));
        }

        int startOfOriginalName = urlString.lastIndexOf("%2F");
        String originalName = "";
        originalName = MyUtils.getFileName(context, uri);

        // Falls back to "file <current millis><extension>" when MyUtils.getFileName returns null
        // or an empty name.
        if (originalName == null) {
            originalName = "file " + System.currentTimeMillis() + extension;
        } else {
            if (originalName.length() < 1) {
                originalName = "file " + System.currentTimeMillis() + extension;
            }
        }

        //register BroadcastReceiver for download completion
        if (!attachmentReceiverRegistered) {
            // Registered on this activity's context; onDestroy unregisters it only when the flag
            // shows it was registered.
            context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            attachmentReceiverRegistered = true;
        }

        //create the download request
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(attachmentUrl));

        //change the downloading notification text
        request.setDescription(getResources().getString(R.string.downloading));
        // The download notification shows the file name and stays visible after the download
        // completes.
        request.setTitle(originalName);
        request.allowScanningByMediaScanner();
        request.setMimeType(attachmentMimeType);

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        //noinspection ConstantConditions
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, originalName);

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long enqueueId = manager.enqueue(request);

        // Stores the id so the completion handler can find which remote URL this download was for.
        downloadIdUrlMap.put(enqueueId, attachmentUrl);

        //notify user that the downloading has started
        Toast.makeText(context, getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();

    }

    //handle a completed download
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

            //store local uri for accessing the file in future
            String attachmentIommUrl = downloadIdUrlMap.get(downloadId);
            // Stores the local URI under the remote URL even before checking the status, so the
            // tap handler can later check whether the file exists.
            if (attachmentIommUrl != null) {
                if (attachmentIommUrl.length() > 1) {
                    localDB.setString(attachmentIommUrl, downloadLocalUri);
                }
            }

            //get mime type of downloaded file
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));

            // Opens the file only for a successful download that has a local URI, using the media
            // type DownloadManager reports.
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
    }

    //open downloaded file using file view intent
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            // Get Content Uri.
            if ("file".equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                final File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(context, getPackageName() + ".provider", file);
            }

            Intent openChooserActivity = new Intent(Intent.ACTION_VIEW);
            openChooserActivity.setDataAndType(attachmentUri, attachmentMimeType);
            // setFlags replaces all intent flags with only the read grant the viewer needs for the
            // content URI.
            openChooserActivity.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openChooserActivity);
            } catch (ActivityNotFoundException e) {
                // When no installed app can open this MIME type, the user gets a toast instead of
                // a crash.
                Toast.makeText(context, "unable to open file", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // FirebaseAuth calls the listener right after it is registered, so every onStart checks
        // the sign-in state again.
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
    protected void onPause() {
        super.onPause();
        // Glide requests pause while the screen is not in the foreground and resume in onResume.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Clear Glide's memory cache
        Glide.get(this).clearMemory();

        // Releases the thumbnail loader still mapped to each view.
        for (YouTubeThumbnailLoader loader : mThumbnailViewToLoaderMap.values()) {
            loader.release();
        }

        if (youTubeThumbnailLoader != null) {
            youTubeThumbnailLoader.release();
        }

        // The main adapter is stopped only here, matching the startListening in
        // setupFirebaseRecyclerAdapter.
        if (adapter != null) adapter.stopListening();

        if (attachmentReceiverRegistered) {
            context.unregisterReceiver(attachmentDownloadCompleteReceive);
            attachmentReceiverRegistered = false;
        }
        // Removes the user listener that readUser added; it is null when readUser never ran.
        if (userListener != null) {
            refUser.removeEventListener(userListener);
        }
        // Stops each nested image adapter still tracked, so none keeps listening after the
        // activity is gone.
        for (FirebaseRecyclerAdapter imageAdapter : imageAdapters) {
            imageAdapter.stopListening();
        }
        super.onDestroy();
    }
}
