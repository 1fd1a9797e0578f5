/*
 * Keeps Matroska tag XML and the generic metadata key/value store in step, in both directions.
 * Reading takes a tag document (string, DOM or file) or already parsed tag entries and copies each
 * known Simple name into a metadata key chosen by the tag's target level 50, 60 or 70. Writing
 * through put updates the in-memory value and then edits, adds or removes the matching Simple
 * element in untargeted tags of that level, re-serializing the document into the "xml" key and
 * raising the saving flag. Language keys can instead be queued as per-track changes when exactly
 * one audio or subtitle track exists, and setRequiresSaving clears both kinds of pending change.
 */
package tv.selridor.fwrk.mkv;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.ebml.matroska.MatroskaFileSimpleTag;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import tv.selridor.fwrk.matroska.pMatroskaFileTagEntry;
import tv.selridor.fwrk.media.data.pMediaTrack;
import tv.selridor.fwrk.media.impl.pMetadataImpl;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.xml.pXmlElementUtil;
import tv.selridor.xml.pXmlNodeUtil;
import tv.selridor.xml.pXmlUtil;

/**
 * Class representing Matroska metadata
 */
public class pMKVMetadata extends pMetadataImpl
{
  /**
   * Category passed to every error trace raised by this class.
   */
  public static final String TRACE_PREFIX = "MKVPlugin";

  public static final String XNAME_ATTACHMENT_UID = "AttachmentUID";
  public static final String XNAME_EDITION_UID = "EditionUID";
  public static final String XNAME_TAGS = "Tags";
  public static final String XNAME_TAG = "Tag";
  public static final String XNAME_TARGETS = "Targets";
  public static final String XNAME_TARGETTYPEVALUE = "TargetTypeValue";
  public static final String XNAME_TRACK_UID = "TrackUID";
  public static final String XNAME_CHAPTER_UID = "ChapterUID";
  public static final String XNAME_SIMPLE = "Simple";
  public static final String XNAME_NAME = "Name";
  public static final String XNAME_STRING = "String";

  /**
   * Targets children that tie a tag to one attachment, edition, chapter or track; put skips any
   * tag carrying one of them, so it edits only whole-file tags.
   */
  public static final String[] XNAME_TAG_TARGETS = new String[] { XNAME_ATTACHMENT_UID, XNAME_EDITION_UID, XNAME_CHAPTER_UID, XNAME_TRACK_UID };

  public static final String XNAME_TAGLANGUAGE = "TagLanguage";
  public static final String XNAME_TAGDEFAULT = "DefaultLanguage";

  /**
   * Metadata key to "level/NAME", for example "metadata.show" to "70/TITLE"; put splits this at
   * the slash to find both the target level and the Simple name.
   */
  private static final HashMap<String,String> m_map_util_to_mkv = new HashMap<String,String>();
  private static final HashMap<String,String> m_map_util_to_mkv50 = new HashMap<String,String>();
  private static final HashMap<String,String> m_map_util_to_mkv60 = new HashMap<String,String>();
  private static final HashMap<String,String> m_map_util_to_mkv70 = new HashMap<String,String>();
  /**
   * Reverse tables, one per level, used when parsing, because one Matroska name means different
   * things per level, for example TITLE gives metadata.title at 50 but metadata.show at 70.
   */
  private static final HashMap<String,String> m_map_mkv50_to_util = new HashMap<String,String>();
  private static final HashMap<String,String> m_map_mkv60_to_util = new HashMap<String,String>();
  private static final HashMap<String,String> m_map_mkv70_to_util = new HashMap<String,String>();
  /**
   * Parallel lists of multi-valued names; on the metadata side the values are accumulated, on the
   * XML side each value becomes its own Simple.
   */
  private static final String[] m_multiples_mkv = { "ACTOR", "DIRECTOR", "WRITTEN_BY" };
  private static final String[] m_multiples_util = { "metadata.actors", "metadata.directors", "metadata.author" };

