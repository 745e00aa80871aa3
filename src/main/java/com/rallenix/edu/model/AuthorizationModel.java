/*
 * Holds one staff member's permissions as 46 independent boolean properties, one admin flag, 21
 * read flags and 24 write flags, each with a getter and a setter and no other logic. An instance
 * is filled flag by flag, by a mapper or by the setters, and each check reads one getter. Nothing
 * here combines flags: admin does not turn any r_ or w_ flag on, and a write flag does not imply
 * its read flag, so any combination can be held and the caller decides how they relate.
 */
package com.rallenix.edu.model;

/**
 * A staff member's permissions in one center (user/{uid}/authorization/{c} and center/{c}/staff/authorization/{uid}):
 * admin, read flags r_* and write flags w_*, all false unless set.
 */
public class AuthorizationModel {

    /**
     * Kept apart from every other flag; after only setAdmin(true), isAdmin() returns true while
     * every isR_ and isW_ getter still returns false, so code that treats admin as granting
     * everything has to check this flag itself.
     */
    private boolean admin;
    /**
     * Read flags run from here to r_setup, in the same order as their accessors below; adding a
     * permission takes a field, a getter and a setter named alike, since the private field is
     * reachable only through the pair.
     */
    private boolean r_student;
    private boolean r_attendance;
    private boolean r_live_class;
    private boolean r_fee;
    private boolean r_messaging;
    private boolean r_study_materials;
    private boolean r_homework;
    private boolean r_content;
    private boolean r_admissions;
    private boolean r_staff;
    private boolean r_authorization;
    private boolean r_staff_attendance;
    private boolean r_staff_messaging;
    private boolean r_staff_leave;
    private boolean r_staff_feedback;
    private boolean r_exam;
    private boolean r_transport;
    private boolean r_library;
    private boolean r_hostel;
    /**
     * r_logs is the only read flag with no w_ counterpart.
     */
    private boolean r_logs;
    private boolean r_setup;
    /**
     * Write flags start here; w_circular, w_staff_circular, w_blog and w_calendar have no r_
     * counterpart, so a check on one of them has no read flag of the same name to pair with.
     */
    private boolean w_student;
    private boolean w_circular;
    private boolean w_attendance;
    private boolean w_live_class;
    private boolean w_fee;
    private boolean w_messaging;
    private boolean w_study_materials;
    private boolean w_homework;
    private boolean w_content;
    private boolean w_admissions;
    private boolean w_staff;
    private boolean w_authorization;
    /**
     * Separate from w_circular; setting one leaves the other unchanged.
     */
    private boolean w_staff_circular;
    private boolean w_staff_attendance;
    private boolean w_staff_messaging;
    private boolean w_staff_leave;
    private boolean w_staff_feedback;
    private boolean w_exam;
    private boolean w_transport;
    private boolean w_library;
    private boolean w_hostel;
    private boolean w_blog;
    private boolean w_calendar;
    private boolean w_setup;

    /**
     * Getters use the is prefix, and for the other flags the letter after it is capitalised, as in
     * isR_student for r_student; a mapper that derives property names from accessors takes the
     * name from the method, so a getter and its stored key must be renamed together.
     */
    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    /**
     * Returns false both for a flag stored as false and for one never set, because the field is a
     * primitive boolean; the two cases cannot be told apart here.
     */
    public boolean isR_student() {
        return r_student;
    }

    /**
     * Setters only assign the field; they neither save the change nor touch related flags such as
     * w_student or r_staff.
     */
    public void setR_student(boolean r_student) {
        this.r_student = r_student;
    }

    public boolean isR_attendance() {
        return r_attendance;
    }

    public void setR_attendance(boolean r_attendance) {
        this.r_attendance = r_attendance;
    }

    public boolean isR_live_class() {
        return r_live_class;
    }

    public void setR_live_class(boolean r_live_class) {
        this.r_live_class = r_live_class;
    }

    public boolean isR_fee() {
        return r_fee;
    }

    public void setR_fee(boolean r_fee) {
        this.r_fee = r_fee;
    }

    public boolean isR_messaging() {
        return r_messaging;
    }

    public void setR_messaging(boolean r_messaging) {
        this.r_messaging = r_messaging;
    }

    public boolean isR_study_materials() {
        return r_study_materials;
    }

    public void setR_study_materials(boolean r_study_materials) {
        this.r_study_materials = r_study_materials;
    }

    public boolean isR_homework() {
        return r_homework;
    }

    public void setR_homework(boolean r_homework) {
        this.r_homework = r_homework;
    }

    public boolean isR_content() {
        return r_content;
    }

    public void setR_content(boolean r_content) {
        this.r_content = r_content;
    }

    public boolean isR_admissions() {
        return r_admissions;
    }

    public void setR_admissions(boolean r_admissions) {
        this.r_admissions = r_admissions;
    }

    public boolean isR_staff() {
        return r_staff;
    }

    public void setR_staff(boolean r_staff) {
        this.r_staff = r_staff;
    }

    /**
     * Independent of w_authorization; either can be true while the other is false.
     */
    public boolean isR_authorization() {
        return r_authorization;
    }

    public void setR_authorization(boolean r_authorization) {
        this.r_authorization = r_authorization;
    }

    /**
     * The staff_ flags are separate from the flags of the same topic without that prefix;
     * r_attendance and r_staff_attendance are read and set independently.
     */
    public boolean isR_staff_attendance() {
        return r_staff_attendance;
    }

    public void setR_staff_attendance(boolean r_staff_attendance) {
        this.r_staff_attendance = r_staff_attendance;
    }

    public boolean isR_staff_messaging() {
        return r_staff_messaging;
    }

    public void setR_staff_messaging(boolean r_staff_messaging) {
        this.r_staff_messaging = r_staff_messaging;
    }

