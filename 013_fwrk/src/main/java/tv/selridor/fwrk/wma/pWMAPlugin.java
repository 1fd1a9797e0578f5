/*
 * Builds a WMA plugin that adds a file-keyed metadata cache, a music metadata provider and a
 * "metadata.artworks" object provider as resources. All three read from the same cache. Its
 * parseData reads a file with jaudiotagger into a pMediaInfoData. pMediaInfoData maps tag fields
 * to "metadata.*" keys, fills duration, languages, cover and one default audio track when it is
 * built, and answers string lookups from the tag first, then the audio header, then the
 * superclass. Artworks are wrapped as documents over a source that decodes each image at most
 * once. main adds plugin folders, starts a plugin and prints every metadata type found for the
 * file named by its first argument.
 */
package tv.selridor.fwrk.wma;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.reference.GenreTypes;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.document.file.pWMAFileDocumentType;
import tv.selridor.fwrk.document.pImageDocument;
import tv.selridor.fwrk.img.pImageSource;
import tv.selridor.fwrk.media.data.pAudioMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.impl.pMetadataImpl;
import tv.selridor.fwrk.media.library.data.pHandler_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pMetadataProvider_DataFile;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.plugin.pBasePlugin;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.ptools.activation.pHasMimeType;
import tv.selridor.ptools.activation.util.pMimeTypeUtil;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;

public class pWMAPlugin extends pBasePlugin {

	public static final String TRACE_PREFIX = "WMAPlugin"; 

	private pWMAPlugin() {

		// The cache is shared with the providers below, so entries parsed for one provider serve
		// the others.
		this.addResource(m_cache_data.getCache());

		// Any instance would give the same key set because getSupportedKeys returns the static
		// KEYS; NULL is used only to reach it.
		this.addResource(new pMetadataProvider_DataFile.pMetadataProvider_DataFile_Music(TRACE_PREFIX, pWMAFileDocumentType.getDefaultInstance(), m_cache_data, pMediaInfoData.NULL.getSupportedKeys()));

		this.addResource(new pObjectProviders.pDefaultObjectProvider<File>("metadata.artworks", File.class) {

			@Override
			public Object toObject(final pObjectProviders.pMainObjectProvider<Object> p_parent, final File p_file) {
				// A null entry means parseData failed for this file, and the provider then returns
				// null instead of an empty list.
				final pMediaInfoData i_result = m_cache_data.getData(p_file);
				return (i_result != null ?
						i_result.getArtworks() :
							null);
			}

		});

	}

	@Override
	public void stop() {

		super.stop();

		// Clears the WMA document type's cache after the base plugin has stopped.
		pWMAFileDocumentType.getDefaultInstance().clearCache();

	}

	/**
	 * Metadata for one parsed audio file, keeping the jaudiotagger tag and header so that most
	 * values are looked up on demand and not copied at build time.
	 */
	private static class pMediaInfoData extends pMetadataImpl {

		/**
		 * NULL is built before the maps and KEYS exist. This works only because a null AudioFile
		 * makes the constructor return before it touches them.
		 */
		private static final pMediaInfoData NULL = new pMediaInfoData(null, null);

		/**
		 * Together with the reverse map below, this translates between tag fields and "metadata.*"
		 * keys in both directions.
		 */
		private static final HashMap<FieldKey, String> m_map_tag_to_util = new HashMap<FieldKey, String>();

		private static final HashMap<CharSequence, FieldKey> m_map_util_to_tag = new HashMap<CharSequence, FieldKey>();

		private static Set<String> KEYS;

