/*
 * Holds the lighter student record from profile_short: name, id, roll, course and batch with their
 * names, gender, image, contact and an active flag. key and center are public fields that the app
 * sets after reading, to record which student and which center the record belongs to.
 */
package com.rallenix.edu.model;

/**
 * A student's short profile, center/{c}/student/profile_short/{student}; key and center are filled in by the app.
 */
public class StudentShortModel {

    public String key;
    public String center;

    private String name;
    private String id;
    private String roll;
    /**
     * course and batch hold keys: in the exam test, s1's short profile has course 'c10', which
     * names course/details/c10, and batch 'b10a', which names the exam structure node b10a.
     */
    private String course;
    private String batch;
    private String courseName;
    private String batchName;
    private String gender;
    private String image;
    private String contact;
    /**
     * Mapped as the property active through isActive and setActive; as a primitive, a record
     * without it reads as false.
     */
    private boolean active;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRoll() {
        return roll;
    }

    public void setRoll(String roll) {
        this.roll = roll;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
