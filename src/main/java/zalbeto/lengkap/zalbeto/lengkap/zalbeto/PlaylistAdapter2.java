/*
 * Binds a Playlist to a RecyclerView: the item count and each row's texts come from the playlist,
 * which may be null and then gives an empty list. Each row gets its tap and long-press handling
 * once, when it is created, so rebinding a recycled row only changes its texts.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: a track's title and description each, the current track's title in
 * bold. A tap on a row selects its track, and a long press opens its context menu.
 */
public class PlaylistAdapter2 extends RecyclerView.Adapter<PlaylistAdapter2.TrackRow> {

	private final Context context;

	private final TrackListCallbacks.OnTrackSelectedListener trackSelectedListener;

	private final TrackListCallbacks.OnItemContextMenuListener contextMenuListener;

	private final int rowLayout;

	private Playlist playlist;

	static final class TrackRow extends RecyclerView.ViewHolder {
		final TextView title;

		final TextView description;

		TrackRow(View view) {
			super(view);
			title = view.findViewById(R.id.title);
			description = view.findViewById(R.id.description);
		}
	}

	public PlaylistAdapter2(Context context, TrackListCallbacks.OnTrackSelectedListener trackSelectedListener,
			TrackListCallbacks.OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.trackSelectedListener = trackSelectedListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Null when no playlist is set; otherwise the playlist's own item at that position.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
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
	public TrackRow onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated against the parent for its layout params but not attached, since RecyclerView
		// attaches the row itself.
		final TrackRow row = new TrackRow(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		// The callbacks object registers itself on the row's view, which keeps it alive; it reads
		// the row's adapter position at tap time, so a recycled row reports its current track.
		new TrackListCallbacks(row, trackSelectedListener, contextMenuListener);
		return row;
	}

	@Override
	public void onBindViewHolder(TrackRow row, int position) {
		// Called only for positions below getItemCount, which is 0 without a playlist, so the
		// playlist is set here.
		final AudioItem item = playlist.getItem(position);
		row.title.setText(item.title);
		row.description.setText(item.description);
	}
}
