package tv.selridor.fwrk.document;

/**
 * Interface for objects whose document can be renamed.
 */
public interface pCanBeRenamedDocument
{
  /**
   * Lets callers find out whether renaming is supported before they call rename.
   */
  public boolean canRename();
  public boolean rename(Object p_source, String p_name);
}
