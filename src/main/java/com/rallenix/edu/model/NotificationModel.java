package com.rallenix.edu.model;

/**
 * A notification to send, center/{c}/notification/{key}: to the topic (a student key or a staff uid), with
 * the screen (activity) it opens, the key of what it is about, and its sms setting ("Both", "App", "NonApp",
 * "No" or "").
 */
public class NotificationModel {

    private String topic;
    private String title;
    private String activity;
    private String description;
    private String key;
    private String sms;

    public NotificationModel(String topic, String title, String activity, String description, String key, String sms) {
        this.topic = topic;
        this.title = title;
        this.activity = activity;
        this.description = description;
        this.key = key;
        this.sms = sms;
    }

    public String getTopic() {
        return topic;
    }

    public String getTitle() {
        return title;
    }

    public String getActivity() {
        return activity;
    }

    public String getDescription() {
        return description;
    }

    public String getKey() {
        return key;
    }

    public String getSms() {
        return sms;
    }
}
