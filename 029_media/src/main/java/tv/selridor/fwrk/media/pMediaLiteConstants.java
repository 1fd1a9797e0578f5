package tv.selridor.fwrk.media;

public class pMediaLiteConstants
{
	public pMediaLiteConstants() {}
	
	/**
	 * Name of the metadata, define in the Mediadb (Playlist), to get play-count of a given media from ths playlist.
	 */
	public static final String MNAME_PLAYED 			= "metadata.played";
	/**
	 * The CD_ forms start with ")." so that appending one to "(" plus an id gives a key such as
	 * "(id).metadata.played".
	 */
	public static final String CD_MNAME_PLAYED 			= ").metadata.played";
	
	/**
	 * Name of the metadata, define in the Mediadb (Playlist), to get play-count of a given media from ths playlist.
	 */
	public static final String MNAME_PLAY_COUNT			= "metadata.played.count";
	public static final String CD_MNAME_PLAY_COUNT		= ").metadata.played.count";
	
	/**
	 * Name of the metadata, define in the Mediadb (Playlist), to get the "play until"-date of a given media from ths playlist.
	 */
	public static final String MNAME_PLAYED_UNTIL 		= "metadata.played.until";
	public static final String CD_MNAME_PLAYED_UNTIL 	= ").metadata.played.until";
	/// this used as default-value, so "a.*=y." may not match!
	public static final String DOT_MNAME_PLAYED_UNTIL 	= "(.)."	+ MNAME_PLAYED_UNTIL;
	/**
	 * Same key shape as the CD_ constants, with "*" inside the parentheses.
	 */
	public static final String STAR_MNAME_PLAYED_UNTIL 	= "(*)."	+ MNAME_PLAYED_UNTIL;

	/**
	 * Name of the metadata, define in the Mediadb (Playlist), to get the user rating of a given media from ths playlist.
	 */
	public static final String MNAME_RATING 			= "metadata.rating";
	public static final String CD_MNAME_RATING 			= ").metadata.rating";
}
