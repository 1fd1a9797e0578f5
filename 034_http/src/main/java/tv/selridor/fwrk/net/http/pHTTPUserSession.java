/*
 * Represents one HTTP user session, tied to an optional registered user and an expiry time and
 * identified by a random UUID string passed to the base ID class. Lookups by key go first to the
 * two reserved keys "name" and "display.name", then to values stored on the session, then to the
 * registered user's own values. Writes with "display.name" go to a local full-name override, and
 * every other key is stored on the session. Equality and hashing depend only on the session ID.
 */
package tv.selridor.fwrk.net.http;

import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pConcurrentDefaultHasValues;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pHasFullName;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pUUIDUtil;

public class pHTTPUserSession extends pDefaultHasID implements pHasValues, pHasFullName
   {
    /**
     * Shared zero-length array, usable wherever an empty session array is needed.
     */
    public static final pHTTPUserSession []OBJECT_EMPTY_ARRAY=new pHTTPUserSession[0];

    /**
     * Local display-name override. getFullName reads it only when there is no registered user.
     */
    private       String                      m_data_fullname;
    private       long                        m_data_expiration_date;
    /**
     * Per-session values. They are checked before the registered user's values, so they shadow any
     * user value with the same key.
     */
    private final pConcurrentDefaultHasValues m_data_user_values=new pConcurrentDefaultHasValues();
    private final pRegisteredUser             m_data_user;
    /**
     * Handed out by getUserLock. No method here acquires it, so callers must coordinate through
     * it.
     */
    private final ReentrantReadWriteLock      m_data_lock=new ReentrantReadWriteLock();

    public pHTTPUserSession(pRegisteredUser p_user,long p_expiration_date)
       {
        super(pUUIDUtil.toStringNoSpace(UUID.randomUUID()));

        m_data_user=p_user;
        m_data_expiration_date=p_expiration_date;
       }

    public pRegisteredUser getRegisteredUser()
       {
        return(m_data_user);
       }

    public String getUsername()
       {
        return(m_data_user!=null?m_data_user.getName():null);
       }

    public String getFullName()
       {
        // With a user, the user's full name wins. Otherwise the override is used, else the
        // username, which is null without a user.
        return(m_data_user!=null?m_data_user.getFullName():m_data_fullname==null?getUsername():m_data_fullname);
       }

    public void setFullname(String p_name)
       {
        m_data_fullname=p_name;
       }

    public long getExpirationDate()
       {
        return(m_data_expiration_date);
       }

    public ReentrantReadWriteLock getUserLock()
       {
        return(m_data_lock);
       }

    @Override
    public int hashCode()
       {
        // Consistent with equals, since both use only the ID.
        return(super.getID().hashCode());
       }

    @Override
    public boolean equals(Object obj)
       {
        if (obj instanceof pHTTPUserSession)
           {
            return(((pHTTPUserSession)obj).getID().equals(getID()));
           }
        else
           {
            // A session never equals a non-session unless the base equals says so.
            return(super.equals(obj));
           }
       }

    @Override
    public String toString()
       {
        final pBaseStringBuilder i_result;

        i_result=new pBaseStringBuilder("HTTP User Session: ");
        i_result.append(getUsername());
        i_result.append(", ");
        i_result.append(getFullName());
        i_result.append("\n");
        // A non-positive expiration date is treated as none, so no "Expires" line is written.
        if (getExpirationDate()>0)
           {
            i_result.append("    Expires: ");
            i_result.append(pDateUtil.getThreadLocal(getExpirationDate()));
            i_result.append("\n");
           }
        {
         final pRegisteredUser i_user;

         i_user=getRegisteredUser();
         if (i_user!=null)
            {
             i_result.append("\n");
             // Each line of the user's text is prefixed with four spaces to nest it under the
             // session header.
             pString.addPrefix(i_result,i_user.toString(),"    ");
            }
        }


        return(i_result.toString());
       }

    @Override
    public Object getValue(CharSequence p_key)
       {
        if (p_key.equals("name"))
           {
            return(getUsername());
           }
        else
        if (p_key.equals("display.name"))
           {
            return(getFullName());
           }
        else
           {
            final Object i_result;

            i_result=m_data_user_values.getValue(p_key);
            if (i_result!=null)
               {
                return(i_result);
               }
            else
               {
                // A null value stored on the session does not block the fallback to the user's
                // value.
                return(m_data_user!=null?m_data_user.getValue(p_key):null);
               }
           }
       }

    @Override
    public Object putValue(String p_key,Object p_value)
       {
        switch (p_key)
           {
            case "display.name":
            {
             // The value is stored as its string form, and a null value clears the override. It is
             // never written to the value map, so getValue resolves this key through getFullName.
             setFullname(p_value==null?null:p_value.toString());

             // Returns null rather than the previous name.
             return(null);
            }

            default:
           }

        return(m_data_user_values.putValue(p_key,p_value));
       }

   }