  /**
   * Flat pairs of Matroska Simple name and metadata key for target level 50; the static block
   * reads them two at a time, so the length must stay even.
   */
  private static final String m_map50[] = {
									  "X_ADULT", "metadata.adult",
									  "ACTOR", "metadata.actors",
									  "ARTIST", "metadata.artist",
									  "COMMENT", "metadata.comment",
									  "CONTENT_TYPE", "metadata.type",
									  "COPYRIGHT", "metadata.copyright",
									  "DATE_RELEASED", "metadata.year",
									  "DESCRIPTION", "metadata.description.long",
									  "DIRECTOR", "metadata.directors",
									  "GENRE", "metadata.genre",
									  "PART_NUMBER", "metadata.tv.episode",
									  "SYNOPSIS", "metadata.description",
									  "TITLE", "metadata.title",
									  "WRITTEN_BY", "metadata.author",
									  "X_TV_EPISODE_ID", "metadata.tv.episode.id",
									  "X_ITUNEXTC", "metadata.tv.content.rating",
									  "X_LANG", "metadata.lang",
									  "X_LANG_SUBTITLES", "metadata.lang.subtitles",
									  "X_HARD_SUBTITLES", "metadata.hard.subtitles",
									  };

  /**
   * Pairs for target level 60, mapped here to season data.
   */
  private static final String m_map60[] = {
									  "PART_NUMBER", "metadata.season",
									  "TITLE", "metadata.tv.season.name",
									  };

  /**
   * Pairs for target level 70, mapped here to show data.
   */
  private static final String m_map70[] = {
									  "TITLE", "metadata.show",
									  "X_TITLE_ALT", "metadata.show.alt",
									  "SYNOPSIS", "metadata.tvshow.description",
									  "X_IMDB_ID", "metadata.tvshow.imdb.id",
									  };
  
  /**
   * key set
   */
  private static final Set<String> m_keys = new HashSet<String>();

  /**
   * Default class instance
   */
  public static final pMKVMetadata DEFAULT;

  /**
   * Fills all seven lookup tables and the supported key set from the three pair arrays; for
   * example "PART_NUMBER","metadata.season" in the 60 table gives "metadata.season" ->
   * "60/PART_NUMBER" and "PART_NUMBER" -> "metadata.season".
   */
  static
  {
	for(int i=0; i<m_map50.length; i+=2)
	{
	  m_map_util_to_mkv.put(m_map50[i + 1], "50/"+m_map50[i]);
	  m_map_util_to_mkv50.put(m_map50[i + 1], m_map50[i]);
	  m_map_mkv50_to_util.put(m_map50[i], m_map50[i + 1]);
	  m_keys.add(m_map50[i + 1]);
	}

	for(int i=0; i<m_map60.length; i+=2)
	{
	  m_map_util_to_mkv.put(m_map60[i + 1], "60/"+m_map60[i]);
	  m_map_util_to_mkv60.put(m_map60[i + 1], m_map60[i]);
	  m_map_mkv60_to_util.put(m_map60[i], m_map60[i + 1]);
	  m_keys.add(m_map60[i + 1]);
	}

	for(int i=0; i<m_map70.length; i+=2)
	{
	  m_map_util_to_mkv.put(m_map70[i + 1], "70/"+m_map70[i]);
	  m_map_util_to_mkv70.put(m_map70[i + 1], m_map70[i]);
	  m_map_mkv70_to_util.put(m_map70[i], m_map70[i + 1]);
	  m_keys.add(m_map70[i + 1]);
	}

	// Built last, once every table above has been filled.
	DEFAULT = new pMKVMetadata();
  }

  /**
   * Last serialized form of the tag document; getXml refreshes it from the DOM whenever a DOM
   * exists.
   */
  private String m_data_xml;
  /**
   * Parsed tag document that put edits in place; null until XML is loaded or the first mapped
   * value is written.
   */
  private Document m_xml_doc;

  /**
   * Set only by xmlUpdated and reset by each setXml, so it signals edits made after loading.
   */
  private boolean m_flag_xml_changed = false;

  /**
   * If the tracks need saving because of audio and language tags
   */
  protected HashMap<String,String> m_data_lang_track_tosave;
  
