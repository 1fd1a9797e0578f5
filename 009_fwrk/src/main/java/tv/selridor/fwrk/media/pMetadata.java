package tv.selridor.fwrk.media;

import java.awt.Dimension;
import java.util.Set;

import tv.selridor.fwrk.img.pImageSource;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pMapUtil;

/**
 * Metadata of a media file: string values under "metadata.*" keys, plus the typed values
 * (dimension, duration, video flag, cover images). Read as a map, the keys are those of size() and
 * getKey(int).
 */
public interface pMetadata extends pMapUtil.pReadOnlyMap<CharSequence, Object>
{
	boolean hasVideo();

	void setHasVideo(boolean p_set);

	void put(String p_key, String p_value);

	String getString(CharSequence p_key);

	Dimension getDimension();

	void setDimension(Dimension p_dimension);

	default boolean hasDimension()
	{
		return getDimension() != null;
	}

	default int getWidth()
	{
		Dimension i_dim = getDimension();
		return i_dim != null ? (int) i_dim.getWidth() : 0;
	}

	default int getHeight()
	{
		Dimension i_dim = getDimension();
		return i_dim != null ? (int) i_dim.getHeight() : 0;
	}

	pDuration getDuration();

	void setDuration(pDuration p_duration);

	pImageSource getCoverData();

	void setCoverData(pImageSource p_source);

	pImageSource getSmallCoverData();

	void setSmallCoverData(pImageSource p_source);

	Set<String> getSupportedKeys();
}
