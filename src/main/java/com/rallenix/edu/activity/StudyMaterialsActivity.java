/*
 * Shows the study materials of one batch, chosen through a course spinner and a batch spinner, as
 * a list whose rows show title, description, attachments, a video thumbnail and images read from
 * the realtime database. Once the auth listener sees a signed-in user, readUser loads that user's
 * authorization and roles for the local center. The roles fill the course spinner, a course choice
 * fills the batch spinner, and a batch choice runs readStudyMaterials, which builds the list
 * adapter. Users whose authorization grants study-material writes get a delete icon on each row
 * and the add menu item. Attachments are fetched through DownloadManager, and a broadcast receiver
 * maps each finished download id back to its url, stores the local uri in LocalDB and opens the
 * file. onDestroy stops the adapters, the user listener, the thumbnail loaders and the receiver.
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
 * Implements the drawer item listener so that taps in the navigation drawer arrive at
 * onNavigationItemSelected.
 */
public class StudyMaterialsActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    private Context context;
    private FirebaseAnalytics firebaseAnalytics;
    private ProgressDialog progressDialog;
    /**
     * The batch spinner is refilled every time the course spinner changes, so its contents always
     * belong to the selected course.
     */
    private Spinner spinnerCourse,spinnerBatch;
    private ArrayAdapter<String> spinnerAdapterCourse,spinnerAdapterBatch;
    private LocalDB localDB;
    private ProgrammeModel programmeModel;
    private RecyclerView recyclerViewStudyMaterials;
    private DatabaseReference databaseReferenceMaterials;
    /**
     * Stays null until a user snapshot contains an authorization node for the local center. While
     * it is null, rows get no delete handler and the add menu item stays visible.
     */
    AuthorizationModel authorization;
    private Menu optionsMenu,navMenu;
    private LayoutInflater inflater;
    /**
     * Maps each thumbnail view to the loader last initialised for it, so that a recycled view can
     * release its old loader before it takes a new one.
     */
    private Map<View,YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    // Every started row image adapter, so that onDestroy can stop them all.
    private final List<FirebaseRecyclerAdapter> imageAdapters = new ArrayList<>();
    /**
     * Holds the most recently initialised loader; it is also a value in the map above.
     */
    private YouTubeThumbnailLoader youTubeThumbnailLoader;
    /**
     * The list adapter, replaced on every batch selection and stopped before each replacement and
     * in onDestroy.
     */
    private FirebaseRecyclerAdapter adapter;
    /**
     * Set the first time a signed-in user is seen, so readUser attaches its listener only once
     * even though the auth listener is re-added on every onStart.
     */
    private Boolean authFlag = false;
    /**
     * Key of the chosen batch; readStudyMaterials uses it as the last path segment of the
     * materials reference.
     */
    private String selectedBatchKey;
    /**
     * DownloadManager id to source url, filled by downloadFile and read when the completion
     * broadcast arrives, so the local path can be stored under the url.
     */
    private HashMap<Long,String> downloadIdUrlMap = new HashMap<>();
    /**
     * The receiver is registered only when the first download starts, so onDestroy checks this
     * flag before unregistering; unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private boolean attachmentReceiverRegistered = false;
    /**
     * Kept together with the listener below so onDestroy can detach the persistent user listener.
     */
    private DatabaseReference databaseReferenceUser;
    private ValueEventListener userEventListener;

    /**
     * Receives DownloadManager completion broadcasts while registered. A missing id extra yields
     * 0, which the id lookup then handles like any other id.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // Resolves status, local uri and media type of the finished download through a
                // DownloadManager query.
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    /**
     * init must run first, because the later steps use the toolbar, the context field and the
     * spinners it assigns. setupAuthStateListener only builds the listener, which onStart
     * attaches.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_materials);
        init();
        setupNavigationDrawer();
        setupAuthStateListener();
        setOnClickListeners();
        MyUtils.internetStateListener(context);
    }
    /**
     * Wires the spinner cascade: a course choice rebuilds the batch adapter, and a batch choice
     * triggers the materials read.
     */
    private void setOnClickListeners(){
        spinnerCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The spinner position indexes getCourseKeys, so the course names and keys from
                // ProgrammeModel must share one order; position 1 selects the second key.
                String courseId = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                // Setting a fresh adapter resets the batch spinner's selection, which normally
                // reaches the batch listener below for the first batch and so reloads the list.
                spinnerAdapterBatch = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, programmeModel.getBatchNames(courseId));
                spinnerAdapterBatch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerBatch.setAdapter(spinnerAdapterBatch);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        spinnerBatch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String courseId = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                // Uses the current positions of both spinners, so the batch key always comes from
                // the batch list of the selected course.
                selectedBatchKey = programmeModel.getBatchKeys(courseId).get(spinnerBatch.getSelectedItemPosition());
                readStudyMaterials();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }
    /**
     * Runs on every user snapshot. A missing roles node shows the permission dialog and leaves the
     * spinners as they were; otherwise the course adapter is rebuilt, which restarts the course,
     * batch and list cascade.
     */
    private void initProgramme(DataSnapshot roles) {
        if (!roles.exists()) {
            MyUtils.showSimpleDialog(context, "Permission Required", getString(R.string.no_roles));
        } else {
            programmeModel = new ProgrammeModel(roles);
            spinnerAdapterCourse = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, programmeModel.getCourseNames());
            spinnerAdapterCourse.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCourse.setAdapter(spinnerAdapterCourse);
        }
    }
    /**
     * Resolves the views and services the other methods depend on, and shows the progress dialog
     * that the user and materials callbacks later dismiss.
     */
    private void init(){
        toolbar = findViewById(R.id.toolbar);
        drawer = findViewById(R.id.drawer_layout);
        setSupportActionBar(toolbar);
        context = StudyMaterialsActivity.this;
        localDB = new LocalDB(this);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        spinnerCourse = findViewById(R.id.spinnerCourse);
        spinnerBatch = findViewById(R.id.spinnerBatch);
        recyclerViewStudyMaterials = findViewById(R.id.recyclerViewStudyMaterials);
        mThumbnailViewToLoaderMap = new HashMap<View, YouTubeThumbnailLoader>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Together with reverse layout, the last child delivered by the adapter query is drawn
        // first, at the top of the list.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerViewStudyMaterials.setLayoutManager(linearLayoutManager);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * Reads the materials at center/<center>/batch/studyMaterials/<selectedBatchKey> once. The
     * one-shot read only dismisses the progress dialog and shows a toast when the batch is empty
     * or the read fails.
     * The live list comes from the adapter, which uses the unordered reference, so
     * orderByChild("date") affects only this read.
     */
    private void readStudyMaterials(){
        // The reference is stored in a field because the adapter, the row delete handler and the
        // per-row images query all build on it.
        databaseReferenceMaterials = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getCenter())
                .child("batch")
                .child("studyMaterials")
                .child(selectedBatchKey);
        // Keeps this batch's node cached locally, so the list and later reads still work offline.
        databaseReferenceMaterials.keepSynced(true);
        databaseReferenceMaterials.orderByChild("date")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapStudyMaterials) {
                        progressDialog.dismiss();
                        if (!snapStudyMaterials.hasChildren()) {
                            Toast toast = Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG);
                            toast.show();
                        }
                        // The adapter is built even when the batch is empty, so it starts showing
                        // rows added later; after a failed read no adapter is built.
                        setupFirebaseRecyclerAdapter();
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        progressDialog.dismiss();
                        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }
    /**
     * Stops the previous adapter first, so rows from the previously selected batch stop receiving
     * updates.
     */
    private void setupFirebaseRecyclerAdapter(){
        if(adapter!=null){
            adapter.stopListening();
        }
        FirebaseRecyclerOptions<CircularModel> options = new FirebaseRecyclerOptions.Builder<CircularModel>()
                .setQuery(databaseReferenceMaterials, CircularModel.class)
                .build();
        adapter = new FirebaseRecyclerAdapter<CircularModel, CircularViewHolder>(options) {
            @Override
            public CircularViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bulletin, parent, false);
                return new CircularViewHolder(view);
            }
            @Override
            protected void onBindViewHolder(final CircularViewHolder viewHolder, int position, final CircularModel model) {
                // The row's database key, used by the delete handler and by the images query.
                final String postKey = getRef(position).getKey();
                viewHolder.textViewPostTitle.setText(model.getTitle());
                viewHolder.textViewDescription.setText(model.getDescription());
                viewHolder.textViewPostDate.setText(model.getDate());
                // View holders are recycled, so every optional section is hidden here first and
                // shown again below only when this model has data for it.
                viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                viewHolder.recyclerViewImage.setVisibility(View.GONE);
                viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                // Keeps the button label and icon in step with the expanded or collapsed state of
                // the description.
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
                // Collapses on every bind so a recycled row does not keep the expanded state of
                // the item it showed before.
                viewHolder.textViewDescription.collapse();
                // A description of 200 characters gets no button; one of 201 characters shows it.
                if (model.getDescription().length() <= 200) {
                    //short description, no expand button needed
                    viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                } else {
                    viewHolder.buttonExpandCollapse.setVisibility(View.VISIBLE);
                    if (model.getDescription().length() < 200) {
                        model.getDescription().length();
                    }
                }
                // The delete icon is wired only when the user's authorization grants
                // study-material writes.
                if(authorization!=null && authorization.isW_study_materials()){
                    viewHolder.imageViewDelete.setVisibility(View.VISIBLE);
                    viewHolder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
                            builder.setTitle("Confirm delete!");
                            builder.setMessage("Are you sure you want to delete ?");
                            builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            // The progress dialog is shown only when
                                            // MyUtils.handleOfflineTask returns true. The success
                                            // or failure listener below dismisses it.
                                            if(MyUtils.handleOfflineTask(context,"Deleted Offline",null)){
                                                progressDialog.show();
                                            }
                                            // Removes the whole post node under the current batch
                                            // reference; both listeners dismiss the progress
                                            // dialog.
                                            databaseReferenceMaterials.child(postKey).removeValue().addOnSuccessListener(
                                                    new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void aVoid) {
                                                            progressDialog.dismiss();
                                                            // Logs the deletion with the signed-in user's id,
                                                            // the post key and the title; firebaseUser is set by
                                                            // the auth listener before any rows are read.
                                                            MyUtils.logAction(context,"delete",firebaseUser.getUid(),postKey,"study material deleted - "+model.getTitle(),"study material");
                                                            MyUtils.notifyTask(context, "Action complete", "Study material deleted successfully", new GetUserCallback() {
                                                                @Override
                                                                public void done() {

                                                                }
                                                            });
                                                        }
                                                    }
                                            ).addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    progressDialog.dismiss();
                                                    Toast.makeText(context, "Unable to delete study material", Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            builder.show();
                        }
                    });
                }
                //attachments
                viewHolder.linearLayoutAttachment.removeAllViews();
                viewHolder.linearLayoutAttachment.setVisibility(View.GONE);
                if (model.getFiles() != null && model.getFiles().size() > 0) {
                    viewHolder.linearLayoutAttachment.setVisibility(View.VISIBLE);
                    Map<String, String> map = model.getFiles();
                    // Each map value is an attachment url; one row_attachment view is inflated for
                    // each entry.
                    for (Object key : map.keySet()) {
                        final String attachmentUrl = map.get(key.toString());
                        final Uri attachmentUri = Uri.parse(attachmentUrl);
                        View attachmentView = inflater.inflate(R.layout.row_attachment, viewHolder.linearLayoutAttachment, false);
                        TextView textViewAttachment =  attachmentView.findViewById(R.id.textViewAttachment);
                        // The label comes from MyUtils.getFileName for the url.
                        textViewAttachment.setText(MyUtils.getFileName(context,attachmentUri));
                        ImageView imageButtonDownloadAttachment =  attachmentView.findViewById(R.id.imageButtonDownloadAttachment);
                        imageButtonDownloadAttachment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Without storage permission the tap only asks for it; the user
                                // must tap again to download.
                                if (!MyUtils.hasStoragePermission(context)) {
                                    Toast.makeText(context,
                                            getResources().getString(R.string.requires_storage_permission),
                                            Toast.LENGTH_SHORT).show();
                                    MyUtils.requestStoragePermission(context);
                                } else {
                                    // check if already downloaded
                                    if (localDB.getString(attachmentUrl) != null) {
                                        Uri uri = Uri.parse(localDB.getString(attachmentUrl));
                                        if (uri.getPath() == null) {
                                            //file was saved in database but not downloaded
                                            //so download
                                            downloadFile(attachmentUrl);
                                        } else {
                                            File file = new File(uri.getPath());
                                            if (file.exists()) {
                                                //existing file is opened
                                                String finalMimeType = MyUtils.getMimeType(attachmentUri.toString());
                                                openDownloadedAttachment(context, uri, finalMimeType);
                                                // Ends the click handling once the existing copy has
                                                // been handed to a viewer.
                                                return;
                                            } else {
                                                //file was saved in database but
                                                //doesn't exist in the local storage
                                                //so download
                                                downloadFile(attachmentUrl);
                                            }
                                        }
                                    } else {
                                        downloadFile(attachmentUrl);
                                    }
                                }
                            }
                        });
                        viewHolder.linearLayoutAttachment.addView(attachmentView);
                    }
                }
                //youtube
                if(model.getVideo()!=null){
                    // A value of one character or less counts as no video and hides the thumbnail
                    // container.
                    if(model.getVideo().length()>1){
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);
                        viewHolder.youTubeThumbnailView.setTag(model.getVideo());
                        // Initialisation is asynchronous; the callback binds a loader to this
                        // thumbnail view and loads the thumbnail of this row's video.
                        viewHolder.youTubeThumbnailView.initialize(getString(R.string.youtube_developer_key), new YouTubeThumbnailView.OnInitializedListener() {
                            @Override
                            public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader myouTubeThumbnailLoader) {
                                YouTubeThumbnailLoader previousLoader = mThumbnailViewToLoaderMap.get(youTubeThumbnailView);
                                // A recycled view may already own a different loader, which is
                                // released so only one loader stays attached to each view.
                                if (previousLoader != null && previousLoader != myouTubeThumbnailLoader) {
                                    previousLoader.release();
                                }
                                // Also kept in the field, which onDestroy releases together with
                                // the map values.
                                youTubeThumbnailLoader = myouTubeThumbnailLoader;
                                mThumbnailViewToLoaderMap.put(youTubeThumbnailView, youTubeThumbnailLoader);
                                youTubeThumbnailLoader.setVideo(model.getVideo());
                            }
                            @Override
                            public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {

                            }
                        });
                        viewHolder.ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Opens ActivityVideo with the video id and title as extras.
                                Intent intent = new Intent(context, ActivityVideo.class);
                                intent.putExtra("videoId", model.getVideo());
                                intent.putExtra("videoTitle", model.getTitle());
                                startActivity(intent);
                            }
                        });
                    }else{
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                    }
                }else{
                    viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                }
                //images
                Map<String,String> imageMap = model.getImages();
                if(imageMap==null){
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                }else{
                    // get the size to know how many images
                    int size = imageMap.size();
                    //get reference to images
                    final DatabaseReference databaseReference = getRef(position).child("images");
                    databaseReference.keepSynced(true);
                    final String imageDbRef = databaseReference.getRef().toString();
                    //query to get reference of images
                    final Query query = databaseReferenceMaterials.child(postKey).child("images").orderByKey();
                    query.keepSynced(true);
                    //key of the single image, if only 1 image
                    String imagesKey = "";
                    //url of the single image, if only 1 image
                    final String finalKeysValue;
                    String keysValue = "";
                    // The loop leaves the last entry in these variables; they are used only when
                    // the map has a single entry.
                    for (Object key : imageMap.keySet()) {
                        imagesKey = key.toString();
                        keysValue = imageMap.get(imagesKey);
                    }
                    finalKeysValue = keysValue;
                    //if only 1 image, show it in the single imageview
                    if(size==1){
                        viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.VISIBLE);
                        viewHolder.imageViewPostSingleImage.setVisibility(View.VISIBLE);
                        MyUtils.loadThumbnailGlide(context,viewHolder.imageViewPostSingleImage,finalKeysValue);
                        viewHolder.imageViewPostSingleImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, ImageDetailsActivity.class);
                                intent.putExtra("url", imageDbRef);
                                intent.putExtra("imageUrl", finalKeysValue);
                                startActivity(intent);
                            }
                        });
                    }else{
                        //if more than 1 image, show the recyclerview for the image display
                        viewHolder.recyclerViewImage.setVisibility(View.VISIBLE);
                        // Each child under the images node is read as a plain url string.
                        FirebaseRecyclerOptions<String> options1 = new FirebaseRecyclerOptions.Builder<String>()
                                .setQuery(query, String.class)
                                .build();
                        FirebaseRecyclerAdapter<String, ImageViewHolder> adapter1 = new FirebaseRecyclerAdapter<String, ImageViewHolder>(options1) {
                            @Override
                            public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image, parent, false);
                                return new ImageViewHolder(view);
                            }
                            @Override
                            protected void onBindViewHolder(final ImageViewHolder imageViewHolder, int position, final String model) {
                                MyUtils.loadThumbnailGlide(context,imageViewHolder.imageViewSingleRecyclerImage,model);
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
                        // A recycled holder may still carry the nested adapter of the item it
                        // showed before, which is stopped and dropped from imageAdapters before
                        // the new one is attached.
                        RecyclerView.Adapter previousAdapter = viewHolder.recyclerViewImage.getAdapter();
                        if (previousAdapter instanceof FirebaseRecyclerAdapter) {
                            ((FirebaseRecyclerAdapter) previousAdapter).stopListening();
                            imageAdapters.remove(previousAdapter);
                        }
                        viewHolder.recyclerViewImage.setAdapter(adapter1);
                        adapter1.startListening();
                        // Registered so onDestroy can stop it if it is still listening.
                        imageAdapters.add(adapter1);
                    }
                }
            }
        };
        recyclerViewStudyMaterials.setAdapter(adapter);
        // The adapter fills the list only after startListening; it is stopped in
        // setupFirebaseRecyclerAdapter or onDestroy.
        adapter.startListening();
    }
    /**
     * Derives a file name, registers the completion receiver if needed, and enqueues the url with
     * DownloadManager, recording the returned id. For ".../o/docs%2Fnotes.pdf?alt=media&token=abc"
     * the last path segment is "docs%2Fnotes.pdf?alt=media&token=abc", and the steps below reduce
     * its extension to ".pdf".
     */
    private void downloadFile(String attachmentUrl) {
        MyUtils.logThis("downloadFile");
        final Uri attachmentUri = Uri.parse(attachmentUrl);
        String mimeType = MyUtils.getMimeType(attachmentUri.toString());
        String fileName_from_url = new File(attachmentUrl).getName();
        int lastIndex = fileName_from_url.lastIndexOf(".");
        String extension_with_dot = "";
        // lastIndex > 0 leaves the extension empty when there is no dot or only a leading one.
        if (lastIndex > 0) {
            extension_with_dot = fileName_from_url.substring(lastIndex);
        }
        //strip the query part, e.g. ".pdf?alt=media&token=..." becomes ".pdf"
        if (extension_with_dot.contains("?")) {
            extension_with_dot = extension_with_dot.substring(0, extension_with_dot.indexOf("?"));
        }
        int lastIndex_F = fileName_from_url.lastIndexOf("%2F");
        // The displayed name is preferred over the url segment as the title and as the name of the
        // saved file.
        String fileName_from_MetaData = MyUtils.getFileName(context, attachmentUri);

        //without a usable name, generate one that keeps the extension taken from the url
        if (fileName_from_MetaData == null) {
            // With the example url this yields a name of the form "file <milliseconds>.pdf".
            fileName_from_MetaData = "file " + System.currentTimeMillis() + extension_with_dot;
        } else if (fileName_from_MetaData.length() < 1) {
            fileName_from_MetaData = "file " + System.currentTimeMillis() + extension_with_dot;
        }
        final String source_url_uri = attachmentUrl;
        // Registered on the activity context, so completion broadcasts arrive only while this
        // activity exists.
        if (!attachmentReceiverRegistered) {
            context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            attachmentReceiverRegistered = true;
        }
        // The completion notification stays visible, and the file is saved in the public Downloads
        // directory under the derived name.
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(source_url_uri));
        request.setDescription(getResources().getString(R.string.downloading));
        request.setTitle(fileName_from_MetaData);
        request.allowScanningByMediaScanner();
        request.setMimeType(mimeType);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                fileName_from_MetaData);
        // get download service and enqueue file
        DownloadManager manager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id is the key under which the completion broadcast reports this download.
        final long fileDownloadedId = manager.enqueue(request);
        downloadIdUrlMap.put(fileDownloadedId,attachmentUrl);
        MyUtils.logThis("fileDownloadedId=" + fileDownloadedId);
        Toast.makeText(context,
                getResources().getString(R.string.download_started),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles one finished download. It looks up status, local uri and media type by id, stores
     * the local uri under the source url in LocalDB, and opens the file only on success; the
     * cursor is closed whether or not a row was found.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            //remember where the source url was saved locally
            String source_url_uri = downloadIdUrlMap.get(downloadId);
            // Ids missing from the map, such as those of downloads started before the activity was
            // recreated, store nothing. The value is stored before the status is checked below.
            if(source_url_uri!=null && source_url_uri.length()>1) {
                localDB.setString(source_url_uri, downloadLocalUri);
            }
            String mediaType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));

            // Opens the file with the media type reported by DownloadManager.
            if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), mediaType);
            }
        }
        cursor.close();
    }

    /**
     * Builds a VIEW intent for a local file. A null uri does nothing.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if(attachmentUri!=null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                File file = new File(attachmentUri.getPath());
                // A file uri becomes a content uri through FileProvider, whose authority is the
                // package name plus ".provider"; getUriForFile throws IllegalArgumentException
                // when no provider with that authority covers the file.
                attachmentUri = FileProvider.getUriForFile(context, getPackageName() + ".provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // Grants the viewer app read access to the content uri.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "unable to open file", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Ties the toolbar's drawer icon to the drawer and keeps the drawer menu for
     * MyUtils.renderDrawerUI.
     */
    private void setupNavigationDrawer() {
        DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();
    }
    /**
     * Without a signed-in user it opens LoginActivity and finishes this activity. With one, it
     * stores the user and starts readUser, once per activity instance thanks to authFlag.
     */
    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        if(!authFlag) {
                            authFlag = true;
                            readUser();
                        }
                    }
                }
            }
        };
    }
    /**
     * Attaches a persistent listener to this user's node, so every change re-applies
     * authorization, drawer items and add-item visibility and rebuilds the course spinner. Both
     * callbacks dismiss the progress dialog shown by init.
     */
    private void readUser() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        databaseReference.keepSynced(true);
        databaseReferenceUser = databaseReference;
        userEventListener = databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapUser) {
                // Authorization is read per center; when the node is missing, the previous value
                // stays.
                if(snapUser.child("authorization").child(localDB.getCenter()).exists()){
                    authorization = snapUser.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu,authorization);
                    // Rows bound before the authorization arrived show their delete icons now.
                    if (adapter != null) {
                        // Rebinds rows that were bound before the authorization arrived.
                        adapter.notifyDataSetChanged();
                    }
                    // Covers a menu built before the authorization arrived; onCreateOptionsMenu
                    // covers the opposite order.
                    if(!authorization.isW_study_materials() && optionsMenu != null){
                        optionsMenu.findItem(R.id.action_add).setVisible(false);
                    }
                }
                // Called even without an authorization node, so the spinners depend only on the
                // roles stored for this center.
                initProgramme(snapUser.child("roles").child(localDB.getCenter()));
                progressDialog.dismiss();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Navigation is handled by MyUtils.navigate; the drawer is closed in every case.
        MyUtils.navigate(item.getItemId(),context,firebaseAnalytics,toolbar,firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so readUser can hide the add item when the authorization arrives after the menu was
        // created.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_add, menu);
        if(authorization!=null && !authorization.isW_study_materials()){
            menu.findItem(R.id.action_add).setVisible(false);
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add item opens StudyMaterialsAddActivity; the super call still runs for every item.
        if (item.getItemId() == R.id.action_add) {
            startActivity(new Intent(context,StudyMaterialsAddActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Attached here and removed in onStop, so the listener fires again each time the activity
        // returns to the foreground.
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
        // Glide requests are paused while the activity is in the background and resumed in
        // onResume.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
    @Override
    protected void onDestroy() {
        // Releases every thumbnail loader, stops the list and image adapters, detaches the user
        // listener and unregisters the receiver, all before super.onDestroy.
        Glide.get(this).clearMemory();
        for (YouTubeThumbnailLoader thumbnailLoader : mThumbnailViewToLoaderMap.values()) {
            thumbnailLoader.release();
        }
        if(youTubeThumbnailLoader!=null){
            youTubeThumbnailLoader.release();
        }
        if(adapter!=null){
            adapter.stopListening();
        }
        if(databaseReferenceUser!=null && userEventListener!=null){
            databaseReferenceUser.removeEventListener(userEventListener);
        }
        if(attachmentReceiverRegistered){
            context.unregisterReceiver(attachmentDownloadCompleteReceive);
            attachmentReceiverRegistered = false;
        }
        for (FirebaseRecyclerAdapter imageAdapter : imageAdapters) {
            imageAdapter.stopListening();
        }
        super.onDestroy();
    }
}
