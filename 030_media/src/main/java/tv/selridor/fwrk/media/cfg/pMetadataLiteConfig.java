package tv.selridor.fwrk.media.cfg;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.fwrk.media.pPlayCount;
import tv.selridor.fwrk.media.pPlayLastDate;
import tv.selridor.fwrk.media.pPlayedUntil;
import tv.selridor.fwrk.media.pUserRatings;
import tv.selridor.ptools.io.pFileReadWriteLock;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pPropertiesUtil;

/** Metadata configuration handler.<br>
 * Allows to control metadata files - <b>metadata.cfg</b><br>
 * <br>
 * Filename is important to found the data you search for.<br>
 * Based on this file extension and name you can apply regex or values.
 */
@SuppressWarnings("deprecation")
public class pMetadataLiteConfig
{

	/** Trace prefix.<br>
	 * Used to mark messages in trace log.
	 */
	public static final String TRACE_PREFIX = "MetadataConfig";

	/** File name.<br>
	 * All metadata information is stored in file with this name inside of each folder that contains data.
	 */
	public static final String FILENAME = "metadata.cfg";

	/** Cache of parsed folder metadata files.
	 */
	private pObjectCache m_cache_folder_metadata = new pObjectCache();

	/** Clears all cached values.
	 */
	public void clear()
	{
		m_cache_folder_metadata.clear();
	}

	/** Reads folders metadata file (<b>metadata.cfg</b>) to parse and cache.
	 *
	 * @param p_file folder that contains the metadata file
	 *
	 * @return parsed file or null
	 */
	private pProperties cacheFolderMetadata(

		final File p_file )
	{
		if ( p_file == null ) return null;

		final File p_file_metadata = new File( p_file, FILENAME );
		final Object i_last = m_cache_folder_metadata.get( p_file_metadata );
		if ( i_last instanceof Properties )
		{
			// cache is already done
			return null;
		}
		// A missing or non-regular config is not cached, so every later lookup checks the disk
		// again.
		if ( !p_file_metadata.exists() || !p_file_metadata.isFile() ) return null;

		try
		{
			pUnix.checkFileExists( p_file_metadata );
			final pProperties i_props = new pProperties( p_file_metadata );
			// Only configs that parsed are cached. A config that failed to read is retried on the
			// next call.
			m_cache_folder_metadata.put( p_file_metadata, i_props );
			return i_props;
		}
		catch ( final Exception ex )
		{
			if ( pStaticTraceImpl.isErrorEnabled() ) pStaticTraceImpl.error( TRACE_PREFIX, "Failed to cache metadata file: ", p_file_metadata.getAbsolutePath(), ex );
			return null;
		}
	}

