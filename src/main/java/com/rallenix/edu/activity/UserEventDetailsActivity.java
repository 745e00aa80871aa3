/*
 * Shows one event's details for the locally selected student, read live from Firebase Realtime
 * Database, and lets the student register, open attachments, watch a video and browse images.
 * readEvent first reads the student's short profile to learn the batch, then attaches a persistent
 * listener on that batch's event node; each non-null update re-renders the text, attachment rows,
 * YouTube thumbnail and image list. readEventSubmission reads the full profile and, if a
 * registration record exists, turns the register button into a disabled "Registered" state.
 * Attachments download through DownloadManager, and a receiver registered on the first download
 * maps the finished id back to its URL, stores the local URI in LocalDB and opens the file, so
 * later taps open the stored copy. onDestroy releases the thumbnail loaders, the receiver, the
 * event listener and the image adapter's listener.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.EventModel;
import com.rallenix.edu.model.StudentModel;
import com.rallenix.edu.model.StudentShortModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UserEventDetailsActivity extends AppCompatActivity {

    /**
     * Path segment under "batch" that holds event data, as in
     * center/<center>/batch/event/<batch>/<eventKey>.
     */
    private static final String KEY_EVENT = "event";
    public Button buttonRegister;
    public LinearLayout linearLayoutAttachment;
    public RecyclerView recyclerViewImage;
    public RelativeLayout relativeLayoutYoutubeThumbnailContainer;
    public YouTubeThumbnailView youTubeThumbnailView;
    public ImageButton ImageButtonYoutubePlay;
    private Context context;

    private LocalDB localDB;
    private ProgressDialog progressDialog;

    private TextView textViewEventTitle, textViewEventDate, textViewEventTime, textViewEventAddress,
            textViewEventDescription;


    private YouTubeThumbnailLoader youTubeThumbnailLoader;
    /**
     * Records which loader belongs to which thumbnail view, so a loader replaced by a later
     * initialization can be released and the rest released in onDestroy.
     */
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;

    /**
     * Taken from the "key" intent extra; it is the child key of both the event node and the
     * eventSubmission node read by the callbacks.
     */
    private String eventKey;
    /**
     * Starts as an empty model and is replaced by the full profile in readEventSubmission; it
     * becomes null if that profile does not exist.
     */
    StudentModel student = new StudentModel();
    /**
     * eventRef and eventListener are kept together so onDestroy can detach the persistent
     * listener; both stay null until the short profile has been found.
     */
    private DatabaseReference eventRef;
    private ValueEventListener eventListener;


    /**
     * init runs before the two reads because it creates localDB, the loading dialog and the view
     * references that their callbacks use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_details);
        // The Up arrow shown here is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        init();
        readEvent();
        readEventSubmission();
        eventKey= getIntent().getStringExtra("key");

    }


    /**
     * Binds the views, creates LocalDB and shows the loading dialog; the dialog is later dismissed
     * by the event data arriving, by a database error, or by readEventSubmission once the full
     * profile is read.
     */
    private void init() {
        context = this;
        localDB = new LocalDB(this);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        // Back can cancel the dialog, but a tap outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        textViewEventTitle = findViewById(R.id.textViewEventTitle);
        textViewEventDate = findViewById(R.id.textViewEventDate);
        textViewEventTime = findViewById(R.id.textViewEventTime);
        textViewEventAddress = findViewById(R.id.textViewEventAddress);
        textViewEventDescription = findViewById(R.id.textViewEventDescription);

        relativeLayoutYoutubeThumbnailContainer = findViewById(R.id.relativeLayoutYoutubeThumbnailContainer);
        youTubeThumbnailView = findViewById(R.id.youTubeThumbnailView);
        ImageButtonYoutubePlay = findViewById(R.id.ImageButtonYoutubePlay);
        linearLayoutAttachment = findViewById(R.id.linearLayoutAttachment);
        buttonRegister = findViewById(R.id.buttonRegister);
        recyclerViewImage = findViewById(R.id.recyclerViewImage);
        // Event images scroll horizontally in a single row.
        recyclerViewImage.setLayoutManager(new LinearLayoutManager(
                context, LinearLayoutManager.HORIZONTAL, false));
        mThumbnailViewToLoaderMap = new HashMap<>();
    }

    /**
     * Two-step lookup: the short profile supplies the batch, and only then can the event path
     * center/<center>/batch/event/<batch>/<eventKey> be built.
     */
    private void readEvent() {

        DatabaseReference databaseReferenceStudent = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("student")
                .child("profile_short")
                .child(localDB.getDefaultStudent());
        // keepSynced keeps this node cached locally, so the single read can also be answered from
        // the offline cache.
        databaseReferenceStudent.keepSynced(true);
        // A single read is enough here, since the profile is needed only to resolve the batch
        // once.
        databaseReferenceStudent.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Without a short profile there is no batch and no event path, so the else branch
                // only shows the "nothing to show" toast.
                if (dataSnapshot.exists()) {
                    final StudentShortModel studentShortModel = dataSnapshot.getValue(StudentShortModel.class);
                    DatabaseReference databaseReferenceSingleEvent = FirebaseDatabase.getInstance()
                            .getReferenceFromUrl(getString(R.string.database_url))
                            .child("center").child(localDB.getDefaultStudentCenter()).child("batch")
                            .child(KEY_EVENT).child(studentShortModel.getBatch()).child(eventKey);
                    databaseReferenceSingleEvent.keepSynced(true);
                    MyUtils.logThis("databaseReferenceSingleEvent=" + databaseReferenceSingleEvent.getRef().toString());
                    // Stored so onDestroy can remove the listener from the same reference.
                    eventRef = databaseReferenceSingleEvent;
                    // A persistent listener fires with the current data and again on every change,
                    // so everything below must be safe to repeat: attachment rows are cleared
                    // first and the image adapter is replaced.
                    eventListener = databaseReferenceSingleEvent.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                            // Any answer for the event, including a missing one, ends the loading
                            // state.
                            progressDialog.hide();
                            progressDialog.dismiss();
                            final EventModel eventModel = dataSnapshot.getValue(EventModel.class);
                            // The event may be deleted while the screen is open.
                            if (eventModel == null) {
                                Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                                return;
                            }
                            // The listener is set again on every update; the snapshot key passed
                            // to the registration screen is the event's key, the last segment of
                            // the reference.
                            buttonRegister.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    MyUtils.logThis("go eventKey="+eventKey);
                                    Intent intent = new Intent(context,UserEventRegistrationActivity.class);
                                    intent.putExtra("key",dataSnapshot.getKey());
                                    startActivity(intent);
                                }
                            });
                            textViewEventTitle.setText(eventModel.getTitle());
                            // Dates and times are shown as "start - end" pairs formatted by
                            // MyUtils.
                            textViewEventDate.setText(MyUtils.getSimpleDate(eventModel.getStartDate())+
                                    " - "+MyUtils.getSimpleDate(eventModel.getEndDate()));
                            textViewEventTime.setText(MyUtils.getFormattedTime(eventModel.getStartTime()) +
                                    " - "+MyUtils.getFormattedTime(eventModel.getEndTime()));
                            textViewEventAddress.setText(eventModel.getPlace());
                            textViewEventDescription.setText(eventModel.getDescription());

                            // Clearing first keeps rows from piling up when the listener fires a
                            // second time; the section stays hidden unless there is at least one
                            // file.
                            linearLayoutAttachment.removeAllViews();
                            linearLayoutAttachment.setVisibility(View.GONE);
                            // Only the map's values, the remote file URLs, are used; the keys
                            // serve just for lookup.
                            final Map<String, String> filesMap = eventModel.getFiles();
                            if (filesMap != null && filesMap.size() > 0) {
                                linearLayoutAttachment.setVisibility(View.VISIBLE);
                                for (Object key : filesMap.keySet()) {
                                    String fileUrl = filesMap.get(key.toString());
                                    final String attachmentUrl = fileUrl;
                                    // The remote URL doubles as the LocalDB key under which the
                                    // downloaded file's local URI is stored.
                                    final Uri attachmentUri = Uri.parse(attachmentUrl);
                                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View rowView = inflater.inflate(R.layout.row_attachment, linearLayoutAttachment, false);

                                    TextView textViewAttachment = rowView
                                            .findViewById(R.id.textViewAttachment);
                                    textViewAttachment.setText(MyUtils.getFileName(context, attachmentUri));

                                    ImageView imageButtonDownloadAttachment = rowView
                                            .findViewById(R.id.imageButtonDownloadAttachment);
                                    // Each row's button captures its own URL, so taps on different
                                    // rows act on different attachments.
                                    imageButtonDownloadAttachment.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // Without storage permission the tap only asks for it
                                            // and stops; the user must tap again after granting.
                                            if (!MyUtils.hasStoragePermission(context)) {
                                                Toast.makeText(context, getResources().getString(R.string
                                                        .requires_storage_permission), Toast.LENGTH_SHORT).show();
                                                MyUtils.requestStoragePermission(context);
                                                return;
                                            }

                                            // Three outcomes: no stored URI downloads the file; a
                                            // stored URI with no path, or whose file no longer
                                            // exists, downloads it again; an existing file is
                                            // opened at once, with its MIME type guessed from the
                                            // remote URL.
                                            if (localDB.getString(attachmentUrl) != null) {
                                                Uri attachmentLocalUri = Uri.parse(localDB
                                                        .getString(attachmentUrl));
                                                if (attachmentLocalUri.getPath() == null) {
                                                    downloadFile(attachmentUrl);
                                                } else {
                                                    File f = new File(attachmentLocalUri.getPath());
                                                    if (f.exists()) {
                                                        String type = MyUtils.getMimeType(attachmentUri.toString());
                                                        openDownloadedAttachment(context, attachmentLocalUri, type);
                                                    } else {
                                                        downloadFile(attachmentUrl);
                                                    }
                                                }

                                            } else {
                                                downloadFile(attachmentUrl);
                                            }

                                        }
                                    });

                                    linearLayoutAttachment.addView(rowView);
                                }

                            }

                            // The video value is passed as a YouTube video id; a null, empty or
                            // one-character value hides the thumbnail container.
                            if (eventModel.getVideo() != null) {

                                if (eventModel.getVideo().length() > 1) {
                                    relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);
                                    youTubeThumbnailView.setTag(eventModel.getVideo());

                                    // Initialization is asynchronous; on success it hands back the
                                    // loader that fetches the thumbnail image.
                                    youTubeThumbnailView.initialize(getString(R.string.youtube_developer_key), new YouTubeThumbnailView
                                            .OnInitializedListener() {
                                        @Override
                                        public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader mYouTubeThumbnailLoader) {

                                            youTubeThumbnailLoader = mYouTubeThumbnailLoader;
                                            // put returns the loader previously mapped to this
                                            // view; because every event update initializes again,
                                            // a different earlier loader is released here.
                                            YouTubeThumbnailLoader oldLoader = mThumbnailViewToLoaderMap.put(youTubeThumbnailView, youTubeThumbnailLoader);
                                            if (oldLoader != null && oldLoader != youTubeThumbnailLoader) {
                                                oldLoader.release();
                                            }
                                            // Asks the loader to fetch and show the thumbnail for
                                            // this video id in the view.
                                            youTubeThumbnailLoader.setVideo(eventModel.getVideo());
                                        }

                                        @Override
                                        public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {

                                        }
                                    });

                                    // Playback happens in ActivityVideo, which gets the video id
                                    // and the event title as extras.
                                    ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(context, ActivityVideo.class);
                                            intent.putExtra("videoId", eventModel.getVideo());
                                            intent.putExtra("videoTitle", eventModel.getTitle());
                                            startActivity(intent);
                                        }
                                    });

                                } else {
                                    relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                                }
                            } else {
                                relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                            }


                            // With no images the callback returns before the image list is
                            // touched, leaving it as it was.
                            final Map<String, String> imagesMap = eventModel.getImages();
                            if (imagesMap == null) {

                                return;
                            } else {

                                // The string form of the images node is passed to
                                // ImageDetailsActivity as the "url" extra alongside each image
                                // URL.
                                final DatabaseReference databaseReferenceImages = databaseReferenceSingleEvent.child("images");
                                databaseReferenceImages.keepSynced(true);
                                final String imageDbRef = databaseReferenceImages.getRef().toString();

                                // The adapter is fed by a key-ordered query on the images node
                                // rather than by the map, so the list updates on its own when
                                // images change.
                                Query query = databaseReferenceSingleEvent.child("images").orderByKey();
                                query.keepSynced(true);

                                for (Object key : imagesMap.keySet()) {
                                    final String imageUrl = imagesMap.get(key.toString());


                                }
                                recyclerViewImage.setVisibility(View.VISIBLE);
                                //RecyclerView Image

                                final FirebaseRecyclerOptions<String> options = new FirebaseRecyclerOptions.Builder<String>()
                                        .setQuery(query, String.class)
                                        .build();
                                // Inflates one row_image item per entry and binds each image URL
                                // string into it.
                                final FirebaseRecyclerAdapter<String, ImageViewHolder> recyclerAdapter = new
                                        FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {
                                            @Override
                                            public ImageViewHolder onCreateViewHolder(ViewGroup parent, int i) {


                                                // Each item uses the R.layout.row_image layout
                                                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image, parent, false);
                                                ImageViewHolder imageViewHolder = new ImageViewHolder(view);
                                                return imageViewHolder;
                                            }

                                            @Override
                                            protected void onBindViewHolder(final ImageViewHolder holder, int position, @NonNull final String model) {

                                                // Loads the image through the Glide helper; a tap
                                                // opens the detail screen with both the node
                                                // reference and this URL.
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


                                // Every event update builds a new adapter, so the previous one
                                // must stop listening before it is replaced, or it would keep
                                // receiving updates for a list it no longer drives.
                                RecyclerView.Adapter<?> previousImageAdapter = recyclerViewImage.getAdapter();
                                if (previousImageAdapter instanceof FirebaseRecyclerAdapter) {
                                    ((FirebaseRecyclerAdapter<?, ?>) previousImageAdapter).stopListening();
                                }
                                recyclerViewImage.setAdapter(recyclerAdapter);
                                // Nothing is shown until the adapter starts listening to its
                                // query.
                                recyclerAdapter.startListening();
                            }

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            progressDialog.dismiss();
                            Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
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
     * Reads the full profile, not profile_short, and uses its batch to look up
     * eventSubmission/<batch>/<eventKey>/<student key>; only whether that record exists matters.
     */
    private void readEventSubmission(){
        DatabaseReference databaseReferenceStudent = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("student")
                .child("profile")
                .child(localDB.getDefaultStudent());
        databaseReferenceStudent.keepSynced(true);
        databaseReferenceStudent.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapStudent) {


                // Replaces the field model with the full profile, or with null when it is missing.
                student = snapStudent.getValue(StudentModel.class);
                // Without the full profile there is no batch to read the registration under.
                if (student == null) {
                    return;
                }
                // snapStudent.getKey() is the default student's id, the last segment of the
                // profile reference.
                FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                        .child("center").child(localDB.getDefaultStudentCenter())
                        .child("batch").child("eventSubmission")
                        .child(student.getBatch()).child(eventKey)
                        .child(snapStudent.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange( DataSnapshot snapshot) {

                        // An existing record turns the button into a disabled "Registered" state
                        // with a green check; when no record exists, the button keeps its layout
                        // defaults.
                        if(snapshot.exists()){
                            buttonRegister.setText("Registered");
                            buttonRegister.setBackgroundColor(getResources().getColor(R.color.white));
                            buttonRegister.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_check_green), null, null, null);
                            buttonRegister.setTextColor(getResources().getColor(R.color.green));
                            buttonRegister.setEnabled(false);
                        }

                    }

                    @Override
                    public void onCancelled( DatabaseError error) {

                    }
                });
                // The dialog is hidden as soon as the registration read has been started, without
                // waiting for its answer.
                MyUtils.hideProgress(context, progressDialog);


            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Works out a file name, makes sure the completion receiver is registered, queues a
     * DownloadManager request that saves to the public Downloads folder, and records the download
     * id against the URL.
     */
    private void downloadFile(String attachmentUrl) {
        Uri attachmentUri = Uri.parse(attachmentUrl);
        String type = MyUtils.getMimeType(attachmentUri.toString());

        // Extension example: for a URL ending in "docs%2Freport.pdf?alt=media", getName gives that
        // last segment, the text from the last dot is ".pdf?alt=media", and cutting at "?" leaves
        // ".pdf". A dot at index 0 yields no extension.
        String fileName = new File(attachmentUrl).getName();
        String fileExtension = "";
        int dot = fileName.lastIndexOf(".");
        if (dot > 0) {
            fileExtension = fileName.substring(dot);
        }
        if (fileExtension.contains("?")) {
            fileExtension = fileExtension.substring(0, fileExtension.indexOf("?"));
        }
        int start = fileName.lastIndexOf("%2F");
        // The name from MyUtils.getFileName is preferred; if it is null or empty, the fallback is
        // "file " plus the current milliseconds plus the extension, for example "file 123456.pdf".
        String fn = MyUtils.getFileName(context, attachmentUri);
        if (fn == null) {
            fileName = "file " + System.currentTimeMillis() + fileExtension;
        } else if (fn.length() < 1) {
            fileName = "file " + System.currentTimeMillis() + fileExtension;
        } else {
            fileName = fn;
        }

        // The completion receiver is registered at the first download started. Completion is signalled
        // by DownloadManager's ACTION_DOWNLOAD_COMPLETE broadcast.
        if (!attachmentReceiverRegistered) {
            this.context.registerReceiver(attachmentDownloadCompleteReceive,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            attachmentReceiverRegistered = true;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(attachmentUrl));
        request.setDescription(getResources().getString(R.string.downloading));
        request.setTitle(fileName);
        // Lets the media scanner index the saved file once it is complete.
        request.allowScanningByMediaScanner();
        request.setMimeType(type);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // The computed name is used both as the notification title and as the saved file name in
        // Downloads.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = manager.enqueue(request);
        // The receiver only gets a download id, so this map is how it finds the URL that serves as
        // the LocalDB key.
        downloadIdUrlMap.put(id, attachmentUrl);
        Toast.makeText(context, getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();
    }

    /**
     * Entries are added once per started download and are not removed here.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();
    /**
     * Shared by downloadFile and onDestroy, so that the receiver is registered once and
     * unregistered only if it was registered.
     */
    private boolean attachmentReceiverRegistered = false;


    /**
     * Reacts only to DownloadManager's completion broadcast; a missing id extra reads as 0 and is
     * passed on unchanged.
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
     * Queries DownloadManager for this id and stores the local URI under the original URL whatever
     * the status, then opens the file only if the download succeeded and has a local URI.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // An unknown id yields an empty cursor, so nothing is stored or opened; the cursor is
        // closed either way.
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            String downloadUrl = downloadIdUrlMap.get(downloadId);
            // Downloads not started by this screen have no URL in the map and are not recorded.
            if (downloadUrl != null && downloadUrl.length() > 1) {
                localDB.setString(downloadUrl, downloadLocalUri);
            }
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        cursor.close();
    }

    /**
     * Opens a local file in whatever app handles its MIME type; a null URI does nothing.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(context, getPackageName() + ".provider", file);
            }
            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // The read grant lets the receiving app open the content URI without needing storage
            // permission of its own.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                //if file cannot be opened by any activity in the device
                Toast.makeText(context, "unable to open file", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Up goes to UserEventListActivity with CLEAR_TOP and finishes this screen instead of relying
            // on the default parent navigation. Every menu item is reported as handled.
            case android.R.id.home:
                Intent intent = new Intent(getApplicationContext(), UserEventListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
        }
        return true;
    }


    /**
     * Teardown releases each resource this screen started: Glide memory, thumbnail loaders, the
     * download receiver, the event listener and the image adapter.
     */
    @Override
    protected void onDestroy() {
        // Clear the cache of images loaded by glide
        Glide.get(this).clearMemory();

        // Release the thumbnail loaders
        for (YouTubeThumbnailLoader thumbnailLoader :
                mThumbnailViewToLoaderMap.values()) {
            // Frees every loader that was recorded against a thumbnail view.
            thumbnailLoader.release();
        }

        // Release the single thumbnail loader
        if (youTubeThumbnailLoader != null) {
            youTubeThumbnailLoader.release();
        }
        if (attachmentReceiverRegistered) {
            // Unregistering only when the flag is set keeps unregisterReceiver from being called
            // for a receiver that was never registered.
            this.context.unregisterReceiver(attachmentDownloadCompleteReceive);
            attachmentReceiverRegistered = false;
        }
        if (eventListener != null) {
            // Detaching the persistent listener keeps its callback from touching this screen's
            // views after it is destroyed.
            eventRef.removeEventListener(eventListener);
        }
        // Stops the current image adapter's query; earlier adapters were already stopped as they
        // were replaced.
        if (recyclerViewImage.getAdapter() instanceof FirebaseRecyclerAdapter) {
            ((FirebaseRecyclerAdapter<?, ?>) recyclerViewImage.getAdapter()).stopListening();
        }
        super.onDestroy();
    }


}
