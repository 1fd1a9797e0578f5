package tv.selridor.fwrk.document;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.sanselan.Sanselan;

import tv.selridor.fwrk.document.file.pBMPFileDocumentType;
import tv.selridor.fwrk.document.file.pFileDocumentType;
import tv.selridor.fwrk.document.file.pGIFFileDocumentType;
import tv.selridor.fwrk.document.file.pImageFileDocumentTypeEx;
import tv.selridor.fwrk.document.file.pJPGFileDocumentType;
import tv.selridor.fwrk.document.file.pPNGFileDocumentType;
import tv.selridor.fwrk.document.file.pTIFFFileDocumentType;
import tv.selridor.fwrk.img.pImageSource;
import tv.selridor.fwrk.img.pImageUtil;
import tv.selridor.fwrk.img.pJPEGUtil;
import tv.selridor.ptools.data.pDataSource;
import tv.selridor.ptools.io.pSingleThreadByteArrayInputStream;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;

/**
 * <br>
 * <br>Description: <br>
 * image document
 *
 */
public class pImageDocument extends pObjectDocument implements pCanSaveDocumentAs {

	// Constantes
	public static final String TRACE_PREFIX = "ImageDocument";

	/**
	 * Formats vers lesquels une image peut √™tre convertie.
	 */
	private static pImageFileDocumentTypeEx[] CONVERSION_FORMATS;

	// Propri√©t√©s
	/**
	 * Contenu binaire de l'image, s'il est connu.
	 */
	private byte[] m_data_content;

	/**
	 * pImageFileDocumentType associ√©
	 */
	private pFileDocumentType m_file_type;

	// Constructeurs

	/**
	 * Constructeur √† partir d'une image.
	 *
	 * @param p_object
	 *            InputStream, pImageSource ou pDataSource
	 */
	public pImageDocument(Object p_object) {
		super(p_object);
	}

	// M√©thodes support

	public Image getImage() throws Exception {

		// Lire le flux
		if (getObject() instanceof InputStream)
			return ImageIO.read((InputStream) getObject());

		// Source d'image
		if (getObject() instanceof pImageSource)
			return ((pImageSource) getObject()).getImage();

		// Peut-√™tre DataSource
		return null;
	}

	public void setContent(byte[] p_content) {
		m_data_content = p_content;
	}