	/** Evaluates metadata value of a file using the <b>metadata.cfg</b> of the given folder, and of its parent folders
	 * when nothing is found.
	 *
	 * @param p_file one of the file that is used
	 * @param p_file_parent file that is used to find <b>metadata.cfg</b>
	 * @param p_name name of the metadata value
	 *
	 * @return found value or null
	 */
	@SuppressWarnings("deprecation")
	protected Object prepareObjectMetaData(

		final File p_file, // item file

		File p_file_parent, // parent file

		final String p_name )
	{
		// Each call moves one folder up, so the search ends once getParentFile() returns null
		// above the filesystem root.
		if ( p_file_parent == null ) return null;

		final File i_cfg = new File( p_file_parent, FILENAME );

		try
		{
			// specify current folder path
			pProperties i_props = (pProperties) m_cache_folder_metadata.get( i_cfg );
			// cacheFolderMetadata expects the folder, not the config file, so the config's parent
			// is passed.
			if ( i_props == null ) i_props = cacheFolderMetadata( i_cfg.getParentFile() );

			if ( i_props != null )
			{
				final String i_pref_jll_prepare = "jll.prepare.";
				String i_id = "*";
				final HashMap< String, Object > i_variables = new HashMap< String, Object >();
				if ( p_file != null )
				{
					final String i_name = p_file.getName();
					// Backslashes become forward slashes so expressions see one separator on every
					// platform, e.g. "C:\media\a.mkv" becomes "C:/media/a.mkv".
					final String i_parent_path = p_file.getParentFile().getAbsolutePath().replace( '\\', '/' );
					i_variables.put( "file", p_file );
					i_variables.put( "path", p_file.getAbsolutePath().replace( '\\', '/' ) );
					i_variables.put( "folder", i_parent_path );
					i_variables.put( "basename", i_name );
					i_variables.put( "ext", pFilenameUtil.getExtension( i_name ) );
					i_variables.put( "dirname", i_parent_path ); // the same as folder

					final String i_cfg_name = i_cfg.getName();
					final String i_cfg_parent_path = i_cfg.getParentFile().getAbsolutePath().replace( '\\', '/' );
					i_variables.put( "cfg.file", i_cfg );
					i_variables.put( "cfg.path", i_cfg.getAbsolutePath().replace( '\\', '/' ) );
					i_variables.put( "cfg.folder", i_cfg_parent_path );
					i_variables.put( "cfg.basename", i_cfg_name );
					i_variables.put( "cfg.ext", pFilenameUtil.getExtension( i_cfg_name ) );
					i_variables.put( "cfg.dirname", i_cfg_parent_path ); // the same as folder

				}

				// evaluate all "jll.prepare." properties first
				for ( final String i_propname : pPropertiesUtil.getPropertyNames( i_props ) )
				{
					// "jll.prepare." expressions run only for their side effects on the resolver,
					// and their results are discarded. A failing expression is logged and the rest
					// still run.
					if ( i_propname.startsWith( i_pref_jll_prepare ) )
					{
						final String i_value = i_props.getProperty( i_propname.toString() );
						try
						{
							i_props.resolvePropertyValue( i_value, null, i_variables );
						}
						catch ( final Exception ex )
						{
							if ( pStaticTraceImpl.isWarningEnabled() ) pStaticTraceImpl.warn( TRACE_PREFIX, "Failed to parse expression:\n\tfile: ",
									i_cfg.getAbsolutePath(), "\n\tpropperty: ", i_propname, " = ", i_value, "\n\texception: ", ex.getMessage() );
						}
					}
				}

				if ( p_file != null )
				{
					// When the item is the folder itself, the "." name makes the lookup key
					// "(.).<name>", the same key the folder branch of setMetadata writes.
					final String i_fname = p_file.equals( p_file_parent ) ? "." : p_file.getName();

					Object i_value = null;
					String i_pname = null;
					try
					{
						// search for "(regex).title" values first
						for ( final Object i_opname : i_props.keySet() )
						{
							i_pname = i_opname.toString();
							// Keys of the form "(text).<name>" are checked first. The bracketed
							// text is not matched as a regex against the file name: it is joined
							// to the config folder and compared with the item as a path, so
							// "(a.mkv).title" in the folder of a.mkv selects that item. A Pattern
							// is compiled for every key on every call.
							final Matcher i_matcher = Pattern.compile( "\\((.+)\\)\\." + p_name.replaceAll( "\\.", "\\." ) ).matcher( i_pname );
							if ( i_matcher.matches() )
								if ( new File( p_file_parent, i_matcher.group( 1 ) ).equals( p_file ) )
								{
									i_value = i_props.getProperty( i_pname );
									break;
								}
						}

						// search for "(filename).title" values next, only in the folder that is or holds the item
						if ( i_value == null && ( p_file.equals( p_file_parent ) || p_file_parent.equals( p_file.getParentFile() ) ) ) i_value = i_props.getProperty( "(" + i_fname + ")." + p_name );

						// evaluate found value
						i_value = i_props.resolvePropertyValue( i_value == null ? null : i_value.toString(), null, i_variables );
					}
					catch ( final Exception ex )
					{
						if ( pStaticTraceImpl.isWarningEnabled() ) pStaticTraceImpl.warn( TRACE_PREFIX, "Failed to parse expression:\n\tfile: ", i_cfg.getAbsolutePath(), "\n\tpropperty: ", i_pname,
								" = ", String.valueOf( i_value ), "\n\texception: ", ex.getMessage() );
					}
					// Any value found for the item's own key ends the search in every folder, and
					// it is returned as a String.
					if ( i_value != null )
					{
						return i_value.toString();
					}
					else
					{
						// search identification for next search phase
						i_id = i_props.getProperty( "id." + i_fname );
						if ( i_id == null )
						{
							try
							{
								// "id.*" may resolve to a Pattern. The id is then group 1 of a
								// full match on the file name. For example, "(.+)_\d+\.mkv" on
								// "show_01.mkv" gives the id "show". A match on a pattern with no
								// group throws, and the catch below sends the search on to the
								// "id.regex." keys.
								final Object i_oid = i_props.resolvePropertyValue( i_props.getProperty( "id.*" ), null, i_variables );
								if ( i_oid instanceof Pattern )
								{
									final Matcher i_matcher = ( (Pattern) i_oid ).matcher( p_file.getName() );
									if ( i_matcher.matches() ) i_id = i_matcher.group( 1 );
								}
								else if ( i_oid != null )
									i_id = i_oid.toString();
							}
							catch ( final Throwable ex )
							{
								i_id = null;
							}
						}
						if ( i_id == null )
						{
							// identification by regex in the property name ("id.regex.<regex>")
							final String i_ffname = p_file.getName();
							// Keys are scanned in Properties hash order, so when several
							// "id.regex.<regex>" keys match the name, which one wins is not fixed.
							for ( final Object i_prop : i_props.keySet() )
								if ( i_prop.toString().startsWith( "id.regex." ) )
									if ( i_ffname.matches( i_prop.toString().substring( "id.regex.".length() ) ) )
									{
										i_id = i_props.getProperty( i_prop.toString() );
										break;
									}
						}
					}
				}

				// confirm identification
				if ( i_id == null ) i_id = "*";

				// search for final result
				String i_name = null;
				// The first pass reads "<id>.<name>" and the second reads "*.<name>". When no id
				// was found, both passes read the same "*" key.
				for ( int i = 0; i < 2; i++ )
				{
					if ( i == 0 )
						i_name = i_id + '.' + p_name;
					else
						// search with default
						i_name = "*." + p_name;
					try
					{
						final Object i_value = i_props.resolvePropertyValue( i_props.getProperty( i_name ), i_id, i_variables );
						if ( i_value instanceof Pattern && p_file != null )
						{
							Matcher i_matcher = null;
							// A pattern that contains '/' is matched against the whole
							// forward-slash path. Any other pattern is matched against the bare
							// file name. The returned value is group 1.
							if ( ( (Pattern) i_value ).pattern().indexOf( '/' ) >= 0 )
								i_matcher = ( (Pattern) i_value ).matcher( p_file.getAbsolutePath().replace( '\\', '/' ) );
							else
								i_matcher = ( (Pattern) i_value ).matcher( p_file.getName() );
							if ( i_matcher.matches() ) return i_matcher.group( 1 );
						}
						if ( i_value != null ) return i_value;
					}
					catch ( final Throwable ex )
					{
						// Evaluation errors are only traced at debug level. The default pass and
						// then the parent folders are still tried.
						if ( pStaticTraceImpl.isDebugEnabled() )
						{
							pStaticTraceImpl.error( TRACE_PREFIX, "Failed to evaluate property: ", i_props.getProperty( i_name ), ex );
							pStaticTraceImpl.error( TRACE_PREFIX, "Variables: ", i_variables.toString() );
						}
					}
				}
			}
		}
		catch ( final Exception ex )
		{
			if ( pStaticTraceImpl.isDebugEnabled() ) pStaticTraceImpl.error( TRACE_PREFIX, "Failed to read file: ", i_cfg.getAbsolutePath(), ex );
		}

		// search in parent folder (recursively)
		return prepareObjectMetaData( p_file, p_file_parent.getParentFile(), p_name );
	}

