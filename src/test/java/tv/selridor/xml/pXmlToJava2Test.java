/*
 * Renders small page templates with pXmlToJava2, and in some tests with the DOM-based pXmlToJava,
 * and compares the full HTML string. Variables are passed as one map wrapped in a list through
 * setVariables before createHtml. The root element comes out as html behind a doctype line, and
 * elements in the x: namespace act as instructions that write no tag of their own. pAsyncConverter
 * checks that an asynchronous create calls its setters on a worker thread that can still reach
 * this and the source document.
 */
package tv.selridor.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * A page template turned into HTML the way the theater view does it: user variables, loops over a
 * list and over a tokenized string.
 */
public class pXmlToJava2Test {

	/**
	 * Inside a loop ${this.position} counts from 1, so Alpha gets class n1; tokenize splits
	 * "en,fr" at the comma.
	 */
	private static final String TEMPLATE = "<page xmlns:x=\"" + pXmlToJava2.NAMESPACE_URI + "\">\n"
			+ " <h1>${title}</h1>\n"
			+ " <ul><x:for-each select=\"${shows}\"><li class=\"n${this.position}\">${current}</li></x:for-each></ul>\n"
			+ " <x:for-each select=\"${tokenize:en,fr}\"><i>${current}</i></x:for-each>\n"
			+ "</page>\n";

	@Test
	public void createsHtmlFromTemplate() throws Exception {
		pXmlToJava2 i_transformer = new pXmlToJava2(pStaticTraceImpl.getTracer());
		Map<CharSequence, Object> i_vars = new HashMap<CharSequence, Object>();
		i_vars.put("title", "Tom & Jerry");
		i_vars.put("shows", Arrays.asList("Alpha", "Beta"));
		// setVariables takes a list of maps, so the single map is wrapped.
		i_transformer.setVariables(Collections.singletonList(i_vars));
		String i_html = i_transformer.createHtml(new pXmlDocumentLocation(TEMPLATE, new URL("http://localhost/t.xml"))).toString();
		// The & in the variable is escaped to &amp;, and the whitespace-only text between template
		// elements is dropped: the expected string has no newlines inside html.
		assertEquals("<!DOCTYPE html>\n<html><h1>Tom &amp; Jerry</h1>"
				+ "<ul><li class=\"n1\">Alpha</li><li class=\"n2\">Beta</li></ul>"
				+ "<i>en</i><i>fr</i></html>", i_html);
	}

	@Test
	public void forEachKeepsMinAndMaxPosition() throws Exception {
		Map<CharSequence, Object> i_vars = new HashMap<CharSequence, Object>();
		i_vars.put("shows", Arrays.asList("Alpha", "Beta", "Gamma"));
		i_vars.put("tags", new String[] { "a", "b", "c", "d" });
		// Both bounds count from 1 and include the bound: min-position 2 drops only Alpha, and
		// max-position 2 keeps a and b out of four. The String array is iterated just like the
		// list.
		String i_html = html("<x:for-each select=\"${shows}\" min-position=\"2\"><b>${current}</b></x:for-each>"
				+ "<x:for-each select=\"${tags}\" max-position=\"2\"><i>${current}</i></x:for-each>", i_vars);
		assertEquals("<!DOCTYPE html>\n<html><b>Beta</b><b>Gamma</b><i>a</i><i>b</i></html>", i_html);
	}

	/**
	 * Each call builds a new transformer, so variables set for one case never reach another.
	 */
	private static String html(String p_body, Map<CharSequence, Object> p_vars) throws Exception {
		pXmlToJava2 i_transformer = new pXmlToJava2(pStaticTraceImpl.getTracer());
		i_transformer.setVariables(Collections.singletonList(p_vars));
		return i_transformer.createHtml(new pXmlDocumentLocation("<page xmlns:x=\"" + pXmlToJava2.NAMESPACE_URI + "\">"
				+ p_body + "</page>", new URL("http://localhost/p.xml"))).toString();
	}

	@Test
	public void ifTestsCompareBothSides() throws Exception {
		Map<CharSequence, Object> i_vars = new HashMap<CharSequence, Object>();
		i_vars.put("a", "Alpha");
		i_vars.put("b", "Beta");
		// = and != compare the expanded text on both sides: Alpha=Alpha holds, Alpha=Beta does
		// not, and the reverse holds for !=.
		assertEquals("<!DOCTYPE html>\n<html><b>eq</b><i>ne</i></html>", html(
				"<x:if test=\"${a}=${a}\"><b>eq</b></x:if><x:if test=\"${a}=${b}\"><u>x</u></x:if>"
				+ "<x:if test=\"${a}!=${b}\"><i>ne</i></x:if><x:if test=\"${a}!=${a}\"><u>y</u></x:if>", i_vars));
	}

