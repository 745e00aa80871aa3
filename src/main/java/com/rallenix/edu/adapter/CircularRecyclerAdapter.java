/*
 * Binds bulletin posts from a list of CircularModel into cards with a title, a date, an expandable
 * description, downloadable attachments, an optional YouTube thumbnail, and either one image or a
 * nested Firebase-backed image list. Attachment taps go through a local cache that maps each URL
 * to its downloaded URI: a cached file that still exists is opened directly. Otherwise
 * DownloadManager fetches the file, and a broadcast receiver, registered on the first download,
 * records the new URI and opens the file when the download completes. Thumbnail loaders, the
 * receiver and every started image adapter are kept in fields so that onDestroy, which the owner
 * must call, can release, unregister and stop them.
 */
package com.rallenix.edu.adapter;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.activity.ActivityVideo;
import com.rallenix.edu.activity.ImageDetailsActivity;
import com.rallenix.edu.helper.ExpandableTextView;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.CircularViewHolder;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.CircularModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CircularRecyclerAdapter extends RecyclerView.Adapter<CircularViewHolder> {
    private final Context context;

    private ArrayList<CircularModel> circularList;
    private DatabaseReference ref;
    private YouTubeThumbnailLoader youTubeThumbnailLoader;
    /**
     * Maps each DownloadManager id to the URL it was enqueued for, since the completion broadcast
     * carries only the id and the local copy must be cached under the original URL.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();
    /**
     * Guards registerReceiver so the receiver is registered at most once, and lets onDestroy
     * unregister it only when it was registered.
     */
    private boolean downloadReceiverRegistered;
    /**
     * Holds one loader per thumbnail view, so a recycled view that is initialized again can have
     * its older loader released.
     */
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    // Every started row image adapter, so that onDestroy can stop them all.
    private final List<FirebaseRecyclerAdapter> imageAdapters = new ArrayList<>();
    private LayoutInflater inflater;
    private LocalDB localDB;
    public ClickListener clickListener;

    public CircularRecyclerAdapter(Context context, ArrayList<CircularModel> circularList, DatabaseReference ref, LayoutInflater inflater) {
        this.circularList = circularList;
        this.context = context;
        // LocalDB serves here as a string store from each attachment URL to the local URI of its
        // last download.
        this.localDB  = new LocalDB(context);
        this.ref = ref;
        this.inflater = inflater;
        mThumbnailViewToLoaderMap = new HashMap<>();
    }

    @Override
    public CircularViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bulletin, parent, false);
        return new CircularViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CircularViewHolder viewHolder, final int position) {

        final CircularModel model = circularList.get(position);
        viewHolder.textViewPostTitle.setText(String.valueOf(model.getTitle()));
        viewHolder.textViewDescription.setText(String.valueOf(model.getDescription()));
        String key = model.getKey();
        viewHolder.textViewPostTitle.setText(model.getTitle());
        viewHolder.textViewDescription.setText(model.getDescription());
        viewHolder.textViewPostDate.setText(model.getDate());
        // Holders are recycled, so every optional section is hidden first and only the ones this
        // model needs are shown again below.
        viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
        viewHolder. relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
        viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
        viewHolder.recyclerViewImage.setVisibility(View.GONE);
        // A recycled holder may still carry the nested image adapter of an earlier post; stopping
        // it ends its listening on that post's images, and removing it keeps imageAdapters to the
        // adapters still in use.
        RecyclerView.Adapter<?> previousImageAdapter = viewHolder.recyclerViewImage.getAdapter();
        if (previousImageAdapter instanceof FirebaseRecyclerAdapter) {
            ((FirebaseRecyclerAdapter<?, ?>) previousImageAdapter).stopListening();
            imageAdapters.remove(previousImageAdapter);
        }

        viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
        // This listener only keeps the button's label and icon in step with the expanded state;
        // the button's own click is what toggles the text.
        viewHolder.textViewDescription.setOnExpandListener(new ExpandableTextView.OnExpandListener() {
            @Override
            public void onExpand(final ExpandableTextView view) {
                viewHolder.buttonExpandCollapse.setText(context.getString(R.string.show_less));
                viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand, 0, 0, 0);


            }

            @Override
            public void onCollapse(final ExpandableTextView view) {
                viewHolder.buttonExpandCollapse.setText(context.getString(R.string.show_more));
                viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_collapse, 0, 0, 0);


            }
        });

        viewHolder.buttonExpandCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                viewHolder.textViewDescription.toggle();
            }
        });
        // Every bind starts collapsed, so a recycled row never shows a new post already expanded.
        viewHolder.textViewDescription.collapse();


        // The toggle button appears only for descriptions longer than 200 characters: 201
        // characters show it, while exactly 200 hide it.
        if (model.getDescription().length() > 200) {
            viewHolder.buttonExpandCollapse.setVisibility(View.VISIBLE);
            if (model.getDescription().length() < 200) {
                model.getDescription().length();
            }
        } else {
            viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
        }

        ///FILES
        viewHolder.linearLayoutAttachment.setVisibility(View.GONE);

        // Only the map's values are used, each one an attachment URL, and each produces one
        // row_attachment view.
        final Map<String, String> files = model.getFiles();
        if (files != null && files.size() > 0) {
            viewHolder.linearLayoutAttachment.setVisibility(View.VISIBLE);
            // Clearing the container first stops a recycled row from piling up attachment rows
            // from earlier binds.
            viewHolder.linearLayoutAttachment.removeAllViews();

            for (Object key1 : files.keySet()) {
                final String attachmentUrl = files.get(key1.toString());
                final Uri attachmentUri = Uri.parse(attachmentUrl);
                View attachView = inflater.inflate(R.layout.row_attachment, viewHolder.linearLayoutAttachment, false);
                TextView textViewAttachment = attachView.findViewById(R.id.textViewAttachment);
                textViewAttachment.setText(MyUtils.getFileName(context, attachmentUri));

                attachView.findViewById(R.id.imageButtonDownloadAttachment).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Without storage permission, the tap only asks for it and returns, so the
                        // user has to tap again after granting it.
                        if (!MyUtils.hasStoragePermission(context)) {
                            Toast.makeText(context, context.getResources().getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();
                            MyUtils.requestStoragePermission(context);
                            return;
                        }

                        // Open the previously downloaded copy if it still exists, otherwise download again
                        if (localDB.getString(attachmentUrl) != null) {
                            Uri uri = Uri.parse(localDB.getString(attachmentUrl));
                            // A cached value whose parsed URI has no path cannot be checked on
                            // disk, so the file is downloaded again.
                            if (uri.getPath() == null) {
                                downloadFile(attachmentUrl);
                            } else {
                                File file = new File(uri.getPath());
                                if (file.exists()) {

                                    // The MIME type is guessed from the remote URL, not from the
                                    // cached file.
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

                viewHolder.linearLayoutAttachment.addView(attachView);
            }


        }

        if (model.getVideo() != null) {
            // A video id of one character or fewer is treated as no video.
            if (model.getVideo().length() > 1) {
                viewHolder. relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);
                viewHolder.youTubeThumbnailView.setTag(model.getVideo());

                viewHolder.youTubeThumbnailView.initialize(context.getString(R.string.youtube_developer_key), new YouTubeThumbnailView.OnInitializedListener() {
                    @Override
                    public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader myouTubeThumbnailLoader) {
                        // This field holds the loader from the latest successful initialization in
                        // any row; onDestroy releases it in addition to the map's loaders.
                        youTubeThumbnailLoader = myouTubeThumbnailLoader;

                        // put returns the loader this view held before, and releasing that one
                        // when it differs leaves one live loader per view.
                        YouTubeThumbnailLoader previousLoader = mThumbnailViewToLoaderMap.put(youTubeThumbnailView, youTubeThumbnailLoader);
                        if (previousLoader != null && previousLoader != youTubeThumbnailLoader) {
                            previousLoader.release();
                        }
                        youTubeThumbnailLoader.setVideo(model.getVideo());

                    }

                    @Override
                    public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {

                    }
                });

                // Play opens ActivityVideo with the video id and title as extras instead of
                // playing the video in the card.
                viewHolder.ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent i = new Intent(context, ActivityVideo.class);
                        i.putExtra("videoId", model.getVideo());
                        i.putExtra("videoTitle", model.getTitle());
                        context.startActivity(i);
                    }
                });
            } else {
                viewHolder. relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
            }
        } else {
            viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
        }
        Map<String, String> images = model.getImages();
        // A post with no images map ends the bind here; a non-null but empty map gives imageCount
        // 0 and continues to the nested list path below.
        if (images == null) {
            viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
            viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);

            return;
        }

        int imageCount = images.size();
        // keepSynced on this reference and on the key-ordered query keeps the post's images node
        // cached locally, and imageDbRef, the reference's URL string, is later passed to
        // ImageDetailsActivity as "url".
        final DatabaseReference imagesDatabaseReference = ref.child(model.getKey()).child("images");

        imagesDatabaseReference.keepSynced(true);
        final String imageDbRef = imagesDatabaseReference.getRef().toString();
        Query query = ref.child(key).child("images").orderByKey();
        query.keepSynced(true);

        // The loop leaves the last value visited in keysValue; it is used only when imageCount is
        // 1, where that value is the sole image URL.
        String keysValue = "";
        final String finalKeysValue;
        for (Object key1 : images.keySet()) {
            keysValue = images.get(key1.toString());

        }
        finalKeysValue = keysValue;

        // A single image is loaded with Glide into the large image view, and a tap sends both the
        // node URL and that image URL; the return skips the nested list.
        if (imageCount == 1) {
            viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.VISIBLE);
            viewHolder.imageViewPostSingleImage.setVisibility(View.VISIBLE);

            MyUtils.loadThumbnailGlide(context, viewHolder.imageViewPostSingleImage, keysValue);


            viewHolder.imageViewPostSingleImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent i = new Intent(context, ImageDetailsActivity.class);
                    i.putExtra("url", imageDbRef);
                    i.putExtra("imageUrl", finalKeysValue);
                    context.startActivity(i);

                }
            });

            return;
        }
        // Two or more images, or an empty map, are shown by a nested FirebaseRecyclerAdapter whose
        // rows come from the key-ordered query, with each value read as an image URL String.
        viewHolder.recyclerViewImage.setVisibility(View.VISIBLE);
        FirebaseRecyclerOptions<String> options = new FirebaseRecyclerOptions.Builder<String>()
                .setQuery(query, String.class)
                .build();


        FirebaseRecyclerAdapter<String, ImageViewHolder> firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {
            @Override
            public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image, parent, false);
                return new ImageViewHolder(view);


            }

            @Override
            protected void onBindViewHolder(final ImageViewHolder imageViewHolder, int position, final String model) {
                // Each nested row loads its own thumbnail and opens ImageDetailsActivity with the
                // shared node URL plus that row's image URL.
                MyUtils.loadThumbnailGlide(context, imageViewHolder.imageViewSingleRecyclerImage, model);

                imageViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(context, ImageDetailsActivity.class);
                        i.putExtra("url", imageDbRef);
                        i.putExtra("imageUrl", model);
                        context.startActivity(i);

                    }
                });
            }


        };


        viewHolder.recyclerViewImage.setAdapter(firebaseRecyclerAdapter);
        // startListening attaches the query listener, and recording the adapter lets a later
        // rebind of this holder or onDestroy stop it.
        firebaseRecyclerAdapter.startListening();
        imageAdapters.add(firebaseRecyclerAdapter);


    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's data set.
     * @return The data at the specified position.
     */
    public CircularModel getItem(int position) {
        return circularList.get(position);
    }

    @Override
    public int getItemCount() {
        return circularList.size();
    }

    /**
     * Builds a DownloadManager request that saves into the public Downloads folder, remembers its
     * id against the URL, and leaves opening the file to the completion receiver.
     */
    private void downloadFile(String url) {
        MyUtils.logThis("downloadFile");
        Uri attachmentUri = Uri.parse(url);
        String attachmentMimeType = MyUtils.getMimeType(attachmentUri.toString());
        // For a name such as "report.pdf?alt=media", lastIndexOf(".") is 6, giving
        // ".pdf?alt=media", and cutting at "?" leaves ".pdf"; a name whose only dot is at index 0
        // gets no extension.
        String filenameS = new File(url).getName();
        int extPos = filenameS.lastIndexOf(".");
        String fileExtension = "";
        if (extPos > 0) fileExtension = filenameS.substring(extPos);
        if (fileExtension.contains("?"))
            fileExtension = fileExtension.substring(0, fileExtension.indexOf("?"));

        int slashPos = filenameS.lastIndexOf("%2F");


        // When MyUtils.getFileName gives null or an empty string, the title and saved name fall
        // back to "file " plus the current time in milliseconds plus the extension, such as "file
        // <millis>.pdf".
        String fileName = MyUtils.getFileName(context, attachmentUri);
        if (fileName == null) fileName = "file " + System.currentTimeMillis() + fileExtension;
        else if (fileName.length() < 1)
            fileName = "file " + System.currentTimeMillis() + fileExtension;


        // The receiver is registered lazily on the first download, so adapters that never download
        // register nothing.
        if (!downloadReceiverRegistered) {
            context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadReceiverRegistered = true;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription(context.getResources().getString(R.string.downloading));
        request.setTitle(fileName);

        request.allowScanningByMediaScanner();
        request.setMimeType(attachmentMimeType);

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long fileDownloadedId = manager.enqueue(request);
        // The id returned by enqueue is the only link from the completion broadcast back to this
        // URL.
        downloadIdUrlMap.put(fileDownloadedId, url);

        MyUtils.logThis("fileDownloadedId=" + fileDownloadedId);
        Toast.makeText(context, context.getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();

    }

    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A broadcast without the id extra yields 0 as the id.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    /**
     * Looks up the finished download by id. When a cursor row exists, it caches the local URI
     * under the original URL, and it opens the file only if the status is successful and the URI
     * is non-null. The cache write does not depend on the status.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();

        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            // Ids missing from downloadIdUrlMap, and URLs of length 0 or 1, are not cached.
            String url = downloadIdUrlMap.get(downloadId);
            if (url != null && url.length() > 1) {
                localDB.setString(url, downloadLocalUri);

            }
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
    }

    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {

                File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // If no installed app handles this type, a toast reports it instead of the exception
            // escaping.
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {

                Toast.makeText(context, "unable to open file", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;

    }

    public interface ClickListener {
        void onItemClick(View v, CircularModel model, int position);
    }

    /**
     * Releases every mapped thumbnail loader and the latest loader, unregisters the download
     * receiver if it was registered, and stops every recorded nested image adapter; resetting the
     * flag makes a second call skip unregistering.
     */
    public void onDestroy() {
        for (YouTubeThumbnailLoader loader : mThumbnailViewToLoaderMap.values()) {
            loader.release();
        }
        if (youTubeThumbnailLoader != null)
            youTubeThumbnailLoader.release();
        if (downloadReceiverRegistered) {
            context.unregisterReceiver(attachmentDownloadCompleteReceive);
            downloadReceiverRegistered = false;
        }
        for (FirebaseRecyclerAdapter imageAdapter : imageAdapters) {
            imageAdapter.stopListening();
        }
    }
}
