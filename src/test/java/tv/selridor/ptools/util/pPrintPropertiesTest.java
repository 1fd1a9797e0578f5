/*
 * Runs two command-line mains while capturing System.out, then checks their printed text. For
 * pPrintProperties the test adds a known property first, then checks that the exact line is
 * printed and that all entry names come out in order.
 */
package tv.selridor.ptools.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import tv.selridor.ptools.pVersion;

/**
 * The command lines of pPrintProperties (the system properties, sorted, as name='value') and of
 * pVersion (product and version from its component properties).
 */
public class pPrintPropertiesTest {

	/**
	 * System.out is swapped for a UTF-8 buffer and restored in finally, so a main that throws does
	 * not leave later tests printing into the buffer.
	 */
	private static String run(Runnable p_main) throws Exception {
		final PrintStream i_old = System.out;
		final ByteArrayOutputStream i_buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(i_buf, true, "UTF-8"));
		try {
			p_main.run();
		}
		finally {
			System.setOut(i_old);
		}
		return i_buf.toString("UTF-8");
	}

	@Test
	public void printPropertiesMain() throws Exception {
		// A value with a space shows that the quoting wraps the whole value.
		System.setProperty("zz.pPrintPropertiesTest", "a b");
		final String i_out = run(() -> pPrintProperties.main(new String[0]));
		final List<String> i_lines = Arrays.asList(i_out.split("\n"));
		assertTrue(i_out, i_lines.contains("zz.pPrintPropertiesTest='a b'"));
		final List<String> i_names = new ArrayList<String>();
		// Only lines with "='" after their first character count as entries, so continuation lines
		// of multi-line values are left out of the name list.
		for (String i_line : i_lines) if (i_line.indexOf("='") > 0) i_names.add(i_line.substring(0, i_line.indexOf("='")));
		final List<String> i_sorted = new ArrayList<String>(i_names);
		Collections.sort(i_sorted);
		// Being equal to its own sorted copy means the names were printed in ascending String
		// order.
		assertEquals(i_sorted, i_names);
	}

	@Test
	public void versionMain() throws Exception {
		// trim removes the trailing line break and any spaces around the printed text.
		assertEquals("medialibrary 1.0-SNAPSHOT", run(() -> pVersion.main(new String[0])).trim());
	}
}