    public boolean isR_staff_leave() {
        return r_staff_leave;
    }

    public void setR_staff_leave(boolean r_staff_leave) {
        this.r_staff_leave = r_staff_leave;
    }

    public boolean isR_staff_feedback() {
        return r_staff_feedback;
    }

    public void setR_staff_feedback(boolean r_staff_feedback) {
        this.r_staff_feedback = r_staff_feedback;
    }

    public boolean isR_exam() {
        return r_exam;
    }

    public void setR_exam(boolean r_exam) {
        this.r_exam = r_exam;
    }

    public boolean isR_transport() {
        return r_transport;
    }

    public void setR_transport(boolean r_transport) {
        this.r_transport = r_transport;
    }

    public boolean isR_library() {
        return r_library;
    }

    public void setR_library(boolean r_library) {
        this.r_library = r_library;
    }

    public boolean isR_hostel() {
        return r_hostel;
    }

    public void setR_hostel(boolean r_hostel) {
        this.r_hostel = r_hostel;
    }

    public boolean isR_logs() {
        return r_logs;
    }

    public void setR_logs(boolean r_logs) {
        this.r_logs = r_logs;
    }

    public boolean isR_setup() {
        return r_setup;
    }

    public void setR_setup(boolean r_setup) {
        this.r_setup = r_setup;
    }

    /**
     * Returns the stored write flag as is, even when r_student is false; for example
     * setW_student(true) alone leaves isR_student() returning false.
     */
    public boolean isW_student() {
        return w_student;
    }

    public void setW_student(boolean w_student) {
        this.w_student = w_student;
    }

    public boolean isW_circular() {
        return w_circular;
    }

    public void setW_circular(boolean w_circular) {
        this.w_circular = w_circular;
    }

    public boolean isW_attendance() {
        return w_attendance;
    }

    public void setW_attendance(boolean w_attendance) {
        this.w_attendance = w_attendance;
    }

    public boolean isW_live_class() {
        return w_live_class;
    }

    public void setW_live_class(boolean w_live_class) {
        this.w_live_class = w_live_class;
    }

    public boolean isW_fee() {
        return w_fee;
    }

    public void setW_fee(boolean w_fee) {
        this.w_fee = w_fee;
    }

    public boolean isW_messaging() {
        return w_messaging;
    }

    public void setW_messaging(boolean w_messaging) {
        this.w_messaging = w_messaging;
    }

    public boolean isW_study_materials() {
        return w_study_materials;
    }

    public void setW_study_materials(boolean w_study_materials) {
        this.w_study_materials = w_study_materials;
    }

    public boolean isW_homework() {
        return w_homework;
    }

    public void setW_homework(boolean w_homework) {
        this.w_homework = w_homework;
    }

    public boolean isW_content() {
        return w_content;
    }

    public void setW_content(boolean w_content) {
        this.w_content = w_content;
    }

    public boolean isW_admissions() {
        return w_admissions;
    }

    public void setW_admissions(boolean w_admissions) {
        this.w_admissions = w_admissions;
    }

    public boolean isW_staff() {
        return w_staff;
    }

    public void setW_staff(boolean w_staff) {
        this.w_staff = w_staff;
    }

    public boolean isW_authorization() {
        return w_authorization;
    }

    public void setW_authorization(boolean w_authorization) {
        this.w_authorization = w_authorization;
    }

    public boolean isW_staff_circular() {
        return w_staff_circular;
    }

    public void setW_staff_circular(boolean w_staff_circular) {
        this.w_staff_circular = w_staff_circular;
    }

    public boolean isW_staff_attendance() {
        return w_staff_attendance;
    }

    public void setW_staff_attendance(boolean w_staff_attendance) {
        this.w_staff_attendance = w_staff_attendance;
    }

    public boolean isW_staff_messaging() {
        return w_staff_messaging;
    }

    public void setW_staff_messaging(boolean w_staff_messaging) {
        this.w_staff_messaging = w_staff_messaging;
    }

    public boolean isW_staff_leave() {
        return w_staff_leave;
    }

    public void setW_staff_leave(boolean w_staff_leave) {
        this.w_staff_leave = w_staff_leave;
    }

    public boolean isW_staff_feedback() {
        return w_staff_feedback;
    }

    public void setW_staff_feedback(boolean w_staff_feedback) {
        this.w_staff_feedback = w_staff_feedback;
    }

    public boolean isW_exam() {
        return w_exam;
    }

    public void setW_exam(boolean w_exam) {
        this.w_exam = w_exam;
    }

    public boolean isW_transport() {
        return w_transport;
    }

    public void setW_transport(boolean w_transport) {
        this.w_transport = w_transport;
    }

    public boolean isW_library() {
        return w_library;
    }

    public void setW_library(boolean w_library) {
        this.w_library = w_library;
    }

    public boolean isW_hostel() {
        return w_hostel;
    }

    public void setW_hostel(boolean w_hostel) {
        this.w_hostel = w_hostel;
    }

    /**
     * Blog and calendar exist only as write flags, so their getters are the only permission checks
     * this class offers for those areas.
     */
    public boolean isW_blog() {
        return w_blog;
    }

    public void setW_blog(boolean w_blog) {
        this.w_blog = w_blog;
    }

    public boolean isW_calendar() {
        return w_calendar;
    }

    public void setW_calendar(boolean w_calendar) {
        this.w_calendar = w_calendar;
    }

    /**
     * Last accessor pair; the pairs follow field declaration order, admin, then read flags, then
     * write flags, so a new flag's accessors belong at the matching place in that sequence.
     */
    public boolean isW_setup() {
        return w_setup;
    }

    public void setW_setup(boolean w_setup) {
        this.w_setup = w_setup;
    }
}
