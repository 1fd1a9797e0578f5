/*
 * Runs the shared MediaInfo tests of pMediaInfoPluginTestBase against pMediaInfo20Plugin. JUnit
 * runs the base class's @BeforeClass first, so the test files and the media utilities exist before
 * this plug-in's default instance starts.
 */
package tv.selridor.fwrk.mediainfo;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * The MediaInfo report read through pMediaInfo20Plugin (see the base class).
 */
public class pMediaInfo20PluginTest extends pMediaInfoPluginTestBase
{
	@BeforeClass
	public static void startPlugin()
	{
		pMediaInfo20Plugin.getDefaultInstance().start();
	}

	@AfterClass
	public static void stopPlugin()
	{
		pMediaInfo20Plugin.getDefaultInstance().stop();
	}

	@Override
	protected void main(File p_file) throws Exception
	{
		pMediaInfo20Plugin.main(new String[] { "-class", pMediaInfo20Plugin.class.getName(), p_file.getAbsolutePath() });
	}
}
