/*
 * Metadata for a library document. Dimension and duration are loaded lazily from the parent list's
 * stored properties, and the file comes from the document's resolved file. When the document has a
 * clone root, both values come from the root's metadata instead.
 */
package tv.selridor.fwrk.media.library;

import java.awt.Dimension;
import java.io.File;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.media.impl.pBaseMetadataImpl;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pDuration;

class pMediaLibrary$pMediaDocument$19 extends pBaseMetadataImpl
{
	final pMediaLibrary.pMediaDocument m_document;

	pMediaLibrary$pMediaDocument$19(pMediaLibrary.pMediaDocument p_document)
	{
		super();
		m_document=p_document;
	}

	public Dimension getDimension()
	{
		if (m_document.getCloneRoot()!=null)
			return(((pMediaLibrary.pMediaDocument)m_document.getCloneRoot()).getMetadata().getDimension());
		// The property is read only while the value is unset. A stored value that pString.isValid
		// rejects leaves it null, so the lookup repeats on the next call.
		if (super.getDimension()==null)
		{
			String value=m_document.m_data_parent_list.getProperty(m_document.getID(),"metadata.dimension");
			if (pString.isValid(value)==true)
				setDimension(pDimensionUtil.parse(value));
		}
		return(super.getDimension());
	}
	public pDuration getDuration()
	{
		if (m_document.getCloneRoot()!=null)
			return(((pMediaLibrary.pMediaDocument)m_document.getCloneRoot()).getMetadata().getDuration());
		if (super.getDuration()==null)
		{
			String value=m_document.m_data_parent_list.getProperty(m_document.getID(),"metadata.length");
			if (pString.isValid(value)==true)
				setDuration(pDuration.getInstance(value));
		}
		return(super.getDuration());
	}
	public File getFile()
	{
		return(m_document.getResolvedFile());
	}
}