	/** Searches for file <b>metadata.cfg</b> in folder where file is or in the folder itself (when a folder) - if not
	 * found goes to parent folder, until found or reached end, and returns the metadata value - see
	 * {@link #FILENAME}.
	 *
	 * @param p_file file reference to search reference
	 * @param p_key name of value that want to have
	 *
	 * @return found value or null
	 */
	public Object getMetadata(

		final File p_file, // item file

		final String p_key )
	{
		// A folder is looked up in its own metadata.cfg, and a file in its parent's. p_file must
		// not be null.
		return prepareObjectMetaData( p_file, p_file.isDirectory() ? p_file : p_file.getParentFile(), p_key );
	}

	private static void setProperty(

		final Properties i_props, // properties to use

		final String p_name, // name id

		String p_value )
	{
		// Null, "(unknown)" and "|(unknown)" (ignoring case) delete the key instead of storing a
		// placeholder.
		if ( p_value == null )
			i_props.remove( p_name );
		else if ( p_value.equalsIgnoreCase( "(unknown)" ) )
			i_props.remove( p_name );
		else if ( p_value.equalsIgnoreCase( "|(unknown)" ) )
			i_props.remove( p_name );
		else
			i_props.setProperty( p_name, p_value );
	}

	private static void setMetadataFile(

		final Properties i_props, // properties

		final File p_file, // user file to confirm name

		final String p_name, // property name

		String p_value )
	{
		final String i_fname = p_file.getName();
		// The extra 3 chars of capacity hold '(', ')' and '.'.
		final StringBuilder i_name = new StringBuilder( i_fname.length() + 3 + p_name.length() );
		i_name.append( '(' );
		i_name.append( i_fname );
		i_name.append( ')' );
		i_name.append( '.' );
		// The merge runs while the builder still holds only the prefix. mergeValues then gets
		// prefix "(a.mkv)." and name "metadata.played.count" and reads the stored key
		// "(a.mkv).metadata.played.count".
		if ( pString.isValid( p_value ) ) p_value = mergeValues( i_props, p_file, p_name, i_name.toString(), p_value );
		i_name.append( p_name );
		final String i_sname = i_name.toString();
		// The old key is removed first, so an empty or invalid value leaves the key absent.
		i_props.remove( i_sname );
		final String i_ext = pFilenameUtil.getExtension( i_fname );
		{
			// A second spelling of the key, with the extension upper-cased, is also removed so it
			// cannot shadow the new value.
			final StringBuilder i_name2 = new StringBuilder( i_fname.length() + 3 + p_name.length() );
			i_name2.append( '(' );
			pFilenameUtil.removeExtension( i_name2, i_fname );
			if ( pString.isValid( i_ext ) ) i_name2.append( i_ext.toUpperCase() );
			i_name2.append( ')' );
			i_name2.append( '.' );
			i_name2.append( p_name );
			i_props.remove( i_name2.toString() );
		}
		if ( pString.isValid( p_value ) )
		{
			// store only when the value differs from the default '*.p_name' value
			final String i_svalue = i_props.getProperty( "*." + p_name );
			// A value equal to the "*.<name>" default is not written, so lookups fall through to
			// the default key.
			if ( i_svalue == null || !i_svalue.equals( p_value ) ) pMetadataLiteConfig.setProperty( i_props, i_sname, p_value );
		}
	}

