package tv.selridor.ptools.data;

import java.util.regex.Pattern;

import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigPasswordProperty;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pThrowableUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;

/**
 * <p>A registered user represents a user home folder, properties and other user data like passwords and roles.</p>
 * 
 * <p>Class properties:</p>
 * <ul>
 * <li><b>object.(${ID}).value.password</b> - User password</li>
 * <li><b>object.(${ID}).value.locked</b> - Whether the user is locked or not</li>
 * </ul>
 * 
 * <p>See <b>tv.selridor.ptools.data.pRegisteredObject</b> for available value names.</p>
 * 
 * <p>User values are accessible using following path:</p>
 * <ul>
 * <li><b>object.(id).${Value_Name}</b> - User data value where ${Value_Name} is a full value name.</li>
 * </ul>
 * 
 * <p>Access example:</p>
 * <blockquote><pre>
 * ...
 * pRegisteredUser l_user = l_mgr.getUser("admin");
 * String l_role = (String) l_user.getValue("role.admin");
 * if (pBooleanUtil.convert(l_role)) {
 * 	  //admin role area
 * } else {
 * 	  //other role area
 * }
 * ...
 * </pre></blockquote>
 * 
 * <p>Internal flags used:</p>
 * <ul>
 * <li><b>admin role</b> - Set if <b>role.admin</b> is set to <b>true</b>.</li>
 * </ul>
 * 
 */

public class pRegisteredUser extends pRegisteredObject
{
  /**
   * Tag passed to the tracing utility for messages from this class.
   */
  public static final String TRACE_PREFIX="RegisteredUser";

  public static final pRegisteredUser[] OBJECT_EMPTY_ARRAY=new pRegisteredUser[0];
  
  /**
   * User account password.
   */
  public static final pConfigPasswordProperty PROP_USER_PASSWORD=new pConfigPasswordProperty("object.(${ID}).value.password","",true,true,true,false,false);

  /**
   * User account locked property.
   */
  public static final pConfigBooleanProperty PROP_USER_LOCKED=new pConfigBooleanProperty("object.(${ID}).value.locked",false,true,false,false,false,false);

  /**
   * Pattern for valid user account name (must not start with '@'). 
   */
  public static final Pattern PATTERN_USERNAME=Pattern.compile("^([^\0-\u007f\u00a0\u200b]|[A-Za-z])([^\0-\u007f\u00a0\u200b]|[A-Za-z0-9_.-]){3,31}$");

  /**
   * Pattern for valid user account fullname (Name and subname).
   */
  public static final Pattern PATTERN_FULLNAME=Pattern.compile("^([^\0-\u007f\u00a0\u200b]|[A-Za-z]).{3,255}$");

  /**
   * Internal flags index for <b>Administrator Role</b> flag.
   */
  private static final int FLAGS_ADMIN_ROLE_INDEX=reserveInternalFlagIndex();
  
  /**
   * Create an un-named user object.
   * 
   * The user is not added to any container by default.
   * 
   * @param p_manager User manager owner or null if none specified.
   * @param p_id User ID to use.
   */
  public pRegisteredUser(pRegisteredUserManager p_manager, String p_id)
  {
    super(p_manager,p_id);
    
    // Derives the admin flag from the stored values, so hasAdminRole is valid straight after
    // construction.
    readConfigHandler();
  }

  /**
   * Create a named user object with already generated <b>ID</b>.
   * 
   * The user is not added to any container by default.
   * 
   * @param p_manager User manager owner or null if none specified.
   * @param p_id User ID to use.
   * @param p_username The name of the user to use.
   * @param p_fullname The full name of the user to use.
   */
  public pRegisteredUser(pRegisteredUserManager p_manager, String p_id, String p_username, String p_fullname)
  {
    super(p_manager,p_id,p_username,p_fullname);
    
    readConfigHandler();
  }
  
  /**
   * Set user name.
   * 
   * See {@link tv.selridor.ptools.data.pRegisteredObject} for name restrictions.
   * 
   * @param p_name New user name.
   */
  public void setName(String p_name)
  {
    // Throws on a null name, because the matcher needs a non-null input.
    if (!PATTERN_USERNAME.matcher(p_name).matches())
      throw new IllegalArgumentException("Invalid username: "+p_name);

    super.setName(p_name);
  }

  /**
   * @see tv.selridor.ptools.data.pRegisteredObject#setFullname(java.lang.String)
   */
  public void setFullname(String p_name)
  {
    if (!PATTERN_FULLNAME.matcher(p_name).matches())
      throw new IllegalArgumentException("Invalid fullname: "+p_name);

    super.setFullname(p_name);
  }
   
  /**
   * <p>Compares the given password to the current user password and returns
   * <b>true</b> if they match.</p>
   * 
   * @param p_value The value to compare to.
   * 
   * @return <b>true</b> if the passwords match.
   */
  public boolean passwordMatches(String p_value)
  {
    String i_pwd=getConfigHandler().getString(PROP_USER_PASSWORD);
    
    // A missing or empty stored password is matched by a missing or empty given value. An account
    // with no password therefore accepts an empty login.
    if (!pString.isValid(i_pwd) && !pString.isValid(p_value))
      return true;
    
    if (pConfigPasswordProperty.matches(i_pwd,p_value))
      return true;
    
    return false;
  }
  
