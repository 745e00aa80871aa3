/*
 * Lists fee transactions in a RecyclerView. Each row is a card with amount, description, fee type
 * and an expandable details section of particular names and amounts. Completed fees show a receipt
 * row whose button opens the receipt URL in WebViewActivity, while incomplete ones show a warning
 * icon on yellow. When the adapter is built as selectable, it keeps a set of selected adapter
 * positions and paints each card green or white from that set on bind. toggleSelection and
 * selectNone change the set and then ask the RecyclerView to rebind, and that rebind is what
 * updates the colors.
 */
package com.rallenix.edu.adapter;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.activity.WebViewActivity;
import com.rallenix.edu.model.FeeViewModel;

import java.util.ArrayList;

public class FeeAdapter extends RecyclerView.Adapter<FeeAdapter.FeeViewHolder> {

    /**
     * Platform API level, read once and used to choose between the old and new background setters.
     */
    private final int sdk;
    public ClickListener clickListener;
    private ArrayList<FeeViewModel> transactionList;
    private Context context;
    private boolean isSelectable;
    /**
     * Stores only selected positions, mapped to true; deselecting deletes the key, so size()
     * equals the selected count.
     */
    private SparseBooleanArray selectedItems;
    /**
     * Last position passed to toggleSelection, or -1; it is reset when that row is next bound.
     */
    private int currentSelection = -1;

    public FeeAdapter(Context context, ArrayList<FeeViewModel> transactionList, boolean isSelectable) {
        sdk = Build.VERSION.SDK_INT;
        this.transactionList = transactionList;
        this.context = context;
        this.isSelectable = isSelectable;
        selectedItems = new SparseBooleanArray();
    }

