/*
 * Wraps an image URI as a document whose metadata lives in the inherited key/value store under
 * keys such as "metadata.dimension", "metadata.lang", "Content-Type" and "thumbnail.uris". The
 * string create factory resolves the image URI, thumbnail URI and metadata through named default
 * providers. The File factory takes the dimension from a provider and the MIME type from
 * probeContentType. Getters read these values back with type checks, and append serialises them
 * into a JSON object. The static accept and isImageDataURI tests decide whether a URI, in
 * particular a data: URI, looks like an image.
 */
package tv.selridor.fwrk.document;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.img.pBMPUtil;
import tv.selridor.fwrk.img.pGIFUtil;
import tv.selridor.fwrk.img.pImageUtil;
import tv.selridor.fwrk.img.pJPEGUtil;
import tv.selridor.fwrk.img.pPNGUtil;
import tv.selridor.fwrk.img.pWEBPUtil;
import tv.selridor.fwrk.net.pDataURL;
import tv.selridor.ptools.activation.pHasMimeType;
import tv.selridor.ptools.data.pHasLanguage;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.string.pContentTypeString;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pURIUtil;
import tv.selridor.swing.action.pHasActions;

public class pImageURIDocument extends pURIDocument
    implements
        pDimensionUtil.pHasDimension,
        pHasLanguage,
        pHasActions,
        pHasMimeType,
        pString.pHasJSONString
{
	public static final String TRACE_PREFIX = "ImageURIDocument";

    /**
     * Kept only for the pHasActions contract; the array is stored and returned as the same
     * reference.
     */
    private Object[] m_actions;

    public pImageURIDocument( URI p_uri ) {
    	super(p_uri);
    }

    /**
     * Null when the stored value is missing or not a Dimension, so callers should use
     * hasDimension, or getWidth and getHeight, which map that case to 0.
     */
    public Dimension getDimension() {
        Object i_value = getValue("metadata.dimension");
        return i_value instanceof Dimension ? (Dimension) i_value : null;
    }

    public boolean hasDimension() {
        if (getDimension() != null) {
            return true;
        }
        return false;
    }

    /**
     * The double width is truncated to int; 0 means no dimension is stored.
     */
    public int getWidth() {
        return hasDimension() ? (int) getDimension().getWidth() : 0;
    }

    public int getHeight() {
        return hasDimension() ? (int) getDimension().getHeight() : 0;
    }

    public String getLanguage() {
        return pString.valueOf(getValue("metadata.lang"), null);
    }

    /* (non-Javadoc)
     * @see tv.selridor.ptools.activation.pHasMimeType#getMimeType()
     */
    public MimeType getMimeType() {
        // The stored value's string form passes through pContentTypeString.getValue before
        // MimeType parses it. A parse failure is logged and yields null rather than an exception,
        // and the value is re-parsed on every call.
        Object i_type = getValue("Content-Type");
        if (i_type != null) {
            String i_mime = pContentTypeString.getValue(i_type.toString());
            try {
                return new MimeType(i_mime);
            } catch (MimeTypeParseException ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error(
                            TRACE_PREFIX,
                            "Failed to parse mime type: ",
                            i_mime,
                            ex
                        );
                }
            }
        }
        return null;
    }

    /**
     * The raw string is stored unparsed, including null, as create(File) passes it when probing
     * finds nothing.
     */
    public void setMimeType(String p_type) {
    	putValue("Content-Type", p_type);
    }

    public URI getURI() {
        return getObject();
    }

    /**
     * selectValid picks between each provider result and the fallback given second: the image URI
     * falls back to p_uri, and the thumbnail URI falls back to the resolved image URI. Dimension,
     * language and provider are all looked up with the original p_uri as the key.
     */
    public static pImageURIDocument create(String p_uri, String p_resolverID)
        throws URISyntaxException
    {
        String i_image_uri = pString.selectValid(pStringProviders.getDefaultInstance(
                "resolve.image.uri",
                false).toString(p_uri),
                p_uri);
        String i_thumb_uri = pString.selectValid(pStringProviders.getDefaultInstance(
                p_resolverID,
                false).toString(p_uri),
                i_image_uri);
        Object
            i_dimension = pObjectProviders.getDefaultInstance(
                    "metadata.dimension"
                ).toObject(p_uri);
        String
            i_lang = pStringProviders.getDefaultInstance(
                        "metadata.lang", false
                    ).toString(p_uri);
        // Throws URISyntaxException to the caller if the resolved image string is not a valid URI;
        // no values are stored in that case.
        pImageURIDocument i_doc = new pImageURIDocument(new URI(i_image_uri));
        // The leading comma makes this a comma-separated list, so a thumbnail "t.png" is stored as
        // ",t.png", which append later splits on ','.
        i_doc.putValue("thumbnail.uris", ",".concat(i_thumb_uri));
        i_doc.putValue("metadata.dimension", i_dimension);
        i_doc.putValue("metadata.lang", i_lang);
        i_doc.putValue(
            "metadata.provider",
            pStringProviders.getDefaultInstance(
                "metadata.provider", false
            ).toString(p_uri)
        );
        return i_doc;
    }

    private static Path getPath(File p_file) {
        return Paths.get(p_file.getAbsolutePath());
    }

    /**
     * Best effort attempt to determine the actual image format.
     */
    public static String probeContentType(File p_src)
        throws IOException
    {
        try {
            // The platform detector is asked first. Only when it returns null are the first 16
            // bytes read and tested as JPEG, PNG, GIF, WebP, then BMP, with the first match
            // winning.
            String i_type = Files.probeContentType(getPath(p_src));
            if (i_type == null) {
                // use file read instead....
                FileInputStream i_fis = null;
                try {
                    i_fis = new FileInputStream(p_src);
                    byte[] i_letter = new byte[16];
                    // The read is not retried, so a file shorter than 16 bytes, or a short read,
                    // skips every test and ends in null.
                    if (i_letter.length == i_fis.read(i_letter, 0, i_letter.length)) {
                        if (pJPEGUtil.isValid(i_letter)) {
                            return "image/jpeg";
                        }
                        if (pPNGUtil.isValid(i_letter)) {
                            return "image/png";
                        }
                        if (pGIFUtil.isValid(i_letter)) {
                            return "image/gif";
                        }
                        if (pWEBPUtil.isValid(i_letter)) {
                            return "image/webp";
                        }
                        if (pBMPUtil.isValid(i_letter)) {
                            return "image/bmp";
                        }
                    }
                } catch (IOException ex) {
                    // unreadable file: content type stays unknown
                } finally {
                    // Runs on every path out of the byte test, including the early returns, so the
                    // stream opened above is released.
                    pCloseableUtil.close(i_fis, p_src);
                }
            } else {
                return i_type;
            }
        } catch (Throwable ex) {
            // Files.probeContentType(..) fails when java.nio.file is not available on the platform
            if ((ex.getCause() instanceof ClassNotFoundException ||
                    ex.getCause() instanceof NoClassDefFoundError
                ) && pStaticTraceImpl.isWarningEnabled()) {
                // Only class-loading failures are logged; any other throwable from probing is
                // swallowed, and the method falls through to null.
                pStaticTraceImpl.warn(
                        "File",
                        "java.nio.Files package not found. probeContentType will return null..."
                    );
            }
        }
        // Null means the type is unknown, for example when no magic-byte test matched.
        return null;
    }

    /**
     * Use with care as it reads the file to establish the proper content type.
     */
    public static pImageURIDocument create(File p_file)
        throws URISyntaxException
    {
        // The dimension provider is keyed by the File object itself, unlike the string factory,
        // which keys by URI text.
        Object i_dimension = pObjectProviders.getDefaultInstance(
            "metadata.dimension"
        ).toObject(p_file);
        pImageURIDocument i_doc = new pImageURIDocument(pURIUtil.toURI(p_file));
        i_doc.putValue("metadata.dimension", i_dimension);
        try {
            // If an IOException does escape probing, it is logged and the document is still
            // returned, with no MIME type set.
            i_doc.setMimeType(pImageURIDocument.probeContentType(p_file));
        } catch (IOException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error(
                        TRACE_PREFIX,
                        "Failed to probe content type from file: ",
                        p_file.getAbsolutePath(),
                        ex
                    );
            }
        }
        return i_doc;
    }

    public static boolean accept(URI p_uri) {
        return accept(p_uri.toString());
    }

    /**
     * Any non-data URI is accepted without inspection. A data URI passes if its header declares an
     * image in base64. A base64 octet-stream URI passes if its first 8 decoded bytes look like an
     * image, or if the mime-type provider reports an "image/" type for the stream.
     */
    public static boolean accept(String i_uri) {
        if (i_uri.startsWith("data:")) {
        	// Trying to look inside to validate from header to data's first few bytes...
            if (isImageDataURI(i_uri)) {
                return true;
            }
            if (i_uri.startsWith("data:application/octet-stream;base64,")) {
                InputStream
                is = pDataURL.getInputStream(i_uri);
                if (is != null) {
                    byte[] b = new byte[8];
                    try {
                        // With fewer than 8 bytes, the byte test is skipped, but the provider
                        // check still runs.
                        if (is.read(b, 0, b.length) == b.length) {
                            if (pImageUtil.isValidImage(b)) {
                                return true;
                            }
                        }
        			} catch (IOException ex) {
        				ex.printStackTrace();
                    }
        			// The provider receives the stream after the 8 bytes above were already
        			// consumed.
        			return pString.startsWith(
                            pStringProviders.getDefaultInstance(
                                "metadata.mime.type", false
                            ).toString(is),
                            "image/"
                        );
                }
            }
            // Other data: media types are rejected, as is an octet-stream URI whose stream could
            // not be opened.
            return false;
        }
        return true;
    }

    public static boolean isImageDataURI(URI p_uri) {
        return isImageDataURI(p_uri.toString());
    }

    /**
     * For "data:image/png;base64,AAAA" the comma is at index 21, and the region from 14 covers
     * ";base64,", so it matches. "data:image/svg+xml,<svg" fails that region test, and a URI with
     * no comma gives -1 and is rejected.
     */
    public static boolean isImageDataURI(String i_uri) {
        if (i_uri.startsWith("data:")) {
            if (i_uri.startsWith("data:image/")) {
                int i_pos = i_uri.indexOf(',', 0);
                if (i_pos > 0) {
                    if (i_uri.regionMatches(
                            i_pos - ";base64".length(),
                            ";base64,",
                            0,
                            ";base64,".length())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see tv.selridor.swing.action.pHasActions#getActions()
     */
    public Object[] getActions() {
        return m_actions;
    }

    /* (non-Javadoc)
     * @see tv.selridor.swing.action.pHasActions#setActions(java.lang.Object[])
     */
    public void setActions(Object[] p_actions) {
        m_actions = p_actions;
    }

	@Override
	public String toJSONString() {
		pJSONObjectBuilder i_result = new pJSONObjectBuilder();
		append(i_result);
		return i_result.toJSONString();
	}

	/**
	 * Adds members only for values that are present: uri always, width and height as doubles when
	 * a dimension exists, then mime, lang and provider when valid. The thumbs array holds one
	 * {uri} object per comma-separated token of "thumbnail.uris".
	 */
	public void append(pJSONObjectBuilder p_builder) {
		p_builder.addMember("uri", getURI());
		String i_v;
		Dimension i_dim = getDimension();
		if (i_dim != null) {
			p_builder.addMember("width", Double.valueOf(i_dim.getWidth()));
			p_builder.addMember("height", Double.valueOf(i_dim.getHeight()));
		}
		MimeType i_value = getMimeType();
		if (i_value != null) {
			p_builder.addMember("mime", i_value.toString());
		}
		if (pString.isValid(i_v = getLanguage())) {
			p_builder.addMember("lang", i_v);
		}
		if (pString.isValid(i_v = pString.valueOf(getValue("thumbnail.uris"), null))) {
			p_builder.addArray("thumbs");
	        int[]
            i_data = pStringTrimTokenizer.nextSubstringData();
	        while (pStringTrimTokenizer.nextSubstring(i_v, ',', i_data)) {
	        	p_builder.addArrayObject();
	        	p_builder.addMember("uri", i_v, i_data[1], i_data[2]);
	        	p_builder.closeObject();
	        }
	        p_builder.closeArray();
		}
		if (pString.isValid(i_v = pString.valueOf(getValue("metadata.provider"), null))) {
			p_builder.addMember("provider", i_v);
		}
	}

}
