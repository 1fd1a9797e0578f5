/*
 * A serializable script token made of its text, a numeric type code, a quote character and a user
 * flag. Type 2 marks a separator, 4 a plain string and 8 a quoted string, whose text keeps its
 * surrounding quotes until getValue removes them. equals compares type, text and quote, while
 * hashCode uses only the text, which stays consistent because equal tokens always share their
 * text.
 */
package tv.selridor.ptools.script;

import java.io.Serializable;

public class pScriptToken implements Serializable {

	private static final long serialVersionUID = -4541582005360943586L;
	
	private String sval    = null;
	private int    ttype   = 0;
	/**
	 * Defaults to a double quote and is set only by the char constructor. equals(Object) compares
	 * it.
	 */
	private char   quote   = '"';
	            /**
	             * Defaults to true and is changed only by the boolean constructor or by copying.
	             * Neither equals method looks at it.
	             */
	            public boolean user = true;
	
	public pScriptToken(String p_str, int p_type) {
		sval  = p_str;
		ttype = p_type;
	}

	public pScriptToken(String p_str, int p_type, boolean p_user) {
		sval  = p_str;
		ttype = p_type;
		user  = p_user;
	}

	public pScriptToken(String p_str, int p_type, char p_quote) {
		sval  = p_str;
		ttype = p_type;
		quote = p_quote;
	}
	
	public pScriptToken(pScriptToken p_token) {
		sval  = p_token.sval;
		ttype = p_token.ttype;
		quote = p_token.quote;
		user  = p_token.user;
	}
	
	public int getType() {
		return ttype;
	}
	
	public boolean isQuotedString() {
		if (getType() == 8)
			return true;
		return false;
	}
	
	public boolean isSeparator() {
		if (getType() == 2)
			return true;
		return false;
	}
	
	public boolean isString() {
		if (getType() == 4)
			return true;
		return false;
	}

	public char getQuoteCharacter() {
		return quote;
	}
	
	public boolean equals(Object p_object) {
		if (p_object instanceof pScriptToken) {
			if (   this.ttype == ((pScriptToken)p_object).getType()
				&& (this.toString() == null ? ((pScriptToken)p_object).toString() == null : this.toString().equals(((pScriptToken)p_object).toString()))
				&& this.quote == ((pScriptToken)p_object).getQuoteCharacter()
				)
				return true;
			return false;
		}
		return false;
	}
	
	/**
	 * Unlike equals(Object), this ignores the quote character and compares only the type and the
	 * raw text.
	 */
	public boolean equals(int p_type, String p_text) {
		if (   this.ttype == p_type
			&& (this.sval == null ? p_text == null : this.sval.equals(p_text))
			)
			 return true;
		return false;
	}
	
	public boolean equalsSeparator(String p_text) {
		return equals(2, p_text);
	}
	
	public boolean equalsString(String p_text) {
		return equals(4, p_text);
	}
	
	public boolean equalsQuotedString(String p_text) {
		return equals(8, p_text);
	}
	
	public int hashCode() {
		return sval == null ? 0 : sval.hashCode();
	}
	
	public String toString() {
		return sval;
	}
	
	/**
	 * For a quoted token it removes the first and last characters, so 'abc' becomes abc. The text
	 * must therefore be at least two characters long, or substring throws.
	 */
	public String getValue() {
		if (isQuotedString()) {
			return sval.substring(1,sval.length()-1);
		} else {
			return sval;
		}
	}
}