		static {

			// Flat array of alternating pairs: even index a FieldKey, odd index its key. The loop
			// steps by 2, so each entry needs both halves or the casts and indexes shift; 18 pairs
			// give a length of 36.
			final Object[] i_map = {
				FieldKey.ALBUM,				"metadata.album",
				FieldKey.ALBUM_ARTIST,		"metadata.albumArtist",
				FieldKey.ALBUM_ARTIST_SORT,	"metadata.albumArtist.sort",
				FieldKey.ALBUM_SORT,		"metadata.album.sort",
				FieldKey.ARTIST,			"metadata.artist",
				FieldKey.ARTIST_SORT,		"metadata.artist.sort",
				FieldKey.BPM,				"metadata.bpm",
				FieldKey.COMMENT,			"metadata.comment",
				FieldKey.DISC_NO,			"metadata.disc",
				FieldKey.DJMIXER,			"metadata.djmixer",
				FieldKey.GENRE,				"metadata.genre",
				FieldKey.RATING,			"metadata.rating",
				FieldKey.REMIXER,			"metadata.remixer",
				FieldKey.TAGS,				"metadata.tags",
				FieldKey.TITLE,				"metadata.title",
				FieldKey.TITLE_SORT,		"metadata.title.sort",
				FieldKey.TRACK,				"metadata.track",
				FieldKey.YEAR,				"metadata.year"
			};

			for (int i = 0; i < i_map.length; i += 2) {
				m_map_tag_to_util.put((FieldKey)i_map[i], i_map[i + 1].toString());
				m_map_util_to_tag.put(i_map[i + 1].toString(), (FieldKey)i_map[i]);
			}

			// Supported keys are the tag-mapped keys plus those answered from the audio header,
			// the track list and the language list.
			KEYS = new HashSet<String>();

			for (final String i_key : m_map_tag_to_util.values()) {
				KEYS.add(i_key);
			}

			KEYS.add("metadata.bitrate");
			KEYS.add("metadata.channels");
			KEYS.add("metadata.encodingType");
			KEYS.add("metadata.format");
			KEYS.add("metadata.lang");
			KEYS.add("metadata.length");
			KEYS.add("metadata.sampleRate");
			KEYS.add("metadata.type");

			KEYS.add("metadata.tracks");

			KEYS = Collections.unmodifiableSet(KEYS);

		}

		private Tag m_tag;

		private AudioHeader m_audio;

		private pHandler_ObjectImages m_handler_artworks;

		/**
		 * Set once the tag's artwork list has been scanned, even when it held none, so the scan
		 * never repeats.
		 */
		private boolean m_handler_arworks_done = false;

		/**
		 * With a null AudioFile, tag and header stay null and every lookup falls through to the
		 * superclass.
		 */
		public pMediaInfoData(final File p_file, final AudioFile p_audio) {

			if (p_audio == null) {
				return;
			}

			m_tag = p_audio.getTag();

			m_audio = p_audio.getAudioHeader();

			if (m_audio != null) {
				// The header gives the track length in whole seconds; the cast to long before
				// multiplying keeps long tracks from overflowing int, e.g. 245 s becomes 245000.
				this.setDuration(pDuration.getInstance((long)m_audio.getTrackLength() * 1000));
			}

			if (m_tag != null) {

				// Each LANGUAGE field is added separately, so a tag with several languages yields
				// several entries.
				for (final TagField i_tag : m_tag.getFields(FieldKey.LANGUAGE)) {
					this.addLanguage("metadata.lang", i_tag.toString());
				}

			}

			if (m_tag != null) {

				// The first artwork becomes the cover, and fillArtworkList later reuses this same
				// source as "artwork-0", so that image is decoded only once.
				final Artwork i_cover = m_tag.getFirstArtwork();

				if (i_cover != null) {
					this.setCoverData(new pImageSource_Artwork(i_cover));
				}

			}

			// Builds a single audio track with id "0" from the header values, because the file is
			// described as one stream.
			final pMediaTrackList i_tracks = this.getMediaTrackList();

			final pAudioMediaTrack i_mtrack = new pAudioMediaTrack("Default");

			i_mtrack.put("id", "0");

			// Read back through getString. LANGUAGE is not in the tag map, so this key falls
			// through to the superclass, which holds the languages added above.
			i_mtrack.put("metadata.lang", this.getString("metadata.lang"));

			i_tracks.put(pMediaTrack.getID(i_mtrack), i_mtrack);

			if (m_audio != null) {
				i_mtrack.put("metadata.bitrate",		m_audio.getBitRate());
				i_mtrack.put("metadata.format",			m_audio.getFormat());
				i_mtrack.put("metadata.channels",		m_audio.getChannels());
				i_mtrack.put("metadata.sampleRate",		m_audio.getSampleRate());
			}

			// The only track is marked both default and forced.
			i_mtrack.put("metadata.track.default", "1");
			i_mtrack.put("metadata.track.forced", "1");

		}

