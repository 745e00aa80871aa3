/*
 * Pairs a course's key and name with a batch's key and name and a checked flag that a list toggles
 * through setChecked; with no constructor, all four strings start null and checked starts false.
 */
package com.rallenix.edu.model;

/**
 * A course batch that can be ticked in a list.
 */
public class CheckedModel {

    private String courseKey;
    private String courseName;
    private String batchKey;
    private String batchName;
    /**
     * Nothing checks that the batch belongs to the course; each field is set on its own.
     */
    private boolean checked;

    public String getCourseKey() {
        return courseKey;
    }

    public void setCourseKey(String courseKey) {
        this.courseKey = courseKey;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getBatchKey() {
        return batchKey;
    }

    public void setBatchKey(String batchKey) {
        this.batchKey = batchKey;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
