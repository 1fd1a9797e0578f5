package tv.selridor.ptools.io.util;

import java.io.IOException;
import java.io.OutputStreamWriter;

import tv.selridor.ptools.lang.util.pLongUtil;

public class pOutputStreamWriterUtil
{
	private pOutputStreamWriterUtil()
	{}
	
	
	/**
	 * Writes a long in the output stream
	 * 
	 * @param p_writer Writer
	 * @param p_value Value to write
	 * @throws IOException 
	 */
	public static void write(OutputStreamWriter p_writer, long p_value) throws IOException
	{
		// Short-circuit for MIN_VALUE
		if (p_value == Long.MIN_VALUE)
		{
			// Long.MIN_VALUE has no positive counterpart in a long, so it is written as a literal
			// instead of going through the digit routine.
			p_writer.write("-9223372036854775808");
			return;
		}
		// The buffer is sized by stringSize, so the whole value goes out in one write with no
		// spare characters.
		int i_spaceNeeded = pLongUtil.stringSize(p_value);
		char[] i_buffer = new char[i_spaceNeeded];
		pLongUtil.getChars(p_value, i_buffer, i_spaceNeeded);
		p_writer.write(i_buffer);
	}
	
	/**
	 * Write one String into the writer from a given position
	 * @param p_writer Writer
	 * @param p_str String to write
	 * @param p_start Start index
	 * @throws IOException 
	 */
	public static void writeSubstring(OutputStreamWriter p_writer, String p_str, int p_start) throws IOException
	{
		// p_start must be within 0..length, or the writer throws. Example: ("hello", 2) writes
		// "llo".
		p_writer.write(p_str, p_start, p_str.length() - p_start);
	}
	
	/**
	 * Write one String into the writer from a given position and to the given end index
	 * @param p_writer Writer
	 * @param p_str String to write
	 * @param p_start Start index
	 * @param p_end End index (exclusive)
	 * @throws IOException 
	 */
	public static void writeSubstring(OutputStreamWriter p_writer, String p_str, int p_start, int p_end) throws IOException
	{
		// Writes p_end - p_start characters. Example: ("hello", 1, 3) writes "el".
		p_writer.write(p_str, p_start, p_end - p_start);
	}
}
