/*
 * Renders an exam review list with one row per question: the question text, the time spent on it,
 * the options the student marked beside the full option list from the paper, and a gained, lost or
 * unattempted badge. Text, scoring and timing all come from three DataSnapshots passed in once:
 * the question paper, the student's answers and the corrections. Only the image strips open live
 * Firebase queries, each through a nested FirebaseRecyclerAdapter whose path is built from
 * examKey, paperKey and the centre and student keys read from LocalDB. Every nested adapter is
 * started on bind and recorded in nestedAdapters, and onBindViewHolder stops the ones attached to
 * a recycled row before clearing it. The host must call onDestroy to stop whatever is still
 * listening.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.activity.ImageDetailsActivity;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.helper.URLImageParser;
import com.rallenix.edu.holder.ExamAnswerViewHolder;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.OptionModel;
import com.rallenix.edu.model.QuestionModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.ArrayList;

/**
 * Row views are reused by RecyclerView, so onBindViewHolder resets the option containers, image
 * strips, explanation and unattempted text before any question-type branch fills the row again.
 */
public class ExamAnswerRecyclerAdapter extends RecyclerView.Adapter<ExamAnswerViewHolder>{
    private final Context context;
    /**
     * Supplies the default student centre for every image path and the default student for the
     * answer-image path, and is read again on each bind.
     */
    private final LocalDB localDb;
    /**
     * Source of rows, indexed directly by adapter position. It is stored as given and never
     * modified here.
     */
    private ArrayList<QuestionModel> questionList;
    private LayoutInflater inflater;
    /**
     * snapQuestionPaper is keyed by question key, with "options" children parsed as OptionModel.
     * snapAnswers is keyed by question key, with one child per answered option key plus an
     * optional "images" child. snapCorrections holds "time" and "marks" subtrees, each keyed by
     * question key.
     */
    private DataSnapshot snapQuestionPaper, snapAnswers, snapCorrections;
    /**
     * Path segments for every image query, under both exam/paper and exam/answer.
     */
    private String examKey, paperKey;
    /**
     * Hold only the most recently created question-image and answer-image adapters, because each
     * bind overwrites them. The option-image blocks declare a local variable with the same name,
     * so their adapters never reach this field and are tracked only in nestedAdapters.
     */
    private FirebaseRecyclerAdapter firebaseRecyclerAdapterImage, firebaseRecyclerAdapterQuestionImage;
    /**
     * Registry of started image adapters. Entries are removed when their row is rebound, and the
     * rest are stopped by onDestroy.
     */
    private final ArrayList<FirebaseRecyclerAdapter> nestedAdapters = new ArrayList<>();

    /**
     * Only stores its arguments and opens LocalDB. Nothing is read from the snapshots until a row
     * is bound.
     */
    public ExamAnswerRecyclerAdapter(Context context, ArrayList<QuestionModel> questionList, String examKey, String paperKey, LayoutInflater inflater, DataSnapshot snapQuestionPaper, DataSnapshot snapAnswers, DataSnapshot snapCorrections) {
        this.questionList = questionList;
        this.context = context;
        localDb = new LocalDB(context);
        this.inflater = inflater;
        this.snapAnswers = snapAnswers;
        this.snapQuestionPaper = snapQuestionPaper;
        this.examKey = examKey;
        this.paperKey = paperKey;
        this.snapCorrections = snapCorrections;
    }