  public boolean requiresSaving()
  {
	return m_flag_xml_changed;
  }

  /**
   * Also drops queued track language changes, so both pending states are cleared together after a
   * save.
   */
  public void setRequiresSaving(boolean p_set)
  {
	m_flag_xml_changed = p_set;
	m_data_lang_track_tosave = null;
  }

/**
 * Returns the Matroska Xml document
 */
public String getXml()
{
  // With no DOM the cached string, possibly null, is returned unchanged.
  if (m_xml_doc == null)
    return m_data_xml;

  // Tags that have a type but no Simple left, for example after every ACTOR was cleared, are
  // dropped before serializing.
  clean(m_xml_doc);

  try
  {
	m_data_xml = pXmlUtil.outputDocument(m_xml_doc);
  }
  catch(Exception ex)
  {
    if (pStaticTraceImpl.isErrorEnabled())
       pStaticTraceImpl.error(TRACE_PREFIX, "Failed to retrieve XML", ex);
  }

  // Passes through the overridden put, which stores the string but writes nothing back because
  // "xml" has no Matroska mapping.
  put("xml", m_data_xml);

  return m_data_xml;
}

/**
 * Loads tag XML from text; if reading fails the DOM stays null and getXml returns the raw string.
 */
public void setXml(String p_xml)
{
  m_data_xml = p_xml;
  put("xml", m_data_xml);
  m_xml_doc = null;
  m_flag_xml_changed = false;

  try
  {
	parse(m_xml_doc = pXmlUtil.read(new InputSource(new StringReader(m_data_xml))));
  }
  catch(Exception ex)
  {
    if (pStaticTraceImpl.isErrorEnabled())
       pStaticTraceImpl.error(TRACE_PREFIX, "Failed to change XML", ex);
  }
}
  
  public void setXml(Document p_xml)
  {
	// A null document is ignored and leaves the current state as it was.
	if (p_xml == null)
	  return;

	m_data_xml = null;
	m_xml_doc = p_xml;
	m_flag_xml_changed = false;

	try
	{
	  parse(m_xml_doc);
	  m_data_xml = pXmlUtil.outputDocument(m_xml_doc);
	  // Bypasses the overridden put, storing the serialized text directly.
	  putImpl("xml", m_data_xml);
	}
	catch(Exception ex)
	{
      if (pStaticTraceImpl.isErrorEnabled())
         pStaticTraceImpl.error(TRACE_PREFIX, "Failed to change XML", ex);
	}
  }
  
  /**
   * Loads tag XML from a file; on failure both cached forms stay null.
   */
  public void setXml(File p_xml)
  {
	m_data_xml = null;
	m_xml_doc = null;
	m_flag_xml_changed = false;

	try
	{
	  parse(m_xml_doc = pXmlUtil.readFile(p_xml));
	  m_data_xml = pXmlUtil.outputDocument(m_xml_doc);
	  put("xml", m_data_xml);
	}
	catch(Exception ex)
	{
      if (pStaticTraceImpl.isErrorEnabled())
         pStaticTraceImpl.error(TRACE_PREFIX, "Failed to change XML", ex);
	}
  }
  
  /**
   * Parse Matroska XML metadata
   * 
   */
  private void parse(Document p_document) throws SAXException, IOException, ParserConfigurationException
  {
	// Parsed values are stored with super.put, so loading never rewrites the XML, queues track
	// languages or marks the data as changed.
	Element i_tags = p_document.getDocumentElement();

	for(Element i_tag: pXmlElementUtil.getChildElements(i_tags, (String) null, XNAME_TAG))
	{
	  Element i_targets = pXmlElementUtil.getChildElement(i_tag, (String) null, XNAME_TARGETS);

	  if (i_targets == null)
		continue;

	  String i_type = pXmlNodeUtil.getElementValue(i_targets, XNAME_TARGETTYPEVALUE);

	  if (i_type == null)
		continue;

	  // Only levels 50, 60 and 70 are read; tags of any other level, and tags without Targets or a
	  // type, are ignored.
	  if (i_type.equals("50"))
		parseSimples(i_tag, m_map_mkv50_to_util);

	  if (i_type.equals("60"))
		parseSimples(i_tag, m_map_mkv60_to_util);

	  if (i_type.equals("70"))
		{
		  parseSimples(i_tag, m_map_mkv70_to_util);

		  // When both a level 70 tag and a level 50 CONTENT_TYPE exist, the later of the two in
		  // document order decides metadata.type.
		  super.put("metadata.type", "TV Show");
		 }
	}
  }