	@Test
	public void commentElementWritesNothing() throws Exception {
		// x:comment drops all of its content, child elements included.
		assertEquals("<!DOCTYPE html>\n<html><b>a</b><b>b</b></html>",
				html("<b>a</b><x:comment><b>hidden</b></x:comment><b>b</b>", new HashMap<CharSequence, Object>()));
	}

	@Test
	public void valueInEscapedTextIsEscaped() throws Exception {
		Map<CharSequence, Object> i_vars = new HashMap<CharSequence, Object>();
		i_vars.put("title", "Tom & Jerry");
		// The variable's & is escaped once, and the literal &amp; in the template stays a single
		// escape instead of becoming &amp;amp;.
		assertEquals("<!DOCTYPE html>\n<html><h1>Tom &amp; Jerry &amp; more</h1></html>",
				html("<h1>${title} &amp; more</h1>", i_vars));
	}

	@Test
	public void ifEmptyInDomConverterHtmlKeepsThePage() throws Exception {
		// Uses pXmlToJava's own namespace and DOM converter with no variables; the expected page
		// keeps the if-not-empty content and drops the if-empty content.
		pXmlDocument i_doc = new pXmlDocument("<page xmlns:x=\"" + pXmlToJava.NAMESPACE_URI + "\"><b>a</b>"
				+ "<x:if-empty><u>x</u></x:if-empty><x:if-not-empty><i>b</i></x:if-not-empty></page>",
				new URL("http://localhost/e.xml"));
		// Closing in finally releases the document from the cache even when the assertion fails.
		try {
			assertEquals("<!DOCTYPE html>\n<html><b>a</b><i>b</i></html>",
					String.valueOf(new pXmlToJava(pStaticTraceImpl.getTracer()).createHtml(i_doc)));
		} finally {
			i_doc.close();
		}
	}

	@Test
	public void forEachSplitsTextBySepWithoutTrim() throws Exception {
		Map<CharSequence, Object> i_vars = new HashMap<CharSequence, Object>();
		i_vars.put("langs", "en, fr");
		String i_body = "<x:for-each select=\"${langs}\" sep=\",\"><i>${current}</i></x:for-each>";
		// sep splits at the comma only; no trim is applied, so " fr" keeps its space, and both
		// converters must give the same output.
		assertEquals("<!DOCTYPE html>\n<html><i>en</i><i> fr</i></html>", html(i_body, i_vars));
		pXmlToJava i_transformer = new pXmlToJava(pStaticTraceImpl.getTracer());
		i_transformer.setVariables(Collections.singletonList(i_vars));
		pXmlDocument i_doc = new pXmlDocument("<page xmlns:x=\"" + pXmlToJava.NAMESPACE_URI + "\">" + i_body + "</page>",
				new URL("http://localhost/s.xml"));
		try {
			assertEquals("<!DOCTYPE html>\n<html><i>en</i><i> fr</i></html>", String.valueOf(i_transformer.createHtml(i_doc)));
		} finally {
			i_doc.close();
		}
	}

	/** Set from the root's children, on the worker thread of an async create. */
	public static class pAsyncConverter extends pXmlToJava {
		/**
		 * setWait blocks on this latch, and the test releases it only after create returns, so the
		 * worker's setters provably run after the call returns.
		 */
		final CountDownLatch m_returned = new CountDownLatch(1);
		/**
		 * Counted down in finally, so the waiting test also wakes when getCreatorXmlDocument
		 * throws.
		 */
		final CountDownLatch m_done = new CountDownLatch(1);
		Object m_who;
		Object m_doc;

		public pAsyncConverter() {
			super(pStaticTraceImpl.getTracer());
		}

		/**
		 * The value "go" is ignored; the call only blocks until the test releases the latch.
		 */
		public void setWait(String p_value) throws InterruptedException {
			m_returned.await();
		}

		public void setWho(Object p_who) {
			m_who = p_who;
			try {
				// Read on the worker thread, to show the creator document can still be reached
				// there.
				m_doc = getCreatorXmlDocument();
			} finally {
				m_done.countDown();
			}
		}
	}

	@Test
	public void asyncCreateKeepsThisAndDocumentForTheWorker() throws Exception {
		pXmlDocument i_doc = new pXmlDocument("<root><wait>go</wait><who>${this}</who></root>", new URL("http://localhost/a.xml"));
		try {
			pAsyncConverter i_converter = new pAsyncConverter();
			// The second argument true starts the asynchronous create; the worker then blocks in
			// setWait.
			i_converter.create(i_doc, true);
			i_converter.m_returned.countDown();
			assertTrue(i_converter.m_done.await(10, TimeUnit.SECONDS));
			// ${this} must expand to the converter itself.
			assertSame(i_converter, i_converter.m_who);
			assertSame(i_doc, i_converter.m_doc);
		} finally {
			i_doc.close();
		}
	}
}
