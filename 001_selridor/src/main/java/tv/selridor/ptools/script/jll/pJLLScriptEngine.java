/*
 * Evaluates one script instruction into a value. An instruction can be a quoted string, a "var."
 * variable lookup, null, an int or long literal in decimal, octal or hex, or a function call found
 * through a function package shared by every engine. For a call, the inner
 * FunctionParameterTokenizer splits the text between the first '(' and the final ')' into
 * comma-separated parameter strings. Their count is checked against the function's minimum and
 * maximum, and the trimmed, unevaluated strings are handed to the function together with this
 * engine. The variable map is the shared state: setVariable creates it on first use, or it is
 * replaced by a map the caller supplies. m_lineIndex is carried into every parse exception.
 */
package tv.selridor.ptools.script.jll;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.text.pParseException;

public class pJLLScriptEngine {

	/**
	 * The first digit must be nonzero, so "0" needs its own check in executeImpl; "-42" matches
	 * here.
	 */
	private static final Pattern PATTERN_INTEGER1 = Pattern.compile("-{0,1}[1-9][0-9]*");
	/**
	 * A leading zero followed by more digits means octal, e.g. "017" is parsed in radix 8 to 15.
	 */
	private static final Pattern PATTERN_INTEGER2 = Pattern.compile("-{0,1}0[0-9]+");
	private static final Pattern PATTERN_INTEGER3 = Pattern.compile("-{0,1}0[xX][0-9A-Fa-f]+");
	/**
	 * Only matches "0L", because PATTERN_LONG2 needs a nonzero first digit.
	 */
	private static final Pattern PATTERN_LONG1 = Pattern.compile("0[lL]");
	private static final Pattern PATTERN_LONG2 = Pattern.compile("-{0,1}[1-9][0-9]*[lL]");
	private static final Pattern PATTERN_LONG3 = Pattern.compile("-{0,1}0[0-9]+[lL]");
	private static final Pattern PATTERN_LONG4 = Pattern.compile("-{0,1}0[xX][0-9A-Fa-f]+[lL]");

	/**
	 * Stays null until setVariable first runs; getVariable returns null while it is unset.
	 */
	private Map<String, Object> m_variables;

	public class FunctionParameterTokenizer {

		private ArrayList<String> m_tokens;
		private int m_index;

		public FunctionParameterTokenizer(String p_text) throws ParseException {
			super();
			m_tokens = new ArrayList<String>();
			m_index = 0;
			parse(p_text);
		}

