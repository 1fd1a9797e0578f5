/*
 * Holds one media track's metadata and converts it between a compact text form, a JSON object and
 * typed values. A static table, filled once at class load, ties each long property name to a short
 * code and a value class. The short text writer and the parser translate through this table in
 * opposite directions, and the JSON writer uses the class to choose number, boolean or string
 * output. create reads the type entry first to pick the audio, video or subtitle subclass, then
 * stores each recognised entry on it; properties absent from the table are left out of both
 * outputs.
 */
package tv.selridor.fwrk.media.data;

import java.util.HashMap;

import tv.selridor.fwrk.media.data.util.pMetadataUtil;
import tv.selridor.fwrk.media.impl.pMetadataImpl;
import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHashMapUtil;

public class pMediaTrack extends pMetadataImpl
{
		public static final String									TRACE_PREFIX					= "MediaTrack";

		/**
		 * Two-way map from long property name to short code: getTrackShort reads it forward and
		 * getTrackLong backward, so each short code must stay unique.
		 */
		private static pHashMapUtil.pConcurrentBidiMap<String, String>	MAP_MNAME_TRACKSHORT	= new pHashMapUtil.pConcurrentBidiMap<String, String>();
		/**
		 * Value class for each long name, written only by the static block below and read
		 * afterwards by append.
		 */
		private static HashMap<String, Class<?>>					MAP_MNAME_TRACKCLASS	= new HashMap<String, Class<?>>();

		/**
		 * JSON member names for the renamed properties; any other name keeps its long form, with
		 * dots turned into underscores when written.
		 */
		public static final HashMap<String, String>				JSON_NAMES;

		static
			{
				// Flat triples of long name, short code and value class; the length must stay a
				// multiple of three for the loop below.
				Object[] m_values =	{
														"id", "id", String.class,
														"type", "type", String.class,
														"name", "name", String.class,
														"filename", "filename", String.class,
														"metadata.track.default", "def", Boolean.class,
														"metadata.track.forced", "for", Boolean.class,
														"metadata.bitrate", "br", String.class,
														"metadata.channels", "ch", Integer.class,
														"metadata.format", "f", String.class,
														"metadata.lang", "lang", String.class,
														"metadata.sampleRate", "sr", String.class
													};

				for (int i = 0; i < m_values.length; i += 3)
					{
						pMediaTrack.MAP_MNAME_TRACKSHORT.put((String)m_values[i], (String)m_values[i + 1]);
						pMediaTrack.MAP_MNAME_TRACKCLASS.put((String)m_values[i], (Class<?>)m_values[i + 2]);
					}

				JSON_NAMES = new HashMap<String, String>();

				pMediaTrack.JSON_NAMES.put("metadata.bitrate", "bitrate");
				pMediaTrack.JSON_NAMES.put("metadata.channels", "channels");
				pMediaTrack.JSON_NAMES.put("metadata.format", "format");
				pMediaTrack.JSON_NAMES.put("metadata.lang", "lang");
				pMediaTrack.JSON_NAMES.put("metadata.sampleRate", "sampleRate");
			}

		/**
		 * <p>
		 * Title: getTrackShort
		 * </p>
		 * <p>
		 * Description: Retourner le nom court de la propriété 'name' représentant une piste.
		 * </p>
		 */
		public static String getTrackShort(String p_name)
			{
				// Returns null for a long name missing from the table, and appendShortString skips
				// such names.
				return pMediaTrack.MAP_MNAME_TRACKSHORT.get(p_name);
			}

		/**
		 * <p>
		 * Title: getTrackLong
		 * </p>
		 * <p>
		 * Description: Retourner le nom long de la propriété 'name' représentant une piste.
		 * </p>
		 */
		public static String getTrackLong(String p_name)
			{
				// Reverse lookup used by create: "def" gives "metadata.track.default", while "w"
				// gives null.
				return pMediaTrack.MAP_MNAME_TRACKSHORT.getKey(p_name);
			}

