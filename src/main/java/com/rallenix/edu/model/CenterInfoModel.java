/*
 * Holds a center's profile and settings as plain properties, each with a getter and a setter and
 * no logic or checks. There is no constructor, so an instance starts with null strings and map, 0
 * for the long values and false for appAttendance, and a mapper or the setters fill it field by
 * field. Latitude and longitude are the only boxed numbers, so they alone can report an absent
 * value as null.
 */
package com.rallenix.edu.model;

import java.util.Map;

/**
 * The center's own details, center/{c}/info. Times and dates are epoch milliseconds.
 */
public class CenterInfoModel {

    private String name;
    private String description;
    private String address;
    private String logo;
    /**
     * Primitive longs, so an unset start or end time reads as 0, which is the epoch itself rather
     * than no time; nothing checks that endTime comes after startTime.
     */
    private long startTime;
    private long endTime;
    /**
     * Boxed Double, so a missing coordinate stays null; unboxing getLatitude() or getLongitude()
     * into a double without a null check throws NullPointerException.
     */
    private Double latitude;
    private Double longitude;
    private String contact;
    private String email;
    private String website;
    private String facebook;
    private String google;
    private String twitter;
    private String linkedin;
    private String justdial;
    private String thought;
    private String thoughtAuthor;
    /**
     * Keyed strings; null until set, and getImages returns this same map rather than a copy, so
     * changes made through it change this object.
     */
    private Map<String, String> images;
    /**
     * Three numbered slots of text, image and link; nothing ties the three values of a slot
     * together, so any of them may be set while the others stay null.
     */
    private String extraText1;
    private String extraImage1;
    private String extraUrl1;
    private String extraText2;
    private String extraImage2;
    private String extraUrl2;
    private String extraText3;
    private String extraImage3;
    private String extraUrl3;
    /**
     * Plain longs with no ordering enforced here; latestVersion may be set below stableVersion,
     * and both read 0 when unset.
     */
    private long latestVersion;
    private long stableVersion;
    /**
     * 0 when unset, like the other primitive longs.
     */
    private long sessionStart;
    /**
     * Stored as plain strings; nothing here checks that they name an existing batch or course.
     */
    private String openBatch;
    private String openCourse;
    /**
     * Reads false when the key is absent, so an unset switch behaves the same as one turned off.
     */
    private boolean appAttendance;
    /**
     * Accessed through getENV/setENV and getMID/setMID, whose spelling differs from the field
     * names env and mid; a mapper that derives property names from accessors takes the name from
     * the methods, so check the stored key before renaming either side.
     */
    private String env;
    private String mid;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getGoogle() {
        return google;
    }

    public void setGoogle(String google) {
        this.google = google;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getLinkedin() {
        return linkedin;
    }

    public void setLinkedin(String linkedin) {
        this.linkedin = linkedin;
    }

    public String getJustdial() {
        return justdial;
    }

    public void setJustdial(String justdial) {
        this.justdial = justdial;
    }

    public String getThought() {
        return thought;
    }

    public void setThought(String thought) {
        this.thought = thought;
    }

    public String getThoughtAuthor() {
        return thoughtAuthor;
    }

    public void setThoughtAuthor(String thoughtAuthor) {
        this.thoughtAuthor = thoughtAuthor;
    }

    public Map<String, String> getImages() {
        return images;
    }

    public void setImages(Map<String, String> images) {
        this.images = images;
    }

    public String getExtraText1() {
        return extraText1;
    }

    public void setExtraText1(String extraText1) {
        this.extraText1 = extraText1;
    }

    public String getExtraImage1() {
        return extraImage1;
    }

    public void setExtraImage1(String extraImage1) {
        this.extraImage1 = extraImage1;
    }

    public String getExtraUrl1() {
        return extraUrl1;
    }

    public void setExtraUrl1(String extraUrl1) {
        this.extraUrl1 = extraUrl1;
    }

    public String getExtraText2() {
        return extraText2;
    }

    public void setExtraText2(String extraText2) {
        this.extraText2 = extraText2;
    }

    public String getExtraImage2() {
        return extraImage2;
    }

    public void setExtraImage2(String extraImage2) {
        this.extraImage2 = extraImage2;
    }

    public String getExtraUrl2() {
        return extraUrl2;
    }

    public void setExtraUrl2(String extraUrl2) {
        this.extraUrl2 = extraUrl2;
    }

    public String getExtraText3() {
        return extraText3;
    }

    public void setExtraText3(String extraText3) {
        this.extraText3 = extraText3;
    }

    public String getExtraImage3() {
        return extraImage3;
    }

    public void setExtraImage3(String extraImage3) {
        this.extraImage3 = extraImage3;
    }

    public String getExtraUrl3() {
        return extraUrl3;
    }

    public void setExtraUrl3(String extraUrl3) {
        this.extraUrl3 = extraUrl3;
    }

    public long getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(long latestVersion) {
        this.latestVersion = latestVersion;
    }

    public long getStableVersion() {
        return stableVersion;
    }

    public void setStableVersion(long stableVersion) {
        this.stableVersion = stableVersion;
    }

    public long getSessionStart() {
        return sessionStart;
    }

    public void setSessionStart(long sessionStart) {
        this.sessionStart = sessionStart;
    }

    public String getOpenBatch() {
        return openBatch;
    }

    public void setOpenBatch(String openBatch) {
        this.openBatch = openBatch;
    }

    public String getOpenCourse() {
        return openCourse;
    }

    public void setOpenCourse(String openCourse) {
        this.openCourse = openCourse;
    }

    public boolean isAppAttendance() {
        return appAttendance;
    }

    public void setAppAttendance(boolean appAttendance) {
        this.appAttendance = appAttendance;
    }

    /**
     * Returns the string unchanged; an absent value is null.
     */
    public String getENV() {
        return env;
    }

    public void setENV(String env) {
        this.env = env;
    }

    public String getMID() {
        return mid;
    }

    public void setMID(String mid) {
        this.mid = mid;
    }
}
