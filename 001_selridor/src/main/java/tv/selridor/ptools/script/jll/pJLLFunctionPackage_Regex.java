/*
 * Provides regular-expression functions to JLL scripts under the package "regex". The unnamed
 * function compiles its argument into a Pattern, "group" extracts one capture group from a
 * whole-string match, and "matches" tests a whole-string match and returns a Boolean.
 */
package tv.selridor.ptools.script.jll;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.ptools.text.pParseException;

public class pJLLFunctionPackage_Regex
extends pJLLFunctionPackage
{

	private static class Function_Regex
	extends pJLLDefaultFunction
	{
		public Function_Regex()
		{
			super("", 1, 1);
		}

		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params)
			throws Exception
		{
			p_params = executeAndCheckParameters(p_processor, p_params);
			// An invalid expression throws PatternSyntaxException out of execute.
			return Pattern.compile(p_params.get(0).toString());
		}
	}

	private static class Function_Group
	extends pJLLDefaultFunction
	{
		public Function_Group()
		{
			super("group", 3, 3);
		}

		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params)
			throws Exception
		{
			p_params = executeAndCheckParameters(p_processor, p_params);
			String i_as = p_params.get(0).toString();
			String i_bs = p_params.get(1).toString();
			// The group index must evaluate to an Integer object; a numeric string such as "2" is
			// rejected with pParseException.
			if (p_params.get(2) instanceof Integer) {
				Matcher i_matcher = Pattern.compile(i_bs).matcher(i_as);
				// matches requires the whole text to fit, so group("ab12", "([a-z]+)(\\d+)", 2)
				// returns "12" while a partial match returns null; an index beyond the group count
				// throws IndexOutOfBoundsException.
				if (i_matcher.matches()) {
					return i_matcher.group(((Integer)p_params.get(2)).intValue());
				}
			}
			else {
				throw new pParseException("Invalid instruction: expected integer for function ", getName(), p_processor.getLineIndex());
			}

			return null;
		}
	}

	private static class Function_Matches
	extends pJLLDefaultFunction
	{
		public Function_Matches()
		{
			super("matches", 2, 2);
		}

		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params)
			throws Exception
		{
			p_params = executeAndCheckParameters(p_processor, p_params);
			String i_as = p_params.get(0).toString();
			String i_bs = p_params.get(1).toString();
			return (i_as.matches(i_bs) ? Boolean.TRUE : Boolean.FALSE);
		}
	}

	public pJLLFunctionPackage_Regex()
	{
		super("regex");
		this.put(new Function_Regex());
		this.put(new Function_Group());
		this.put(new Function_Matches());
	}

}
