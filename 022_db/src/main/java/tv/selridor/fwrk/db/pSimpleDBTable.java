/*
 * Contract for a table of string values addressed by an id and an optional name, with reads that
 * may fall back to a default, writes, search, counting and an explicit save, plus close and a
 * last-modified time.
 */
package tv.selridor.fwrk.db;

import java.io.Closeable;
import java.util.List;

import tv.selridor.ptools.util.pHasLastModified;

public interface pSimpleDBTable extends Closeable, pHasLastModified
{
  public void save()
    throws pSimpleDBException;

  public String getProperty(
    String p_id,
    CharSequence p_name
    )
    throws pSimpleDBException;

  public String getProperty(
    String p_id,
    CharSequence p_name,
    String p_default
    )
    throws pSimpleDBException;

  public void setProperty(
    String p_id,
    CharSequence p_name,
    String p_value
    )
    throws pSimpleDBException;

  public List<String> search(
    CharSequence p_name,
    String p_value,
    int p_start,
    int p_end,
    List<String> p_matches,
    boolean p_exact
    )
    throws pSimpleDBException;

  public long function_count(
    CharSequence p_cname,
    boolean p_distinct
    )
    throws pSimpleDBException;
}
