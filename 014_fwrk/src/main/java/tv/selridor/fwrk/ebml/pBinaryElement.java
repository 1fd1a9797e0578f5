/*
 * Extends the EBML library's binary element with two flags and a writeData that pads the payload
 * with zero bytes until it reaches the declared size. setData and changeSize both clear the flags.
 * toString prints each flag as '-' while it is still set and '*' once it is cleared, then the
 * element type name and its total and data sizes.
 */
package tv.selridor.fwrk.ebml;

import org.ebml.BinaryElement;
import org.ebml.io.DataWriter;

import tv.selridor.ptools.lang.pBaseStringBuilder;

public class pBinaryElement extends BinaryElement
{
    public pBinaryElement(byte[] type)
    {
        super(type);

    } // constructor

    /**
     * Both flags start true, and setData and changeSize set them false; in the code shown, only
     * toString reads them.
     */
    private boolean m_data_write_header = true;
    private boolean m_data_write_data   = true;

    /////////////////////////////////////////////////////////////////////////
    // Inheritance Methods

    public void setData(byte[] data)
    { // setData
        super.setData(data);
        m_data_write_header = false;
        m_data_write_data   = false;
    } // setData

    public void changeSize(long size)
    {
        super.setSize(size);
        m_data_write_header = false;
        m_data_write_data   = false;
    }

    /**
     * One-byte zero buffer that the padding loop writes repeatedly.
     */
    private static byte[] ZERO = new byte[1];

    public long writeData(DataWriter writer)
    { // writeData
        // The base class writes the stored bytes first; the loop then tops the count up to
        // getSize(). For example, after changeSize(10) with 7 data bytes, 7 are written and three
        // zero bytes follow, so the method returns 10.
        long n = super.writeData(writer);

        // pad with zero bytes up to the declared size
        while (n < getSize())
        {
            n += writer.write(ZERO,0, ZERO.length);
        }
        return n;

    } // writeData

    /////////////////////////////////////////////////////////////////////////

    public String toString()
    { // toString
        pBaseStringBuilder i_result = new pBaseStringBuilder();

        i_result.append(m_data_write_header ? "-" : "*");
        i_result.append(m_data_write_data   ? "-" : "*");
        i_result.append(getElementType().name);
        i_result.append(" (");
        i_result.append(getTotalSize());
        i_result.append(":");
        i_result.append(getSize());
        i_result.append(")");

        return i_result.toString();

    } // toString

} // pBinaryElement
