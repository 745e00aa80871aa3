package com.rallenix.edu.model;

/**
 * One homework of center/{c}/batch/homework/{batch}: a post (title, description, date, files, images,
 * video) that students may answer. lastDate is epoch milliseconds, absent when the homework has no last date.
 */
public class HomeworkModel extends CircularModel {

    private boolean submittable;
    private Long lastDate;

    public boolean isSubmittable() {
        return submittable;
    }

    public void setSubmittable(boolean submittable) {
        this.submittable = submittable;
    }

    public Long getLastDate() {
        return lastDate;
    }

    public void setLastDate(Long lastDate) {
        this.lastDate = lastDate;
    }
}
