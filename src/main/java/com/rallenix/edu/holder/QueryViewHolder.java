/*
 * Caches the views of one query row: a date, the message, a reply and another text, with two
 * layouts for the team side and the user side. All are found once in the constructor.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

public class QueryViewHolder extends RecyclerView.ViewHolder {
    public View view;
    public LinearLayout linearLayoutContainer;
    public TextView textViewQueryDate, textViewMessage, textViewReply, textViewOther;
    public LinearLayout linearLayoutTeam, linearLayoutYou;

    public QueryViewHolder(View view) {
        super(view);

        this.view = view;

        linearLayoutContainer = (LinearLayout) view.findViewById(R.id.linearLayoutContainer);
        // The field textViewQueryDate is filled from the id textViewDate, so searching layouts for
        // the field name finds nothing.
        textViewQueryDate = (TextView) this.view.findViewById(R.id.textViewDate);
        textViewMessage = (TextView) this.view.findViewById(R.id.textViewMessage);
        textViewReply = (TextView) this.view.findViewById(R.id.textViewReply);
        textViewOther = (TextView) this.view.findViewById(R.id.textViewOther);
        linearLayoutTeam = (LinearLayout) this.view.findViewById(R.id.linearLayoutTeam);
        linearLayoutYou = (LinearLayout) this.view.findViewById(R.id.linearLayoutYou);
    }
}
