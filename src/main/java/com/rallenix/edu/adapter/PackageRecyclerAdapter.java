/*
 * Shows purchasable packages as cards with name, description, price and an optional background
 * image, each tinted with the package's own color.
 */
package com.rallenix.edu.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.PackageViewHolder;
import com.rallenix.edu.model.PackageModel;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;

public class PackageRecyclerAdapter extends RecyclerView.Adapter<PackageViewHolder> {

    private ArrayList<PackageModel> packageList;
    private final Context context;
    private DatabaseReference ref;

    public PackageRecyclerAdapter(Context context, ArrayList<PackageModel> questionList) {

        this.packageList = questionList;
        this.context = context;
        this.ref = ref;

    }

    @NonNull
    @Override
    public PackageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_package, parent, false);
        return new PackageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PackageViewHolder holder, final int position) {

        final PackageModel packageModel = packageList.get(position);

        holder.textViewTitle.setText(String.valueOf(packageModel.getName()));
        holder.textViewDescription.setText(String.valueOf(packageModel.getDescription()));
        // The price and " INR" are joined before valueOf is called.
        holder.textViewFee.setText(String.valueOf(packageModel.getPrice() + " INR"));
        // getColor must return six hex digits. The two-digit prefix then forms an #AARRGGBB
        // string, giving the container and the header different alpha over the same color. Any
        // other form makes parseColor throw IllegalArgumentException.
        holder.linearLayoutContainer.setBackgroundColor(Color.parseColor("#B3"+packageModel.getColor()));
        holder.linearLayoutHead.setBackgroundColor(Color.parseColor("#88"+packageModel.getColor()));

        // getImage must not be null. An empty string skips loading, so the view keeps whatever the
        // recycled holder last showed.
        if (!packageModel.getImage().isEmpty()) {
            MyUtils.loadFullImage(context, holder.imageBackground, packageModel.getImage());
        }
    }

    public PackageModel getItem(int pos) {
        return packageList.get(pos);
    }


    @Override
    public int getItemCount() {
        return packageList.size();
    }
}
