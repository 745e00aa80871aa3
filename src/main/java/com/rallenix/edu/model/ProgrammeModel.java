/*
 * Reads course and batch lists out of a database snapshot whose children are courses, each with a
 * name child and a batches child mapping batch key to batch name. Key and name getters walk the
 * same children in the same order, so index i in one list matches index i in the other.
 */
package com.rallenix.edu.model;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.List;

public class ProgrammeModel {

    private DataSnapshot programmeSnap;

    public ProgrammeModel(DataSnapshot mProgrammeSnap) {
        programmeSnap = mProgrammeSnap;
    }

    public List<String> getCourseKeys() {
        List<String> list;

        list = new ArrayList<>();

        for (DataSnapshot data: programmeSnap.getChildren())
            list.add(data.getKey());

        return list;
    }

    public List<String> getCourseNames() {
        List<String> list;

        list = new ArrayList<>();

        for (DataSnapshot data: programmeSnap.getChildren())
            list.add(data.child("name").getValue(String.class));

        return list;
    }

    public List<String> getBatchKeys(String courseKey) {
        List<String> list;

        list = new ArrayList<>();

        // An unknown courseKey yields an empty list, because a missing path has no children.
        for (DataSnapshot data: programmeSnap.child(courseKey).child("batches").getChildren())
            list.add(data.getKey());

        return list;
    }

    public List<String> getBatchNames(String courseKey) {
        List<String> list;

        list = new ArrayList<>();

        for (DataSnapshot data: programmeSnap.child(courseKey).child("batches").getChildren())
            list.add(data.getValue(String.class));

        return list;
    }
}
