package com.rallenix.edu.model;

import java.util.Map;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A post: circular, study material, live class, event or article. The date is stored as epoch milliseconds;
 * key is the post's own key, filled in by the app.
 */
public class CircularModel {

    private String title;
    private String description;
    private Long date;
    private Map<String, String> files;
    private Map<String, String> images;
    private String video;
    private String url;
    private String key;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, String> getFiles() {
        return files;
    }

    public void setFiles(Map<String, String> files) {
        this.files = files;
    }

    public Map<String, String> getImages() {
        return images;
    }

    public void setImages(Map<String, String> images) {
        this.images = images;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * The stored epoch milliseconds as d MMM yyyy (default locale and time zone), empty when absent.
     */
    public String getDate() {
        if (date == null) return "";
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(date));
    }

    public void setDate(Long date) {
        this.date = date;
    }
}
