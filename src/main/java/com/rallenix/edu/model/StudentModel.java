/*
 * Holds a student's full profile as a bean mapped by Firebase: identity and enrolment fields,
 * contact and personal details, two epoch-millisecond dates, two addresses and a nested Guardian
 * for each parent. The mapper creates it through the implicit no-argument constructor and fills
 * each property named by a getter/setter pair, so renaming an accessor changes the stored child it
 * reads and writes. key sits outside that mapping and stays null after a read until the caller
 * sets it.
 */
package com.rallenix.edu.model;

import com.google.firebase.database.Exclude;

/**
 * A student's profile, center/{c}/student/profile/{student} (and admissions/{key}, archive/{key}); dob and doa
 * are epoch milliseconds. key is filled in by the app and not stored.
 */
public class StudentModel {

    @Exclude
    public String key;

    private String name;
    private String id;
    private String roll;
    /**
     * course and batch are kept alongside courseName and batchName, and nothing in this class
     * keeps a key and its name in step when either one changes.
     */
    private String course;
    private String batch;
    private String courseName;
    private String batchName;
    private String contact;
    private String email;
    private String gender;
    private String image;
    private String bloodGroup;
    private String aadhaar;
    private String religion;
    private String caste;
    private String term;
    private String house;
    /**
     * dob and doa are primitive epoch milliseconds, so a profile stored without them reads back as
     * 0 rather than null, unlike the Long lastDate in HomeworkModel.
     */
    private long dob;
    private long doa;
    private String permanentAddress;
    private String currentAddress;
    /**
     * father and mother are nested child objects mapped through Guardian; each one is null when
     * its child node is absent.
     */
    private Guardian father;
    private Guardian mother;

    /**
     * Each getter/setter pair below names one stored child; for example, getBloodGroup and
     * setBloodGroup map the child bloodGroup.
     */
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

    public String getBloodGroup() {
        return bloodGroup;
    }

    public void setBloodGroup(String bloodGroup) {
        this.bloodGroup = bloodGroup;
    }

    public String getAadhaar() {
        return aadhaar;
    }

    public void setAadhaar(String aadhaar) {
        this.aadhaar = aadhaar;
    }

    public String getReligion() {
        return religion;
    }

    public void setReligion(String religion) {
        this.religion = religion;
    }

    public String getCaste() {
        return caste;
    }

    public void setCaste(String caste) {
        this.caste = caste;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    /**
     * Returns the raw milliseconds; formatting is left to callers, unlike
     * HomeworkSubmissionModel.getDate, which formats its own date.
     */
    public long getDob() {
        return dob;
    }

    public void setDob(long dob) {
        this.dob = dob;
    }

    public long getDoa() {
        return doa;
    }

    public void setDoa(long doa) {
        this.doa = doa;
    }

    public String getPermanentAddress() {
        return permanentAddress;
    }

    public void setPermanentAddress(String permanentAddress) {
        this.permanentAddress = permanentAddress;
    }

    public String getCurrentAddress() {
        return currentAddress;
    }

    public void setCurrentAddress(String currentAddress) {
        this.currentAddress = currentAddress;
    }

    public Guardian getFather() {
        return father;
    }

    public void setFather(Guardian father) {
        this.father = father;
    }

    public Guardian getMother() {
        return mother;
    }

    public void setMother(Guardian mother) {
        this.mother = mother;
    }

    /**
     * A parent or guardian.
     */
    public static class Guardian {
        /**
         * Guardian is static so the mapper can create it without an enclosing StudentModel; its
         * seven string fields map by accessor name in the same way.
         */
        private String relation;
        private String name;
        private String gender;
        private String email;
        private String contact;
        private String occupation;
        private String address;

        public String getRelation() {
            return relation;
        }

        public void setRelation(String relation) {
            this.relation = relation;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getGender() {
            return gender;
        }

        public void setGender(String gender) {
            this.gender = gender;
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

        public String getOccupation() {
            return occupation;
        }

        public void setOccupation(String occupation) {
            this.occupation = occupation;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }
}
