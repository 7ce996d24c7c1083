package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.Context;
import android.widget.TextView;

import zalbeto.lengkap.zalbeto.lengkap.zalbeto.CacheItem.CacheState;

/**
 * The rows of a podcast's episodes: each one's title and description, as PlaylistAdapter2 shows
 * them, and its download or play state from the cache. STOPPED and READY show no state, as on the
 * episode screen.
 */
public class PlaylistAdapter extends PlaylistAdapter2 {
    private final Context context;
    private CacheList cache;

    public PlaylistAdapter(Context context, TrackListCallbacks.OnTrackSelectedListener trackSelectedListener,
            TrackListCallbacks.OnItemContextMenuListener contextMenuListener, Playlist playlist, CacheList cache,
            int rowLayout) {
        super(context, trackSelectedListener, contextMenuListener, playlist, rowLayout);
        this.context = context;
        this.cache = cache;
    }

    /** Sets the cache the states come from; with none, the rows show none. */
    public void setCache(CacheList cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(TrackRow row, int position) {
        super.onBindViewHolder(row, position);
        final CacheState state = cache != null ? cache.getStatus(getItem(position).uri) : CacheState.STOPPED;
        ((TextView) row.itemView.findViewById(R.id.status_text))
                .setText(state == CacheState.STOPPED || state == CacheState.READY ? "" : state.getStatusText(context));
    }
}
