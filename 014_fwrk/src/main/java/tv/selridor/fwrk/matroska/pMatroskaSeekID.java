/*
 * Pairs a Matroska doc type with a position, starting at 0, in package-private fields.
 */
package tv.selridor.fwrk.matroska;

import org.ebml.matroska.MatroskaDocType;

public class pMatroskaSeekID
{
	MatroskaDocType m_type;
	long m_position = 0;
}
