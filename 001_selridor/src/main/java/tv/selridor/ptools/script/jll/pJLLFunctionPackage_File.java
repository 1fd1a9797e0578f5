/*
 * Exposes file operations to JLL scripts as a function package named "file". Every function except
 * the unnamed constructor-style one coerces its argument through the shared static
 * convertParameter, which passes a File through, unwraps a pFileUtil.pFileContainer, or wraps any
 * other value's string as a path. Zero-argument File getters are bound by reflection in the
 * package constructor. last-modified, dirname and basename are hand-written subclasses because
 * they compute or reshape a result.
 */
package tv.selridor.ptools.script.jll;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import tv.selridor.ptools.text.pParseException;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFileUtil;

public class pJLLFunctionPackage_File
extends pJLLFunctionPackage
{

	private static class Function_File
	extends pJLLDefaultFunction
	{
		public Function_File()
		{
			super("", 1, 2);
		}

		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params)
			throws Exception
		{
			// Each raw parameter is evaluated by the engine from its text rather than through
			// executeAndCheckParameters, so a File made by an inner expression survives and can
			// serve as the parent below.
			Object i_result = p_processor.execute(p_params.get(0).toString());
			if (i_result==null) {
				throw new pParseException("Invalid instruction: null parameter for function ", getName(), p_processor.getLineIndex());
			}
			switch (p_params.size()) {
				case 1:
					return new File(i_result.toString());
				case 2:
					Object i_result2 = p_processor.execute(p_params.get(1).toString());
					if (i_result2==null) {
						throw new pParseException("Invalid instruction: null parameter for function ", getName(), p_processor.getLineIndex());
					}
					// A File first argument uses the File(File, String) constructor; otherwise
					// both values become strings, so ("logs", "a.txt") gives new File("logs",
					// "a.txt").
					if (i_result instanceof File) {
						return new File((File)i_result ,i_result2.toString());
					}
					return new File(i_result.toString(), i_result2.toString());
			}
			return null;
		}
	}

	private static class pJLLDefaultFunction_File
	extends pJLLDefaultFunction
	{
		public pJLLDefaultFunction_File(String p_name, Method p_method)
		{
			super(p_name, 1, 1, p_method);
		}

		@Override
		protected Object convertParameter(Object p_param)
		{
			return pJLLFunctionPackage_File.convertParameter(p_param);
		}
	}

	private static class pFunction_FileLastModified
	extends pJLLDefaultFunction
	{
		public pFunction_FileLastModified()
		{
			super("last-modified", 1, 1);
		}

		@Override
		protected Object convertParameter(Object p_param)
		{
			return pJLLFunctionPackage_File.convertParameter(p_param);
		}

		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params)
			throws Exception
		{
			p_params = executeAndCheckParameters(p_processor, p_params);
			Object i_file = convertParameter(p_params.get(0));
			// File.lastModified yields 0 for a file that does not exist, so scripts get a Long 0
			// rather than null for missing files; null comes back only when the converted value is
			// not a File.
			return (i_file instanceof File ? new Long(((File)i_file).lastModified()) : null);
		}
	}

	private static class pFunction_FileDirName
	extends pJLLDefaultFunction
	{
		public pFunction_FileDirName()
		{
			super("dirname", 1, 1);
		}

		@Override
		protected Object convertParameter(Object p_param)
		{
			return pJLLFunctionPackage_File.convertParameter(p_param);
		}

		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params)
			throws Exception
		{
			p_params = executeAndCheckParameters(p_processor, p_params);
			Object i_file = convertParameter(p_params.get(0));
			// A File is made absolute before the dirname step, so a relative argument is resolved
			// against the process working directory, while a non-File value's string is passed
			// unchanged.
			return (i_file instanceof File ? pUnix.dirname(((File)i_file).getAbsolutePath()) : pUnix.dirname(i_file.toString()));
		}
	}

	private static class pFunction_FileBaseName
	extends pJLLDefaultFunction
	{
		public pFunction_FileBaseName()
		{
			super("basename", 1, 1);
		}

		@Override
		protected Object convertParameter(Object p_param)
		{
			return pJLLFunctionPackage_File.convertParameter(p_param);
		}

		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params)
			throws Exception
		{
			p_params = executeAndCheckParameters(p_processor, p_params);
			Object i_file = convertParameter(p_params.get(0));
			return (i_file instanceof File ? pUnix.basename(((File)i_file).getAbsolutePath()) : pUnix.basename(i_file.toString()));
		}
	}

	public pJLLFunctionPackage_File()
	{
		super("file");
		this.put(new Function_File());

		// Entries come in pairs of script name then File method name, which is why the loop
		// advances by two; a repeated word such as "exists" means the script name matches the
		// method name.
		String[] i_names = new String[] {"name", "getName", "parent", "getParentFile", "path", "getAbsolutePath", "isFile", "isFile", "exists", "exists", "isDirectory", "isDirectory"};
		for (int i=0; i < i_names.length; i+=2) {
			try {
				// The null parameter-type array selects the no-argument method; a lookup failure
				// is only logged, so the package is still built with the remaining functions.
				this.put(new pJLLDefaultFunction_File(i_names[i], File.class.getMethod(i_names[i+1], null)));
			}
			catch (Exception ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error("Failed to get method on File class: " + i_names[i+1], ex);
				}
			}
		}

		this.put(new pFunction_FileLastModified());
		this.put(new pFunction_FileDirName());
		this.put(new pFunction_FileBaseName());
	}

	private static Object convertParameter(Object p_param)
	{
		if (p_param instanceof File) {
			return p_param;
		}
		else if (p_param instanceof pFileUtil.pFileContainer) {
			return ((pFileUtil.pFileContainer)p_param).getFile();
		}

		// Any other value becomes a path from its string form; a null parameter throws
		// NullPointerException here.
		return new File(p_param.toString());
	}

}
