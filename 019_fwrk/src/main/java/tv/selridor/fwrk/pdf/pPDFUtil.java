/*
 * Renders the first page of a PDF into a cached JPEG thumbnail and offers a small command line for
 * printing titles or building thumbnails. accept screens the input file. createThumbnail either
 * reuses a thumbnail that is newer than the PDF or renders a new one. main calls pdfbox directly
 * for titles and calls createThumbnail for thumbnails. The synchronized getter hands out one
 * shared instance.
 */
package tv.selridor.fwrk.pdf;

import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;

import tv.selridor.fwrk.document.file.pPDFFileDocumentType;
import tv.selridor.fwrk.img.pImageUtil;
import tv.selridor.fwrk.img.pJPEGUtil;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFilenameUtil;

public class pPDFUtil {

    public static final String TRACE_PREFIX = "PDFUtil";

    // ----------------------------------------------------------------------------------

    private static pPDFUtil DEFAULT = null;

    // ----------------------------------------------------------------------------------

    private pPDFUtil() {
        super();
    }

    // ----------------------------------------------------------------------------------

    public boolean accept(File p_file) {
        if (!p_file.exists()) {
            return false;
        }

        if (!p_file.canRead()) {
            return false;
        }

        if (!pPDFFileDocumentType.getDefaultInstance().accept(p_file)) {
            return false;
        }

        if (p_file.getAbsoluteFile().getParent() == null) {
            return false;
        }
        return true;
    }

    // ----------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public File createThumbnail(File p_file) {
        if (!accept(p_file)) {
            return null;
        }

        if (pStaticTraceImpl.isDebugEnabled()) {
            pStaticTraceImpl.debug(TRACE_PREFIX, "Reading PDF file: ", p_file.getAbsolutePath(), ":thumb");
        }

        // Builds the thumbnail path under the PDF's own folder from the file, the "=Thumbs/"
        // prefix and a ".jpg" suffix.
        File i_thumb = new File(p_file.getParent(), pFilenameUtil.getName("=Thumbs/", p_file, ".jpg").toString());
        // Reuses the thumbnail only when it is strictly newer than the PDF, so a thumbnail with
        // the same modification time as the PDF is rendered again.
        if (i_thumb.exists() && i_thumb.isFile() && (i_thumb.lastModified() > p_file.lastModified())) {
            return i_thumb;
        }

        if (pStaticTraceImpl.isDebugEnabled()) {
            pStaticTraceImpl.debug(TRACE_PREFIX, "Reading PDF file: ", p_file.getAbsolutePath(), "...");
        }

        PDDocument i_doc = null;
        try {
            i_doc = PDDocument.load(p_file);
            // A document with no pages skips this block, and the method returns null after the
            // finally block closes the document.
            List<PDPage> pages = i_doc.getDocumentCatalog().getAllPages();
            if (pages.size() > 0) {
                int resolution;
                try {
                    resolution = Toolkit.getDefaultToolkit().getScreenResolution();
                } catch (HeadlessException ex) {
                    // Without a display the screen resolution is unavailable, so 600 is used as
                    // the rendering resolution.
                    resolution = 600;
                }

                // Every page's crop box is reset to its media box, even though only the first page
                // is rendered below.
                for (int i = 0; i < pages.size(); i++) {
                    PDPage page = pages.get(i);
                    page.setCropBox(page.getMediaBox());
                }

                PDPage page = pages.get(0);

                if (pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info(TRACE_PREFIX, "Rendering page 1 from file: ", p_file.getAbsolutePath());
                }
                Image i_img = page.convertToImage(BufferedImage.TYPE_INT_RGB, resolution);
                // Passes the rendered image to the scaling helper with 600 as the target height,
                // then creates the parent folders before writing the JPEG.
                i_img = pImageUtil.getScaledInstanceForHeight(i_img, 600, Image.SCALE_SMOOTH);
                pUnix.createFileFolder(i_thumb);
                pJPEGUtil.write(pImageUtil.renderImage(i_img), i_thumb);

                if (pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info(TRACE_PREFIX, "Rendered page 1 from file: ", p_file.getAbsolutePath(), ": ", i_thumb.getAbsolutePath());
                }
                return i_thumb;
            }
        } catch (Throwable ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read data from PDF file: ", p_file.getAbsolutePath(), ex);
            }
        } finally {
            pCloseableUtil.close(i_doc, TRACE_PREFIX, p_file);
        }
        return null;
    }

    // ----------------------------------------------------------------------------------

    public static synchronized pPDFUtil getDefaultInstance() {
        if (DEFAULT == null) {
            DEFAULT = new pPDFUtil();
        }
        return DEFAULT;
    }

    // ----------------------------------------------------------------------------------

    public static void main(String[] p_args) {
        try {
            // With "-title", each later argument is loaded and its title is printed. A file that
            // fails is logged and closed on its own, so the loop moves on to the next file.
            if ((p_args.length > 0) && p_args[0].equals("-title")) {
                for (int i = 1; i < p_args.length; i++) {
                    PDDocument i_doc = null;
                    File i_file = new File(p_args[i]);
                    try {
                        i_doc = PDDocument.load(i_file);
                        PDDocumentInformation i_info = i_doc.getDocumentInformation();
                        if (i_info != null) {
                            System.out.println(i_info.getTitle());
                        }
                    } catch (Throwable ex) {
                        if (pStaticTraceImpl.isErrorEnabled()) {
                            pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read PDF document: ", i_file.getAbsolutePath(), ex);
                        }
                    } finally {
                        // The null check covers a load that failed before i_doc was assigned.
                        if (i_doc != null) {
                            try {
                                i_doc.close();
                            } catch (IOException ex) {
                                if (pStaticTraceImpl.isErrorEnabled()) {
                                    pStaticTraceImpl.error(TRACE_PREFIX, "Failed to close PDF document: ", i_file.getAbsolutePath(), ex);
                                }
                            }
                        }
                    }
                }
            }

            // With "-thumb", each later argument goes through createThumbnail, and its null result
            // is ignored. Any other first argument does nothing.
            if ((p_args.length > 0) && p_args[0].equals("-thumb")) {
                for (int i = 1; i < p_args.length; i++) {
                    pPDFUtil.getDefaultInstance().createThumbnail(new File(p_args[i]));
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    // ----------------------------------------------------------------------------------

}