  /**
   * @see tv.selridor.ptools.data.pRegisteredObject#readConfigHandler()
   */
  public void readConfigHandler()
  {
    // The flag is cached from "role.admin" so hasAdminRole does not parse the value on every
    // access check.
    setInternalFlag(FLAGS_ADMIN_ROLE_INDEX,pBooleanUtil.convert(getValue("role.admin")));
    
    super.readConfigHandler();
  }
  
  /**
   * @see tv.selridor.ptools.data.pRegisteredObject#getValue(java.lang.String)
   */
  public Object getValue(String p_key)
  {
    // The key must not be null. "locked" and "password" come from the class properties, not from
    // the generic value store.
    if (p_key.equals("locked"))
      return getConfigHandler().getBoolean(PROP_USER_LOCKED);
    
    else if (p_key.equals("password"))
      return getConfigHandler().getString(PROP_USER_PASSWORD);
    
    return super.getValue(p_key);
  }
  
  /**
   * @see tv.selridor.ptools.data.pRegisteredObject#putValue(java.lang.String, java.lang.Object)
   */
  public void putValue(String p_key, Object p_value)
  {
    if (p_key==null)
      return;
    
    // "locked" cannot be written through this method. Writes are silently ignored.
    if (p_key.equals("locked"))
      return;
    
    else if (p_key.equals("password"))
    {
      try
      {
        String i_value=pString.valueOf(p_value,p_key);
        // The value is trimmed and mangled before it is stored. An empty value stores null, which
        // clears the password. If mangling fails, the previous password is kept and the error is
        // only traced.
        super.putValue("password",(!pString.isValid(i_value)?null:pConfigPasswordProperty.mangle(i_value.trim())));
      }
      catch (Exception ex) {pThrowableUtil.trace("RegisteredUser","Failed to mangle password",ex); return;}
    }

    else
    {
      super.putValue(p_key,p_value);

      // Keeps the cached admin flag in step with the newly written role value.
      if (p_key.equals("role.admin"))
        readConfigHandler();
    }
  }

  /**
   * <p>Return whether the given object is to be marked as private to the given user.</p>
   * 
   * <p>The process is performed as follows:</p>
   * <ol>
   * <li>The pHasSimpleAccessControl object is marked non-private if the given user has admin role</li>
   * <li>If target object is not private then it is marked non-private.</li>
   * <li>The pHasSimpleAccessControl object is marked non-private if list of comma-separated owners contains "$admin" and user has admin role</li>
   * <li>The pHasSimpleAccessControl object is marked non-private if list of comma-separated owners contains the user name.</li>
   * <li>In all other cases the pHasSimpleAccessControl object is marked private to that user.</li>
   * </ol>
   * 
   * @param p_obj Owners object.
   * @param p_user User to set priveleges to.
   * 
   * @return <b>true</b> if the given user is not listed as a user to which the given object is private to, or <b>false</b> if it is listed.
   */
  public static boolean isPrivate(pHasSimpleAccessControl p_obj, pRegisteredUser p_user)
  {
    String i_name=p_user.getName();
    
    // The user named "admin" and holders of the admin role see every object as non-private,
    // whatever its owners list says.
    if (i_name.equals("admin"))
      return false;
    
    if (hasAdminRole(p_user))
      return false;
    
    if (p_obj.isPrivate())
    {
      String i_owners=p_obj.getOwners();
      if (i_owners==null)
        i_owners=System.getProperty("user.name");
      int[] i_data=pStringTrimTokenizer.nextSubstringData();
      // Walks the comma-separated owners with surrounding blanks trimmed. i_data carries the
      // current token position between calls, so no substrings are allocated. "bob, alice" matches
      // the user "alice".
      while (pStringTrimTokenizer.nextSubstring(i_owners,',',i_data))
      {
        if (pString.equals(i_owners,i_data[1],i_data[2],i_name))
          return false;
        if (pString.equals(i_owners,i_data[1],i_data[2],"$admin"))
        {
          if (hasAdminRole(p_user))
            return false;
        }
      }
      
      return true;
    }
    else
      return false;
  }
  
  /**
   * Returns whether the given user is the owner of the given object.
   * 
   * @param p_obj The object to check.
   * @param p_user The user.
   * 
   * @return <b>true</b> if the given user is the owner.
   */
  public static boolean isOwner(pHasSimpleAccessControl p_obj, pRegisteredUser p_user)
  {
    String i_name=p_user.getName();
    
    if (i_name.equals("admin"))
      return true;
    
    if (hasAdminRole(p_user))
      return true;
    
    String i_owners=p_obj.getOwners();
    // A null or empty owners list makes every user an owner.
    if (!pString.isValid(i_owners))
      return true;
    
    int[] i_data=pStringTrimTokenizer.nextSubstringData();
    while (pStringTrimTokenizer.nextSubstring(i_owners,',',i_data))
    {
      if (pString.equals(i_owners,i_data[1],i_data[2],i_name))
        return true;
    }
    
    return false;
  }
  
  /**
   * Return <b>true</b> whether the given user has administrator role.
   * 
   * See {@link tv.selridor.ptools.data.pRegisteredObject} for possible values of the value <b>role.admin</b>.
   * 
   * @param p_user User object to check.
   * 
   * @return <b>true</b> if the user has administrator role.
   */
  public static boolean hasAdminRole(pRegisteredUser p_user)
  {
    return p_user.getInternalFlag(FLAGS_ADMIN_ROLE_INDEX);
  }
}
