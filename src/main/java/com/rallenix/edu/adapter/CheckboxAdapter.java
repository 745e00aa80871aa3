/*
 * Shows each CheckedModel as a checkbox row labelled "course - batch" and writes every tap
 * straight back into that model's checked flag, so the list given to the constructor holds the
 * selection state itself. getSelectedItems filters that same list, and getList hands it back to
 * the caller as is.
 */
package com.rallenix.edu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.model.CheckedModel;

import java.util.ArrayList;
import java.util.List;

public class CheckboxAdapter extends RecyclerView.Adapter<CheckboxAdapter.ProgrammeCheckboxHolder> {
    Context context;

    List<CheckedModel> list;

    public CheckboxAdapter(Context context, List<CheckedModel> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ProgrammeCheckboxHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_select_item, viewGroup, false);
        return new ProgrammeCheckboxHolder(view);
    }

    @Override
    public void onBindViewHolder(final ProgrammeCheckboxHolder holder, final int position) {
        // Each bind reapplies the model's flag, because a recycled row keeps whatever checked
        // state the previous item left on its CheckBox.
        CheckedModel programmeCheckedModel = list.get(position);
        holder.checkBox.setText(programmeCheckedModel.getCourseName() + " - " + programmeCheckedModel.getBatchName());
        holder.checkBox.setChecked(programmeCheckedModel.isChecked());
        holder.checkBox.setTag(list.get(position));

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag was set to list.get(position) during the same bind, so the tag update
                // and the list update both land on one model.
                CheckedModel contact = (CheckedModel) holder.checkBox.getTag();
                contact.setChecked(holder.checkBox.isChecked());
                list.get(position).setChecked(holder.checkBox.isChecked());
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ProgrammeCheckboxHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;

        public ProgrammeCheckboxHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBox);
        }
    }

    /**
     * Builds a new list of only the models whose flag is true, in list order; flags [true, false,
     * true] give the first and third models, and an empty list gives an empty result.
     */
    public List getSelectedItems() {
        List<CheckedModel> contactList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isChecked()) {
                contactList.add(list.get(i));
            }
        }
        return contactList;
    }

    public List<CheckedModel> getList() {
        return list;
    }

}
