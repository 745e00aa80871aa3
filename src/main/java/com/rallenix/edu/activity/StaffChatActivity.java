/*
 * Lists the signed-in staff member's messages with the center, ordered by date, as a live list. A
 * single read of the same query only hides the progress dialog and tells the user when there is
 * nothing. The FirebaseRecyclerAdapter keeps its own listener from startListening in readMessages
 * until onDestroy. Each row shows the date, the staff member's message and the center's reply,
 * hiding whichever side is empty.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.QueryViewHolder;
import com.rallenix.edu.model.QueryModel;

/**
 * The signed-in staff member's messages from the center, center/{c}/staff/messaging/{uid}, as
 * AddStaffMessageActivity writes them (the center's text in "reply"), newest first; opened from
 * StaffDashboardActivity's chat button.
 */
public class StaffChatActivity extends AppCompatActivity {

    private Context context;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    private FirebaseRecyclerAdapter<QueryModel, QueryViewHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_chat);
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Without a user there is no uid for the path, so the screen leaves for OutActivity before
        // init and readMessages run.
        if (firebaseUser == null) {
            Intent intent = new Intent(this, OutActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        init();
        readMessages(firebaseUser.getUid());
    }

    private void init() {
        context = this;
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Shown here and hidden by the one-time read's callbacks in readMessages.
        MyUtils.showProgress(context, progressDialog);
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setStackFromEnd(true);
        // Reverse layout puts the first item of the ascending-date query at the far end, so the
        // newest message appears first.
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    private void readMessages(String uid) {
        // The center comes from LocalDB; ordering by date gives ascending dates, oldest first in
        // the query.
        Query query = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(new LocalDB(context).getCenter()).child("staff").child("messaging").child(uid)
                .orderByChild("date");
        // This one-time read does not fill the list; it only ends the progress and reports an
        // empty node or a read error.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                MyUtils.hideProgress(context, progressDialog);
                if (!dataSnapshot.hasChildren()) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                MyUtils.hideProgress(context, progressDialog);
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        FirebaseRecyclerOptions<QueryModel> options = new FirebaseRecyclerOptions.Builder<QueryModel>()
                .setQuery(query, QueryModel.class).build();
        adapter = new FirebaseRecyclerAdapter<QueryModel, QueryViewHolder>(options) {
            @NonNull
            @Override
            public QueryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new QueryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_query, parent, false));
            }

            @Override
            protected void onBindViewHolder(@NonNull QueryViewHolder viewHolder, int position, @NonNull QueryModel model) {
                viewHolder.textViewQueryDate.setText(MyUtils.getFormattedDate(model.getDate()));
                viewHolder.textViewMessage.setText(model.getMessage());
                viewHolder.textViewReply.setText(model.getReply());
                // Each side's layout is hidden when its text is empty, so an entry with only the
                // center's text shows just the reply.
                viewHolder.linearLayoutYou.setVisibility(TextUtils.isEmpty(model.getMessage()) ? View.GONE : View.VISIBLE);
                viewHolder.linearLayoutTeam.setVisibility(TextUtils.isEmpty(model.getReply()) ? View.GONE : View.VISIBLE);
            }
        };
        recyclerView.setAdapter(adapter);
        // Listening starts once here and stops only in onDestroy, so the list keeps updating for
        // as long as the screen exists, including while it is in the background.
        adapter.startListening();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // adapter stays null when onCreate returned early for a signed-out user.
        if (adapter != null) {
            adapter.stopListening();
        }
        super.onDestroy();
    }
}
