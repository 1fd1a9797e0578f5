package tv.selridor.ptools.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;

/**
 * Default implementation of pUseEncoding.
 * 
 *
 */
public class pUseEncodingImpl implements Serializable, pUseEncoding {

	private static final long 	serialVersionUID 	= -4270329253373780685L;
	/**
	 * Current encoding.
	 */
	private transient Charset m_encoding = pUseEncoding.CHARSET_UTF_8;
	/**
	 * User set encoding flag.
	 */
	private boolean m_userSetEncoding = false;
	
	/**
	 * Default empty constructor.
	 */
	public pUseEncodingImpl() {
		super();
	}

	/**
	 * Provide encoding constructor.
	 * 	@param pEncoding the encoding to set.
	 */
	public pUseEncodingImpl(Charset pEncoding) {
		super();
		// Goes through setEncoding, so a null argument keeps the UTF-8 default.
		setEncoding(pEncoding);
	}
	
	/**
	 * Return encoding set.
	 * 	@return encoding set.
	 */
	@Override
	public Charset getEncoding() {
		return m_encoding;
	}
	
	/**
	 * Set encoding and return previous one (a null encoding is ignored). 
	 * 	@param pEncoding new encoding to use.
	 *	@return previous encoding (current one when pEncoding is null).
	 */
	@Override
	public Charset setEncoding(Charset pEncoding) {
		// Null is ignored, so through this class the encoding never becomes null.
		if(pEncoding != null) {
			Charset iPrevious = getEncoding();
			m_encoding = pEncoding; 
			return iPrevious;
		}
		// A null call changes nothing and returns the current encoding.
		return m_encoding; 
	}

	/**
	 * Set user set encoding flag.
	 * 	@param pSet the flag value to set.
	 */
	@Override
	public void setUserSetEncoding(boolean pSet) {
			// setEncoding never touches this flag; callers set it separately.
			m_userSetEncoding = pSet;
	}

	/**
	 * Return true when user explicitly set encoding to use.
	 * 	@return true when user explicitly set encoding to use.
	 */
	@Override
	public boolean getUserSetEncoding() {
			return m_userSetEncoding;
	}

	/**
	 * Write fields, storing the encoding by its name.
	 * 	@param pOut the stream to write to.
	 */
	private void writeObject(ObjectOutputStream pOut) throws IOException {
		pOut.defaultWriteObject();
		pOut.writeUTF(m_encoding.name());
	}

	/**
	 * Read fields, restoring the encoding from its name.
	 * 	@param pIn the stream to read from.
	 */
	private void readObject(ObjectInputStream pIn) throws IOException, ClassNotFoundException {
		pIn.defaultReadObject();
		m_encoding = Charset.forName(pIn.readUTF());
	}
	
}
