/*
 * Registers integer functions for JLL scripts under the package "int". The unnamed function
 * converts its argument to an Integer, and "sub" subtracts the second argument from the first,
 * both parsing the evaluated values' string form through pIntegerUtil.parseInteger.
 */
package tv.selridor.ptools.script.jll;

import java.util.List;

import tv.selridor.ptools.lang.util.pIntegerUtil;

public class pJLLFunctionPackage_Int
extends pJLLFunctionPackage
{
	private static class pFunction_Int
	extends pJLLDefaultFunction
	{
		public pFunction_Int()
		{
			super("", 1, 1);
		}

		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params)
			throws Exception
		{
			p_params = executeAndCheckParameters(p_processor, p_params);
			return new Integer(pIntegerUtil.parseInteger(p_params.get(0).toString(), 10, -1));
		}
	}

	private static class pFunction_Sub
	extends pJLLDefaultFunction
	{
		public pFunction_Sub()
		{
			super("sub", 2, 2);
		}

		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params)
			throws Exception
		{
			p_params = executeAndCheckParameters(p_processor, p_params);
			int i_a = pIntegerUtil.parseInteger(p_params.get(0).toString(), 10, -1);
			int i_b = pIntegerUtil.parseInteger(p_params.get(1).toString(), 10, -1);

			// int subtraction wraps on overflow without any error; sub("7", "3") returns 4.
			return new Integer(i_a - i_b);
		}
	}

	public pJLLFunctionPackage_Int()
	{
		super("int");
		this.put(new pFunction_Int());
		this.put(new pFunction_Sub());
	}
}
