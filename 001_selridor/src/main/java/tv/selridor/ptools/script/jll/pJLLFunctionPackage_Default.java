/*
 * Builds the root function package under an empty name, registering the core string, logic and
 * variable functions plus seven subpackages. Some functions evaluate every parameter up front
 * through executeAndCheckParameters. Others evaluate their parameters one at a time through the
 * engine, so they can stop early, pick a branch or tolerate a null. Where a null result is not
 * tolerated, the call ends with a pParseException carrying the engine's line index.
 */
package tv.selridor.ptools.script.jll;

import java.util.List;

import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.text.pParseException;

public class pJLLFunctionPackage_Default extends pJLLFunctionPackage {
	
	public pJLLFunctionPackage_Default() {
		super("");
		put(new Function_selectNotNull());
		put(new Function_and());
		put(new Function_concat());
		put(new Function_contains());
		put(new Function_endsWith());
		put(new Function_equals());
		put(new Function_false());
		put(new Function_getvar());
		put(new Function_if());
		put(new Function_lowerCase());
		put(new Function_matches());
		put(new Function_not());
		put(new Function_or());
		put(new Function_replaceAll());
		put(new Function_replaceFirst());
		put(new Function_setvar());
		put(new Function_startsWith());
		put(new Function_trim());
		put(new Function_true());
		put(new Function_upperCase());
		
		// Subpackages are reached through dotted or hyphenated names resolved by
		// pJLLFunctionPackage.get, such as date.to-xml.
		put(new pJLLFunctionPackage_Array());
		put(new pJLLFunctionPackage_Date());
		put(new pJLLFunctionPackage_File());
		put(new pJLLFunctionPackage_Int());
		put(new pJLLFunctionPackage_Regex());
		put(new pJLLFunctionPackage_String());
		put(new pJLLFunctionPackage_SubString());
	}
	