	/** Saves metadata into player folder.<br>
	 * Reference that we use to search is done by file together it's name.<br>
	 * If it's a folder - we save it into folder metadata file <b>metadata.cfg</b>.<br>
	 * Folder metadata additional is saved using special prefix <b>(.)</b>.<br>
	 * Further search is done by this prefix using simple search order:<br>
	 * <ol>
	 * <li>search {files} -> saves metadata with <b>(name)</b> of file. If value isn't saved then searches
	 * {folder metadata}</li>
	 * <li>search {folder metadata} -> saves metadata using <b>(.)</b> prefix (<b>(.)<code><i>[name]</i></code></b>) so
	 * it simply does not collide with {files}</li>
	 * </ol>
	 * Not necessary to specify full filename as key or to check for its existence, that is done.<br>
	 * Both (file and variable name) are case specific.
	 *
	 * @param p_file file reference to save information about
	 * @param p_name name of parameter to save
	 * @param p_value value to save
	 *
	 * @throws Exception exception
	 */
	public static void setMetadata(

		final File p_file, // file to use

		final String p_name, // name of property

		String p_value )
		throws Exception
	{
		pFilePersistentProperties i_props = null;
		pFileReadWriteLock.pWriteLock i_file_lock = null;
		final File i_parent = p_file.getParentFile();
		try
		{
			if ( p_file.exists() )
			{
				if ( p_file.isDirectory() ) // folder metadata
				{
					final File i_file_props = new File( p_file, FILENAME );
					// The write lock is taken on the item before the config is opened, and the
					// finally block releases it only after close.
					i_file_lock = pFileReadWriteLock.getWriteLock( p_file ); // set new lock before going through!!!

					i_props = pFilePersistentProperties.open( i_file_props );

					// The folder's own config file is passed as the context for merging existing
					// play data.
					p_value = mergeValues( i_props, i_file_props, p_name, "(.).", p_value );

					if ( pString.isValid( p_value ) )
						pMetadataLiteConfig.setProperty( i_props, "(.)." + p_name, p_value );
					else
						i_props.remove( "(.)." + p_name );

					// store
					i_props.saveOptions( true );
				}
				else if ( i_parent != null )
				{
					final File i_file_props = new File( i_parent, FILENAME );
					i_file_lock = pFileReadWriteLock.getWriteLock( p_file ); // set new lock before going through!!!

					i_props = pFilePersistentProperties.open( i_file_props );

					// Autosave is off while setMetadataFile removes and rewrites the key variants,
					// and is switched back on after. Keep edits between these two calls.
					i_props.setProperty( pFilePersistentProperties.PROP_AUTOSAVE, "false" );

					pMetadataLiteConfig.setMetadataFile( i_props, p_file, p_name, p_value );

					i_props.setProperty( pFilePersistentProperties.PROP_AUTOSAVE, "true" );
				}
				else
				{
					if ( pStaticTraceImpl.isErrorEnabled() ) pStaticTraceImpl.error( TRACE_PREFIX, "Failed to save metadata, file is not folder nor has parent: ", p_file.getAbsolutePath() );
				}
			}
			else
			{
				if ( i_parent != null && i_parent.exists() && i_parent.isDirectory() )
				{
					final File i_file_props = new File( i_parent, FILENAME );
					i_file_lock = pFileReadWriteLock.getWriteLock( p_file ); // set new lock before going through!!!

					i_props = pFilePersistentProperties.open( i_file_props );
					i_props.setProperty( pFilePersistentProperties.PROP_AUTOSAVE, "false" );
					pMetadataLiteConfig.setMetadataFile( i_props, p_file, p_name, p_value );

					i_props.setProperty( pFilePersistentProperties.PROP_AUTOSAVE, "true" );
				}
			}
		}
		finally
		{
			if ( i_props != null )
				pFilePersistentProperties.close( i_props );
			if ( i_file_lock != null ) i_file_lock.unlock();
		}
	}

