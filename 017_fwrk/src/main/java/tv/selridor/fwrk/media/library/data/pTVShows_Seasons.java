/*
 * Keeps one season group per show and season for the episodes of a parent episode list, and keeps
 * that grouping in step as episodes are added, removed or have their metadata updated. The
 * constructor hooks a list listener on the parent's medias and two property-change listeners on
 * the media library, and clear removes listeners from the parent's list and the library before the
 * base clear runs. addEpisode computes the season key, stamps its show and season names on the
 * episode, reuses or creates the season and triggers metadata lookups. removeEpisode later
 * rebuilds the key from those stamped names and drops a season once it is empty.
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Comparator;
import java.util.regex.Pattern;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

public class pTVShows_Seasons extends pMediaLibrary.pMediaDocumentGroupList
{
  /**
   * Matches a label such as "Season 12" in any letter case, with exactly one space and one to
   * three digits, and captures the number as group 1; "Season 1000" or "Season  2" with two spaces
   * do not match.
   */
  public static final Pattern PATTERN_SEASON  = Pattern.compile( "^[Ss][Ee][Aa][Ss][Oo][Nn] ([0-9]{1,3})$" );
  
  /**
   * Property names that addEpisode reads for each episode and copies onto its season, skipping
   * values pString.isValid rejects, so a later episode with a valid value overwrites what an
   * earlier one set.
   */
  private static final String[] COPY_CHILDREN_TO_GROUP     = {"metadata.tv.season.name",
                                                              "metadata.show.alt",
                                                              "metadata.show.sort",
                                                              "metadata.show.org",
                                                              "metadata.show.org.sort"};
  
  /**
   * Fires for show and season updates. Such an update can change the key the episode belongs
   * under, so the episode is first removed from every season, not just the one its stamped names
   * point to. addEpisode then files it under the freshly computed key, and a season left empty by
   * the removal is dropped inside removeEpisode.
   */
  private final PropertyChangeListener                m_listener_documents  = new PropertyChangeListener()
                                                                            {
                                                                              public void propertyChange( final PropertyChangeEvent p_event )
                                                                              {
                                                                                if ( p_event == null ) return;
                                                                                
                                                                                Object p_value = p_event.getNewValue();
                                                                                if ( p_value instanceof pTVShows_Episode )
                                                                                {
                                                                                  // Detach the episode from every season, then re-add it to the matching one
                                                                                  for ( Object i_obj : getList().getObjectList() )
                                                                                  {
                                                                                    if ( i_obj instanceof pTVShows_Season )
                                                                                    {
                                                                                      removeEpisode( (pTVShows_Episode) p_value, (pTVShows_Season) i_obj );
                                                                                    }
                                                                                  }
                                                                                  
                                                                                  addEpisode( (pTVShows_Episode) p_value );
                                                                                }
                                                                              }
                                                                            };
  
  /**
   * Fires for alternate show name, episode and episode id updates, which do not move the episode.
   * The season found through the stamped names has its cached playlists cleared and the metadata
   * lookup is rerun for the episode. An episode that is not yet in a season is ignored.
   */
  private final PropertyChangeListener                m_listener_documents_episode_id  = new PropertyChangeListener()
                                                                                       {
                                                                                         public void propertyChange( final PropertyChangeEvent p_event )
                                                                                         {
                                                                                           if ( p_event == null ) return;
                                                                                           Object p_value = p_event.getNewValue();
                                                                                           if ( p_value instanceof pTVShows_Episode )
                                                                                           {
                                                                                             pTVShows_Season i_season = getSeasonImpl( (pTVShows_Episode) p_value );
                                                                                             if ( i_season != null )
                                                                                             {
                                                                                               i_season.clearCachedPlaylists( );
                                                                                               getMediaLibrary( ).findMetadata( null, (pTVShows_Episode) p_value, false );
                                                                                             }
                                                                                           }
                                                                                         }
                                                                                       };
  
  /**
   * Mirrors the parent's media list: an added episode is filed into its season, and a removed one
   * is taken out of the season its stamped names point to. Non-episode values and clear, update
   * and close notifications are ignored.
   */
  private final pSimpleListListener                   m_listener_docs                  = new pSimpleListListener()
                                                                                       {
                                                                                         public void added( final pSimpleList p_list, final Object p_value )
                                                                                         {
                                                                                           if ( p_value instanceof pTVShows_Episode )
                                                                                           {
                                                                                             addEpisode( (pTVShows_Episode) p_value );
                                                                                           }
                                                                                         }
                                                                                         
                                                                                         public void cleared( final pSimpleList p_list )
                                                                                         {
                                                                                         }
                                                                                         
                                                                                         public void removed( final pSimpleList p_list, final Object p_value )
                                                                                         {
                                                                                           if ( p_value instanceof pTVShows_Episode )
                                                                                           {
                                                                                             removeEpisode( (pTVShows_Episode) p_value );
                                                                                           }
                                                                                         }
                                                                                         
                                                                                         public void updated( final pSimpleList p_list, final Object p_value )
                                                                                         {
                                                                                         }
          
                                                                                         public void closed( final pSimpleList p_list )
                                                                                         {
                                                                                         }
                                                                                       };
  
  /**
   * Update IDs of these types go to m_listener_documents and those of LISTENER_DOCUMENT_EP_IDS go
   * to m_listener_documents_episode_id; clear walks both arrays to unregister the same library
   * pairs.
   */
  private static pMediaUtil.METADATA_TYPE[]  LISTENER_DOCUMENT_IDS      = new pMediaUtil.METADATA_TYPE[] {pMediaUtil.METADATA_TYPE.TVSHOW,
                                                                                                          pMediaUtil.METADATA_TYPE.SEASON};
  private static pMediaUtil.METADATA_TYPE[]  LISTENER_DOCUMENT_EP_IDS   = new pMediaUtil.METADATA_TYPE[] {pMediaUtil.METADATA_TYPE.TVSHOW_ALT,
                                                                                                          pMediaUtil.METADATA_TYPE.TVEPISODE,
                                                                                                          pMediaUtil.METADATA_TYPE.TVEPISODE_ID};
  
  public pTVShows_Seasons( pTVShows_Episodes p_parent )
  {
    super( "tvshows.seasons", p_parent, pTVShows_Season.class, true );
    
    // The constructor body itself files no episode, so only media added to the parent list after
    // this point reach addEpisode through this listener.
    p_parent.getMedias( ).addSimpleListListener( m_listener_docs );
    
    for ( pMediaUtil.METADATA_TYPE i_type : LISTENER_DOCUMENT_IDS )
    {
      getMediaLibrary( ).addPropertyChangeListener( i_type.getUpdateID( ), m_listener_documents );
    }
    for ( pMediaUtil.METADATA_TYPE i_type : LISTENER_DOCUMENT_EP_IDS )
    {
      getMediaLibrary( ).addPropertyChangeListener( i_type.getUpdateID( ), m_listener_documents_episode_id );
    }
  }
  
  public void clear( )
  {
    m_parent.getList( ).removeSimpleListListener( m_listener_docs );
    
    for ( pMediaUtil.METADATA_TYPE i_type : LISTENER_DOCUMENT_EP_IDS )
    {
      getMediaLibrary( ).removePropertyChangeListener( i_type.getUpdateID( ), m_listener_documents_episode_id );
    }
    for ( pMediaUtil.METADATA_TYPE i_type : LISTENER_DOCUMENT_IDS )
    {
      getMediaLibrary( ).removePropertyChangeListener( i_type.getUpdateID( ), m_listener_documents );
    }
    
    super.clear( );
  }
  
  public Comparator<Object> getListComparator( )
  {
    // Seasons are ordered by the comparator of the TV show metadata type rather than by one of
    // their own.
    return pMediaUtil.METADATA_TYPE.TVSHOW.getComparator( true );
  }
  
  protected boolean loadToBin( final pMediaLibrary.pMediaDocumentGroup p_group )
  {
    // True only for a pTVShows_Season with no elements; any other group, or a season holding at
    // least one episode, gives false.
    if ( (p_group instanceof pTVShows_Season) && (p_group.size( ) == 0) )
    {
      return true;
    }
    return false;
  }
  
  public pMediaLibrary.pMediaDocumentGroup getSeason( final pTVShows_Episode p_media )
  {
    // Unlike getSeasonImpl, this recomputes the key from the episode's current metadata, so right
    // after a show or season edit it can miss the season the episode still sits in until
    // m_listener_documents refiles it.
    final pMediaLibrary.pGroupKey i_key = pTVShows_Season.getTVShowSeasonGroupKey( p_media );
    
    return get( i_key );
  }
  
  private void addEpisode( final pTVShows_Episode i_doc )
  {
    boolean i_metadata = false;
    final pMediaLibrary.pGroupKey i_key = pTVShows_Season.getTVShowSeasonGroupKey( i_doc );
    
    // The key's names are stored on the episode so that getSeasonImpl can find this season later
    // by those names, even after the episode's own metadata changes and would produce a different
    // key.
    i_doc.setProperty( "metadata.library.show", i_key.getName( ) );
    i_doc.setProperty( "metadata.library.season", i_key.getAdditionalName( ) );
    
    // When no group comes back, a new one is created and flagged both for a metadata lookup and
    // for being added to this list.
    pTVShows_Season i_season = (pTVShows_Season) getRecycled( i_key, null, i_doc );
    
    boolean i_album_new = false;
    
    if ( i_season == null )
    {
      i_album_new = true;
      i_metadata = true;
      i_season = (pTVShows_Season) newGroup( i_key, null );
    }
    
    for ( String i_kname : COPY_CHILDREN_TO_GROUP )
    {
      // Values are read through the episode's parent by episode ID rather than from the episode
      // itself.
      final String i_value = i_doc.getParent( ).getProperty( i_doc.getID( ), i_kname );
      if ( pString.isValid( i_value ) )
      {
        i_season.setProperty( i_kname, i_value );
      }
    }
    
    // A reused season that has no elements yet also gets a metadata lookup, the same as a new one.
    if ( i_season.size( ) == 0 )
    {
      i_metadata = true;
    }
    
    if ( i_metadata )
    {
      getMediaLibrary( ).findMetadata( null, i_season, false );
    }
    
    i_season.addElement( i_doc );
    
    // A new season is added to this list only after it already holds the episode, so it is never
    // listed empty, and the creation is then reported against the episode.
    if ( i_album_new )
    {
      add( i_season, null, false );
      pMediaLibrary.pMediaDocument.reportCreatedObject( i_doc, i_season );
    }
    
    // Images are copied from the episode to the season on every add, not only when the season is
    // new; the episode's own metadata lookup runs last.
    pHandler_ObjectImages.copyImages( i_doc, i_season );
    
    getMediaLibrary( ).findMetadata( null, i_doc, false );
  }
  
  private void removeEpisode( final pTVShows_Episode i_doc )
  {
    removeEpisode( i_doc, getSeasonImpl( i_doc ) );
  }
  
  private void removeEpisode( final pTVShows_Episode i_doc, final pTVShows_Season i_season )
  {
    if ( i_season != null )
    {
      i_season.removeElement( i_doc );
      
      // The emptied season is removed using the media library the episode reports as runnable.
      if ( i_season.size( ) == 0 )
      {
        this.remove( pMediaLibrary.pMediaDocument.getRunnableMediaLibrary( i_doc ), i_season );
      }
    }
  }
  
  private pTVShows_Season getSeasonImpl( final pTVShows_Episode i_doc )
  {
    // pString.valueOf with a null default turns a missing property into null, so an episode never
    // stamped by addEpisode yields null here and the callers skip it.
    final String i_show = pString.valueOf( i_doc.getValue( "metadata.library.show" ), null );
    final String i_season_name = pString.valueOf( i_doc.getValue( "metadata.library.season" ), null );
    if ( (i_show != null) && (i_season_name != null) )
    {
      final pMediaLibrary.pGroupKey i_key = new pMediaLibrary.pGroupKey_Default( getMediaLibrary( ), i_show, i_season_name );
      return (pTVShows_Season) get( i_key );
    }
    return null;
  }
}
