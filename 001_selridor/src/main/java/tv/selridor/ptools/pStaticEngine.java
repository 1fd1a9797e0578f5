/*
 * Holds one engine's output and error state. print and println write the text to a standard writer
 * and, when one is set, to a user writer, flushing each right after writing. A child engine built
 * with a parent takes the parent's two writers at construction and keeps a reference to the
 * parent, but later writer changes on either side are not passed on. The first non-success exit
 * code is kept, and component properties are created on first request.
 */
package tv.selridor.ptools;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import tv.selridor.ptools.runtime.pRuntime;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pProperties;

public class pStaticEngine extends pStaticTraceImpl {

	/* -------------------------------------------------------------------------------------------------------------- *
	 * F I E L D S
	 * -------------------------------------------------------------------------------------------------------------- */

	private PrintWriter m_data_stdout = new PrintWriter( new OutputStreamWriter( System.out ) );
	private PrintWriter m_data_usrout;
	/**
	 * Starts at success; setFirstErrorCode decides when it changes.
	 */
	private int m_errCode = pRuntime.EXIT_CODE_SUCCESS;
	private pStaticEngine m_parentEngine;
	private pProperties m_componentProperties;

	/* -------------------------------------------------------------------------------------------------------------- *
	 * C O N S T R U C T O R S
	 * -------------------------------------------------------------------------------------------------------------- */

	public pStaticEngine( ) {
		// tracer
		if( getTracer( ) != null && getTracer( ).getOutputStream( ) == null ) {
			// Only the no-argument constructor fills a missing tracer stream with System.err; the
			// parent constructor leaves the tracer as it is.
			getTracer( ).setOutputStream( System.err );
		}
	}

	public pStaticEngine( pStaticEngine p_parent ) {
		if( p_parent != null ) {
			// The writers are shared by reference, so parent and child print to the same streams;
			// a null parent leaves the default System.out writer and no user writer.
			setStdOutput( p_parent.getStdOutput( ) );
			setUsrOutput( p_parent.getUsrOutput( ) );
		}
		m_parentEngine = p_parent;
	}

	/* -------------------------------------------------------------------------------------------------------------- *
	 * P U B L I C   I N T E R F A C E
	 * -------------------------------------------------------------------------------------------------------------- */

	public PrintWriter getStdOutput( ) {
		// After setStdOutput(null), each call builds a fresh System.out writer, so printing never
		// skips standard output.
		return m_data_stdout != null ? m_data_stdout : new PrintWriter( new OutputStreamWriter( System.out ) );
	}

	public void setStdOutput( PrintWriter p_out ) {
		m_data_stdout = p_out;
	}

	public PrintWriter getUsrOutput( ) {
		return m_data_usrout;
	}

	public void setUsrOutput( PrintWriter p_out ) {
		m_data_usrout = p_out;
	}

	public void setFirstErrorCode( int p_errCode ) {
		// A stored non-success code is kept until success is passed again. For example, starting
		// from success, setting 2 stores 2, setting 3 keeps 2, setting success resets the field,
		// and setting 3 then stores 3.
		if( p_errCode == pRuntime.EXIT_CODE_SUCCESS || m_errCode == pRuntime.EXIT_CODE_SUCCESS ) {
			m_errCode = p_errCode;
		}
	}

	public int getFirstErrorCode( ) {
		return m_errCode;
	}

	public pStaticEngine getParentEngine( ) {
		return m_parentEngine;
	}

	public void print( String p_str ) {
		// Null text prints nothing to either writer.
		if( p_str != null ) {
			PrintWriter l_stdout = getStdOutput( );
			if( l_stdout != null ) {
				l_stdout.print( p_str );
				// Flushing after each write makes the text appear at once instead of waiting in
				// the writer's buffer.
				l_stdout.flush( );
			}
			if( getUsrOutput( ) != null ) {
				getUsrOutput( ).print( p_str );
				getUsrOutput( ).flush( );
			}
		}
	}

	public void println( String p_str ) {
		if( p_str != null ) {
			PrintWriter l_stdout = getStdOutput( );
			if( l_stdout != null ) {
				l_stdout.println( p_str );
				l_stdout.flush( );
			}
			if( getUsrOutput( ) != null ) {
				getUsrOutput( ).println( p_str );
				getUsrOutput( ).flush( );
			}
		}
	}

	/* Custom application component properties */
	public pProperties getComponentProperties( ) {
		// Created on first use, so callers get a non-null object that stays the same across calls
		// until it is replaced.
		if( m_componentProperties == null )
			m_componentProperties = new pProperties( );
		return m_componentProperties;
	}

	/* Custom application component properties */
	public void setComponentProperties( pProperties p_properties ) {
		if( p_properties == null )
			throw new IllegalArgumentException( "Component properties cannot be null" );
		m_componentProperties = p_properties;
	}

}
