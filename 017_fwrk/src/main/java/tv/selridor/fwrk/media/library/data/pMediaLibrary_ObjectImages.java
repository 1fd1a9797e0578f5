package tv.selridor.fwrk.media.library.data;

import java.io.File;

/**
 * Supplies the default file to show for each image kind when an item has none of its own; the five
 * constants are string keys, one per kind they name.
 */
public interface pMediaLibrary_ObjectImages
{
	public static final String PNOTIFY_DEFAULT_BACKDROP_FILE		= "mlb.backdrop.default.file";
	public static final String PNOTIFY_DEFAULT_IMAGE_FILE			= "mlb.image.default.file";
	public static final String PNOTIFY_DEFAULT_POSTER_FILE			= "mlb.poster.default.file";
	public static final String PNOTIFY_DEFAULT_BANNER_FILE			= "mlb.banner.default.file";
	public static final String PNOTIFY_DEFAULT_SCREENSHOT_FILE		= "mlb.screenshot.default.file";

	/**
	 * Get the system 'backdrop' file to show.
	 */
	File getDefaultBackdropFile();

	/**
	 * Get the system default 'image' file to show (artist, group, ...).
	 */
	File getDefaultImageFile();

	/**
	 * Get the system default 'poster' file to show (album, compilation, movie, ...).
	 */
	File getDefaultPosterFile();

	/**
	 * Get the system default 'screenshot' file to show.
	 */
	File getDefaultScreenshotFile();

	/**
	 * Get the system default 'banner' file to show (soundtrack, series, ...).
	 */
	File getDefaultBannerFile();

	/**
	 * Get the system default 'thumbnail' file to show (episode, track, ...).
	 */
	File getDefaultThumbnailFile();
	File[] getDefaultImageFiles();
}
