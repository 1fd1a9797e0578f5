/*
 * Registers PLS support as a singleton plugin with two resources: a service that expands a PLS
 * file into media documents, and an inclusion linking the PLS document type to the general
 * playlist type. For each parsed track, the uri is first tried as a URL, which gives a URL
 * document. If that fails, it becomes a file document, and a relative path is resolved against the
 * playlist's own folder. Track metadata and ID are copied onto every document produced. Stopping
 * the plugin clears the PLS type's cache.
 */
package tv.selridor.fwrk.plugin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import tv.selridor.fwrk.document.file.pFileDocumentTypeImpl;
import tv.selridor.fwrk.document.file.pMediaFileDocument;
import tv.selridor.fwrk.document.file.pPLSFileDocumentType;
import tv.selridor.fwrk.document.file.pPlaylistFileDocumentType;
import tv.selridor.fwrk.document.pMediaDocument;
import tv.selridor.fwrk.document.pMediaURLDocument;
import tv.selridor.fwrk.pls.pPLSFile;
import tv.selridor.fwrk.pls.pPLSTrack;
import tv.selridor.fwrk.swing.util.service.pFileToPlaylist;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public class pPLSPlugin extends pBasePlugin {

	public static final String TRACE_PREFIX = "PLSPLugin";

	/*****************************************
	 * CONSTRUCTOR
	 ***************************************@C*/

	/**
	 * Constructor
	 */
	private pPLSPlugin() {
		this.addResource(new pFileToPlaylist.pServiceProvider() {

			public boolean provide(File p_file, List<pMediaDocument> p_result, String p_default_title, long p_default_duration) {
				// Returns false without parsing when the PLS type does not accept the file.
				if (!pPLSFileDocumentType.getDefaultInstance().accept(p_file)) {
					return false;
				}

				try {
					pPLSFile i_pls = new pPLSFile(p_file);
					for (pPLSTrack i_track : i_pls.getTracks()) {

						String i_uri = i_track.getMetadata().getString("uri");
						try {
							pMediaURLDocument i_doc = new pMediaURLDocument(new URL(i_uri));
							i_doc.setMetadata(i_track.getMetadata());
							i_doc.setID(i_track.getID());

							p_result.add(i_doc);
						} catch (MalformedURLException ex1) {
							// URI not an URL, treat it as a file path
							File i_file = new File(i_uri);
							// Example: the entry "music/a.mp3" in /lists/x.pls resolves to
							// /lists/music/a.mp3.
							if (!i_file.isAbsolute()) {
								i_file = new File(p_file.getAbsoluteFile().getParentFile(), i_uri);
							}
							pMediaFileDocument i_doc = new pMediaFileDocument(i_file);
							i_doc.setMetadata(i_track.getMetadata());
							i_doc.setID(i_track.getID());

							p_result.add(i_doc);
						}
					}
					// Tests the whole result list, so this can be true even when this PLS added
					// nothing, if the caller's list already held entries.
					return p_result.size() > 0 ? true : false;
				} catch (Exception ex2) {
					// PLS Parsing error
					if (pStaticTraceImpl.isErrorEnabled()) {
						// A parsing failure is logged and reported as false, but documents added
						// before the failure stay in p_result.
						pStaticTraceImpl.error(TRACE_PREFIX, "Failed to parse PLS file: ", p_file.getAbsolutePath(), ex2);
					}
					return false;
				}
			}
		});

		this.addResource(new pFileDocumentTypeImpl.pFileDocumentTypeInclusion(
		pPLSFileDocumentType.getDefaultInstance(),
		pPlaylistFileDocumentType
		.getDefaultInstance()));
	}

	/*****************************************
	 * Lifecycle
	 ***************************************@C*/

	public void stop() {
		super.stop();

		// Runs after the base stop, so the PLS type drops its cached state once the plugin is
		// down.
		pPLSFileDocumentType.getDefaultInstance().clearCache();
	}

	private static pPLSPlugin DEFAULT;

	public static synchronized pPLSPlugin getDefaultInstance() {
		if (DEFAULT == null) {
			DEFAULT = new pPLSPlugin();
		}
		return DEFAULT;
	}
}
