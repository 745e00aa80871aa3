package com.rallenix.edu.model;

/**
 * One message of a live class chat, center/{c}/batch/chat/{batch}/{lecture}/{key}. A new message is dated
 * when created, so that it sorts last by date.
 */
public class ChatModel {

    private String message;
    private String user;
    private long date;

    public ChatModel() {
        date = System.currentTimeMillis();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
