/*
 * Feeds an ExpandableListView with media files grouped under date keys: groups holds the keys in
 * display order and childMap maps each key to its MediaItem rows. Group headers parse their key as
 * yyyyMMdd, and child rows show a shortened file name plus a time parsed from the first 15
 * characters of the name. Each row's checkbox mirrors its MediaItem's checked flag, which row
 * clicks toggle and arrow clicks set before reporting the item to the OnItemCheckListener.
 * getCheckedItems later collects every checked item. Each key in groups needs an entry in
 * childMap, or child lookups throw.
 */
package com.brirazo.dashcam.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.model.MediaItem;
import com.brirazo.dashcam.util.DateFormatUtils;
import com.brirazo.dashcam.util.DebouncedClickListener;
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.util.ViewUtils;
import com.brirazo.dashcam.view.FontTextView;
import com.brirazo.dashcam.view.PullToRefreshLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Adapter for file list expandable list view
 */
public class FileListAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Group positions index into this list, and each key here must also be a key of childMap.
     */
    private List<String> groups;
    private HashMap<String, List<MediaItem>> childMap;
    /**
     * Receives items chosen through the arrow button; while null, arrow clicks do nothing.
     */
    OnItemCheckListener listener;

    /**
     * Stores the given list and map themselves, not copies, so clear() and later changes act on
     * the caller's collections.
     */
    public FileListAdapter(Context context, List<String> groups, HashMap<String, List<MediaItem>> childMap) {
        this.context = context;
        this.groups = groups;
        this.childMap = childMap;
    }

    /**
     * If splitting on "_" gives more than two parts, drops the two characters just before the
     * first dot, then removes every "_P". Example: "a_b_cXY.mp4" has three parts and its dot at 7,
     * so substring(0, 5) plus ".mp4" gives "a_b_c.mp4". Such a name needs its first dot at index 2
     * or later, or substring throws.
     */
    private String formatFileName(String file_name) {
        String stringName = file_name;
        String strLastValue;

        List<String> strValue = Arrays.asList(file_name.split("_"));

        int pointLocation = stringName.indexOf(".");

        if (strValue.size() > 2) {
            StringBuilder mBuilder = new StringBuilder();
            mBuilder.append(stringName.substring(0, pointLocation - 2));
            mBuilder.append(stringName.substring(pointLocation, stringName.length()));
            strLastValue = mBuilder.toString();
            Logger.debugTagged(PullToRefreshLayout.TAG, strLastValue, true);
        } else {
            strLastValue = stringName;
        }

        return strLastValue.replace("_P", "");
    }

    /**
     * Empties the list and map held by reference, so the caller's collections are emptied too; the
     * list view is not notified here.
     */
    public void clear() {
        groups.clear();
        childMap.clear();
    }

    public void setListener(OnItemCheckListener listener) {
        this.listener = listener;
    }

    /**
     * Null arguments become empty collections so later size and lookup calls do not throw; the
     * list redraws only after notifyDataSetChanged is called separately.
     */
    public void setData(List<String> groups, HashMap<String, List<MediaItem>> childMap) {
        if (groups == null) {
            groups = new ArrayList<>();
        }
        this.groups = groups;

        if (childMap == null) {
            childMap = new HashMap<>();
        }
        this.childMap = childMap;
    }

    /**
     * Walks childMap's keys rather than groups, so the result follows HashMap order, not display
     * order, and includes keys absent from groups; a key mapped to null throws
     * NullPointerException.
     */
    public ArrayList<MediaItem> getCheckedItems() {
        ArrayList<MediaItem> checkedItems = new ArrayList<>();
        for (String group : childMap.keySet()) {
            for (MediaItem child : Objects.requireNonNull(childMap.get(group))) {
                if (child.isChecked()) {
                    checkedItems.add(child);
                }
            }
        }
        return checkedItems;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Resolves the position to a key through groups, then the item through childMap; a key
        // with no map entry throws NullPointerException.
        return this.childMap.get(this.groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are only the child position and repeat across groups, which fits hasStableIds
        // returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final FontTextView contentText;
        final FontTextView dateText;
        final AppCompatCheckBox checkBox;
        final View rowFooter;
        final View arrow;
        final View rowView;

        View view = convertView;
        ViewHolder holder;

        // A null convertView means a fresh row: inflate it and cache its views in a ViewHolder
        // tag; a recycled row reads them back from the tag.
        if (view == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_child, parent, false);
            contentText = view.findViewById(R.id.tv_row_content);
            dateText = view.findViewById(R.id.tv_row_date);
            checkBox = view.findViewById(R.id.chk_media);
            rowFooter = view.findViewById(R.id.view_divider);
            rowView = view.findViewById(R.id.row);
            arrow = view.findViewById(R.id.ic_arrow);
            holder.contentView = contentText;
            holder.dateView = dateText;
            holder.checkBox = checkBox;
            holder.dividerView = rowFooter;
            holder.rowView = rowView;
            holder.arrowView = arrow;
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
            contentText = holder.contentView;
            dateText = holder.dateView;
            checkBox = holder.checkBox;
            rowFooter = holder.dividerView;
            rowView = holder.rowView;
            arrow = holder.arrowView;
        }

        MediaItem bean = (MediaItem) getChild(groupPosition, childPosition);
        // Video names go through formatFileName; other types use ViewUtils.removeCharBeforeDot.
        if (bean.getFileType() == MediaItem.FileType.FILE_TYPE_VIDEO) {
            contentText.setText(formatFileName(bean.getFileName()));
        } else {
            contentText.setText(ViewUtils.removeCharBeforeDot(bean.getFileName()));
        }

        Date date = null;
        try {
            // The first 15 characters must follow yyyyMMdd_HHmmss; a non-matching prefix leaves
            // date null, while a name shorter than 15 characters makes substring throw, and that
            // exception is not caught.
            date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).parse(bean.getFileName().substring(0, 15));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Logger.debugTagged(PullToRefreshLayout.TAG, Locale.getDefault().toString(), true);

        // A name that does not start with a date and time leaves the time empty.
        String dateStr = (date != null) ? DateFormatUtils.getDateFormat(context, 4).format(date) : "";

        dateText.setText(dateStr);


        // set Footer row
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rowFooter.getLayoutParams();

        // Both branches set the rule because rows are recycled: a non-last row starts its divider
        // at text_box, while the last row gets -1 in its place, overwriting what the reused row
        // held.
        if (isLastChild) {
            layoutParams.addRule(RelativeLayout.ALIGN_START, -1);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_START, R.id.text_box);
        }

        rowFooter.setLayoutParams(layoutParams);

        // Restores the box from the model on every bind, since a recycled row still shows the
        // previous item's state.
        checkBox.setChecked(((MediaItem) getChild(groupPosition, childPosition)).isChecked());

        // Both branches set color and typeface so a reused row does not keep the live styling of
        // an earlier item.
        if(bean.getLiveFlag()) {
            contentText.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.btn_fill_color));
            contentText.setTypeface(Typeface.create(contentText.getTypeface(), Typeface.BOLD));
            dateText.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.btn_fill_color));
            dateText.setTypeface(Typeface.create(contentText.getTypeface(), Typeface.BOLD));
        } else {
            contentText.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.default_text_color));
            contentText.setTypeface(Typeface.create(contentText.getTypeface(), Typeface.NORMAL));
            dateText.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.default_text_color));
            dateText.setTypeface(Typeface.create(contentText.getTypeface(), Typeface.NORMAL));
        }

        // size and position the check indicator
        RelativeLayout.LayoutParams iconLayout =
                (RelativeLayout.LayoutParams) checkBox.getLayoutParams();
        checkBox.setWidth(ViewUtils.dpToPx(context, 15));
        checkBox.setHeight(ViewUtils.dpToPx(context, 15));
        iconLayout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        checkBox.setLayoutParams(iconLayout);
        checkBox.setBackgroundResource(R.drawable.selector_list_indicator);

        // Listeners are replaced on each bind and capture this bind's positions, so a recycled row
        // acts on its current item.
        final ViewHolder finalHolder = holder;
        // The click arrives in onDebouncedClick, which marks the item checked in model and view
        // before passing it to the listener.
        arrow.setOnClickListener(new DebouncedClickListener(100L) {
            @Override
            public void onDebouncedClick(View v) {
                if (listener != null) {
                    ((MediaItem) getChild(groupPosition, childPosition)).setChecked(true);
                    finalHolder.checkBox.setChecked(true);
                    listener.onItemSelected((MediaItem) getChild(groupPosition, childPosition));
                }
            }
        });

        // Toggles without calling the listener: the model gets the negation of the box's current
        // state, then the box is flipped, so both read the same prior value. Example: a checked
        // box sets the item unchecked, then unchecks the box.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MediaItem) getChild(groupPosition, childPosition)).setChecked(!finalHolder.checkBox.isChecked());
                finalHolder.checkBox.setChecked(!finalHolder.checkBox.isChecked());
            }
        });

        return view;
    }

    /**
     * One holder type serves both row kinds: headers fill titleView and iconView, child rows fill
     * the rest.
     */
    public class ViewHolder {
        FontTextView titleView;
        FontTextView contentView;
        FontTextView dateView;

        AppCompatImageView iconView;
        AppCompatCheckBox checkBox;
        View dividerView;
        View rowView;
        View arrowView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.childMap.get(this.groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        FontTextView titleText;
        AppCompatImageView icon;
        View view = convertView;
        ViewHolder holder;

        if (view == null) {
            holder = new ViewHolder();
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_header, parent, false);
            titleText = view.findViewById(R.id.tv_row_title);
            icon = view.findViewById(R.id.ic_header);
            holder.titleView = titleText;
            holder.iconView = icon;
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
            titleText = holder.titleView;
            icon = holder.iconView;
        }

        // On ParseException both the title and the icon update are skipped, so a recycled header
        // keeps its previous title and arrow.
        Date date;
        try {
            String strDate = getGroup(groupPosition).toString();
            date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).parse(strDate);
            String strResult =
                    DateFormatUtils.getDateFormat(context, 1).format(date);
            titleText.setText(strResult);

            if (isExpanded) {
                icon.setImageResource(R.drawable.selector_btn_list_up);
            } else {
                icon.setImageResource(R.drawable.selector_btn_list_down);
            }


        } catch (ParseException e) {
            e.printStackTrace();
        }



        return view;
    }

    /**
     * Called with the item whose arrow was clicked, after it has been marked checked.
     */
    public interface OnItemCheckListener {
        void onItemSelected(MediaItem mediaItem);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