	/** Returns metadata file for the given file, or the one inside the folder itself.
	 *
	 * @param p_file item file to save info about
	 *
	 * @return metadata file, if it can be found (null otherwise)
	 */
	public static File getMetadataFile(

		final File p_file )
	{
		final File i_parent = p_file.getParentFile();
		if ( p_file.exists() )
		{
			if ( p_file.isDirectory() ) // folder metadata
				return new File( p_file, FILENAME );
			else if ( i_parent != null ) // file metadata in FILENAME file that is in folder
				return new File( i_parent, FILENAME );
		}
		else
		{
			if ( i_parent == null ) return null;
			if ( i_parent.exists() && i_parent.isDirectory() ) return new File( i_parent, FILENAME );
		}
		return null;
	}

	/** Saves metadata into player folder.<br>
	 * File reference we use to search is done by file together it's name.<br>
	 * If it's a folder - we save it into folder metadata file <b>metadata.cfg</b>.<br>
	 * Folder metadata additional is saved into special prefix <b>(.)</b>.<br>
	 * Further search is done by this prefix using simple search order:<br>
	 * <ol>
	 * <li>search {files} -> saves metadata with <b>(name)</b> of file. If value isn't saved then searches
	 * {folder metadata}</li>
	 * <li>search {folder metadata} -> saves metadata using <b>(.)</b> prefix (<b>(.)<code><i>[name]</i></code></b>) so
	 * it simply does not collide with {files}</li>
	 * </ol>
	 * Not necessary to specify full filename as key.<br>
	 * Both (file and variable names) are case specific.
	 *
	 * @param p_file media item reference to save information about
	 * @param p_data array of couples "parameter name" - "parameter value"
	 * @throws Exception exception
	 */
	public static void setMetadata(

		final File p_file, // user file to use

		final String[] p_data )
		throws Exception
	{
		pFilePersistentProperties i_props = null;
		pFileReadWriteLock.pWriteLock i_file_lock = null;
		final File i_parent = p_file.getParentFile();
		try
		{
			if ( p_file.exists() )
			{
				if ( p_file.isDirectory() ) // folder metadata
				{
					final File i_file_props = new File( p_file, FILENAME );
					i_file_lock = pFileReadWriteLock.getWriteLock( p_file ); // set new lock before going through!!!

					i_props = pFilePersistentProperties.open( i_file_props );
					i_props.setProperty( pFilePersistentProperties.PROP_AUTOSAVE, "false" );

					// p_data holds name/value pairs, so its length must be even. With an odd
					// length the last name reads past the end and throws, and the finally block
					// still closes the file and unlocks it.
					for ( int i = 0; i < p_data.length; i += 2 )
					{
						final String p_name = p_data[i];
						// Pairs with an empty name are skipped along with their value.
						if ( pString.isValid( p_name ) )
						{
							final String p_value = mergeValues( i_props, i_file_props, p_name, "(.).", p_data[i + 1] );
							if ( pString.isValid( p_value ) )
								pMetadataLiteConfig.setProperty( i_props, "(.)." + p_name, p_value );
							else
								i_props.remove( "(.)." + p_name );
						}
					}
					i_props.setProperty( pFilePersistentProperties.PROP_AUTOSAVE, "true" );

					// store
					i_props.saveOptions( true );
				}
				else if ( i_parent != null )
				{
					final File i_file_props = new File( i_parent, FILENAME );
					i_file_lock = pFileReadWriteLock.getWriteLock( p_file ); // set new lock before going through!!!

					i_props = pFilePersistentProperties.open( i_file_props );
					i_props.setProperty( pFilePersistentProperties.PROP_AUTOSAVE, "false" );

					for ( int i = 0; i < p_data.length; i += 2 )
						if ( pString.isValid( p_data[i] ) ) pMetadataLiteConfig.setMetadataFile( i_props, p_file, p_data[i], p_data[i + 1] );

					i_props.setProperty( pFilePersistentProperties.PROP_AUTOSAVE, "true" );
				}
				else
				{
					if ( pStaticTraceImpl.isErrorEnabled() ) pStaticTraceImpl.error( TRACE_PREFIX, "Failed to save metadata, file is not folder nor has parent: ", p_file.getAbsolutePath() );
				}
			}
			else
			{
				if ( i_parent != null && i_parent.exists() && i_parent.isDirectory() )
				{
					final File i_file_props = new File( i_parent, FILENAME );
					i_file_lock = pFileReadWriteLock.getWriteLock( p_file ); // set new lock before going through!!!

					i_props = pFilePersistentProperties.open( i_file_props );
					i_props.setProperty( pFilePersistentProperties.PROP_AUTOSAVE, "false" );

					for ( int i = 0; i < p_data.length; i += 2 )
						if ( pString.isValid( p_data[i] ) ) pMetadataLiteConfig.setMetadataFile( i_props, p_file, p_data[i], p_data[i + 1] );

					i_props.setProperty( pFilePersistentProperties.PROP_AUTOSAVE, "true" );
				}
			}
		}
		finally
		{
			pFilePersistentProperties.close( i_props );
			if ( i_file_lock != null ) i_file_lock.unlock();
		}
	}

