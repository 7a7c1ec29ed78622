/*
 * Feeds a RecyclerView from a Playlist it reads but never changes: the row count comes from
 * size(), the row text from getItem(), and the highlight from getCurrentIndex() and playerState.
 * The adapter does not watch the playlist, so the owner must call setPlaylist or notify the
 * adapter after the current index or player state changes. Row views and their listeners are set
 * up once per holder, while the text, highlight and icon are set again on every bind.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description. The current track's row is
 * highlighted and shows whether it plays or is paused. A tap on a row goes to the
 * {@link ItemClickListener}, a long press builds the row's context menu through the
 * {@link ContextMenuListener}.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated for every row; it must contain the views row_title, row_description and row_state
     * that ViewHolder looks up.
     */
    private final int rowLayoutRes;
    /**
     * May be null, which shows an empty list until setPlaylist is called.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ in size, tracks and current index.
        notifyDataSetChanged();
    }

    /** The track at a position, or null for a position outside the playlist. */
    public AudioItem getItem(int position) {
        return (playlist == null) ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText((item != null) ? item.title : null);
        String description = (item != null) ? item.description : null;
        holder.description.setText(description);
        // A null or empty description is GONE, so the title alone fills the row.
        holder.description.setVisibility(((description != null) && (description.length() > 0)) ? View.VISIBLE : View.GONE);
        // The playlist is not null here, because binding happens only for positions below
        // getItemCount, which is 0 without a playlist; a current index of -1 highlights no row.
        boolean current = position == playlist.getCurrentIndex();
        // The activated state lets a state-list background in the row layout show the current
        // track.
        holder.itemView.setActivated(current);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Rows that are not current count as Stopped, so at most one row shows a play or pause
        // icon.
        AudioService.PlayerState state = current ? playlist.playerState : AudioService.PlayerState.Stopped;
        switch (state) {
            case Preparing:
            case Playing:
                holder.state.setImageResource(R.drawable.ic_play);
                holder.state.setVisibility(View.VISIBLE);
                break;
            case Paused:
                holder.state.setImageResource(R.drawable.ic_pause);
                holder.state.setVisibility(View.VISIBLE);
                break;
            // INVISIBLE rather than GONE keeps the icon's space, so the titles stay aligned across
            // rows.
            default:
                holder.state.setVisibility(View.INVISIBLE);
                break;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time rather than bind time, so it follows moved rows; it
            // is RecyclerView.NO_POSITION (-1) while the row is not bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same live position as onClick, so the menu is built for the track the row
            // shows now.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
