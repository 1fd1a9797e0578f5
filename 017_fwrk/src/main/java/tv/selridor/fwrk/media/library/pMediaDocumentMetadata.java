/*
 * Metadata for a library document that reads dimension and duration lazily from the document's
 * parent list properties and takes its file from the document's resolved file.
 */
package tv.selridor.fwrk.media.library;

import java.awt.Dimension;
import java.io.File;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.media.impl.pBaseMetadataImpl;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocument;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pDuration;

class pMediaDocumentMetadata extends pBaseMetadataImpl
{
	// attributes
	final pMediaDocument document;

	// constructors
	pMediaDocumentMetadata(pMediaDocument document)
		{
		this.document = document;
		}

	// implementation
	@Override
	public Dimension getDimension()
		{
		// A clone answers with its clone root's metadata, so copies never use their own values.
		if (document.getCloneRoot() != null)
		{
			return ((pMediaDocument) document.getCloneRoot()).getMetadata().getDimension();
		}
		// The first call parses the stored string and keeps it through the setter. If the property
		// is missing or invalid, the value stays null and is read again on the next call.
		if (super.getDimension() == null)
		{
			String i_dim = document.m_data_parent_list.getProperty(document.getID(), "metadata.dimension");
			if (pString.isValid(i_dim))
				setDimension(pDimensionUtil.parse(i_dim));
		}
		return super.getDimension();
		}

	@Override
	public pDuration getDuration()
		{
		if (document.getCloneRoot() != null)
		{
			return ((pMediaDocument) document.getCloneRoot()).getMetadata().getDuration();
		}
		if (super.getDuration() == null)
		{
			String i_duration = document.m_data_parent_list.getProperty(document.getID(), "metadata.length");
			if (pString.isValid(i_duration))
				setDuration(pDuration.getInstance(i_duration));
		}
		return super.getDuration();
		}

	@Override
	public File getFile()
		{
		return document.getResolvedFile();
		}
}
