/*
 * Holds an ordered list of script arguments, which may be pScriptToken objects or any other
 * objects. Callers read arguments by index and consume them as they check them against expected
 * keywords. Afterwards they call rejectRemainingTokens to make sure nothing is left over. The
 * syntax string set by setSyntax is appended to every parse error so the user sees the expected
 * form. Consuming methods change the shared list in place, so any index a caller keeps becomes
 * stale after each call.
 */
package tv.selridor.ptools.script;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import tv.selridor.ptools.text.pParseException;

public class pScriptArgs {
	
	protected ArrayList<Object> m_args = null;
	protected String            m_syntax = null;
	
	public pScriptArgs() {
		m_args = new ArrayList<Object>();
	}

	/**
	 * Copies the element references into a new list, so later removals never change the caller's
	 * list.
	 */
	public pScriptArgs(List<Object> p_args) {
		m_args = new ArrayList<Object>(p_args.size());
		for (Object arg : p_args)
			m_args.add(arg);
	}

	public pScriptArgs(String[] p_args) {
		m_args = new ArrayList<Object>(p_args.length);
		for (Object arg : p_args)
			m_args.add(arg);
	}

	public void setSyntax(String p_syntax) {
		m_syntax = p_syntax;
	}
	
	public String getSyntax() {
		return m_syntax;
	}
	
	public int size() {
		if (m_args != null)
			return m_args.size();
		return 0;
	}
	
	public List<Object> args() {
		return m_args;
	}
	
	/**
	 * An index past the end raises a parse error. A negative index still reaches ArrayList.get and
	 * throws IndexOutOfBoundsException.
	 */
	public Object getObjectArg(int index) throws ParseException {
		if (m_args.size() <= index)
			throw new pParseException("Missing argument: ", getSyntax(), 0);
		return m_args.get(index);
	}
	
	public String getArg(int index) throws ParseException {
		return getObjectArg(index).toString();
	}
	
	public Object consumeObjectArg(int index) throws ParseException {
		Object arg = getObjectArg(index);
		if (index == 0)
			m_args.remove(0);
		else
			m_args = new ArrayList<Object>(m_args.subList(index+1, m_args.size()));
		return arg;
	}

	/**
	 * Checks the final argument case-insensitively and removes it. With args [copy, a, To] and
	 * p_str "to", it returns "To".
	 */
	public String removeLastArg(String p_str) throws ParseException {
		if (m_args.size() == 0)
			throw new ParseException("Missing argument, expected \"" + p_str + "\": " + getSyntax(), 0);
		String arg = getArg(m_args.size()-1);
		if (!arg.equalsIgnoreCase(p_str))
			throw new ParseException("Invalid argument, expected \"" + p_str + "\", not \"" + arg + "\": " + getSyntax(), 0);
		m_args.remove(m_args.size()-1);
		return arg;
	}
	
	public String consumeArg(int index) throws ParseException {
		return consumeObjectArg(index).toString();
	}
	
	/**
	 * Returns the argument as the user wrote it, not p_str, so the original capitalisation is
	 * kept.
	 */
	public String consumeArg(int index, String p_str) throws ParseException {
		if (m_args.size() <= index)
			throw new ParseException("Missing argument, expected \"" + p_str + "\": " + getSyntax(), 0);
		String arg = getArg(index);
		if (!arg.equalsIgnoreCase(p_str))
			throw new ParseException("Invalid argument, expected \"" + p_str + "\", not \"" + arg + "\": " + getSyntax(), 0);
		if (index == 0)
			m_args.remove(0);
		else
			m_args = new ArrayList<Object>(m_args.subList(index+1, m_args.size()));
		return arg;
	}

	public String consumeArg(int index, String[] p_str) throws ParseException {
		String alternatives = "expected ";
		// Joins each option in double quotes with " or ", for example {on, off} becomes "on" or
		// "off".
		for (int i=0; i<p_str.length; i++) {
			if (i>0)
				alternatives += " or ";
			alternatives += "\"" + p_str[i] + "\"";
		}
		if (m_args.size() <= index)
			throw new ParseException("Missing argument, expected " + alternatives + ": " + getSyntax(), 0);
		String arg = getArg(index);
		boolean r = false;
		// The argument is accepted when any option matches, ignoring case.
		for (int i=0; i<p_str.length; i++)
			if (arg.equalsIgnoreCase(p_str[i]))
				r = true;
		if (!r)
			throw new ParseException("Invalid argument, expected " + alternatives + ", not \"" + arg + "\": " + getSyntax(), 0);
		if (index == 0)
			m_args.remove(0);
		else
			m_args = new ArrayList<Object>(m_args.subList(index+1, m_args.size()));
		return arg;
	}

	/**
	 * Accepts the model word or its plural with an added "s", so "Files" is accepted for "file".
	 */
	public String consumeArgLike(int index, String p_str) throws ParseException {
		if (m_args.size() <= index)
			throw new ParseException("Missing argument, expected \"" + p_str + "\": " + getSyntax(), 0);
		String arg = getArg(index);
		if (!tokenEquals(arg, p_str))
			throw new ParseException("Invalid argument, expected \"" + p_str + "\", not \"" + arg + "\": " + getSyntax(), 0);
		if (index == 0)
			m_args.remove(0);
		else
			m_args = new ArrayList<Object>(m_args.subList(index+1, m_args.size()));
		return arg;
	}

