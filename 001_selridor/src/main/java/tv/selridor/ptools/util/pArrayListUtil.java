/*
 * Keeps small lists cheap by holding their first elements in plain fields, and also supplies thin
 * wrappers around java.util.ArrayList. pOptimizedArrayList and its protected twin hold up to two
 * elements in fields. On the third add they move them into an ArrayList and keep that ArrayList
 * for the rest of the object's life, even through clear. pArraySet puts duplicate rejection on top
 * of pOptimizedArrayList. pLowMemoryArrayList keeps a lone element directly in one Object field
 * before switching to a pOptimizedArrayList or pDefaultArrayList. pSmallIntArrayList stores
 * primitive ints without boxing, and the other classes wrap ArrayList to add an interface, hide
 * methods behind protected names or drop nulls.
 */
package tv.selridor.ptools.util;

import java.util.ArrayList;
import java.util.Arrays;

import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pListUtil.pListIterator;
import tv.selridor.ptools.util.pListUtil.pReadOnlyList;
import tv.selridor.ptools.util.pListUtil.pReadWriteList;
import tv.selridor.ptools.util.pObject.pCanDispose;

public class pArrayListUtil {
	
	/**
	 * Private, so the holder is never instantiated and only its nested types are used.
	 */
	private pArrayListUtil() {
	}
	
	/**
	 * Joins the iteration, read and write list contracts so that one reference type can serve all
	 * three.
	 */
	public interface pArrayList<T> extends pListIterator<T>, pReadOnlyList<T>, pReadWriteList<T> {
	}
	
	/**
	 * List which allocates no backing array while it holds at most two elements
	 */
	public static class pOptimizedArrayList<T> implements pArrayList<T> {
		// optimize first times by avoiding memory allocation 
		private T m_single = null;
		/**
		 * Which fields are set encodes the state. A non-null m_data means every element lives
		 * there and both singles are null. Otherwise m_single2 is set only when m_single is set,
		 * giving sizes 2, 1 or 0.
		 */
		private T m_single2 = null;
		/**
		 * Created on the third add and never set back to null, so once allocated the list stays in
		 * ArrayList mode even after clear() or removals.
		 */
		private ArrayList<T> m_data = null;
		
		public pOptimizedArrayList() {
		}
		
		public pOptimizedArrayList(final T e) {
			add(e);
		}
		
		@Override
		public boolean add(final T e) {
			if (m_data != null) {
				return  m_data.add(e);
			}
			else {
				// The third element arrives: both singles move into a new ArrayList in order and
				// are nulled, so the test at the top sees only m_data from now on; then e is
				// appended. Example: add a, b, c gives m_data [a, b, c].
				if (m_single2 != null){ // we need a array now
					// initialize array:
					if (m_data == null) { 
						m_data = new ArrayList<T>();
						m_data.add(m_single);
						m_single = null;
						m_data.add(m_single2);
						m_single2 = null;
					}
					m_data.add(e);
				}
				else if (m_single != null) { 
					m_single2 = e;
				}
				else {
					m_single = e;
				}
			}
			return true;
		}
		
		@Override
		public T set(final int index, final T e) {
			// Replaces in place and returns the old element. In inline mode only index 0, or 0 and
			// 1 when two elements are held, is accepted; any other index throws
			// IndexOutOfBoundsException.
			if (m_data != null) {
				return m_data.set(index, e);
			}
			else if (m_single2 != null) { // first 2 elements lists
				switch (index) {
					case 0:
					{
						final T i_old = m_single;
						m_single = e;
						return i_old;
					}
					case 1:
					{
						final T i_old = m_single2;
						m_single2 = e;
						return i_old;
					}
				}
				throw new IndexOutOfBoundsException("index >= size (1)");
			}
			else if (m_single != null) { // single element list
				switch (index) {
					case 0:
					{
						final T i_old = m_single;
						m_single = e;
						return i_old;
					}
				}
				throw new IndexOutOfBoundsException("index >= size (1)");
			}
			else {
				throw new IndexOutOfBoundsException("index >= size (0)");
			}
		}
		
		@Override
		public int size() {
			// No counter is kept; the size is read off which storage is in use.
			if (m_data != null) {
				return  m_data.size();
			}
			else if (m_single2 != null) { // first 2 elements lists
				return 2;
			}
			else if (m_single != null) { // single element list
				return 1;
			}
			else {
				return 0;
			}
		}
		
