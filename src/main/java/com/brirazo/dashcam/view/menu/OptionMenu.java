/*
 * Wraps a dropdown-style setting row: a title, a tappable frame showing the current value, and a
 * RecyclerView of options that is shown or hidden in place. setOptions fills the list through
 * DropdownAdapter and wires row taps to update the shown value, notify the caller and toggle the
 * list. bindClickListener makes a tap on the value frame toggle the list as well. The displayed
 * text is the only record of the selection, and getSelectedIndex maps it back to a position in the
 * options array.
 */
package com.brirazo.dashcam.view.menu;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.adapter.DropdownAdapter;
import com.brirazo.dashcam.view.FontTextView;

import java.util.Arrays;

public class OptionMenu {
    private RelativeLayout root;
    private RecyclerView list;
    private FontTextView title;
    private FontTextView currentValue;
    /**
     * Used only by getSelectedIndex and null until setOptions runs, so that method needs
     * setOptions to be called first.
     */
    private String[] options;
    private FrameLayout currentValueFrame;

    public OptionMenu(View itemView, int resId) {
        root = itemView.findViewById(resId);
        title = root.findViewById(R.id.tv_menu_title);
        currentValueFrame = root.findViewById(R.id.btn_current_item_value);
        currentValue = root.findViewById(R.id.tv_current_item_value);
        currentValue.setSelected(true);
        ImageView arrow = root.findViewById(R.id.img_more_arrow);
        list=root.findViewById(R.id.recycler_view);
    }


    public RelativeLayout getRoot() {
        return root;
    }

    public void setListId(int listId){
        list.setId(listId);
    }

    public void setOptions(Context context, String[] options, OnOptionSelectedListener listener) {
        this.options = options;
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        DropdownAdapter categoryAdapter = new DropdownAdapter(context, options);
        list.setHasFixedSize(true);
        list.setLayoutManager(mLayoutManager);
        list.setAdapter(categoryAdapter);
        categoryAdapter.setOnItemClickListener(new DropdownAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Row taps are ignored unless a listener is set and the tapped row is a
                // LinearLayout, so the current value changes only when someone is listening.
                if(listener!=null && view instanceof LinearLayout){
                    // The value is read from the row's text view, not from options[position], so
                    // the displayed text is what gets stored and reported.
                    String value=((FontTextView) view.findViewById(R.id.list_item_here)).getText().toString();
                    setCurrentValue(value);
                    listener.onOptionSelected(position, value);
                    // The list is open when one of its rows is tapped, so this toggle closes it.
                    toggleList();
                }
            }
        });
    }

    private void toggleList() {
        // isShown is true only when the list and all its ancestors are visible, so under a hidden
        // parent this opens the list instead of closing it.
        list.setVisibility(list.isShown()? View.GONE : View.VISIBLE);
    }


    public void setCurrentValue(String currentValue) {
        this.currentValue.setText(currentValue);
    }

    public void setEnabledState(boolean enabled) {
        currentValue.setEnabled(enabled);
        currentValueFrame.setEnabled(enabled);
        root.setEnabled(enabled);
        // Alpha multiplies down the view tree, so while disabled the value text ends up at 0.5 ×
        // 0.5 = 0.25 opacity and the rest of the row at 0.5.
        currentValue.setAlpha(enabled ? 1f : 0.5f);
        root.setAlpha(!enabled ? 0.5f : 1f);
        // Disabling also closes an open list, and enabling does not reopen it.
        if (!enabled) {
            list.setVisibility(View.GONE);
        }
    }

    public String getCurrentValue() {
        return currentValue.getText().toString();
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public int getSelectedIndex() {
        // Returns -1 when the shown text matches no option and the first match when options
        // repeat. For example, options {"Low","High"} showing "High" gives 1.
        return Arrays.asList(options).indexOf(getCurrentValue());
    }


    public void bindClickListener(){
        // Until this runs, a tap on the value frame does not toggle the list.
        currentValueFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleList();
            }
        });

    }

    public interface OnOptionSelectedListener {
         void onOptionSelected(int position, String value);
    }
}