		/**
		 * Synchronized so that concurrent callers create the handler and fill it only once.
		 */
		private synchronized pSimpleList getArtworks() {

			if (m_handler_artworks == null) {
				m_handler_artworks = new pHandler_ObjectImages(null);
				this.fillArtworkList();
			}

			return m_handler_artworks.getImages();

		}

		private void fillArtworkList() {

			// Returns early if the handler does not exist yet, the list was already filled, or the
			// file had no tag.
			if ((m_handler_artworks == null) || m_handler_arworks_done || (m_tag == null)) {
				return;
			}

			final List<Artwork> i_artworks = m_tag.getArtworkList();

			final int i_len = i_artworks.size();

			// Index 0 reuses the cover source and later indexes get new sources: three artworks
			// give artwork-0 (cover), artwork-1 and artwork-2.
			switch (i_len) {
			case 0:
				break;
			case 1:
				m_handler_artworks.addImage(new pImageArtworkDocument("artwork-0", (pImageSource_Artwork)this.getCoverData()));
				break;
			default:
				m_handler_artworks.addImage(new pImageArtworkDocument("artwork-0", (pImageSource_Artwork)this.getCoverData()));
				final pBaseStringBuilder i_sb = new pBaseStringBuilder();
				for (int i = 1; i < i_len; ++ i) {
					m_handler_artworks.addImage(new pImageArtworkDocument(pBaseStringBuilder.append(i_sb, "artwork-", i), new pImageSource_Artwork(i_artworks.get(i))));
				}
				break;
			}

			m_handler_arworks_done = true;

		}

		public Set<String> getSupportedKeys() {

			return KEYS;

		}

		/**
		 * Returns null for keys outside the tag map, for a missing tag, or when the first value
		 * fails pString.isValid.
		 */
		private String getTag(final CharSequence p_key) {

			final FieldKey i_tag = m_map_util_to_tag.get(p_key);

			if ((i_tag != null) && (m_tag != null)) {

				final String i_value = m_tag.getFirst(i_tag);

				if (pString.isValid(i_value)) {
					return i_value;
				}

			}

			return null;

		}

		@Override
		public String getString(final CharSequence p_key) {

			// Order of lookup: tag value first, then the audio header for its keys, then the
			// podcast check, then the superclass.
			String i_value = this.getTag(p_key);

			if (pString.isValid(i_value)) {

				if (p_key.equals("metadata.genre")) {
					// genres may be stored as numeric references like "(12)"
					try {
						// A whole value like "(12)" is parsed between the parentheses in base 10
						// and replaced by the genre name for that id; non-numeric content throws
						// and leaves the value as read.
						if ((i_value.charAt(0) == '(') && (i_value.charAt(i_value.length() - 1) == ')')) {
							i_value = GenreTypes.getInstanceOf().getValueForId(pIntegerUtil.parseInt(i_value, 1, i_value.length() - 1, 10));
						}
						// A value like "(17)Rock" keeps only the text after the first ')', giving
						// "Rock".
						if ((i_value != null) && i_value.matches("\\([0-9]+\\).*")) {
							i_value = i_value.substring(i_value.indexOf(')', 0) + 1);
						}
					} catch (final NumberFormatException x) {
						// ignore
					}
				}

				return i_value;

			}

			// Header values are reached only when the tag gave nothing for the key. Bitrate and
			// sample rate get unit suffixes, e.g. "128" becomes "128 kbps".
			if (m_audio != null) {

				if (p_key.equals("metadata.bitrate")) {
					return m_audio.getBitRate().concat(" kbps");
				}

				if (p_key.equals("metadata.channels")) {
					return m_audio.getChannels();
				}

				if (p_key.equals("metadata.encodingType")) {
					return m_audio.getEncodingType();
				}

				if (p_key.equals("metadata.format")) {
					return m_audio.getFormat();
				}

				if (p_key.equals("metadata.sampleRate")) {
					return m_audio.getSampleRate().concat(" Hz");
				}

			}

			if (p_key.equals("metadata.type")) {
				// The type is "Podcast" only when a PCST field is present. In every other case it
				// is left to the superclass.
				if ((m_tag != null) && (m_tag.getFirstField("PCST") != null)) {
					return "Podcast";
				}
			}

			return super.getString(p_key);

		}