		/**
		 * Adds tokens to m_tokens in order. After a quoted or parenthesized parameter that is
		 * followed by a comma, it calls itself on the rest of the text, so every token goes into
		 * the same list.
		 */
		private void parse(String p_text) throws ParseException {
			// + get consecutive strings separated by commas outside of parentheses and texts

			p_text = p_text.trim();
			// Empty or blank input yields zero tokens, which is how "f()" ends up with no
			// parameters.
			if (p_text.length() == 0)
				return;

			pBaseStringBuilder i_token = new pBaseStringBuilder();

			int i_length;
			i_length = p_text.length();
			for (int i = 0; i < i_length; i++) {
				switch (p_text.charAt(i)) {
					// The text gathered so far in i_token, usually a nested function name, is kept
					// as the token's prefix. For example, "f(a,b), c" gives the token "f(a,b)" and
					// then recurses on " c".
					case '(':
						// start of function parameters: get string until the balanced closing parenthesis (i.e. same number of parentheses and consider texts in the same way)

						int i_level;
						i_level = 1;
						for (int j = i + 1; j < i_length; j++) {
							switch (p_text.charAt(j)) {
								// Quoted text is skipped so that parentheses or commas inside
								// quotes do not change the nesting level.
								case '"':
									// skip text until the next matching double-quote
									int i_here;
									i_here = j;
									for (j++; j < i_length; j++) {
										if (p_text.charAt(j) == '"')
											break;
									}
									if (j >= i_length)
										throw new ParseException(pStringUtil.concat("Missing closing double-quote: ", p_text.substring(i_here)), m_lineIndex);
									break;

								case '\'':
									// skip characters until the next matching single-quote
									i_here = j;
									for (j++; j < i_length; j++) {
										if (p_text.charAt(j) == '\'')
											break;
									}
									if (j >= i_length)
										throw new ParseException(pStringUtil.concat("Missing closing quote: ", p_text.substring(i_here)), m_lineIndex);
									break;

								case '(':
									i_level++;
									break;

								case ')':
									if (i_level <= 0)
										throw new ParseException(pStringUtil.concat("Missing closing parenthesis: ", i_token.toString(), p_text.substring(i)), m_lineIndex);

									i_level--;
									if (i_level == 0) {
										// add parameter
										m_tokens.add(pStringUtil.concat(i_token.toString(), p_text.substring(i, j + 1)));
										i_token.setLength(0);

										// check if next character is comma
										i_level = j + 1;
										while (i_level < i_length) {
											switch (p_text.charAt(i_level)) {
												case ' ':
													i_level++;
													break;

												case ',':
													parse(p_text.substring(i_level + 1));
													return;

												default:
													throw new ParseException(pStringUtil.concat("!Expected comma or end: ", p_text.substring(i_level)), m_lineIndex);
											}
										}
										return;
									}
							}
						}
						// Reached when the inner loop runs out of text before the nesting level
						// returns to zero.
						throw new ParseException(pStringUtil.concat("Missing closing parenthesis: ", i_token.toString(), p_text.substring(i)), m_lineIndex);

					// The token is exactly the quoted span, quotes included. Any text already held
					// in i_token is not added to it.
					case '\'':
						// start of characters: find until the next matching single-quote
						i_level = i + 1;
						boolean i_ok;
						i_ok = false;
						while (i_level < i_length) {
							if (p_text.charAt(i_level) == '\'') {
								i_ok = true;
								break;
							}
							i_level++;
						}
						if (!i_ok)
							throw new ParseException(pStringUtil.concat("Missing closing quote: ", p_text.substring(i)), m_lineIndex);
						// add parameter
						m_tokens.add(p_text.substring(i, i_level + 1));

						// check if next character is comma
						i_level++;
						while (i_level < i_length) {
							switch (p_text.charAt(i_level)) {
								case ' ':
									i_level++;
									break;

								case ',':
									parse(p_text.substring(i_level + 1));
									return;

								default:
									throw new ParseException(pStringUtil.concat("Expected comma or end: ", p_text.substring(i_level)), m_lineIndex);
							}
						}
						return;

					case '"':
						// start of text: find until the next matching double-quote
						i_level = i + 1;
						i_ok = false;
						while (i_level < i_length) {
							if (p_text.charAt(i_level) == '"') {
								i_ok = true;
								break;
							}
							i_level++;
						}
						if (!i_ok)
							throw new ParseException(pStringUtil.concat("Missing closing double-quote: ", p_text.substring(i)), m_lineIndex);
						// add parameter
						m_tokens.add(p_text.substring(i, i_level + 1));

						// check if next character is comma
						i_level++;
						while (i_level < i_length) {
							switch (p_text.charAt(i_level)) {
								case ' ':
									i_level++;
									break;

								case ',':
									parse(p_text.substring(i_level + 1));
									return;

								default:
									throw new ParseException(pStringUtil.concat("Expected comma or end: ", p_text.substring(i_level)), m_lineIndex);
							}
						}
						return;

					// Leading and trailing spaces stay in the token; executeImpl trims them later.
					case ',':
						// end of parameter: add param
						m_tokens.add(i_token.toString());
						i_token.setLength(0);
						break;

					default:
						i_token.append(p_text.charAt(i));
						break;
				}
			}
			// The last plain token is always added, even when empty. So "a," gives two tokens, "a"
			// and "", while "'x'," gives only one, because the recursive call on the empty rest
			// adds nothing.
			m_tokens.add(i_token.toString());
		}

		public int countTokens() {
			return m_tokens.size();
		}

		public boolean hasMoreTokens() {
			if (m_index < countTokens())
				return true;
			return false;
		}

		/**
		 * Does no bounds check of its own; callers check hasMoreTokens first.
		 */
		public String nextToken() {
			String i_result;
			i_result = m_tokens.get(m_index);
			m_index++;
			return i_result;
		}
	}

	/**
	 * Passed as the error offset of every ParseException and pParseException that this engine
	 * throws.
	 */
	private int m_lineIndex = 0;

	public pJLLScriptEngine() {
		this(0);
	}

	public pJLLScriptEngine(int p_lineIndex) {
		m_lineIndex = p_lineIndex;
	}

	public int getLineIndex() {
		return m_lineIndex;
	}

	/**
	 * Static, so every engine instance resolves function names through this same package.
	 */
	private static pJLLFunctionPackage m_package = new pJLLFunctionPackage_Default();

	private pJLLFunction getFunction(String p_name) {
		return m_package.get(p_name);
	}

	/**
	 * When the map was supplied through setVariable(Map), this clears the caller's map as well,
	 * since that same reference is stored.
	 */
	public void clearVariablesx() {
		if (m_variables == null)
			return;
		m_variables.clear();
	}

	public void setVariable(String p_name, Object p_value) {
		if (p_name == null)
			return;

		if (m_variables == null)
			m_variables = new HashMap<String, Object>();
		
		// A null value removes the name, so the map never holds null and a null from getVariable
		// means the name is absent.
		if (p_value == null)
			m_variables.remove(p_name);
		else
			m_variables.put(p_name, p_value);
	}

	/**
	 * Stores the given reference, so later setVariable(name, value) calls write into the caller's
	 * map; a null argument leaves the current map in place.
	 */
	public void setVariable(Map<String, Object> p_variables) {
		if (p_variables == null)
			return;

		m_variables = p_variables;
	}

	public Object getVariable(String p_name) {
		if (m_variables == null)
			return null;
		if (p_name == null)
			return null;

		return m_variables.get(p_name);
	}

	public Object getVariable(String p_name, Object p_default) {
		Object i_result = getVariable(p_name);
		if (i_result != null)
			return i_result;
		return p_default;
	}

