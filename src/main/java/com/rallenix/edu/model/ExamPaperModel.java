package com.rallenix.edu.model;

/**
 * One paper of an exam, center/{c}/exam/structure/{batch}/{exam}/subjects/{paper}: its day and its start and
 * end times (epoch milliseconds), open (can be taken any time) and published.
 */
public class ExamPaperModel {

    private long date;
    private long start;
    private long end;
    private boolean open;
    private boolean published;

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }
}
