package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

/**
 * Takes the outcome of a track-info fetch for the podcast list as one DownloadResult: a live
 * stream's status, or DownloadResult.empty() for a file's tags, which the list's info dialog does
 * not show. It may be called off the main thread.
 */
abstract class InfoTaskHandler implements Downloader.DownloadCallback, TrackInfoCallback {

    public abstract void onResult(DownloadResult result);

    @Override
    public void onStatus(String uri, int code) {
    }

    @Override
    public void onDownloaded(DownloadResult result) {
        onResult(result);
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        onResult(DownloadResult.empty());
    }
}
