package tv.selridor.fwrk.matroska;

import org.ebml.Element;
import org.ebml.io.DataWriter;

import tv.selridor.fwrk.ebml.pMasterElement;

/**
 * Master Elements are elements that have a whole structure of likely other elements
 * inside.
 * 
 *
 */
public class pMatroskaSegment extends pMasterElement {

	/**
	 * When true, the header carries the EBML unknown-length marker instead of the real size.
	 */
	protected boolean bUnknownSize = false;
	
	public pMatroskaSegment(byte[]  type) {
		super(type);
	}
	
	/**
	 * @see org.ebml.Element#writeHeaderData(org.ebml.io.DataWriter)
	 */
	@Override
	public long writeHeaderData(DataWriter writer) {
		
		long len = 0;
	    byte[] type = getType();
	    len += type.length;
	    writer.write(type);
	    
	    byte[] size;
	    if ( bUnknownSize==true ) {
	    	
	    	// 5-byte coded size with all value bits set: "unknown length"
	    	
	    	size = new byte[5];
	    	// 0xFF >>> 4 gives 0x0F. Its four leading zeros and marker bit declare a 5-byte size,
	    	// and its low three bits plus the four 0xFF bytes set every value bit.
	    	size[0] = (byte)(0xFF >>> (size.length-1));
	    	for ( int i=1; i<size.length;i++)
	    		size[i] = (byte)0xFF;
	    } else {
	    	
	    	size = makeEbmlCodedSize(getSize());
	    }
	    len += size.length;
	    writer.write(size);
	    	    
	    // Bytes written: ID length plus the size length, which is 5 when the size is unknown.
	    return len;
	}
	
	/**
	 * @param bUnknownSize the bUnknownSize to set
	 */
	public void setUnknownSize(boolean bUnknownSize) {
		this.bUnknownSize = bUnknownSize;
	}

	/**
	 * @return the bUnknownSize
	 */
	public boolean getUnknownSize() {
		return bUnknownSize;
	}
}
