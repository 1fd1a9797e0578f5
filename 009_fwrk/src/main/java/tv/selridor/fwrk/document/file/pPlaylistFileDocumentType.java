package tv.selridor.fwrk.document.file;

import java.io.File;
import java.io.IOException;
import java.util.List;

import tv.selridor.fwrk.document.pDocument;
import tv.selridor.fwrk.document.pMediaDocument;
import tv.selridor.fwrk.swing.util.service.pFileToPlaylist;

/**
 * The playlist file type: plug-ins include their playlist formats in it, and their file-to-playlist
 * services read them.
 */
public class pPlaylistFileDocumentType extends pFileDocumentTypeImpl {

	private static pPlaylistFileDocumentType DEFAULT;

	/**
	 * Created on first use. Synchronized so concurrent first calls create only one.
	 */
	public static synchronized pPlaylistFileDocumentType getDefaultInstance() {
		if(DEFAULT == null) {
			DEFAULT = new pPlaylistFileDocumentType();
		}
		return DEFAULT;
	}

	/**
	 * Reads a playlist file into its entries, one document each, through the file-to-playlist
	 * services; fails when no service reads the file.
	 */
	public static pDocument[] parse(File p_file) throws IOException {
		final pFileToPlaylist i_service = pFileToPlaylist.newInstance(p_file, null, -1);
		if (!i_service.invoke()) {
			throw new IOException("Failed to read playlist file: " + p_file.getAbsolutePath());
		}
		final List<pMediaDocument> i_docs = i_service.getResult();
		return i_docs.toArray(new pDocument[i_docs.size()]);
	}

}