		@Override
		public boolean contains(final T e) {
			// Inline checks call equals on the stored element, so under the equals contract
			// contains(null) is false there, while ArrayList.contains(null) searches for a stored
			// null.
			if (m_data != null) {
				return m_data.contains(e);
			}
			else if (m_single2 != null) { // first 2 elements lists
				if (m_single.equals(e)) { 
					return true;
				}
				else if (m_single2.equals(e)) {
					return true;
				}
				return false;
			}
			else if (m_single != null) { // single element list
				return m_single.equals(e);
			}
			else {
				return false;
			}
		}
		
		@Override
		public T get(final int i) {
			// In ArrayList mode a bad index throws, while inline mode returns null for any index
			// not held.
			if (m_data != null) {
				return m_data.get(i);
			}
			else if (m_single2 != null) { // first 2 elements lists
				switch (i) {
					case 0: {
						return m_single;
					}
					case 1: {
						return m_single2;
					}
				}
				return null;
				
			}
			else if (m_single != null) { // single element list
				switch (i) {
					case 0: {
						return m_single;
					}
				}
				return null;
			}
			else {
				return null;
			}
		}
		
		@Override
		public void clear() {
			// Only the contents go; m_data stays allocated, so later adds go straight to the
			// ArrayList.
			if (m_data != null) {
				m_data.clear();
			}
			else if (m_single2 != null) { // first 2 elements lists
				m_single = m_single2 = null;
			}
			else if (m_single != null) { // single element list
				m_single = null;
			}
		}
		
		@Override
		public boolean remove(final T e) {
			if (m_data != null) {
				return m_data.remove(e);
			}
			else if (m_single2 != null){
				if (m_single.equals(e)) {
					// Removing the first of two shifts m_single2 down so that m_single2 is set
					// only when m_single is. Example: [a, b] minus a leaves m_single = b with size
					// 1.
					m_single = m_single2;
					m_single2 = null;
					return true;
				}
				else if (m_single2.equals(e)) {
					m_single2 = null;
					return true;
				}
			}
			else if (m_single != null) {
				if (m_single.equals(e)) {
					m_single = null;
					return true;
				}
			}

			return false;
		}
		
		@Override
		public T remove(final int i) {
			if (m_data != null) {
				return m_data.remove(i);
			}
			else if (m_single2 != null) {
				switch (i) {
					case 0: {
						final T old = m_single;
						m_single = m_single2;
						m_single2 = null;
						return old;
					}
					case 1: {
						final T old = m_single2;
						m_single2 = null;
						return old;
					}
				}
			}
			else if (m_single != null) {
				switch (i) {
					case 0: {
						final T old = m_single;
						m_single = null;
						return old;
					}
				}
			}
			return null;
		}

		@Override
		public Object[] toArray() {
			if (m_data != null) {
				return m_data.toArray(pObject.OBJECTS_EMPTY_ARRAY);
			}
			else if (m_single2 != null) { // first 2 elements lists
				return new Object[] { m_single, m_single2 };
			}
			else if (m_single != null) { // single element list
				return new Object[] { m_single };
			}
			else {
				// The empty case hands back the shared constant itself, while the inline cases
				// build a fresh array on each call.
				return pObject.OBJECTS_EMPTY_ARRAY;
			}
		}

		@Override
		public int indexOf(final T e) {
			if (m_data != null) {
				// Mirrors contains but reports the position: 0 or 1 inline, else -1.
				return m_data.indexOf(e);
			}
			else if (m_single2 != null) { // first 2 elements lists
				if (m_single.equals(e)){
					return 0;
				}
				if (m_single2.equals(e)){
					return 1;
				}
				return -1;
			}
			else if (m_single != null) { // single element list
				if (m_single.equals(e)){
					return 0;
				}
				return -1;
			}
			else {
				return -1;
			}
		}
		
	}
	
	/**
	 * List which allocates no backing array while it holds at most two elements
	 */
	public static class pOptimizedArrayList_Protected<T> {
		// optimize first times by avoiding memory allocation 
		private T m_single = null;
		/**
		 * Same three-state encoding as pOptimizedArrayList. Here the methods are protected and no
		 * list interface is implemented, so a subclass chooses which operations to make public.
		 */
		private T m_single2 = null;
		private ArrayList<T> m_data = null;
		
		public pOptimizedArrayList_Protected() {
		}
		
