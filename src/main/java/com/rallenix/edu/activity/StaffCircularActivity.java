/*
 * Lists the staff circulars stored under the center held in LocalDB, using the Firebase Realtime
 * Database, and lets users open a circular's attachments, images and video. Users whose
 * authorization allows it can also delete or add circulars. onCreate builds the views and reads
 * the list once to end the loading dialog, then binds a live FirebaseRecyclerAdapter whose rows
 * show text, attachments, a video thumbnail and either one image or a nested image list. An auth
 * listener, registered in onStart, sends signed-out users away and loads the user's authorization,
 * which later turns on delete icons and can hide the add action. Attachment downloads go through
 * DownloadManager, and a broadcast receiver records and opens each finished file; onDestroy
 * releases the listeners, loaders and receiver set up along the way.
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

public class StaffCircularActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set in init and again in setupNavigationDrawer; used to close the drawer after navigation
     * and on back.
     */
    private DrawerLayout drawer;
    private Toolbar toolbar;
    private Context context;
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Held from onCreateOptionsMenu so readUser can hide the add action if the authorization
     * arrives after the menu is built.
     */
    private Menu optionsMenu;
    /**
     * Holds the date-ordered circular list query that feeds the main adapter; onBindViewHolder
     * declares a local of the same name for each post's images.
     */
    private Query querySortedChild;
    private FirebaseUser firebaseUser;
    private FirebaseAuth firebaseAuth;
    private RecyclerView recyclerView;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Last loader handed out by a thumbnail initialization; each loader is also kept in
     * mThumbnailViewToLoaderMap.
     */
    private YouTubeThumbnailLoader youTubeThumbnailLoader;
    /**
     * Main list adapter, null until readCircular's first read succeeds; readUser checks for null
     * before refreshing it.
     */
    private FirebaseRecyclerAdapter adapter;
    private Menu navMenu;
    /**
     * Null until readUser finds an authorization entry for the current center; while null, rows
     * show no delete icon.
     */
    AuthorizationModel authorization;
    /**
     * Key of the circular a notification pointed to; the matching row sets it to "" after
     * highlighting it, so rebinding that row does not replay the animation.
     */
    private String notificationKey;
    /**
     * Maps each YouTube thumbnail view to its current loader, so a reused view's earlier loader
     * can be released and onDestroy can release the rest.
     */
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    // Every started row image adapter, so that onDestroy can stop them all.
    private final List<FirebaseRecyclerAdapter> imageAdapters = new ArrayList<>();
    private LocalDB localDB;
    private ProgressDialog progressDialog;
    /**
     * Becomes true on the first signed-in auth callback so readUser attaches its value listener
     * only once per activity.
     */
    private Boolean authFlag = false;
    private LayoutInflater inflater;
    /**
     * Node of the center's circulars; both the list query and deletes are built from it.
     */
    private DatabaseReference refCircular;
    private DatabaseReference refUser;
    /**
     * Kept with refUser so onDestroy can detach the persistent user listener.
     */
    private ValueEventListener userListener;
    /**
     * Set when the authorization lacks write access to staff circulars; onCreateOptionsMenu reads
     * it in case the menu is built after readUser has run.
     */
    private boolean hideAdd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_circular);
        // Order matters: init creates the progress dialog and localDB that readCircular uses, and
        // setupNavigationDrawer sets navMenu before readUser can render it. The auth listener is
        // only created here; onStart registers it.
        init();
        setupNavigationDrawer();
        readCircular();
        setupAuthStateListener();
        MyUtils.internetStateListener(context);
    }

    private void readCircular(){

        // The path is center/<center from LocalDB>/staff/circular; keepSynced keeps this subtree
        // cached and synced even while no listener is attached.
        refCircular = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("staff").child("circular");
        refCircular.keepSynced(true);

        // orderByChild("date") sorts circulars by their date value in ascending order; with the
        // reversed layout set in init, the last one is drawn at the top.
        querySortedChild =  refCircular.orderByChild("date");
        querySortedChild.keepSynced(true);

        // This single read only decides when to dismiss the loading dialog and whether to toast
        // that the list is empty. The adapter is built afterwards even for an empty list, so
        // circulars added later appear live. On cancellation no adapter is built.
        querySortedChild.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                progressDialog.dismiss();
                if (!dataSnapshot.hasChildren()) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                }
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
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = this;
        localDB = new LocalDB(context);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        localDB.setNewDataSeen("circular");
        mThumbnailViewToLoaderMap = new HashMap<>();
        // The key is read and then removed at once, so only this opening of the screen highlights
        // that row.
        notificationKey = localDB.getString("circular");
        localDB.removeString("circular");
        // Shown before any data loads and dismissed by readCircular's read, by readUser's updates
        // or by a delete success; back can cancel it, a touch outside cannot.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        drawer = findViewById(R.id.drawer_layout);
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setStackFromEnd(true);
        // With reverse layout the date-ordered list is drawn last item first, so the highest date
        // value sits at the top.
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // Signed out: open OutActivity with CLEAR_TOP and finish this screen.
                if (firebaseAuth.getCurrentUser() == null) { // not logged in
                    MyUtils.logThis("user not logged in");
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else { // logged in
                    // authFlag keeps readUser from attaching a second listener when this callback
                    // fires again, for example each time onStart registers the listener anew.
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        readUser();
                    }
                }
            }
        };
    }

    private void setupFirebaseRecyclerAdapter() {

        // Uses the same date-ordered query as the first read, so rows follow live additions and
        // removals.
        FirebaseRecyclerOptions<CircularModel> options = new FirebaseRecyclerOptions.Builder<CircularModel>()
                .setQuery(querySortedChild, CircularModel.class).build();

        adapter = new FirebaseRecyclerAdapter<CircularModel, CircularViewHolder>(options) {

            @Override
            public CircularViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bulletin, parent, false);
                return new CircularViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(final CircularViewHolder viewHolder, int position, final CircularModel model) {

                // The post key is the circular's child key under refCircular; it drives the
                // highlight match, the delete and the images query.
                final String postKey = getRef(position).getKey();


                // A row opened from a notification fades in and fades its background from amber to
                // white, once.
                if( postKey.equals(notificationKey)){
                    // animate the entry
                    YoYo.with(Techniques.FadeInDown).duration(1500).interpolate(new AccelerateDecelerateInterpolator()).playOn(viewHolder.linearLayoutContainer);

                    // animate the background color
                    ObjectAnimator colorAnimation = ObjectAnimator.ofObject(viewHolder.linearLayoutContainer, "backgroundColor", new ArgbEvaluator(), getResources().getColor(R.color.amber), Color.WHITE);
                    colorAnimation.setDuration(2000);
                    colorAnimation.start();

                    // reset the notification
                    notificationKey = "";

                }
                viewHolder.textViewPostTitle.setText(model.getTitle());
                viewHolder.textViewDescription.setText(model.getDescription());
                viewHolder.textViewPostDate.setText(model.getDate());

                // Hidden first so a reused holder never shows the video or image parts of the post
                // it showed before; later steps turn on only what this post has.
                viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);

                viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                viewHolder.recyclerViewImage.setVisibility(View.GONE);

                viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                // The listener swaps the button's label and icon between show less and show more;
                // the description is collapsed on every bind so a reused row does not stay
                // expanded.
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
                viewHolder.textViewDescription.collapse();
                MyUtils.logThis("getDescription length="+model.getDescription().length());
                // Descriptions of 200 characters or fewer get no toggle button: 150 characters
                // hides it, 250 shows it. Only the first 200 characters are logged.
                if( model.getDescription().length() <= 200){
                    // hide buttonExpandCollapse
                    viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                    MyUtils.logThis("hide buttonExpandCollapse <=200 ");
                }else{
                    // show buttonExpandCollapse
                    viewHolder.buttonExpandCollapse.setVisibility(View.VISIBLE);
                    int max = 200;
                    if( model.getDescription().length() < 200){
                        max = model.getDescription().length();
                    }

                    MyUtils.logThis("show buttonExpandCollapse words->"+model.getDescription().substring(0,max));

                }

                // setup for delete
                if(authorization != null && authorization.isW_staff_circular()){
                    // Shown only once readUser has loaded an authorization with write access to
                    // staff circulars; readUser's notifyDataSetChanged rebinds the rows when it
                    // arrives.
                    viewHolder.imageViewDelete.setVisibility(View.VISIBLE);
                    viewHolder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                    new ContextThemeWrapper(context,
                                            R.style.DialogWhite));
                            // set title
                            alertDialogBuilder.setTitle("Confirm delete!");

                            // set dialog message
                            alertDialogBuilder
                                    .setMessage("Are you sure you want to delete ?")
                                    .setPositiveButton("Confirm",new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog,final int id) {
                                            dialog.cancel();
                                            // delete the post

                                            if( MyUtils.handleOfflineTask(context,"Deleted Offline",null)){
                                                progressDialog.show();
                                            }
                                            // The progress dialog is shown only when
                                            // MyUtils.handleOfflineTask returns true, while
                                            // removeValue is issued in any case. The row leaves
                                            // the list through the live query, not through this
                                            // code.
                                            refCircular.child(postKey).removeValue()
                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void aVoid) {
                                                            // On server success, dismiss the dialog, log the
                                                            // action with the user's uid and the post key, then
                                                            // show a completion notice whose callback does
                                                            // nothing.
                                                            progressDialog.dismiss();
                                                            // log the event
                                                            MyUtils.logAction(
                                                                    context,
                                                                    "delete",
                                                                    firebaseUser.getUid(),
                                                                    postKey,
                                                                    "staff circular deleted - " + model.getTitle(),
                                                                    "staff circular");

                                                            // show success message
                                                            MyUtils.notifyTask(context,
                                                                    "Action complete",
                                                                    "Staff circular deleted successfully",
                                                                    new GetUserCallback() {
                                                                        @Override
                                                                        public void done() {
                                                                        }
                                                                    });
                                                        }
                                                    });

                                        }
                                    })
                                    .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog,final int id) {
                                            dialog.cancel();
                                        }
                                    });
                            // show it
                            alertDialogBuilder.show();
                        }
                    });
                }

                // list attachments

                // clear any previously added attachments
                viewHolder.linearLayoutAttachment.removeAllViews();
                // Attachment rows are rebuilt from scratch on each bind; the container stays
                // hidden when getFiles is null or empty.
                viewHolder.linearLayoutAttachment.setVisibility(View.GONE);

                Map<String,String> attachments = model.getFiles();
                if(attachments != null && attachments.size() > 0){
                    viewHolder.linearLayoutAttachment.setVisibility(View.VISIBLE);
                    for( Object key: attachments.keySet()){
                        // Each map value is an attachment URL; keys only serve for iteration. The
                        // displayed name comes from MyUtils.getFileName on that URL.
                        String url = attachments.get(key.toString());
                        final Uri uri = Uri.parse(url);
                        View attachmentView = inflater.inflate(R.layout.row_attachment, viewHolder.linearLayoutAttachment,false);
                        TextView textViewAttachmentName=  (TextView)attachmentView.findViewById(R.id.textViewAttachment);
                        textViewAttachmentName.setText(MyUtils.getFileName(context,uri));
                        ImageView imageButtonDownload = (ImageView)attachmentView.findViewById(R.id.imageButtonDownloadAttachment);
                        final String attachmentUrl = url;
                        imageButtonDownload.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // check for permission
                                if( !MyUtils.hasStoragePermission(context)){
                                    // Without storage permission the click only toasts and
                                    // requests it; the user must tap again after granting.
                                    Toast.makeText(context,getResources().getString(R.string.requires_storage_permission),Toast.LENGTH_SHORT).show();
                                    MyUtils.requestStoragePermission(context);
                                    return;
                                }
                                // LocalDB maps an attachment URL to the local URI recorded when
                                // its download finished. The file is reopened only when that URI
                                // has a path and the file still exists; otherwise, and when no
                                // entry exists, it is downloaded again.
                                if( localDB.getString(attachmentUrl) != null){
                                    Uri attachmentUri = Uri.parse(localDB.getString(attachmentUrl));
                                    if( attachmentUri.getPath() == null){
                                        downloadFile(attachmentUrl);
                                    }else {
                                        File file = new File(attachmentUri.getPath());
                                        if (file.exists()) {
                                            // open previously downloaded file
                                            String attachmentMimeType = MyUtils.getMimeType(uri.toString());
                                            // The MIME type comes from the remote URL, not from
                                            // the local file.
                                            openDownloadedAttachment(context, attachmentUri, attachmentMimeType);
                                        } else {
                                            downloadFile(attachmentUrl);
                                        }
                                    }

                                }else{
                                    downloadFile(attachmentUrl);
                                }

                            }
                        });
                        viewHolder.linearLayoutAttachment.addView(attachmentView);
                    }
                }

                // A video value longer than one character is taken as a YouTube video id; null,
                // empty or one-character values hide the thumbnail container.
                if (model.getVideo() != null) {
                    MyUtils.logThis("video found validating ");

                    if( model.getVideo().length() > 1){
                        MyUtils.logThis("video id = " + model.getVideo());
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);
                        viewHolder.youTubeThumbnailView.setTag(model.getVideo());
                        // Initialization is asynchronous. On success the loader is stored for this
                        // view and any different loader the view held before is released, so a
                        // view reused for another post does not keep its earlier loader. Failures
                        // leave the thumbnail blank.
                        viewHolder.youTubeThumbnailView.initialize(getString(R.string.youtube_developer_key), new YouTubeThumbnailView.OnInitializedListener() {
                            @Override
                            public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader myouTubeThumbnailLoader) {
                                youTubeThumbnailLoader = myouTubeThumbnailLoader;
                                YouTubeThumbnailLoader oldLoader = mThumbnailViewToLoaderMap.put(youTubeThumbnailView, youTubeThumbnailLoader); // keep the loader so it can be released
                                if (oldLoader != null && oldLoader != youTubeThumbnailLoader) {
                                    oldLoader.release();
                                }
                                youTubeThumbnailLoader.setVideo(model.getVideo());
                            }

                            @Override
                            public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {

                            }
                        });
                        // Play opens ActivityVideo with the video id and the circular title as
                        // extras.
                        viewHolder.ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, ActivityVideo.class);
                                intent.putExtra("videoId", model.getVideo());
                                intent.putExtra("videoTitle", model.getTitle());
                                startActivity(intent);
                            }
                        });


                    }else {
                        MyUtils.logThis("invalid video");
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                    }


                } else {
                    MyUtils.logThis("No video");
                    // hide the youtube thumbnail container
                    viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                }


                // check if images are available or not
                Map<String, String> images = model.getImages();
                // With no images map the bind ends here; the nested image list stays hidden from
                // the reset above.
                if (images == null) {
                    MyUtils.logThis("no of images : 0");
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                    return;
                }

                // images are available

                final int n = images.size();
                MyUtils.logThis("no of images : " + n);


                // The post's images node is kept synced, and its URL string is passed to
                // ImageDetailsActivity as "url" along with the tapped image's URL as "imageUrl".
                final DatabaseReference ref = getRef(position).child("images");
                ref.keepSynced(true);
                final String imageDbRef = ref.getRef().toString();


                // This local query shadows the field of the same name and orders the post's images
                // by key for the nested adapter.
                Query querySortedChild = refCircular.child(postKey)
                        .child("images")
                        .orderByKey();
                querySortedChild.keepSynced(true);

                String singleImageUrl = "";

                // The loop leaves the last value; it is used only when n is 1, where it is the
                // single image.
                for (Object key : images.keySet()) {
                    singleImageUrl = images.get(key.toString());
                }

                // One image goes in the large single view and the bind returns; an empty map (n ==
                // 0) goes on to the nested list, which then has nothing to show.
                if (n == 1) {
                    // special case
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.VISIBLE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.VISIBLE);
                    MyUtils.loadThumbnailGlide(context, viewHolder.imageViewPostSingleImage, singleImageUrl);
                    final String finalKeysValue = singleImageUrl;
                    viewHolder.imageViewPostSingleImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // open a new activity and show the selected image
                            Intent intent = new Intent(context, ImageDetailsActivity.class);
                            intent.putExtra("url", imageDbRef);
                            intent.putExtra("imageUrl", finalKeysValue);
                            startActivity(intent);
                        }
                    });


                    MyUtils.logThis("show 1 image return");
                    return;
                }

                viewHolder.recyclerViewImage.setVisibility(View.VISIBLE);

                FirebaseRecyclerOptions<String> options = new FirebaseRecyclerOptions.Builder<String>().
                        setQuery(querySortedChild, String.class).build();
                // A local adapter, distinct from the main adapter field, binding each image URL
                // string to a thumbnail that opens ImageDetailsActivity.
                FirebaseRecyclerAdapter<String, ImageViewHolder> adapter = new FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {
                    // Note: this is the image url
                    @NonNull
                    @Override
                    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image, parent, false);
                        return new ImageViewHolder(view);
                    }

                    @Override
                    protected void onBindViewHolder(@NonNull final ImageViewHolder imageViewHolder,
                                                    int position,
                                                    @NonNull final String model) {
                        MyUtils.loadThumbnailGlide(context, imageViewHolder.imageViewSingleRecyclerImage, model);
                        imageViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // open a new activity and show the selected image
                                Intent intent = new Intent(context, ImageDetailsActivity.class);
                                intent.putExtra("url", imageDbRef);
                                intent.putExtra("imageUrl", model);
                                startActivity(intent);
                            }
                        });
                    }
                };
                // A reused holder may still carry the adapter of an earlier post: it is stopped
                // and dropped from imageAdapters before the new one is attached, started and
                // recorded.
                RecyclerView.Adapter<?> previousImageAdapter = viewHolder.recyclerViewImage.getAdapter();
                if (previousImageAdapter instanceof FirebaseRecyclerAdapter) {
                    ((FirebaseRecyclerAdapter<?, ?>) previousImageAdapter).stopListening();
                    imageAdapters.remove(previousImageAdapter);
                }
                viewHolder.recyclerViewImage.setAdapter(adapter);
                adapter.startListening();
                imageAdapters.add(adapter);
            }
        };

        recyclerView.setAdapter(adapter);
        // startListening begins the live query; onDestroy stops it.
        adapter.startListening();
    }

    private void readUser() {
        // Reads user/<uid>; firebaseUser must already be set, which the auth listener does before
        // calling this.
        DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        ref.keepSynced(true);
        refUser = ref;
        // A persistent listener, so authorization changes made while the screen is open update the
        // drawer, the delete icons and the add action.
        userListener = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapUser) {


                // Only the authorization entry for the current center counts; when it is missing,
                // authorization keeps its previous value.
                if( snapUser.child("authorization").child(localDB.getCenter()).exists()){
                    authorization  =  snapUser.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu,authorization);
                    // Rows bound before the authorization arrived show their delete icons now.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // Adding, like deleting, needs isW_staff_circular.
                    if(!authorization.isW_staff_circular()){
                        // hide add circular action
                        hideAdd = true;
                        // The options menu may not exist yet; hideAdd covers that case in
                        // onCreateOptionsMenu.
                        if (optionsMenu != null) {
                            optionsMenu.findItem(R.id.action_add).setVisible(false);
                        }
                    }
                }

                // Dismissed on every user update, whether or not an authorization was found.
                progressDialog.dismiss();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void setupNavigationDrawer() {
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // The toggle ties the toolbar's drawer icon to the drawer; syncState makes the icon match
        // the drawer's current state.
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // navMenu is what MyUtils.renderDrawerUI updates once the authorization is known.
        navMenu = navigationView.getMenu();
    }

    private  void downloadFile(String attachmentUrl) {
        MyUtils.logThis("downloadFile");
        Uri uri = Uri.parse(attachmentUrl);
        String attachmentMimeType = MyUtils.getMimeType(uri.toString());
        String  extension = "";
        // The extension comes from the text after the last "/" in the URL:
        // ".../docs/report.pdf?alt=media" gives the name "report.pdf?alt=media" and the extension
        // ".pdf?alt=media", trimmed below to ".pdf". A name with no dot, or whose only dot is its
        // first character, gives an empty extension.
        String name = new File(attachmentUrl).getName();
        final int endIndex = name.lastIndexOf(".");
        if (endIndex > 0) {
            extension = name.substring(endIndex);
        }
        if (extension.contains("?")) {
            // remove additional params
            extension = extension.substring(0, extension.indexOf("?"));
        }
        name.lastIndexOf("%2F");
        String fileDownloadedName = MyUtils.getFileName(context,uri);
        // Falls back to "file " plus the current time in milliseconds plus the extension when
        // MyUtils.getFileName gives null or an empty name.
        if( fileDownloadedName == null){
            fileDownloadedName = "file "+System.currentTimeMillis()+ extension;
        }else{
            if(fileDownloadedName.length() < 1){
                fileDownloadedName = "file "+System.currentTimeMillis()+ extension;
            }
        }
        // register for download completion
        if (!attachmentReceiverRegistered) {
            // The completion receiver is registered on the first download and stays registered
            // until onDestroy; the flag keeps it from being registered twice.
            context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            attachmentReceiverRegistered = true;
        }

        // start download
        DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(attachmentUrl));
        // The download is saved in the public Downloads directory, with the derived name as both
        // title and file name, and a system notification is shown while it runs.
        downloadRequest.setDescription(getResources().getString(R.string.downloading));
        downloadRequest.setTitle(fileDownloadedName);
        downloadRequest.allowScanningByMediaScanner();
        downloadRequest.setMimeType(attachmentMimeType);
        downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileDownloadedName);
        final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long fileDownloadedId = downloadManager.enqueue(downloadRequest);
        // The id returned by enqueue is mapped to the source URL, so the receiver can record where
        // that URL's file was saved.
        downloadIdUrlMap.put(fileDownloadedId,attachmentUrl);
        MyUtils.logThis("fileDownloadedId="+fileDownloadedId);
        Toast.makeText(context,getResources().getString(R.string.download_started),Toast.LENGTH_SHORT).show();
    }

    /**
     * Download id to attachment URL, filled by downloadFile and read when a download completes.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();
    private boolean attachmentReceiverRegistered = false;
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // The id defaults to 0 when the broadcast carries no id extra.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // When no row matches the id, nothing happens. Otherwise the local URI is recorded under
        // the attachment URL whatever the status, and the file is opened only if the download
        // succeeded and has a local URI.
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String attachmentUrl = downloadIdUrlMap.get(downloadId);
            if( attachmentUrl != null && attachmentUrl.length()>1){
                // add a record
                localDB.setString(attachmentUrl,downloadLocalUri);
            }

            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        // The cursor is closed whether or not a row was found.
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
            // The read grant lets the viewing app open the content URI; if no app handles the
            // type, a toast is shown instead.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "unable to open file", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // MyUtils.navigate handles the chosen item, then the drawer is closed and the item is
        // reported as handled.
        MyUtils.navigate(item.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Kept so readUser can hide the add action later; hideAdd applies a decision made before
        // the menu existed.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_add, menu);
        if (hideAdd) {
            menu.findItem(R.id.action_add).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Add opens AddStaffCircularActivity; the item still falls through to super.
        if(item.getItemId() == R.id.action_add){
            startActivity(new Intent(context,AddStaffCircularActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    protected void onStart() {
        super.onStart();
        // Registering fires the listener with the current sign-in state, so each start rechecks
        // sign-in; onStop removes it again.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }
    protected void onPause() {
        super.onPause();
        // Glide image loads pause while the screen is not in the foreground and resume in
        // onResume.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }
    public void onBackPressed() {

        // Back first closes an open drawer; only with the drawer closed does back leave the
        // screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);


        } else {

            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // In turn this clears Glide's memory cache and releases each stored thumbnail loader and
        // the last one handed out. It then stops the main adapter, unregisters the download
        // receiver if registered, detaches the user listener and stops each nested image adapter,
        // all before super.onDestroy.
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
        if (userListener != null) {
            refUser.removeEventListener(userListener);
        }
        for (FirebaseRecyclerAdapter imageAdapter : imageAdapters) {
            imageAdapter.stopListening();
        }
        super.onDestroy();
    }
}
