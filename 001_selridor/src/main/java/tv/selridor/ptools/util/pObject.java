/*
 * Provides shared empty constants, a NULL sentinel, interfaces for disposing and locking, and
 * helpers for equality, disposal and fallback that accept null.
 */
package tv.selridor.ptools.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class pObject
{

	public static final Object[]										OBJECTS_EMPTY_ARRAY		= new Object[0];

	public static final List<Object>									OBJECT_EMPTY_LIST		= Collections
			.<Object> unmodifiableList(new ArrayList<Object>(1));

	public static final pListUtil.pReadOnlyList<Object>	OBJECT_EMPTY_READONLYLIST	= new pListUtil.pReadOnlyList_Array<>(
			OBJECTS_EMPTY_ARRAY);

	/**
	 * Sentinel object distinct from Java null, printed as "NULL".
	 */
	public static final pObject												NULL						= new pObject()
	{
																										@Override
																										public String toString()
																										{
																											return "NULL";
																										}
																									};

	/**
	 * Only the anonymous NULL subclass can instantiate this class.
	 */
	private pObject()
	{
	}

	public static interface pCanDispose
	{
		String PNAME_NOTIFY_DISPOSE = "object.dispose";

		void dispose();
	}

	public static interface pCanDisposeOthers extends pCanDispose
	{
		void addDisposable(pCanDispose p_disposable);
	}

	public static interface pCanLock
	{
		int lock(Object p_owner);

		int unlock(Object p_owner);
	}

	/**
	 * Two nulls are equal; a single null gives false; otherwise p_a.equals decides.
	 */
	public static boolean equals(Object p_a, Object p_b)
	{
		if (p_a != null)
		{
			if (p_b != null)
				return p_a.equals(p_b);
			return false;
		}
		if (p_b != null)
			return false;
		return true;
	}

	/**
	 * Always returns null so callers can write x = dispose(x); objects that are not pCanDispose
	 * are left untouched.
	 */
	public static Object dispose(Object p_object)
	{
		if (p_object instanceof pCanDispose)
			((pCanDispose) p_object).dispose();
		return null;
	}

	/**
	 * For example, select(null, "b") returns "b".
	 */
	public static Object select(Object p_a, Object p_b)
	{
		return (p_a != null ? p_a : p_b);
	}
}
