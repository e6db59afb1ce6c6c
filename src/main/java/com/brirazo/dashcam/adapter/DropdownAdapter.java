/*
 * Supplies the rows of a scrolling list from a fixed array of strings. Each row shows one string
 * on a striped background. A tap on a row goes to the registered listener with the row's adapter
 * position. Rows are inflated once and reused: onCreateViewHolder builds a holder, and
 * onBindViewHolder fills it for each position.
 */
package com.brirazo.dashcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.view.FontTextView;

import androidx.core.content.ContextCompat;

public class DropdownAdapter extends RecyclerView.Adapter<DropdownAdapter.DropdownViewHolder> {
    /**
     * Built once in the constructor from the given context and reused for every inflate in
     * onCreateViewHolder.
     */
    private LayoutInflater inflater;
    private OnItemClickListener listener;
    private Context context;
    /**
     * Must not be null, because getItemCount reads its length directly.
     */
    private String[] items;

    public class DropdownViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        FontTextView title;
        View rootView;

        DropdownViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.list_item_here);
            rootView = itemView;
            // Puts the title into the selected state once, when the holder is created; binding
            // never changes it.
            title.setSelected(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is not laid
            // out, so the listener may receive -1.
            if (listener != null)
                listener.onItemClick(v, getAdapterPosition());
        }
    }
    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
    public DropdownAdapter(Context context, String[] titles) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        items = titles;
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    @Override
    public void onBindViewHolder(DropdownViewHolder holder, final int position) {
        String item = items[position];
        // Backgrounds alternate by index: positions 0, 2, 4 get dropdown_item_odd and positions 1,
        // 3 get dropdown_item_even.
        holder.rootView.setBackground(ContextCompat.getDrawable(context, position % 2 == 0 ? R.drawable.dropdown_item_odd : R.drawable.dropdown_item_even));
        holder.title.setText(item);
    }

    @Override
    public DropdownViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_setting_item, parent, false);
        return new DropdownViewHolder(view);
    }
}
