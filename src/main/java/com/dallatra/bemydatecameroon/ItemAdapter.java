/*
 * Binds an array of TitledIconItem to RecyclerView rows. Each new row is inflated from
 * item_layout, and its holder looks up the title and icon views once. onBindViewHolder then copies
 * the item at the row's position into those views. The adapter keeps the array it was given, and
 * the array's length sets the row count.
 */
package com.dallatra.bemydatecameroon;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {
    private TitledIconItem[] itemsData;

    public ItemAdapter(TitledIconItem[] itemsData) {
        this.itemsData = itemsData;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView iconView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // These views are found once per holder, so rebinding a recycled row reuses them
            // without searching the view tree again.
            titleView = itemView.findViewById(R.id.item_title);
            iconView = itemView.findViewById(R.id.item_icon);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_layout, null);

        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The position indexes itemsData directly, so it must be below getItemCount(), the array
        // length.
        holder.titleView.setText(itemsData[position].getTitle());
        holder.iconView.setImageResource(itemsData[position].getIconRes());
    }

    @Override
    public int getItemCount() {
        return itemsData.length;
    }
}
