/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.support.model.DIDLObject (Cling
 * is served by no package registry), written from its callers (pDirectoryService and the
 * stand-in's item, container and DIDLParser classes): the fields every DIDL-Lite object has (id,
 * parentID, restricted, dc:title, dc:creator, upnp:class), its <res> resources and its other
 * properties, each written as one element named by its descriptor (e.g. "upnp:icon").
 */
package org.fourthline.cling.support.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public abstract class DIDLObject
{
	/**
	 * One property element: its value and its qualified element name.
	 */
	public abstract static class Property<V>
	{
		private final V value;

		private final String descriptorName;

		protected Property(final V value, final String descriptorName)
		{
			this.value = value;
			this.descriptorName = descriptorName;
		}

		public V getValue()
		{
			return value;
		}

		public String getDescriptorName()
		{
			return descriptorName;
		}

		public static class UPNP
		{
			public static class ICON extends Property<URI>
			{
				public ICON(final URI value)
				{
					super(value, "upnp:icon");
				}
			}

			public static class ALBUM_ART_URI extends Property<URI>
			{
				public ALBUM_ART_URI(final URI value)
				{
					super(value, "upnp:albumArtURI");
				}
			}
		}
	}

	private static final class Value<V> extends Property<V>
	{
		Value(final V value, final String descriptorName)
		{
			super(value, descriptorName);
		}
	}

	private final String id;

	private final String parentID;

	private final String title;

	private final String creator;

	private final String clazz;

	private final List<Res> resources = new ArrayList<Res>();

	private final List<Property<?>> properties = new ArrayList<Property<?>>();

	protected DIDLObject(final String id, final String parentID, final String title, final String creator, final String clazz,
			final Res... resources)
	{
		this.id = id;
		this.parentID = parentID;
		this.title = title;
		this.creator = creator;
		this.clazz = clazz;
		if(resources != null) this.resources.addAll(Arrays.asList(resources));
	}

	public String getId()
	{
		return id;
	}

	public String getParentID()
	{
		return parentID;
	}

	public String getTitle()
	{
		return title;
	}

	public String getCreator()
	{
		return creator;
	}

	/**
	 * The upnp:class value, e.g. "object.item.videoItem.movie".
	 */
	public String getClazz()
	{
		return clazz;
	}

	/**
	 * Objects served here cannot be changed by clients.
	 */
	public boolean isRestricted()
	{
		return true;
	}

	public List<Res> getResources()
	{
		return resources;
	}

	public DIDLObject addResource(final Res resource)
	{
		resources.add(resource);
		return this;
	}

	public List<Property<?>> getProperties()
	{
		return properties;
	}

	public DIDLObject addProperties(final Property<?>... properties)
	{
		if(properties != null)
		{
			for(final Property<?> property : properties)
			{
				if(property != null) this.properties.add(property);
			}
		}
		return this;
	}

	/**
	 * Replaces every property named descriptorName by one property per non-null value (none when
	 * values is null).
	 */
	protected void replaceProperties(final String descriptorName, final Object... values)
	{
		for(final Iterator<Property<?>> i = properties.iterator(); i.hasNext();)
		{
			if(i.next().getDescriptorName().equals(descriptorName)) i.remove();
		}
		if(values != null)
		{
			for(final Object value : values)
			{
				if(value != null) properties.add(new Value<Object>(value, descriptorName));
			}
		}
	}
}
