/*
 * Writes metadata changes into MP4 files. update sends files accepted as MP4 audio to an in-memory
 * jaudiotagger Mp4Tag edit that is committed back to disk. Every other MP4 file is changed by
 * building a command line for an external tool run through pMP4Plugin, after a ".org" backup copy
 * is made. Both paths hold a pFileReadWriteLock write lock for the whole edit and release it in a
 * finally block. A lazily created singleton holds the type-to-key map used by the audio path, and
 * main offers a "-set" batch mode or otherwise prints every metadata value of the given files.
 */
package tv.selridor.fwrk.mp4;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.jaudiotagger.tag.mp4.Mp4FieldKey;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import org.jaudiotagger.tag.mp4.field.Mp4TagByteField;

import tv.selridor.fwrk.document.file.pMP4AudioFileDocumentType;
import tv.selridor.fwrk.document.file.pMP4FileDocumentType;
import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.plist.piTunesMetadataPlist;
import tv.selridor.ptools.io.pFileReadWriteLock;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.xml.pXmlUtil;

public class pMP4Update {
	public static final String TRACE_PREFIX = "MP4Update";
	
	/**
	 * Read only by the default branch of updateAudio, so a type missing from this map (other than
	 * ADVISORY) is ignored for audio files and does not mark the tag for saving. It is filled once
	 * in the constructor and never changed afterwards.
	 */
	private HashMap<pMediaUtil.METADATA_TYPE, Mp4FieldKey> m_map = new HashMap();
	private static pMP4Update DEFAULT; 
	/**
	 * Used for RELEASE_DATE: a date-only value of the form dddd-dd-dd first gets "T00:00:00"
	 * appended, then matches the date-time pattern and gets "Z", so both accepted forms end in the
	 * same full UTC form.
	 */
	private static Pattern PATTERN_RELEASE_DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
	private static Pattern PATTERN_RELEASE_DATETIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}");
	
	// Metadata names stored in the iTunMOVI plist atom
	private static final String[] ITUNES_MOVIES_MNAMES = { 
		"metadata.actors",
		"metadata.directors",
		"metadata.studios",
	};
	
	/**
	 * Private, so instances come only from getDefaultInstance; eleven types are mapped, and genre,
	 * track, disc and the TV fields have no entry here.
	 */
	private pMP4Update() {
		this.m_map.put(pMediaUtil.METADATA_TYPE.ALBUM, Mp4FieldKey.ALBUM);
		this.m_map.put(pMediaUtil.METADATA_TYPE.ALBUM_SORT, Mp4FieldKey.ALBUM_SORT);
		this.m_map.put(pMediaUtil.METADATA_TYPE.ALBUMARTIST, Mp4FieldKey.ALBUM_ARTIST);
		this.m_map.put(pMediaUtil.METADATA_TYPE.ALBUMARTIST_SORT, Mp4FieldKey.ALBUM_ARTIST_SORT);
		this.m_map.put(pMediaUtil.METADATA_TYPE.ARTIST, Mp4FieldKey.ARTIST);
		this.m_map.put(pMediaUtil.METADATA_TYPE.ARTIST_SORT, Mp4FieldKey.ARTIST_SORT);
		this.m_map.put(pMediaUtil.METADATA_TYPE.COMMENTS, Mp4FieldKey.COMMENT);
		this.m_map.put(pMediaUtil.METADATA_TYPE.COPYRIGHT, Mp4FieldKey.COPYRIGHT);
		this.m_map.put(pMediaUtil.METADATA_TYPE.DESCRIPTION, Mp4FieldKey.DESCRIPTION);
		this.m_map.put(pMediaUtil.METADATA_TYPE.TITLE, Mp4FieldKey.TITLE);
		this.m_map.put(pMediaUtil.METADATA_TYPE.TITLE_SORT, Mp4FieldKey.TITLE_SORT);
	}
	
	/**
	 * Returns false without touching the file when it is missing, unreadable or not accepted as
	 * MP4; otherwise the result and any exception come from updateVideo or updateAudio, which
	 * repeat the same checks.
	 */
	public boolean update(File p_file, Map<String, Object> p_values) throws Throwable {
		if(!p_file.exists()) return false;
		if(!p_file.canRead()) return false;
		if(!(pMP4FileDocumentType.getDefaultInstance().accept(p_file))) return false;
		if(!(pMP4AudioFileDocumentType.getDefaultInstance().accept(p_file))) return this.updateVideo(p_file, p_values);

		return this.updateAudio(p_file, p_values);
	}

	private boolean updateAudio(File p_file, Map<String, Object> p_values) throws Throwable {
		if(!p_file.exists()) return false;
		if(!p_file.canRead()) return false;
		if(!(pMP4FileDocumentType.getDefaultInstance().accept(p_file))) return false;

		// Read once so the same debug decision holds for every message in this call.
		boolean i_debug = pStaticTraceImpl.isDebugEnabled();
		
		if(i_debug) pStaticTraceImpl.debug(TRACE_PREFIX,"Writing MP4 audio file: ",p_file.getAbsolutePath(),": changing MP4 data...");

		// Taken before the file is read and released by the outer finally, so the early false
		// returns also unlock.
		pFileReadWriteLock.pWriteLock i_file_lock = pFileReadWriteLock.getWriteLock(p_file);

		try {
			AudioFile f = null;
			
			try {
				f = AudioFileIO.read(p_file);
				Mp4Tag i_tag = (Mp4Tag)f.getTag();
			
				// A file without a tag gets a default one created; only if that also yields no
				// Mp4Tag is the update abandoned.
				if(i_tag == null) {
					f.getTagOrCreateAndSetDefault();
					i_tag = (Mp4Tag)f.getTag();
					
					if(i_tag == null) {
						if(i_debug) pStaticTraceImpl.debug(TRACE_PREFIX,"Writing MP4 audio file: ",p_file.getAbsolutePath(),": changing MP4 data... Aborted. No MP4 tag.");
						return false;
					}
				}
				
				// Set by any change; if it stays false nothing is committed and the method returns
				// false even though no error occurred.
				boolean i_save = false;
				
				for(String i_pname : p_values.keySet()) {
					pMediaUtil.METADATA_TYPE i_type = pMediaUtil.METADATA_TYPE.getType(i_pname);
					
					if(i_type == null) continue;
					
					// A missing or null value stays null here, which the update helper treats as a
					// request to delete the field.
					String i_value = Objects.toString(p_values.get(i_pname), null);
					
					if(i_debug) pStaticTraceImpl.debug(TRACE_PREFIX,"Writing MP4 audio file: ",p_file.getAbsolutePath(),": changing MP4 data... Setting: ",i_type.getID(),": ",i_value);
					
					switch(i_type) {
						case ADVISORY:
							// The rating is always removed first, so "clean" stores byte "2",
							// "explicit" stores "4", and any other or blank value leaves no
							// rating; the tag is saved in all three cases.
							i_tag.deleteField(Mp4FieldKey.RATING);
							
							if(pString.isValid(i_value)) {
								i_value = i_value.trim();
								
								if(i_value.equalsIgnoreCase("clean")) {
									i_tag.addField(new Mp4TagByteField(Mp4FieldKey.RATING,"2"));
								}
								else if(i_value.equalsIgnoreCase("explicit")) {
									i_tag.addField(new Mp4TagByteField(Mp4FieldKey.RATING,"4"));
								}
							}

							i_save = true;
							
							break;
						default:
							Mp4FieldKey i_field = this.m_map.get(i_type);
							
							// Unmapped types leave i_save untouched, so a map holding only such
							// types writes nothing.
							if(i_field == null) break;
							
							update(i_tag, i_field, i_value);
							
							i_save = true;
							
							break;
					}
				}
				
				// Identity test against the pObject.NULL marker means "remove the artwork"; any
				// other value is converted to a File, and a null conversion leaves the artwork
				// unchanged.
				if(p_values.get("metadata.artwork") == pObject.NULL) {
					i_tag.deleteArtworkField();
					
					i_save = true;
				}
				else {
					File i_cover = pFileUtil.convert(p_values.get("metadata.artwork"),null);

					if(i_cover != null) {
						i_tag.addField(ArtworkFactory.createArtworkFromFile(i_cover));

						i_save = true;
					}
				}
				
				if(i_save) {
					// Retry the commit a few times in case the file is temporarily not writable
					for(int i = 0;i < 4;i++) {
						try {
							// Waits 100 ms before the second, third and fourth attempts, so at
							// most about 300 ms is spent waiting; other exception types leave the
							// loop at once.
							if(i > 0) Thread.sleep(100);
							if(i_debug) pStaticTraceImpl.debug(TRACE_PREFIX,"Saving MP4 audio file: ",p_file.getAbsolutePath(),"...");
							
							f.commit();
							
							if(i_debug) pStaticTraceImpl.debug(TRACE_PREFIX,"Saving MP4 audio file: ",p_file.getAbsolutePath(),"... Done.");
							
							break;
						}
						catch(CannotWriteException ex) {
							// Only the CannotWriteException of the fourth attempt is rethrown;
							// earlier ones are swallowed and retried.
							if(i + 1 >= 4) throw ex;
						}
					}
				}
				else {
					return false;
				}
			}
			catch(Throwable ex) {
				// Logs and rethrows unchanged, so callers still see the original failure after the
				// lock is released.
				if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX,"Failed to write tag from MP4 audio file: ",p_file.getAbsolutePath(),ex);
				
				throw ex;
			}
			finally {
				f = null;
			}

			if(i_debug) pStaticTraceImpl.debug(TRACE_PREFIX,"Writing MP4 audio file: ",p_file.getAbsolutePath(),": changing MP4 data... Done.");
		}
		finally {
			i_file_lock.unlock();
		}
		
		return true;
	}

	/**
	 * A null or blank value deletes the key; otherwise the trimmed text replaces any existing
	 * field of that key, e.g. "  Title " is stored as "Title".
	 */
	private static void update(Mp4Tag i_tag, Mp4FieldKey p_key, String i_value) throws KeyNotFoundException, FieldDataInvalidException {
		if(pString.isValid(i_value)) {
			i_value = i_value.trim();
			
			i_tag.setField(i_tag.createField(p_key, i_value));
		}
		else {
			i_tag.deleteField(p_key);
		}
	}
	
	/**
	 * Changes video MP4 files only through tool arguments: it compares each requested value with
	 * the current one and emits options only for real changes.
	 */
	private boolean updateVideo(File p_file, Map<String, Object> p_values) throws Throwable {
		if(!p_file.exists()) return false;
		if(!p_file.canRead()) return false;
		if(!(pMP4FileDocumentType.getDefaultInstance().accept(p_file))) return false;

		if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Writing MP4 video file: ",p_file.getAbsolutePath(),": changing MP4 data...");

		pFileReadWriteLock.pWriteLock i_file_lock = pFileReadWriteLock.getWriteLock(p_file);

		try {
			// Snapshot of current values keyed by type id, read through the "file.<id>" string
			// providers; blank values are left out, so an absent key means no stored value.
			HashMap<String, Object> i_current = new HashMap(Math.min(p_values.size(), pMediaUtil.METADATA_TYPE.values().length));
			
			for(pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values()) {
				String i_key = i_type.getID();
				String i_value_old = pStringProviders.getDefaultInstance("file." + i_key,false).toString(p_file);
				
				if(pString.isValid(i_value_old)) i_current.put(i_key, i_value_old);
			}

			try {
				boolean i_done = false;
				String i_xml = null;
				piTunesMetadataPlist i_plist = null;
				// The file path is always the first argument, so a size above one means at least
				// one option was added.
				ArrayList<String> i_args = new ArrayList(p_values.size() * 2);
				
				i_args.add(p_file.getAbsolutePath());
				
				for(String i_pname : p_values.keySet()) {
					pMediaUtil.METADATA_TYPE i_type = pMediaUtil.METADATA_TYPE.getType(i_pname);
					
					if(i_type == null) continue;
					
					// Unlike the audio path, a null value becomes an empty string, so clearing a
					// field is passed to the tool as an empty argument.
					String i_value = Objects.toString(p_values.get(i_pname), "");
					String i_value_old = Objects.toString(i_current.get(i_pname), null);
					
					// Skips values equal to the stored ones, and then pairs where both are blank,
					// e.g. stored nothing and requested "" produces no option.
					if(pString.equals(i_value_old,i_value)) continue;
					
					if(!pString.isValid(i_value) && !pString.isValid(i_value_old)) continue;
					
					switch(i_type) {
						case ADVISORY:
							// A blank advisory only reaches here when a value was stored, giving
							// "--advisory=" with nothing after it.
							i_args.add("--advisory=" + i_value.toLowerCase());
							
							break;
						case ALBUM:
							i_args.add("-b");
							i_args.add(i_value);
							
							break;
						case ALBUMARTIST:
							i_args.add("-A");
							i_args.add(i_value);
							
							break;
						case ARTIST:
							i_args.add("-a");
							i_args.add(i_value);
							
							break;
						case COMMENTS:
							i_args.add("-c");
							i_args.add(i_value);
							
							break;
							
						case DESCRIPTION:
							i_args.add("-p");
							i_args.add(i_value);
							
							break;
						case DESCRIPTION_LONG:
							i_args.add("--longdesc");
							i_args.add(i_value);
							
							break;
							
						case DISC:
							i_args.add("-d");
							i_args.add(i_value);
							
							break;
						case GENRE:
							i_args.add("-g");
							i_args.add(i_value);
							
							break;
						case RELEASE_DATE:
							i_args.add("-y");

							if(PATTERN_RELEASE_DATE.matcher(i_value).matches()) i_value += "T00:00:00Z";
							if(PATTERN_RELEASE_DATETIME.matcher(i_value).matches()) i_value += "Z";
							
							i_args.add(i_value);
							
							break;
						case SEASON:
							i_args.add("-U");
							// The season text is passed through pTVShows_Season.getSeasonNumber
							// rather than used as given.
							i_args.add(pTVShows_Season.getSeasonNumber(i_value));
							
							break;
						case TITLE:
							i_args.add("--title");
							i_args.add(i_value);
							
							break;
						case TRACK:
							i_args.add("-k");
							i_args.add(i_value);
							
							break;
						case TV_CONTENT_RATING:
							i_args.add("--rDNSatom");
							// Each double quote gets a backslash before it, so a"b is passed as
							// a\"b; the value is written as a reverse-DNS atom named iTunEXTC.
							i_args.add(i_value.replaceAll("\\\"","\\\\\\\""));
							i_args.add("name=iTunEXTC");
							i_args.add("domain=com.apple.iTunes");
							
							break;
						case TVSHOW:
							i_args.add("-H");
							i_args.add(i_value);
							
							break;
						case TVEPISODE:
							i_args.add("-N");
							i_args.add(i_value);
							
							break;
						case TVEPISODE_ID:
							i_args.add("-I");
							i_args.add(i_value);
							
							break;
						case TYPE:
							i_args.add("-S");
							i_args.add(i_value);
							
							break;
						case YEAR:
							// YEAR writes -y only when the request has no "metadata.release.date"
							// key at all; if that key is present, the year is dropped even when
							// the release date itself was unchanged and so emitted nothing.
							if(p_values.get("metadata.release.date") == null) {
								i_args.add("-y");
								i_args.add(i_value);
							}
							
							break;
						
						case STUDIOS:
						case ACTORS:
						case DIRECTORS:
							// The plist is built at most once per call: from the file's current
							// iTunMOVI XML when there is one, otherwise seeded from the snapshot's
							// actors, directors and studios, so fields not in the request keep
							// their stored values.
							if(i_plist == null) {
								if(i_xml == null) i_xml = pStringProviders.getDefaultInstance("metadata.iTunMOVI",false).toString(p_file);
								
								if(i_xml == null) {
									i_plist = new piTunesMetadataPlist();
									
									for(String i_id : ITUNES_MOVIES_MNAMES) {
										i_value_old = Objects.toString(i_current.get(i_id), null);
										
										if(pString.isValid(i_value_old)) i_plist.getMetadata().put(i_id, i_value_old);
									}
								}
								else {
									i_plist = new piTunesMetadataPlist(pXmlUtil.readString(i_xml));
								}
							}
							
							// The changed type then overwrites its own entry in that plist.
							i_plist.getMetadata().put(i_type.getID(), i_value);
							
							break;
					}
				}
				
				// All actor, director and studio changes go out as a single iTunMOVI atom holding
				// the whole plist, quotes escaped as for iTunEXTC.
				if(i_plist != null) {
					i_args.add("--rDNSatom");
					i_args.add(i_plist.toString().replaceAll("\\\"","\\\\\\\""));
					i_args.add("name=iTunMOVI");
					i_args.add("domain=com.apple.iTunes");
				}
				
				// The NULL marker removes all artwork; a .jpg, .jpeg or .png file (compared
				// case-insensitively, with the dot) replaces all artwork; any other extension is
				// only logged as a warning.
				if(p_values.get("metadata.artwork") == pObject.NULL) {
					i_args.add("--artwork");
					i_args.add("REMOVE_ALL");

				}
				else {
					File i_cover_file = pFileUtil.convert(p_values.get("metadata.artwork"),null);
					
					if(i_cover_file != null) {
						String i_ext = pFilenameUtil.getExtension(i_cover_file.getName());
						
						if(i_ext.equalsIgnoreCase(".jpg") || i_ext.equalsIgnoreCase(".jpeg") || i_ext.equalsIgnoreCase(".png")) {
							i_args.add("--artwork");
							i_args.add("REMOVE_ALL");
							i_args.add("--artwork");
							i_args.add(i_cover_file.getAbsolutePath());
						}
						else {
							if(pStaticTraceImpl.isWarningEnabled()) pStaticTraceImpl.warn(TRACE_PREFIX,"Cover not saved into MP4 file: ",i_cover_file.getAbsolutePath());
						}
					}
				}
				
				// The first argument is the file itself; anything more means there is something to write
				if(i_args.size() > 1) {
					// The backup "<name>.org" sits next to the file and is written before the tool
					// runs, so a failed run leaves a copy of the previous state.
					if(!i_done) {
						if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info(TRACE_PREFIX,"Saving backup of MP4 file: ",p_file.getAbsolutePath(),"...");
						pUnix.copyFile(p_file, new File(p_file.getParentFile(),p_file.getName() + ".org"));
						i_done = true;
						if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info(TRACE_PREFIX,"Saving backup of MP4 file: ",p_file.getAbsolutePath(),"... Done.");
					}
	
					this.exec(p_file,i_args);
				}

				// Returns true even when no option was built, unlike the audio path, which returns
				// false when nothing changed.
				return true;
			}
			catch(Throwable ex) {
				if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX,"Failed to write tag from MP4 video file: ",p_file.getAbsolutePath(),ex);
				
				throw ex;
			}
		}
		finally {
			i_file_lock.unlock();
		}
	}

	
	/**
	 * Runs the tool with the built arguments; a non-zero return code logs the tool's output lines
	 * and throws, so the temp-file cleanup runs only after success.
	 */
	private void exec(File p_file, List<String> p_args) throws Throwable {
		if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Writing MP4 video file: ",p_file.getAbsolutePath(),": changing MP4 data...");

		pExternalProcessResult i_minfo = pMP4Plugin.getDefaultInstance().exec(p_args.toArray(pString.STRINGS_EMPTY_ARRAY));
		
		if(i_minfo.getReturnCode() != 0) {
			if(pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error(TRACE_PREFIX,"Writing MP4 video file: ",p_file.getAbsolutePath(),": changing MP4 data... Failed: ",i_minfo.toString());
					
				if(i_minfo.m_outputLines != null) for(String i_eline : i_minfo.m_outputLines) {
					pStaticTraceImpl.error(TRACE_PREFIX," ",i_eline);
				}
			}

			throw new Exception("Failure: " + i_minfo);
		}
		
		this.removeTempFiles(p_file);
		
		if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Writing MP4 video file: ",p_file.getAbsolutePath(),": changing MP4 data... Done.");
	}
	
	/**
	 * Runs the tool with artwork options only: with a cover it removes all artwork and adds that
	 * file, with null it only removes all artwork; failures are handled as in exec.
	 */
	private void execArtwork(File p_file, File p_cover) throws Throwable {
		if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Writing MP4 video file: ",p_file.getAbsolutePath(),": changing MP4 data... Artwork: ",(p_cover != null ? p_cover.getAbsolutePath() : "<remove>"));
		
		pExternalProcessResult i_minfo = null;
		
		if(p_cover != null) i_minfo = pMP4Plugin.getDefaultInstance().exec(new String[] { p_file.getAbsolutePath(), "--artwork", "REMOVE_ALL", "--artwork", p_cover.getAbsolutePath() });
		else                i_minfo = pMP4Plugin.getDefaultInstance().exec(new String[] { p_file.getAbsolutePath(), "--artwork", "REMOVE_ALL" });
		
		if(i_minfo.getReturnCode() != 0) {
			if(pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error(TRACE_PREFIX,"Writing MP4 video file: ",p_file.getAbsolutePath(),": changing MP4 data... Failed: ",i_minfo.toString());
					
				if(i_minfo.m_outputLines != null) for(String i_eline : i_minfo.m_outputLines) {
					pStaticTraceImpl.error(TRACE_PREFIX,i_eline);
				}
			}
		
			throw new Exception("Failure: " + i_minfo);
		}

		this.removeTempFiles(p_file);

		if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(TRACE_PREFIX,"Writing MP4 video file: ",p_file.getAbsolutePath(),": changing MP4 data... Done.");
	}

	// Moves a leftover "<name>-temp-...<ext>" file from the tool back over the original file
	private void removeTempFiles(File p_file) throws Throwable {
		File i_files[] = p_file.getAbsoluteFile().getParentFile().listFiles();

		if(i_files != null) {
			String i_ext = pFilenameUtil.getExtension(p_file.getName());
			String i_name = pFilenameUtil.removeExtension(p_file.getName());
			
			for(File i_sfile : i_files) {
				// With the base name "movie" and extension ".m4v", a file such as
				// "movie-temp-12345.m4v" qualifies; only the first match in the listing is moved,
				// then the method returns.
				if(!(pString.startsWithAnd(i_sfile.getName(), i_name, "-temp-") && i_sfile.getName().endsWith(i_ext))) continue;
				
				pFileUtil.move(i_sfile, p_file, true, false);
				return;
			}
		}
	}
	
	/**
	 * Depth first: every subfolder is handled before the MP4 files of this folder, which are
	 * picked with the MP4 document type used as a FileFilter; the result of each update is
	 * ignored.
	 */
	private void updateFolder(File i_file, HashMap<String, Object> i_map) throws Throwable {
		System.out.println("Updating folder " + i_file.getAbsolutePath());
		
		File i_files[] = i_file.listFiles();
		
		if(i_files != null) for(File i_mfile : i_files) {
			if(!i_mfile.isDirectory()) continue;
			
			this.updateFolder(i_mfile,i_map);
		}

		i_files = i_file.listFiles((java.io.FileFilter) pMP4FileDocumentType.getDefaultInstance());

		if(i_files != null) for(File i_mfile : i_files) {
			System.out.println("Updating file " + i_mfile.getAbsolutePath());
			
			this.update(i_mfile, i_map);
		}
	}

	/**
	 * Synchronized so concurrent first calls still create only one instance.
	 */
	public static synchronized pMP4Update getDefaultInstance() {
		if(DEFAULT == null) DEFAULT = new pMP4Update();
		
		return DEFAULT;
	}


	/**
	 * Prints p_args[0] first, so an empty argument array throws there and only prints the stack
	 * trace. With at least six arguments and "-set" third, for example "x y -set <type id> <value>
	 * a.mp4 dir", the value for that type is applied to each following file or folder. Any other
	 * arguments start the plugin and print every metadata type of each argument, including the
	 * first: string-valued types through string providers, the rest through object providers.
	 */
	public static void main(String[] p_args) {
		try {
			System.out.println("" + p_args[0]);
			
			if(p_args.length >= 6 && p_args[2].equals("-set")) {
				String i_type = p_args[3];
				
				if(pMediaUtil.METADATA_TYPE.getType(i_type) != null) {
					HashMap<String, Object> i_map = new HashMap();
					
					i_map.put(i_type, p_args[4]);

					for(int i = 5;i < p_args.length;i++) {
						File i_file = new File(p_args[i]);

						if(!i_file.exists()) {
							System.err.println("Cannot find file or folder " + i_file.getAbsolutePath());
						}
						else if(i_file.isDirectory()) {
							getDefaultInstance().updateFolder(i_file,i_map);
						}
						else {
							System.out.println("Updating file " + i_file.getAbsolutePath());
							
							getDefaultInstance().update(i_file, i_map);
						}
					}
				}
				else {
					System.err.println("Unknown metadata type: " + p_args[3]);
				}

				return;
			} 

			pMP4Plugin i_plugin = pMP4Plugin.getDefaultInstance();
			
			i_plugin.start();

			for(String i_arg : p_args) {
				File i_file = new File(i_arg);
				
				System.out.println("");
				System.out.println("" + i_file);
				
				for(pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values()) {
					String i_key = i_type.getID();
					
					if(i_type.getValueClass().equals(String.class)) {
						System.out.println(i_type.getTitle() + ": " + pStringProviders.getDefaultInstance(i_key, false).toString(i_file));
					}
					else {
						System.out.println(i_type.getTitle() + ": " + pObjectProviders.getDefaultInstance(i_key).toObject(i_file));
					}
				}
			}
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
	}
}
