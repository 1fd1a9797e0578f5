/*
 * Adds PDF support to the framework. It reads each PDF's document information into cached metadata
 * under title and author keys, and it serves first-page thumbnails as artwork streams. The
 * constructor of the single instance registers three resources: the parse cache, a metadata
 * provider that reads through that cache for the shared PDF document type, and an artwork provider
 * backed by pPDFUtil. Starting the plugin runs the base start and then clears the document type's
 * cache.
 */
package tv.selridor.fwrk.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;

import tv.selridor.fwrk.document.file.pPDFFileDocumentType;
import tv.selridor.fwrk.media.impl.pMetadataImpl;
import tv.selridor.fwrk.media.pMetadataProvider_DataFile;
import tv.selridor.fwrk.plugin.pBasePlugin;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pObjectProviders;

public class pPDFPlugin extends pBasePlugin {

	public static final String TRACE_PREFIX = "PDFPlugin";

	/**
	 * The static block below fills this set and then replaces it with a read-only view, so
	 * afterwards it holds only the two listed keys.
	 */
	public static Set<String> SUPPORTED_KEYS = new HashSet<String>(1);

	static {
		SUPPORTED_KEYS.add("metadata.title");
		SUPPORTED_KEYS.add("metadata.author");
		SUPPORTED_KEYS = Collections.unmodifiableSet(SUPPORTED_KEYS);
	}

	/**
	 * Parse cache that the metadata provider reads through. parseData returns null when the file
	 * has no document information or when anything is thrown. The finally block closes the loaded
	 * document on every path, including the early return.
	 */
	private static final pFileUtil.pExtendedCache_File<pPDFData> m_cache_data = new pFileUtil.pExtendedCache_File<pPDFData>(TRACE_PREFIX, "0", "PDF File Tags", pPDFFileDocumentType.getDefaultInstance()) {
		public pPDFData parseData(File p_file, boolean p_parse_siblings) {
			if (pStaticTraceImpl.isDebugEnabled()) {
				pStaticTraceImpl.debug(TRACE_PREFIX, "Reading PDF file: ", p_file.getAbsolutePath());
			}
			PDDocument i_doc = null;
			try {
				i_doc = PDDocument.load(p_file);
				PDDocumentInformation i_info = i_doc.getDocumentInformation();
				if (i_info == null) {
					return null;
				}
				return new pPDFData(i_info);
			} catch (Throwable ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read data from PDF file: ", p_file.getAbsolutePath(), ex);
				}
			} finally {
				pCloseableUtil.close(i_doc, TRACE_PREFIX, p_file);
			}
			return null;
		}
	};

	// ----------------------------------------------------------------------------------

	private static class pPDFData extends pMetadataImpl {

		// ------------------------------------------------------------------------------

		public pPDFData(PDDocumentInformation p_info) {
			// A null information object leaves the metadata empty.
			if (p_info == null) {
				return;
			}

			String i_value = null;
			// Only non-null fields are stored, so a PDF without an author gets just the title key.
			if ((i_value = p_info.getTitle()) != null) {
				put("metadata.title", i_value);
			}
			if ((i_value = p_info.getAuthor()) != null) {
				put("metadata.author", i_value);
			}
		}

		// ------------------------------------------------------------------------------

	}

	// ----------------------------------------------------------------------------------

	private static pPDFPlugin DEFAULT = null;

	// ----------------------------------------------------------------------------------

	private pPDFPlugin() {
		super();

		addResource(m_cache_data.getCache());
		addResource(new pMetadataProvider_DataFile( //
				TRACE_PREFIX, //
				pPDFFileDocumentType.getDefaultInstance(), //
				m_cache_data, //
				SUPPORTED_KEYS));
		// Produces artwork by rendering or reusing a thumbnail file and opening it. The caller
		// owns the returned stream. Null comes back when no thumbnail could be made or when the
		// file disappeared before it was opened.
		addResource(new pObjectProviders.pDefaultObjectProvider<File>("metadata.artwork", File.class) {

			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, File p_file) {
				File i_file = pPDFUtil.getDefaultInstance().createThumbnail(p_file);
				if (i_file != null) {
					try {
						return new FileInputStream(i_file);
					} catch (FileNotFoundException ex) {
						if (pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error(TRACE_PREFIX, "Failed to find PDF document thumbnail: ", i_file.getAbsolutePath(), ex);
						}
					}
				}
				return null;
			}
		});
	}

	// ----------------------------------------------------------------------------------

	public void start() {
		super.start();

		pPDFFileDocumentType.getDefaultInstance().clearCache();
	}

	// ----------------------------------------------------------------------------------

	public static synchronized pPDFPlugin getDefaultInstance() {
		if (DEFAULT == null) {
			DEFAULT = new pPDFPlugin();
		}
		return DEFAULT;
	}

	// ----------------------------------------------------------------------------------

}
