/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.support.model.PersonWithRole
 * (Cling is served by no package registry), written from its callers (pDirectoryService and the
 * stand-in's MusicTrack/DIDLParser): a person's name with the role written as the element's
 * "role" attribute, e.g. <upnp:artist role="Performer">.
 */
package org.fourthline.cling.support.model;

public class PersonWithRole
{
	private final String name;

	private final String role;

	public PersonWithRole(final String name, final String role)
	{
		this.name = name;
		this.role = role;
	}

	public String getName()
	{
		return name;
	}

	public String getRole()
	{
		return role;
	}
}
