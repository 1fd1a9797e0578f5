/*
 * Walks a media library plist, turning each track's Location URL into an existing local file and
 * then replaying playlists as lists of those files through overridable hooks. parse(File) opens
 * the file and reads the root dict. A Tracks entry fills m_data_tracks with Track ID to File, and
 * a Playlists entry looks up its items in that table. The table is filled in place, so Tracks must
 * come before Playlists in the dict, and it is kept across parse calls. The process methods only
 * print to standard output and are protected so a subclass can replace them.
 */
package tv.selridor.fwrk.media.plist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pURLUtil;
import tv.selridor.xml.pXmlElementUtil;
import tv.selridor.xml.pXmlNodeUtil;
import tv.selridor.xml.pXmlUtil;

public class piTunesPlist {
	
	public static final String TRACE_PREFIX = "iTunesPlist";

	/**
	 * Track ID text to existing local file; null until the first track file is found, and never
	 * cleared.
	 */
	private HashMap<String, File> m_data_tracks;
	
	public piTunesPlist() {
	}
	
	private void parse(InputStream p_stream) throws SAXException, IOException, ParserConfigurationException {
		
		DocumentBuilder db = pXmlUtil.createDocumentBuilder();
		// External entities are read as empty text, so a DOCTYPE's DTD is not fetched.
		db.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
				return new InputSource(new StringReader(""));
			}
		});
		parse(db.parse(p_stream));
	}
	
	public void parse(File p_file) throws FileNotFoundException, SAXException, IOException, ParserConfigurationException {
		
		FileInputStream i_stream = null;
		try {
			parse(i_stream = new FileInputStream(p_file));
		}
		finally
		{
			pCloseableUtil.close(i_stream, TRACE_PREFIX, p_file);
		}
	}

	private void parse(Document p_document) throws SAXException, IOException, ParserConfigurationException {
		
		Element i_plist = p_document.getDocumentElement();
		
		// Get the plist main dictionary.
		Element m_data_dict = pXmlElementUtil.getChildElement(i_plist, (String) null, "dict");
		if (m_data_dict == null)
			return;
		
		// Process plist entries.
		List<Element> i_keys = pXmlElementUtil.getChildElements(m_data_dict, (String) null, "*");
		if (i_keys != null)
		{
			// Root entries are read as key/value pairs; only the Tracks and Playlists values are
			// used, and any other key is skipped.
			while(i_keys.size() >= 2)
			{
				Element i_kn = i_keys.get(0);
				i_keys.remove(0);
				Element i_kv = i_keys.get(0);
				i_keys.remove(0);
				
				// Sanity check.
				if (!i_kn.getLocalName().equals("key"))
					continue;
				String i_name = pXmlNodeUtil.getElementValue(i_kn);
				if (!pString.isValid(i_name))
					continue;
				
				if (i_name.equals("Tracks"))
					parseTracks(i_kv);
				else if(i_name.equals("Playlists"))
					parsePlaylists(i_kv);
			}
		}
	}
	
	private void parseTracks(Element p_dict) throws SAXException, IOException, ParserConfigurationException {
		
		// Sanity check.
		if (p_dict == null)
			return;

		// Process plist entries.
		List<Element> i_keys = pXmlElementUtil.getChildElements(p_dict, (String) null, "*");
		if (i_keys != null)
		{
			// Each pair is a dict key and a track dict; the key is only checked for validity, and
			// the track's own Track ID entry is the one used.
			while(i_keys.size() >= 2)
			{
				Element i_kn = i_keys.get(0);
				i_keys.remove(0);
				Element i_kv = i_keys.get(0);
				i_keys.remove(0);
				
				// Sanity check.
				if (!i_kn.getLocalName().equals("key"))
					continue;
				String i_name = pXmlNodeUtil.getElementValue(i_kn);
				if (!pString.isValid(i_name))
					continue;

				parseTrack(i_kv);
			}
		}
	}
	
	/**
	 * Order inside the track dict matters: a Location seen before Track ID ends the track, as does
	 * an invalid Track ID, and a later Track ID replaces an earlier one.
	 */
	private void parseTrack(Element p_dict) throws SAXException, IOException, ParserConfigurationException {
		
		// Sanity check.
		if (p_dict == null)
			return;

		// Process plist entries.
		String i_id = null;
		List<Element> i_keys = pXmlElementUtil.getChildElements(p_dict, (String) null, "*");
		if (i_keys != null)
		{
			while(i_keys.size() >= 2)
			{
				Element i_kn = i_keys.get(0);
				i_keys.remove(0);
				Element i_kv = i_keys.get(0);
				i_keys.remove(0);
				
				// Sanity check.
				if (!i_kn.getLocalName().equals("key"))
					continue;
				String i_name = pXmlNodeUtil.getElementValue(i_kn);
				if (!pString.isValid(i_name))
					continue;

				if (i_name.equals("Track ID"))
				{
					i_id = pXmlNodeUtil.getElementValue(i_kv);
					if (!pString.isValid(i_id))
						return;
				}
				else if (i_name.equals("Location"))
				{
					String i_loc = pXmlNodeUtil.getElementValue(i_kv);
					if (!pString.isValid(i_loc))
						continue;
					if (!pString.isValid(i_id))
						return;
					
					try {

						// A malformed URL throws MalformedURLException, an IOException, which is
						// not caught here and ends the whole parse; only
						// pUnsupportedEncodingException is reduced to a warning.
						File i_file = pURLUtil.getFile(new URL(i_loc));
						if (i_file != null)
						{
							if (i_file.exists())
							
							{
								if (m_data_tracks == null)
									m_data_tracks = new HashMap<String, File>();
								// A repeated Track ID keeps the last file.
								m_data_tracks.put(i_id, i_file);
								processImportedFile(i_file);
							}
							else if (pStaticTraceImpl.isWarningEnabled())
								pStaticTraceImpl.warn(TRACE_PREFIX, "Cannot find file: ", i_file.getAbsolutePath());
						}
						else if (pStaticTraceImpl.isWarningEnabled())
							pStaticTraceImpl.warn(TRACE_PREFIX, "Cannot process location: ", i_loc);
					} catch (pUnsupportedEncodingException ex) {
						
						if (pStaticTraceImpl.isWarningEnabled())
							pStaticTraceImpl.warn(TRACE_PREFIX, "Cannot process location: ", i_loc);
					}
				}
			}
		}
	}
	
	/**
	 * Called once for each existing track file, right after it is recorded.
	 */
	protected void processImportedFile(File p_file) {
		
		System.out.print("Import: ");
		System.out.println(p_file.getAbsolutePath());
	}

	private void parsePlaylists(Element p_dict) throws SAXException, IOException, ParserConfigurationException {
		
		// Sanity check.
		if (m_data_tracks == null)
			return;
		
		// With no recorded tracks no playlist item could resolve to a file, so all playlists are
		// skipped.
		if (m_data_tracks.size() < 1)
			return;

		// Sanity check.
		if (p_dict == null)
			return;

		// Process plist entries.
		List<Element> i_dicts = pXmlElementUtil.getChildElements(p_dict, (String) null, "*");
		if (i_dicts != null)
		{
			for(Element i_dict : i_dicts)
				parsePlaylist(i_dict);
		}
	}
	
	/**
	 * Entries act in dict order. Visible false, Distinguished Kind, Smart Criteria or Smart Info
	 * skip the rest of the playlist only when they come before Playlist Items, and Playlist Items
	 * are used only if a valid Name came earlier.
	 */
	private void parsePlaylist(Element p_dict) throws SAXException, IOException, ParserConfigurationException {
		
		// Sanity check.
		if (p_dict == null)
			return;

		// Process plist entries.
		String i_nname = null;
		List<Element> i_keys = pXmlElementUtil.getChildElements(p_dict, (String) null, "*");
		if (i_keys != null)
		{
			while(i_keys.size() >= 2)
			{
				Element i_kn = i_keys.get(0);
				i_keys.remove(0);
				Element i_kv = i_keys.get(0);
				i_keys.remove(0);
				
				// Sanity check.
				if (!i_kn.getLocalName().equals("key"))
					continue;
				String i_name = pXmlNodeUtil.getElementValue(i_kn);
				if (!pString.isValid(i_name))
					continue;

				if (i_name.equals("Visible") && i_kv.getLocalName().equals("false"))
					return; // *** EXIT ***
				else if (i_name.equals("Distinguished Kind"))
					return; // *** EXIT ***
				else if (i_name.equals("Smart Criteria"))
					return; // *** EXIT ***
				else if (i_name.equals("Smart Info"))
					return; // *** EXIT ***
				else if (i_name.equals("Name"))
				{
					i_nname = pXmlNodeUtil.getElementValue(i_kv);
					if (!pString.isValid(i_nname))
						return; // *** EXIT ***
				}
				else if (i_name.equals("Playlist Items"))
				{
					List<Element> i_dicts = pXmlElementUtil.getChildElements(i_kv, (String) null, "*");
					if (i_dicts != null && i_dicts.size() > 0 && pString.isValid(i_nname))
					{
						// Start the playlist.
						if (processPlaylist_Start(i_nname))
						{
							// When the start hook returns false, both the tracks and the end call
							// are skipped.
							for(Element i_dict : i_dicts)
							{
								// Each item must be a dict whose key text is Track ID; its integer
								// text is matched as text against the IDs from Tracks, and items
								// with no recorded file are left out.
								if (pString.equals(pXmlNodeUtil.getElementValue(i_dict, "key"), "Track ID"))
								{
									String i_id = pXmlNodeUtil.getElementValue(i_dict, "integer");
									if (pString.isValid(i_id))
									{
										File i_file = m_data_tracks.get(i_id);
										if (i_file != null)
											processPlaylist_Track(i_nname, i_file);
									}
								}
							}
							processPlaylist_End(i_nname);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true so that the playlist's tracks and end call are delivered.
	 */
	protected boolean processPlaylist_Start(String p_name) {
		
		System.out.print("*** Playlist: ");
		System.out.print(p_name);
		System.out.println("...");
		return true;
	}

	protected void processPlaylist_Track(String p_name, File p_file) {
		
		System.out.println(p_file.getAbsolutePath());
	}

	protected void processPlaylist_End(String p_name) {
		
		System.out.print("*** Playlist: ");
		System.out.print(p_name);
		System.out.println("... Done.");
	}

}