		public pOptimizedArrayList_Protected(final T e) {
			add(e);
		}
		
		protected boolean add(final T e) {
			if (m_data != null) {
				return  m_data.add(e);
			}
			else {
				// Same move as in pOptimizedArrayList.add: the two fields go into a new ArrayList
				// before e is appended.
				if (m_single2 != null){ // we need a array now
					// initialize array:
					if (m_data == null) { 
						m_data = new ArrayList<T>();
						m_data.add(m_single);
						m_single = null;
						m_data.add(m_single2);
						m_single2 = null;
					}
					m_data.add(e);
				}
				else if (m_single != null) { 
					m_single2 = e;
				}
				else {
					m_single = e;
				}
			}
			return true;
		}
		
		protected T set(final int index, final T e) {
			if (m_data != null) {
				return m_data.set(index, e);
			}
			else if (m_single2 != null) { // first 2 elements lists
				switch (index) {
					case 0:
					{
						final T i_old = m_single;
						m_single = e;
						return i_old;
					}
					case 1:
					{
						final T i_old = m_single2;
						m_single2 = e;
						return i_old;
					}
				}
				throw new IndexOutOfBoundsException("index >= size (1)");
			}
			else if (m_single != null) { // single element list
				switch (index) {
					case 0:
					{
						final T i_old = m_single;
						m_single = e;
						return i_old;
					}
				}
				throw new IndexOutOfBoundsException("index >= size (1)");
			}
			else {
				throw new IndexOutOfBoundsException("index >= size (0)");
			}
		}
		
		protected int size() {
			if (m_data != null) {
				return  m_data.size();
			}
			else if (m_single2 != null) { // first 2 elements lists
				return 2;
			}
			else if (m_single != null) { // single element list
				return 1;
			}
			else {
				return 0;
			}
		}
		
		protected boolean contains(final T e) {
			if (m_data != null) {
				return m_data.contains(e);
			}
			else if (m_single2 != null) { // first 2 elements lists
				if (m_single.equals(e)) { 
					return true;
				}
				else if (m_single2.equals(e)) {
					return true;
				}
				return false;
			}
			else if (m_single != null) { // single element list
				return m_single.equals(e);
			}
			else {
				return false;
			}
		}
		
		protected T get(final int i) {
			if (m_data != null) {
				return m_data.get(i);
			}
			else if (m_single2 != null) { // first 2 elements lists
				switch (i) {
					case 0: {
						return m_single;
					}
					case 1: {
						return m_single2;
					}
				}
				return null;
				
			}
			else if (m_single != null) { // single element list
				switch (i) {
					case 0: {
						return m_single;
					}
				}
				return null;
			}
			else {
				return null;
			}
		}
		
		protected void clear() {
			if (m_data != null) {
				m_data.clear();
			}
			else if (m_single2 != null) { // first 2 elements lists
				// As in the public variant, an allocated m_data is only emptied, never dropped.
				m_single = m_single2 = null;
			}
			else if (m_single != null) { // single element list
				m_single = null;
			}
		}
		
		protected boolean remove(final T e) {
			if (m_data != null) {
				return m_data.remove(e);
			}
			else if (m_single2 != null){
				if (m_single.equals(e)) {
					m_single = m_single2;
					m_single2 = null;
					return true;
				}
				else if (m_single2.equals(e)) {
					m_single2 = null;
					return true;
				}
			}
			else if (m_single != null) {
				if (m_single.equals(e)) {
					m_single = null;
					return true;
				}
			}
	
			return false;
		}
		
		protected T remove(final int i) {
			if (m_data != null) {
				return m_data.remove(i);
			}
			else if (m_single2 != null) {
				switch (i) {
					case 0: {
						final T old = m_single;
						m_single = m_single2;
						m_single2 = null;
						return old;
					}
					case 1: {
						final T old = m_single2;
						m_single2 = null;
						return old;
					}
				}
			}
			else if (m_single != null) {
				switch (i) {
					case 0: {
						final T old = m_single;
						m_single = null;
						return old;
					}
				}
			}
			return null;
		}

		protected Object[] toArray() {
			if (m_data != null) {
				return m_data.toArray(pObject.OBJECTS_EMPTY_ARRAY);
			}
			else if (m_single2 != null) { // first 2 elements lists
				return new Object[] { m_single, m_single2 };
			}
			else if (m_single != null) { // single element list
				return new Object[] { m_single };
			}
			else {
				return pObject.OBJECTS_EMPTY_ARRAY;
			}
		}