	/** Saves metadata into player folder.<br>
	 * File reference we use to search is done by file together it's name.<br>
	 * If it's a folder - we save it into folder metadata file <b>metadata.cfg</b>.<br>
	 * Folder metadata additional is saved into special prefix <b>(.)</b>.<br>
	 * Further search is done by this prefix using simple search order:<br>
	 * <ol>
	 * <li>search {files} -> saves metadata with <b>(name)</b> of file. If value isn't saved then searches
	 * {folder metadata}</li>
	 * <li>search {folder metadata} -> saves metadata using <b>(.)</b> prefix (<b>(.)<code><i>[name]</i></code></b>) so
	 * it simply does not collide with {files}</li>
	 * </ol>
	 * Not necessary to specify full filename as key.<br>
	 * Both (file and variable names) are case specific.
	 *
	 * @param p_file media item reference to save information about
	 * @param p_data map of "parameter name" - "parameter value"
	 *
	 * @throws Exception exception
	 */
	public static void setMetadata(

		final File p_file, // user file to use

		final pMapUtil.pReadOnlyMap< CharSequence, Object > p_data )
		throws Exception
	{
		pFilePersistentProperties i_props = null;
		pFileReadWriteLock.pWriteLock i_file_lock = null;
		final File i_parent = p_file.getParentFile();
		try
		{
			if ( p_file.exists() )
			{
				if ( p_file.isDirectory() ) // folder metadata
				{
					final File i_file_props = new File( p_file, FILENAME );
					i_file_lock = pFileReadWriteLock.getWriteLock( p_file ); // set new lock before going through!!!

					i_props = pFilePersistentProperties.open( i_file_props );
					i_props.setProperty( pFilePersistentProperties.PROP_AUTOSAVE, "false" );

					CharSequence i_name;
					for ( int i = 0, i_len = p_data.size(); i < i_len; i++ )
					{
						i_name = p_data.getKey( i );
						if ( pString.isValid( i_name ) )
						{
							// A missing map value becomes null, which removes the "(.)." key.
							final String p_value = mergeValues( i_props, i_file_props, i_name.toString(), "(.).", pString.valueOf( p_data.get( i_name ), null ) );
							if ( pString.isValid( p_value ) )
								pMetadataLiteConfig.setProperty( i_props, "(.)." + i_name, p_value );
							else
								i_props.remove( "(.)." + i_name );
						}
					}
					i_props.setProperty( pFilePersistentProperties.PROP_AUTOSAVE, "true" );

					// store
					i_props.saveOptions( true );
				}
				else if ( i_parent != null )
				{
					final File i_file_props = new File( i_parent, FILENAME );
					i_file_lock = pFileReadWriteLock.getWriteLock( p_file ); // set new lock before going through!!!

					i_props = pFilePersistentProperties.open( i_file_props );
					i_props.setProperty( pFilePersistentProperties.PROP_AUTOSAVE, "false" );

					CharSequence i_name;
					for ( int i = 0, i_len = p_data.size(); i < i_len; i++ )
					{
						i_name = p_data.getKey( i );
						if ( pString.isValid( i_name ) ) pMetadataLiteConfig.setMetadataFile( i_props, p_file, i_name.toString(), pString.valueOf( p_data.get( i_name ), null ) );
					}
					i_props.setProperty( pFilePersistentProperties.PROP_AUTOSAVE, "true" );
				}
				else
				{
					if ( pStaticTraceImpl.isErrorEnabled() ) pStaticTraceImpl.error( TRACE_PREFIX, "Failed to save metadata, file is not folder nor has parent: ", p_file.getAbsolutePath() );
				}
			}
			else
			{
				if ( i_parent != null && i_parent.exists() && i_parent.isDirectory() )
				{
					final File i_file_props = new File( i_parent, FILENAME );
					i_file_lock = pFileReadWriteLock.getWriteLock( p_file ); // set new lock before going through!!!

					i_props = pFilePersistentProperties.open( i_file_props );
					i_props.setProperty( pFilePersistentProperties.PROP_AUTOSAVE, "false" );

					CharSequence i_name;
					for ( int i = 0, i_len = p_data.size(); i < i_len; i++ )
					{
						i_name = p_data.getKey( i );
						if ( pString.isValid( i_name ) ) pMetadataLiteConfig.setMetadataFile( i_props, p_file, i_name.toString(), pString.valueOf( p_data.get( i_name ), null ) );

					}
					i_props.setProperty( pFilePersistentProperties.PROP_AUTOSAVE, "true" );
				}
			}
		}
		finally
		{
			pFilePersistentProperties.close( i_props );
			if ( i_file_lock != null ) i_file_lock.unlock();
		}
	}

