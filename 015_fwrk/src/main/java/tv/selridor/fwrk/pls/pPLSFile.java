/*
 * Reads a PLS playlist with the INI parser and turns each numbered File entry of its playlist
 * section into a pPLSTrack. Each track carries uri, title and duration metadata. The constructor
 * does all the parsing, and getTracks returns the read-only list, or the shared empty list when
 * nothing was read. A missing playlist section, a Version other than 2, or a non-positive entry
 * count all leave the track list unset.
 */
package tv.selridor.fwrk.pls;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.ini4j.Profile;
import org.ini4j.Wini;

import tv.selridor.fwrk.document.file.pINIFileDocumentType;
import tv.selridor.fwrk.media.impl.pHasMetadataImpl;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pDuration;

public class pPLSFile extends pHasMetadataImpl {

	/**
	 * The playlist object reports no metadata keys of its own; per-entry keys live on each
	 * pPLSTrack.
	 */
	public static final Set<String> SUPPORTED_KEYS = pString.STRINGS_EMPTY_SET;

	private List<pPLSTrack> m_data_tracks;

	public pPLSFile(File p_file) throws Exception {
		Wini i_wini = pINIFileDocumentType.parse(p_file);

		Profile.Section i_section = i_wini.get("playlist");
		// A file without a playlist section yields no tracks rather than an error.
		if (i_section == null) {
			return;
		}

		String i_version = i_section.get("Version");
		// only PLS version 2 (or unspecified) is read
		if ((i_version == null) || pString.equals(i_version, "2")) {
			int i_nb = pIntegerUtil.parseInteger(i_section.get("NumberOfEntries"), 10, 0);
			if (i_nb > 0) {
				String i_file;
				// Entries are numbered from 1, so a count of 3 reads File1, File2 and File3.
				for (int i = 1; i <= i_nb; i++) {
					i_file = i_section.get("File" + i);
					// An index whose File key is not valid is skipped without ending the loop, and
					// later tracks keep their PLS index as ID, so File4 still becomes track "4"
					// after a gap.
					if (pString.isValid(i_file)) {
						pPLSTrack i_track = new pPLSTrack(pString.toString(i));

						// add uri
						i_track.getMetadata().put("uri", i_file);
						// add title
						i_track.getMetadata().put("metadata.title", i_section.get("Title" + i));
						// add duration
						i_track.getMetadata().setDuration(pDuration.getInstance(1000L * pLongUtil.parseLong(i_section.get("Length" + i), 10, 10L)));

						// The list is created only when the first valid entry is found, and it is
						// sized for the declared count.
						if (m_data_tracks == null) {
							m_data_tracks = new ArrayList<pPLSTrack>(i_nb);
						}
						m_data_tracks.add(i_track);
					}
				}
			}
		}
		if (m_data_tracks != null) {
			// Wrapped read-only so that callers of getTracks cannot change the parsed tracks.
			m_data_tracks = Collections.unmodifiableList(m_data_tracks);
		}
	}

	public List<pPLSTrack> getTracks() {
		return m_data_tracks != null ? m_data_tracks : pPLSTrack.OBJECT_EMPTY_LIST;
	}

	public Set<String> getMetadataSupportedKeys() {
		return SUPPORTED_KEYS;
	}
}
