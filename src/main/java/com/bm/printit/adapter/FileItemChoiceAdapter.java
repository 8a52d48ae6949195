/*
 * RecyclerView adapter that shows FileItemChoice rows (name, status message, formatted size) and
 * keeps a multi-select state stored on the items themselves. A selected row is highlighted only
 * while choice mode is on. switchSelectedState flips one item, redraws that row, and leaves choice
 * mode once nothing is selected. The list given to the constructor is used directly, so selection
 * changes are visible to whoever holds it. clearSelectedState and setIsInChoiceMode only change
 * state and send no change notification, so rows already on screen keep their colour until they
 * are bound again.
 */
package com.bm.printit.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bm.printit.R;
import com.bm.printit.model.FileItemChoice;

import java.util.ArrayList;
import java.util.List;

public class FileItemChoiceAdapter extends RecyclerView.Adapter<FileItemChoiceAdapter.ViewHolder> {

    /**
     * Held by reference. getItemCount, binding and every selection helper read this same list.
     */
    private List<FileItemChoice> itemList;
    private Context context;
    /**
     * Gates the highlight. It is set from outside through setIsInChoiceMode and reset by
     * switchSelectedState when the last selection is removed.
     */
    private boolean mIsInChoiceMode;

    public FileItemChoiceAdapter(Context context, List<FileItemChoice> itemList) {
        this.itemList = itemList;
        this.context = context;
    }

    @Override
    public FileItemChoiceAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.file_item_choice_row,
                viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        viewHolder.name.setText(itemList.get(i).getName());
        viewHolder.statusMsg.setText(itemList.get(i).getStatusMsg());
        // The raw byte count becomes a short readable size, for example 2048 bytes shows as about
        // "2.0 KB".
        viewHolder.size.setText(Formatter.formatShortFileSize(context, itemList.get(i).getSize()));
        // Both conditions are needed, so a selected item still draws white outside choice mode.
        // The else branch must always reset the colour because recycled holders keep their
        // previous background.
        if (mIsInChoiceMode && itemList.get(i).isSelected()) {
            viewHolder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSelection));
        } else {
            viewHolder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite));
        }

    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView statusMsg;
        private TextView size;
        private LinearLayout container;

        public ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            statusMsg = view.findViewById(R.id.status_msg);
            size = view.findViewById(R.id.size);
            container = view.findViewById(R.id.container);
        }
    }

    public boolean isSelected(int position) {
        // Range check first, so an invalid position such as -1 returns false instead of throwing.
        return position >= 0 && position < itemList.size() && itemList.get(position).isSelected();
    }

    /**
     * Unlike isSelected, the position is not range-checked here and must be a valid index.
     */
    public void switchSelectedState(int position) {

        if (itemList.get(position).isSelected())
            itemList.get(position).setSelected(false);
        else
            itemList.get(position).setSelected(true);
        notifyItemChanged(position);
        // Only affects later binds. Rows already drawn are not refreshed by this switch.
        if (getSelectedItemCount() == 0) setIsInChoiceMode(false);

    }

    /**
     * Clears only the model. No notify call follows, so the caller decides when rows redraw.
     */
    public void clearSelectedState() {
        for (FileItemChoice itemChoice : itemList) {
            itemChoice.setSelected(false);
        }
    }

    /**
     * Linear scan over the whole list, repeated after every toggle by switchSelectedState.
     */
    public int getSelectedItemCount() {
        int count = 0;
        for (FileItemChoice itemChoice : itemList) {
            if (itemChoice.isSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a new list holding the same item objects, in list order.
     */
    public List<FileItemChoice> getSelectedItems() {
        List<FileItemChoice> selectedFileList = new ArrayList<>();
        for (FileItemChoice itemChoice : itemList) {
            if (itemChoice.isSelected()) {
                selectedFileList.add(itemChoice);
            }
        }
        return selectedFileList;
    }

    public void setIsInChoiceMode(boolean isInChoiceMode) {
        mIsInChoiceMode = isInChoiceMode;
    }

    public boolean getIsInChoiceMode() {
        return mIsInChoiceMode;
    }

}
