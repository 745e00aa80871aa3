/*
 * Holds the short form of a staff profile read from profile_short: name, id, designation, gender,
 * image, email and contact. After reading, the app fills in key so the caller knows which uid the
 * record came from.
 */
package com.rallenix.edu.model;

/**
 * A staff member's short profile, center/{c}/staff/profile_short/{uid}; key is filled in by the app.
 */
public class StaffModelShort {

    public String key;

    private String name;
    private String id;
    private String designation;
    private String gender;
    private String image;
    private String email;
    private String contact;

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

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }
}