	/**
	 * Evaluates parameters left to right and returns the first result that is not null, leaving
	 * the rest unevaluated. If every result is null, the function returns null.
	 */
	private static class Function_selectNotNull extends pJLLDefaultFunction {
		public Function_selectNotNull() {
			super("select-not-null", 1, -1);
		}
		
		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
			for (int i = 0; i < p_params.size(); i++) {
				Object i_result = p_processor.execute(p_params.get(i).toString());
				if (i_result != null) {
					return i_result;
				}
			}
			return null;
		}
	}
	
	/**
	 * The inherited execute returns this constant without evaluating anything; false below works
	 * the same way with Boolean.FALSE.
	 */
	private static class Function_true extends pJLLDefaultFunction {
		public Function_true() {
			super("true", 0, 0, Boolean.TRUE);
		}
	}
	
	private static class Function_false extends pJLLDefaultFunction {
		public Function_false() {
			super("false", 0, 0, Boolean.FALSE);
		}
	}
	
	/**
	 * Evaluates one parameter and uses its text as the name of an engine variable, returning
	 * whatever the engine holds under that name.
	 */
	private static class Function_getvar extends pJLLDefaultFunction {
		public Function_getvar() {
			super("getvar", 1, 1);
		}
		
		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
			p_params = executeAndCheckParameters(p_processor, p_params);
			String i_as = p_params.get(0).toString();
			return p_processor.getVariable(i_as);
		}
	}
	
	/**
	 * The condition is evaluated first and must not be null. Only the chosen branch is evaluated
	 * afterwards, so a false condition with no third parameter returns null and never evaluates
	 * the second.
	 */
	private static class Function_if extends pJLLDefaultFunction {
		public Function_if() {
			super("if", 2, 3);
		}
		
		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
			Object i_result = p_processor.execute(p_params.get(0).toString());
			if (i_result == null) {
				throw new pParseException("Invalid instruction: null parameter for function ", getName(), p_processor.getLineIndex());
			}
			// Truth comes from pBooleanUtil.convert, whatever type the condition evaluated to.
			if (pBooleanUtil.convert(i_result)) {
				return p_processor.execute(p_params.get(1).toString());
			} else if (p_params.size() == 3) {
				return p_processor.execute(p_params.get(2).toString());
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Short-circuit conjunction: parameters are evaluated in order, and the first one converting
	 * to false returns Boolean.FALSE at once. So and(false, x) never evaluates x, and a null in x
	 * is never reached.
	 */
	private static class Function_and extends pJLLDefaultFunction {
		public Function_and() {
			super("and", 2, -1);
		}
		
		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
			boolean i_result = true;
			for (int i = 0; i < p_params.size(); i++) {
				Object i_result_p = p_processor.execute(p_params.get(i).toString());
				if (i_result_p == null) {
					throw new pParseException("Invalid instruction: null parameter for function ", getName(), p_processor.getLineIndex());
				}
				i_result = i_result && pBooleanUtil.convert(i_result_p);
				if (!i_result) {
					return Boolean.FALSE;
				}
			}
			return Boolean.TRUE;
		}
	}
	
	/**
	 * Joins the evaluated parameters in order, appending CharSequence results directly and other
	 * values through toString. An evaluated Integer 1 followed by a then yields 1a.
	 */
	private static class Function_concat extends pJLLDefaultFunction {
		public Function_concat() {
			super("concat", 2, -1);
		}
		
		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
			StringBuilder i_str = new StringBuilder();
			for (int i = 0; i < p_params.size(); i++) {
				Object i_result = p_processor.execute(p_params.get(i).toString());
				if (i_result == null) {
					throw new pParseException("Invalid instruction: null parameter for function ", getName(), p_processor.getLineIndex());
				}
				if (i_result instanceof CharSequence) {
					i_str.append((CharSequence)i_result);
				} else {
					i_str.append(i_result.toString());
				}
			}
			return i_str.toString();
		}
	}
	
	/**
	 * Tests whether the first value's text contains the second's. An empty second text gives TRUE
	 * for any first text, since indexOf returns 0 for it.
	 */
	private static class Function_contains extends pJLLDefaultFunction {
		public Function_contains() {
			super("contains", 2, 2);
		}
		
		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
			p_params = executeAndCheckParameters(p_processor, p_params);
			String i_as = p_params.get(0).toString();
			String i_bs = p_params.get(1).toString();
			return i_as.indexOf(i_bs) >= 0 ? Boolean.TRUE : Boolean.FALSE;
		}
	}
	
	/**
	 * Compares each later parameter with the first using the first value's equals, stopping at the
	 * first mismatch. A null first value returns FALSE without evaluating the rest, while a null
	 * later value throws. Types count, so a Long 1 does not equal an Integer 1.
	 */
	private static class Function_equals extends pJLLDefaultFunction {
		public Function_equals() {
			super("equals", 2, -1);
		}
		
		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
			Object i_fresult = p_processor.execute(p_params.get(0).toString());
			if (i_fresult == null) {
				return Boolean.FALSE;
			}
			for (int i = 1; i < p_params.size(); i++) {
				Object i_result = p_processor.execute(p_params.get(i).toString());
				if (i_result == null) {
					throw new pParseException("Invalid instruction: null parameter for function ", getName(), p_processor.getLineIndex());
				}
				if (!i_fresult.equals(i_result)) {
					return Boolean.FALSE;
				}
			}
			return Boolean.TRUE;
		}
	}
	
	/**
	 * Uses String.toLowerCase, which follows the default locale.
	 */
	private static class Function_lowerCase extends pJLLDefaultFunction {
		public Function_lowerCase() {
			super("lower-case", 1, 1);
		}
		
		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
			p_params = executeAndCheckParameters(p_processor, p_params);
			String i_as = p_params.get(0).toString();
			return i_as.toLowerCase();
		}
	}
	
	/**
	 * String.matches needs the regex to cover the whole text: abc against b gives FALSE, while abc
	 * against .*b.* gives TRUE.
	 */
	private static class Function_matches extends pJLLDefaultFunction {
		public Function_matches() {
			super("matches", 2, 2);
		}
		
		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
			p_params = executeAndCheckParameters(p_processor, p_params);
			String i_as = p_params.get(0).toString();
			String i_bs = p_params.get(1).toString();
			return i_as.matches(i_bs) ? Boolean.TRUE : Boolean.FALSE;
		}
	}
	
	/**
	 * Returns the inverse of the parameter's truth as judged by pBooleanUtil.convert.
	 */
	private static class Function_not extends pJLLDefaultFunction {
		public Function_not() {
			super("not", 1, 1);
		}
		
		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
			p_params = executeAndCheckParameters(p_processor, p_params);
			if (pBooleanUtil.convert(p_params.get(0))) {
				return Boolean.FALSE;
			} else {
				return Boolean.TRUE;
			}
		}
	}
	
	/**
	 * Short-circuit disjunction: the first parameter converting to true returns Boolean.TRUE, and
	 * later parameters are not evaluated.
	 */
	private static class Function_or extends pJLLDefaultFunction {
		public Function_or() {
			super("or", 2, -1);
		}
		
		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
			boolean i_result = false;
			for (int i = 0; i < p_params.size(); i++) {
				Object i_result_p = p_processor.execute(p_params.get(i).toString());
				if (i_result_p == null) {
					throw new pParseException("Invalid instruction: null parameter for function ", getName(), p_processor.getLineIndex());
				}
				i_result = i_result || pBooleanUtil.convert(i_result_p);
				if (i_result) {
					return Boolean.TRUE;
				}
			}
			return Boolean.FALSE;
		}
	}
	
	/**
	 * Replaces every match of the second value, read as a regex, in the first value's text. In the
	 * third value, dollar signs and backslashes carry special meaning, as in String.replaceAll.
	 */
	private static class Function_replaceAll extends pJLLDefaultFunction {
		public Function_replaceAll() {
			super("replace-all", 3, 3);
		}
		
		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
			p_params = executeAndCheckParameters(p_processor, p_params);
			String i_as = p_params.get(0).toString();
			String i_bs = p_params.get(1).toString();
			String i_cs = p_params.get(2).toString();
			return i_as.replaceAll(i_bs, i_cs);
		}
	}
	
	/**
	 * Uses String.toUpperCase, which follows the default locale.
	 */
	private static class Function_upperCase extends pJLLDefaultFunction {
		public Function_upperCase() {
			super("upper-case", 1, 1);
		}
		
		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
			p_params = executeAndCheckParameters(p_processor, p_params);
			String i_as = p_params.get(0).toString();
			return i_as.toUpperCase();
		}
	}
	
	/**
	 * The name is evaluated before the value and must not be null. The value may be null; it is
	 * stored under the name's text and also returned, so setvar can sit inside a larger
	 * expression.
	 */
	private static class Function_setvar extends pJLLDefaultFunction {
		public Function_setvar() {
			super("setvar", 2, 2);
		}
		
		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
			Object i_p1 = p_processor.execute(p_params.get(0).toString());
			if(i_p1 == null) {
				throw new pParseException("Invalid instruction: null parameter for function ", getName(), p_processor.getLineIndex());
			}
			Object i_p2 = p_processor.execute(p_params.get(1).toString());
			p_processor.setVariable(i_p1.toString(), i_p2);
			return i_p2;
		}
	}
	
	/**
	 * Returns TRUE when the first value's text starts with any later parameter's text, trying
	 * candidates in order and stopping at the first hit. A null candidate throws only if it is
	 * reached.
	 */
	private static class Function_startsWith extends pJLLDefaultFunction {
		public Function_startsWith() {
			super("starts-with", 2, -1);
		}
		
		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
			Object i_a = p_processor.execute(p_params.get(0).toString());
			if (i_a == null) {
				throw new pParseException("Invalid instruction: null parameter for function ", getName(), p_processor.getLineIndex());
			}
			String i_as = i_a.toString();
			for (int i = 1; i < p_params.size(); i++) {
				Object i_b = p_processor.execute(p_params.get(i).toString());
				if (i_b == null) {
					throw new pParseException("Invalid instruction: null parameter for function ", getName(), p_processor.getLineIndex());
				}
				String i_bs = i_b.toString();
				if (i_as.startsWith(i_bs)) {
					return Boolean.TRUE;
				}
			}
			return Boolean.FALSE;
		}
	}
	
	/**
	 * With one parameter this is String.trim. With two, each character of the second text is taken
	 * in order and stripped repeatedly from both ends of the first.
	 */
	private static class Function_trim extends pJLLDefaultFunction {
		public Function_trim() {
			super("trim", 1, 2);
		}
		
		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
			Object i_result = p_processor.execute(p_params.get(0).toString());
			if(i_result == null) {
				throw new pParseException("Invalid instruction: null parameter for function ", getName(), p_processor.getLineIndex());
			}
			if (p_params.size() == 2) {
				Object i_p2 = p_processor.execute(p_params.get(1).toString());
				if(i_p2 == null) {
					throw new pParseException("Invalid instruction: null parameter for function ", getName(), p_processor.getLineIndex());
				}
				String i_str = i_result.toString();
				String i_chars = i_p2.toString();
				// An empty text or an empty character set returns the text unchanged. Order
				// matters: trimming yxy by xy strips no x, then strips y from both ends, giving x.
				// Trimming xyx by xy strips both outer x, then the inner y, giving an empty
				// string.
				if (i_str.length() > 0 && i_chars.length() > 0) {
					int i_start = 0;
					int i_end = i_str.length();
					for (int i = 0; i < i_chars.length(); i++) {
						while(i_start < i_end && i_str.charAt(i_start) == i_chars.charAt(i)) {
							i_start++;
						}
						// The end index never drops below the start, so a text made only of
						// stripped characters yields an empty substring rather than a reversed
						// range.
						while((i_end-1) >= i_start && i_str.charAt(i_end-1) == i_chars.charAt(i)) {
							i_end--;
						}
					}
					return i_str.substring(i_start, i_end);
				} else {
					return i_str;
				}
			} else {
				return i_result.toString().trim();
			}
		}
	}
	
	/**
	 * Mirror of starts-with: returns TRUE once the first value's text ends with any later
	 * parameter's text.
	 */
	private static class Function_endsWith extends pJLLDefaultFunction {
		public Function_endsWith() {
			super("ends-with", 2, -1);
		}
		
		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
			Object i_a = p_processor.execute(p_params.get(0).toString());
			if (i_a == null) {
				throw new pParseException("Invalid instruction: null parameter for function ", getName(), p_processor.getLineIndex());
			}
			String i_as = i_a.toString();
			for (int i = 1; i < p_params.size(); i++) {
				Object i_b = p_processor.execute(p_params.get(i).toString());
				if (i_b == null) {
					throw new pParseException("Invalid instruction: null parameter for function ", getName(), p_processor.getLineIndex());
				}
				String i_bs = i_b.toString();
				if (i_as.endsWith(i_bs)) {
					return Boolean.TRUE;
				}
			}
			return Boolean.FALSE;
		}
	}
	
	/**
	 * Like replace-all, but replaces only the first regex match.
	 */
	private static class Function_replaceFirst extends pJLLDefaultFunction {
		public Function_replaceFirst() {
			super("replace-first", 3, 3);
		}
		
		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
			p_params = executeAndCheckParameters(p_processor, p_params);
			String i_as = p_params.get(0).toString();
			String i_bs = p_params.get(1).toString();
			String i_cs = p_params.get(2).toString();
			return i_as.replaceFirst(i_bs, i_cs);
		}
	}
	
}