  /**
   * Removes tags that have no simple entries
   * 
   */
  private void clean(Document p_document)
  {
	// Tags with no Targets or no TargetTypeValue are kept whatever their content.
	Element i_tags = p_document.getDocumentElement();

	for(Element i_tag: pXmlElementUtil.getChildElements(i_tags, (String) null, XNAME_TAG))
	{
	  Element i_targets = pXmlElementUtil.getChildElement(i_tag, (String) null, XNAME_TARGETS);

	  if (i_targets == null)
		continue;

	  String i_type = pXmlNodeUtil.getElementValue(i_targets, XNAME_TARGETTYPEVALUE);

	  if (i_type == null)
		continue;
	  
	  List<Element> i_simples = pXmlElementUtil.getChildElements(i_tag, (String) null, XNAME_SIMPLE);

      // Removes the whole Tag element, its Targets included.
      if ((i_simples == null) || (i_simples.size() < 1))
    	i_tags.removeChild(i_tag);
	}
  }

  /**
   * Parse tag object to extract metadata
   * 
   */
  private void parseSimples(Element i_tag, Map<String,String> p_map_mkv_to_util)
  {
	// Reads only direct Simple children of the tag; names with no entry in the given level table
	// are skipped.
	for(Element i_simple: pXmlElementUtil.getChildElements(i_tag, (String) null, XNAME_SIMPLE))
	{
	  String i_name = pXmlNodeUtil.getElementValue(i_simple, XNAME_NAME);
	  String i_value = pXmlNodeUtil.getElementValue(i_simple, XNAME_STRING);

	  if (!(pString.isValid(i_name) && pString.isValid(i_value)))
		continue;

	  String i_util = p_map_mkv_to_util.get(i_name);

	  if (i_util == null)
		continue;

	  // Multi-valued keys go through genAddValue with the new value, so repeated ACTOR Simples are
	  // merged rather than the last one replacing the others.
	  if (pStringList.listContains(m_multiples_util, i_util))
		super.put(i_util, genAddValue(i_util, i_value).toString());
	  else
		super.put(i_util, i_value);
	  
	  // Only a nested Simple named SORT_WITH is kept, stored under the parent's key plus ".sort",
	  // for example metadata.title.sort.
	  for(Element i_simple2: pXmlElementUtil.getChildElements(i_simple, (String) null, XNAME_SIMPLE))
	  {
	    String i_name2 = pXmlNodeUtil.getElementValue(i_simple2, XNAME_NAME);
	    String i_value2 = pXmlNodeUtil.getElementValue(i_simple2, XNAME_STRING);

	    if (!(pString.isValid(i_name2) && pString.isValid(i_value2)))
	  	  continue;
	    
	    if (i_name2.equals("SORT_WITH"))
	      super.put(i_util+".sort", i_value2);
	  }
	}
  }

  /**
   * Same mapping as the XML parse but from tag entries already read from the file; a null list is
   * ignored.
   */
  public void parse(ArrayList<pMatroskaFileTagEntry> i_tags)
  {
	if (i_tags == null)
	  return;

	for(pMatroskaFileTagEntry i_tag: i_tags)
	{
	  // Any type value other than 50, 60 or 70 falls through the switch and is skipped.
	  switch(i_tag.m_type_value)
	  {
		case 50:
		  parseSimples(i_tag, m_map_mkv50_to_util);
		  break;

		case 60:
		  parseSimples(i_tag, m_map_mkv60_to_util);
		  break;

		case 70:
		  parseSimples(i_tag, m_map_mkv70_to_util);
		  super.put("metadata.type", "TV Show");
		  break;
	  }
	}
  }

