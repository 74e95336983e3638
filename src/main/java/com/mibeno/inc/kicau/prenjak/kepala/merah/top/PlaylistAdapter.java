/*
 * Rows are read straight from the held Playlist on each bind, so setPlaylist only swaps the source
 * and asks for a full rebind. onCreateViewHolder attaches the tap and context-menu listeners once
 * per holder, and they look up the row's position only when the event fires. onBindViewHolder
 * fills the texts, then asks the playlist whether the row is the current one and reads its
 * playbackState to pick the play or pause icon. The playlist's current index and playback state
 * are kept outside the adapter, so they only show after the screen asks for a rebind.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the given row layout. The current row shows its play state; a tap
 * plays the row and a long press opens its context menu, both through the screen's listeners,
 * with the row's adapter position (-1 for none).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener trackClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener trackClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.trackClickListener = trackClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public Object getItem(int position) {
		// Returns null while no playlist is set.
		return playlist != null ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is redrawn because the old and new playlists are not compared.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// Zero rows while no playlist is set, so onBindViewHolder, which reads the playlist
		// without a null check, is never reached then.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time rather than captured here, so it stays right
				// after the holder is recycled for another row.
				trackClickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : "");
		String description = item != null ? item.description : null;
		holder.description.setText(description);
		// GONE frees the description's space, so rows with only a title are shorter.
		holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		boolean current = playlist.isCurrentIndex(position);
		// Marks the row as selected so that any selected-state drawable in the row layout can
		// highlight the current track.
		holder.itemView.setSelected(current);
		if (current) {
			AudioService.PlaybackState state = playlist.playbackState;
			// Preparing counts as playing, so the pause icon shows while the track is still
			// loading.
			boolean playing = state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing;
			holder.state.setImageResource(playing ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
			holder.state.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the icon's space, so titles stay aligned whether or not a row is
			// current.
			holder.state.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The layout given as rowLayout must contain row_state, row_title and row_description; a
	 * missing view makes the field null, and binding then fails.
	 */
	static class RowHolder extends RecyclerView.ViewHolder {
		final ImageView state;
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			state = (ImageView) row.findViewById(R.id.row_state);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
		}
	}
}
