/*
 * Replays a prepared token list as a pScriptParser. It removes tokens from the front of the
 * caller's own list, and once that list is empty it returns a new end-of-input token with null
 * text on every call.
 */
package tv.selridor.ptools.script;

import java.util.ArrayList;

public class pScriptReparser implements pScriptParser {

	private ArrayList<pScriptToken> m_tokens = null;
	
	public pScriptReparser(ArrayList<pScriptToken> p_tokens) {
		m_tokens = p_tokens;
	}
	
	public pScriptToken getNextToken() throws Exception {
		if (m_tokens.size() > 0)
			return m_tokens.remove(0);
		// type 1: end of input
		return new pScriptToken(null, 1);
	}
}
