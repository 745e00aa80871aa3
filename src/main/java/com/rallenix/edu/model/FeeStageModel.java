package com.rallenix.edu.model;

/**
 * One stage of a fee structure, center/{c}/feeStructure/{fee}/stages/{stage}; dueDate in epoch milliseconds.
 */
public class FeeStageModel {

    private String name;
    private long dueDate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDueDate() {
        return dueDate;
    }

    public void setDueDate(long dueDate) {
        this.dueDate = dueDate;
    }
}