	protected static String mergeValues(

		final Properties i_props, // properties where to look

		final File p_file, // original file which is set

		final String p_id, // name value (without any prefix) to confirm

		final String p_prefix, // name prefix - for folder or file properties

		final String p_value )
	{
		// Only the four play/rating keys are merged with the stored value, and every other key is
		// overwritten. With a null prefix (copyFile) p_id is a full key such as
		// "(a.mkv).metadata.played", so it matches by suffix. endsWith keeps ").metadata.played"
		// from matching ".played.count" or ".played.until".
		if ( p_id.equals( "metadata.played" ) || p_prefix == null && p_id.endsWith( ").metadata.played" ) )
		{
			// When nothing is stored yet, the branch falls through and the new value is returned
			// unchanged.
			final String i_value_props = i_props.getProperty( p_prefix == null ? p_id : p_prefix + p_id );
			if ( pString.isValid( i_value_props ) )
			{
				final pPlayLastDate i_date = new pPlayLastDate( i_value_props, p_file );
				i_date.merge( p_value, p_file );
				return i_date.toString();
			}
		}
		else if ( p_id.equals( "metadata.played.count" ) || p_prefix == null && p_id.endsWith( ").metadata.played.count" ) )
		{
			final String i_value_props = i_props.getProperty( p_prefix == null ? p_id : p_prefix + p_id );
			if ( pString.isValid( i_value_props ) )
			{
				final pPlayCount i_count = new pPlayCount( i_value_props, p_file );
				i_count.merge( p_value, p_file );
				return i_count.toString();
			}
		}
		else if ( p_id.equals( "metadata.rating" ) || p_prefix == null && p_id.endsWith( ").metadata.rating" ) )
		{
			final String i_value_props = i_props.getProperty( p_prefix == null ? p_id : p_prefix + p_id );
			if ( pString.isValid( i_value_props ) )
			{
				final pUserRatings i_count = new pUserRatings( i_value_props, p_file );
				i_count.merge( p_value, p_file );
				return i_count.toString();
			}
		}
		else if ( p_id.equals( "metadata.played.until" ) || p_prefix == null && p_id.endsWith( ").metadata.played.until" ) )
		{
			final String i_value_props = i_props.getProperty( p_prefix == null ? p_id : p_prefix + p_id );
			if ( pString.isValid( i_value_props ) )
			{
				final pPlayedUntil i_date = new pPlayedUntil( i_value_props, p_file );
				i_date.merge( p_value, p_file );
				return i_date.toString();
			}
		}

		// Values for other names, and first values for the merged names, pass through as given.
		return p_value;
	}

	/** Update file if exists with name A and moved to name B<br>
	 * Just updates properties if renaming.
	 *
	 * @param p_old old file name
	 * @param p_new renamed file name
	 */
	public static void renameFile(

		final File p_old, // old filename

		final File p_new ) // new filename
	{
		// This only applies once the rename has happened, and only to a regular file. Folder
		// configs keep their "(.)." keys and are not touched.
		if ( !p_new.exists() ) return;
		if ( p_new.isDirectory() ) return;
		final File i_new_parent = p_new.getParentFile();
		if ( i_new_parent == null ) return;
		final File i_old_parent = p_old.getParentFile();
		if ( i_old_parent == null ) return;

		pFilePersistentProperties i_props_old = null;
		pFilePersistentProperties i_props_new = null;
		try
		{
			// make prefix
			final String i_prefix = "(" + p_old.getName() + ").";

			final pBaseStringBuilder i_nname = new pBaseStringBuilder();

			// copy file
			i_props_old = pFilePersistentProperties.open( new File( i_old_parent, FILENAME ) );
			i_props_new = pFilePersistentProperties.open( new File( i_new_parent, FILENAME ) );

			// The keys are copied to an array first because the loop removes entries, and the
			// Hashtable key-set iterator fails on changes during iteration.
			for ( final Object i_name : i_props_old.keySet().toArray( pString.STRINGS_EMPTY_ARRAY ) )
			{
				final String i_sname = i_name.toString();
				if ( i_sname.startsWith( i_prefix ) )
				{
					i_nname.setLength( 0 );
					i_nname.append( '(' );
					i_nname.append( p_new.getName() );
					i_nname.append( ")." );
					i_nname.append( i_sname, i_prefix.length(), i_sname.length() );

					// The key moves with SETFLAGS_DONT_PERSIST on both sides. Both files are
					// closed in the finally block.
					i_props_new.setProperty( i_nname.toString(), i_props_old.getProperty( i_sname ), pFilePersistentProperties.SETFLAGS_DONT_PERSIST );
					i_props_old.remove( i_sname, pFilePersistentProperties.SETFLAGS_DONT_PERSIST );
				}

			}
		}
		finally
		{
			pFilePersistentProperties.close( i_props_old );
			pFilePersistentProperties.close( i_props_new );
		}
	}