		@Override
		public String toString() {

			final pBaseStringBuilder i_result = new pBaseStringBuilder();

			i_result.append(super.toString());

			i_result.append("tag: ");
			i_result.append(m_tag);
			i_result.append("\n");

			// Lists only tag-mapped keys with valid values. It goes through getString, so genres
			// appear decoded.
			for (final CharSequence i_key : m_map_util_to_tag.keySet()) {

				final String i_value = this.getString(i_key);

				if (pString.isValid(i_value)) {
					i_result.append(i_key);
					i_result.append(": ");
					i_result.append(i_value);
					i_result.append('\n');
				}

			}

			return i_result.toString();

		}

	}

	/**
	 * Wraps one tag artwork as an image source and decodes its image lazily.
	 */
	public static class pImageSource_Artwork implements pImageSource {

		private Artwork m_artwork;

		private BufferedImage m_data_img;

		private boolean m_flag_img_done = false;

		public pImageSource_Artwork(final Artwork p_artwork) {

			m_artwork = p_artwork;

		}

		public Artwork getArtwork() {
			return m_artwork;
		}

		public byte[] getBinaryData() throws IOException {
			return m_artwork.getBinaryData();
		}

		public synchronized BufferedImage getImage() throws Exception {

			if (!m_flag_img_done) {
				// The flag is set before decoding. If decoding throws, later calls return the null
				// image without trying again.
				m_flag_img_done = true;
				m_data_img = (BufferedImage)m_artwork.getImage();
			}

			return m_data_img;

		}

	}

	/**
	 * Image document over one artwork. Its name, extension, size, MIME type and bytes all come
	 * from the wrapped source.
	 */
	public static class pImageArtworkDocument extends pImageDocument implements pDimensionUtil.pHasDimension, pHasMimeType {

		private String m_data_ext;

		public pImageArtworkDocument(final String p_name, final pImageSource_Artwork p_object) {

			super(p_object);

			// The name is the given base plus the extension from the artwork's MIME type, and that
			// extension is kept for getFileExtension.
			this.putValue("name", (p_name + (m_data_ext = pMimeTypeUtil.getMimeTypeFileExtention(p_object.getArtwork().getMimeType()))));

		}

		public Image getImage() throws Exception {
			return ((pImageSource_Artwork)this.getObject()).getImage();
		}

		public String getFileExtension() {
			return m_data_ext;
		}

		public String getDescription() {
			return ((pImageSource_Artwork)this.getObject()).getArtwork().getDescription();
		}

		/**
		 * Decodes through the source, which caches the image. A failure is logged and yields null.
		 */
		public Dimension getDimension() {

			Image i_img = null;

			try {
				i_img = this.getImage();
			} catch (final Exception x) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error("ImageDocument", "Failed to get image: ", x);
				}
			}

