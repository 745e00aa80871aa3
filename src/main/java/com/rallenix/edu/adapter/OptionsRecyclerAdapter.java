/*
 * Shows the answer choices of one exam question and writes the student's answers to the Realtime
 * Database as they change. The question type given to the constructor decides each row's shape.
 * "textfields" and "textarea" rows show an edit box that saves when it loses focus. "checkbox" and
 * "radio" rows pass card taps to a ClickListener, and toggleSelection updates the local selection
 * and the answer node. Options with images get a nested FirebaseRecyclerAdapter, which is tracked
 * so it can be stopped when the row is rebound or the adapter detaches. Selection is held in a
 * SparseBooleanArray keyed by position and seeded from each option's answered flag during binding.
 */
package com.rallenix.edu.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.activity.ImageDetailsActivity;
import com.rallenix.edu.activity.UserExaminationActivity;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.helper.URLImageParser;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.holder.OptionViewHolder;
import com.rallenix.edu.model.OptionModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.HashMap;

public class OptionsRecyclerAdapter extends RecyclerView.Adapter<OptionViewHolder> {

    /**
     * The caller's list, used directly: toggleSelection changes each element's answered flag in
     * place, so the caller sees those changes.
     */
    private ArrayList<OptionModel> optionList;
    private OptionsRecyclerAdapter.ClickListener clickListener;
    /**
     * The most recently created nested image adapter, option or answer images. Each bind that
     * builds one overwrites it, so it refers only to the last one.
     */
    private FirebaseRecyclerAdapter firebaseRecyclerAdapterImage;
    /**
     * Option image adapters currently bound to rows. Answer-image adapters built for "textarea"
     * rows are never added here.
     */
    private ArrayList<FirebaseRecyclerAdapter> optionImageAdapters = new ArrayList<>();
    private Context context;
    /**
     * Positions marked selected. toggleSelection only ever puts true or deletes an entry, so every
     * stored entry is true.
     */
    private SparseBooleanArray selectedItems;
    /**
     * Position passed to the last toggleSelection call, or -1. toggleCheckedIcon resets it to -1
     * once that row is rebound.
     */
    private int currentSelection = -1;
    private LocalDB localDb;
    /**
     * Answer node for this exam, paper and uid. Its children are question keys, and under those,
     * option keys.
     */
    private DatabaseReference answerRef;
    private String examKey, type, uid, paperKey;