	public static long getStartTime(

		final File p_file,

		final String p_username )
	{
		// Returns 0 when the item, its config or a stored position is missing.
		if ( !p_file.exists() ) return 0;

		pFilePersistentProperties i_props = null;
		try
		{
			if ( p_file.isDirectory() )
			{
				final File i_cfg = new File( p_file, pMetadataLiteConfig.FILENAME );
				if ( !i_cfg.exists() || !i_cfg.isFile() || !i_cfg.canRead() ) return 0;

				i_props = pFilePersistentProperties.open( i_cfg, null, true );

				String i_poptions = null;

				i_poptions = i_props.getProperty( "(.).metadata.played.until" );
				if ( pString.isValid( i_poptions ) )
				{
					final pPlayedUntil i_date = new pPlayedUntil( i_poptions, i_cfg );
					return i_date.get( p_username );
				}

				return 0;
			}

			final File i_cfg = new File( p_file.getParentFile(), pMetadataLiteConfig.FILENAME );
			if ( !i_cfg.exists() || !i_cfg.isFile() || !i_cfg.canRead() ) return 0;

			i_props = pFilePersistentProperties.open( i_cfg, null, true );
			String i_poptions = null;

			i_poptions = i_props.getProperty( "(" + p_file.getName() + ")." + "metadata.played.until" );
			// Only files fall back to the "(*)" key. A folder with no "(.)" value returns 0.
			if ( !pString.isValid( i_poptions ) ) i_poptions = i_props.getProperty( "(*).metadata.played.until" );
			if ( !pString.isValid( i_poptions ) ) return 0;

			final pPlayedUntil i_date = new pPlayedUntil( i_poptions, i_cfg );
			return i_date.get( p_username );
		}
		finally
		{
			pFilePersistentProperties.close( i_props );
		}
	}

	public static String getMetadata(

		final File p_file,

		final String p_name,

		final String p_default )
	{
		if ( !p_file.exists() ) return p_default;

		pFilePersistentProperties i_props = null;
		try
		{
			if ( p_file.isDirectory() )
			{
				final File i_cfg = new File( p_file, pMetadataLiteConfig.FILENAME );
				if ( !i_cfg.exists() || !i_cfg.isFile() || !i_cfg.canRead() ) return p_default;

				i_props = pFilePersistentProperties.open( i_cfg, null, true );
				// Folder values live under the "(.)." prefix and file values under "(<name>).".
				return i_props.getProperty( "(.)." + p_name, p_default );
			}

			final File i_cfg = new File( p_file.getParentFile(), pMetadataLiteConfig.FILENAME );
			if ( !i_cfg.exists() || !i_cfg.isFile() || !i_cfg.canRead() ) return p_default;

			i_props = pFilePersistentProperties.open( i_cfg, null, true );
			return i_props.getProperty( "(" + p_file.getName() + ")." + p_name, p_default );
		}
		finally
		{
			pFilePersistentProperties.close( i_props );
		}

	}

	public static void copyFile(

		final File p_source,

		final File p_target )
		throws Exception
	{
		// Only files named metadata.cfg (ignoring case) are handled. Any other copy is ignored
		// here.
		if ( !p_source.getName().equalsIgnoreCase( FILENAME ) ) return;

		if ( !p_target.exists() )
		{
			// A target that does not exist is a plain copy with no merge.
			pUnix.copyFile( p_source, p_target );
			return;
		}

		pFilePersistentProperties i_props = null;
		try
		{
			final pProperties i_sprops = new pProperties( p_source );
			final pProperties i_tprops = new pProperties( p_target );

			String i_skey, i_tkey;

			for ( final Object i_key : i_sprops.keySet() )
			{
				i_skey = i_key.toString();
				i_tkey = i_skey;

				// Source keys replace target keys of the same name, except the four play/rating
				// keys, which are merged with the target's value. "(unknown)" values delete the
				// target key.
				pMetadataLiteConfig.setProperty( i_tprops, i_tkey, pMetadataLiteConfig.mergeValues( i_tprops, p_source, i_skey, null, i_sprops.getProperty( i_skey ) ) );
			}

			i_tprops.save(null);
		}
		finally
		{
			if ( i_props != null )
				pFilePersistentProperties.close( i_props );
		}
	}

}
