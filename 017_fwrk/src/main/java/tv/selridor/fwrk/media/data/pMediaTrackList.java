/*
 * Keeps media tracks in insertion order and indexes them by their id property. The string
 * constructor splits its input on '|' and passes each piece to pMediaTrack.create through
 * initTrack, which gives an id to tracks lacking one before put stores them. toShortString writes
 * the tracks back in the same '|'-joined form. The default constructor leaves both structures null
 * until the first put, so every reader checks for null first, and type and language queries scan
 * the list in order and return the first match.
 */
package tv.selridor.fwrk.media.data;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pSmallHashMap;

public class pMediaTrackList implements pListUtil.pListIterator<pMediaTrack>
{
		/**
		 * Id to track; its size equals the list length, since put adds to the list only for an id
		 * not yet indexed.
		 */
		private pSmallHashMap<String, pMediaTrack>				m_data_index;
		/**
		 * Tracks in insertion order, read by position and by every scan.
		 */
		private pArrayListUtil.pArrayList<pMediaTrack>	m_data_tracks;

		public pMediaTrackList()
			{
				super();
			}

		/**
		 * <p>
		 * Description: Constructeur à partir d'un format texte court.
		 * </p>
		 */
		public pMediaTrackList(String p_tracks)
			{
				super();

				// Compter les cellules pour dimensioner les structures à la bonne taille
				int i_len = pStringTrimTokenizer.countTokens(p_tracks, '|');

				this.m_data_index = new pSmallHashMap<String, pMediaTrack>(i_len);
				this.m_data_tracks = new pArrayListUtil.pDefaultArrayList<pMediaTrack>(i_len);

				// A single piece is parsed over the whole string trimmed at both ends instead of
				// through the tokenizer; zero or several pieces go through the loop.
				if (i_len != 1)
					{
						int[] i_data = pStringTrimTokenizer.nextSubstringData();

						for (; pStringTrimTokenizer.nextSubstring(p_tracks, '|', i_data); )
							this.initTrack(p_tracks, i_data[1], i_data[2]);
					}
				else
					this.initTrack(p_tracks, pStringUtil.trimStart(p_tracks), pStringUtil.trimEnd(p_tracks));
			}

		private void initTrack(String p_tracks, int p_start, int p_end)
			{
				String i_id;
				// create returns null for an unknown type or a malformed entry, and such a piece
				// is skipped here.
				final pMediaTrack i_track = pMediaTrack.create(p_tracks, p_start, p_end);

				if (i_track != null)
					{
						i_id = i_track.getString("id");

						// Sans identifiant, la piste prend son rang dans la liste, ou le numéro
						// libre suivant si ce rang est déjà pris
						if (!pString.isValid(i_id))
							{
								// For example, with ids 1 and 3 stored, size is 2, so 3 is tried
								// first, found taken, and 4 is used.
								int i_n = this.size();

								do
									i_id = pString.toString(++i_n);
								while (this.getTrackByID(i_id) != null);

								i_track.put("id", i_id);
							}

						this.put(i_id, i_track);
					}
			}

		@Override
		public pMediaTrack get(int n)
			{
				// Null before any track is stored.
				return (this.m_data_tracks != null) ? this.m_data_tracks.get(n) : null;
			}

		public pMediaTrack getTrackByID(String p_id)
			{
				return (this.m_data_index != null) ? this.m_data_index.get(p_id) : null;
			}

		public void put(String p_id, pMediaTrack p_track)
			{
				// Invalid ids and null tracks are ignored without any message.
				if (!pString.isValid(p_id))
					return;

				if (p_track == null)
					return;

				if (this.m_data_index == null)
					this.m_data_index = new pSmallHashMap<String, pMediaTrack>();

				if (this.m_data_tracks == null)
					this.m_data_tracks = new pArrayListUtil.pOptimizedArrayList<pMediaTrack>();

				// On a repeated id the list keeps the earlier track in its slot while the index is
				// pointed at the new one.
				if (!this.m_data_index.containsKey(p_id))
					this.m_data_tracks.add(p_track);

				this.m_data_index.put(p_id, p_track);
			}

		public pVideoMediaTrack getFirstVideoTrack()
			{
				// Earliest video track in insertion order, or null when there is none or nothing
				// was stored.
				if (this.m_data_tracks != null)
					{
						final int i_len = this.m_data_tracks.size();
						pMediaTrack i_track;

						for (int i = 0; i < i_len; i++)
							{
								i_track = this.m_data_tracks.get(i);

								if (i_track instanceof pVideoMediaTrack)
									return (pVideoMediaTrack)i_track;
							}

						return null;
					}
				else
					return null;
			}

		public pAudioMediaTrack getFirstAudioTrack()
			{
				// Same scan as getFirstVideoTrack, matching audio tracks.
				if (this.m_data_tracks != null)
					{
						final int i_len = this.m_data_tracks.size();
						pMediaTrack i_track;

						for (int i = 0; i < i_len; i++)
							{
								i_track = this.m_data_tracks.get(i);

								if (i_track instanceof pAudioMediaTrack)
									return (pAudioMediaTrack)i_track;
							}

						return null;
					}
				else
					return null;
			}

