/*
 * Reads the same course and batch lists as ProgrammeModel from a database snapshot, but each
 * getter first returns an empty list when the snapshot holds no data. Courses are the snapshot's
 * children, each with a name child and a batches child of key-to-name pairs. Key and name lists
 * come from the same iteration order and line up by index.
 */
package com.rallenix.edu.model;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.List;

// ProgrammeModel with exists() check
public class ProgrammeModel2 {

    private DataSnapshot programmeSnap;

    public ProgrammeModel2(DataSnapshot mProgrammeSnap) {
        programmeSnap = mProgrammeSnap;
    }

    public List<String> getCourseKeys() {
        List<String> list;

        list = new ArrayList<>();

        if (!programmeSnap.exists())
            return list;

        for (DataSnapshot data: programmeSnap.getChildren())
            list.add(data.getKey());

        return list;
    }

    public List<String> getCourseNames() {
        List<String> list;

        list = new ArrayList<>();

        if (!programmeSnap.exists())
            return list;

        for (DataSnapshot data: programmeSnap.getChildren())
            list.add(data.child("name").getValue(String.class));

        return list;
    }

    public List<String> getBatchKeys(String courseKey) {
        List<String> list;

        list = new ArrayList<>();

        // Checks only the root, so a course key absent from an existing snapshot still gives an
        // empty list through the child path.
        if (!programmeSnap.exists())
            return list;

        for (DataSnapshot data: programmeSnap.child(courseKey).child("batches").getChildren())
            list.add(data.getKey());

        return list;
    }

    public List<String> getBatchNames(String courseKey) {
        List<String> list;

        list = new ArrayList<>();

        if (!programmeSnap.exists())
            return list;

        for (DataSnapshot data: programmeSnap.child(courseKey).child("batches").getChildren())
            list.add(data.getValue(String.class));

        return list;
    }
}
