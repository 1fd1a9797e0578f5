package tv.selridor.ptools.xml;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Date;

import tv.selridor.ptools.pStaticCmdLineTool;
import tv.selridor.ptools.runtime.pBooleanUsageArg;
import tv.selridor.ptools.runtime.pStringUsageArg;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pUseEncoding;
import tv.selridor.ptools.util.pUseEncodingImpl;

/**
 * Transform a folder to XML text. 
 * 	<pre>
 * 	// Main
 * 	java tv.selridor.ptools.xml.pFolderToXml [-encoding charset] [dir*]
 * 	</pre>
 *
 */

public class pFolderToXml extends pUseEncodingImpl {

	/**
	 * serialVersionUID.
	 */
	private static final long 	serialVersionUID 	= -4439922344237361884L;
	  
	/**
	 * Default empty constructor.
	 */
	public pFolderToXml() {
		super();
	}

	public pFolderToXml(Charset p_encoding) {
		super(p_encoding);
	}
	
	/**
	 * This will transform a file or a directory in a XML dir element. 	
	 * 	@param p_foldername 	the directory ("." to get current directory).
	 *	@return the xml file describing the dir element('s).
	 */
	public String folderToXml(String p_foldername) throws UnsupportedEncodingException
	{
		// The cast selects the Charset overload, since a bare null would be ambiguous with the
		// pXmlStringBuilder one; null keeps the current encoding.
		return folderToXml(p_foldername, (Charset)null);
	}
	
	/**
	 * This will transform a file or a directory in a XML dir element. 	
	 * 	@param p_foldername the directory ("." to get current directory).
	 * 	@param p_encoding the encoding to use (null to keep the current one).
	 *	@return the xml file describing the dir element('s).
	 */
	public String folderToXml(String p_foldername, Charset p_encoding)
	{
		pXmlStringBuilder i_xml = new pXmlStringBuilder();
		
		// Object and builder get the same charset so the encoding reported later matches the
		// builder.
		setEncoding(p_encoding);
		i_xml.setEncoding(p_encoding);
		
		return folderToXml(p_foldername, i_xml);
	}

	/**
	 * This will transform a file or a directory in a XML dir element. 	
	 * 	@param p_foldername the directory ("." to get current directory).
	 *	@param p_xml the xml buffer to append the dir element to.
	 *	@return the xml file describing the dir element('s).
	 */
	public String folderToXml(String p_foldername, pXmlStringBuilder p_xml)
	{
		// Only exactly "." maps to user.dir; any other relative path resolves through File.
		if (p_foldername.equals("."))
		{
			// Starts at level 0 with no depth limit (-1), so the whole tree is described.
			fileToXml(new File(System.getProperty("user.dir", ".")), p_xml, 0, -1);
		}
		else
		{
			fileToXml(new File(p_foldername), p_xml, 0, -1);
		}
		
		// return new String xml file
		return p_xml.toString();
	}
	
