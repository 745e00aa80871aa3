/*
 * Shows exam papers in a RecyclerView, one row per paper, with a colored status band and a click
 * callback. The caller's list is the one bound and shown. The constructor copies it once into a
 * full snapshot, and the text filter rebuilds the shown list from that snapshot by paper name.
 * Rows are hidden at bind time rather than removed: unpublished papers, and papers whose status is
 * switched off through repaint, are shrunk to zero size, so getItemCount still counts them.
 */
package com.rallenix.edu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.holder.ExamViewHolder;

import java.util.ArrayList;
import java.util.Collection;

public class ExamRecyclerAdapter extends RecyclerView.Adapter<ExamViewHolder> implements Filterable {

    /**
     * Optional; while it is null, row taps do nothing.
     */
    public ClickListener clickListener;
    private ArrayList<ExamUiModel> examsList;
    /**
     * Snapshot copied in the constructor, and every filter pass starts from it, so entries added
     * to the caller's list afterwards are never searched.
     */
    private ArrayList<ExamUiModel> examsListAll;
    private Context context;
    private Filter filter = new Filter() {
        // Runs on a worker thread under the Filter contract. Matching is a case-insensitive
        // substring test on the paper name, so the query "math" keeps a paper named "Mathematics
        // II". An empty query returns the whole snapshot.
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            ArrayList<ExamUiModel> filteredList = new ArrayList<>();
            if (charSequence.toString().isEmpty()) {
                filteredList.addAll(examsListAll);
            } else {
                for (int i = 0; i < examsListAll.size(); i++) {
                    if (examsListAll.get(i).getPaperName().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                        filteredList.add(examsListAll.get(i));
                    }
                }
            }
            FilterResults filterResults = new FilterResults();
            filterResults.values = filteredList;
            return filterResults;
        }

        // Runs on the UI thread and refills the caller's list in place, so the caller's own
        // reference also holds the filtered rows, then rebinds every row.
        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            examsList.clear();
            examsList.addAll((Collection<? extends ExamUiModel>) filterResults.values);
            notifyDataSetChanged();
        }
    };
    /**
     * Status toggles read during each bind; all start on, so no row is hidden by status until
     * repaint is called.
     */
    private boolean ongoing = true;
    private boolean upcoming = true;
    private boolean finished = true;

    /**
     * The list passed in becomes the live shown list, and a separate copy of it becomes the filter
     * snapshot.
     */
    public ExamRecyclerAdapter(Context context, ArrayList<ExamUiModel> examsList) {
        this.examsList = examsList;
        this.examsListAll = new ArrayList<>(examsList);
        this.context = context;
    }

    @Override
    public ExamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_exam, parent, false);
        return new ExamViewHolder(mView);
    }

    /**
     * Status, background color and visibility are all set on every bind because holders are reused
     * across positions.
     */
    @Override
    public void onBindViewHolder(final ExamViewHolder holder, final int position) {
        final ExamUiModel examPaperCard = examsList.get(position);

        holder.texViewExamTitle.setText(String.valueOf(examPaperCard.getExamName() + " - " + examPaperCard.getPaperName()));
        holder.texViewExamDateTime.setText(String.valueOf(examPaperCard.getPaperDate() + " " + examPaperCard.getPaperTime()));

        // set exam status
        if (examPaperCard.isCanStart()) {
            // A startable paper is ONGOING only when published, otherwise UNAVAILABLE. A paper
            // that cannot start but is upcoming is UPCOMING. Anything else is FINISHED, green when
            // answers exist and blue-grey when not.
            if (examPaperCard.isPublished()) {
                holder.linearLayoutExam.setBackgroundColor(context.getResources().getColor(R.color.blueDarken2));
                holder.texViewExamStatus.setText("ONGOING");
            } else {
                holder.linearLayoutExam.setBackgroundColor(context.getResources().getColor(R.color.lightBlueLighten2));
                holder.texViewExamStatus.setText("UNAVAILABLE");
            }
        } else if (examPaperCard.isUpcoming()) {
            holder.linearLayoutExam.setBackgroundColor(context.getResources().getColor(R.color.amber));
            holder.texViewExamStatus.setText("UPCOMING");
        } else {
            if (examPaperCard.isHasAnswers()) {
                holder.linearLayoutExam.setBackgroundColor(context.getResources().getColor(R.color.green));
            } else {
                holder.linearLayoutExam.setBackgroundColor(context.getResources().getColor(R.color.blueGrey));
            }
            holder.texViewExamStatus.setText("FINISHED");
        }

        // set initial layout params
        holder.itemView.setVisibility(View.VISIBLE);
        // Params are rebuilt on every bind because a recycled holder may still carry the zero-size
        // params of a row hidden earlier; the margins are in pixels.
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 10, 10, 10);
        holder.itemView.setLayoutParams(lp);

        // hide papers with publication status false
        if (!examPaperCard.isPublished()) {
            // GONE alone would still leave the row's slot sized, so the 0x0 params make it take no
            // space.
            holder.itemView.setVisibility(View.GONE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        }

        // hide according to status
        if (!ongoing && holder.texViewExamStatus.getText().equals("ONGOING")) {
            // These status checks compare the label text set above, so they must run after the
            // status branch. An UNAVAILABLE row is never matched here, but it is already hidden as
            // unpublished.
            holder.itemView.setVisibility(View.GONE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        }
        if (!upcoming && holder.texViewExamStatus.getText().equals("UPCOMING")) {
            holder.itemView.setVisibility(View.GONE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        }
        if (!finished && holder.texViewExamStatus.getText().equals("FINISHED")) {
            holder.itemView.setVisibility(View.GONE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        }

        // set on click listener
        holder.linearLayoutExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener == null) return;
                // Passes the position captured when this row was bound.
                clickListener.onItemClick(view, examPaperCard, position);
            }
        });
    }

    public ExamUiModel getItem(int position) {
        return examsList.get(position);
    }

    public int getItemCount() {
        return examsList.size();
    }

    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Stores the three status toggles and rebinds every row so onBindViewHolder reapplies the
     * hiding; the item count stays the same.
     */
    public void repaint(boolean ongoing, boolean upcoming, boolean finished) {
        this.ongoing = ongoing;
        this.upcoming = upcoming;
        this.finished = finished;
        notifyDataSetChanged();
    }

    public interface ClickListener {
        void onItemClick(View view, ExamUiModel examUiModel, int position);
    }
}
