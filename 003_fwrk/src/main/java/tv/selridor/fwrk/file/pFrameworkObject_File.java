/*
 * Wraps a single File, fixed at construction, as a framework object so it can be handed around
 * with the rest of the framework.
 */
package tv.selridor.fwrk.file;

import java.io.File;

import tv.selridor.fwrk.pFrameworkObject;

public class pFrameworkObject_File
	extends pFrameworkObject
{
	private final File	m_data_file ;

	public pFrameworkObject_File(File p_file) {
		m_data_file = p_file ;
		}

	public File getFile() {
		return m_data_file ;
		}

	}
