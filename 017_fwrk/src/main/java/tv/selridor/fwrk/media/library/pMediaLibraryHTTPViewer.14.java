/*
 * Holds the play sessions that a media library's HTTP viewer hands out for a document or a
 * playlist, and the list that tracks them. A session keeps its library ID, document group, play
 * URLs, resolved files, a validity flag and any media transcoders tied to play IDs.
 * pPlaySession_Default wraps a playlist: item 0 is the session itself and every further item and
 * every alternate document gets its own pPlaySession_SingleDocument. pPlaySessionList stores
 * sessions by ID and by document under one read/write lock, and listens to each document's parent
 * list so that removed documents lose their session mapping.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.transcode.pMediaTranscoder;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.io.pStaticFile;
import tv.selridor.ptools.io.util.pFolderUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;
import tv.selridor.ptools.util.pSmallHashMap;
import tv.selridor.swing.util.pSwingObject;

public class pMediaLibraryHTTPViewer

extends pFrameworkObject

{

	// STATIC SUB-CLASSES

	public static class pHTTPRequest_Handler_Play

	extends pHTTPRequest_Handler

	{
		// INNER STATIC SUB-CLASSES

		public static class pBasePlaySession

		extends pDefaultHasID

		{
			// DATA

			private final String m_data_library_id;
			/**
			 * Transcoders keyed by primary play ID; created lazily together with m_data_play_ids,
			 * so both are null or both are set.
			 */
			private pSmallHashMap< String , pMediaTranscoder > m_data_transcoders;
			/**
			 * Maps a secondary play ID to the primary play ID under which its transcoder is stored
			 * in m_data_transcoders.
			 */
			private pSmallHashMap< String , String > m_data_play_ids;
			private final pMediaLibrary.pMediaDocumentGroup m_data_group;
			private pHTTPRequestHandler m_handler;
			/**
			 * Changed through updated(); the validity checks below call it whenever a session's
			 * validity changes, so readers of lastModified() can see the change.
			 */
			private long m_lastmodified = System.currentTimeMillis();

			private String m_data_url;
			/**
			 * Stays null unless initVideoURLs() runs, which happens only for documents whose
			 * metadata reports video.
			 */
			private String m_data_ended_url;
			private String m_data_update_url;

			// CONSTRUCTOR

			public pBasePlaySession( String p_id , String p_library_id , pMediaLibrary.pMediaDocumentGroup p_group )
			{
				super( p_id );

				m_data_library_id = p_library_id;
				m_data_group = p_group;

				// For library "L" and ID "S" this gives "/rose/L/play/S"; getIncrURL() and the
				// video URLs extend the same prefix.
				m_data_url = pStringUtil.concat( "/rose/" , m_data_library_id , "/play/" , getID() );
			}

			protected void initVideoURLs()
			{
				m_data_ended_url = pStringUtil.concat( "/rose/" , m_data_library_id , "/play/" , getID() , "/ended" );
				// The ${ms} placeholder is left in the string as is; pos=0 marks the first item,
				// and pPlaySession_Default gives later items their own pos value.
				m_data_update_url = pStringUtil.concat( "/rose/" , m_data_library_id , "/play/" , getID() , "/play-update?pos=0&time=${ms}" );
			}

			// METHODS

			public pMediaLibrary.pMediaDocumentGroup getGroup()
			{
				return m_data_group;
			}

			public static File getLocalTranscoder( File p_file )
			{
				// The transcoder state is looked up in a fixed file inside a "=Thumbs" folder next
				// to the media file, so every file in one folder shares it.
				return new File( p_file.getParent() , "=Thumbs/tv.selridor.fwrk.media.transcode.pTranscoderManager" );
			}
			public static boolean isOptimised( File p_file )
			{
				File i_local = getLocalTranscoder( p_file );

				if ( !i_local.exists() )
					return false;

				// Purging is switched off before the query, because the manager here is only used
				// to ask whether a video transcoder already exists.
				pTranscoderManager i_mgr = pTranscoderManager.getDefaultInstance( i_local , false , true );
				i_mgr.setPurgeEnabled( false );

				try
				{
					// The third argument is false; the result counts as optimised only when a
					// transcoder is returned, and any exception is printed and also counts as not
					// optimised.
					if ( i_mgr.getVideoTranscoder( p_file , null , false ) != null )
						return true;
					else
						return false;
				}
				catch ( Exception i_exception )
				{
					i_exception.printStackTrace();
					return false;
				}
			}

			public static File resolveFile( pFileDocument p_doc , File p_file )
			{
				// The resolution is timed so that only slow lookups, over 5 ms, are logged, and
				// only when info tracing is on.
				long i_now = System.currentTimeMillis();
				File i_old = p_file;
				p_file = pFileUtil.resolveFile( p_file );
				long i_now2 = System.currentTimeMillis();

				if ( i_now2 - i_now > 5l && pStaticTraceImpl.isInfoEnabled() )
					pStaticTraceImpl.info( "MediaLibraryHTTPViewer" , "Resolving file: " , i_old.getAbsolutePath() , " " , p_file.getAbsolutePath() , " " , pString.toString( i_now2 - i_now ) , "ms" );

				return p_file;
			}

			public void setHandler( pHTTPRequestHandler p_handler ) { m_handler = p_handler; }
			public pHTTPRequestHandler getHandler() { return m_handler; }

			public void setID( String p_id )
			{
				changeID( p_id );
				// Only the base URL is rebuilt from the new ID; the ended and update URLs keep the
				// values they were given earlier.
				m_data_url = pStringUtil.concat( "/rose/" , m_data_library_id , "/play/" , getID() );
			}

			public String getMediaLibraryID() { return m_data_library_id; }

			/**
			 * Looks up the primary ID first, then treats the argument as a secondary ID; after
			 * setMediaTranscoder("a", "b", t), both get("a") and get("b") return t.
			 */
			public synchronized pMediaTranscoder getMediaTranscoder( String p_play_id )
			{
				if ( m_data_transcoders == null )
					return null;

				pMediaTranscoder i_result = m_data_transcoders.get( p_play_id );

				if ( i_result != null )
					return i_result;

				if ( m_data_play_ids == null )
					return null;

				if ( ( p_play_id = m_data_play_ids.get( p_play_id ) ) != null )
					return m_data_transcoders.get( p_play_id );

				return null;
			}

			public synchronized void setMediaTranscoder( String p_play_id1 , String p_play_id2 , pMediaTranscoder p_transcoder )
			{
				if ( p_transcoder == null )
				{
					if ( m_data_transcoders == null )
						return;

					// getKey finds the alias whose value is p_play_id1, so the secondary entry
					// pointing at this transcoder is dropped along with the primary one.
					m_data_play_ids.remove( m_data_play_ids.getKey( p_play_id1 ) );
					m_data_transcoders.remove( p_play_id1 );
				}
				else
				{
					if ( m_data_transcoders == null )
					{
						m_data_transcoders = new pSmallHashMap< String , pMediaTranscoder >();
						m_data_play_ids = new pSmallHashMap< String , String >();
					}

					m_data_transcoders.put( p_play_id1 , p_transcoder );

					// An alias is stored only when the second ID is given and differs from the
					// first, so a lookup by either ID reaches the same transcoder.
					if ( p_play_id2 != null && !p_play_id1.equals( p_play_id2 ) )
						m_data_play_ids.put( p_play_id2 , p_play_id1 );
				}
			}

			public String getURL() { return m_data_url; }
			public String getEndedURL() { return m_data_ended_url; }

			public void setUpdateURL( String p_url ) { m_data_update_url = p_url; }
			public String getUpdateURL() { return m_data_update_url; }
			/**
			 * Derived from the current base URL on each call, so it follows an ID changed through
			 * setID.
			 */
			public String getIncrURL() { return m_data_url.concat( "/play-incr" ); }

			public long lastModified() { return m_lastmodified; }

			@Override
			public void updated() { m_lastmodified = System.currentTimeMillis(); }
		}

		/**
		 * Combines an ID, indexed iteration over the session's files, a last-modified time and
		 * creation of files relative to the session; index 0 is always the session's own document.
		 */
		public static interface pPlaySession

		extends pHasID , pListUtil.pListIterator< File > , pHasLastModified , pFolderUtil.pVirtualFileCreator

		{
			public String getMediaLibraryID();
			public void check();

			public boolean isValid();
			public void setID( String p_id );

			public String getURL();
			public String getEndedURL();
			public String getUpdateURL();
			public String getIncrURL();

			public File getFirstFile();
			public pMediaLibrary.pMediaDocument getDocument( int p_index );
			public pPlaySession getSubSession( int p_index );
			public pMediaLibrary.pMediaDocument getFirstMediaDocument();
			public pMediaLibrary.pMediaDocumentGroup getGroup();
			public void onremove( pPlaySessionList p_list );
			public boolean firstOnly();

			public pMediaTranscoder getMediaTranscoder( String p_play_id );
			public void setMediaTranscoder( String p_play_id1 , String p_play_id2 , pMediaTranscoder p_transcoder );

			public void setHandler( pHTTPRequestHandler p_handler );
			public pHTTPRequestHandler getHandler();

			public pArrayListUtil.pLowMemoryArrayList< pHTTPRequest_Handler_Play.pPlaySession > getAltSessions( int p_index );
		}

		/**
		 * Sessions are stored by ID in an object cache, and documents point to session IDs in a
		 * plain map; both structures, and the listener map, are changed only under the write lock.
		 */
		static class pPlaySessionList

		implements pString.pHasJSONString , pObject.pCanDispose

		{
			private static class pMyObjectCache

			extends pObjectCache

			{
				public pMyObjectCache( String p_id , String p_name ) { super( p_id , p_name ); }

				/**
				 * A cached value counts as obsolete only when it is a media document that reports
				 * itself obsolete; any other value, including a play session, is never treated as
				 * obsolete here.
				 */
				protected boolean isObsolete( pObjectCache.pObjectCacheNode i_node , Object p_key )
				{
					final Object i_odoc = i_node.getValue();

					if ( i_odoc instanceof pMediaLibrary.pMediaDocument )
						return ( ( pMediaLibrary.pMediaDocument ) i_odoc ).isObsolete();

					return false;
				}
			}

			private final pObjectCache m_data_sessions = new pMyObjectCache( "pMediaLibraryHTTPViewer.cache.play_sessions" , "Media Library HTTP Viewer: Play Sessions" );
			/**
			 * Lets get(pMediaDocument) find the session opened for a document; entries are dropped
			 * by remove, removeByLibraryID and the list listeners.
			 */
			private final HashMap< pMediaLibrary.pMediaDocument , String > m_data_session_ids = new HashMap< pMediaLibrary.pMediaDocument , String >();
			/**
			 * One listener per parent media list, shared by all documents of that list, so a list
			 * is never subscribed twice.
			 */
			private final HashMap< pSimpleList , pSimpleListListener > m_list_listeners = new HashMap< pSimpleList , pSimpleListListener >();

			private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock();

			private pPlaySessionList() {}

			@Override
			public void dispose()
			{
				// Unregisters every listener added by put; the sessions and document mappings
				// themselves are left in place.
				for ( pSimpleList i_list : m_list_listeners.keySet() )
					i_list.removeSimpleListListener( m_list_listeners.get( i_list ) );
			}

			public void removeByLibraryID( String p_library_id )
			{
				final ArrayList< Object > i_to_remove = new ArrayList< Object >();

				m_lock.writeLock().lock();

				try
				{
					// Matching IDs are collected first and removed after the scan, so the cache's
					// key set is not changed while it is being iterated.
					for ( Object i_id : m_data_sessions.keySet() )
					{
						final pPlaySession i_session = ( pPlaySession ) m_data_sessions.get( i_id );

						if ( i_session != null && i_session.getMediaLibraryID().equals( p_library_id ) )
							i_to_remove.add( i_id.toString() );
					}

					{
						final int i_len = i_to_remove.size();
						for ( int i = 0 ; i < i_len ; i++ )
							m_data_sessions.remove( i_to_remove.get( i ) );
					}

					i_to_remove.clear();

					// The same two-pass approach clears document mappings whose document belongs
					// to the given library, even if no session for them was found above.
					for ( pMediaLibrary.pMediaDocument i_doc : m_data_session_ids.keySet() )
					{
						if ( i_doc.getMediaLibrary().getID().equals( p_library_id ) )
							i_to_remove.add( i_doc );
					}

					{
						final int i_len = i_to_remove.size();
						for ( int i = 0 ; i < i_len ; i++ )
							m_data_session_ids.remove( i_to_remove.get( i ) );
					}
				}
				finally
				{
					m_lock.writeLock().unlock();
				}
			}
			public void put( pPlaySession p_session , pMediaLibrary.pMediaDocument p_doc )
			{
				String i_id = p_session.getID();

				m_lock.writeLock().lock();

				try
				{
					m_data_sessions.put( i_id , p_session );

					if ( p_doc != null )
					{
						m_data_session_ids.put( p_doc , i_id );

						// The listener is attached to the document's parent media list, so
						// removing the document from that list also drops its session mapping.
						pSimpleList i_list = p_doc.getParent().getMedias();
						pSimpleListListener i_listener = m_list_listeners.get( i_list );
						if ( i_listener == null )
						{
							m_list_listeners.put( i_list , i_listener = new pSimpleListListener()
							{
										public void elementAdded( pSimpleList p_list , int p_index , Object p_element ){}
										public void elementChanged( pSimpleList p_list , int p_index , Object p_old_element , Object p_new_element ){}

										// Takes the same write lock as put and remove, because the
										// list may report removals from another thread.
										public void elementRemoved( pSimpleList p_list , int p_index , Object p_element )
										{
											m_lock.writeLock().lock();

											try
											{
												if ( p_element instanceof pMediaLibrary.pMediaDocument )
												{
													m_data_session_ids.remove( p_element );
												}
												else if ( p_element instanceof pPlaySession )
												{
													pPlaySession i_session = ( pPlaySession ) p_element;
													// A removed session drops a mapping only when it
													// holds a single item, matching how remove() handles
													// a session with no document given.
													if ( i_session.size() == 1 )
														m_data_session_ids.remove( i_session.getFirstMediaDocument() );
												}
											}
											finally
											{
												m_lock.writeLock().unlock();
											}
										}
							});
							i_list.addSimpleListListener( i_listener );
						}
					}
				}
				finally
				{
					m_lock.writeLock().unlock();
				}
			}

			/**
			 * With no document given, only a single-item session clears its first document's
			 * mapping; a multi-item session clears mappings through onremove for its sub-sessions.
			 */
			public void remove( pPlaySession p_session , pMediaLibrary.pMediaDocument p_doc )
			{
				m_lock.writeLock().lock();

				try
				{
					m_data_sessions.remove( p_session.getID() );

					if ( p_doc != null )
						m_data_session_ids.remove( p_doc );
					else if ( p_session.size() == 1 )
						m_data_session_ids.remove( p_session.getFirstMediaDocument() );
				}
				finally
				{
					m_lock.writeLock().unlock();
				}

				// Called after the lock is released; pPlaySession_Default.onremove calls back into
				// remove for each sub and alternate session, which takes the lock again.
				p_session.onremove( this );
			}

			public pPlaySession get( String p_id , Object[] i_obsolete )
			{
				m_lock.readLock().lock();

				try
				{
					// The array is passed to the cache unchanged and may be null, as in
					// get(pMediaDocument).
					final Object i_ofile = m_data_sessions.get( p_id , i_obsolete );

					// The cache's NULL marker and any value that is not a session both read as
					// absent.
					if ( i_ofile == pObject.NULL || !( i_ofile instanceof pPlaySession ) )
						return null;

					return ( pPlaySession ) i_ofile;
				}
				finally
				{
					m_lock.readLock().unlock();
				}
			}

			public pPlaySession get( pMediaLibrary.pMediaDocument p_doc )
			{
				m_lock.readLock().lock();

				try
				{
					// The nested get takes the read lock a second time, which the reentrant lock
					// allows on the same thread.
					String i_id = m_data_session_ids.get( p_doc );

					if ( i_id == null )
						return null;
					else
						return get( i_id , null );
				}
				finally
				{
					m_lock.readLock().unlock();
				}
			}

			@Override
			public String toJSONString() { return m_data_sessions.toJSONString(); }
			@Override
			public void append( pJSONObjectBuilder i_result ) { m_data_sessions.append( i_result ); }
		}

		/**
		 * Session over a whole playlist: the first document is served by this object, and each
		 * later item and each alternate gets a single-document session of its own, registered
		 * through storeSession.
		 */
		public static class pPlaySession_Default

		extends pBasePlaySession

		implements pPlaySession

		{
			// STATIC CONSTANTS

			private static int FLAG_INDEX_VALID = reserveInternalFlagIndex();

			// DATA

			private final File m_data_file;
			/**
			 * Holds items 1 to n-1; item 0 is this session, so the array is one shorter than the
			 * playlist.
			 */
			private final pPlaySession m_sub_sessions[];
			private final pPlaylist m_data_list;
			/**
			 * Lazily sized to the playlist length; slot i holds the alternates of item i as a
			 * pLowMemoryArrayList, or null when that item has none.
			 */
			private Object m_alt_sessions[];

			// CONSTRUCTOR

			public pPlaySession_Default( String p_id , String p_library_id , pHTTPUserSession p_data_session_user , pMediaLibrary.pMediaDocumentGroup p_group , pPlaylist p_list )
			{
				super( p_id , p_library_id , p_group );

				// Whether the first document has video decides video URLs for this session, its
				// sub-sessions and its alternates alike.
				final boolean i_video = ( ( pMediaLibrary.pMediaDocument ) p_list.getFirstDocument() ).getMetadata().hasVideo();
				if ( i_video )
					initVideoURLs();

				m_data_list = p_list;

				m_data_file = resolveFile( p_list.getFirstDocument() , p_list.getFirstDocument().getFile() );

				m_sub_sessions = new pPlaySession[ p_list.size() - 1 ];

				for ( int i = 0 , i_len = p_list.size() ; i < i_len ; i++ )
				{
					final pFileDocument i_sdoc = ( pFileDocument ) p_list.elementAt( i );
					final int i_alen = p_list.countAlt( i_sdoc );

					if ( i > 0 )
					{
						m_sub_sessions[ i - 1 ] = new pPlaySession_SingleDocument( pHTTPRequest_Handler_Play.newID() , p_library_id , p_group , getDocument( i ) );
						// Sub-sessions report to this session's URL with their own position; for
						// library "L", ID "S" and i = 2 the result is
						// "/rose/L/play/S/play-update?pos=2&time=${ms}".
						if ( i_video )
							( ( pPlaySession_SingleDocument ) m_sub_sessions[ i - 1 ] ).setUpdateURL( pStringUtil.concat( "/rose/" , p_library_id , "/play/" , getID() , "/play-update?pos=" , pString.toString( i ) , "&time=${ms}" ) );

						// Each sub-session is stored under its own new ID with its single
						// document, so it can also be reached by that document alone.
						pHTTPRequest_Handler_Play.storeSession( m_sub_sessions[ i - 1 ] , p_data_session_user , m_sub_sessions[ i - 1 ].getDocument( 0 ) );
					}

					if ( i_alen > 0 )
					{
						if ( m_alt_sessions == null )
							m_alt_sessions = new Object[ p_list.size() ];

						m_alt_sessions[ i ] = new pArrayListUtil.pLowMemoryArrayList< pPlaySession >( i_alen );
						for ( int j = 0 ; j < i_alen ; j++ )
						{
							final pMediaLibrary.pMediaDocument i_alt = ( pMediaLibrary.pMediaDocument ) p_list.getAlt( i_sdoc , j );
							final pPlaySession i_ssession = new pPlaySession_SingleDocument( pHTTPRequest_Handler_Play.newID() , p_library_id , p_group , i_alt );
							if ( i_video )
								( ( pPlaySession_SingleDocument ) i_ssession ).setUpdateURL( i == 0 ? getUpdateURL() : m_sub_sessions[ i - 1 ].getUpdateURL() );
							pHTTPRequest_Handler_Play.storeSession( i_ssession , p_data_session_user , i_alt );

							( ( pArrayListUtil.pLowMemoryArrayList< pPlaySession > ) m_alt_sessions[ i ] ).add( i_ssession );
						}
					}
				}

				// Runs last, because it checks the sub-sessions and alternates built above.
				initFileList();
			}

			// METHODS

			@Override
			public void onremove( pPlaySessionList p_list )
			{
				// Sub sessions exist only for multi-item sessions, while alt sessions may exist for
				// any item. Index 0 is this session, so sub sessions start at 1.
				if ( size() > 1 || m_alt_sessions != null )
				{
					for ( int i = 1 , i_len = size() ; i < i_len ; i++ )
						p_list.remove( getSubSession( i ) , getDocument( i ) );

					for ( int i = 0 , i_len = size() ; i < i_len ; i++ )
					{
						final pArrayListUtil.pLowMemoryArrayList< pPlaySession > i_alt_files = getAltSessions( i );
						if ( i_alt_files != null && i_alt_files.size() > 0 )
						{
							for ( int j = 0 , i_alen = i_alt_files.size() ; j < i_alen ; j++ )
								p_list.remove( getAltSessions( i ).get( j ) , getAltSessions( i ).get( j ).getFirstMediaDocument() );
						}
					}
				}
			}

			/**
			 * The name is resolved as a child of the first document's file path; a static request
			 * yields a pStaticFile.
			 */
			@Override
			public File createFile( String p_name , boolean p_static ) { return ( p_static ? new pStaticFile( m_data_file , p_name ) : new File( m_data_file , p_name ) ); }

			@Override
			public boolean firstOnly() { return m_data_list == null ? false: m_data_list.firstOnly(); }

			private void initFileList()
			{
				// The previous validity comes from isValid(), which also compares the playlist
				// with the group's current one before the flag is reset.
				final boolean i_old = isValid();

				setInternalFlag( FLAG_INDEX_VALID , true );

				final File i_file = m_data_file;
				// A missing file still counts as present when pFileUtil.trust accepts it.
				if ( i_file == null || ( !i_file.exists() && !pFileUtil.trust( i_file ) ) )
				{
					if ( pStaticTraceImpl.isErrorEnabled() )
						pStaticTraceImpl.error( "MediaLibraryHTTPViewer" , "Cannot find document file: " , i_file == null ? "null" : i_file.getAbsolutePath() );

					setInternalFlag( FLAG_INDEX_VALID , false );

					// The timestamp moves only when a session that was valid becomes invalid; the
					// final step covers the case where it was invalid before.
					if ( i_old )
						updated();

				}

				// check() on each sub-session re-runs its own file test first, so one missing
				// later item makes the whole playlist invalid.
				for ( int i = 0 ; i < m_sub_sessions.length ; i++ )
				{
					m_sub_sessions[ i ].check();

					if ( !m_sub_sessions[ i ].isValid() )
					{
						setInternalFlag( FLAG_INDEX_VALID , false );

						if ( i_old )
							updated();
					}
				}

				if ( m_alt_sessions != null )
				{
					for ( int i = 0 ; i < m_alt_sessions.length ; i++ )
					{
						final pArrayListUtil.pLowMemoryArrayList< pPlaySession > i_alts = getAltSessions( i );

						if ( i_alts != null )
						{
							for ( int j = 0 , i_len = i_alts.size() ; j < i_len ; j++ )
							{
								final pPlaySession i_session = i_alts.get( j );
								i_session.check();

								if ( !i_session.isValid() )
								{
									setInternalFlag( FLAG_INDEX_VALID , false );

									if ( i_old )
										updated();
								}
							}
						}
					}
				}

				// An earlier invalid state always moves the timestamp, whatever the new result is.
				if ( !i_old )
					updated();
			}

			@Override
			public File getFirstFile() { return m_data_file; }
			@Override
			public void check() { initFileList(); }

			@Override
			public boolean isValid()
			{
				if ( m_data_list != null )
				{
					final pMediaLibrary.pMediaDocumentGroup i_group = getGroup();

					if ( i_group != null )
					{
						// Playlist options, when stored on a pSwingObject under "options" as a
						// Map, are passed on so the group builds its playlist with the same
						// options.
						final Object i_options = m_data_list instanceof pSwingObject ? ( ( pSwingObject ) m_data_list ).getValue( "options" ) : null;

						// Compared by identity: the session stays valid only while the group still
						// returns this very playlist object, either as a full or as a part
						// playlist.
						if ( m_data_list == i_group.toPlaylist( i_options instanceof Map ? ( Map ) i_options : null ) )
							return getInternalFlag( FLAG_INDEX_VALID );
						else if ( m_data_list == i_group.toPartPlaylist( i_options instanceof Map ? ( Map ) i_options : null ) )
							return getInternalFlag( FLAG_INDEX_VALID );
						else
						{
							// A playlist that the group no longer returns makes the session
							// invalid and moves its timestamp.
							updated();
							return false;
						}
					}
				}

				return getInternalFlag( FLAG_INDEX_VALID );
			}

			/**
			 * Returns null when no item has alternates, and also for an item whose slot was never
			 * filled.
			 */
			@Override
			public pArrayListUtil.pLowMemoryArrayList< pPlaySession > getAltSessions( int i ) { return m_alt_sessions != null ? ( ( pArrayListUtil.pLowMemoryArrayList< pPlaySession > ) m_alt_sessions[ i ] ) : null; }
			@Override
			public pMediaLibrary.pMediaDocument getFirstMediaDocument() { return ( pMediaLibrary.pMediaDocument ) m_data_list.getFirstDocument(); }

			@Override
			public int size() { return m_sub_sessions.length + 1; }
			/**
			 * Files past index 0 come from the matching sub-session's own first file.
			 */
			@Override
			public File get( int i ) { return i == 0 ? m_data_file : getSubSession( i ).get( 0 ); }

			@Override
			public pMediaLibrary.pMediaDocument getDocument( int p_index ) { return ( pMediaLibrary.pMediaDocument ) m_data_list.elementAt( p_index ); }
			@Override
			public pPlaySession getSubSession( int p_index ) { return p_index == 0 ? this : m_sub_sessions[ p_index - 1 ]; }

			@Override
			public boolean contains( File e )
			{
				if ( e.equals( m_data_file ) )
					return true;

				// Each later item is compared through get(i), the resolved file of its
				// sub-session.
				for ( int i = 1 , i_len = size() ; i < i_len ; i++ )
				{
					if ( get( i ).equals( e ) )
						return true;
				}

				return false;
			}
		}

		/**
		 * Session over one document, used on its own and as the sub-session or alternate of a
		 * playlist session; it has no sub-sessions, no alternates and nothing to clean up on
		 * removal.
		 */
		public static class pPlaySession_SingleDocument

		extends pBasePlaySession

		implements pPlaySession

		{
			// STATIC CONSTANTS

			private static int FLAG_INDEX_VALID = reserveInternalFlagIndex();

			// DATA

			private final File m_data_file;
			private final pMediaLibrary.pMediaDocument m_doc;
			/**
			 * Set by initFileList only when the file exists on disk; createFile then delegates to
			 * it.
			 */
			private pFolderUtil.pVirtualFolder m_vfolder;

			// CONSTRUCTOR

			public pPlaySession_SingleDocument( String p_id , String p_library_id , pMediaLibrary.pMediaDocumentGroup p_group , pMediaLibrary.pMediaDocument p_doc )
			{
				super( p_id , p_library_id , p_group );

				m_doc = p_doc;
				m_data_file = resolveFile( p_doc , p_doc.getFile() );

				// Runs before the video URLs are set, so the validity check does not depend on
				// them.
				initFileList();

				if ( p_doc.getMetadata().hasVideo() )
					initVideoURLs();
			}

			// METHODS

			@Override
			public void onremove( pPlaySessionList p_list ){}

			/**
			 * With no virtual folder, files are built under the document's file path just as in
			 * pPlaySession_Default.
			 */
			@Override
			public File createFile( String p_name , boolean p_static ) { return m_vfolder == null ? ( p_static ? new pStaticFile( m_data_file , p_name ) : new File( m_data_file , p_name ) ) : m_vfolder.createFile( p_name , p_static ); }

			private void initFileList()
			{
				final boolean i_old = isValid();

				setInternalFlag( FLAG_INDEX_VALID , true );

				// Cleared on every check, so a file that has disappeared no longer supplies a
				// virtual folder.
				m_vfolder = null;

				final File i_file = m_data_file;

				// A trusted but missing file keeps the session valid, yet gets no virtual folder
				// below because that step requires the file to exist.
				if ( m_data_file == null || ( !m_data_file.exists() && !pFileUtil.trust( i_file ) ) )
				{
					if ( pStaticTraceImpl.isErrorEnabled() )
						pStaticTraceImpl.error( "MediaLibraryHTTPViewer" , "Cannot find document file: " , m_data_file == null ? "null" : m_data_file.getAbsolutePath() );

					setInternalFlag( FLAG_INDEX_VALID , false );

					if ( i_old )
						updated();
				}
				else
				{
					// Unlike the playlist session, the timestamp moves here only when the session
					// turns valid or turns invalid.
					if ( !i_old )
						updated();
				}

				if ( m_data_file != null && m_data_file.exists() )
					m_vfolder = pMediaLibrary.pMediaDocument.getVirtualFolder( m_data_file );
			}

			@Override
			public File getFirstFile() { return m_data_file; }

			@Override
			public void check() { initFileList(); }

			@Override
			public boolean isValid() { return getInternalFlag( FLAG_INDEX_VALID ); }

			@Override
			public boolean contains( File e )
			{
				if ( m_data_file != null && m_data_file.equals( e ) )
					return true;
				else
					return false;
			}

			@Override
			public int size() { return 1; }

			/**
			 * Any index but 0 yields null, since the session holds exactly one file.
			 */
			@Override
			public File get( int i ) { return i == 0 ? m_data_file : null; }

			@Override
			public pMediaLibrary.pMediaDocument getDocument( int p_index ) { return p_index == 0 ? m_doc : null; }

			@Override
			public pPlaySession getSubSession( int p_index ) { return p_index == 0 ? this : null; }

			@Override
			public pMediaLibrary.pMediaDocument getFirstMediaDocument() { return m_doc; }

			@Override
			public boolean firstOnly() { return false; }

			@Override
			public pArrayListUtil.pLowMemoryArrayList< pPlaySession > getAltSessions( int p_index ) { return null; }
		}
	}
}
