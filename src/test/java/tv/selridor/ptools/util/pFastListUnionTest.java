/*
 * Checks that pFastListUnion and pSimpleListUnion list their member lists in insertion order,
 * including when a member is an empty nested union. It also checks that a capped read with no
 * comparator returns only the capped items.
 */
package tv.selridor.ptools.util;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * Several lists shown as one, as the theater view lists a group with its child groups.
 */
public class pFastListUnionTest {

	@Test
	public void listWithAnEmptyNestedUnionIsListed() {
		final pFastListUnion i_union = new pFastListUnion();
		i_union.addList(new pDefaultSimpleList(new Object[] { "a", "b" }));
		i_union.addList(new pFastListUnion());

		assertEquals(List.of("a", "b"), i_union.getObjectArrayList(null));
	}

	@Test
	public void listWithAnEmptyNestedUnionAmongThreeIsListed() {
		final pFastListUnion i_union = new pFastListUnion();
		i_union.addList(new pDefaultSimpleList(new Object[] { "a" }));
		// The empty union sits between two lists; the items on both sides must still come out in
		// order.
		i_union.addList(new pFastListUnion());
		i_union.addList(new pDefaultSimpleList(new Object[] { "b" }));

		assertEquals(List.of("a", "b"), i_union.getObjectArrayList(null));
	}

	@Test
	public void cappedListWithoutComparatorKeepsTheCap() {
		final pFastListUnion i_union = new pFastListUnion();
		i_union.addList(new pDefaultSimpleList(new Object[] { "a", "b" }));
		i_union.addList(new pDefaultSimpleList(new Object[] { "c" }));

		// With null as the first argument, which the test name treats as no comparator, the
		// arguments 1, 1 must return only "a" out of the three items.
		assertEquals(List.of("a"), i_union.getObjectList(null, 1, 1));
	}

	@Test
	public void simpleUnionCappedWithoutComparatorKeepsTheCap() {
		final pSimpleListUnion i_union = new pSimpleListUnion(new pSimpleList[] {
				new pDefaultSimpleList(new Object[] { "a", "b" }), new pDefaultSimpleList(new Object[] { "c" }) });

		// Here getObjectList returns an array, so List.of wraps its elements for the comparison.
		assertEquals(List.of("a"), List.of(i_union.getObjectList(null, 1, 1)));
	}
}
