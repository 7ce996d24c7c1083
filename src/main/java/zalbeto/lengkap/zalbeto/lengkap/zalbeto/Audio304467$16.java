package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

/**
 * Download callback for one item that forwards the outcome to the activity.
 */
final class Audio304467$16
        implements Callbacks.DownloadCallback
{
    final Audio304467 activity;
    final AudioItem item;

    Audio304467$16(Audio304467 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onStatus(String exceptionClassName, int statusCode)
    {
        // Only codes -3 and -1 record the exception class name in lastError. Other codes are
        // ignored.
        switch (statusCode)
        {
            case -3:
            case -1:
                activity.lastError = exceptionClassName;
                break;

            default:
                break;
        }
    }

    @Override
    public final void onComplete(DownloadResult result)
    {
        Audio304467.handleDownloadResult(activity, item, result);
    }
}
