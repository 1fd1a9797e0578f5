/*
 * Extends the library's Matroska doc type with extra element ids and element types, and makes the
 * parser build this package's element subclasses. init runs the base setup and then walks the type
 * tree from the root. It adds PrevUID and NextUID under SegmentInfo, and TargetEditionUID and
 * TargetTypeValue under each Tag's TagTargets. createElement first asks createElementImpl, which
 * maps master, binary, string and ASCII string types to pMasterElement, pBinaryElement and
 * pStringElement and hands every other type to the type's own createElement. The block, segment,
 * cluster and unknown fallbacks run only if that step returns null.
 */
package tv.selridor.fwrk.matroska;

import org.ebml.BinaryElement;
import org.ebml.Element;
import org.ebml.ElementType;
import org.ebml.matroska.MatroskaBlock;
import org.ebml.matroska.MatroskaCluster;
import org.ebml.matroska.MatroskaDocType;

import tv.selridor.fwrk.ebml.pBinaryElement;
import tv.selridor.fwrk.ebml.pMasterElement;
import tv.selridor.fwrk.ebml.pStringElement;

public class pMatroskaDocType extends MatroskaDocType
{

  /**
   * EBML id bytes, kept as byte arrays so they can serve directly as ElementType ids, as init
   * does.
   */
  public static final byte[] Cueing_Id  = { 0x1C,0x53,(byte)0xBB,0x6B };
  public static final byte[] PrevUID_Id = { 0x3C,(byte)0xB9,0x23 };
  public static final byte[] NextUID_Id = { 0x3E,(byte)0xB9,0x23 };

  public static final byte[] TagLanguage_Id = { 0x44,0x7A };
  public static final byte[] TagDefault_Id  = { 0x44,(byte)0x84 };

  public static final byte[] TagTargetTypeValue_Id = { 0x68,(byte)0xCA };
  public static final byte[] TagTargetEditionUID_Id = { 0x63,(byte)0xC9 };

  public static final byte[] FlagEnabled_Id   = { (byte)0xB9 };
  public static final byte[] FlagDefault_Id   = { (byte)0x88 };
  public static final byte[] FlagForced_Id    = { 0x55,(byte)0xAA };

  public static final byte[] ChapString       = { (byte)0x85 };
  public static final byte[] ChapLanguage     = { 0x43,0x7C };
  public static final byte[] ChapCountry      = { 0x43,0x7E };

  /////////////////////////////////////////////////////////////////////////
  //  Constructor Data Members
  // NONE

  static public pMatroskaDocType obj = new pMatroskaDocType();

  /////////////////////////////////////////////////////////////////////////
  //  Hierarchy


  protected void init()
  {
     // The base init must run first so that type.children already holds the library's tree before
     // this method extends it.
     super.init();

    ElementType level2;
    ElementType level4;

    // Ids are compared with ==, by reference, so a node matches only when it holds the very array
    // named by the library's id field.
    for (ElementType level0 : type.children)
    { // all level0
      if (level0.id == Segment_Id)
      { // Segment_Id
        for (ElementType level1 : level0.children)
        { // all level1
          if (level1.id == SegmentInfo_Id)
          { // SegmentInfo_Id
              // PrevUID and NextUID are added as level-2 binary leaves with no children.
              level2 = new ElementType("PrevUID",
                                       (short)2,
                                       PrevUID_Id,
                                       ElementType.BINARY_ELEMENT,
                                       null);
              level1.children.add( level2 );
              level2 = new ElementType("NextUID",
                                       (short)2,
                                       NextUID_Id,
                                       ElementType.BINARY_ELEMENT,
                                       null);
              level1.children.add( level2 );
          } // SegmentInfo_Id

          if (level1.id == Tags_Id)
          { // Tags_Id
            for (ElementType i_level2 : level1.children)
            { // all level2
               if (i_level2.id == Tag_Id)
              { // Tag_Id
                for (ElementType i_level3 : i_level2.children)
                { // all level3
                  if (i_level3.id == TagTargets_Id)
                  { // TagTargets_Id
                    // Added at level 4 inside TagTargets: TargetEditionUID is parsed as an
                    // unsigned integer, while TargetTypeValue is parsed as binary.
                    level4 = new ElementType("TargetEditionUID",
                                             (short)4,
                                             TagTargetEditionUID_Id,
                                             ElementType.UINTEGER_ELEMENT,
                                             null);
                    i_level3.children.add( level4 );
                    level4 = new ElementType("TargetTypeValue",
                                             (short)4,
                                             TagTargetTypeValue_Id,
                                             ElementType.BINARY_ELEMENT,
                                             null);
                    i_level3.children.add( level4 );
                  } // TagTargets_Id
                } // all level3
              } // Tag_Id
            } // all level2
          } // Tags_Id
        } // all level1
      } // Segment_Id
    } // all level0

  }

  ////////////////////////////////////////////////////////////////////////////
  //  Element Creation

  public Element createElement(ElementType type)
  {
     Element elem = null;

    // createElementImpl ends by calling type.createElement(), so the branches below run only when
    // that returns null.
    Object o = createElementImpl(type);
    if (o == null)
    {
      if (type.type == BLOCK_ELEMENT)
      {
        o = new MatroskaBlock(type.id);
      }
      else if (type.type == SEGMENT_ELEMENT)
      {
        // Segments become pMatroskaSegment, so they get the pMasterElement child tracking and
        // flags.
        o = new pMatroskaSegment(type.id);
      }
      else if (type.type == CLUSTER_ELEMENT)
      {
        o = new MatroskaCluster(type.id);
      }
      else if (type.type == ElementType.UNKNOWN_ELEMENT)
      {
         o = new BinaryElement(type.id);
      }
      else
      {
          // A null result whose type is not block, segment, cluster or unknown aborts element
          // creation with an unchecked exception.
          throw new RuntimeException("Error: Unknown Element Type");
      }
      ((Element)o).setElementType(type);
    }

    elem = (Element) o;

    return elem;
  }

  public Element createElementImpl(ElementType type)
  {
    Element elem = null;
    if (type.type == ElementType.MASTER_ELEMENT)
    { // Master Element
      elem = new pMasterElement(type.id);
      elem.setElementType(type);
    } // Master Element
    else if (type.type == ElementType.BINARY_ELEMENT)
    { // Binary Element
      elem = new pBinaryElement(type.id);
      elem.setElementType(type);
    } // Binary Element
    else if (type.type == ElementType.STRING_ELEMENT)
    { // String Element
      elem = new pStringElement(type.id);
      elem.setElementType(type);
    } // String Element

    else if (type.type == ElementType.ASCII_STRING_ELEMENT)
    { // Ascii String Element
      // ASCII strings pass the "US-ASCII" charset name; plain strings use pStringElement's
      // one-argument constructor.
      elem = new pStringElement(type.id, "US-ASCII");
      elem.setElementType(type);
    } // Ascii String Element
    else
    {
    	elem = type.createElement();
    }
    
    return elem;

  } // createElementImpl

} // pMatroskaDocType