			return (i_img != null ?
					new Dimension(i_img.getWidth(null), i_img.getHeight(null)) :
						null);

		}

		public boolean hasDimension() {

			if (this.getDimension() != null) {
				return true;
			}

			return false;

		}

		/**
		 * Gives 0 when no image can be decoded; each call resolves the dimension twice, once in
		 * hasDimension and once here.
		 */
		public int getWidth() {
			return (this.hasDimension() ? (int)this.getDimension().getWidth() : 0);
		}

		public int getHeight() {
			return (this.hasDimension() ? (int)this.getDimension().getHeight() : 0);
		}

		/**
		 * A MIME type string that cannot be parsed is logged and gives null.
		 */
		public MimeType getMimeType() {
			try {
				return new MimeType(((pImageSource_Artwork)this.getObject()).getArtwork().getMimeType());
			} catch (final MimeTypeParseException x) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error("ImageDocument", "Failed to get image mime type: ", x);
				}
			}
			return null;
		}

		/**
		 * Returns the artwork's raw bytes, or null after logging an IOException.
		 */
		public byte[] getContent() {
			try {
				return ((pImageSource_Artwork)this.getObject()).getBinaryData();
			} catch (final IOException x) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error("ImageDocument", "Failed to get image content: ", x);
				}
			}
			return null;
		}

	}

	/**
	 * File-keyed cache of parsed data. parseData runs when a file's entry is needed and returns
	 * null on any failure.
	 */
	private static final pFileUtil.pExtendedCache_File<pMediaInfoData> m_cache_data = new pFileUtil.pExtendedCache_File<pMediaInfoData>("WMAPlugin", "0", "WMA Tags", pWMAFileDocumentType.getDefaultInstance()) {

		@Override
		public pMediaInfoData parseData(final File p_file, final boolean p_parse_siblings) {

			try {

				if (pStaticTraceImpl.isInfoEnabled()) {
					pStaticTraceImpl.info(TRACE_PREFIX, "Reading media file: ", p_file.getAbsolutePath(), ": parsing data...");
				}

				final AudioFile i_audio_file = AudioFileIO.read(p_file);

				final pMediaInfoData i_result = new pMediaInfoData(p_file, i_audio_file);

				if (pStaticTraceImpl.isInfoEnabled()) {
					pStaticTraceImpl.info(TRACE_PREFIX, "Reading media file: ", p_file.getAbsolutePath(), ": parsing data... Done.");
				}

				return i_result;

			} catch (final Throwable x) {

				// Every Throwable is printed, but it is traced only when debug tracing is on. The
				// caller just sees null.
				x.printStackTrace();

				if (pStaticTraceImpl.isDebugEnabled()) {
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read data from media file: ", p_file.getAbsolutePath(), x);
				}

			}

			return null;

		}

	};

	private static pWMAPlugin DEFAULT;

	public static void main(final String[] p_args) {

		try {

			// The plugin folders under the framework directory are added before the plugin starts.
			final File i_fwrk = new File(pConfigUtil.SYSTEM_FWRK_DIR);

			for (final String i_pluginFolder : new String[] {"plugins", "java/plugins"}) {
				final File i_folder = new File(i_fwrk, i_pluginFolder);
				pFramework.getDefaultInstance().getPluginFolders().addElement(i_folder);
			}

			// A fresh plugin is built here, separate from the shared one that getDefaultInstance
			// returns.
			final pWMAPlugin i_plugin = new pWMAPlugin();

			i_plugin.start();

			File i_file = new File(p_args[0]);

			// The first argument may be a Cygwin-style path, so it is resolved before lookup.
			i_file = tv.selridor.ptools.util.pFileUtil.resolveCygwinFile(i_file);

			for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {

				final String i_key = i_type.getID();

				Object i_result = null;

				// String-valued types go through string providers and all others through object
				// providers. Null results are not printed.
				if (i_type.getValueClass().equals(String.class)) {
					i_result = pStringProviders.getDefaultInstance(i_key, false).toString(i_file);
				} else {
					i_result = pObjectProviders.getDefaultInstance(i_key).toObject(i_file);
				}

				if (i_result != null) {
					System.out.print(i_type.getID());
					System.out.print(": '");
					System.out.print(i_result.toString());
					System.out.println("'");
				}

			}

		} catch (final Throwable x) {
			x.printStackTrace();
		}

	}

	/**
	 * Lazily creates the shared plugin under the class lock, so only one instance is ever built.
	 */
	public static synchronized pWMAPlugin getDefaultInstance() {
		if (DEFAULT == null) {
			DEFAULT = new pWMAPlugin();
		}
		return DEFAULT;
	}

}
