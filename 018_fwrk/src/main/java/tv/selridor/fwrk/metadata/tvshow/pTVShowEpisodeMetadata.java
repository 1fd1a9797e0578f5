package tv.selridor.fwrk.metadata.tvshow;

/**
 * Interface for implementing the access to the metadata of a video episode.
**/
public interface pTVShowEpisodeMetadata
{
}