  /**
   * Mirrors the DOM version, reading Name, Value and Children of each simple tag instead of
   * elements.
   */
  private void parseSimples(pMatroskaFileTagEntry i_tag, Map<String,String> p_map_mkv_to_util)
  {
	if (i_tag.SimpleTags == null)
	  return;

	for(MatroskaFileSimpleTag i_simple: i_tag.SimpleTags)
	{
	  if (!(pString.isValid(i_simple.Name) && pString.isValid(i_simple.Value)))
		continue;

	  String i_util = p_map_mkv_to_util.get(i_simple.Name);

	  if (i_util == null)
		continue;

	  if (pStringList.listContains(m_multiples_util, i_util))
		super.put(i_util, genAddValue(i_util, i_simple.Value).toString());
	  else
		super.put(i_util, i_simple.Value);

	  // Nested entries are only checked for SORT_WITH; the other child names are dropped.
	  if (i_simple.Children != null)
	  {
	    for(MatroskaFileSimpleTag i_simple2: i_simple.Children)
	    {
	      if (!(pString.isValid(i_simple2.Name) && pString.isValid(i_simple2.Value)))
	          	  continue;

	      if (i_simple2.Name.equals("SORT_WITH"))
	    	{
	    	  super.put(i_util+".sort", i_simple2.Value);
	    	}
	    }
	  }
	}
  }

  /**
   * Stores a value without touching the XML or the track language queue.
   */
  public void putImpl(String p_key, String p_value)
  {
    super.put(p_key, p_value);
  }

