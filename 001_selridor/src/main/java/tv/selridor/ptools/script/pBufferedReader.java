/*
 * Reads characters from a wrapped Reader through an 8-slot look-ahead window. Slot 0 always holds
 * the next character to hand out. The window is refilled only when it has been fully drained.
 */
package tv.selridor.ptools.script;

import java.io.IOException;
import java.io.Reader;

class pBufferedReader {

	protected Reader  m_reader  = null;
	/**
	 * Each empty slot holds -1, because that is the Reader's end-of-stream value and no real
	 * character can equal it.
	 */
	protected int[]   m_buffer  = new int[8];
	protected String  m_separatorList = "";

	public pBufferedReader(Reader p_reader) {
		m_reader = p_reader;
		clean();
	}

	public void addSeparatorChar(char c) {
		m_separatorList += c;
	}

	protected void clean() {
		for (int i=0; i<m_buffer.length; i++)
			m_buffer[i] = -1;
	}
	
	/**
	 * Returns true only when c equals slot 0 and every character of p_str matches the window from
	 * slot 0 on. An empty p_str matches whenever c does, and a p_str of 8 or more characters never
	 * matches.
	 */
	public boolean startsWith(int c, String p_str) {
		if (c != m_buffer[0])
			return false;
		for (int i=0; i<m_buffer.length; i++) {
			if (i == p_str.length())
				return true;
			if (m_buffer[i] != p_str.charAt(i))
				return false;
		}
		return false;
	}

	/**
	 * For a stream "ab", the refill gives [a,b,-1,…]. The calls then return a, then b, and then -1
	 * once the Reader reports end of stream.
	 */
	public int read() throws IOException {
		int c;

		// refill the look-ahead buffer once it has been emptied
		if (m_buffer[0] == -1) {
			if ((c = m_reader.read()) == -1)
				return -1;
			m_buffer[0] = c;
			for (int i=1; i<m_buffer.length; i++) {
				if ((c = m_reader.read()) == -1)
					break;
				m_buffer[i] = c;
			}
		}
		
		c = m_buffer[0];
		for (int i=0; i<m_buffer.length-1; i++)
			m_buffer[i] = m_buffer[i+1];
		m_buffer[m_buffer.length-1] = -1;
		return c;
	}
}
