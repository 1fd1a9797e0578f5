/*
 * Cuts strings around a separator for JLL scripts in the package "substring". All four functions
 * take the first argument as text; the second is either a compiled Pattern, searched as a regex,
 * or any other value, searched literally through its string form. When the separator is absent,
 * each returns the input unchanged. For "a.b.c" with "." the results are "b.c" for after, "c" for
 * after-last, "a" for before and "a.b" for before-last.
 */
package tv.selridor.ptools.script.jll;

import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class pJLLFunctionPackage_SubString
extends pJLLFunctionPackage
{
	private static class Function_substringAfter
	extends pJLLDefaultFunction
	{
		public Function_substringAfter()
		{
			super("after", 2, 2);
		}

		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params)
			throws Exception
		{
			p_params = executeAndCheckParameters(p_processor, p_params);
			String i_as = p_params.get(0).toString();
			if (p_params.get(1) instanceof Pattern) {
				Matcher i_matcher = ((Pattern)p_params.get(1)).matcher(i_as);
				// find takes the first match anywhere, and the text after its end is returned.
				if (i_matcher.find()) {
					MatchResult i_result = i_matcher.toMatchResult();
					return i_as.substring(i_result.end());
				}
			}
			else {
				String i_bs = p_params.get(1).toString();
				// An empty literal separator is found at index 0, so after returns the whole text
				// and before returns an empty string.
				int p = i_as.indexOf(i_bs);
				if (p >= 0) {
					return i_as.substring(p + i_bs.length());
				}
			}

			return i_as;
		}
	}

	private static class Function_substringAfterLast
	extends pJLLDefaultFunction
	{
		public Function_substringAfterLast()
		{
			super("after-last", 2, 2);
		}

		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params)
			throws Exception
		{
			p_params = executeAndCheckParameters(p_processor, p_params);
			String i_as = p_params.get(0).toString();
			if (p_params.get(1) instanceof Pattern) {
				// Wrapping the pattern as .*(p).* lets the greedy leading .* push group 1 onto the
				// last occurrence. Only the pattern text is reused, so flags on the original
				// Pattern are not carried over. Because . skips line terminators by default,
				// multi-line input may fail the whole match and come back unchanged.
				Pattern i_pattern = Pattern.compile(".*(" + (((Pattern)p_params.get(1)).pattern()) + ").*");
				Matcher i_matcher = i_pattern.matcher(i_as);
				if (i_matcher.matches()) {
					MatchResult i_result = i_matcher.toMatchResult();
					return i_as.substring(i_result.end(1));
				}
			}
			else {
				String i_bs = p_params.get(1).toString();
				// An empty literal separator is found at index length, so after-last returns an
				// empty string.
				int p = i_as.lastIndexOf(i_bs);
				if (p >= 0) {
					return i_as.substring(p + i_bs.length());
				}
			}

			return i_as;
		}
	}

	private static class Function_substringBefore
	extends pJLLDefaultFunction
	{
		public Function_substringBefore()
		{
			super("before", 2, 2);
		}

		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params)
			throws Exception
		{
			p_params = executeAndCheckParameters(p_processor, p_params);
			String i_as = p_params.get(0).toString();
			if (p_params.get(1) instanceof Pattern) {
				Pattern i_pattern = (Pattern)p_params.get(1);
				Matcher i_matcher = i_pattern.matcher(i_as);
				if (i_matcher.find()) {
					MatchResult i_result = i_matcher.toMatchResult();
					return i_as.substring(0, i_result.start());
				}
			}
			else {
				String i_bs = p_params.get(1).toString();
				int p = i_as.indexOf(i_bs);
				if (p >= 0) {
					return i_as.substring(0, p);
				}
			}

			return i_as;
		}
	}

	private static class Function_substringBeforeLast
	extends pJLLDefaultFunction
	{
		public Function_substringBeforeLast()
		{
			super("before-last", 2, 2);
		}

		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params)
			throws Exception
		{
			p_params = executeAndCheckParameters(p_processor, p_params);
			String i_as = p_params.get(0).toString();
			if (p_params.get(1) instanceof Pattern) {
				Pattern i_pattern = Pattern.compile(".*(" + (((Pattern)p_params.get(1)).pattern()) + ").*");
				Matcher i_matcher = i_pattern.matcher(i_as);
				if (i_matcher.matches()) {
					MatchResult i_result = i_matcher.toMatchResult();
					// start(1) is where the wrapped group, and so the last match, begins, so
					// everything before the final occurrence is kept.
					return i_as.substring(0, i_result.start(1));
				}
			}
			else {
				String i_bs = p_params.get(1).toString();
				// An empty literal separator is found at index length, so before-last returns the
				// whole text.
				int p = i_as.lastIndexOf(i_bs);
				if (p >= 0) {
					return i_as.substring(0, p);
				}
			}

			return i_as;
		}
	}

	public pJLLFunctionPackage_SubString()
	{
		super("substring");
		this.put(new Function_substringAfter());
		this.put(new Function_substringAfterLast());
		this.put(new Function_substringBefore());
		this.put(new Function_substringBeforeLast());
	}

}
