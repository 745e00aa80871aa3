/*
 * Caches the views of one message row: date, subject and message text plus a reply field and reply
 * button, all found once in the constructor.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

public class MessagingViewHolder extends RecyclerView.ViewHolder {
    public View view;
    public TextView textViewDate, textViewSubject, textViewMessage;
    public EditText editTextReply;
    public Button buttonReply;

    public MessagingViewHolder(View view) {
        super(view);

        this.view = view;

        textViewDate = (TextView) view.findViewById(R.id.textViewDate);
        textViewSubject = (TextView) this.view.findViewById(R.id.textViewSubject);
        textViewMessage = (TextView) this.view.findViewById(R.id.textViewMessage);
        // The reply field belongs to the row view, so typed text stays in it when the holder is
        // reused for another message, unless binding clears it.
        editTextReply = (EditText) this.view.findViewById(R.id.editTextReply);
        buttonReply = (Button) this.view.findViewById(R.id.buttonReply);
    }
}
