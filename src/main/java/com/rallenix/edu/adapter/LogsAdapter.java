/*
 * Binds each log entry of a list to a row_logs row, one row per item in list order. For the user
 * column it asks LogsActivity's static getStaff for a staff name. It falls back to the raw uid
 * while that lookup throws or finds no name.
 */
package com.rallenix.edu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.activity.LogsActivity;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.LogsModel;
import com.rallenix.edu.model.StaffModelShort;

import java.util.ArrayList;

/**
 * One row per log entry: time, action and module, description, and who did it (the staff name
 * when LogsActivity has loaded the staff list, else the uid).
 */
public class LogsAdapter extends RecyclerView.Adapter<LogsAdapter.LogsViewHolder> {
    private final Context context;
    /**
     * Held by reference, not copied, so changes its owner makes to the list show once the adapter
     * is notified; getItemCount reads the size each time.
     */
    private final ArrayList<LogsModel> logsList;

    public LogsAdapter(Context context, ArrayList<LogsModel> logsList) {
        this.context = context;
        this.logsList = logsList;
    }

    @NonNull
    @Override
    public LogsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_logs, parent, false);
        return new LogsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LogsViewHolder holder, int position) {
        LogsModel log = logsList.get(position);
        // Shows only the time of day, such as 2:05 PM, not the date.
        holder.textViewTime.setText(MyUtils.getFormattedTime(log.getDate()));
        // Action and module are joined by " - ": "add" and "fee" show "add - fee".
        holder.textViewAction.setText(log.getAction() + " - " + log.getModule());
        holder.textViewDescription.setText(log.getDescription());
        holder.textViewUser.setText(staffName(log.getUid()));
    }

    /**
     * Returns the staff name when one is found, else the uid; String.valueOf makes a null uid show
     * as the text "null".
     */
    private static String staffName(String uid) {
        try {
            StaffModelShort staff = LogsActivity.getStaff(uid);
            if (staff != null && staff.getName() != null) return staff.getName();
        } catch (NullPointerException e) {
            // getStaff throws until LogsActivity has read the staff list
        }
        return String.valueOf(uid);
    }

    @Override
    public int getItemCount() {
        return logsList.size();
    }

    static class LogsViewHolder extends RecyclerView.ViewHolder {
        TextView textViewTime, textViewAction, textViewDescription, textViewUser;

        LogsViewHolder(View view) {
            super(view);
            textViewTime = view.findViewById(R.id.textViewTime);
            textViewAction = view.findViewById(R.id.textViewAction);
            textViewDescription = view.findViewById(R.id.textViewDescription);
            textViewUser = view.findViewById(R.id.textViewUser);
        }
    }
}
