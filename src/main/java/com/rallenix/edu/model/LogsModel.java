package com.rallenix.edu.model;

/**
 * One entry of center/{c}/logs, as MyUtils.logAction writes it: what was done ("add", "update",
 * "delete"), by whom (uid), to which key(s), a description, the module, and when (date, ms).
 */
public class LogsModel {
    private String action, uid, key, description, module;
    private long date;

    public LogsModel() {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