	/**
	 * Retourne le content du fichier, pourvu que l'original ne soit pas une image du framework
	 */
	public byte[] getContent() {

		// Contenu √† partir du datasource de l'image
		if (m_data_content == null && getObject() instanceof pDataSource) {
			try {
				return ((pDataSource) getObject()).getBinaryData();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return m_data_content;
	}

	public pFileDocumentType getFileType() {
		return m_file_type;
	}

	public void setFileType(pFileDocumentType p_type) {
		m_file_type = p_type;
	}

	public pDocument[] getSiblings() {
		return pDocument.DOCUMENTS_EMPTY_ARRAY;
	}

	public String toDataURL() {

		// Lire le contenu de l'image; L'assumer en JPEG
		return "data:image/jpeg;base64,".concat(Base64.encode(getContent()));
	}

	// M√©thodes pures

	/**
	 * @param p_file
	 * @param p_catchExceptions
	 * @throws Exception
	 */
	public void saveDocumentAs(File p_file, boolean p_catchExceptions) throws Exception {

		byte[] i_content = m_data_content == null && getObject() instanceof pDataSource
				? ((pDataSource) getObject()).getBinaryData() : getContent();

		// V√©rifier si le contenu doit √™tre converti (dans un m√©thode)
		if (i_content != null) {

			// Le document doit-il √™tre converti ... sinon, la copie binaire a le m√™me r√©sultat
			if (getFileType() != null && !getFileType().accept(p_file))

			// Moyen de v√©rifier si une conversion est possible
			// et d'ex√©cuter une conversion
			{
				// The first format accepting the target wins, in BMP, GIF, JPG, PNG, TIFF order.
				for (pImageFileDocumentTypeEx i_format : getConversionFormats()) {

					// Devrait-il √™tre converti, est-il conpatible
					if (i_format.accept(p_file)) {

						// Lire le contenu de l'image
						Image i_img = ImageIO.read(new pSingleThreadByteArrayInputStream(i_content));
						save(i_img, p_file, i_format);

						// C'est fini.
						return;
					}
				}
			}

			// Trace destination
			if (pStaticTraceImpl.isInfoEnabled())
				pStaticTraceImpl.info(TRACE_PREFIX, "Copying document into: ", p_file.getAbsolutePath(), "...");

			pUnix.createFileFolder(p_file);
			pUnix.writeFile(i_content, p_file);

			// Trace destination
			if (pStaticTraceImpl.isInfoEnabled())
				pStaticTraceImpl.info(TRACE_PREFIX, "Copying document into: ", p_file.getAbsolutePath(), "... Done.");

			return;
		}

		// Devrait-il √™tre converti ?
		Image i_img = getImage();
		// With no content and no image, nothing is written and no error is raised.
		if (i_img != null) {

			// Le document doit-il √™tre converti ... sinon, la copie binaire a le m√™me r√©sultat
			if (getFileType() != null && !getFileType().accept(p_file))

			// Moyen de v√©rifier si une conversion est possible
			// et d'ex√©cuter une conversion
			{
				for (pImageFileDocumentTypeEx i_format : getConversionFormats()) {

					// Devrait-il √™tre converti, est-il conpatible
					if (i_format.accept(p_file)) {
						save(i_img, p_file, i_format);

						// C'est fini.
						return;
					}
				}
			}

			// Trace destination
			if (pStaticTraceImpl.isInfoEnabled())
				pStaticTraceImpl.info(TRACE_PREFIX, "Copying document into: ", p_file.getAbsolutePath(), "...");

			// With no matching format, the image is always written as JPEG, whatever the target's
			// name.
			save(i_img, p_file, pJPGFileDocumentType.getDefaultInstance());

			// Trace destination
			if (pStaticTraceImpl.isInfoEnabled())
				pStaticTraceImpl.info(TRACE_PREFIX, "Copying document into: ", p_file.getAbsolutePath(), "... Done.");
		}
	}

	// M√©thodes sp√©cifiques

	public static void save(Image p_image, File p_file, pImageFileDocumentTypeEx p_type) throws Exception {

		// Trace destination
		if (pStaticTraceImpl.isInfoEnabled())
			pStaticTraceImpl.info(TRACE_PREFIX, "Converting image into: ", p_file.getAbsolutePath(), "...");

		// Parent folders are created before either writer opens the file.
		pUnix.createFileFolder(p_file);

		// Le JPEG passe par pJPEGUtil, les autres formats par Sanselan
		if (p_type.getSanselanImageFormat() == pJPGFileDocumentType.getDefaultInstance().getSanselanImageFormat())
			pJPEGUtil.write(pImageUtil.renderImage(p_image), p_file);
		else
			Sanselan.writeImage(pImageUtil.renderImage(p_image), p_file, p_type.getSanselanImageFormat(), null);

		// Trace destination
		if (pStaticTraceImpl.isInfoEnabled())
			pStaticTraceImpl.info(TRACE_PREFIX, "Converting image into: ", p_file.getAbsolutePath(), "... Done.");
	}

	/**
	 * Built once under the class lock. Every caller gets the same array, so changing it affects
	 * all of them, and its order decides which conversion is used.
	 */
	public synchronized static pImageFileDocumentTypeEx[] getConversionFormats() {

		if (CONVERSION_FORMATS == null)
			CONVERSION_FORMATS =
					new pImageFileDocumentTypeEx[] { pBMPFileDocumentType.getDefaultInstance(), pGIFFileDocumentType.getDefaultInstance(),
							pJPGFileDocumentType.getDefaultInstance(), pPNGFileDocumentType.getDefaultInstance(),
							pTIFFFileDocumentType.getDefaultInstance() };

		return CONVERSION_FORMATS;
	}
}
