/*
 * Holds one exam paper for the exam list: exam and paper keys and names, date and time as text,
 * and five flags; it has only getters and setters and no logic.
 */
package com.rallenix.edu.adapter;

/**
 * One exam paper as the exam list shows it.
 */
public class ExamUiModel {

    private String examKey;
    private String examName;
    private String paperKey;
    private String paperName;
    private String paperDate;
    private String paperTime;
    /**
     * Every flag except published starts false, and every string starts null until its setter
     * runs.
     */
    private boolean canStart;
    private boolean upcoming;
    /** The landing's open papers carry no published flag: a paper is shown unless marked unpublished. */
    private boolean published = true;
    private boolean hasAnswers;
    private boolean result;

    public String getExamKey() {
        return examKey;
    }

    public void setExamKey(String examKey) {
        this.examKey = examKey;
    }

    public String getExamName() {
        return examName;
    }

    public void setExamName(String examName) {
        this.examName = examName;
    }

    public String getPaperKey() {
        return paperKey;
    }

    public void setPaperKey(String paperKey) {
        this.paperKey = paperKey;
    }

    public String getPaperName() {
        return paperName;
    }

    public void setPaperName(String paperName) {
        this.paperName = paperName;
    }

    public String getPaperDate() {
        return paperDate;
    }

    public void setPaperDate(String paperDate) {
        this.paperDate = paperDate;
    }

    public String getPaperTime() {
        return paperTime;
    }

    public void setPaperTime(String paperTime) {
        this.paperTime = paperTime;
    }

    /**
     * isCanStart and isHasAnswers are the JavaBean getter forms of the field names, so bean-style
     * access sees the properties canStart and hasAnswers.
     */
    public boolean isCanStart() {
        return canStart;
    }

    public void setCanStart(boolean canStart) {
        this.canStart = canStart;
    }

    public boolean isUpcoming() {
        return upcoming;
    }

    public void setUpcoming(boolean upcoming) {
        this.upcoming = upcoming;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public boolean isHasAnswers() {
        return hasAnswers;
    }

    public void setHasAnswers(boolean hasAnswers) {
        this.hasAnswers = hasAnswers;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }
}
