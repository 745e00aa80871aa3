/*
 * Pages through full-screen images, one page per URL, each with a zoomable view and a download
 * button. A tap first checks storage permission, then looks up the URL in LocalDB for a local URI
 * saved by an earlier download. If that file still exists it is opened directly; otherwise the URL
 * is queued with DownloadManager. A completion receiver, registered with the first queued download
 * and unregistered once no download ids are pending, saves the local URI under the URL and opens
 * the file.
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
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FullScreenImageAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<String> imageArrayList;
    private LocalDB localDB;
    /**
     * Maps each download id returned by enqueue to its source URL. The receiver reads this map to
     * save the local URI and removes each id after handling it.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();
    /**
     * Keeps the receiver from being registered twice or unregistered while not registered.
     */
    private boolean receiverRegistered = false;

    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Falls back to 0 when the extra is missing; that id matches no entry in the map.
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // Must run before the id is removed, because it reads the map to find the URL
                // whose local URI it stores.
                openDownloadedAttachment(context, downloadId);
                downloadIdUrlMap.remove(downloadId);
                if (downloadIdUrlMap.isEmpty() && receiverRegistered) {
                    receiverRegistered = false;
                    // Unregisters on the adapter's own context, the one it was registered on in
                    // downloadFile, not on the context passed to onReceive.
                    FullScreenImageAdapter.this.context.unregisterReceiver(this);
                }
            }
        }
    };

    public FullScreenImageAdapter(Context activity, ArrayList<String> imageArrayList) {
        this.context = activity;
        localDB = new LocalDB(activity);
        this.imageArrayList = imageArrayList;
    }

    @Override
    public int getCount() {
        return imageArrayList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated page view itself as the key, so an identity check
        // is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.content_fullscreen_image, container, false);

        PhotoView photoView = (PhotoView) view.findViewById(R.id.imageViewFullScreenImage);
        ImageButton imageButtonDownload = (ImageButton) view.findViewById(R.id.imageButtonDownload);

        MyUtils.loadFullImage(context, photoView, imageArrayList.get(position));

        final String attachmentUrl = imageArrayList.get(position);
        final Uri attachmentUri = Uri.parse(attachmentUrl);

        imageButtonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // check for storage permission
                if (!MyUtils.hasStoragePermission(context)) {
                    Toast.makeText(context, context.getResources().getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();
                    MyUtils.requestStoragePermission(context);
                    return;
                }

                // download only if file is not already downloaded
                if (localDB.getString(attachmentUrl) != null) {
                    // LocalDB stores the local URI as a string keyed by the remote URL. A URI with
                    // no path, or a file no longer on disk, falls back to downloading again.
                    Uri localUri = Uri.parse(localDB.getString(attachmentUrl));
                    if (localUri.getPath() == null) {
                        downloadFile(attachmentUrl);
                        return;
                    }
                    File downloadedFile = new File(localUri.getPath());
                    if (downloadedFile.exists()) {
                        // The MIME type is guessed from the remote URL, not from the local file.
                        String mimeType = MyUtils.getMimeType(attachmentUri.toString());
                        openDownloadedAttachment(context, localUri, mimeType);
                    } else {
                        downloadFile(attachmentUrl);
                    }
                } else {
                    downloadFile(attachmentUrl);
                }
            }
        });

        // The page must be added to the container here; destroyItem removes it again.
        container.addView(view);
        return view;
    }

    private void downloadFile(String attachmentUrl) {
        Uri attachmentUri = Uri.parse(attachmentUrl);
        final String mimeType = MyUtils.getMimeType(attachmentUri.toString());

        // The extension runs from the last dot of the URL's final segment and is cut at any query
        // string, so "notes.pdf?alt=media" gives ".pdf". A name with no dot, or only a dot at
        // index 0, gives no extension.
        File file = new File(attachmentUrl);
        String name = file.getName();
        int i = name.lastIndexOf(".");
        String extension = "";
        if (i > 0) {
            extension = name.substring(i);
        }

        if (extension.contains("?")) {
            extension = extension.substring(0, extension.indexOf("?"));
        }

        i = name.lastIndexOf("%2F");

        // When MyUtils returns a null or empty name, the title falls back to "file " followed by
        // the current time in milliseconds and the extension.
        String title = MyUtils.getFileName(context, attachmentUri);
        if (title == null) {
            title = "file " + System.currentTimeMillis() + extension;
        } else {
            if (title.length() < 1) {
                title = "file " + System.currentTimeMillis() + extension;
            }
        }

        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered before enqueue so that a download finishing quickly is not missed.
        if (!receiverRegistered) {
            context.registerReceiver(attachmentDownloadCompleteReceive, intentFilter);
            receiverRegistered = true;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(attachmentUrl));
        request.setDescription(context.getResources().getString(R.string.downloading));
        request.setTitle(title);
        request.allowScanningByMediaScanner();
        request.setMimeType(mimeType);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file is saved in the public Downloads folder under the title, so the title also
        // becomes the file name.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title);

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = manager.enqueue(request);

        // Recorded so the completion receiver can map the id back to its URL.
        downloadIdUrlMap.put(id, attachmentUrl);
        Toast.makeText(context, context.getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up the finished download by id, saves its local URI under the source URL, and opens it
     * if the download succeeded.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // An id with no row in DownloadManager is skipped, and nothing is stored or opened.
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            String downloadFileUrl = downloadIdUrlMap.get(downloadId);

            // save local uri
            if (downloadFileUrl != null) {
                // Stored whatever the status, before the success check. URLs of one character or
                // less are skipped.
                if (downloadFileUrl.length() > 1) {
                    localDB.setString(downloadFileUrl, downloadLocalUri);
                }
            }

            // open attachment
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                // Opens the file only when the download succeeded and reported a local URI.
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        cursor.close();
    }

    /**
     * Opens the given URI in whatever app handles the MIME type; a null URI does nothing.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // Lets the receiving app read the content URI.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // When no app can open the type, the user gets a toast instead of a crash.
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "unable to open file", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view that instantiateItem added.
        container.removeView((RelativeLayout) object);
    }
}