		public pSubTitlesMediaTrack getFirstSubTitlesTrack()
			{
				// Same scan as getFirstVideoTrack, matching subtitle tracks.
				if (this.m_data_tracks != null)
					{
						final int i_len = this.m_data_tracks.size();
						pMediaTrack i_track;

						for (int i = 0; i < i_len; i++)
							{
								i_track = this.m_data_tracks.get(i);

								if (i_track instanceof pSubTitlesMediaTrack)
									return (pSubTitlesMediaTrack)i_track;
							}

						return null;
					}
				else
					return null;
			}

		public pVideoMediaTrack getVideoTrackByLang(String p_lang)
			{
				if (this.m_data_tracks != null)
					{
						final int i_len = this.m_data_tracks.size();
						pMediaTrack i_track;

						for (int i = 0; i < i_len; i++)
							{
								i_track = this.m_data_tracks.get(i);

								// The language is compared with fastEquals against metadata.lang;
								// the earliest match in list order wins.
								if ((i_track instanceof pVideoMediaTrack) && pString.fastEquals(p_lang, i_track.getString("metadata.lang")))
									return (pVideoMediaTrack)i_track;
							}

						return null;
					}
				else
					return null;
			}

		public pAudioMediaTrack getAudioTrackByLang(String p_lang)
			{
				if (this.m_data_tracks != null)
					{
						final int i_len = this.m_data_tracks.size();
						pMediaTrack i_track;

						for (int i = 0; i < i_len; i++)
							{
								i_track = this.m_data_tracks.get(i);

								if ((i_track instanceof pAudioMediaTrack) && pString.fastEquals(p_lang, i_track.getString("metadata.lang")))
									return (pAudioMediaTrack)i_track;
							}

						return null;
					}
				else
					return null;
			}

		public pSubTitlesMediaTrack getSubTitlesTrackByLang(String p_lang)
			{
				if (this.m_data_tracks != null)
					{
						final int i_len = this.m_data_tracks.size();
						pMediaTrack i_track;

						for (int i = 0; i < i_len; i++)
							{
								i_track = this.m_data_tracks.get(i);

								if ((i_track instanceof pSubTitlesMediaTrack) && pString.fastEquals(p_lang, i_track.getString("metadata.lang")))
									return (pSubTitlesMediaTrack)i_track;
							}

						return null;
					}
				else
					return null;
			}

		@Override
		public int size()
			{
				// Counts indexed ids, which equals the number of tracks in the list.
				return (this.m_data_index != null) ? this.m_data_index.size() : 0;
			}

		public String toShortString()
			{
				// Returns null, not an empty string, for an empty list; a size above zero means
				// the list exists.
				if (this.size() > 0)
					{
						final int i_len = this.m_data_tracks.size();
						// Initial capacity allows about 16 characters per track.
						final pBaseStringBuilder i_result = new pBaseStringBuilder(i_len * 16);
						pMediaTrack i_track;

						for (int i = 0; i < i_len; i++)
							{
								i_track = this.m_data_tracks.get(i);

								// '|' goes between tracks, matching the separator the string
								// constructor splits on.
								if (i_result.length() > 0)
									i_result.append('|');

								i_track.appendShortString(i_result);
							}

						return i_result.toString();
					}
				else
					return null;
			}

		public int countAudioMediaTrack()
			{
				// Counts by subclass in one pass, giving 0 for an empty or never-filled list.
				if (this.size() > 0)
					{
						final int i_len = this.m_data_tracks.size();
						int n = 0;
						pMediaTrack i_track;

						for (int i = 0; i < i_len; i++)
							{
								i_track = this.m_data_tracks.get(i);

								if (i_track instanceof pAudioMediaTrack)
									n++;
							}

						return n;
					}
				else
					return 0;
			}

		public int countVideoMediaTrack()
			{
				if (this.size() > 0)
					{
						final int i_len = this.m_data_tracks.size();
						int n = 0;
						pMediaTrack i_track;

						for (int i = 0; i < i_len; i++)
							{
								i_track = this.m_data_tracks.get(i);

								if (i_track instanceof pVideoMediaTrack)
									n++;
							}

						return n;
					}
				else
					return 0;
			}

		public int countSubTitlesMediaTrack()
			{
				if (this.size() > 0)
					{
						final int i_len = this.m_data_tracks.size();
						int n = 0;
						pMediaTrack i_track;

						for (int i = 0; i < i_len; i++)
							{
								i_track = this.m_data_tracks.get(i);

								if (i_track instanceof pSubTitlesMediaTrack)
									n++;
							}

						return n;
					}
				else
					return 0;
			}

		@Override
		public boolean contains(pMediaTrack p_track)
			{
				// Searches the ordered list rather than the id index.
				return (this.m_data_tracks != null) ? this.m_data_tracks.contains(p_track) : false;
			}
	}