		/**
		 * <p>
		 * Title: getTrackClass
		 * </p>
		 * <p>
		 * Description: Retourner le type d'une propriété.
		 * </p>
		 */
		public static Class<?> getTrackClass(String p_name)
			{
				return pMediaTrack.MAP_MNAME_TRACKCLASS.get(p_name);
			}

		/**
		 * <p>
		 * Title: appendShortString
		 * </p>
		 * <p>
		 * Description: Ajouter le contenu d'une piste dans un fragment de chaîne au format court.
		 * </p>
		 */
		public void appendShortString(pAppendable i_result)
			{
				String i_value, i_vname;

				// Each supported key with a valid value and a short code becomes one code:value
				// entry; for example, keys id, type and metadata.lang holding 1, a and fre, in
				// that order, give id:1,type:a,lang:fre.
				for (String i_name : this.getSupportedKeys())
					{
						i_value = this.getString(i_name);

						if (!pString.isValid(i_value))
							continue;

						i_vname = pMediaTrack.getTrackShort(i_name);

						if (!pString.isValid(i_vname))
							continue;

						// The comma test looks at the whole appendable, so text it already held
						// before this call also puts a comma ahead of the first entry.
						if (i_result.length() > 0)
							i_result.append(',');

						i_result.append(i_vname);
						i_result.append(':');

						// The value is written through escape with ',' as the separator, since
						// create splits a track on commas.
						pStringTokenizer.escape(i_result, i_value, ',');
					}
			}

		public String toShortString()
			{
				pBaseStringBuilder i_result = new pBaseStringBuilder();

				this.appendShortString(i_result);

				return i_result.toString();
			}

		/**
		 * <p>
		 * Title: append
		 * </p>
		 * <p>
		 * Description: Ajouter le contenu d'une piste à une structure JSON.
		 * </p>
		 */
		public void append(pJSONObjectBuilder i_result)
			{
				String i_value;
				Class<?> i_class;

				for (String i_name : this.getSupportedKeys())
					{
						i_value = this.getString(i_name);

						if (!pString.isValid(i_value))
							continue;

						// Names with no class in the table are left out of the JSON.
						i_class = pMediaTrack.getTrackClass(i_name);

						if (i_class == null)
							continue;

						// For example, metadata.sampleRate becomes sampleRate, while
						// metadata.track.forced keeps its name and is written as
						// metadata_track_forced.
						i_name = pMediaTrack.JSON_NAMES.getOrDefault(i_name, i_name);

						// Channel counts may arrive as words: "Stereo" and "Joint Stereo" give 2,
						// "Mono" gives 1, and any value ending in "dual" gives 2. Other text is
						// parsed as a number, and a NumberFormatException falls back to 2 with a
						// warning.
						if (i_class.equals(Integer.class))
							{
								if (pString.equalsIgnoreCase(i_value, "Stereo"))
									i_result.addMember(i_name.replace('.', '_'), 2);
								else if (pString.equalsIgnoreCase(i_value, "Joint Stereo"))
									i_result.addMember(i_name.replace('.', '_'), 2);
								else if (pString.equalsIgnoreCase(i_value, "Mono"))
									i_result.addMember(i_name.replace('.', '_'), 1);
								else if (pString.endsWithIgnoreCase(i_value, "dual"))
									i_result.addMember(i_name.replace('.', '_'), 2);
								else
									try
										{
											// A value such as "6" is written as 6, while "5.1"
											// makes parseInt throw and ends in the catch below.
											i_result.addMember(i_name.replace('.', '_'), Integer.parseInt(i_value));
										}
									catch (NumberFormatException ex)
										{
											if (pStaticTraceImpl.isWarningEnabled())
												pStaticTraceImpl.warn(pMediaTrack.TRACE_PREFIX, "Failed to parse channels: ", i_value);

											i_result.addMember(i_name.replace('.', '_'), 2);
										}
							}
						else if (i_class.equals(Boolean.class))
							i_result.addMember(i_name.replace('.', '_'), pBooleanUtil.convert(i_value));
						else
							i_result.addMember(i_name.replace('.', '_'), i_value);
					}
			}