	public String consumeArgLike(int index, String[] p_str) throws ParseException {
		String alternatives = "expected ";
		for (int i=0; i<p_str.length; i++) {
			if (i>0)
				alternatives += " or ";
			alternatives += "\"" + p_str[i] + "\"";
		}
		if (m_args.size() <= index)
			throw new ParseException("Missing argument, expected \"" + alternatives + "\": " + getSyntax(), 0);
		String arg = getArg(index);
		boolean r = tokenEquals(arg, p_str);
		if (!r)
			throw new ParseException("Invalid argument, expected \"" + alternatives + "\", not \"" + arg + "\": " + getSyntax(), 0);
		if (index == 0)
			m_args.remove(0);
		else
			m_args = new ArrayList<Object>(m_args.subList(index+1, m_args.size()));
		return arg;
	}


	
	/**
	 * "SECONDS" matches "second", but "second" does not match "seconds", because only the token
	 * side may carry the extra "s".
	 */
	public boolean tokenEquals(String p_token, String p_model) {
		if (   p_token.equalsIgnoreCase(p_model)
			|| p_token.equalsIgnoreCase(p_model+"s")
			)
			return true;
		return false;
	}

	public boolean tokenEquals(String p_token, String[] p_model) {
		for (int i=0; i<p_model.length; i++)
			if (tokenEquals(p_token, p_model[i]))
				return true;
		return false;
	}
	
	/**
	 * Meant to be called once all expected arguments have been consumed, so that surplus input
	 * fails instead of being silently ignored.
	 */
	public void rejectRemainingTokens() throws ParseException {
		if (m_args.size() > 0)
			throw new pParseException("Too many arguments: ", getSyntax(), 0);
	}

	/**
	 * Returns the model's own spelling, not the token's, so "YES" against {yes, no} gives "yes".
	 * Returns null when there is no match.
	 */
	public String stringEqualsIgnoreCase(String p_token, String[] p_model) {
		for (int i=0; i<p_model.length; i++)
			if (p_token.equalsIgnoreCase(p_model[i]))
				return p_model[i];
		return null;
	}
	
	/**
	 * An index at or past the end returns null instead of throwing.
	 */
	public Object removeElementAt(int index) {
		if (index < m_args.size())
			return m_args.remove(index);
		return null;
	}
	
	/**
	 * The index must lie between 0 and size. Later elements shift up by one.
	 */
	public void insertElementAt(Object obj, int index) {
		m_args.add(index, obj);
	}

	public String toString() {
		StringBuilder result = new StringBuilder();
		if (m_args != null) {
			for (Object obj : m_args) {
				 // type 8: quoted string token
				 if (   obj instanceof pScriptToken
					 && ((pScriptToken)obj).getType() == 8
					 ) {
					result.append(result.length() > 0 ? " " : "");
					result.append(((pScriptToken)obj).toString());
				 } else {
					result.append(result.length() > 0 ? " " : "");
					result.append(obj.toString());
				 }
			}
		}
		return result.toString();
	}
	
	/**
	 * Wraps any argument containing a space in single quotes, so [ls, my dir] becomes: ls 'my
	 * dir'.
	 */
	public String toShellString() {
		StringBuilder result = new StringBuilder();
		if (m_args != null) {
			String text = null;
			for (Object arg : m_args) {
				text = arg.toString();
				if (text.indexOf(' ') >= 0) {
					 result.append(result.length() > 0 ? " " : "");
					 result.append('\'');
					 result.append(text);
					 result.append('\'');
				} else {
					 result.append(result.length() > 0 ? " " : "");
					 result.append(text);
				}
			}
		}
		return result.toString();
	}

	/**
	 * A null obj removes the element at index, or returns null if index is out of range. A
	 * pScriptArgs obj is spliced in place of that element, so [a,b,c] with [x,y] at index 1
	 * becomes [a,x,y,c] and returns b. Any other obj replaces the element and the old one is
	 * returned.
	 */
	public Object setArg(Object obj, int index) {
		if (obj == null) {
			if (index < size())
				return m_args.remove(index);
			else
				return null;
		}
		if (obj instanceof pScriptArgs) {
			pScriptArgs args = (pScriptArgs)obj;
			Object old = m_args.remove(index);
			for (int i=0; i<args.size(); i++) {
				try {
					m_args.add(index++, args.getObjectArg(i));
				} catch (Exception ignore) {
				}
			}
			return old;
		} else {
			return m_args.set(index, obj);
		}
	}

	public String[] strings() {
		return strings(0);
	}
	
	public String[] strings(int first) {
		// The result holds size minus first strings, or none when first is at or beyond size. For
		// size 5 and first 2, it returns 3 strings.
		String[] res = new String[ first < size() ? size()-first : 0];
		int n = 0;
		for (int i=first; i<size(); i++)
			res[n++] = m_args.get(i).toString();
		return res;
	}
	
	/**
	 * Lists one argument per line in the form: arg (0): 'text'.
	 */
	public String toString2() {
		StringBuilder result = new StringBuilder();
		for (int i=0; i<m_args.size(); i++) {
			result.append("arg (");
			result.append(i);
			result.append("): '");
			result.append(m_args.get(i).toString());
			result.append("'\n");
		}
		return result.toString();
	}
	
	/**
	 * Copies each token through the copy constructor and fails at the first element that is not a
	 * pScriptToken, so a returned list holds only tokens.
	 */
	public List<Object> cloneArgs() throws Exception {
		ArrayList<Object> res = new ArrayList<Object>();
		for (Object obj : m_args) {
			if (obj instanceof pScriptToken)
				res.add(new pScriptToken((pScriptToken)obj));
			else
				throw new Exception("Cannot close non pScriptToken item");
		}
		return res;
	}
}
