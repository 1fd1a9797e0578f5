/*
 * Reads an MP4 file's ISO box tree with the IsoFile parser and turns it into jaudiotagger's Mp4Tag
 * and Mp4AudioHeader, wrapped together in a pMP4Data. loadIsoBoxes is the entry point: under the
 * cache's lock it looks the file up, marks it as attempted, and for files under the size limit
 * calls cacheIsoBoxes. cacheIsoBoxes parses the boxes, maps the item-list boxes to tag fields,
 * loads cover art, builds the audio header through parseMp4AudioHeader and caches the result.
 * parseRawBox bridges the two libraries by re-serialising a box without its 8-byte header so
 * jaudiotagger constructors can read the body.
 */
package tv.selridor.fwrk.mp4;

import com.coremedia.iso.IsoBufferWrapper;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.IsoFileConvenienceHelper;
import com.coremedia.iso.IsoOutputStream;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ESDescriptorBox;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.MediaInformationBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.SampleTableBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.UnknownBox;
import com.coremedia.iso.boxes.apple.AbstractAppleMetaDataBox;
import com.coremedia.iso.boxes.apple.AppleCoverBox;
import com.coremedia.iso.boxes.apple.AppleDataBox;
import com.coremedia.iso.boxes.apple.AppleIdBox;
import com.coremedia.iso.boxes.apple.AppleItemListBox;
import com.coremedia.iso.boxes.apple.AppleNameBox;
import com.coremedia.iso.boxes.apple.AppleSortAlbumBox;
import com.coremedia.iso.boxes.apple.AppleStandardGenreBox;
import com.coremedia.iso.boxes.apple.AppleSynopsisBox;
import com.coremedia.iso.boxes.apple.AppleTrackNumberBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.jaudiotagger.audio.generic.Utils;
import org.jaudiotagger.audio.mp4.EncoderType;
import org.jaudiotagger.audio.mp4.Mp4AudioHeader;
import org.jaudiotagger.audio.mp4.atom.Mp4BoxHeader;
import org.jaudiotagger.audio.mp4.atom.Mp4EsdsBox;
import org.jaudiotagger.tag.mp4.Mp4FieldKey;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import org.jaudiotagger.tag.mp4.field.Mp4DiscNoField;
import org.jaudiotagger.tag.mp4.field.Mp4FieldType;
import org.jaudiotagger.tag.mp4.field.Mp4GenreField;
import org.jaudiotagger.tag.mp4.field.Mp4TagCoverField;
import org.jaudiotagger.tag.mp4.field.Mp4TrackField;

import tv.selridor.fwrk.mp4.pJAudioTaggerClient.pMP4Data;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pObjectCache;

/**
 * Mapper between JAudioTagger MP4 structures and IsoFile model.
 * */
public class pISOMapperClient {
	
	/**
	 * Passed as the category of every trace message written here.
	 */
	public final static String TRACE_PREFIX = "MP4Plugin";
	/**
	 * Serialises the whole disk box, header included, and reads both numbers at fixed offsets from
	 * the end: for a 32-byte box the disc number is byte 29, the total is byte 30, and the last
	 * byte is ignored.
	 */
	private static class pAppleDiscBox {
		
		private ByteArrayOutputStream m_buffer;
		private byte[] m_bytes;
		public pAppleDiscBox(
			final UnknownBox p_box) 
			throws java.io.IOException {
			
			m_buffer = new ByteArrayOutputStream();
			IsoOutputStream ios = new IsoOutputStream(m_buffer);
			p_box.getBox(ios);
			m_bytes = m_buffer.toByteArray();
		}
		public byte getDiscNumber() { return m_bytes[m_bytes.length - 3]; }
		public byte getTotalDiscNumber() { return m_bytes[m_bytes.length - 2]; }
	}
	
