/*
 * Filter that passes media library items and whole libraries that pRegisteredUser.isPrivate does
 * not mark as private for the given user, and rejects any other kind of object.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.util.pFilter;

public class pFilter_IsPrivate implements pFilter
{
	private final pRegisteredUser m_user;
	
	public pFilter_IsPrivate(pRegisteredUser p_user)
	{
		m_user = p_user;
	}
	
	@Override
	public boolean accept(Object p_object) 
	{
		// The item check runs before the library check, and each one casts the object to pick the
		// matching isPrivate overload and then negates the result.
		if (p_object instanceof pMediaLibrary.pMediaLibrary_Object)
		{
			return !pRegisteredUser.isPrivate(((pMediaLibrary.pMediaLibrary_Object)p_object), m_user);
		}
		if (p_object instanceof pMediaLibrary)
		{
			return !pRegisteredUser.isPrivate(((pMediaLibrary)p_object), m_user);	
		}
		return false;
	}

}