    /**
     * answerRef is built here once, so every answer write uses the default center that LocalDB
     * returned at construction time.
     */
    public OptionsRecyclerAdapter(Context context, ArrayList<OptionModel> optionModelList, String type, String examKey, String paperKey, String uid) {
        this.optionList = optionModelList;
        this.context = context;
        localDb = new LocalDB(this.context);
        LocalDB localDb = new LocalDB(context);
        this.type = type;
        this.examKey = examKey;
        this.paperKey = paperKey;
        this.uid = uid;
        selectedItems = new SparseBooleanArray();
        answerRef = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url))
                .child("center")
                .child(localDb.getDefaultStudentCenter())
                .child("exam")
                .child("answer")
                .child(examKey)
                .child(paperKey)
                .child(uid);
    }

    @NonNull
    @Override
    public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_options, parent, false);
        return new OptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final OptionViewHolder holder, final int position) {

        final OptionModel optionModel = optionList.get(position);
        // URLImageParser serves as the Html ImageGetter, so img tags inside the option HTML are
        // loaded into the checkbox text.
        holder.checkBox.setText(Html.fromHtml(optionModel.getOption(), new URLImageParser(holder.checkBox, context), null));
        Linkify.addLinks(holder.checkBox, Linkify.ALL);
        holder.checkBox.setLinkTextColor(Color.parseColor("#000000"));
        holder.recyclerViewOptionImages.setHasFixedSize(true);
        holder.recyclerViewOptionImages.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Holders are recycled, so an image adapter left over from the previous option is stopped
        // and removed from the list before a new one is made. Otherwise its listener would keep
        // updating this row and the list would keep growing.
        RecyclerView.Adapter previousOptionImages = holder.recyclerViewOptionImages.getAdapter();
        if (previousOptionImages instanceof FirebaseRecyclerAdapter) {
            ((FirebaseRecyclerAdapter) previousOptionImages).stopListening();
            optionImageAdapters.remove(previousOptionImages);
        }


        // Any non-null images value shows the list, even one with no entries.
        if (optionModel.getImages() == null) {

            holder.recyclerViewOptionImages.setVisibility(View.GONE);
        } else {
            holder.recyclerViewOptionImages.setVisibility(View.VISIBLE);


            // Option images are read from the paper side: the question key, then options, then
            // this option's key, then images.
            final DatabaseReference imagesRef = FirebaseDatabase.getInstance()
                    .getReferenceFromUrl(context.getString(R.string.database_url))
                    .child("center")
                    .child(localDb.getDefaultStudentCenter())
                    .child("exam")
                    .child("paper")
                    .child(examKey)
                    .child(paperKey)
                    .child(optionModel.getQuestionKey())
                    .child("options")
                    .child(optionModel.getKey())
                    .child("images");
            Query imageQuery = imagesRef.orderByKey();
            // keepSynced keeps the local cache of this path up to date, so the images can show
            // while offline.
            imageQuery.keepSynced(true);
            FirebaseRecyclerOptions<String> optionImages = new FirebaseRecyclerOptions.Builder<String>()
                    .setQuery(imageQuery, String.class)
                    .build();
            // Each bind creates a new adapter and replaces the field reference.
            firebaseRecyclerAdapterImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(optionImages) {
                @NonNull
                @Override
                public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_full_image, parent, false);
                    return new ImageViewHolder(v);
                }

                @Override
                protected void onBindViewHolder(@NonNull final ImageViewHolder imageHolder, final int position, final String url) {
                    MyUtils.loadFullImageRetry(context, imageHolder.imageViewSingleRecyclerImage, url, imageHolder.imageViewLoading, imageHolder.imageViewRetry);
                    imageHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intentImageDetails = new Intent(context, ImageDetailsActivity.class);
                            // The details screen gets both the path of the whole images node and
                            // the single tapped URL.
                            intentImageDetails.putExtra("url", imagesRef.getRef().toString());
                            intentImageDetails.putExtra("imageUrl", url);
                            context.startActivity(intentImageDetails);
                        }
                    });
                }
            };
            // The adapter is started after it is attached, and then registered so
            // onDetachedFromRecyclerView can stop it.
            holder.recyclerViewOptionImages.setAdapter(firebaseRecyclerAdapterImage);
            firebaseRecyclerAdapterImage.startListening();
            optionImageAdapters.add(firebaseRecyclerAdapterImage);
        }

        // If the type matches no case, the row keeps whatever visibility the layout or an earlier
        // bind gave it. The background is still set below.
        switch (type) {

            case "textfields": {
                holder.buttonAddImages.setVisibility(View.GONE);
                holder.recyclerViewAnswerImages.setVisibility(View.GONE);
                holder.editTextAnswer.setInputType(InputType.TYPE_CLASS_TEXT);
                holder.editTextAnswer.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
                // This cast requires the context to be a UserExaminationActivity; any other
                // context throws ClassCastException.
                String answer = ((UserExaminationActivity)context).getAnswer(optionModel.getQuestionKey(), optionModel.getKey());
                holder.editTextAnswer.setText(answer);
                // The answer is saved only when focus leaves the box. Empty text removes the
                // option's node instead of storing an empty string, so a cleared answer leaves no
                // child.
                holder.editTextAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            String textVal = holder.editTextAnswer.getText().toString();
                            if (TextUtils.isEmpty(textVal)) {
                                answerRef.child(optionModel.getQuestionKey()).child(optionModel.getKey()).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                    }
                                });

                            } else {
                                answerRef.child(optionModel.getQuestionKey()).child(optionModel.getKey()).setValue(textVal).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                    }
                                });
                            }
                        }
                    }
                });
            }

            break;

            case "textarea": {

                holder.buttonAddImages.setVisibility(View.VISIBLE);
                holder.recyclerViewAnswerImages.setVisibility(View.VISIBLE);
                // A five-line box is used for long answers. Images can be attached to these
                // answers, unlike "textfields" answers.
                holder.editTextAnswer.setLines(5);
                holder.editTextAnswer.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
                String answer = ((UserExaminationActivity)context).getAnswer(optionModel.getQuestionKey(), optionModel.getKey());
                holder.editTextAnswer.setText(answer);
                holder.editTextAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        if (!hasFocus) {
                            String textVal = holder.editTextAnswer.getText().toString();
                            if (TextUtils.isEmpty(textVal)) {
                                answerRef.child(optionModel.getQuestionKey()).child(optionModel.getKey()).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                    }
                                });

                            } else {
                                answerRef.child(optionModel.getQuestionKey()).child(optionModel.getKey()).setValue(textVal).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                    }
                                });
                            }
                        }
                    }
                });
                // Storage permission is checked before the menu is offered. Each menu item then
                // checks the permission it needs again.
                holder.buttonAddImages.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!MyUtils.hasStoragePermission(context)) {
                            Toast.makeText(context, "Requires storage permission to proceed", Toast.LENGTH_SHORT).show();
                            MyUtils.requestStoragePermission(context);
                        } else {
                            PopupMenu popup = new PopupMenu(new ContextThemeWrapper(context, R.style.DialogWhite), v);
                            MenuInflater inflater = popup.getMenuInflater();
                            inflater.inflate(R.menu.menu_image, popup.getMenu());
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.action_capture: {
                                            if (!MyUtils.hasCameraPermission(context)) {
                                                Toast.makeText(context, context.getResources().getString(R.string.requires_camera_permission), Toast.LENGTH_SHORT).show();
                                                MyUtils.requestCameraPermission(context);
                                            } else {
                                                ((UserExaminationActivity)context).fileName = System.currentTimeMillis() + ".jpg";
                                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, MyUtils.getCacheImagePath(context, ((UserExaminationActivity)context).fileName));
                                                // If no app can handle image capture,
                                                // resolveActivity returns null and the tap does
                                                // nothing.
                                                if (cameraIntent.resolveActivity(((UserExaminationActivity)context).getPackageManager()) != null) {
                                                    ((UserExaminationActivity)context).startActivityForResult(cameraIntent, 20);
                                                }
                                            }
                                        }
                                        break;

                                        case R.id.action_select_image: {

                                            if (!MyUtils.hasStoragePermission(context)) {
                                                Toast.makeText(context, ((UserExaminationActivity)context).getResources().
                                                        getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();
                                                MyUtils.requestStoragePermission(context);
                                            } else {
                                                Intent intent = new Intent();
                                                intent.setType("image/*");
                                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                                ((UserExaminationActivity)context).startActivityForResult(Intent.createChooser(intent, "Select Image"), 21);
                                            }
                                        }

                                        break;
                                    }
                                    // The method returns true for every item, so each click counts
                                    // as handled.
                                    return true;
                                }
                            });
                            popup.show();
                        }
                    }
                });
                holder.recyclerViewAnswerImages.setHasFixedSize(true);
                holder.recyclerViewAnswerImages.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                holder.recyclerViewAnswerImages.setVisibility(View.VISIBLE);
                // Answer images sit under the LocalDB default student and the question key, not
                // under an option. Every "textarea" option of one question therefore shows the
                // same image list.
                final DatabaseReference imagesRef = FirebaseDatabase.getInstance()
                        .getReferenceFromUrl(context.getString(R.string.database_url))
                        .child("center")
                        .child(localDb.getDefaultStudentCenter())
                        .child("exam")
                        .child("answer")
                        .child(examKey)
                        .child(paperKey)
                        .child(localDb.getDefaultStudent())
                        .child(optionModel.getQuestionKey())
                        .child("images");
                Query imageQuery = imagesRef.orderByKey();
                imageQuery.keepSynced(true);
                FirebaseRecyclerOptions<String> optionImages = new FirebaseRecyclerOptions.Builder<String>()
                        .setQuery(imageQuery, String.class)
                        .build();
                // This adapter is not added to optionImageAdapters. Only the field reference
                // reaches onDetachedFromRecyclerView.
                firebaseRecyclerAdapterImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(optionImages) {
                    @NonNull
                    @Override
                    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image_delete, parent, false);
                        return new ImageViewHolder(v);
                    }

                    @Override
                    protected void onBindViewHolder(@NonNull final ImageViewHolder imageHolder, final int position, final String url) {
                        // The child key is read at bind time, so delete removes exactly this
                        // image's entry.
                        final String imageKey = getRef(position).getKey();
                        MyUtils.loadFullImageRetry(context, imageHolder.imageViewSingleRecyclerImage, url, imageHolder.imageViewLoading, imageHolder.imageViewRetry);
                        imageHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intentImageDetails = new Intent(context, ImageDetailsActivity.class);
                                intentImageDetails.putExtra("url", imagesRef.getRef().toString());
                                intentImageDetails.putExtra("imageUrl", url);
                                context.startActivity(intentImageDetails);
                            }
                        });
                        imageHolder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
                                alertDialog.setTitle("Confirm delete");
                                alertDialog.setMessage("Are you sure you want to delete this image");
                                alertDialog.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        // Removing the child updates the ordered query, so the
                                        // adapter drops the row itself. The toast appears only if
                                        // the removal succeeds.
                                        imagesRef.child(imageKey).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                Toast.makeText(context, "image deleted", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                });

                                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                alertDialog.show();
                            }
                        });
                    }
                };

                holder.recyclerViewAnswerImages.setAdapter(firebaseRecyclerAdapterImage);
                firebaseRecyclerAdapterImage.startListening();
            }

            break;
            case "checkbox":
            case "radio": {

                holder.checkBox.setVisibility(View.VISIBLE);
                holder.editTextAnswer.setVisibility(View.GONE);
                // Taps are taken on the whole card. They are ignored until setOnClickListener
                // supplies a listener, and the listener receives the position captured at bind
                // time.
                holder.cardViewParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickListener == null) {
                            return;
                        }
                        clickListener.onItemClick(view, optionModel, position);
                    }
                });

            }
            break;
        }

        // This runs for every type after the switch, so the background always matches the current
        // selection state.
        toggleCheckedIcon(holder, position);
    }

    /**
     * An option flagged as answered adds its position to selectedItems, but this method never
     * removes one; only toggleSelection and selectNone do. Text types always get the white stroke.
     * Choice types get green when selected and white otherwise, and if the row is the one last
     * toggled, currentSelection goes back to -1.
     */
    private void toggleCheckedIcon(OptionViewHolder holder, int position) {

        if (getItem(position).isAnswered()) {
            selectedItems.put(position, true);
        }
        if (type.equals("textfields") || type.equals("textarea")) {

            holder.cardViewParent.setBackground(context.getResources().getDrawable(R.drawable.white_stroke_select));

        } else {
            if (selectedItems.get(position, false)) {
                holder.cardViewParent.setBackground(context.getResources().getDrawable(R.drawable.green_stroke_select));
                if (currentSelection == position) {
                    resetCurrentIndex();
                }
            } else {
                holder.cardViewParent.setBackground(context.getResources().getDrawable(R.drawable.white_stroke_select));
                if (currentSelection == position) {
                    resetCurrentIndex();
                }
            }
        }
    }

    /**
     * pos must be a valid index. For "checkbox", tapping position 2 when it is unselected marks
     * it, sets answered, and writes true under question, then option. A second tap deletes all
     * three. For "radio", only one option per question survives.
     */
    public void toggleSelection(final int pos) {


        currentSelection = pos;
        OptionModel optionModel = getItem(pos);

        switch (type) {

            case "textfields":
            case "textarea":
                break;

            case "checkbox": {
                if (selectedItems.get(pos, false)) {
                    selectedItems.delete(pos);
                    optionList.get(pos).setAnswered(false);
                    answerRef.child(optionModel.getQuestionKey()).child(optionModel.getKey()).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                        }
                    });
                } else {
                    selectedItems.put(pos, true);
                    optionList.get(pos).setAnswered(true);
                    answerRef.child(optionModel.getQuestionKey()).child(optionModel.getKey()).setValue(true).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                        }
                    });
                }
                break;
            }

            case "radio": {

                boolean isSelected = false;
                if (selectedItems.get(pos, false)) {
                    // currentSelection equals pos here, because it was set at the top of this
                    // method.
                    optionList.get(currentSelection).setAnswered(false);
                    // Deselecting a radio removes the whole question node.
                    answerRef.child(optionModel.getQuestionKey()).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                        }
                    });

                    isSelected = false;
                } else {
                    // The question node is replaced with a one-entry map, so any key left from
                    // another option is dropped in the same write.
                    HashMap question = new HashMap();
                    question.put(optionList.get(pos).getKey(), true);
                    optionList.get(pos).setAnswered(true);
                    answerRef.child(optionModel.getQuestionKey()).setValue(question).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                        }
                    });
                    isSelected = true;
                }
                // Example with options 0, 1 and 2, where 1 is selected. Tapping 2 writes {key2:
                // true}, clears every flag, and leaves selectedItems as {2} with only option 2
                // answered. Tapping 2 again takes the other branch and leaves nothing selected.
                for (int i = 0; i < optionList.size(); i++) {

                    optionList.get(i).setAnswered(false);
                }
                selectedItems.clear();
                if (isSelected) {
                    selectedItems.put(pos, true);
                    optionList.get(pos).setAnswered(true);
                }
                // All rows are refreshed because the row that was selected before also loses its
                // highlight.
                notifyDataSetChanged();
            }
        }

        // This runs for every type, including text types, where toggleSelection changes only
        // currentSelection.
        notifyItemChanged(pos);
    }

    /**
     * Equals the number of selected positions, because entries are only ever true.
     */
    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * keyAt walks SparseBooleanArray keys in ascending order, so the positions come back sorted.
     */
    public ArrayList<Integer> getSelectedItems() {
        ArrayList<Integer> items = new ArrayList<Integer>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    private void resetCurrentIndex() {
        currentSelection = -1;
    }

    public OptionModel getItem(int pos) {
        return optionList.get(pos);
    }

    @Override
    public int getItemCount() {
        return optionList.size();
    }

    /**
     * Answered flags are left unchanged. The rebind that follows re-adds any position whose option
     * is still answered.
     */
    public void selectNone() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public interface ClickListener {
        void onItemClick(View v, OptionModel optionModel, int position);
    }

    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Restarts image adapters registered by earlier binds. On the first attach the list is empty.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        for (FirebaseRecyclerAdapter imageAdapter : optionImageAdapters) {
            imageAdapter.startListening();
        }
    }

    /**
     * Stops the image adapter held in the field and every option image adapter still in use.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // The field may hold a "textarea" answer-image adapter, which is not in the list, so it is
        // stopped separately.
        if (firebaseRecyclerAdapterImage != null) {
            firebaseRecyclerAdapterImage.stopListening();
        }
        for (FirebaseRecyclerAdapter imageAdapter : optionImageAdapters) {
            imageAdapter.stopListening();
        }
    }
}
