/*
 * Keeps media tracks in two views: a list in the order they were first added and a map from id to
 * track. The list drives positional access, the first-of-kind and by-language lookups, the counts
 * and the serialized form, while the map serves lookup by id and size(). Tracks enter either
 * through put() or through the string constructor, which splits a '|'-separated string, builds
 * each track with pMediaTrack.create and then calls put(). toShortString() joins each track's
 * short form with '|', the same separator the string constructor splits on.
 */
package tv.selridor.fwrk.media.data;

import java.util.HashMap;
import java.util.LinkedHashMap;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pListUtil;

/**
 * List of pMediaTrack objects
 */
public class pMediaTrackList implements pListUtil.pListIterator<pMediaTrack>
{

 /**
  * Default constructor
  */
 public pMediaTrackList()
  {
   super();
  }

 /**
  * Loading from string
  * @param p_tracks string
  */
 public pMediaTrackList(String p_tracks)
  {
   super();
   // The token count only sizes the map and list up front; segments that create() rejects leave
   // spare capacity.
   int i_len=pStringTrimTokenizer.countTokens(p_tracks,'|');
   m_data_index=new HashMap<String, pMediaTrack>(i_len);
   m_data_tracks=new pArrayListUtil.pDefaultArrayList<pMediaTrack>(i_len);
   // Tokenizer state array; entries 1 and 2 are passed to create() with the whole string so it
   // reads only the current segment.
   int[] i_data=pStringTrimTokenizer.nextSubstringData();
   while (pStringTrimTokenizer.nextSubstring(p_tracks,'|',i_data))
    {
     pMediaTrack i_track=pMediaTrack.create(p_tracks,i_data[1],i_data[2]);
     // Segments for which create() returns null are skipped and do not use up a generated id
     // number.
     if (i_track!=null)
      {
       String i_id=i_track.getString("id");
       // A track without a valid id gets its 1-based position among accepted tracks, e.g. the
       // third accepted track becomes "3", or the next higher number if that id is already taken.
       if (!pString.isValid(i_id))
        {
         int i_n=size();
         do i_id=pString.toString(++i_n); while (m_data_index.containsKey(i_id));
         // Writing the generated id back keeps the track's own "id" value equal to its key in the
         // index.
         i_track.put("id",i_id);
        }
       // An explicit id repeated in the input goes through put(), so the list keeps the first
       // track and the index holds the later one.
       put(i_id,i_track);
      }
    }
  }

 /**
  * Returns track at given position
  */
 @Override
 public pMediaTrack get(int p_index)
  {
   // Returns null only while nothing has been added; an out-of-range index is left to the list.
   return (m_data_tracks!=null) ? m_data_tracks.get(p_index) : null;
  }

 /**
  * Get track by id
  */
 public pMediaTrack getTrackByID(String p_id)
  {
   return (m_data_index!=null) ? m_data_index.get(p_id) : null;
  }

 /**
  * Adds track
  */
 public void put(String p_id, pMediaTrack p_track)
  {
   // An invalid id or a null track is ignored without any error, so the caller cannot tell it was
   // dropped.
   if ((!pString.isValid(p_id))) return;
   if (p_track==null) return;
   // Both collections are created together here on first use after the default constructor, which
   // is what lets other methods test either one for null.
   if (m_data_index==null) m_data_index=new LinkedHashMap<String, pMediaTrack>();
   if (m_data_tracks==null) m_data_tracks=new pArrayListUtil.pOptimizedArrayList<pMediaTrack>();
   // Only a new id grows the list, so list and map always have the same number of entries; a known
   // id just replaces the map value.
   if (!m_data_index.containsKey(p_id)) m_data_tracks.add(p_track);
   m_data_index.put(p_id,p_track);
  }

 /**
  * Returns first video track
  */
 public pVideoMediaTrack getFirstVideoTrack()
  {
   // Scans in insertion order and returns the first track that is a pVideoMediaTrack, subclasses
   // included; null if there is none or nothing was added.
   if (m_data_tracks!=null)
    {
     int i_len=m_data_tracks.size();
     for (int i=0;i<i_len;i++)
      {
       pMediaTrack i_track=m_data_tracks.get(i);
       if (i_track instanceof pVideoMediaTrack) return (pVideoMediaTrack)i_track;
      }
     return null;
    }
   return null;
  }

 /**
  * Returns first audio track
  */
 public pAudioMediaTrack getFirstAudioTrack()
  {
   if (m_data_tracks!=null)
    {
     int i_len=m_data_tracks.size();
     for (int i=0;i<i_len;i++)
      {
       pMediaTrack i_track=m_data_tracks.get(i);
       if (i_track instanceof pAudioMediaTrack) return (pAudioMediaTrack)i_track;
      }
     return null;
    }
   return null;
  }

