package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

/**
 * The callbacks of one row of a track list: a tap selects the row's track, a long press builds the
 * row's context menu. The screen that shows the list is the listener of both.
 */
final class TrackListCallbacks implements View.OnClickListener, View.OnCreateContextMenuListener {

	interface OnTrackSelectedListener {
		void onTrackSelected(int trackIndex);
	}

	interface OnItemContextMenuListener {
		void onItemContextMenu(ContextMenu menu, int trackIndex);
	}

	private final RecyclerView.ViewHolder row;

	private final OnTrackSelectedListener trackSelectedListener;

	private final OnItemContextMenuListener contextMenuListener;

	TrackListCallbacks(RecyclerView.ViewHolder row, OnTrackSelectedListener trackSelectedListener,
			OnItemContextMenuListener contextMenuListener) {
		this.row = row;
		this.trackSelectedListener = trackSelectedListener;
		this.contextMenuListener = contextMenuListener;
		row.itemView.setOnClickListener(this);
		row.itemView.setOnCreateContextMenuListener(this);
	}

	@Override
	public void onClick(View view) {
		trackSelectedListener.onTrackSelected(row.getAdapterPosition());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		contextMenuListener.onItemContextMenu(menu, row.getAdapterPosition());
	}
}
