package tv.selridor.fwrk.flv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.plugin.pPluginManager;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pObjectProviders;

/**
 * Flash video as the library reads it: the plug-in is registered and started by class name, and
 * the length and size of a video come from the onMetaData header of its file.
 */
public class pFLVPluginTest
{
	@ClassRule
	public static TemporaryFolder s_folder = new TemporaryFolder();

	private static final pPluginManager s_manager = new pPluginManager("flv-test");

	@BeforeClass
	public static void start()
	{
		// the program sets up the media utilities (metadata types, default providers) before it
		// starts the plug-ins
		pMediaUtil.getDefaultInstance();
		assertTrue(s_manager.registerPlugin(pFLVPlugin.class.getName(), true));
	}

	@AfterClass
	public static void stop()
	{
		s_manager.unregisterPlugin(pFLVPlugin.getDefaultInstance(), true);
	}

	/** An AMF0 name and number, as in the onMetaData array. */
	private static void number(DataOutputStream p_out, String p_name, double p_value) throws Exception
	{
		p_out.writeUTF(p_name);
		p_out.writeByte(0);
		p_out.writeDouble(p_value);
	}

	@Test
	public void lengthAndSizeComeFromTheHeader() throws Exception
	{
		ByteArrayOutputStream i_body = new ByteArrayOutputStream();
		DataOutputStream i_amf = new DataOutputStream(i_body);
		i_amf.writeByte(2);
		i_amf.writeUTF("onMetaData");
		i_amf.writeByte(8);
		i_amf.writeInt(3);
		// 60.07 is 40 4E 08 F5 C2 8F 5C 29: C2 8F would read as one character in UTF-8
		number(i_amf, "duration", 60.07);
		number(i_amf, "width", 640.0);
		number(i_amf, "height", 360.0);
		i_amf.write(new byte[] { 0, 0, 9 });

		ByteArrayOutputStream i_bytes = new ByteArrayOutputStream();
		DataOutputStream i_out = new DataOutputStream(i_bytes);
		i_out.write(new byte[] { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 });
		i_out.writeByte(18);
		i_out.write(new byte[] { 0, 0, (byte) i_body.size() });
		i_out.write(new byte[7]);
		i_out.write(i_body.toByteArray());
		File i_file = new File(s_folder.getRoot(), "clip.flv");
		Files.write(i_file.toPath(), i_bytes.toByteArray());

		assertEquals(60070L, ((pDuration) pObjectProviders.getDefaultInstance("metadata.length").toObject(i_file)).getMilliseconds());
		assertEquals(new Dimension(640, 360), pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_file));
	}
}
