/*
 * Holds a staff member's full profile as a plain bean: name, email, id, contact, designation and
 * image. StaffModelShort repeats all six of these and adds gender and a public key.
 */
package com.rallenix.edu.model;

/**
 * A staff member's profile, center/{c}/staff/profile/{uid}.
 */
public class StaffModel {

    private String name;
    private String email;
    /**
     * A stored field of its own, separate from the uid that names the node.
     */
    private String id;
    private String contact;
    private String designation;
    private String image;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
