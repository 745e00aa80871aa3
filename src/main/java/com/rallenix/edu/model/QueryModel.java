package com.rallenix.edu.model;

/**
 * A student's query and the center's reply, center/{c}/student/messaging/{student}/{key}.
 */
public class QueryModel {

    private long date;
    private String message;
    private String reply;
    private String student;
    private String subject;

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public String getStudent() {
        return student;
    }

    public void setStudent(String student) {
        this.student = student;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
