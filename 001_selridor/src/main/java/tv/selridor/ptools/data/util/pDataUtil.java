package tv.selridor.ptools.data.util;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

/**
 * Data tools.
 * 
 */

public class pDataUtil
{
  /**
   * pDataUtil instance.
   */
  private pDataUtil()
  {}

  /**
   * Marker interfaces that let a class state its mutability explicitly and override the built-in
   * list.
   */
  public static interface pMutable {}
  public static interface pImmutable {}

  // Mutable classes ...
  
  private static final HashSet<Class<?>> m_mutables=new HashSet<Class<?>>();
  
  static
  {
    // The lookup matches the exact class only. A subclass of Date such as java.sql.Timestamp is
    // not found here.
    m_mutables.add(StringBuilder.class);
    m_mutables.add(StringBuffer.class);
    m_mutables.add(Date.class);
    m_mutables.add(Calendar.class);
  }
  
  /**
   * Return whether the given object is mutable (its contents can be changed after it is created or not).
   * 
   * <p>The function return true if the object is <b>null</b>.</p>
   * 
   * <p>The function returns <b>false</b> for a <b>String</b> instance.</p>
   * 
   * <p>If the given object implements {@link pMutable} or {@link pImmutable} interface it will return whether it is mutable or not.</p>
   * 
   * <p>The function knows a number of standard Java mutable classes and return <b>true</b> if the given object is on of such classes.</p>
   * 
   * <p>In all other cases a <b>false</b> is returned meaning that the object is immutable.</p>
   * 
   * @param p_obj The object to check.
   * 
   * @return <b>true</b> if the object is mutable.
   */
  public static boolean isMutable(Object p_obj)
  {
    // Null is reported as mutable.
    if (p_obj==null)
      return true;
    
    if (p_obj instanceof String)
      return false;
    
    // pMutable is checked first, so a class implementing both markers counts as mutable.
    if (p_obj instanceof pMutable)
      return true;
    else if (p_obj instanceof pImmutable)
      return false;
    
    Class<?> i_class=p_obj.getClass();
    return m_mutables.contains(i_class);
  }
}
