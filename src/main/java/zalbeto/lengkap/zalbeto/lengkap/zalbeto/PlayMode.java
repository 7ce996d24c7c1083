package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

/**
 * How an episode is played by default: streamed, or downloaded first. Its names are the values of
 * the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
