/*
 * Binds each row to the track at its position in the current playlist and reports taps and long
 * presses to the two listeners as adapter positions, so the activity acts on the playlist by
 * index. The playlist is shared with the activity; setPlaylist swaps it and rebinds every row.
 */
package com.drarivex.saahosongs;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the track list: title and description, the current track marked. A tap plays the
 * row and a long press opens its context menu, which the activity fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * May be null; getItemCount then reports no rows, so onBindViewHolder is never asked for one.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty or null description hides the view, so the row has no blank second line.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // The current row is worked out on each bind, so after the current index changes the
        // adapter must be notified for the highlight to move.
        boolean current = position == playlist.getCurrentIndex();
        holder.itemView.setSelected(current);
        // 0 is a transparent color, so a recycled row that was highlighted before is always reset.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_row) : 0);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Listeners get NO_POSITION (-1) when the row is no longer in the adapter.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The activity adds the menu items; the position is read when the menu opens.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