 /**
  * Returns first subtitles track
  */
 public pSubTitlesMediaTrack getFirstSubTitlesTrack()
  {
   if (m_data_tracks!=null)
    {
     int i_len=m_data_tracks.size();
     for (int i=0;i<i_len;i++)
      {
       pMediaTrack i_track=m_data_tracks.get(i);
       if (i_track instanceof pSubTitlesMediaTrack) return (pSubTitlesMediaTrack)i_track;
      }
     return null;
    }
   return null;
  }

 /**
  * Returns first video track with given lang
  */
 public pVideoMediaTrack getVideoTrackByLang(String p_lang)
  {
   if (m_data_tracks!=null)
    {
     int i_len=m_data_tracks.size();
     for (int i=0;i<i_len;i++)
      {
       pMediaTrack i_track=m_data_tracks.get(i);
       // A track matches only when it is video and pString.equals finds p_lang equal to its
       // "metadata.lang"; p_lang is not lowercased or converted here.
       if ((i_track instanceof pVideoMediaTrack) && (pString.equals(p_lang,i_track.getString("metadata.lang")))) return (pVideoMediaTrack)i_track;
      }
     return null;
    }
   return null;
  }

 /**
  * Returns first audio track with given lang
  */
 public pAudioMediaTrack getAudioTrackByLang(String p_lang)
  {
   if (m_data_tracks!=null)
    {
     int i_len=m_data_tracks.size();
     for (int i=0;i<i_len;i++)
      {
       pMediaTrack i_track=m_data_tracks.get(i);
       if ((i_track instanceof pAudioMediaTrack) && (pString.equals(p_lang,i_track.getString("metadata.lang")))) return (pAudioMediaTrack)i_track;
      }
     return null;
    }
   return null;
  }

 /**
  * Returns first subtitles track with given lang
  */
 public pSubTitlesMediaTrack getSubTitlesTrackByLang(String p_lang)
  {
   if (m_data_tracks!=null)
    {
     int i_len=m_data_tracks.size();
     for (int i=0;i<i_len;i++)
      {
       pMediaTrack i_track=m_data_tracks.get(i);
       if ((i_track instanceof pSubTitlesMediaTrack) && (pString.equals(p_lang,i_track.getString("metadata.lang")))) return (pSubTitlesMediaTrack)i_track;
      }
     return null;
    }
   return null;
  }

 /**
  * Returns size
  */
 @Override
 public int size()
  {
   // Map size equals list size, because the list grows only when a new id enters the map.
   return (m_data_index!=null) ? m_data_index.size() : 0;
  }

 /**
  * Returns string which can be parsed using constructors
  */
 public String toShortString()
  {
   // With no tracks the result is null rather than an empty string.
   if (size()>0)
    {
     int i_len=m_data_tracks.size();
     // Sixteen characters per track is only a starting capacity; the builder grows past it.
     pBaseStringBuilder i_result=new pBaseStringBuilder(i_len*16);
     for (int i=0;i<i_len;i++)
      {
       pMediaTrack i_track=m_data_tracks.get(i);
       // The separator goes only between entries, so three tracks give "a|b|c" with no trailing
       // bar.
       if (i_result.length()>0) i_result.append('|');
       i_track.appendShortString(i_result);
      }
     return i_result.toString();
    }
   return null;
  }

 /**
  * Returns count of audio tracks
  */
 public int countAudioMediaTrack()
  {
   // size()>0 means put() has run, so m_data_tracks is not null inside this branch.
   if (size()>0)
    {
     int i_len=m_data_tracks.size();
     int n=0;
     for (int i=0;i<i_len;i++)
      {
       pMediaTrack i_track=m_data_tracks.get(i);
       if (i_track instanceof pAudioMediaTrack) n++;
      }
     return n;
    }
   return 0;
  }

 /**
  * Returns count of video tracks
  */
 public int countVideoMediaTrack()
  {
   if (size()>0)
    {
     int i_len=m_data_tracks.size();
     int n=0;
     for (int i=0;i<i_len;i++)
      {
       pMediaTrack i_track=m_data_tracks.get(i);
       if (i_track instanceof pVideoMediaTrack) n++;
      }
     return n;
    }
   return 0;
  }

 /**
  * Returns count of subtitles tracks
  */
 public int countSubTitlesMediaTrack()
  {
   if (size()>0)
    {
     int i_len=m_data_tracks.size();
     int n=0;
     for (int i=0;i<i_len;i++)
      {
       pMediaTrack i_track=m_data_tracks.get(i);
       if (i_track instanceof pSubTitlesMediaTrack) n++;
      }
     return n;
    }
   return 0;
  }

 /**@{private}*/

 /**
  * Tracks as Array
  */
 private pArrayListUtil.pArrayList<pMediaTrack> m_data_tracks;

 /**
  * Tracks as Map
  */
 private HashMap<String, pMediaTrack> m_data_index;

 /**
  * Checks if list contains track
  */
 @Override
 public boolean contains(pMediaTrack p_track)
  {
   // Membership is decided by the list's contains(), not by id.
   return (m_data_tracks!=null) ? m_data_tracks.contains(p_track) : false;
  }

 /**@}*/

}
