package com.rallenix.edu.model;

/**
 * A student found by a search: name, center, programme and photo.
 */
public class SearchStudentModel {

    /** The student's key under student/profile_short; filled in by the app. */
    public String key;
    private String name;
    private String center;
    private String programme;
    private String image;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCenter() {
        return center;
    }

    public void setCenter(String center) {
        this.center = center;
    }

    public String getProgramme() {
        return programme;
    }

    public void setProgramme(String programme) {
        this.programme = programme;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
