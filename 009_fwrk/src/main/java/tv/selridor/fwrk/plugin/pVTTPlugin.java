/*
 * Supplies metadata for WebVTT subtitle files by parsing each readable file into a pVTTDocument
 * and caching the result per File. The private constructor registers two resources: the cache, and
 * a media data provider whose getMetadata calls loadData. loadData checks accept before parseData
 * looks up or fills the cache. For language keys, a missing parsed value is replaced by a language
 * that pSubtitleFileDocumentType reads from the file. Callers share one instance through
 * getDefaultInstance.
 */
package tv.selridor.fwrk.plugin;

import java.io.File;
import java.util.Set;

import tv.selridor.fwrk.document.file.pFileDocumentType;
import tv.selridor.fwrk.document.file.pSubtitleFileDocumentType;
import tv.selridor.fwrk.document.file.pVTTFileDocumentType;
import tv.selridor.fwrk.document.pVTTDocument;
import tv.selridor.fwrk.media.pDefaultMediaDataProvider;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public class pVTTPlugin
    extends pBasePlugin
{

	public static final String TRACE_PREFIX = "VTTPlugin";

	
	/**
	 * Maps each File to its parsed pVTTDocument, or to pVTTDocument.NULL after a failed parse;
	 * parseData holds its lock for every lookup and insert.
	 */
	private final pFileUtil.pCache_File m_cache_data = new pFileUtil.pCache_File("0", "WebVTT Files");

	
	private pVTTPlugin()
	{
		
		addResource(m_cache_data);
		
		addResource(new pDefaultMediaDataProvider(TRACE_PREFIX, null)
				{
					public pFileDocumentType getFileType()
					{
						return pVTTFileDocumentType.getDefaultInstance();
					}

					public Set<String> getKeys()
					{
						return pVTTDocument.NULL.getMetadataSupportedKeys();
					}

					public pMetadata getMetadata(File p_file)
					{
						return loadData(p_file);
					}

					public String getStringValue(File p_file, String p_key)
					{
						// For the two language keys the superclass value wins when pString.isValid
						// accepts it; otherwise the language comes from the file through
						// pSubtitleFileDocumentType.
						if((p_key.equals("metadata.lang")) || (p_key.equals("metadata.lang.subtitles")))
						{
							String i_result = super.getStringValue(p_file, p_key);
							if(pString.isValid(i_result))
							{
								return i_result;
							}
							return pSubtitleFileDocumentType.getLanguage(p_file);
						}

						return super.getStringValue(p_file, p_key);
					}
				}
		);
	}

	public void stop()
	{
		super.stop();

		// After the base stop runs, the cache held by the shared VTT file type is emptied; the
		// plugin's own file cache is left as it is.
		pVTTFileDocumentType.getDefaultInstance().clearCache();
	}


	private boolean accept(File p_file)
	{
		// A missing or unreadable file is rejected before the file type is asked, so parseData
		// only gets files that exist and can be read.
		if( !p_file.exists() )
		{
			return false;
		}
		if( !p_file.canRead() )
		{
			return false;
		}
		return pVTTFileDocumentType.getDefaultInstance().accept(p_file);
	}

	private pMetadata loadData(File p_file)
	{
		if(accept(p_file))
		{
			return parseData(p_file);
		}
		return null;
	}

	private pMetadata parseData(File p_file)
	{
		Object i_result = null;
		synchronized(m_cache_data)
		{
			i_result = m_cache_data.get(p_file);
			if(i_result == null)
			{
				// The NULL placeholder goes in before parsing; if the constructor throws it stays,
				// so later calls hit the cache and return null without parsing the file again.
				m_cache_data.put(p_file, pVTTDocument.NULL);
				try
				{
					if(pStaticTraceImpl.isInfoEnabled())
					{
						pStaticTraceImpl.info(TRACE_PREFIX, "Reading media file: ", p_file.getAbsolutePath(), ": parsing data...");
					}
					i_result = new pVTTDocument(p_file);
					m_cache_data.put(p_file, i_result);
					if(pStaticTraceImpl.isInfoEnabled())
					{
						pStaticTraceImpl.info(TRACE_PREFIX, "Reading media file: ", p_file.getAbsolutePath(), ": parsing data... Done.");
					}
				}
				catch(Throwable ex)
				{
					ex.printStackTrace();
	
					if(pStaticTraceImpl.isDebugEnabled())
					{
						pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read data from media file: ", p_file.getAbsolutePath(), ex);
					}
				}
			}
			else if(pStaticTraceImpl.isDebugEnabled())
			{
				pStaticTraceImpl.debug(TRACE_PREFIX, "Reading media file: ", p_file.getAbsolutePath(), ": retrieved from cache");
			}
		}

		// A parse that failed now and a failure cached earlier both end here as null.
		if( (i_result == null) || (i_result == pVTTDocument.NULL) )
		{
			return null;
		}

		return ((pVTTDocument)i_result).getMetadata();
	}

	
	private static pVTTPlugin DEFAULT;

	/**
	 * Builds the instance on first use; the class-level lock stops two threads from creating two
	 * instances.
	 */
	public synchronized static pVTTPlugin getDefaultInstance()
	{
		if(DEFAULT == null)
		{
			DEFAULT = new pVTTPlugin();
		}
		return DEFAULT;
	}

}
