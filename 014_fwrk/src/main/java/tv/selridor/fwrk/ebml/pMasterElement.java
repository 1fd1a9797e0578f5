/*
 * Extends the EBML master element so children can be added or removed while the declared data size
 * stays in step, and renders the element tree as indented text. Adding a child outside parsing, or
 * removing one, changes size by that child's total size and clears the header flag.
 * setDataForWrite clears the data flag. toString prints the flags as '-' (still set) or '*'
 * (cleared), then the name and sizes, then one tab-indented line per child, and recurses into
 * nested pMasterElement children.
 */
package tv.selridor.fwrk.ebml;

import org.ebml.Element;
import org.ebml.MasterElement;
import org.ebml.StringElement;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;

public class pMasterElement
       extends MasterElement
{
    private boolean m_data_write_header = true;
    private boolean m_data_write_data = true;

    public pMasterElement(byte[] type)
    {
        super(type);
    } // constructor

    /////////////////////////////////////////////////////////////////////////
    // Inheritance Methods

    public void addChildElement(Element elem, boolean parsing)
    {
      // The child is always appended, but size and the header flag change only when not parsing.
      // For example, adding a child of total size 12 to a master of size 40 makes its size 52.
      children.add(elem);
      if (!parsing)
      {
        size += elem.getTotalSize();
        m_data_write_header = false;
      }
    }

    public void addChildElement(Element elem)
    { // addChildElement
        // The library version handles the list and the size; this override only adds the clearing
        // of the header flag.
        super.addChildElement(elem);
        m_data_write_header = false;
    } // addChildElement

    /////////////////////////////////////////////////////////////////////////
    // New Methods

    public Element removeChildElement(byte[] p_type)
    {
        // Only the first child that matches is removed and returned; any later matches stay in the
        // list.
        for(int i = 0;i < children.size();i++)
        {
            Element elem = children.get( i );
            if ( elem.equals( p_type ) )
            {
                children.remove( i );
                // The total size counts the child's header as well as its data, which mirrors the
                // amount the non-parsing add put on.
                size -= elem.getTotalSize();
                m_data_write_header = false;
                return elem;
            }

        }
        // Nothing matched, so the list, the size and the flags are all unchanged.
        return null;

    } // removeChildElement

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
        i_result.append(")\n");

        // The subclasses are tested before the plain library types so that their own toString,
        // which includes the flags, is used. A plain StringElement also gets its value and the
        // value's length; any other element gets only its name and sizes.
        for(Element elem: children)
        {
            if (elem instanceof pBinaryElement)
            {
              i_result.append('\t');
              i_result.append(((pBinaryElement)elem).toString());
              i_result.append('\n');
            } // pBinaryElement
            else if (elem instanceof pStringElement)
            {
                i_result.append('\t');
                i_result.append(((pStringElement)elem).toString());
                i_result.append('\n');
            } // pStringElement
            else if (elem instanceof pMasterElement)
            {
                // The nested master's whole multi-line text is passed to pString.addPrefix with a
                // tab, rather than appended with a leading tab like the leaf lines.
                pString.addPrefix(i_result,((pMasterElement)elem).toString(),"\t");
            } // pMasterElement
            else
            {
                if (elem instanceof StringElement)
                {
                    i_result.append("\t");
                    i_result.append(elem.getElementType().name);
                    i_result.append(" (");
                    i_result.append(elem.getTotalSize());
                    i_result.append(":");
                    i_result.append(elem.getSize());
                    i_result.append(")"     );
                    i_result.append(" "     );
                    i_result.append(((StringElement)elem).getValue());
                    i_result.append(" ("     );
                    i_result.append(((StringElement)elem).getValue().length());
                    i_result.append(")\n"     );
                }
                else
                {
                    i_result.append("\t");
                    i_result.append(elem.getElementType().name);
                    i_result.append(" (");
                    i_result.append(elem.getTotalSize());
                    i_result.append(":");
                    i_result.append(elem.getSize());
                    i_result.append(")\n");
                }
            } // other elements
        } // for

        return i_result.toString();

    } // toString

    /////////////////////////////////////////////////////////////////////////

    public void setDataForWrite()
    { // setDataForWrite
        // Clears only the data flag; the header flag is left as it is.
        m_data_write_data = false;
    } // setDataForWrite

} // pMasterElement
