/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the playlist and treat a
 * null one as empty, and onBindViewHolder styles each row from the playlist's current index and
 * playbackState. RowHolder attaches itself to every inflated row and passes the row's adapter
 * position to the ItemClickListener or ContextMenuCreator given at construction. setPlaylist swaps
 * the list and asks for a full redraw.
 */
package com.jalrora.nurseryrhymes;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, inflated from the screen's row layout (views R.id.row_title
 * and R.id.row_marker). The current row has a bold title, and its marker shows whether the
 * playlist is playing or paused. A tap reports the row; a long press opens the row's context
 * menu through the ContextMenuCreator.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/** Told of a tapped row; the index is -1 when the row is gone. */
	public interface ItemClickListener {
		void onItemClick(int index);
	}

	/** Fills the context menu of a long-pressed row. */
	public interface ContextMenuCreator {
		void onCreateContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuCreator menuCreator;
	private final int rowLayout;
	/**
	 * Not final because setPlaylist may replace it; null stands for no list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuCreator = menuCreator;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/** Shows another list (or none) and redraws the rows. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Without this call the RecyclerView keeps showing the rows of the old list.
		notifyDataSetChanged();
	}

	/** The item at position, or null for a position this adapter does not hold. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to parent itself.
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : null);
		// A null playlist leaves every row plain, and because current is then false, the
		// playbackState reads below never touch a null playlist.
		boolean current = playlist != null && playlist.isCurrentIndex(position);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Rows that are not current get an empty marker, which also clears a marker left on a
		// recycled holder.
		String marker = "";
		if (current && playlist.playbackState == AudioService.PlaybackState.Playing) {
			marker = "\u25B6";
		} else if (current && playlist.playbackState == AudioService.PlaybackState.Paused) {
			marker = "\u2016";
		}
		holder.marker.setText(marker);
	}

	/** Holds the row's views and routes its tap and long press. */
	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView marker;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			marker = (TextView) row.findViewById(R.id.row_marker);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// The position is read at tap time, not at bind time, so a row that moved since it was
			// bound still reports its present index.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
			// Like onClick, this passes the position at the moment of the press.
			menuCreator.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
