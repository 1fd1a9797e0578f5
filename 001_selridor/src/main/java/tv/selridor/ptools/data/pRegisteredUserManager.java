package tv.selridor.ptools.data;

import java.util.UUID;

import tv.selridor.ptools.lang.pDuplicateNameException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pString;

public class pRegisteredUserManager extends pConcurrentRegisteredObjectManager
{
  /**
   * Create an un-named and un-ID'ed registered object manager.
   */
  public pRegisteredUserManager()
  {
    super();
  }

  /**
   * Create a named user manager with already generated <b>ID</b>.
   * 
   * @param p_id The ID to set.
   * @param p_name The name to set.
   */
  public pRegisteredUserManager(String p_id, String p_name)
  {
    super(p_id,p_name);
  }
  
  /**
   * @see tv.selridor.ptools.data.pRegisteredObjectManager#createRegisteredObject(java.lang.String)
   */
  protected pRegisteredObject createRegisteredObject(String p_id) {return new pRegisteredUser(this,p_id);}

  /**
   * Get a user object.
   * 
   * @param p_username The name of the user to get.
   * 
   * @return The user object or null if name is not registered.
   */
  public pRegisteredUser getUser(CharSequence p_username)
  {
    return (pRegisteredUser)getRegisteredObject(p_username);
  }

  /**
   * Get the user name signaled with the given char list.
   * 
   * @param p_username The char list containing the user name.
   * @param p_start The start character index (inclusive).
   * @param p_end The end character index (exclusive).
   * 
   * @return User if found or null if it could not be found.
   */
  public pRegisteredUser getUser(CharSequence p_username, int p_start, int p_end)
  {
    return (pRegisteredUser)getRegisteredObject(p_username,p_start,p_end);
  }

  /**
   * Create a user.
   * 
   * @param p_username The name of the user.
   * @param p_add Add to the container.
   * 
   * @return The created user.
   * 
   * @throws IllegalArgumentException
   * @throws pDuplicateNameException
   */
  public pRegisteredUser createUser(String p_username, boolean p_add) throws IllegalArgumentException, pDuplicateNameException
  {
    // Rejects null or empty names with a clearer message before the pattern check.
    if (!pString.isValid(p_username))
      throw new IllegalArgumentException("A new user name cannot be null or empty");

    if (!pRegisteredUser.PATTERN_USERNAME.matcher(p_username).matches())
      throw new IllegalArgumentException("Invalid username: "+p_username);

    // Convert username to lowercase
    
    p_username=p_username.toLowerCase();
    
    // The existence check and the add happen under one lock, so two concurrent createUser calls
    // cannot both add the same name. With p_add false, nothing is reserved.
    synchronized (this)
    {
      if (getUser(p_username)!=null)
        throw new pDuplicateNameException("The user already exists");
      
      // A random UUID is the ID. The name is set separately and checked again by setName.
      pRegisteredObject i_user=createRegisteredObject(UUID.randomUUID().toString());
      // Copies the manager's properties before the name is set, so the new user's configuration
      // starts from the manager's.
      i_user.setComponentProperties(getComponentProperties());
      i_user.setUserProperties(getUserProperties());
      i_user.setName(p_username);
      
      if (p_add)
        addRegisteredObject(i_user); 
      
      return (pRegisteredUser)i_user;
    }
  }
  
  /**
   * Returns <b>true</b> if the user is disabled.
   * 
   * @param p_user The user.
   * 
   * @return <b>true</b> if the user is disabled
   */
  public boolean userIsDisabled(pRegisteredUser p_user)
  {
    Object i_value=p_user.getValue("role.disabled");
    
    // A missing or unparsable value counts as not disabled.
    return pBooleanUtil.convert(i_value,false);
  }
  
  /**
   * Returns <b>true</b> if the user is locked.
   * 
   * @param p_user The user.
   * 
   * @return <b>true</b> if the user is locked
   */
  public boolean userIsLocked(pRegisteredUser p_user)
  {
    // Reads "role.locked", which is separate from the "locked" key that pRegisteredUser.getValue
    // maps to the locked property.
    Object i_value=p_user.getValue("role.locked");
    
    return pBooleanUtil.convert(i_value,false);
  }
  
  /**
   * Enable/disable the given user.
   * 
   * @param p_user The user.
   * @param p_set Enabled if <b>true</b> or disabled if <b>false</b>.
   */
  public void enableUser(pRegisteredUser p_user, boolean p_set)
  {
    // The value is inverted: enabling stores "false" under "role.disabled".
    p_user.putValue("role.disabled",(p_set?"false":"true"));
  }

  /**
   * Lock/unlock the given user.
   * 
   * @param p_user The user.
   * @param p_set Locked if <b>true</b> or unlocked if <b>false</b>.
   */
  public void lockUser(pRegisteredUser p_user, boolean p_set)
  {
    p_user.putValue("role.locked",(p_set?"true":"false"));
  }
}
