package tv.selridor.fwrk.ttvdb;

/**
 * Kind of a TheTVDB image, given to each Banner as its object type; SeriesImages fetches one list
 * per kind (keyType fanart, poster, series, season).
 */
enum ImageType {
	FANART,
	POSTER,
	SERIES_GRAPHICAL,
	SEASON
}
