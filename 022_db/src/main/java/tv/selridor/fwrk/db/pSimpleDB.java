/*
 * Contract for a named, described, closeable database that hands out tables by name.
 */
package tv.selridor.fwrk.db;

import java.io.Closeable;

import tv.selridor.ptools.data.pHasDescription;
import tv.selridor.ptools.util.pHasName;

public interface pSimpleDB extends Closeable, pHasName, pHasDescription
{
  public pSimpleDBTable getTable(
    String p_name
    )
    throws pSimpleDBException;
}
