/*
 * Runs methods of a target object, chosen from command-line arguments, through pReflect. execute
 * first strips a leading -exec, or swaps the target for a new instance of the class named after
 * -class. It then calls the method named by the first argument, passing the following arguments
 * that do not start with "-". The result is printed, or written to the file given by -out.
 * Arguments left after that start a new call on the same target. The process then exits with 0, or
 * with -1 after printing the stack trace of any failure.
 */
package tv.selridor.ptools.script;

import java.io.Writer;

import tv.selridor.ptools.io.pExtendedFileOutputStream;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.ptools.util.pReflectTargetObject;
import tv.selridor.ptools.util.pUseEncoding;

public class pScriptedObject {

	/**
	 * For ["echo","hi","-out","f"], the scan stops at index 2, so "echo" is invoked with the
	 * single parameter "hi". With only "-exec" and no method name, the target itself is returned.
	 */
	public static Object execFromArgs(pReflectTargetObject p_rto, String[] args)
			throws Throwable {

		if (args.length > 0) {
			int p_first = 0;
			int p_last = 0;

			if (args[0].equalsIgnoreCase("-exec")
					|| args[0].equalsIgnoreCase("--exec")) {
				p_first++;
				p_last++;
			}

			if (args.length - p_first >= 1) {
				while ((p_last < args.length) && (args[p_last].startsWith("-") == false))
					p_last++;

				Object[] i_params = new Object[p_last - p_first - 1];
				for (int i = 0; i < p_last - p_first - 1; i++)
					i_params[i] = args[p_first + 1 + i];

				return pReflect.invokeMethod(p_rto, args[p_first], null, i_params);
			}
		}

		return p_rto;
	}

	/**
	 * Returns the index of the first argument after the method name that starts with "-". It
	 * returns args.length when there is none, or -1 for an empty array.
	 */
	protected static int findNextSequence(String[] args) {

		if (args.length > 0) {
			int p_first = 0;

			if (args[0].equalsIgnoreCase("-exec")
					|| args[0].equalsIgnoreCase("--exec")) {
				p_first++;
			}

			if (args.length - p_first >= 1) {
				while ((p_first < args.length)
						&& (args[p_first].startsWith("-") == false))
					p_first++;
			}

			return p_first;
		}

		return -1;
	}

	protected static void execute(pReflectTargetObject p_rto, String[] args) {

		if (args.length > 0) {
			try {
				String[] i_next = null;

				if (args[0].equalsIgnoreCase("-exec")
						|| args[0].equalsIgnoreCase("--exec")) {
					i_next = new String[args.length - 1];
					for (int i = 0; i < i_next.length; i++)
						i_next[i] = args[1 + i];
					execute(p_rto, i_next);
					return;
					
				} else if ((args.length > 2)
						&& (args[0].equalsIgnoreCase("-class") || args[0]
								.equalsIgnoreCase("--class"))) {
					i_next = new String[args.length - 2];
					for (int i = 0; i < i_next.length; i++)
						i_next[i] = args[2 + i];
					execute(pReflectTargetObject.newInstance(args[1]), i_next);
					return;
				}
				
				pExtendedFileOutputStream i_out = null;
				int p_next = findNextSequence(args);
				// -out is recognised only directly after the call's parameters, and only when a
				// file name follows it.
				if (p_next > 0 && p_next < args.length-1 && args[p_next].equalsIgnoreCase("-out")) {
					i_out = new pExtendedFileOutputStream(args[p_next+1]);
					p_next += 2;
				}
				
				Object i_result = execFromArgs(p_rto, args);
				if (i_result != null) {
					if(i_out != null) {
						// The target's own encoding is applied only when the user has not set an
						// encoding on the output stream.
						if (p_rto.isObject() && p_rto.getTargetObject() instanceof pUseEncoding
								&& !i_out.getUserSetEncoding()) {
							i_out.setEncoding(((pUseEncoding) p_rto.getTargetObject()).getEncoding());
						}
						Writer i_writer = i_out.getWriter();
						i_writer.write(i_result.toString());
						i_writer.flush();
						i_out.close();
					}
					else
						System.out.println(i_result.toString());
				}

				// At least two arguments must remain. For
				// ["echo","a","-out","f.txt","-exec","echo","b"], "a" goes to f.txt and the call
				// recurses on ["-exec","echo","b"], which prints b. The inner call ends the
				// process with its own System.exit.
				if (p_next > 0 && p_next < args.length-1) {
					i_next = new String[args.length - p_next];
					for (int i = 0; i < i_next.length; i++)
						i_next[i] = args[p_next + i];
					execute(p_rto, i_next);
				}

				System.exit(0);

			} catch (Throwable ex) {
				ex.printStackTrace();
				System.exit(-1);
			}
		}
	}

	public static void execFromMain(Object p_obj, String[] args) {
		execute(new pReflectTargetObject(p_obj, false), args);
	}

	/******************************************************************************/
	/* Returns its parameter as-is */
	/******************************************************************************/
	public static String echo(String p_text) {
		return p_text;
	}

	/** ************************************************************************** */
	/* This main method will execute the command */
	/** ************************************************************************** */
	public static void main(String[] args) {
		// Uses an instance of this class as the target, so echo can be called from the command
		// line; the arguments "echo hello" print hello.
		execFromMain(new pScriptedObject(), args);
	}
}
