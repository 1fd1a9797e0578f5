package tv.selridor.ptools.util;

/**
 * Something that holds an object on behalf of others.
 */
public interface pObjectContainer
{
	public Object getObject();
}