	/**
	 * Maps each File to its parsed pMP4Data, or to pMP4Data.NULL once a load was attempted without
	 * storing data; every access goes through loadIsoBoxes, which holds this object's lock.
	 */
	private pObjectCache
		m_cache_mp4tag;
	
	
	private pISOMapperClient() {
		
		super();
		
		this.m_cache_mp4tag =  new pObjectCache("0", "MP4 Tags");
	}
	
	private static pISOMapperClient DEFAULT = null;
	/**
	 * Drops the 8-byte size-and-type header so the result holds only the box body: a 40-byte box
	 * gives a 32-byte buffer with bytes 8 to 39.
	 */
	private static ByteBuffer parseRawBox(
			final Box p_box)
			throws IOException {
		
		 ByteArrayOutputStream m_buffer = new ByteArrayOutputStream();
		 IsoOutputStream ios = new IsoOutputStream(m_buffer);
		 p_box.getBox(ios);
         ByteBuffer i_buffer = ByteBuffer.allocate(m_buffer.size() - 8);
         i_buffer.put(m_buffer.toByteArray(), 8, m_buffer.size() - 8);
         // put() left the position at the end, so it is reset for readers that start from the
         // current position.
         i_buffer.position(0);
         return i_buffer;         
	}
	private static Mp4AudioHeader parseMp4AudioHeader(
		final IsoFile i_isoFile)
		throws Exception {

		// Find "/moov" iso box
		MovieBox i_moov = (MovieBox) IsoFileConvenienceHelper.get(i_isoFile, "moov");
        if(i_moov == null) {
        	
        	throw new Exception("Cannot find moov iso box");
        }
        
        // Find "/moov/mvhd" iso box
        MovieHeaderBox i_mvhd = (MovieHeaderBox) IsoFileConvenienceHelper.get(i_moov, "mvhd");
        if(i_mvhd == null) {
        	
        	throw new Exception("Cannot find moov/mvhd iso box");
        }
        
        // Parse /moov/mvhd structure
        Mp4AudioHeader audioHeader = new Mp4AudioHeader();
        // Length in whole seconds by integer division: duration 441000 at timescale 44100 gives
        // 10, and anything under one second gives 0.
        audioHeader.setPreciseLength((int)(i_mvhd.getDuration() / i_mvhd.getTimescale()));
        
        // Parse /moov/trak iso boxes
        TrackBox[] i_tracks = i_moov.getBoxes(TrackBox.class);
        // A null or empty track array skips the loop and reaches the final throw.
        if((i_tracks != null) && (i_tracks.length >= 1)) {
        	
        	for(TrackBox i_track : i_tracks) {
        		
        		// Find "moov/trak/mdia" audio track iso box
        		MediaBox i_mdia = (MediaBox) IsoFileConvenienceHelper.get(i_track, "mdia");
                if(i_mdia == null) { 
                  
                	continue;
                }
                
                // Find "moov/trak/mdia/mdhd" iso box
                MediaHeaderBox i_mdhd = (MediaHeaderBox) IsoFileConvenienceHelper.get(i_mdia, "mdhd");
                if(i_mdhd == null) {
                	
                	continue;
                }
                
                // Find "moov/trak/mdia/hdlr" iso box if it's an audio track
                HandlerBox i_hdlr = (HandlerBox) IsoFileConvenienceHelper.get(i_mdia, "hdlr");
                // Only tracks with the "soun" handler are taken as audio; video, text and
                // unlabelled tracks are skipped.
                if((i_hdlr == null) || (i_hdlr.getHandlerType() == null) 
                	|| (!i_hdlr.getHandlerType().equals("soun"))) {
                	
                	continue;
                }
                
                // This is our audio track
                // Parse /moov/trak/mdia/mdhd iso box
                audioHeader.setSamplingRate((int)i_mdhd.getTimescale());
                
                // Parse /moov/trak/mdia/minf/stbl/stsd iso box
                MediaInformationBox i_minf = (MediaInformationBox) IsoFileConvenienceHelper.get(
                	i_mdia, "minf");
                SampleTableBox i_stbl = (SampleTableBox) IsoFileConvenienceHelper.get(
                	i_minf, "stbl");
                SampleDescriptionBox i_stsd = (SampleDescriptionBox) IsoFileConvenienceHelper.get(
                	i_stbl, "stsd");
                
                // Parse iso boxes under /moov/trak/mdia/minf/stbl/stsd/mp4a iso box
                AudioSampleEntry i_mp4a = (AudioSampleEntry) IsoFileConvenienceHelper.get(i_stsd,
                	"mp4a");
                // Without an mp4a entry, the returned header holds only length and sampling rate.
                if(i_mp4a != null) {
                        		
                	// Parse /moov/trak/mdia/minf/stbl/stsd/mp4a iso box
                	audioHeader.setChannelNumber(i_mp4a.getChannelCount());
                	
                	// Parse /moov/trak/mdia/minf/stbl/stsd/mp4a/esds iso box
                	ESDescriptorBox i_esds = (ESDescriptorBox) i_mp4a.getBoxes()[0];
                	Mp4EsdsBox esds = new Mp4EsdsBox(
                		new Mp4BoxHeader(), parseRawBox(i_esds));
                	// Converts bits per second to kilobits by integer division, e.g. 128000 gives
                	// 128.
                	audioHeader.setBitRate(esds.getAvgBitrate() / 1000);
					audioHeader.setChannelNumber(esds.getNumberOfChannels());
					audioHeader.setKind(esds.getKind());
					audioHeader.setProfile(esds.getAudioProfile());
                	audioHeader.setEncodingType(EncoderType.AAC.getDescription());
                }
                // Returns on the first track that passes every check, so any later audio track is
                // never read.
                return audioHeader;
        	}
        	// No audio track found
        	throw new Exception("Failed to parse moov/trak");
        }
        throw new Exception("Cannot find moov/trak iso box");
	}
	pMP4Data loadIsoBoxes(
		final File p_file) {
		
		Object i_result = null;
		synchronized(this.m_cache_mp4tag) {
			
			i_result = this.m_cache_mp4tag.get(p_file);
			if(i_result == null) {
				
				// The marker goes in before parsing, so a file whose load fails or is skipped
				// stays marked and later calls return null without parsing it again.
				this.m_cache_mp4tag.put(p_file, pMP4Data.NULL);

				// 256 MiB, i.e. 268,435,456 bytes; files of this size or larger are not parsed.
				long i_max = 256 * 1024 * 1024;
				if (pStaticTraceImpl.isDebugEnabled()) {

					pStaticTraceImpl.debug(TRACE_PREFIX, "Reading MP4 media file: ", p_file.getAbsolutePath(), ": using iso boxes...");
				}
				if(p_file.length() < i_max) {
					
					// Parsing runs while the cache lock is held, so concurrent loads of any file
					// wait until this one finishes.
					return this.cacheIsoBoxes(p_file);
				}
				// Oversized file: i_result is still null, so null is returned now, and later calls
				// find the marker and return null too.
				if (pStaticTraceImpl.isDebugEnabled()) {

					pStaticTraceImpl.debug(TRACE_PREFIX, "Reading MP4 media file: ", p_file.getAbsolutePath(),
						": using iso boxes... Ignored (too big > ", pString.toString(i_max), ")");
				}
			}
		}
		
		// A cached marker and a missing entry both report as no data.
		if((i_result == null) || (i_result == pMP4Data.NULL)) return null;
		
		return (pMP4Data) i_result;
	}
	private pMP4Data cacheIsoBoxes(
		final File p_file) {
		
		IsoBufferWrapper i_isoBufferWrapper = null;
		IsoFile i_isoFile = null;
		

		try {
			
			if (pStaticTraceImpl.isDebugEnabled()) {
				
				pStaticTraceImpl.debug(TRACE_PREFIX, "Reading MP4 media file: ", p_file.getAbsolutePath(),
					": parsing iso boxes...");
			}
			i_isoBufferWrapper = new IsoBufferWrapper(p_file);
			i_isoFile = new IsoFile(i_isoBufferWrapper);
			
			// Ignore exception due to the "terminal" -1 box size wrong value
			try {
				
				i_isoFile.parse();
			} catch (IOException ex) {

				// A parse error whose message contains "Boxsize -1" is swallowed and the boxes
				// read so far are used; any other IOException falls to the outer catch.
				if (ex.getMessage().indexOf("Boxsize -1") >= 0) {

					// Ignore
				} else {

					throw ex;
				}
			}

			// Search for the iso box "/moov/udta/meta/ilst" storing tags (title artist album...)
        	AppleItemListBox i_list = (AppleItemListBox) IsoFileConvenienceHelper.get(i_isoFile, "moov/udta/meta/ilst");
        	// With no item list the method returns null, leaving the marker in the cache; the
        	// finally block still runs.
        	if(i_list == null) { return null; }
        	
        	// Search for a stored long description "ldes" iso child box.
        	Box i_ldes = IsoFileConvenienceHelper.get(i_list, "ldes");
			
			// Search for a stored Apple ID "apID" iso child box.
			Box i_apid = IsoFileConvenienceHelper.get(i_list, "apID");

        	// Search for a stored album sort of a string type.
        	Box i_soal = IsoFileConvenienceHelper.get(i_list, "soal");
        	
        	// Search for a stored title sort of a string type.
        	Box i_sonm = IsoFileConvenienceHelper.get(i_list, "sonm");
        	

        	// Read standard MP4 tags information
        	Mp4Tag tag = new Mp4Tag();
   			// Each field key is looked up by its field name; when the box is absent i_box is null,
   			// every instanceof test fails and the key is skipped.
   			for(Mp4FieldKey i_key : Mp4FieldKey.values()) {

   				Box i_box = IsoFileConvenienceHelper.get(i_list, i_key.getFieldName());

				if((i_key.equals(Mp4FieldKey.GENRE))
						&& (i_box instanceof AppleStandardGenreBox)) { // genre

					// Genre is rebuilt by jaudiotagger from the raw box body rather than from a
					// parsed value.
					tag.setField(new Mp4GenreField(
						"gnre", parseRawBox(i_box)));
				} else if(i_key.equals(Mp4FieldKey.TRACK)
					&& (i_box instanceof AppleTrackNumberBox)) { // iTunes track number

					tag.setField(new Mp4TrackField(
						((AppleTrackNumberBox)i_box).getTrackNumber(),
						((AppleTrackNumberBox)i_box).getNumberOfTracks()));
				} else if(i_key.equals(Mp4FieldKey.DISCNUMBER)
					&& (i_box instanceof UnknownBox)) { // iTunes disc number

					// A disc number the parser did not recognise is decoded from the box bytes by
					// pAppleDiscBox.
					pAppleDiscBox i_disc = new pAppleDiscBox((UnknownBox)i_box);
					tag.setField(new Mp4DiscNoField(
						i_disc.getDiscNumber(), i_disc.getTotalDiscNumber()));
				} else if(i_box instanceof AbstractAppleMetaDataBox) {
					
					try {
						// Others tags
						if(i_key.equals(Mp4FieldKey.DISCNUMBER)
								&& (i_box instanceof AppleDataBox)) {
							
							byte[] p_bytes = ((AppleDataBox) i_box).getFourBytes();
							Mp4DiscNoField i_field = new Mp4DiscNoField(p_bytes[1], p_bytes[2]);
							tag.setField(i_field);
						} else {
						
							tag.setField(tag.createField(
								i_key, ((AbstractAppleMetaDataBox)i_box).getValue()));
						}
					} catch (Throwable ex) {
						
						if (pStaticTraceImpl.isDebugEnabled()) {
							
							pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read tag from MP4 media file: ",
								p_file.getAbsolutePath(), ex);
						}
							
					}
				}
			}

			// Load covers

			AppleCoverBox i_cover = (AppleCoverBox) IsoFileConvenienceHelper.get(i_list, "covr");
			if(i_cover != null) {					

				ByteBuffer i_buffer = parseRawBox(i_cover);
				// Reads the 3-byte type value at offsets 9 to 11 of the first data entry, after
				// its size, type and version bytes.
				int type = Utils.getIntBE(i_buffer, 9, 11);
				Mp4FieldType fieldType = Mp4FieldType.getFieldType(type);
				// If the first entry is not a cover-art type, no covers are loaded at all.
				if(Mp4FieldType.isCoverArtType(fieldType)) {

					int processedDataSize = 0;
					boolean firstTime = true;
					// Each pass consumes one image entry: for entries of 1000 and 2000 bytes in a
					// 3000-byte buffer, processedDataSize goes 0, 1000, 3000 and the loop stops.
					while (processedDataSize < i_buffer.capacity()) {

						if(!firstTime) {

							type = Utils.getIntBE(
								i_buffer, processedDataSize + 9, processedDataSize + 9 + 3 - 1);
							fieldType = Mp4FieldType.getFieldType(type);
						}

						Mp4TagCoverField field = new Mp4TagCoverField(i_buffer, fieldType);
						tag.addField(field);
						processedDataSize += field.getDataAndHeaderSize();
						firstTime = false;
					}
				}
			}

			// Throws when the file has no usable audio track; the tag built above is then
			// discarded and the load returns null.
			Mp4AudioHeader audioHeader = pISOMapperClient.parseMp4AudioHeader(i_isoFile);
			pMP4Data i_data = new pMP4Data(tag, audioHeader);

			// These extra values go into the data map under fixed keys only when the box has the
			// expected parsed type.
			if(i_ldes instanceof AppleSynopsisBox) {

                i_data.setData("metadata.description.long", ((AppleSynopsisBox)i_ldes).getValue());
            }
			if(i_apid instanceof AppleIdBox) {

				i_data.setData("metadata.purchase.account", ((AppleIdBox)i_apid).getValue());
			}

			if(i_soal instanceof AppleSortAlbumBox) {

                i_data.setData("metadata.album.sort", ((AppleSortAlbumBox)i_soal).getValue());
            }
			if(i_sonm instanceof AppleNameBox) {

                // Title sort is read through getDisplayName, not getValue as in the other extra
                // boxes.
                i_data.setData("metadata.title.sort", ((AppleNameBox)i_sonm).getDisplayName());
            }

			// Cache
			this.m_cache_mp4tag.put(p_file, i_data);

			if (pStaticTraceImpl.isDebugEnabled()) {
				
				pStaticTraceImpl.debug(TRACE_PREFIX, "Reading MP4 media file: ", p_file.getAbsolutePath(),
					": parsing iso boxes... Done.");
			}
        	return i_data;
		} catch (Throwable ex) {
			
			if (pStaticTraceImpl.isErrorEnabled()) {
				
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read tag from MP4 media file:",
					p_file.getAbsolutePath(), ex);
			}
			// Any failure, including a missing audio track, returns null and keeps the marker, so
			// the file is not parsed again.
			ex.printStackTrace();
			return null;
		} finally {
		
			// Free the mapped file
			java.lang.System.gc();
		}
	}

	
	/**
	 * Synchronized so concurrent first calls create only one instance; the constructor is private,
	 * so this is the only way to get one.
	 */
	public static synchronized pISOMapperClient getDefaultInstance() {
		
		if(DEFAULT == null) {
			
			DEFAULT = new pISOMapperClient();
		}
		return DEFAULT;
	}
}