		protected int indexOf(final T e) {
			if (m_data != null) {
				return m_data.indexOf(e);
			}
			else if (m_single2 != null) { // first 2 elements lists
				if (m_single.equals(e)){
					return 0;
				}
				if (m_single2.equals(e)){
					return 1;
				}
				return -1;
			}
			else if (m_single != null) { // single element list
				if (m_single.equals(e)){
					return 0;
				}
				return -1;
			}
			else {
				return -1;
			}
		}
		
	}
	
	/**
	 * Object list whose operations are protected and prefixed list_, so a subclass (e.g.
	 * pSmallLongMap) can keep its own public names. null elements are allowed.
	 */
	public static class pObjectList_Protected {
		/**
		 * Allocated in every constructor and final, so each list_ method delegates directly
		 * without null checks.
		 */
		private final ArrayList<Object> m_data;
		
		public pObjectList_Protected() {
			m_data = new ArrayList<Object>();
		}
		
		public pObjectList_Protected(final int p_capacity) {
			// Negative capacities are clamped to 0 because ArrayList(int) throws
			// IllegalArgumentException for them.
			m_data = new ArrayList<Object>(Math.max(p_capacity, 0));
		}
		
		protected Object list_get(final int i) {
			return m_data.get(i);
		}
		
		protected Object list_set(final int i, final Object e) {
			return m_data.set(i, e);
		}
		
		protected boolean list_add(final Object e) {
			return m_data.add(e);
		}
		
		protected Object list_remove(final int i) {
			return m_data.remove(i);
		}
		
		protected int list_indexOf(final Object e) {
			return m_data.indexOf(e);
		}
		
		protected int list_lastIndexOf(final Object e) {
			return m_data.lastIndexOf(e);
		}
		
		protected int list_size() {
			return m_data.size();
		}
		
		protected void list_clear() {
			m_data.clear();
		}
	}
	
	public static class pSmallIntArrayList {
		/**
		 * Allocated lazily on the first add unless a positive capacity is given. Slots at or
		 * beyond count are spare and may hold stale values.
		 */
		private int[] data = null;
		/**
		 * Number of valid entries at the front of data.
		 */
		private int count = 0;
		
		public pSmallIntArrayList() {
		}
		
		public pSmallIntArrayList(final int p_capacity) {
			if (p_capacity > 0) {
				data = new int[p_capacity];
			}
		}
		
		public void addElement(final int v) {
			if (data == null) {
				// The first add without a preset capacity allocates two slots.
				data = new int[2];
			}
			// Grows by exactly one slot when full, so every add past capacity copies the whole
			// array. With capacity 2, the third add copies into length 3 and the fourth into
			// length 4.
			if (count > (data.length - 1)) {
				data = Arrays.copyOf(data, count + 1);
			}
			data[count] = v;
			count++;
		}
		
		public int size() {
			return count;
		}
		
		public int get(final int i) {
			if (data != null) {
				if ((i >= 0) && (i < count)) {
					return data[i];
				}
				// -1 marks an invalid index, and callers cannot tell it apart from a stored -1.
				return -1;
			}
			return -1;
		}
		
		public int removeElement(final int i) {
			if (count < 1) {
				return -1;
			}
			if (data != null) {
				if ((i >= 0) && (i < count)) {
					final int old = data[i];
					// Shifts everything after i one place left across the whole backing array.
					// Example: [5,7,9] with count 3, remove 0 gives [7,9,9] with count 2, and the
					// last slot is left stale.
					System.arraycopy(data, i+1, data, i, (data.length - i - 1));
					count--;
					return old;
				}
				return -1;
			}
			return -1;
		}
		
		@Override
		public String toString() {
			if (data != null) {
				if (count > 0) {
					// The starting size allows one digit and a comma per element plus the
					// brackets, with 16 as the floor.
					final StringBuilder i_result = new StringBuilder(Math.max(16, count * 2 + 2));
					i_result.append('[');
					for (int i = 0; i < count; i++) {
						if (i > 0) {
							i_result.append(',');
						}
						i_result.append(data[i]);
					}
					i_result.append(']');
					return i_result.toString();
				}	
			}
			return "[]";
		}
		
	}
	
