/*
 * Adapts a list of NotificationItem to rows inflated from notification_item_row. The list is held
 * by reference, so the caller changes it and then notifies the adapter. Each bind sets the message
 * text and the date text of a recycled holder.
 */
package com.bm.printit.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bm.printit.R;
import com.bm.printit.model.NotificationItem;

import java.util.List;

/**
 * Binds the notifications to rows of message and date.
 */
public class NotificationItemAdapter extends RecyclerView.Adapter<NotificationItemAdapter.ViewHolder> {

    private List<NotificationItem> itemList;
    private Context context;

    public NotificationItemAdapter(Context context, List<NotificationItem> itemList) {
        this.itemList = itemList;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Passing the parent with attachToRoot false gives the row the RecyclerView's layout
        // params and leaves attaching it to the RecyclerView.
        View v = LayoutInflater.from(context).inflate(R.layout.notification_item_row, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        viewHolder.message.setText(itemList.get(i).getMessage());
        viewHolder.datedOn.setText(itemList.get(i).getDatedOn());
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Looks up its two TextViews once, so each bind only sets their text.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView message;
        private TextView datedOn;

        public ViewHolder(View view) {
            super(view);
            message = view.findViewById(R.id.message);
            datedOn = view.findViewById(R.id.dated_on);
        }
    }
}