    @NonNull
    @Override
    public ExamAnswerViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_answer, viewGroup, false);
        ExamAnswerViewHolder viewHolder = new ExamAnswerViewHolder(view);
        // Keeps the layout's original unattempted label in the tag, so a bind can restore it after
        // the descriptive-answer branch has overwritten it with "N/A" on a recycled holder.
        viewHolder.textViewUnattempted.setTag(viewHolder.textViewUnattempted.getText());
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ExamAnswerViewHolder viewHolder, final int position) {
        final QuestionModel model = questionList.get(position);
        viewHolder.textViewQuestionInfo.setText(String.valueOf(position));
        // The label is one-based: position 0 shows "Q1".
        viewHolder.textViewQuestionInfo.setText(String.valueOf("Q" + (position + 1)));
        // Question HTML is rendered with URLImageParser so inline images load into this TextView.
        // Linkify then runs over the rendered text.
        viewHolder.textViewQuestion.setText(Html.fromHtml(model.getQuestion(), new URLImageParser(viewHolder.textViewQuestion, context), null));
        Linkify.addLinks(viewHolder.textViewQuestion, Linkify.ALL);
        viewHolder.textViewQuestion.setLinkTextColor(Color.parseColor("#000000"));
        // The old nested adapters must be stopped before removeAllViews. Once the option views are
        // removed, their image RecyclerViews and adapters can no longer be found from the holder.
        stopOptionImageAdapters(viewHolder.linearLayoutActualOptions);
        stopOptionImageAdapters(viewHolder.linearLayoutMarkedOptions);
        stopImageAdapter(viewHolder.recyclerViewAnswerImages);
        stopImageAdapter(viewHolder.recyclerViewQuestionImages);
        // Both option containers are refilled from scratch on every bind; without this, a recycled
        // row would keep the previous question's options.
        viewHolder.linearLayoutActualOptions.removeAllViews();
        viewHolder.linearLayoutMarkedOptions.removeAllViews();
        viewHolder.recyclerViewQuestionImages.setVisibility(View.GONE);
        viewHolder.recyclerViewAnswerImages.setVisibility(View.GONE);
        // Undoes a previous "N/A" from the descriptive branch. The branches below set the label
        // again only in that one case.
        viewHolder.textViewUnattempted.setText((CharSequence) viewHolder.textViewUnattempted.getTag());

        // A missing explanation clears the text instead of leaving the previous row's explanation
        // visible.
        if (model.getExplanation() != null) {
            viewHolder.textViewExplanation.setText(Html.fromHtml(model.getExplanation(), new URLImageParser(viewHolder.textViewExplanation, context), null));
        } else {
            viewHolder.textViewExplanation.setText("");
        }

        // Each child under time/<questionKey> is one session: the key is a start timestamp and the
        // value an end timestamp, both in milliseconds. For example, children {"1000": 61000,
        // "200000": 275000} give 60000 + 75000 = 135000 ms. No children leaves 0.
        long timeSpent = 0, time1, time2;
        for (DataSnapshot snapTime : snapCorrections.child("time").child(model.getKey()).getChildren()) {
            time1 = Long.parseLong(snapTime.getKey());
            time2 = snapTime.getValue(Long.class);
            timeSpent = timeSpent + (time2 - time1);
        }

        // Both divisions are on longs, so they truncate before Math.floor, which returns a double.
        // With 135000 ms the result is 135000/60000 = 2 and (135000/1000) % 60 = 15, shown as
        // "Time spent : 2.0 min 15.0 sec".
        viewHolder.textViewTimeSpent.setText("Time spent : " + Math.floor(timeSpent / (60 * 1000)) + " min " + Math.floor((timeSpent / 1000) % 60) + " sec");

        // Radio and checkbox share one branch, "textfields" has its own, and any other type is
        // handled as a single answer slot "o0".
        if (model.getType().equals("radio") || model.getType().equals("checkbox")) {
            // corrected becomes true once the student has at least one answer child for this
            // question. tried becomes true once any of those marked options is correct on the
            // paper.
            boolean corrected = false, tried = false;

            // First pass: one row per option the student marked, placed in
            // linearLayoutMarkedOptions.
            for (DataSnapshot snap : snapAnswers.child(model.getKey()).getChildren()) {
                // Returns null when the marked key no longer exists among the paper's options. The
                // null cases below show placeholder text, a red status and no images.
                OptionModel optionModel = snapQuestionPaper.child(model.getKey()).child("options").child(snap.getKey()).getValue(OptionModel.class);
                if (optionModel != null) {
                    optionModel.setKey(snap.getKey());
                    optionModel.setQuestionKey(model.getKey());
                }
                // Inflated with no parent, so the LinearLayout params and the 5-pixel margins are
                // set by hand.
                View singleOptionView = inflater.inflate(R.layout.row_option, null);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(5, 5, 5, 5);
                singleOptionView.setLayoutParams(layoutParams);
                final TextView textViewOption = singleOptionView.findViewById(R.id.textViewOption);
                View viewStatus = singleOptionView.findViewById(R.id.viewStatus);
                RecyclerView recyclerViewImages = singleOptionView.findViewById(R.id.recyclerViewOptionImages);

                if (optionModel != null) {
                    textViewOption.setText(Html.fromHtml(optionModel.getOption(), new URLImageParser(textViewOption, context), null));
                } else {
                    textViewOption.setText("option has been changed by admin");
                }

                Linkify.addLinks(textViewOption, Linkify.ALL);
                textViewOption.setLinkTextColor(Color.parseColor("#000000"));

                boolean attempted;
                if (optionModel != null) {
                    // Looks up the answer path for this option again. When optionModel is null the
                    // option counts as not attempted.
                    attempted = snapAnswers.child(optionModel.getQuestionKey()).child(optionModel.getKey()).exists();
                } else {
                    attempted = false;
                }

                // A single correct marked option is enough to set tried. A checkbox answer with
                // one right and one wrong choice therefore still shows the gained marks.
                if (optionModel != null && attempted && optionModel.isCorrect()) {
                    viewStatus.setBackgroundColor(context.getResources().getColor(R.color.green));
                    tried = true;
                } else {
                    viewStatus.setBackgroundColor(context.getResources().getColor(R.color.red));
                }

                recyclerViewImages.removeAllViews();
                recyclerViewImages.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

                // An images child on the paper option means a horizontal strip is filled by a live
                // Firebase query. Without one, the strip is hidden.
                if (optionModel != null && optionModel.getImages() != null) {
                    recyclerViewImages.setVisibility(View.VISIBLE);
                    // Points at
                    // center/<centre>/exam/paper/<examKey>/<paperKey>/<questionKey>/options/<optionKey>/images.
                    // Each child value is read as an image URL string.
                    final DatabaseReference databaseOptionImages = FirebaseDatabase.getInstance()
                            .getReferenceFromUrl(context.getString(R.string.database_url))
                            .child("center").child(localDb.getDefaultStudentCenter())
                            .child("exam").child("paper")
                            .child(examKey).child(paperKey)
                            .child(optionModel.getQuestionKey())
                            .child("options").child(optionModel.getKey())
                            .child("images");
                    Query query = databaseOptionImages.orderByKey();
                    // keepSynced(true) asks the Firebase client to keep this location cached and
                    // updated locally while the app runs.
                    query.keepSynced(true);
                    FirebaseRecyclerOptions<String> options = new FirebaseRecyclerOptions.Builder<String>()
                            .setQuery(query, String.class).build();
                    // A new adapter is built for each option view, because each option has its own
                    // image list.
                    FirebaseRecyclerAdapter firebaseRecyclerAdapterImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {
                        @Override
                        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_full_image, parent, false);
                            return new ImageViewHolder(view);
                        }

                        @Override
                        protected void onBindViewHolder(@NonNull final ImageViewHolder imageViewHolder, int position, @NonNull final String imageUrl) {
                            // MyUtils.loadFullImageRetry is given the image view plus the loading
                            // and retry views of the same holder.
                            MyUtils.loadFullImageRetry(context, imageViewHolder.imageViewSingleRecyclerImage, imageUrl, imageViewHolder.imageViewLoading, imageViewHolder.imageViewRetry);
                            imageViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The detail screen receives the database path of the whole
                                    // image list as "url" and the tapped image as "imageUrl".
                                    Intent intent = new Intent(context, ImageDetailsActivity.class);
                                    intent.putExtra("url", databaseOptionImages.getRef().toString());
                                    intent.putExtra("imageUrl", imageUrl);
                                    context.startActivity(intent);
                                }
                            });
                        }
                    };
                    recyclerViewImages.setAdapter(firebaseRecyclerAdapterImage);
                    // Listening starts immediately, and the adapter is registered so a rebind or
                    // onDestroy can stop it.
                    firebaseRecyclerAdapterImage.startListening();
                    nestedAdapters.add(firebaseRecyclerAdapterImage);
                } else {
                    recyclerViewImages.setVisibility(View.GONE);
                }

                viewHolder.linearLayoutMarkedOptions.addView(singleOptionView);
                // Set for every marked child, including ones whose option has vanished from the
                // paper, so such an answer counts toward lost marks rather than unattempted.
                corrected = true;
            }

            // Second pass: every option on the paper, marked or not, placed in
            // linearLayoutActualOptions as the answer key.
            for (DataSnapshot snap : snapQuestionPaper.child(model.getKey()).child("options").getChildren()) {
                OptionModel optionModel = snapQuestionPaper.child(model.getKey()).child("options").child(snap.getKey()).getValue(OptionModel.class);
                // No null check here: the key is taken from this same options node, so the option
                // exists in the snapshot.
                optionModel.setKey(snap.getKey());
                optionModel.setQuestionKey(model.getKey());
                View singleOptionView = inflater.inflate(R.layout.row_option, null);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(5, 5, 5, 5);
                singleOptionView.setLayoutParams(layoutParams);
                final TextView textViewOption = singleOptionView.findViewById(R.id.textViewOption);
                View viewStatus = singleOptionView.findViewById(R.id.viewStatus);
                RecyclerView recyclerViewImages = singleOptionView.findViewById(R.id.recyclerViewOptionImages);

                textViewOption.setText(Html.fromHtml(optionModel.getOption(), new URLImageParser(textViewOption, context), null));

                // In the answer key, colour reflects only the paper's isCorrect flag, not the
                // student's choice.
                if (optionModel.isCorrect()) {
                    viewStatus.setBackgroundColor(context.getResources().getColor(R.color.green));
                } else {
                    viewStatus.setBackgroundColor(context.getResources().getColor(R.color.red));
                }

                recyclerViewImages.removeAllViews();
                recyclerViewImages.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

                if (optionModel.getImages() == null) {
                    recyclerViewImages.setVisibility(View.GONE);
                } else {
                    recyclerViewImages.setVisibility(View.VISIBLE);
                    final DatabaseReference databaseOptionImages = FirebaseDatabase.getInstance()
                            .getReferenceFromUrl(context.getString(R.string.database_url))
                            .child("center").child(localDb.getDefaultStudentCenter())
                            .child("exam").child("paper")
                            .child(examKey).child(paperKey)
                            .child(optionModel.getQuestionKey())
                            .child("options").child(optionModel.getKey())
                            .child("images");
                    Query query = databaseOptionImages.orderByKey();
                    query.keepSynced(true);
                    FirebaseRecyclerOptions<String> options = new FirebaseRecyclerOptions.Builder<String>()
                            .setQuery(query, String.class).build();
                    FirebaseRecyclerAdapter firebaseRecyclerAdapterImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {
                        @Override
                        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_full_image, parent, false);
                            return new ImageViewHolder(view);
                        }

                        @Override
                        protected void onBindViewHolder(@NonNull final ImageViewHolder imageViewHolder, int position, @NonNull final String imageUrl) {
                            MyUtils.loadFullImageRetry(context, imageViewHolder.imageViewSingleRecyclerImage, imageUrl, imageViewHolder.imageViewLoading, imageViewHolder.imageViewRetry);
                            imageViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(context, ImageDetailsActivity.class);
                                    intent.putExtra("url", databaseOptionImages.getRef().toString());
                                    intent.putExtra("imageUrl", imageUrl);
                                    context.startActivity(intent);
                                }
                            });
                        }
                    };
                    recyclerViewImages.setAdapter(firebaseRecyclerAdapterImage);
                    firebaseRecyclerAdapterImage.startListening();
                    nestedAdapters.add(firebaseRecyclerAdapterImage);
                }

                viewHolder.linearLayoutActualOptions.addView(singleOptionView);
            }

            // Outcome mapping: any answer with a correct pick shows "+marks" on green, an answer
            // without one shows "-lost" on red, and no answer shows the unattempted label on grey.
            // With marks 4 and lost 1, the badge reads "+4" or "-1".
            if (corrected) {
                if (tried) {
                    viewHolder.textViewMarksGained.setText(String.valueOf("+" + model.getMarks()));
                    viewHolder.textViewMarksGained.setVisibility(View.VISIBLE);
                    viewHolder.textViewMarksLost.setVisibility(View.GONE);
                    viewHolder.textViewUnattempted.setVisibility(View.GONE);
                    viewHolder.linearLayoutAnswer.setBackgroundColor(context.getResources().getColor(R.color.greenLighten5));
                } else {
                    viewHolder.textViewMarksLost.setText(String.valueOf("-" + model.getLost()));
                    viewHolder.textViewMarksGained.setVisibility(View.GONE);
                    viewHolder.textViewMarksLost.setVisibility(View.VISIBLE);
                    viewHolder.textViewUnattempted.setVisibility(View.GONE);
                    viewHolder.linearLayoutAnswer.setBackgroundColor(context.getResources().getColor(R.color.redLighten5));
                }
            } else {
                viewHolder.textViewMarksGained.setVisibility(View.GONE);
                viewHolder.textViewMarksLost.setVisibility(View.GONE);
                viewHolder.textViewUnattempted.setVisibility(View.VISIBLE);
                viewHolder.linearLayoutAnswer.setBackgroundColor(context.getResources().getColor(R.color.greyLighten5));
            }
        } else if (model.getType().equals("textfields")) {
            // Here each answer child holds typed text, and the paper option with the same key
            // holds the expected text.
            boolean corrected, tried = false;

            corrected = false;
            // First pass: one row per filled-in field, showing what the student typed.
            for (DataSnapshot snap : snapAnswers.child(model.getKey()).getChildren()) {
                OptionModel optionModel = snapQuestionPaper.child(model.getKey()).child("options").child(snap.getKey()).getValue(OptionModel.class);
                if (optionModel != null) {
                    optionModel.setKey(snap.getKey());
                    optionModel.setQuestionKey(model.getKey());
                }
                View singleOptionView = inflater.inflate(R.layout.row_option, null);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(5, 5, 5, 5);
                singleOptionView.setLayoutParams(layoutParams);

                final TextView textViewOption = singleOptionView.findViewById(R.id.textViewOption);
                View viewStatus = singleOptionView.findViewById(R.id.viewStatus);
                RecyclerView recyclerViewImages = singleOptionView.findViewById(R.id.recyclerViewOptionImages);
                // Only the student's text is trimmed, not the paper's, before the comparison
                // below.
                String option = snapAnswers.child(model.getKey()).child(snap.getKey()).getValue(String.class).trim();
                textViewOption.setText(Html.fromHtml(option, new URLImageParser(textViewOption, context), null));

                // Case-insensitive match against the paper option of the same key. For example, "
                // paris " matches "Paris", but not a paper value "Paris " that has a trailing
                // space. One matching field is enough to set tried.
                if (optionModel != null && option.equalsIgnoreCase(optionModel.getOption())) {
                    viewStatus.setBackgroundColor(context.getResources().getColor(R.color.green));
                    tried = true;
                } else {
                    viewStatus.setBackgroundColor(context.getResources().getColor(R.color.red));
                }

                recyclerViewImages.removeAllViews();
                recyclerViewImages.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

                // Also hides the strip when the field key has no paper option, because the image
                // path needs the option's keys.
                if (optionModel == null || optionModel.getImages() == null) {
                    recyclerViewImages.setVisibility(View.GONE);
                } else {
                    recyclerViewImages.setVisibility(View.VISIBLE);
                    final DatabaseReference databaseOptionImages = FirebaseDatabase.getInstance()
                            .getReferenceFromUrl(context.getString(R.string.database_url))
                            .child("center").child(localDb.getDefaultStudentCenter())
                            .child("exam").child("paper")
                            .child(examKey).child(paperKey)
                            .child(optionModel.getQuestionKey())
                            .child("options").child(optionModel.getKey())
                            .child("images");
                    Query query = databaseOptionImages.orderByKey();
                    query.keepSynced(true);
                    FirebaseRecyclerOptions<String> options = new FirebaseRecyclerOptions.Builder<String>()
                            .setQuery(query, String.class).build();
                    FirebaseRecyclerAdapter firebaseRecyclerAdapterImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {
                        @Override
                        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_full_image, parent, false);
                            return new ImageViewHolder(view);
                        }

                        @Override
                        protected void onBindViewHolder(@NonNull final ImageViewHolder imageViewHolder, int position, @NonNull final String imageUrl) {
                            MyUtils.loadFullImageRetry(context, imageViewHolder.imageViewSingleRecyclerImage, imageUrl, imageViewHolder.imageViewLoading, imageViewHolder.imageViewRetry);
                            imageViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(context, ImageDetailsActivity.class);
                                    intent.putExtra("url", databaseOptionImages.getRef().toString());
                                    intent.putExtra("imageUrl", imageUrl);
                                    context.startActivity(intent);
                                }
                            });
                        }
                    };
                    recyclerViewImages.setAdapter(firebaseRecyclerAdapterImage);
                    firebaseRecyclerAdapterImage.startListening();
                    nestedAdapters.add(firebaseRecyclerAdapterImage);
                }

                viewHolder.linearLayoutMarkedOptions.addView(singleOptionView);
                corrected = true;
            }

            // Second pass: the expected text for every field, all marked green because each one is
            // an accepted answer.
            for (DataSnapshot snap : snapQuestionPaper.child(model.getKey()).child("options").getChildren()) {
                OptionModel optionModel = snapQuestionPaper.child(model.getKey()).child("options").child(snap.getKey()).getValue(OptionModel.class);
                optionModel.setKey(snap.getKey());
                optionModel.setQuestionKey(model.getKey());
                View singleOptionView = inflater.inflate(R.layout.row_option, null);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(5, 5, 5, 5);
                singleOptionView.setLayoutParams(layoutParams);

                final TextView textViewOption = singleOptionView.findViewById(R.id.textViewOption);
                View viewStatus = singleOptionView.findViewById(R.id.viewStatus);
                RecyclerView recyclerViewImages = singleOptionView.findViewById(R.id.recyclerViewOptionImages);

                textViewOption.setText(Html.fromHtml(optionModel.getOption(), new URLImageParser(textViewOption, context), null));

                viewStatus.setBackgroundColor(context.getResources().getColor(R.color.green));

                recyclerViewImages.removeAllViews();
                recyclerViewImages.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

                if (optionModel.getImages() == null) {
                    recyclerViewImages.setVisibility(View.GONE);
                } else {
                    recyclerViewImages.setVisibility(View.VISIBLE);
                    final DatabaseReference databaseOptionImages = FirebaseDatabase.getInstance()
                            .getReferenceFromUrl(context.getString(R.string.database_url))
                            .child("center").child(localDb.getDefaultStudentCenter())
                            .child("exam").child("paper")
                            .child(examKey).child(paperKey)
                            .child(optionModel.getQuestionKey())
                            .child("options").child(optionModel.getKey())
                            .child("images");
                    Query query = databaseOptionImages.orderByKey();
                    query.keepSynced(true);
                    FirebaseRecyclerOptions<String> options = new FirebaseRecyclerOptions.Builder<String>()
                            .setQuery(query, String.class).build();
                    FirebaseRecyclerAdapter firebaseRecyclerAdapterImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {
                        @Override
                        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_full_image, parent, false);
                            return new ImageViewHolder(view);
                        }

                        @Override
                        protected void onBindViewHolder(@NonNull final ImageViewHolder imageViewHolder, int position, @NonNull final String imageUrl) {
                            MyUtils.loadFullImageRetry(context, imageViewHolder.imageViewSingleRecyclerImage, imageUrl, imageViewHolder.imageViewLoading, imageViewHolder.imageViewRetry);
                            imageViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(context, ImageDetailsActivity.class);
                                    intent.putExtra("url", databaseOptionImages.getRef().toString());
                                    intent.putExtra("imageUrl", imageUrl);
                                    context.startActivity(intent);
                                }
                            });
                        }
                    };
                    recyclerViewImages.setAdapter(firebaseRecyclerAdapterImage);
                    firebaseRecyclerAdapterImage.startListening();
                    nestedAdapters.add(firebaseRecyclerAdapterImage);
                }

                viewHolder.linearLayoutActualOptions.addView(singleOptionView);
            }

            // Same outcome mapping as the radio and checkbox branch: any matching field earns the
            // marks, answers with no match lose, and no answers stay unattempted.
            if (corrected) {
                if (tried) {
                    viewHolder.textViewMarksGained.setText(String.valueOf("+" + model.getMarks()));
                    viewHolder.textViewMarksGained.setVisibility(View.VISIBLE);
                    viewHolder.textViewMarksLost.setVisibility(View.GONE);
                    viewHolder.textViewUnattempted.setVisibility(View.GONE);
                    viewHolder.linearLayoutAnswer.setBackgroundColor(context.getResources().getColor(R.color.greenLighten5));
                } else {
                    viewHolder.textViewMarksLost.setText(String.valueOf("-" + model.getLost()));
                    viewHolder.textViewMarksGained.setVisibility(View.GONE);
                    viewHolder.textViewMarksLost.setVisibility(View.VISIBLE);
                    viewHolder.textViewUnattempted.setVisibility(View.GONE);
                    viewHolder.linearLayoutAnswer.setBackgroundColor(context.getResources().getColor(R.color.redLighten5));
                }
            } else {
                viewHolder.textViewMarksGained.setVisibility(View.GONE);
                viewHolder.textViewMarksLost.setVisibility(View.GONE);
                viewHolder.textViewUnattempted.setVisibility(View.VISIBLE);
                viewHolder.linearLayoutAnswer.setBackgroundColor(context.getResources().getColor(R.color.greyLighten5));
            }
        } else {
            // This question type has a single answer slot, "o0". The student's text is read from
            // it, and can be null when nothing was written.
            String comments = snapAnswers.child(model.getKey()).child("o0").getValue(String.class);
            boolean corrected, tried;
            // Graded means an entry exists under corrections/marks for this question. The stored
            // value itself is not read here.
            corrected = snapCorrections.child("marks").child(model.getKey()).exists();
            tried = snapAnswers.child(model.getKey()).child("o0").exists();
            // The paper is expected to hold an "o0" option for this question, because its images
            // and keys are used unconditionally below.
            final OptionModel optionModel = snapQuestionPaper.child(model.getKey()).child("options").child("o0").getValue(OptionModel.class);
            optionModel.setKey("o0");
            optionModel.setQuestionKey(model.getKey());
            View singleOptionView = inflater.inflate(R.layout.row_option, null);
            final TextView textViewOption = singleOptionView.findViewById(R.id.textViewOption);
            View viewStatus = singleOptionView.findViewById(R.id.viewStatus);
            RecyclerView recyclerViewImages = singleOptionView.findViewById(R.id.recyclerViewOptionImages);
            // With no answer text, the view is neither filled here nor added to the marked
            // container further down.
            if (comments != null) {
                textViewOption.setText(Html.fromHtml(comments, new URLImageParser(textViewOption, context), null));
            }

            Linkify.addLinks(textViewOption, Linkify.ALL);
            textViewOption.setLinkTextColor(Color.parseColor("#000000"));

            // Green means a grader has entered marks. Yellow means the answer is still waiting for
            // grading.
            if (corrected) {
                viewStatus.setBackgroundColor(context.getResources().getColor(R.color.green));
            } else {
                viewStatus.setBackgroundColor(context.getResources().getColor(R.color.yellow));
            }

            recyclerViewImages.removeAllViews();
            recyclerViewImages.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

            // The images shown in this option view come from the paper's "o0" option, not from the
            // student's answer.
            if (optionModel.getImages() == null) {
                recyclerViewImages.setVisibility(View.GONE);
            } else {
                recyclerViewImages.setVisibility(View.VISIBLE);
                final DatabaseReference databaseQuestionImages = FirebaseDatabase.getInstance()
                        .getReferenceFromUrl(context.getString(R.string.database_url))
                        .child("center").child(localDb.getDefaultStudentCenter())
                        .child("exam").child("paper")
                        .child(examKey).child(paperKey)
                        .child(optionModel.getQuestionKey())
                        .child("options").child(optionModel.getKey())
                        .child("images");
                Query query = databaseQuestionImages.orderByKey();
                query.keepSynced(true);
                FirebaseRecyclerOptions<String> options = new FirebaseRecyclerOptions.Builder<String>()
                        .setQuery(query, String.class).build();
                FirebaseRecyclerAdapter firebaseRecyclerAdapterImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {
                    @Override
                    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_full_image, parent, false);
                        return new ImageViewHolder(view);
                    }

                    @Override
                    protected void onBindViewHolder(@NonNull final ImageViewHolder imageViewHolder, int position, @NonNull final String imageUrl) {
                        MyUtils.loadFullImageRetry(context, imageViewHolder.imageViewSingleRecyclerImage, imageUrl, imageViewHolder.imageViewLoading, imageViewHolder.imageViewRetry);
                        imageViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, ImageDetailsActivity.class);
                                intent.putExtra("url", databaseQuestionImages.getRef().toString());
                                intent.putExtra("imageUrl", imageUrl);
                                context.startActivity(intent);
                            }
                        });
                    }
                };
                recyclerViewImages.setAdapter(firebaseRecyclerAdapterImage);
                firebaseRecyclerAdapterImage.startListening();
                nestedAdapters.add(firebaseRecyclerAdapterImage);
            }

            // Only an actual answer produces a row in the marked container. An unanswered question
            // leaves that container empty.
            if (comments != null) {
                viewHolder.linearLayoutMarkedOptions.addView(singleOptionView);
            }

            // Answered and graded shows "+marks" on green. Answered but ungraded shows "N/A" in
            // the unattempted label on yellow. Unanswered shows the restored unattempted label on
            // grey.
            if (tried) {
                if (corrected) {
                    viewHolder.textViewMarksGained.setText(String.valueOf("+" + model.getMarks()));
                    viewHolder.textViewMarksGained.setVisibility(View.VISIBLE);
                    viewHolder.textViewMarksLost.setVisibility(View.GONE);
                    viewHolder.textViewUnattempted.setVisibility(View.GONE);
                    viewHolder.linearLayoutAnswer.setBackgroundColor(context.getResources().getColor(R.color.greenLighten5));
                } else {
                    // The lost-marks text is written but stays hidden, because an ungraded answer
                    // shows the "N/A" label instead.
                    viewHolder.textViewMarksLost.setText(String.valueOf("-" + model.getLost()));
                    viewHolder.textViewMarksGained.setVisibility(View.GONE);
                    viewHolder.textViewMarksLost.setVisibility(View.GONE);
                    // This overwrite is why the original label is kept in the tag and restored at
                    // the start of each bind.
                    viewHolder.textViewUnattempted.setText("N/A");
                    viewHolder.textViewUnattempted.setVisibility(View.VISIBLE);
                    viewHolder.linearLayoutAnswer.setBackgroundColor(context.getResources().getColor(R.color.yellowLighten5));
                }
            } else {
                viewHolder.textViewMarksGained.setVisibility(View.GONE);
                viewHolder.textViewMarksLost.setVisibility(View.GONE);
                viewHolder.textViewUnattempted.setVisibility(View.VISIBLE);
                viewHolder.linearLayoutAnswer.setBackgroundColor(context.getResources().getColor(R.color.greyLighten5));
            }

            // Images the student attached are stored beside the answer in the snapshot, and shown
            // in the holder's own answer-image strip.
            if (!snapAnswers.child(model.getKey()).child("images").exists()) {
                viewHolder.recyclerViewAnswerImages.setVisibility(View.GONE);
            } else {
                viewHolder.recyclerViewAnswerImages.setVisibility(View.VISIBLE);
                // Points at
                // center/<centre>/exam/answer/<examKey>/<paperKey>/<student>/<questionKey>/images,
                // so only the default student's uploads are listed.
                final DatabaseReference databaseQuestionImages = FirebaseDatabase.getInstance()
                        .getReferenceFromUrl(context.getString(R.string.database_url))
                        .child("center").child(localDb.getDefaultStudentCenter())
                        .child("exam").child("answer")
                        .child(examKey).child(paperKey)
                        .child(localDb.getDefaultStudent())
                        .child(model.getKey())
                        .child("images");
                Query query = databaseQuestionImages.orderByKey();
                query.keepSynced(true);
                FirebaseRecyclerOptions<String> options = new FirebaseRecyclerOptions.Builder<String>()
                        .setQuery(query, String.class).build();
                // Assigned to the field, replacing any adapter from an earlier row. The earlier
                // one is still reachable through nestedAdapters until it is stopped.
                firebaseRecyclerAdapterQuestionImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {
                    @Override
                    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_full_image, parent, false);
                        return new ImageViewHolder(view);
                    }

                    @Override
                    protected void onBindViewHolder(@NonNull final ImageViewHolder imageViewHolder, int position, @NonNull final String imageUrl) {
                        MyUtils.loadFullImageRetry(context, imageViewHolder.imageViewSingleRecyclerImage, imageUrl, imageViewHolder.imageViewLoading, imageViewHolder.imageViewRetry);
                        imageViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, ImageDetailsActivity.class);
                                intent.putExtra("url", databaseQuestionImages.getRef().toString());
                                intent.putExtra("imageUrl", imageUrl);
                                context.startActivity(intent);
                            }
                        });
                    }
                };
                viewHolder.recyclerViewAnswerImages.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                viewHolder.recyclerViewAnswerImages.setAdapter(firebaseRecyclerAdapterQuestionImage);
                firebaseRecyclerAdapterQuestionImage.startListening();
                nestedAdapters.add(firebaseRecyclerAdapterQuestionImage);
            }
        }

        // Question images are handled after the type branches, so they apply to every question
        // type.
        viewHolder.recyclerViewQuestionImages.setVisibility(View.GONE);
        if (model.getImages() != null) {
            viewHolder.recyclerViewQuestionImages.setVisibility(View.VISIBLE);
            // Points at center/<centre>/exam/paper/<examKey>/<paperKey>/<questionKey>/images.
            // Images appear only when the model carries an images value.
            final DatabaseReference databaseQuestionImages = FirebaseDatabase.getInstance()
                    .getReferenceFromUrl(context.getString(R.string.database_url))
                    .child("center").child(localDb.getDefaultStudentCenter())
                    .child("exam").child("paper")
                    .child(examKey).child(paperKey)
                    .child(model.getKey())
                    .child("images");
            Query query = databaseQuestionImages.orderByKey();
            query.keepSynced(true);
            FirebaseRecyclerOptions<String> options = new FirebaseRecyclerOptions.Builder<String>()
                    .setQuery(query, String.class).build();
            // Overwrites the field with this row's adapter. It is also added to nestedAdapters
            // below.
            firebaseRecyclerAdapterImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {
                @Override
                public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_full_image, parent, false);
                    return new ImageViewHolder(view);
                }

                @Override
                protected void onBindViewHolder(@NonNull final ImageViewHolder imageViewHolder, int position, @NonNull final String imageUrl) {
                    MyUtils.loadFullImageRetry(context, imageViewHolder.imageViewSingleRecyclerImage, imageUrl, imageViewHolder.imageViewLoading, imageViewHolder.imageViewRetry);
                    imageViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, ImageDetailsActivity.class);
                            intent.putExtra("url", databaseQuestionImages.getRef().toString());
                            intent.putExtra("imageUrl", imageUrl);
                            context.startActivity(intent);
                        }
                    });
                }
            };
            viewHolder.recyclerViewQuestionImages.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            viewHolder.recyclerViewQuestionImages.setAdapter(firebaseRecyclerAdapterImage);
            firebaseRecyclerAdapterImage.startListening();
            nestedAdapters.add(firebaseRecyclerAdapterImage);
        }
    }

    /**
     * Returns the row's QuestionModel from the list at that position. An out-of-range position
     * throws, as with ArrayList.get.
     */
    public QuestionModel getItem(int position) {
        return questionList.get(position);
    }

    @Override
    public int getItemCount() {
        return questionList.size();
    }

    /**
     * Does nothing for a null view or one whose adapter is not a FirebaseRecyclerAdapter, such as
     * a strip that never received images. Removing the adapter from nestedAdapters stops onDestroy
     * from reaching it again.
     */
    private void stopImageAdapter(RecyclerView recyclerView) {
        if (recyclerView != null && recyclerView.getAdapter() instanceof FirebaseRecyclerAdapter) {
            FirebaseRecyclerAdapter adapter = (FirebaseRecyclerAdapter) recyclerView.getAdapter();
            adapter.stopListening();
            nestedAdapters.remove(adapter);
        }
    }

    /**
     * Assumes every child of the container is an inflated row_option view. If findViewById finds
     * no strip, it returns null, which stopImageAdapter ignores.
     */
    private void stopOptionImageAdapters(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            stopImageAdapter((RecyclerView) container.getChildAt(i).findViewById(R.id.recyclerViewOptionImages));
        }
    }

    /**
     * Stops every nested image listener still running, including the question-image and
     * answer-image adapters held in fields. Call this when the host screen is destroyed.
     */
    public void onDestroy() {
        for (FirebaseRecyclerAdapter adapter : nestedAdapters) {
            adapter.stopListening();
        }
        // Clearing drops the references to the stopped adapters. The two field adapters are
        // handled separately below because a rebind removes them from the list while the fields
        // still point to them.
        nestedAdapters.clear();
        if (firebaseRecyclerAdapterImage != null) {
            firebaseRecyclerAdapterImage.stopListening();
        }
        if (firebaseRecyclerAdapterQuestionImage != null) {
            firebaseRecyclerAdapterQuestionImage.stopListening();
        }
    }
}