  @Override
  public void put(String p_key, String p_value)
  {
	// The in-memory value is always stored first, even when the XML edit below returns early or
	// fails.
	super.put(p_key, p_value);

	// a ".sort" key targets the SORT_WITH child of the matching simple tag
	boolean i_sort_with = false;
	
	// For example "metadata.title.sort" becomes "metadata.title" with the sort flag set, so the
	// lookup below finds TITLE at level 50.
	if (p_key.endsWith(".sort"))
	{
	  i_sort_with = true;
	    p_key = p_key.substring(0, p_key.length() - ".sort".length());
	}

	// With exactly one audio track, a language that differs from that track's is queued for the
	// track and not written as X_LANG; an equal language, or one getISO3Language cannot convert,
	// falls through to the XML path.
	if ((p_key.equals("metadata.lang")) && (pString.isValid(p_value)))
	  if (this.getMediaTrackList().countAudioMediaTrack() == 1)
	  {
		String i_lang = pLocaleUtil.getDefaultInstance().getISO3Language(p_value);

		if ((pString.isValid(i_lang)) && (!pLocaleUtil.langEquals(this.getMediaTrackList().getFirstAudioTrack().getString("metadata.lang"), i_lang)))
		{
		  if (m_data_lang_track_tosave == null)
			m_data_lang_track_tosave = new HashMap<String,String>(2);

		  // Keyed by the track ID, so a second change to the same track replaces the first.
		  m_data_lang_track_tosave.put(pMediaTrack.getID(this.getMediaTrackList().getFirstAudioTrack()), i_lang);

		  return;
		}
	  }

	if ((p_key.equals("metadata.lang.subtitles")) && (pString.isValid(p_value)))
	  if (this.getMediaTrackList().countSubTitlesMediaTrack() == 1)
	  {
		String i_lang = pLocaleUtil.getDefaultInstance().getISO3Language(p_value);

		if ((pString.isValid(i_lang)) && (!pLocaleUtil.langEquals(this.getMediaTrackList().getFirstSubTitlesTrack().getString("metadata.lang.subtitles"), i_lang)))
		{
		  if (m_data_lang_track_tosave == null)
			m_data_lang_track_tosave = new HashMap<String,String>(2);

		  m_data_lang_track_tosave.put(pMediaTrack.getID(this.getMediaTrackList().getFirstSubTitlesTrack()), i_lang);

		  return;
		}
	  }

	// Keys with no Matroska mapping, such as "xml", stop here after being stored.
	String i_mkv = m_map_util_to_mkv.get(p_key);

	if (i_mkv == null)
	  return;

	// For example "50/ACTOR" gives type value "50" and Simple name "ACTOR".
	int i_pos = i_mkv.indexOf('/', 0);
	String i_typevalue = i_mkv.substring(0, i_pos);
	i_mkv = i_mkv.substring(i_pos+1);
	
	// With no document, an empty value or a sort value has nothing to attach to and is dropped;
	// otherwise a new Tags root with one Tag of the right level is built.
	if (m_xml_doc == null)
	{
	  if (!pString.isValid(p_value))
	    return;

	  if (i_sort_with)
	    return;

		try
		{
		  m_xml_doc = pXmlUtil.createNewDocument();
		  Element i_tags;
		  m_xml_doc.appendChild((i_tags = m_xml_doc.createElement(XNAME_TAGS)));

			Element i_tag;
			i_tags.appendChild((i_tag = m_xml_doc.createElement(XNAME_TAG)));
			
			Element i_targets = m_xml_doc.createElement(XNAME_TARGETS);
			pXmlNodeUtil.setElementValue(i_targets, XNAME_TARGETTYPEVALUE, i_typevalue);
			i_tag.appendChild(i_targets);

		  addTagSimple(i_tag, i_mkv, p_value);
		}
		catch(ParserConfigurationException e)
		{
		  e.printStackTrace();
		}
		catch(TransformerException e)
		{
		  e.printStackTrace();
		}
		catch(IOException e)
		{
		  e.printStackTrace();
		}
	}
	else
	{
	  try
	  {
	  Element i_tags = m_xml_doc.getDocumentElement();

	  // Each tag is checked in document order; the first untargeted tag of the matching level
	  // receives a new value.
	  for(Element i_tag: pXmlElementUtil.getChildElements(i_tags, (String) null, XNAME_TAG))
	  {
		Element i_targets = pXmlElementUtil.getChildElement(i_tag, (String) null, XNAME_TARGETS);

		if (i_targets == null)
		  continue;

		boolean i_uid_found = false;

		// A tag aimed at any attachment, edition, chapter or track UID is left alone.
		for(String i_uid: XNAME_TAG_TARGETS)
		  if (pXmlNodeUtil.getElementValue(i_targets, i_uid) != null)
		  {
		    i_uid_found = true;
		    break;
		  }
		
		if (i_uid_found)
		  continue;
		
		String i_type = pXmlNodeUtil.getElementValue(i_targets, XNAME_TARGETTYPEVALUE);

		if ((i_type == null) || (!i_type.equals(i_typevalue)))
		  continue;

		for(Element i_simple: pXmlElementUtil.getChildElements(i_tag, (String) null, XNAME_SIMPLE))
		{
		  String i_name = pXmlNodeUtil.getElementValue(i_simple, XNAME_NAME);
		  String i_value = pXmlNodeUtil.getElementValue(i_simple, XNAME_STRING);

		  if ((pString.isValid(i_name)) && (pString.isValid(i_value)) && (i_name.equals(i_mkv)))
		  {
		    // Sort values edit the SORT_WITH child of the first Simple with a value for this name,
		    // removing that child when the value is empty.
		    if (i_sort_with)
		    {
			  for(Element i_simple2: pXmlElementUtil.getChildElements(i_simple, (String) null, XNAME_SIMPLE))
			  {
			    String i_name2 = pXmlNodeUtil.getElementValue(i_simple2, XNAME_NAME);
			    String i_value2 = pXmlNodeUtil.getElementValue(i_simple2, XNAME_STRING);

			    if ((pString.isValid(i_name2)) && (pString.isValid(i_value2)) && (i_name2.equals("SORT_WITH")))
			    {
			      if (pString.isValid(p_value))
			      {
			        pXmlNodeUtil.setElementValue(i_simple2, XNAME_STRING, p_value.trim());
			      }
			      else
			        i_simple.removeChild(i_simple2);

		    	  xmlUpdated();

			      return;
			    }
			  }

			  // With no SORT_WITH child yet, a non-empty sort value adds one under that Simple.
			  if (pString.isValid(p_value))
			  {
		        addTagSimple(i_simple, "SORT_WITH", p_value);

			    return;
			  }
			}
		    else
		    {
		      // Multi-valued names are always removed here and re-added below, one Simple for each
		      // '|' part.
		      if ((pString.isValid(p_value)) && (!pStringList.listContains(m_multiples_mkv, i_mkv)))
		      {
		        pXmlNodeUtil.setElementValue(i_simple, XNAME_STRING, p_value.trim());
		      }
		      else
		        i_tag.removeChild(i_simple);
		    
	    	  xmlUpdated();
		    }

		    // A set single-valued name changes only the first matching Simple. A cleared value, or
		    // a multi-valued name, keeps the loop going, so every Simple with that name in the tag
		    // is removed, for example all ACTOR entries, before any new value is added below.
		    if ((pString.isValid(p_value)) && (!pStringList.listContains(m_multiples_mkv, i_mkv)))
		      return;
		  }
		}

		// Reached after scanning this tag's Simples, so a single value not found and every
		// multi-valued list are appended here, to this tag only.
		if ((!i_sort_with) && (pString.isValid(p_value)))
		{
		  addTagSimple(i_tag, i_mkv, p_value);

		  return;
		}
	  }

	  // Reached when no untargeted tag of this level took the value; clears and sort values have
	  // nothing more to do.
	  if (!pString.isValid(p_value))
	    return;

	  if (i_sort_with)
	    return;
	  
	  // Adds a new untargeted Tag of the needed level to the root and puts the value in it.
	  Element i_tag;
	  i_tags.appendChild((i_tag = m_xml_doc.createElement(XNAME_TAG)));

	  Element i_targets = m_xml_doc.createElement(XNAME_TARGETS);
	  pXmlNodeUtil.setElementValue(i_targets, XNAME_TARGETTYPEVALUE, i_typevalue);
	  i_tag.appendChild(i_targets);

      addTagSimple(i_tag, i_mkv, p_value);
	}
	catch(Exception ex)
	{
	  ex.printStackTrace();
	}
	}
  }

