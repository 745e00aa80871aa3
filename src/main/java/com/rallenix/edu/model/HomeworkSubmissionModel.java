package com.rallenix.edu.model;

import java.util.Map;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A student's answer to a homework, center/{c}/batch/homeworkSubmission/{batch}/{homework}/{student}.
 */
public class HomeworkSubmissionModel {

    private String comment;
    private Long date;
    private Map<String, String> images;

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Map<String, String> getImages() {
        return images;
    }

    public void setImages(Map<String, String> images) {
        this.images = images;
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
