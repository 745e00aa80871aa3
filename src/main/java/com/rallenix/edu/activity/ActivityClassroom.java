/*
 * Plays a lecture video in a YouTube player and shows a live chat for that lecture, backed by the
 * Firebase Realtime Database. Once the auth listener sees a signed-in user, it resolves the batch,
 * either from the "key2" extra or from the student's profile. It then watches that batch's
 * students, and after that the lecture's chat ordered by date; each change at one stage restarts
 * the stages after it. The student snapshot is kept so chat rows from other senders can show a
 * name. Sending pushes a new message under the same chat reference the list reads.
 */
package com.rallenix.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.QueryViewHolder;
import com.rallenix.edu.model.ChatModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

/**
 * The activity is its own player listener: it is passed to both initialize calls, so the player
 * results arrive in onInitializationSuccess and onInitializationFailure below.
 */
public class ActivityClassroom extends YouTubeFailureRecoveryActivity implements YouTubePlayer.OnInitializedListener {

    private YouTubePlayerView youTubeView;
    /**
     * Request code for the player's recovery dialog; onActivityResult matches it to retry
     * initialization.
     */
    private static final int RECOVERY_DIALOG_REQUEST = 1;
    private Context context;
    private RecyclerView recyclerView;
    private FirebaseRecyclerAdapter adapter;
    private LocalDB localDB;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private FirebaseUser firebaseUser;
    private FirebaseAuth firebaseAuth;
    /**
     * batchKey picks the path: null means look up the student's own batch, empty means no chat is
     * loaded, and any other value is used directly with localDB.getCenter().
     */
    private String lectureKey, batchKey;
    private TextView textViewTitle;
    private EditText editTextChat;
    private ImageButton imageButtonClose, imageButtonSend;
    private InputMethodManager imm;
    private String videoId;
    /**
     * Set only by readChats and also handed to the adapter; refChat stays null until then, which
     * the send button checks.
     */
    private Query querySortedChild;
    private DatabaseReference refChat;
    /**
     * Latest result of the batch student query, keyed by user id; onBindViewHolder reads each
     * sender's "name" from it.
     */
    private DataSnapshot snapAttendees;
    /**
     * Set on the first signed-in callback so the load chain starts only once, even though the auth
     * listener is re-added on every onStart.
     */
    private Boolean authFlag = false;
    private DatabaseReference refBatch;
    private Query queryStudents;
    /**
     * Kept so each listener can be removed before its query is replaced and again in onDestroy.
     */
    private ValueEventListener batchListener, studentsListener, chatListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classroom);
        init();
        setOnClickListener();
        setupAuthStateListener();
    }

    /**
     * Watches the default student's "batch" field under their center; each non-null value restarts
     * the student and chat stages for that batch, and a null value leaves them untouched.
     */
    private void getStudentBatch() {
        refBatch = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter())
                .child("student").child("profile").child(localDB.getDefaultStudent()).child("batch");
        refBatch.keepSynced(true);
        refBatch.addValueEventListener(batchListener = new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                String studentBatch = dataSnapshot.getValue(String.class);
                if (studentBatch != null)
                    readBatchStudents(localDB.getDefaultStudentCenter(), studentBatch);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void readBatchStudents(final String center, final String studentBatch) {

        // Drops the previous student listener so only one student query is active when the batch
        // changes.
        if (queryStudents != null)
            queryStudents.removeEventListener(studentsListener);
        queryStudents = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(center)
                .child("student").child("profile_short").orderByChild("batch").equalTo(studentBatch);
        queryStudents.keepSynced(true);

        // Every change to the batch's student list replaces snapAttendees and rebuilds the chat
        // query.
        queryStudents.addValueEventListener(studentsListener = new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                snapAttendees = dataSnapshot;
                readChats(center, studentBatch);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void readChats(String center, String studentBatch) {
        // Same pattern as the student stage: the old chat listener is removed before a new query
        // replaces it.
        if (querySortedChild != null)
            querySortedChild.removeEventListener(chatListener);
        refChat = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(center).child("batch").child("chat")
                .child(studentBatch).child(lectureKey);
        refChat.keepSynced(true);

        // Ordering by the "date" child gives the adapter its item order.
        querySortedChild = refChat.orderByChild("date");
        querySortedChild.keepSynced(true);

        querySortedChild.addValueEventListener(chatListener = new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                // Any change in the chat node builds a new adapter over the same query, so the
                // list is rebound after every message.
                setupFirebaseRecyclerAdapter();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void init() {
        context = this;
        localDB = new LocalDB(this);
        firebaseAuth = FirebaseAuth.getInstance();
        // All four values come from intent extras; batchKey's null or empty state decides the load
        // path later.
        videoId = getIntent().getStringExtra("videoId");
        String lectureName = getIntent().getStringExtra("videoTitle");
        lectureKey = getIntent().getStringExtra("key");
        batchKey = getIntent().getStringExtra("key2");

        recyclerView = findViewById(R.id.recyclerView);
        textViewTitle = findViewById(R.id.textViewTitle);
        editTextChat = findViewById(R.id.editTextChat);
        imageButtonClose = findViewById(R.id.imageButtonClose);
        imageButtonSend = findViewById(R.id.imageButtonSend);

        textViewTitle.setText(lectureName);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // With reverse layout the first item in query order sits at the bottom edge, and
        // stackFromEnd anchors the content to the bottom of the list.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        imageButtonClose.setImageDrawable(getResources().getDrawable(R.drawable.ic_close));
        imageButtonSend.setImageDrawable(getResources().getDrawable(R.drawable.ic_send));

        imageButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        youTubeView = (YouTubePlayerView) findViewById(R.id.youtubePlayerView);
        // The developer key is read from resources; the result arrives through this activity's
        // listener methods.
        youTubeView.initialize(getResources().getString(R.string.youtube_developer_key), this);
    }

    private void setOnClickListener() {
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imageButtonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String message = editTextChat.getText().toString();

                // With empty text, or before readChats has resolved the chat path, a tap does
                // nothing and the text stays in the box.
                if (!TextUtils.isEmpty(message) && refChat != null) {
                    imm.hideSoftInputFromWindow(editTextChat.getWindowToken(), 0);

                    ChatModel chatmodel = new ChatModel();
                    chatmodel.setMessage(message);
                    // Staff post under their Firebase uid and students under the default student
                    // id; onBindViewHolder checks both ids to decide which rows are the user's
                    // own.
                    chatmodel.setUser(localDB.getIsStaffAccount() ? firebaseUser.getUid() : localDB.getDefaultStudent());
                    // push() generates a new child key, so each send adds a message instead of
                    // overwriting one.
                    String key = refChat.push().getKey();
                    refChat.child(key).setValue(chatmodel);

                    editTextChat.setText("");
                    editTextChat.clearFocus();
                }

            }
        });

    }

    /**
     * A signed-out state sends the user to LoginActivity with CLEAR_TOP and closes this screen.
     * The first signed-in state starts the data chain.
     */
    private void setupAuthStateListener() {
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        // A given batch skips the profile lookup; an empty one skips loading
                        // entirely.
                        if (batchKey != null) {
                            if (!TextUtils.isEmpty(batchKey))
                                readBatchStudents(localDB.getCenter(), batchKey);
                        } else
                            getStudentBatch();
                    }
                }
            }
        };
    }

    private void setupFirebaseRecyclerAdapter() {
        // The old adapter stops listening first, so two adapters never both update the same list.
        if (adapter != null)
            adapter.stopListening();
        //build adapter
        FirebaseRecyclerOptions<ChatModel> options =
                new FirebaseRecyclerOptions.Builder<ChatModel>()
                        .setQuery(querySortedChild, ChatModel.class)
                        .build();

        adapter = new FirebaseRecyclerAdapter<ChatModel, QueryViewHolder>(options) {
            @Override
            public QueryViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.row_query, viewGroup, false);

                return new QueryViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(final QueryViewHolder holder, int position, final ChatModel model) {

                // The date row is always hidden in the classroom chat. Rows are recycled, so both
                // bubbles are shown again before one of them is hidden.
                holder.textViewQueryDate.setVisibility(View.GONE);
                holder.linearLayoutTeam.setVisibility(View.VISIBLE);
                holder.linearLayoutYou.setVisibility(View.VISIBLE);

                // A row is the user's own when its sender matches either the default student or
                // the signed-in uid. The team bubble is hidden and the text goes into the user's
                // own bubble.
                if (model.getUser().equals(localDB.getDefaultStudent()) || model.getUser().equals(firebaseUser.getUid())) {
                    MyUtils.logThis("my message");
                    holder.linearLayoutTeam.setVisibility(View.GONE);
                    holder.textViewMessage.setText(model.getMessage());
                } else {
                    MyUtils.logThis("model" + model.getUser() + " " + model.getMessage());
                    // The sender's name comes from the attendees snapshot. If the name is missing
                    // or empty, textViewOther is cleared.
                    String otherMessage = snapAttendees.child(model.getUser()).child("name").getValue(String.class);
                    MyUtils.logThis("others message " + otherMessage);
                    if (!TextUtils.isEmpty(otherMessage))
                        holder.textViewOther.setText(otherMessage);
                    else
                        holder.textViewOther.setText("");
                    // For other senders the user's own bubble is hidden and the message shows in
                    // the reply bubble under the sender's name.
                    holder.linearLayoutYou.setVisibility(View.GONE);
                    holder.textViewReply.setText(model.getMessage());
                }

            }
        };

        //attach adapter to the list
        recyclerView.setAdapter(adapter);
        adapter.startListening();
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // Recoverable errors show a dialog whose result returns to onActivityResult with
        // RECOVERY_DIALOG_REQUEST. Other errors only show a toast with the reason.
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        } else {
            Toast.makeText(this, "error " + errorReason.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        // When the player restores its own state, the video is not loaded again, so playback is
        // not restarted.
        if (!wasRestored) {
            youTubePlayer.loadVideo(videoId);
            youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
            youTubePlayer.setPlaybackEventListener(playbackEventListener);

        }
    }

    /**
     * Registered on the player when a video loads; every callback is empty.
     */
    private YouTubePlayer.PlaybackEventListener playbackEventListener = new YouTubePlayer.PlaybackEventListener() {

        @Override
        public void onBuffering(boolean isBuffering) {
        }

        @Override
        public void onPaused() {
        }

        @Override
        public void onPlaying() {
        }

        @Override
        public void onSeekTo(int newPositionMillis) {
        }

        @Override
        public void onStopped() {
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so only the player's recovery dialog triggers a retry.
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            // Retry initialization if user performed a recovery action
            getYouTubePlayerProvider().initialize(getResources().getString(R.string.youtube_developer_key), ActivityClassroom.this);
        }
    }

    @Override
    public YouTubePlayer.Provider getYouTubePlayerProvider() {
        // Returns the same view that init initialized, so the retry targets the visible player.
        return (YouTubePlayerView) findViewById(R.id.youtubePlayerView);
    }

    @Override
    protected void onDestroy() {
        // Each check covers a stage the chain may never have reached, such as the profile lookup
        // when batchKey was given.
        if (adapter != null)
            adapter.stopListening();
        if (refBatch != null)
            refBatch.removeEventListener(batchListener);
        if (queryStudents != null)
            queryStudents.removeEventListener(studentsListener);
        if (querySortedChild != null)
            querySortedChild.removeEventListener(chatListener);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Adding the listener triggers a callback with the current auth state, which is what
        // starts loading; authFlag keeps later starts from repeating it.
        firebaseAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onStart so auth changes are not handled while the activity is stopped.
        if (mAuthListener != null)
            firebaseAuth.removeAuthStateListener(mAuthListener);
    }

}
