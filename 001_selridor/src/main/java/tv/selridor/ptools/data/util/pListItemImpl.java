/*
 * A named list entry that holds a value, optional details and a read-only switch, where the name
 * and details fall back to the value when unset. While the item is read-only, writes through
 * setName, setValue and setDetails are silently ignored. setValue sets an edited flag when the
 * stored value changes, and that flag stays set until setEdited clears it. Equality and hashing
 * use the resolved name, so two items match when their names or fallback value strings are equal.
 */
package tv.selridor.ptools.data.util;

import tv.selridor.ptools.string.pStringProviders;

/**
 * List item logic.
 * 
 */

public class pListItemImpl implements pListItem
{
  private String m_name;
  private Object m_value;
  private Object m_details;
  
  private boolean m_readOnly=true;
  private boolean m_edited=false;
  
  public pListItemImpl(Object p_value)
  {
    this(null,p_value,p_value,true);
  }

  public pListItemImpl(String p_name, Object p_value)
  {
    this(p_name,p_value,p_value,true);
  }

  public pListItemImpl(String p_name, Object p_value, Object p_details)
  {
    this(p_name,p_value,p_details,true);
  }
  
  public pListItemImpl(String p_name, Object p_value, Object p_details, boolean p_readOnly)
  {
    this(p_name,p_value,p_details,p_readOnly,null);
  }
  
  /**
   * Writes are opened first so the setters take effect, the edited flag raised by the initial
   * value is cleared, and the requested read-only state is applied last; the shorter constructors
   * pass true.
   */
  public pListItemImpl(String p_name, Object p_value, Object p_details, boolean p_readOnly, Object p_group)
  {
    setReadOnly(false);
    setName(p_name);
    setValue(p_value);
    m_edited=false;
    setDetails(p_details);
    setGroup(p_group);
    setReadOnly(p_readOnly);
  }

  @Override public String getName()
  {
    // With no explicit name, the value's string form from the default pStringProviders instance is
    // used.
    return (m_name==null ? pStringProviders.getDefaultInstance().toString(getValue()) : m_name);
  }
  
  @Override public void setName(String p_name)
  {
    if (canWrite())
      m_name=p_name;
  }
  
  @Override public Object getValue()
  {
    return m_value;
  }
  
  @Override public void setValue(Object p_value)
  {
    if (canWrite())
    {
      // Null and non-null are compared first so equals is only called on two non-null values; for
      // example, "a" to "a" leaves the flag alone, while "a" to null sets it.
      if (m_value!=null && p_value==null) m_edited=true;
      if (m_value==null && p_value!=null) m_edited=true;
      if (m_value!=null && p_value!=null && !m_value.equals(p_value)) m_edited=true;
      m_value=p_value;
    }
  }

  public boolean edited()
  {
    return m_edited;
  }

  public void setEdited(boolean p_set)
  {
    m_edited=p_set;
  }
  
  @Override public Object getDetails()
  {
    return (m_details!=null ? m_details : getValue());
  }

  @Override public void setDetails(Object p_details)
  {
    if (canWrite())
      m_details=p_details;
  }
  
  @Override public Object getGroup()
  {
    return null;
  }
  
  @Override public void setGroup(Object p_group)
  {
  }
  
  @Override public boolean canWrite()
  {
    return !m_readOnly;
  }
  
  public void setReadOnly(boolean p_set)
  {
    m_readOnly=p_set;
  }
  
  @Override public boolean equals(Object p_object)
  {
    // Compares resolved names, so two unnamed items holding equal values are equal.
    if (p_object instanceof pListItem)
      return getName().equals(((pListItem)p_object).getName());
    else
      return false;
  }
  
  @Override public int hashCode()
  {
    return getName().hashCode();
  }

  @Override public String toString()
  {
    return getName();
  }
}