		/**
		 * <p>
		 * Title: create
		 * </p>
		 * <p>
		 * Description: Créer une nouvelle piste multimédia.
		 * </p>
		 */
		public static pMediaTrack create(String p_track, int p_start, int p_end)
			{
				// Stays null when no type entry matches, in which case the method returns null.
				pMediaTrack i_track = null;
				int i_pos;
				String i_name;

				// Tokenizer cursor, reset by nextSubstringData before each pass; slots 1 and 2
				// bound the current trimmed entry inside p_track.
				int[] i_data;

				// Pré-initialiser le type de la piste
				for (i_data = pStringTrimTokenizer.nextSubstringData(p_start, p_end); pStringTrimTokenizer.nextSubstring(p_track, p_start, p_end, ',', i_data); )
					if (pString.equals(p_track, i_data[1], i_data[2], "type:a"))
						i_track = new pAudioMediaTrack(null);
					else if (pString.equals(p_track, i_data[1], i_data[2], "type:v"))
						i_track = new pVideoMediaTrack(null);
					else if (pString.equals(p_track, i_data[1], i_data[2], "type:s"))
						i_track = new pSubTitlesMediaTrack(null);

				// The first pass scans every entry without stopping, so with several type entries
				// the last one picks the subclass; this second pass walks the same range again
				// from its start.
				if (i_track != null)
					// traiter les attributs
					for (i_data = pStringTrimTokenizer.nextSubstringData(p_start, p_end); pStringTrimTokenizer.nextSubstring(p_track, p_start, p_end, ',', i_data); )
						{
							// Absolute index of the first ':' in the entry; a position below 1
							// rejects the whole track, discarding the subclass already chosen.
							i_pos = pCharSequenceUtil.indexOf(p_track, i_data[1], i_data[2], ':');

							if (i_pos < 1)
								{
									if (pStaticTraceImpl.isErrorEnabled())
										pStaticTraceImpl.error(pMediaTrack.TRACE_PREFIX, "Failed to parse track info (", p_track.substring(i_data[1], i_data[2]), "): ", p_track);

									return null;
								}

							// Short codes unknown to the table, such as w and h, store nothing
							// here.
							i_name = pMediaTrack.getTrackLong(p_track.substring(i_data[1], i_pos));

							if (i_name != null)
								i_track.put(i_name, p_track.substring(i_pos + 1, i_data[2]));

							if (i_track instanceof pVideoMediaTrack)
								{
									// For example, "type:v,id:2,w:1920,h:1080" yields a video
									// track with id 2, type v, width 1920 and height 1080; a bad
									// number logs an error but keeps the track.
									if (pCharSequenceUtil.startsWith(p_track, i_data[1], i_data[2], "w:"))
										try
											{
												pMetadataUtil.setWidth(i_track, pIntegerUtil.parseInt(p_track, i_pos + 1, i_data[2], 10));
											}
										catch (NumberFormatException ex)
											{
												if (pStaticTraceImpl.isErrorEnabled())
													pStaticTraceImpl.error(pMediaTrack.TRACE_PREFIX, "Failed to parse width for track info: ", p_track);
											}

									if (pCharSequenceUtil.startsWith(p_track, i_data[1], i_data[2], "h:"))
										try
											{
												pMetadataUtil.setHeight(i_track, pIntegerUtil.parseInt(p_track, i_pos + 1, i_data[2], 10));
											}
										catch (NumberFormatException ex)
											{
												if (pStaticTraceImpl.isErrorEnabled())
													pStaticTraceImpl.error(pMediaTrack.TRACE_PREFIX, "Failed to parse height for track info: ", p_track);
											}
								}
						}

				return i_track;
			}

		/**
		 * <p>
		 * Title: getID
		 * </p>
		 * <p>
		 * Description: Retourner l'identifiant de la piste multimédia.
		 * </p>
		 */
		public static String getID(pMediaTrack p_track)
			{
				// Null-safe shortcut for the id property.
				return (p_track != null) ? p_track.getString("id") : null;
			}
	}
