/*
 * Runs the shared MediaInfo tests of pMediaInfoPluginTestBase against pMediaInfoPlugin. JUnit runs
 * the base class's @BeforeClass first, so the test files and the media utilities exist before this
 * plug-in's default instance starts.
 */
package tv.selridor.fwrk.mediainfo;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * The MediaInfo report read through pMediaInfoPlugin (see the base class).
 */
public class pMediaInfoPluginTest extends pMediaInfoPluginTestBase
{
	@BeforeClass
	public static void startPlugin()
	{
		pMediaInfoPlugin.getDefaultInstance().start();
	}

	@AfterClass
	public static void stopPlugin()
	{
		pMediaInfoPlugin.getDefaultInstance().stop();
	}

	@Override
	protected void main(File p_file) throws Exception
	{
		pMediaInfoPlugin.main(new String[] { "-class", pMediaInfoPlugin.class.getName(), p_file.getAbsolutePath() });
	}
}
