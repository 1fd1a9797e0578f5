package tv.selridor.fwrk.ebml;

import org.ebml.StringElement;

import tv.selridor.ptools.lang.pBaseStringBuilder;

/**
 * String element that tracks, like pBinaryElement, whether its data changed since creation, and
 * prints its value with its size.
 */
public class pStringElement extends StringElement
{
    public pStringElement(byte[] type)
    {
        super(type);

    } // constructor

    public pStringElement(byte[] type, String encoding)
    {
        super(type, encoding);

    } // constructor

    /**
     * Both flags start true and show as "-" in toString. setData clears them, and cleared flags
     * show as "*".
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
        i_result.append(") ");
        i_result.append(getValue());

        return i_result.toString();

    } // toString

} // pStringElement