	/**
	 * Plain ArrayList that also declares pArrayList, so a standard list can be passed where
	 * pArrayList is required.
	 */
	public static class pDefaultArrayList<T> extends ArrayList<T> implements pArrayList<T> {
		private static final long serialVersionUID = 4032465438706850581L;

		public pDefaultArrayList() {
		}
		
		public pDefaultArrayList(final int p_capacity) {
			super(p_capacity);
		}
		
	}
	
	/**
	 * Array list that leaves out null values: add(null) changes nothing and returns false.
	 */
	public static class pArrayList_NonNullValues<T> extends ArrayList<T> {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean add(final T p_value) {
			// The short-circuit stops super.add from running for null, so this add(T) overload
			// never stores a null; it is the only overload overridden here.
			return (p_value != null) && super.add(p_value);
		}
	}
	
	/**
	 * Set behaviour over pOptimizedArrayList: each add first runs contains, so every insert costs
	 * a linear search. A duplicate, judged by equals, is refused with false.
	 */
	public static class pArraySet<T> extends pOptimizedArrayList<T> {
		
		public pArraySet() {
		}

		public pArraySet(final T e) {
			// super(e) calls the overridden add, so the constructor also goes through the
			// duplicate check, which an empty set always passes.
			super(e);
		}
		
		@Override
		public boolean add(final T e) {
			if (!contains(e)) {
				return super.add(e);
			}
			return false;
		}
		
	}
	
	public static class pLowMemoryArrayList<T> implements pReadWriteList<T>, pCanDispose {
		// either a single element or a list of elements
		private Object m_data_ids = null;

		/**
		 * A capacity of 0 or less leaves the list empty with nothing allocated.
		 */
		public pLowMemoryArrayList(final int p_capacity) {
			ensureCapacity(p_capacity);
		}
		
		public void ensureCapacity(final int p_capacity) {
			// Otherwise, up to 2 chooses a pOptimizedArrayList and anything larger a pre-sized
			// pDefaultArrayList.
			if (p_capacity <= 0) {
				return;
			}
			if (m_data_ids instanceof pDefaultArrayList) {
				((pDefaultArrayList<T>)m_data_ids).ensureCapacity(p_capacity);
			}
			else if (m_data_ids instanceof pOptimizedArrayList){
				// ok, grows on demand
			}
			else if (m_data_ids != null) {
				// A lone element is held: a list sized by the hint replaces it, and the element is
				// re-added. That add lands in the new list because m_data_ids was replaced first.
				// Example: lone x with ensureCapacity(5) gives a pDefaultArrayList of capacity 5
				// holding [x].
				final T i_first = (T) m_data_ids;
				if (p_capacity <= 2) {
					m_data_ids = new pOptimizedArrayList<T>();
				}
				else {
					m_data_ids = new pDefaultArrayList<T>(p_capacity);
				}
				add(i_first);
			}
			else {
				if (p_capacity <= 2) {
					m_data_ids = new pOptimizedArrayList<T>();
				}
				else {
					m_data_ids = new pDefaultArrayList<T>(p_capacity);
				}
			}
		}
		
		@Override
		public void dispose() {
			// Drops whatever the field holds, leaving an empty list that add can fill again.
			m_data_ids = null;
		}
		
		@Override
		public boolean contains(final T p_id) {
			// The field's form is told by instanceof pReadWriteList; any other non-null value is
			// the single element itself.
			if (m_data_ids instanceof pReadWriteList) {
				return ((pReadWriteList<T>)m_data_ids).contains(p_id);
			}
			else if (m_data_ids != null) {
				return m_data_ids.equals(p_id);
			}
			else {
				return false;
			}
		}

		@Override
		public int size() {
			if (m_data_ids instanceof pReadWriteList) {
				return ((pReadWriteList<T>)m_data_ids).size();
			}
			else {
				// A bare non-null field counts as one element and null as none.
				return  (m_data_ids != null) ? 1 : 0;
			}
		}

		@Override
		public T get(final int i) {
			if (m_data_ids instanceof pReadWriteList) {
				return ((pReadWriteList<T>)m_data_ids).get(i);
			}
			else {
				if (i==0) {
					return (T) m_data_ids;
				}
				else {
					return null;
				}
			}
		}

