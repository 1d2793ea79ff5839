/*
 * Binds a Playlist's tracks to RecyclerView rows and sends row taps and context-menu requests to
 * two callbacks given by the caller. Track data and the current index are read from the playlist
 * at each bind, so swapping lists goes through setPlaylist, which rebinds every row. A null
 * playlist shows no rows. After a tap is reported, all rows are rebound so the current-track
 * marking follows whatever the listener changed.
 */
package com.dj.musik.remix.munduralon.viral.mothere;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the playlist's tracks, one row each with title and description; the current track's
 * title is bold. A tap and a long-press (context menu) are handed to the activity.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	/**
	 * Inside this adapter the name means this nested interface, not the package's top-level
	 * ItemClickListener with its onItemClick.
	 */
	public interface ItemClickListener {
		void onPlaylistItemClick(int position);
	}

	public interface ContextMenuCreator {
		void buildItemMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuCreator menuCreator;
	private final int rowLayout;
	/**
	 * May be null; every reader checks before use.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuCreator = menuCreator;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// A playlist with no current track has index -1, which matches no row, so nothing is bold
		// or selected.
		boolean current = playlist != null && position == playlist.getCurrentIndex();
		if (holder.title != null) {
			holder.title.setText(item != null ? item.title : "");
			holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		}
		if (holder.description != null) {
			String description = item != null ? item.description : null;
			holder.description.setText(description);
			// An empty or null description is hidden with GONE, so the row keeps no blank line.
			holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		}
		holder.itemView.setSelected(current);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View itemView) {
			super(itemView);
			// Either view may be missing from the row layout; binding skips a null one.
			title = (TextView) itemView.findViewById(R.id.title);
			description = (TextView) itemView.findViewById(R.id.description);
			itemView.setOnClickListener(this);
			// A long-press opens the row's context menu.
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// NO_POSITION comes back while the row is being removed or laid out anew, and such a
			// tap is ignored.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && clickListener != null) {
				clickListener.onPlaylistItemClick(position);
				// The tapped track is now current, so the marks move.
				notifyDataSetChanged();
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && menuCreator != null)
				menuCreator.buildItemMenu(menu, position);
		}
	}
}
