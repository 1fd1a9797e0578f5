/*
 * Holds the outcome of an external process: its exit code, captured stdout and stderr lines, a
 * time value and a process handle. getOutput joins the stdout lines into one text. toString lists
 * the code and both line arrays, each line on a tabbed row.
 */
package tv.selridor.ptools.unix;

import java.io.Serializable;

import tv.selridor.ptools.string.pString;

public class pExternalProcessResult implements Serializable {
	private static final long serialVersionUID = 5189852116735773370L;

	/**
	 * Shared instance with return code -1 and no lines.
	 */
	public static final pExternalProcessResult DEFAULT_FAILURE = new pExternalProcessResult(-1);
	
	private int m_returnCode = 0;
	public String[] m_outputLines = null;
	public String[] m_errorLines = null;
	public long m_data_time = 0;
	/**
	 * Process is not Serializable, so this is transient and is null after deserialization.
	 */
	private transient Process m_data_process = null;
	
	public pExternalProcessResult() {}

	public pExternalProcessResult(final int p_code) {
		setReturnCode(p_code);
	}
	
	public int getReturnCode() {
		return m_returnCode;
	}

	public void setReturnCode(final int p_code) {
		m_returnCode = p_code;
	}
	
	public long getTime() {
		return m_data_time;
	}

	public void setTime(final long p_time) {
		m_data_time = p_time;
	}

	public void setProcess(final Process p_process) {
		m_data_process = p_process;
	}

	public Process getProcess() {
		return m_data_process;
	}

	/**
	 * Appends '\n' after each stdout line, or returns an empty string for a null or empty array.
	 * For example, {"a","bc"} gives "a\nbc\n", and the builder is sized to 3 characters plus 2
	 * newlines, 5 in all.
	 */
	public String getOutput() {
		if (m_outputLines!=null && m_outputLines.length>0) {
			int t = 0;
			for (String i_line : m_outputLines) {
				t += i_line.length();
			}
			StringBuilder i_result = new StringBuilder(t + m_outputLines.length);
			for (String i_line : m_outputLines) {
				i_result.append(i_line);
				i_result.append('\n');
			}
			return i_result.toString();
		} else {
			return "";
		}
	}
	
	@Override
	public String toString() {
		StringBuilder i_result = new StringBuilder();
		i_result.append("return: ");
		i_result.append(m_returnCode);
		// Each line contributes only the range between the indexes pString.trimStart and
		// pString.trimEnd return for it. A null or empty array adds no section.
		if (m_outputLines!=null && m_outputLines.length>0) {
			i_result.append("\nstdout: ");
			int i_pos_1;
			int i_pos_2;
			for (String i_line : m_outputLines) {
				i_result.append('\n');
				i_result.append('\t');
				i_pos_1 = pString.trimStart(i_line);
				i_pos_2 = pString.trimEnd(i_line);
				i_result.append(i_line, i_pos_1, i_pos_2);
			}
		}
		if (m_errorLines!=null && m_errorLines.length>0) {
			i_result.append("\nstderr: ");
			int i_pos_1;
			int i_pos_2;
			for (String i_line : m_errorLines) {
				i_result.append('\n');
				i_result.append('\t');
				i_pos_1 = pString.trimStart(i_line);
				i_pos_2 = pString.trimEnd(i_line);
				i_result.append(i_line, i_pos_1, i_pos_2);
			}
		}
		return i_result.toString();
	}
}
