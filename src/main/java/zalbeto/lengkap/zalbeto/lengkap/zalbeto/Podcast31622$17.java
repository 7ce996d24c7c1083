package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

/**
 * Shows dialog 2 for the item using only its title and description, with the other fields blank.
 * Before that it removes dialog 3, clears the owner's pending task and item, and hides the refresh
 * action; the state it leaves matches Podcast31622$16 with a null result.
 */
final class Podcast31622$17 implements Runnable {
    final Podcast31622 owner;
	final AudioItem item;

	Podcast31622$17(Podcast31622 podcast31622, AudioItem audioItem) {
        owner = podcast31622;
        item = audioItem;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.pendingItem = null;
        owner.hideRefreshAction();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
