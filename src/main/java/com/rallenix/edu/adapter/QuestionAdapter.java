/*
 * Builds one ViewPager page per QuestionModel: a header with the 1-based number and marks, the
 * question as HTML with inline images, an optional horizontal strip of question images, and a list
 * of answer options. Images and options are read from sibling nodes of one realtime database path
 * built from the default student center in LocalDB, examKey, paperKey and the question key. Images
 * arrive through a FirebaseUI adapter that listens while its page exists; options are read once
 * and handed to an OptionsRecyclerAdapter. The context must be a UserExaminationActivity, because
 * option loading casts it to ask which options already have answers. destroyItem detaches the page
 * and stops its image adapter.
 */
package com.rallenix.edu.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.rallenix.edu.R;
import com.rallenix.edu.activity.ImageDetailsActivity;
import com.rallenix.edu.activity.UserExaminationActivity;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.helper.URLImageParser;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.OptionModel;
import com.rallenix.edu.model.QuestionModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class QuestionAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<QuestionModel> questionArrayList;
    private ArrayList<OptionModel> arrayOptions;
    private LocalDB localDb;
    private String examKey, paperKey, uid;
    /**
     * Only the image adapter built most recently is kept here; each page's own adapter is reached
     * later through that page's RecyclerView in destroyItem.
     */
    private FirebaseRecyclerAdapter firebaseRecyclerAdapterImage;

    public QuestionAdapter(Context activity,
                           ArrayList<QuestionModel> questionArrayList, String examKey, String paperKey, String uid) {
        this.context = activity;
        this.questionArrayList = questionArrayList;
        this.examKey = examKey;
        this.paperKey = paperKey;
        this.uid = uid;
        // Supplies the default student center that forms part of both database paths below.
        localDb = new LocalDB(activity);
    }

    public QuestionModel getItem(int position) {
        return questionArrayList.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.row_question, container, false);

        final TextView textViewQuestionInfo = (TextView) itemView.findViewById(R.id.textViewQuestionInfo);
        final TextView textViewQuestion = (TextView) itemView.findViewById(R.id.textViewQuestion);
        final TextView textViewMarksGained = (TextView) itemView.findViewById(R.id.textViewMarksGained);
        final TextView textViewMarksLost = (TextView) itemView.findViewById(R.id.textViewMarksLost);
        final RecyclerView recyclerViewImages = (RecyclerView) itemView.findViewById(R.id.recyclerViewQuestionImages);
        final RecyclerView recyclerViewOptions = (RecyclerView) itemView.findViewById(R.id.recyclerViewOptions);
        recyclerViewImages.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        final QuestionModel questionModel = questionArrayList.get(position);
        // Numbering is 1-based for display, so position 0 shows "Question 1".
        textViewQuestionInfo.setText(String.valueOf("Question " + (position + 1)));
        textViewMarksGained.setText(String.valueOf("+" + questionModel.getMarks()));
        textViewMarksLost.setText(String.valueOf(" -" + questionModel.getLost()));
        // The HTML is parsed with URLImageParser as the image getter for that TextView, so images
        // embedded in the question are fetched for it.
        textViewQuestion.setText(Html.fromHtml(questionModel.getQuestion(), new URLImageParser(textViewQuestion, context), null));
        // Linkify.ALL makes web addresses, email addresses, phone numbers and map addresses in the
        // text clickable.
        Linkify.addLinks(textViewQuestion, Linkify.ALL);
        textViewQuestion.setLinkTextColor(Color.parseColor("#000000"));
        // Only a null images field hides the strip; in that case no image adapter is created and
        // nothing needs stopping later.
        if (questionModel.getImages() == null)
            recyclerViewImages.setVisibility(View.GONE);
        else {
            recyclerViewImages.setVisibility(View.VISIBLE);
            final DatabaseReference imagesRef = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url)).child("center").child(localDb.getDefaultStudentCenter())
                    .child("exam").child("paper").child(examKey).child(paperKey).child(questionModel.getKey()).child("images");
            Query query = imagesRef.orderByKey();
            // keepSynced keeps this location in the local database cache, so the images stay
            // available when the page is shown again or the device is offline.
            query.keepSynced(true);

            FirebaseRecyclerOptions<String> options2 = new FirebaseRecyclerOptions.Builder<String>()
                    .setQuery(query, String.class)
                    .build();

            // Each child under "images" is read as a String holding an image URL.
            firebaseRecyclerAdapterImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(options2) {
                @Override
                public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_full_image, parent, false);
                    return new ImageViewHolder(view);
                }

                @Override
                protected void onBindViewHolder(final ImageViewHolder holder, int position, final String imageUrl) {
                    MyUtils.loadFullImageRetry(context, holder.imageViewSingleRecyclerImage, imageUrl, holder.imageViewLoading, holder.imageViewRetry);
                    holder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, ImageDetailsActivity.class);
                            // The image screen receives the images node's reference as a URL
                            // string together with the tapped image's URL.
                            intent.putExtra("url", imagesRef.getRef().toString());
                            intent.putExtra("imageUrl", imageUrl);
                            context.startActivity(intent);
                        }
                    });
                }
            };
            recyclerViewImages.setAdapter(firebaseRecyclerAdapterImage);
            // The FirebaseUI adapter only receives data after startListening; destroyItem calls
            // stopListening when the page is removed.
            firebaseRecyclerAdapterImage.startListening();
        }

        recyclerViewOptions.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url)).child("center").child(localDb.getDefaultStudentCenter())
                .child("exam").child("paper").child(examKey).child(paperKey).child(questionModel.getKey()).child("options");
        databaseReference.keepSynced(true);
        // Options are read once, so later database changes do not reach this page until the pager
        // creates it again.
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The shared field is replaced on every callback, so it ends up holding the
                // options of whichever page loaded last; each OptionsRecyclerAdapter gets its own
                // list.
                arrayOptions = new ArrayList<>();
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    OptionModel option = ds.getValue(OptionModel.class);
                    // The key and question key are not part of the stored option value, so they
                    // are copied in from the snapshot and the question.
                    option.setKey(ds.getKey());
                    option.setQuestionKey(questionModel.getKey());
                    // The cast throws a ClassCastException if the pager is used from any other
                    // context type.
                    option.setAnswered(((UserExaminationActivity) context).hasAnswer(questionModel.getKey(), ds.getKey()));
                    arrayOptions.add(option);
                }
                final OptionsRecyclerAdapter optionsRecyclerAdapter = new OptionsRecyclerAdapter(context, arrayOptions, questionModel.getType(), examKey, paperKey, uid);
                recyclerViewOptions.setAdapter(optionsRecyclerAdapter);
                optionsRecyclerAdapter.setOnClickListener(new OptionsRecyclerAdapter.ClickListener() {
                    @Override
                    public void onItemClick(View view, OptionModel data, int position) {
                        // A tap on an option only toggles its selection state in the options
                        // adapter.
                        optionsRecyclerAdapter.toggleSelection(position);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On failure only a toast is shown and the options list stays without an adapter.
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // The inflated view is both added to the pager and returned as the page key, which
        // isViewFromObject compares by identity.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public int getCount() {
        return questionArrayList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page root is cast to NestedScrollView, so row_question has to use that as its root
        // view.
        container.removeView((NestedScrollView) object);
        RecyclerView recyclerViewImages = (RecyclerView) ((View) object).findViewById(R.id.recyclerViewQuestionImages);
        // Pages without images have no adapter on the strip, so the instanceof check skips them.
        if (recyclerViewImages != null && recyclerViewImages.getAdapter() instanceof FirebaseRecyclerAdapter)
            ((FirebaseRecyclerAdapter) recyclerViewImages.getAdapter()).stopListening();
    }
}
