/*
 * Binds each track of a Playlist to a RecyclerView row. getItemCount and getItem read the playlist
 * and treat a null playlist as empty. onCreateViewHolder inflates the configured row layout and
 * wires the tap and context-menu callbacks once per holder. onBindViewHolder fills the holder for
 * the position it is given. Both callbacks ask the holder for its adapter position only when they
 * fire. setPlaylist swaps the data and redraws every row.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a section's playlist, each from the section's audio_list_row_* layout (title and
 * description). A tap goes to onItemClick, a long press opens the row's context menu through
 * onCreateItemContextMenu, and the playlist's current track is highlighted.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row; it must contain views with the ids row_title and
     * row_description, which RowHolder looks up.
     */
    private final int rowLayout;
    /**
     * The accent colour with its alpha byte replaced by 0x40, 64 of 255 or about 25% opacity, so
     * an opaque accent 0xFF2196F3 becomes 0x402196F3.
     */
    private final int currentRowColor;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        // The accent colour, light enough that the row's text stays readable on it.
        this.currentRowColor = (ThemeUtils.getColorAttr(context, R.attr.colorAccent) & 0x00FFFFFF) | 0x40000000;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The old and new playlists are not compared, so every row is rebound.
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, null when there is none. */
    public Object getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached here, once per holder, rather than on every bind, so rebinding a
        // recycled row creates no new listener objects.
        final RowHolder holder = new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        // A position outside the playlist leaves the holder showing whatever it was last bound to.
        if (item == null) {
            return;
        }
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // The NORMAL branch matters because a recycled holder may still be bold from the row it
        // showed before.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        holder.itemView.setSelected(current);
        // Colour 0 is fully transparent, which clears a highlight left on a recycled holder.
        holder.itemView.setBackgroundColor(current ? currentRowColor : 0);
    }

    /**
     * Looks up the two text views once per inflated row, so binding does not search the view tree
     * again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
        }
    }
}
