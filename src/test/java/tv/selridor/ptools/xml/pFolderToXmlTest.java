package tv.selridor.ptools.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * pFolderToXml's command line: a folder tree printed as one "dirs" XML document.
 */
public class pFolderToXmlTest {

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	@Test
	public void mainPrintsFolderTree() throws Exception {
		final File i_root = m_tmp.newFolder("media");
		final File i_sub = new File(i_root, "music");
		assertTrue(i_sub.mkdir());
		try (FileOutputStream i_out = new FileOutputStream(new File(i_sub, "song.tar.mp3"))) {
			i_out.write(new byte[] { 1, 2, 3 });
		}

		final PrintStream i_old = System.out;
		final ByteArrayOutputStream i_buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(i_buf, true, "UTF-8"));
		try {
			// two folders: each becomes one top-level element under "dirs"
			pFolderToXml.main(new String[] { "-encoding", "UTF-8", i_root.getPath(), i_sub.getPath() });
		}
		finally {
			System.setOut(i_old);
		}
		final String i_xml = i_buf.toString("UTF-8");

		assertTrue(i_xml, i_xml.contains("<dirs encoding=\"UTF-8\" xmlns=\"http://xmlns.ptools.example/java/xml/pFolderToXml\">"));
		assertTrue(i_xml, i_xml.contains("<dir name=\"media\" exists=\"true\">"));
		// the extension is split at the last dot, and a file two levels down points back with ".."
		assertTrue(i_xml, i_xml.contains("<filename>song.tar</filename>"));
		assertTrue(i_xml, i_xml.contains("<extension>mp3</extension>"));
		assertTrue(i_xml, i_xml.contains("<size>3</size>"));
		assertTrue(i_xml, i_xml.contains("<rootdir>..</rootdir>"));
		// closing tags step back to their opening tag's indentation
		assertTrue(i_xml, i_xml.contains("\n    </dir>\n</dir>\n<dir name=\"music\" exists=\"true\">\n"));
		assertTrue(i_xml, i_xml.endsWith("    </file>\n</dir>\n</dirs>\n" + System.lineSeparator()));
	}

	/** The bytes are in the charset that the declaration names, so a parser reads them back. */
	@Test
	public void mainWritesTheDeclaredCharset() throws Exception {
		final File i_root = m_tmp.newFolder("media");
		assertTrue(new File(i_root, "song.mp3").createNewFile());

		final PrintStream i_old = System.out;
		final ByteArrayOutputStream i_buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(i_buf, true));
		try {
			pFolderToXml.main(new String[] { "-encoding", "UTF-16", i_root.getPath() });
		}
		finally {
			System.setOut(i_old);
		}
		final Document i_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(i_buf.toByteArray()));

		assertEquals("UTF-16", i_doc.getDocumentElement().getAttribute("encoding"));
		assertEquals("song.mp3", i_doc.getElementsByTagName("file").item(0).getAttributes().getNamedItem("name").getNodeValue());
	}
}