  /**
   * Every XML edit ends here: it re-serializes the whole document, stores it under "xml" and marks
   * the data as needing saving.
   */
  private void xmlUpdated()
    throws TransformerException, IOException
  {
	m_data_xml = pXmlUtil.outputDocument(m_xml_doc);

	put("xml", m_data_xml);

	m_flag_xml_changed = true;
  }

  /**
   * Multi-valued names are split on '|' with tokens trimmed, so "A | B" for ACTOR adds two
   * Simples, A and B.
   */
  private void addTagSimple(Element i_tags, String p_key, String p_value)
    throws TransformerException, IOException
  {
	if (pStringList.listContains(m_multiples_mkv, p_key))
	{
	  String i_token = null;
	  // Holds the tokenizer state from one call to the next in the loop below.
	  int i_data[] = new int[1];

	  while ((i_token = pStringTrimTokenizer.nextToken(p_value, '|', i_data)) != null)
		addSimpleXMLTag(i_tags, p_key, i_token);
	}
	else
	  addSimpleXMLTag(i_tags, p_key, p_value);
  }

  /**
   * Appends one Simple with a trimmed String value; each call re-serializes the document, so a
   * list of three actors serializes three times.
   */
  private void addSimpleXMLTag(Element i_tags, String p_key, String p_value)
    throws TransformerException, IOException
  {
	Element i_simple = m_xml_doc.createElement(XNAME_SIMPLE);
	pXmlNodeUtil.setElementValue(i_simple, XNAME_NAME, p_key);
	pXmlNodeUtil.setElementValue(i_simple, XNAME_STRING, p_value.trim());
	i_tags.appendChild(i_simple);

	xmlUpdated();
  }

  /**
   * Returns the shared static set of every metadata key from the three tables, not a copy.
   */
  public Set<String> getSupportedKeys()
  {
	return m_keys;
  }
}