	public Object execute(String p_instruction) throws Exception {
		return executeImpl(p_instruction);
	}

	private Object executeImpl(String p_instruction) throws Exception {
		// Empty or blank input fails at charAt(0) with StringIndexOutOfBoundsException, before any
		// pattern check.
		p_instruction = p_instruction.trim();

		// string?
		if (p_instruction.charAt(0) == '"') {
			if (!p_instruction.endsWith("\""))
				throw new pParseException("Invalid script: missing closing double-quote: ", p_instruction, m_lineIndex);
			return p_instruction.substring(1, p_instruction.length() - 1);

		} else if (p_instruction.charAt(0) == '\'') {
			if (!p_instruction.endsWith("\'"))
				throw new pParseException("Invalid script: missing closing quote: ", p_instruction, m_lineIndex);
			return p_instruction.substring(1, p_instruction.length() - 1);

			// variable?
		} else if (p_instruction.startsWith("var.")) {
			// "var.count" looks up the variable "count".
			return getVariable(p_instruction.substring("var.".length()));

			// null?
		} else if (p_instruction.equals("null")) {
			return null;

			// number?
		} else if (p_instruction.equals("0") || PATTERN_INTEGER1.matcher(p_instruction).matches()) {
			return Integer.parseInt(p_instruction, 10);
		} else if (PATTERN_INTEGER2.matcher(p_instruction).matches()) {
			// Octal keeps its sign, e.g. "-017" parses to -15.
			return Integer.parseInt(p_instruction, 8);
		} else if (PATTERN_INTEGER3.matcher(p_instruction).matches()) {
			// decode handles the sign and the 0x prefix
			return Integer.decode(p_instruction);
		} else if (PATTERN_LONG1.matcher(p_instruction).matches()) {
			// The length argument stops at the trailing L suffix, so "0L" is read from its single
			// digit.
			return pLongUtil.parseLong(p_instruction, 0, p_instruction.length() - 1, 10);
		} else if (PATTERN_LONG2.matcher(p_instruction).matches()) {
			return pLongUtil.parseLong(p_instruction, 0, p_instruction.length() - 1, 10);
		} else if (PATTERN_LONG3.matcher(p_instruction).matches()) {
			return pLongUtil.parseLong(p_instruction, 0, p_instruction.length() - 1, 8);
		} else if (PATTERN_LONG4.matcher(p_instruction).matches()) {
			// decode handles the sign and the 0x prefix
			return Long.decode(p_instruction.substring(0, p_instruction.length() - 1));

			// function?
		} else if (p_instruction.indexOf('(', 0) >= 0) {
			if (!p_instruction.endsWith(")"))
				throw new pParseException("Invalid script: missing closing parenthesis: ", p_instruction, m_lineIndex);
			int i_pos;
			// The name is taken up to the first '(', and the parameter text runs up to the last
			// character, which the check above guarantees is ')'.
			i_pos = p_instruction.indexOf('(', 0);
			String i_fname;
			i_fname = p_instruction.substring(0, i_pos).trim();
			String i_input;
			i_input = p_instruction.substring(i_pos + 1, p_instruction.length() - 1).trim();
			// - get function object
			pJLLFunction i_function;
			i_function = getFunction(i_fname);
			if (i_function == null)
				throw new pParseException("Invalid script: unknown function name: ", i_fname, m_lineIndex);
			// + extract parameters
			FunctionParameterTokenizer i_params;
			i_params = new FunctionParameterTokenizer(i_input);
			// A negative minimum or maximum means that bound is not checked.
			if (i_function.getMinParameterCount() >= 0 && i_params.countTokens() < i_function.getMinParameterCount())
				throw new ParseException(new StringBuilder("Invalid script: incorrect number of function parameters (").append(i_params.countTokens()).append(" instead of minimum ").append(i_function.getMinParameterCount()).append("): ").append(p_instruction).toString(), m_lineIndex);
			if (i_function.getMaxParameterCount() >= 0 && i_params.countTokens() > i_function.getMaxParameterCount())
				throw new ParseException(new StringBuilder("Invalid script: incorrect number of function parameters (").append(i_params.countTokens()).append(" instead of maximum ").append(i_function.getMaxParameterCount()).append("): ").append(p_instruction).toString(), m_lineIndex);
			// - execute function
			ArrayList<Object> i_paramList;
			i_paramList = new ArrayList<Object>(i_params.countTokens());
			while (i_params.hasMoreTokens()) {
				String i_param;
				// Parameters are only trimmed here, not evaluated; each function receives the raw
				// strings.
				i_param = i_params.nextToken().trim();
				i_paramList.add(i_param);
			}
			// The engine itself is passed along, giving the function access to this engine's
			// variables.
			return i_function.execute(this, i_paramList);

		} else {
			throw new pParseException("Invalid instruction: ", p_instruction, m_lineIndex);
		}
	}

	/**
	 * Gives outside code the same comma splitting that executeImpl uses on function parameters.
	 */
	public FunctionParameterTokenizer create(String p_str) throws ParseException {
		return new FunctionParameterTokenizer(p_str);
	}
}
