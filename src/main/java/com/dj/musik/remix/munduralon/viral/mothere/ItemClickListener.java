package com.dj.musik.remix.munduralon.viral.mothere;

/**
 * Told which grid position was tapped.
 */
public interface ItemClickListener {
    /**
     * Separate from PlaylistAdapter.ItemClickListener, whose method is onPlaylistItemClick.
     */
    void onItemClick(int position);
}