		@Override
		public boolean add(final T p_id) {
			if (m_data_ids instanceof pReadWriteList) {
				((pReadWriteList<T>)m_data_ids).add(p_id);
			}
			else {
				if (m_data_ids == null){
					m_data_ids = p_id;
				}
				else {
					// The second add promotes the lone element into a pOptimizedArrayList. The
					// list is never collapsed back to a bare element, even after removals.
					final T i_first = (T) m_data_ids;
					m_data_ids = new pOptimizedArrayList<T>();
					((pOptimizedArrayList<T>)m_data_ids).add(i_first);
					((pOptimizedArrayList<T>)m_data_ids).add(p_id);
				}
			}
			return true;
		}

		@Override
		public boolean remove(final T p_id) {
			if (m_data_ids instanceof pReadWriteList) {
				final boolean removed = ((pReadWriteList<T>)m_data_ids).remove(p_id);
				if (removed) {
					return true;
				}
				else {
					return  false;
				}
			}
			else if (m_data_ids != null) {
				if (m_data_ids.equals(p_id)) {
					m_data_ids = null;
					return true;
				}
				else {
					return  false;
				}
			}
			return false;
		}
		
		@Override
		public String toString() {
			if (m_data_ids instanceof pReadWriteList) {
				// The list form is formatted by pString.format with ',' as separator. A lone
				// element is wrapped in brackets, for example 42 gives "[42]".
				return pString.format((pReadWriteList<T>) m_data_ids, ',').toString();
			}
			else {
				if (m_data_ids != null) {
					return pCharSequenceUtil.concat("[", String.valueOf(m_data_ids), "]").toString();
				}
				else {
					return "[]";
				}
			}
		}
		
		public T removeFirst() {
			// Same result as remove(0) in both forms, and null when empty.
			if (m_data_ids instanceof pReadWriteList) {
				return ((pReadWriteList<T>)m_data_ids).remove(0);
			}
			else if (m_data_ids != null) {
				final T i_old = (T) m_data_ids;
				m_data_ids = null;
				return i_old;
			}
			else {
				return null;
			}
		}

		@Override
		public T set(final int index, final T e) {
			if (m_data_ids instanceof pReadWriteList) {
				return ((pReadWriteList<T>)m_data_ids).set(index, e);
			}
			else if (m_data_ids != null) {
				if (index == 0) {
					final T old = (T) m_data_ids;
					m_data_ids =  e;
					return old;
				}				
			}

			// Index 0 on a lone element was handled above. Every other case first wraps any lone
			// element into a pOptimizedArrayList, so the field is a list even if the delegated set
			// then throws IndexOutOfBoundsException.
			final T i_first = (T) m_data_ids;
			m_data_ids = new pOptimizedArrayList<T>();
			if (i_first != null) {
				((pOptimizedArrayList<T>)m_data_ids).add(i_first);
			}
			return ((pReadWriteList<T>)m_data_ids).set(index, e);
		}

		@Override
		public void clear() {
			// The list form keeps its list object and only empties it; the bare form goes back to
			// null.
			if (m_data_ids instanceof pReadWriteList) {
				((pReadWriteList<T>)m_data_ids).clear();
			}
			else {
				m_data_ids = null;
			}
		}

		@Override
		public T remove(final int i) {
			// Index 0 covers both forms. Other indexes exist only in list form, so a lone or
			// absent element gives null with no change.
			if (i == 0) {
				if (m_data_ids instanceof pReadWriteList) {
					return ((pReadWriteList<T>)m_data_ids).remove(0);
				}
				else if (m_data_ids != null) {
					final T i_old = (T) m_data_ids;
					m_data_ids = null;
					return i_old;
				}
				else {
					return null;
				}
			}
			else {
				if (m_data_ids instanceof pReadWriteList) {
					return ((pReadWriteList<T>)m_data_ids).remove(i);
				}
				else {
					return null;
				}
			}
		}

		@Override
		public Object[] toArray() {
			if (m_data_ids instanceof pReadWriteList) {
				return ((pReadWriteList<T>)m_data_ids).toArray();
			}
			else if (m_data_ids != null){
				return new Object[] { m_data_ids };
			}
			else {
				// Unlike the list form, the empty and single cases build a new array on each call.
				return new Object[] {};
			}
		}

		@Override
		public int indexOf(final T e) {
			if (m_data_ids instanceof pReadWriteList) {
				return ((pReadWriteList<T>)m_data_ids).indexOf(e);
			}
			else if (m_data_ids != null) {
				// A lone element can only sit at index 0.
				return (m_data_ids.equals(e)) ? 0 : -1;
			}
			else {
				return -1;
			}
		}
		
	}

}
