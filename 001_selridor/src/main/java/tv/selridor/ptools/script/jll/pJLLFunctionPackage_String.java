/*
 * Offers string functions to JLL scripts under the package "string". The unnamed function returns
 * the evaluated argument's string form, "length" returns its length, and "toPrettyPersonName"
 * hands formatting to pString.toPrettyPersonsName.
 */
package tv.selridor.ptools.script.jll;

import java.util.List;

import tv.selridor.ptools.string.pString;

public class pJLLFunctionPackage_String
extends pJLLFunctionPackage
{

	private static class pFunction_String
	extends pJLLDefaultFunction
	{
		public pFunction_String()
		{
			super("", 1, 1);
		}

		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params)
			throws Exception
		{
			p_params = executeAndCheckParameters(p_processor, p_params);
			// Any value is accepted because only toString is called, so a number or a File turns
			// into its text form.
			return p_params.get(0).toString();
		}
	}

	private static class pFunction_StringLength
	extends pJLLDefaultFunction
	{
		public pFunction_StringLength()
		{
			super("length", 1, 1);
		}

		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params)
			throws Exception
		{
			p_params = executeAndCheckParameters(p_processor, p_params);
			// The length counts UTF-16 char units, so a character outside the Basic Multilingual
			// Plane counts as two.
			return new Integer(p_params.get(0).toString().length());
		}
	}

	private static class pFunction_StringToPrettyPersonName
	extends pJLLDefaultFunction
	{
		public pFunction_StringToPrettyPersonName()
		{
			super("toPrettyPersonName", 1, 1);
		}

		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params)
			throws Exception
		{
			p_params = executeAndCheckParameters(p_processor, p_params);
			return pString.toPrettyPersonsName(p_params.get(0).toString());
		}
	}

	public pJLLFunctionPackage_String()
	{
		super("string");
		this.put(new pFunction_String());
		this.put(new pFunction_StringLength());
		this.put(new pFunction_StringToPrettyPersonName());
	}

}
