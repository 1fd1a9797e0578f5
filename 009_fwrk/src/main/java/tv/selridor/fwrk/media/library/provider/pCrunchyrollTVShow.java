/*
 * Reads one show's RSS feed and adds its episodes to a media library. loadBody parses the fetched
 * body into an XML pull parser and rewinds it; addToLibrary calls loadBody first and then walks
 * the feed once. Channel-level elements set the audio language and shared metadata, and each item
 * becomes its own metadata map with video, audio and subtitle tracks. Episodes already in the
 * library (when checking) and items titled "PV" are dropped, and every other item with a link gets
 * a URL file from the library. The first such file also triggers downloadThumbnail, which saves
 * the show page's image as Folder.jpg beside it, and all files go to the library in one add call
 * at the end.
 */
package tv.selridor.fwrk.media.library.provider;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tv.selridor.fwrk.desktop.pImagesDesktop;
import tv.selridor.fwrk.media.data.pAudioMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.data.pSubTitlesMediaTrack;
import tv.selridor.fwrk.media.data.pVideoMediaTrack;
import tv.selridor.fwrk.media.impl.pMetadataImpl;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDateTimeParser;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.xml.pXmlParser;

public class pCrunchyrollTVShow extends pCrunchyrollMedia {
 /**
  * Episode fields such as season, seriesTitle, episodeNumber, duration and subtitleLanguages are
  * read only from elements in this namespace.
  */
 private static final String NAMESPACE_CRUNCHYROLL="http://www.crunchyroll.com/rss";
 /**
  * keywords and thumbnail are read only from elements in this namespace.
  */
 private static final String NAMESPACE_YAHOO_MEDIA="http://search.yahoo.com/mrss/";
 /**
  * Built from the body on the first loadBody and rebuilt on a refresh. Other loads only rewind it.
  */
 private pXmlParser m_data_parser;
 private pSubString m_data_substring;
 public pCrunchyrollTVShow(final String p_url) {
  super(p_url);
 }
 public pCrunchyrollTVShow(final String p_url,final String p_body) {
  super(p_url,p_body);
 }
 /**
  * Lazily creates one pSubString that every getElementValue call in this class reuses, so a value
  * that must outlive the next read is turned into a String first.
  */
 private pSubString getSubString() {
  if (m_data_substring==null) {
   m_data_substring=new pSubString("",0,0);
  }
  return m_data_substring;
 }
 @Override
 public void loadBody(final boolean p_refresh) throws MalformedURLException,Exception {
  super.loadBody(p_refresh);
  if (m_data_parser==null||p_refresh) {
   m_data_parser=new pXmlParser(new pXmlParser.pXmlParserSource(this.getBody()));
  }
  m_data_parser.rewind();
 }
 @Override
 public pProviderClient create(final String p_url) {
  return new pCrunchyrollTVShow(p_url);
 }
 @Override
 public pMediaLibrary.pMediaLibrary_FutureTask addDiscoveredMovieToLibrary(final pMediaLibrary p_library,final boolean p_check,final boolean p_user) throws MalformedURLException,Exception {
  pStaticTraceImpl.info("MediaLibrary","Trying (find more) ",this.getURL(),"...");
  final HashMap<CharSequence,Object> i_metadata=new HashMap<CharSequence, Object>();
  if (!p_user) {
   i_metadata.put("metadata.library.owner",p_library.getOwnerID());
  }
  return this.addToLibrary(p_library,i_metadata,p_check);
 }
 /**
  * Maps channel-level element names to the keys they set in p_metadata; matching stops at the
  * first name that fits.
  */
 private static final HashMap<String,String> XML_MAP=new HashMap<String, String>();
 static {
  XML_MAP.put("description","metadata.tvshow.description");
  XML_MAP.put("copyright","metadata.copyright");
 }
 /**
  * Returns whatever p_library.add gives for the collected files; when no item yields a file,
  * i_files is still null when it is passed.
  */
 public pMediaLibrary.pMediaLibrary_FutureTask addToLibrary(final pMediaLibrary p_library,Map<CharSequence,Object> p_metadata,final boolean p_check) throws Exception {
  this.loadBody();
  pDateUtil.pDateTimeFormat i_date_format_release_date=null;
  CharSequence value=null;
  CharSequence i_lang=null;
  pMediaTrackList i_tracks=null;
  pMetadataImpl i_map=null;
  ArrayList<File> i_files=null;
  File i_file=null;
  String i_url=null;
  String i_new_lang=null;
  String i_langs=null;
  pSubTitlesMediaTrack i_s=null;
  pAudioMediaTrack i_a=null;
  if (p_metadata==null) {
   p_metadata=new HashMap<CharSequence,Object>();
  }
  int w=0;
  int i_level_item=0;
  int i_level2=0;
  // Event data filled by nextElement; after a successful getAttribute, entries 5 and 6 bound the
  // attribute's value inside the parser text.
  final int[] i_data=new int[9];
  while (m_data_parser.nextElement(i_data)!=null) {
   if (pXmlParser.isElement(i_data)) {
    // The outer loop sees only elements outside items, since the inner loop below consumes each
    // item's contents, so a channel language applies to every later item.
    if (pXmlParser.elementLocalNameEquals(m_data_parser,i_data,"language")) {
     value=pXmlParser.getElementValue(m_data_parser,i_data,this.getSubString());
     if (pString.isValid(value)) {
      i_lang=value.toString();
     }
    }
    for (final String i_mname:XML_MAP.keySet()) {
     if (pXmlParser.elementLocalNameEquals(m_data_parser,i_data,i_mname)) {
      if (pString.isValid(value=pXmlParser.getElementValue(m_data_parser,i_data,this.getSubString()))) {
       p_metadata.put(XML_MAP.get(i_mname),value.toString());
      }
      break;
     }
    }
    if (pXmlParser.elementLocalNameEquals(m_data_parser,i_data,"item")) {
     // Every item starts with season 1, type TV Show, the provider name and genre Anime; elements
     // inside the item can override these.
     i_map=new pMetadataImpl();
     i_map.put("metadata.season","1");
     i_map.put("metadata.type","TV Show");
     i_map.put("metadata.provider",this.getProvider());
     i_map.put("metadata.genre","Anime");
     if (pString.isValid(i_lang)) {
      // With a known language, track "0" is a video track and track "1" is the audio track in the
      // language that addLanguage returned.
      i_new_lang=i_map.addLanguage("metadata.lang",i_lang,0,i_lang.length());
      i_tracks=i_map.getMediaTrackList();
      if (i_tracks.countVideoMediaTrack()<1) {
       i_tracks.put("0",new pVideoMediaTrack("video"));
      }
      i_a=new pAudioMediaTrack(i_new_lang);
      i_a.put("metadata.lang",i_new_lang);
      i_tracks.put("1",i_a);
     }
     // Reset so that an item without a link does not reuse the previous item's URL.
     i_url=null;
     i_level_item=m_data_parser.getLevel();
InnerWhile:
     while (m_data_parser.nextElement(i_data)!=null) {
      // Ends the item at the closing element on the level recorded when the item opened.
      if (pXmlParser.isClosingElement(i_data)&&m_data_parser.getLevel()==i_level_item) {
       break InnerWhile;
      }
      if (pXmlParser.isElement(i_data)) {
       i_level2=m_data_parser.getLevel();
       if (pXmlParser.elementLocalNameEquals(m_data_parser,i_data,"description")) {
        i_map.put("metadata.description",pHTMLUtil.removeElementsFromContent(pString.valueOf(pXmlParser.getElementValue(m_data_parser,i_data,this.getSubString()),null)));
       }
       if (pXmlParser.elementLocalNameEquals(m_data_parser,i_data,"pubDate")) {
        if (pString.isValid(value=pXmlParser.getElementValue(m_data_parser,i_data,this.getSubString()))) {
         // Date.getYear counts from 1900, so a 2015 date gives 115 and the stored year "2015". The
         // same date is also stored as yyyy-MM-dd, with the format built once per call.
         final Date i_release_date=pDateTimeParser.parseDateTime(value.toString());
         i_map.put("metadata.year",pString.toString(1900+i_release_date.getYear()));
         if (i_date_format_release_date==null) {
          i_date_format_release_date=new pDateUtil.pDateTimeFormat("yyyy-MM-dd");
         }
         i_map.put("metadata.release.date",i_date_format_release_date.format(i_release_date));
        }
       }
       if (pXmlParser.elementNamespaceEquals(m_data_parser,i_data,NAMESPACE_CRUNCHYROLL)) {
        if (pXmlParser.elementLocalNameEquals(m_data_parser,i_data,"season")) {
         i_map.put("metadata.season",pString.valueOf(pXmlParser.getElementValue(m_data_parser,i_data,this.getSubString()),null));
        }
        if (pXmlParser.elementLocalNameEquals(m_data_parser,i_data,"seriesTitle")) {
         i_map.put("metadata.show",pString.valueOf(pXmlParser.getElementValue(m_data_parser,i_data,this.getSubString()),null));
        }
        if (pXmlParser.elementLocalNameEquals(m_data_parser,i_data,"episodeTitle")) {
         i_map.put("metadata.title",pString.valueOf(pXmlParser.getElementValue(m_data_parser,i_data,this.getSubString()),null));
        }
        if (pXmlParser.elementLocalNameEquals(m_data_parser,i_data,"episodeNumber")) {
         i_map.put("metadata.tv.episode",pString.valueOf(pXmlParser.getElementValue(m_data_parser,i_data,this.getSubString()),null));
        }
        if (pXmlParser.elementLocalNameEquals(m_data_parser,i_data,"duration")) {
         // The parsed number is multiplied by 1000 before it is passed on, so 1440 becomes
         // 1440000.
         i_map.setDuration(pDuration.getInstance(pLongUtil.parseLong(pXmlParser.getElementValue(m_data_parser,i_data,this.getSubString()))*1000l));
        }
        if (pXmlParser.elementLocalNameEquals(m_data_parser,i_data,"subtitleLanguages")) {
         i_langs=pString.valueOf(pXmlParser.getElementValue(m_data_parser,i_data,this.getSubString()),null);
         if (pString.isValid(i_langs)) {
          // Splits the comma-separated list, with i_ldata[1] and i_ldata[2] bounding each trimmed
          // language. Each subtitle track is keyed by the current track count: after video "0" and
          // audio "1", the languages "en, fr" get keys "2" and "3".
          final int[] i_ldata=pStringTrimTokenizer.nextSubstringData();
          while (pStringTrimTokenizer.nextSubstring(i_langs,',',i_ldata)) {
           i_new_lang=i_map.addLanguage("metadata.lang.subtitles",i_langs,i_ldata[1],i_ldata[2]);
           i_tracks=i_map.getMediaTrackList();
           if (i_tracks.countVideoMediaTrack()<1) {
            i_tracks.put("0",new pVideoMediaTrack("video"));
           }
           i_s=new pSubTitlesMediaTrack(new StringBuilder().append("subtitles - ").append(i_new_lang).toString());
           i_s.put("metadata.lang",i_new_lang);
           i_tracks.put(pString.toString(i_tracks.size()),i_s);
          }
         }
        }
       }
       if (pXmlParser.elementNamespaceEquals(m_data_parser,i_data,NAMESPACE_YAHOO_MEDIA)) {
        if (pXmlParser.elementLocalNameEquals(m_data_parser,i_data,"keywords")) {
         if (pString.isValid(value=pXmlParser.getElementValue(m_data_parser,i_data,this.getSubString()))) {
          // Example: "action,comedy" is stored as "action|comedy".
          i_map.put("metadata.tags",value.toString().replace(',','|'));
         }
        }
        if (pXmlParser.elementLocalNameEquals(m_data_parser,i_data,"thumbnail")&&pXmlParser.getAttribute(m_data_parser,i_data,"width")) {
         // Only a width strictly between 100 and 200 is taken, so 150 passes while 100 and 200 do
         // not; a later matching thumbnail overwrites an earlier one.
         w=pIntegerUtil.parseInt(m_data_parser.getText(),i_data[5],i_data[6],10);
         if (w>100&&w<200&&pXmlParser.getAttribute(m_data_parser,i_data,"url")) {
          if (pString.isValid(m_data_parser.getText(),i_data[5],i_data[6])) {
           i_map.put("metadata.image.url",m_data_parser.getText().substring(i_data[5],i_data[6]));
          }
         }
        }
       }
       if (pXmlParser.elementLocalNameEquals(m_data_parser,i_data,"link")) {
        i_url=pString.valueOf(pXmlParser.getElementValue(m_data_parser,i_data,this.getSubString()),null);
        if (pString.isValid(i_url)) {
         if (i_url.startsWith("http://")) {
          i_url=pSubString.concat("https://",i_url,"http://".length(),i_url.length());
         }
        }
       }
       // Moves past whatever remains of the child that opened at i_level2 before the next event is
       // read.
       m_data_parser.skipElementContent(i_data,i_level2);
      }
     }
     // Breaking out of this block drops the current item without adding a file.
     pCheck:
     {
      if (p_check&&this.hasTVEpisode(p_library,i_map.getString("metadata.show"),i_map.getString("metadata.season"),i_map.getString("metadata.tv.episode"))) {
       break pCheck;
      }
      // When the item lists subtitle languages and a default language is configured, that language
      // replaces the audio language in metadata.lang and on the audio track when there is one. It
      // also replaces i_lang, which later items use.
      if (pString.isValid(i_map.getString("metadata.lang.subtitles"))) {
       final CharSequence i_default_lang=m_data_default_client.getConfigHandler().getString(PROP_API_DEFAULT_LANG);
       if (pString.isValid(i_default_lang)) {
        i_lang=i_default_lang;
        if (i_a!=null) {
         i_a.put("metadata.lang",m_data_default_client.getConfigHandler().getString(PROP_API_DEFAULT_LANG));
        }
        i_map.clearLanguage("metadata.lang");
        i_map.addLanguage("metadata.lang",i_lang.toString());
       }
      }
      // Copies each COPY key from p_metadata, with null as the fallback when the key is absent.
      for (final String i_copyid:COPY) {
       i_map.put(i_copyid,pString.valueOf(p_metadata.get(i_copyid),null));
      }
      // An item whose title is exactly PV is skipped.
      if (pString.equals(pString.valueOf(i_map.getString("metadata.title"),null),"PV")) {
       break pCheck;
      }
      if (i_url!=null) {
       i_file=p_library.prepareMovieURLFile(pURLUtil.create(i_url),i_map,null);
       // The thumbnail is fetched only for the first file, into Folder.jpg in that file's
       // directory.
       if (i_files==null) {
        i_files=new ArrayList<File>();
        this.downloadThumbnail(new File(i_file.getParentFile(),"Folder.jpg"));
       }
       i_files.add(i_file);
      }
     }
    }
   }
  }
  return p_library.add(i_files,null,null);
 }
 /**
  * Drops the extension from the feed URL, so a show's .rss feed points back to its HTML page, then
  * loads that page and takes the src of the element whose itemprop is image. The image is
  * downloaded with checking and redating on and location use off. Only when the download returns
  * non-null is the file saved again as JPEG, with 600 passed in.
  */
 private void downloadThumbnail(final File p_target) throws MalformedURLException,Exception {
  final pCrunchyrollTVShow i_page=new pCrunchyrollTVShow(pFilenameUtil.removeExtension(this.getURL()));
  i_page.loadBody();
  final CharSequence value=pHTMLUtil.getElementAttributeByAttribute(i_page.getBody(),0,"itemprop","image","src");
  if (pString.isValid(value)) {
   final HashMap<String,Object> i_options=new HashMap<String, Object>(6);
   i_options.put(pImagesDesktop.DOWNLOAD_OPTION_CHECK_IMAGE.getName(),true);
   i_options.put(pImagesDesktop.DOWNLOAD_OPTION_REDATE_TARGET.getName(),true);
   i_options.put(pImagesDesktop.DOWNLOAD_OPTION_USE_LOCATION.getName(),false);
   if (pImagesDesktop.getDefaultInstance().downloadImage(p_target,pURLUtil.create(value.toString()),p_target,i_options)!=null) {
    pMediaPlugin.saveToJPEG(p_target,p_target,600);
   }
  }
 }
}