    @Override
    public FeeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_fee, parent, false);
        return new FeeViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(final FeeViewHolder holder, final int position) {
        final FeeViewModel transaction = transactionList.get(position);

        holder.textViewAmount.setText(String.valueOf(transaction.getAmount()));
        holder.textViewDescription.setText(String.valueOf(transaction.getDescription()));
        holder.textViewNames.setText(transaction.getParticularsNameString());
        holder.textViewAmounts.setText(transaction.getParticularsAmountString());
        holder.textViewReceipt.setText(String.valueOf(transaction.getReceiptNo()));
        holder.textViewFeeType.setText(transaction.getFeeType());

        // Incomplete fee: hide the receipt row and show an exclamation icon on a yellow circle.
        if (!transaction.getComplete()) {
            holder.linearLayoutReceipt.setVisibility(View.GONE);
            holder.imageViewFee.setImageResource(R.drawable.ic_exclamation);
            // Tapping an incomplete card toggles its selection.
            holder.cardViewParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleSelection(position);
                }
            });

            // setBackground exists only from API 16 (JELLY_BEAN), so older devices use the
            // deprecated setBackgroundDrawable.
            if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                holder.imageViewFee.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.round_yellow));
            } else {
                holder.imageViewFee.setBackground(ContextCompat.getDrawable(context, R.drawable.round_yellow));
            }

        } else {
            holder.linearLayoutReceipt.setVisibility(View.VISIBLE);
            holder.imageViewFee.setImageResource(R.drawable.ic_done);

            if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                holder.imageViewFee.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.round_green));
            } else {
                holder.imageViewFee.setBackground(ContextCompat.getDrawable(context, R.drawable.round_green));
            }

            // Sends the receipt URL to WebViewActivity under the extra key "URL".
            holder.imageButtonReceipt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent receiptIntent = new Intent(context, WebViewActivity.class);
                    receiptIntent.putExtra("URL", transaction.getReceiptUrl());
                    context.startActivity(receiptIntent);
                }
            });
        }

        // Every bind starts collapsed with the show-more label, so a recycled or rebound row does
        // not keep an earlier expanded state. A view that has not been laid out yet has height 0,
        // so this animation runs from 0 to 0 and simply ends in GONE.
        collapse(holder.linearLayoutExpandCollapse);
        holder.buttonExpandCollapse.setText(context.getResources().getString(R.string.show_more));
        holder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_collapse, 0, 0, 0);
        holder.buttonExpandCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // GONE means collapsed, because collapse sets GONE only when its animation
                // finishes.
                if (holder.linearLayoutExpandCollapse.getVisibility() == View.GONE) {
                    expand(holder.linearLayoutExpandCollapse);
                    holder.buttonExpandCollapse.setText(context.getResources().getString(R.string.show_less));
                    holder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand, 0, 0, 0);
                } else {
                    collapse(holder.linearLayoutExpandCollapse);
                    holder.buttonExpandCollapse.setText(context.getResources().getString(R.string.show_more));
                    holder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_collapse, 0, 0, 0);
                }
            }
        });

        // A view holds a single click listener, so this one replaces the selection listener set
        // above for incomplete fees. Card taps go to clickListener and are ignored while it is
        // null.
        holder.cardViewParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener == null) return;
                clickListener.onItemClick(view, transaction, position);
            }
        });

        // Only selectable adapters recolor cards from the selection set; others leave the card
        // background untouched on bind.
        if (isSelectable) {
            toggleCheckedIcon(holder, position);
        }
    }

    /**
     * Paints the card green when the position is in the selection set and white otherwise. If this
     * is the row just toggled, currentSelection is cleared because the rebind requested by
     * toggleSelection has now happened.
     */
    private void toggleCheckedIcon(FeeViewHolder holder, int position) {
        if (selectedItems.get(position, false)) {
            holder.cardViewParent.setBackgroundColor(context.getResources().getColor(R.color.greenLighten3));
            if (currentSelection == position) {
                resetCurrentIndex();
            }
        } else {
            holder.cardViewParent.setBackgroundColor(context.getResources().getColor(R.color.white));
            if (currentSelection == position) {
                resetCurrentIndex();
            }
        }
    }

    /**
     * Flips pos in the selection set and rebinds only that row. For example, calling it twice with
     * 3 leaves 3 unselected, and currentSelection goes back to -1 once row 3 rebinds.
     */
    public void toggleSelection(int pos) {
        currentSelection = pos;

        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }

        notifyItemChanged(pos);
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Positions come out in ascending order because SparseBooleanArray keeps its keys sorted, so
     * toggling 5 and then 2 yields [2, 5].
     */
    public ArrayList<Integer> getSelectedItems() {
        ArrayList<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    /**
     * Returns the same list the adapter binds from, not a copy, so changes made to it need a
     * notify call before they show.
     */
    public ArrayList<FeeViewModel> getAllItems() {
        return transactionList;
    }

    public void resetCurrentIndex() {
        currentSelection = -1;
    }

    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Empties the set and rebinds all rows, so every selectable card goes back to white.
     */
    public void selectNone() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int getItemCount() {
        return transactionList.size();
    }

    /**
     * Animates the section from height 0 up to its natural content height. The height then stays
     * fixed at that pixel value.
     */
    private void expand(final LinearLayout collapsibleLayout) {
        // set Visible
        collapsibleLayout.setVisibility(View.VISIBLE);

        // UNSPECIFIED specs let the layout report its full content height with no limit from the
        // parent.
        collapsibleLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ValueAnimator mAnimator = slideAnimator(0, collapsibleLayout.getMeasuredHeight(), collapsibleLayout);
        mAnimator.start();
    }

    /**
     * Animates from the current laid-out height down to 0. The listener then sets GONE, and the
     * expand/collapse button reads that state.
     */
    private void collapse(final LinearLayout collapsibleLayout) {
        int finalHeight = collapsibleLayout.getHeight();
        ValueAnimator mAnimator = slideAnimator(finalHeight, 0, collapsibleLayout);
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                //Height=0, but it set visibility to GONE
                collapsibleLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        mAnimator.start();
    }

    /**
     * Builds an int animator from start to end that writes each value into the layout's height and
     * reapplies the params to trigger a relayout. Callers add any end listener and start it.
     */
    private ValueAnimator slideAnimator(int start, int end, final LinearLayout collapsibleLayout) {

        ValueAnimator animator = ValueAnimator.ofInt(start, end);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                //Update Height
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = collapsibleLayout.getLayoutParams();
                layoutParams.height = value;
                collapsibleLayout.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    public interface ClickListener {
        void onItemClick(View view, FeeViewModel transaction, int position);
    }

    /**
     * Holds the row's child views, looked up by id once when the holder is created, so binding
     * does no lookups.
     */
    class FeeViewHolder extends RecyclerView.ViewHolder {
        CardView cardViewParent;
        TextView textViewDescription;
        TextView textViewFeeType;
        ImageView imageViewFee;
        LinearLayout linearLayoutExpandCollapse;
        TextView textViewAmount;
        TextView textViewNames;
        TextView textViewAmounts;
        Button buttonExpandCollapse;
        LinearLayout linearLayoutReceipt;
        ImageButton imageButtonReceipt;
        TextView textViewReceipt;

        FeeViewHolder(View itemView) {
            super(itemView);

            cardViewParent = (CardView) itemView.findViewById(R.id.cardViewParent);
            textViewDescription = (TextView) itemView.findViewById(R.id.textViewDescription);
            textViewFeeType = (TextView) itemView.findViewById(R.id.textViewFeeType);
            imageViewFee = (ImageView) itemView.findViewById(R.id.imageViewFee);
            linearLayoutExpandCollapse = (LinearLayout) itemView.findViewById(R.id.linearLayoutExpandCollapse);
            textViewAmount = (TextView) itemView.findViewById(R.id.textViewAmount);
            textViewNames = (TextView) itemView.findViewById(R.id.textViewNames);
            textViewAmounts = (TextView) itemView.findViewById(R.id.textViewAmounts);
            buttonExpandCollapse = (Button) itemView.findViewById(R.id.buttonExpandCollapse);
            imageButtonReceipt = (ImageButton) itemView.findViewById(R.id.imageButtonReceipt);
            textViewReceipt = (TextView) itemView.findViewById(R.id.textViewReceipt);
            linearLayoutReceipt = (LinearLayout) itemView.findViewById(R.id.linearLayoutReceipt);
        }
    }
}
