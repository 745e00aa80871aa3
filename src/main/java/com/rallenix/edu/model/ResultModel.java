package com.rallenix.edu.model;

import java.util.Map;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One result of a student, center/{c}/exam/result/{student}: scores by subject key, out of maxmarks each.
 */
public class ResultModel {

    private String title;
    private String description;
    private Long date;
    private Map<String, Integer> scores;
    private int maxmarks;
    private Map<String, String> attachment;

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

    public Map<String, Integer> getScores() {
        return scores;
    }

    public void setScores(Map<String, Integer> scores) {
        this.scores = scores;
    }

    public int getMaxmarks() {
        return maxmarks;
    }

    public void setMaxmarks(int maxmarks) {
        this.maxmarks = maxmarks;
    }

    public Map<String, String> getAttachment() {
        return attachment;
    }

    public void setAttachment(Map<String, String> attachment) {
        this.attachment = attachment;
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