	/**
	* This function is able to transform a java.io.File into a XML node. 	
	* 	@param p_file the file to transform.
	* 	@param p_xml the string builder to write the xml.
	* 	@param level the directory level (.. used internally for recursive call).
	*	@param maxlevel the maximum level to display directories (0 means 'only current directory', -1 means 'without any limits').
	**/
	protected void fileToXml(File p_file, pXmlStringBuilder p_xml, int level, int maxlevel)
	{
		String i_name = p_file.getName();
		int i;
		// An explicit user encoding disables the scan; the switch below also sets the flag, so it
		// happens at most once per instance.
		if(!getUserSetEncoding()) {
			// switch to UTF-16LE once a name holds a character beyond Latin-1
			for(i=0;i<i_name.length();i++) {
				if(i_name.charAt(i) > 0xFF) {
					// The builder is switched too, keeping its output in line with the "encoding"
					// attribute written by main.
					setEncoding(pUseEncoding.CHARSET_UTF_16LE);
					p_xml.setEncoding(pUseEncoding.CHARSET_UTF_16LE);
					setUserSetEncoding(true);
					break;
				}
			}
		}
		File   i_parent = p_file.getParentFile();

		if (p_file.isDirectory())
		{
			p_xml.startTag("dir", new String[]{"name", i_name, "exists", Boolean.toString(p_file.exists())});
			p_xml.tagAndValue("fullname", p_file.getAbsolutePath());
			p_xml.tagAndValue("basename", p_file.getName());
			if (i_parent != null)
			{
				p_xml.tagAndValue("dirname", i_parent.getAbsolutePath());
			}
			p_xml.tagAndValue("canWrite", p_file.canWrite());
			p_xml.tagAndValue("canRead", p_file.canRead());
			p_xml.tagAndValue("hidden", p_file.isHidden());
			p_xml.tagAndValue("lastModified", new Date(p_file.lastModified()));
			// rootdir has level-1 ".." parts: level 2 gives "..", level 3 gives "../..". Levels 0
			// and 1 get none.
			if(level > 1) {
				// relative path back to the root directory
				String i_root = "";
				for(i = level; i > 1; i--) {
					if(i < level) {
						i_root += "/";
					}
					i_root += "..";
				}
				p_xml.tagAndValue("rootdir", i_root);
			}
			
			// Incremented before the check, so maxlevel 0 emits the root without children and
			// maxlevel 1 adds direct children only.
			level++;
			if((maxlevel < 0) || (level <= maxlevel)) {
				File[] i_childs = p_file.listFiles();
				// listFiles returns null on an I/O or permission error; the element is still
				// closed, just with no children.
				if(i_childs != null)	{
					for (i = 0; i < i_childs.length; i++) {
						if ((!i_childs[i].getName().equals(".")) && (!i_childs[i].getName().equals("..")))	{
							fileToXml(i_childs[i], p_xml, level, maxlevel);
						}
					}
				}
			}

			p_xml.endTag("dir");
		}
		else {
			// The split is at the last dot: "a.tar.gz" gives "a.tar" and "gz", ".profile" gives ""
			// and "profile".
			int i_ext = i_name.lastIndexOf(".");
			p_xml.startTag("file", new String[]{"name", i_name, "exists", Boolean.toString(p_file.exists())});
			p_xml.tagAndValue("fullname", p_file.getAbsolutePath());
			p_xml.tagAndValue("filename", (i_ext >= 0)?i_name.substring(0, i_ext):i_name);
			p_xml.tagAndValue("extension", (i_ext >= 0)?i_name.substring(i_ext + 1):"");
			p_xml.tagAndValue("basename", i_name);
			if (i_parent != null)
			{
				p_xml.tagAndValue("dirname", i_parent.getAbsolutePath());
			}
			// Size is written only for non-directories.
			p_xml.tagAndValue("size", pString.toString(p_file.length()));
			p_xml.tagAndValue("canWrite", p_file.canWrite());
			p_xml.tagAndValue("canRead", p_file.canRead());
			p_xml.tagAndValue("hidden", p_file.isHidden());
			p_xml.tagAndValue("lastModified", new Date(p_file.lastModified()));
			if(level > 1) {
				// relative path back to the root directory
				String i_root = "";
				for(i = level; i > 1; i--) {
					if(i < level) {
						i_root += "/";
					}
					i_root += "..";
				}
				p_xml.tagAndValue("rootdir", i_root);
			}
			p_xml.endTag("file");
		}
	}
		
	/**
	 * Make this class a command line tool. 	
	 * 	@param p_args the arguments of the command line tool
		* <br>Usage: java tv.selridor.ptools.xml.pFolderToXml [-encoding charset] &lt;dir*&gt;
		*	<br>Arguments: dir   Absolute or relative path to a local directory or file.
		*	<br>Returns:   XML text describing the directory.
	 */
	public static void main(String[] p_args)
	{
		try
		{
			pStringUsageArg   UARG_ENCODING = new pStringUsageArg("encoding", "[-encoding charset]", "Select an XML encoding (for example UTF-16, ISO9959-1, etc...).");
			
			pStaticCmdLineTool i_engine = new pStaticCmdLineTool();
			i_engine.getUsageArgs().setAcceptOtherArgs(true);
			i_engine.getUsageArgs().add("Standard Options", UARG_ENCODING);
			i_engine.parseArgs(p_args, false);
			
			pFolderToXml      i_xml       = new pFolderToXml();
			pXmlStringBuilder i_xmlBuffer = new pXmlStringBuilder();
			
			// Charset.forName throws on an unknown name, which the catch below reports. Setting
			// the user flag turns off the automatic switch to UTF-16LE.
			if(UARG_ENCODING.getValue() != null) {
				i_xmlBuffer.setEncoding(Charset.forName(UARG_ENCODING.getValue()));
				i_xml.setEncoding(Charset.forName(UARG_ENCODING.getValue()));
				i_xml.setUserSetEncoding(true);
			}
			// Every argument appends to the same buffer, later wrapped in one "dirs" root.
			for (String e : i_engine.getUsageArgs().UARG_OTHERS.getValues())
			{
				// Each folder is one more top-level element, so the builder must not count as
				// finished after the previous one.
				i_xmlBuffer.m_init = false;
				i_xml.folderToXml(e, i_xmlBuffer);
			}
			
			// With no directory arguments the working directory is described.
			if (i_engine.getUsageArgs().UARG_OTHERS.getSize() < 1)
			{
				i_xml.folderToXml(".", i_xmlBuffer);
			}
			// Read after the traversal so the attribute reflects any automatic switch to UTF-16LE.
			i_xmlBuffer.surrounds("dirs",  new String[]{"xmlns", "http://xmlns.ptools.example/java/xml/pFolderToXml", 
																							"encoding", i_xml.getEncoding().toString()});
			
			// Standard output takes the bytes of the charset that the declaration names, not the
			// platform's; -silent still keeps it quiet.
			if (!((pBooleanUsageArg) i_engine.getUsageArgs().get("silent")).getValue()) {
				i_engine.setStdOutput(new PrintWriter(new OutputStreamWriter(System.out, i_xmlBuffer.getEncoding())));
			}
			i_engine.println(i_xmlBuffer.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	} 
	
}
