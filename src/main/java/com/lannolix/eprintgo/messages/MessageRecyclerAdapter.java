/*
 * Feeds a RecyclerView from its own copy of a message list, creating MessageHolder rows and
 * binding each message by position. It records in messageHolderMap which holder was last bound at
 * each position, and the activity reads that map to reach a row's message on click or swipe.
 * updateMessages replaces the whole copy, and onItemDismiss removes one entry.
 */
package com.lannolix.eprintgo.messages;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lannolix.eprintgo.R;
import com.lannolix.eprintgo.models.Message;
import com.lannolix.eprintgo.recyclerview.ItemTouchHelperAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MessageRecyclerAdapter extends RecyclerView.Adapter<MessageHolder> implements ItemTouchHelperAdapter {

    public final ArrayList<Message> messages = new ArrayList<>();

    @SuppressLint("UseSparseArrays")
    public final Map<Integer, MessageHolder> messageHolderMap = new HashMap<>();

    public MessageRecyclerAdapter(ArrayList<Message> messages) {
        // Copies the items, so later changes to the caller's list do not reach the adapter.
        this.messages.addAll(messages);
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View messageRecyclerViewRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_recyclerview_item_row, parent, false);
        return new MessageHolder(messageRecyclerViewRow);
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        holder.bindMessage(messages.get(position));
        messageHolderMap.put(position, holder);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public void updateMessages(ArrayList<Message> messages) {
        this.notifyItemRangeRemoved(0, this.messages.size());
        this.messages.clear();
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    /**
     * Drops the message and its holder mapping and sends a notice, so getItemCount falls with it
     * before the next updateMessages.
     */
    @Override
    public void onItemDismiss(int position) {
        messages.remove(position);
        messageHolderMap.remove(position);
        this.notifyItemRemoved(position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
    }
}
