package tv.selridor.ptools.runtime;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import tv.selridor.ptools.script.pScriptToken;
import tv.selridor.ptools.script.pScriptTokenizer;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * <pre>
 * Manages command line usage parsing.
 * Usage parameters are registered by group name,
 * and are then used to parse command line arguments.
 * </pre>
 *
 */
public class pUsage extends pStaticTraceImpl {

    /**
     * <pre>
     * Number of 'left spaces' for description indentation for console output.
     * Full description = left padding + argument representation + usage.
     * </pre>
     */
	public static int m_left = 15;
	
    /**
     * Maximum line length before a word wrap.
     */
	public static int m_right = 80;
   	
	/**
	 * This is the default group name that manages standard options (such as 'help', 'verbose', ...).
	 */
	public static final String GROUP_NAME_STANDARD_OPTIONS = "Standard Options";
	
	/**
	 * Maps group name to its arguments. Hashtable keys come back in no set order, so groups are
	 * listed and tried in that order, not registration order. Names starting with '!' are hidden
	 * from usage unless p_showAll and skipped by checkArgs, but are still parsed.
	 */
	protected Hashtable<String, ArrayList<pUsageArg>> m_usageArgs = new Hashtable<String, ArrayList<pUsageArg>>();

	/**
	 * <pre>
	 * Contains first error code set by usage management (non-zero error code),
	 * or pRuntime.EXIT_CODE_SUCCESS (0) success error code.
	 * </pre>
	 */
	protected int m_errCode = pRuntime.EXIT_CODE_SUCCESS;

	/**
	 * If true, others arguments are accepted; other arguments are then stored in
	 * UARG_OTHERS parameter.
	 */
	protected boolean m_acceptOtherArgs = false;

	/**
	 * Other arguments, if accepted.
	 */
	public pStringListUsageArg UARG_OTHERS = new pStringListUsageArg("", "", "");

	/**
	 * If true, only the group names are displayed, in "<>", for arguments representation.
	 */
	public boolean m_compact = false;

	
	/**
	 * Arguments to ignore while parsing and not to consider.
	 */
	public pStringListUsageArg UARG_CLI_IGNORE = new pStringListUsageArg(new String[] { "cli:ignore" }, "[-cli:ignore xxx]", "Ignore this parameter from the command line.");
	
   /**
    * Registers the command line processing options.
    */
   public pUsage(){
     // Each -cli:ignore takes the following token as its value, so that token is consumed rather
     // than rejected as unknown.
     add("!Command Line Processing Options", new pUsageArg[] { UARG_CLI_IGNORE });

   }

   /**
    * If true, errors are only traced: usage is not displayed and the VM is not stopped.
    */
   private boolean m_flag_silent = false;
   
   public void setSilent(boolean p_set){
	   m_flag_silent = p_set;
   }   
   public boolean silent(){
	   return m_flag_silent;
   }
   
   /**
    * If an application cannot execute commands correctly (for instance if a
    * configuration file is unavailable), the error code can be set so that
    * errors are taken into account.
    *
    * A success code resets the error code; otherwise only the first error code is kept.
    */
   public void setFirstErrorCode(int p_errCode) {
      // Example: codes 3 then 5 leave 3; EXIT_CODE_SUCCESS then 5 leaves 5.
      if (p_errCode == pRuntime.EXIT_CODE_SUCCESS || m_errCode == pRuntime.EXIT_CODE_SUCCESS)
         m_errCode = p_errCode;
   }

   /**
	 * <pre>
    * Get the first error code set by usage management (non-zero error code),
    * or pRuntime.EXIT_CODE_SUCCESS (0) success error code.
	 * </pre>
    */
   public int getFirstErrorCode() {
      return m_errCode;
   }

   /**
	 * Returns true if others arguments are accepted; other arguments are then
	 * stored in UARG_OTHERS parameter.
    *
    * @return
    */
   public boolean acceptOtherArgs() {
      return m_acceptOtherArgs;
   }

   /**
	 * Sets true if others arguments are accepted; other arguments are then
	 * stored in UARG_OTHERS parameter.
    *
    * @param p_set
    */
   public void setAcceptOtherArgs(boolean p_set) {
      m_acceptOtherArgs = p_set;
   }

   /**
	 * <pre>
    * Adds a group of arguments.
	 * 
	 * The group is then displayed on console output for usage.
    * p_name Group name.
	 * p_args Group contents (arguments of group).
	 * </pre>
    */
   public void add(String p_name, pUsageArg[] p_args) {
      for (int i = 0; i < p_args.length; i++)
         add(p_name, p_args[i]);

   }

   /**
	 * <pre>
    * Adds an argument to a group.
	 * 
	 * The group is then displayed on console output for usage.
	 * 
    * @param p_name
    * Group name.
	 * p_arg Argument to add to the group.
	 * </pre>
    */
   public void add(String p_name, pUsageArg p_arg) {
      ArrayList<pUsageArg> i_list = m_usageArgs.get(p_name);
      if (i_list == null) {
         i_list = new ArrayList<pUsageArg>(1);
         m_usageArgs.put(p_name, i_list);
      }
      // Duplicates are judged by pUsageArg.equals, that is by option list, so a second argument
      // with the same options is not added.
      if (!i_list.contains(p_arg))
         i_list.add(p_arg);
   }

   /**
	 * <pre>
    * Get a parameter from specified command option.
	 * p_option Single option to get argument for.
    * return The argument.
    * </pre>
    */
   public pUsageArg get(String p_option) {
      return get(new String[] { p_option });
   }

   /**
    * Get a parameter from specified command options.
    *
    * @param p_options
    * Options to get argument for.
    * @return The argument.
    */
   public pUsageArg get(String[] p_options) {
      // Only the options matter for the lookup, since pUsageArg.equals compares option lists; an
      // argument registered with several options is found only when the same options are given.
      // Returns null when no group holds a match.
      pUsageArg i_arg = new pUsageArg(p_options, "dummy", "dummy");

      for (String i_name : m_usageArgs.keySet()) {

         ArrayList<pUsageArg> i_list = m_usageArgs.get(i_name);
         if (i_list != null) {
            int i_pos = i_list.indexOf(i_arg);
            if (i_pos > -1)
               return i_list.get(i_pos);
         }
      }
      return null;
   }

   /**
	 * Inplementation of usage processing for a specific Group name.
	 * 
	 * If p_list is a List, then this method is reentrant; it traverse this
	 * list and recursively call it for each object.
    *
    * @param p_list
    * Object to get usage level; in this case, object can be a single
    * <i>pUsageArg</i> Object. But it also can be a List of <i>pUsageArg</i>
    * Objects.
    */
   protected void implUsage(Object p_list) {
      // Clamps the shared static indent in place, which also affects later output of every pUsage.
      m_left = m_left < 0 ? 0 : m_left;

      if (p_list == null)
         return;

      if (p_list instanceof List) {
         for (Object i_element : (List<?>)p_list) {
            implUsage(i_element);
         }
         return;
      }
		 
	  if( p_list instanceof pUsageArg) {
		 // Arguments with an empty description are not printed; a null description throws here.
		 String i_usage = ((pUsageArg)p_list).getUsage().trim();
		 String i_description = ((pUsageArg)p_list).getDescription().trim();
         if (pString.isValid(i_description)) {
        	int i_pad = 3;
        	String i_prefix = " ";

        	// UARG_OTHERS gets one more column for its usage text.
        	if (p_list == UARG_OTHERS) {
        		i_pad = 2; 
        		i_prefix = " ";
        	} 
            // Short usage shares the line with its description: with m_left 15 and i_pad 3, up to
            // 12 characters are padded to 12 before " : ". Longer usage ends the prefix line, then
            // is followed by m_left spaces and ": ".
            if (i_usage.length() <= (m_left - i_pad)) {
               System.out.print(i_prefix);
      		   System.out.print(i_usage);
               for (int i = i_usage.length(); i < (m_left - i_pad); i++)
                  System.out.print(" ");

               System.out.print(" : ");
            }
            else {
               System.out.println(i_prefix);
      		   System.out.print(i_usage);
               for (int i = 0; i < (m_left); i++)
                  System.out.print(" ");

               System.out.print(": ");
            }
            pString.print(i_description, (m_left + (i_pad - 1)), m_right);
         }
      }
   }

   /**
	 * display an usage.
    * 
    * @param p_commandName
    */
   public void usage(String p_commandName) {
      usage(p_commandName, false);
   }

   /**
    * Display an usage.
    *
    * @param p_commandName
    * @param p_showAll
    */
   public void usage(String p_commandName, boolean p_showAll) {
      String i_name = getClass().getName();
      System.out.println(" ");
      String i_caption = "Usage: ";
      System.out.print(i_caption);
      System.out.println(p_commandName);
      // Eight spaces match the indent of 8 given to pString.print below.
      for (int i = 0; i < 8; i++)
         System.out.print(" ");
      // Other arguments join the synopsis only when they are accepted.
      if (m_acceptOtherArgs) {
         pString.print((usageArgs(m_usageArgs, p_showAll).trim() + " " + usageArgs(UARG_OTHERS, p_showAll).trim()).trim(), 8, m_right);
      }
      else {
         pString.print(usageArgs(m_usageArgs, p_showAll).trim(), 8, m_right);
      }

      System.out.println(" ");          
      
      for (Enumeration e = m_usageArgs.keys(); e.hasMoreElements();) {
         i_name = (String)e.nextElement();
         // Hide not displayed args.
         if (!p_showAll && i_name.startsWith("!"))
            continue;
         
         // With p_showAll, hidden groups are shown without their '!' marker.
         System.out.print(i_name.startsWith("!") ? i_name.substring(1) : i_name);
         System.out.println(":");
         implUsage(m_usageArgs.get(i_name));
         if ((i_name.equals(GROUP_NAME_STANDARD_OPTIONS) && m_acceptOtherArgs)) {
            // UARG_OTHERS is listed once, under the standard options group; its description is
            // empty, so nothing prints unless one is set.
            implUsage(UARG_OTHERS);
         }
         System.out.println(" ");
      }
      System.out.println(" ");
   }

   /**
	 * <pre>
    * Implementation of usage.
    * Main virtual method which parses table content.
    * Method is re-entrant when encountering vectors and tables;
    * it then calls itself for internal elements of vectors or tables.
	 * 
    * p_usage Vector or Table containing single values or Vector/Table values.
    * return A string containing single values.
    * </pre>
    */
   protected String usageArgs(Object p_usage, boolean p_showAll) {
      StringBuilder i_result = new StringBuilder();

      if (p_usage instanceof Hashtable) {
         Hashtable<?,?> i_table = (Hashtable<?,?>)p_usage;

         // Compact form lists group names only, e.g. " <Standard Options>".
         if (m_compact) {
            Enumeration<?> e = i_table.keys();
            while (e.hasMoreElements()) {
               String i_name = (String)e.nextElement();
               // Hide not displayed args.
               if (!p_showAll && i_name.startsWith("!"))
                  continue;
               
               i_result.append(' ');
               i_result.append('<');
               if (i_name.startsWith("!"))
                  i_result.append(i_name, 1, i_name.length());
               else
                  i_result.append(i_name);

               i_result.append('>');
            }
            return i_result.toString();
         }

         Enumeration<?> e = i_table.keys();
         while (e.hasMoreElements()) {
            String i_name = (String)e.nextElement();
            // Hide not displayed args.
            if (!p_showAll && i_name.startsWith("!"))
               continue;
            
            i_result.append(' ');
            // Group contents are expanded recursively; each piece is preceded by a space and the
            // final result is trimmed.
            i_result.append(usageArgs(i_table.get(i_name), p_showAll));
         }
      }

      if (p_usage instanceof List) {
         for (Object i_element : (List<?>)p_usage) {
            i_result.append(' ');
            i_result.append(usageArgs(i_element, p_showAll));
         }
      }

      if (p_usage instanceof pBooleanUsageArg) {
         String i_description = ((pUsageArg)p_usage).getDescription().trim();
         if ((i_description != null) && (!i_description.equals("")))
            i_result.append(((pBooleanUsageArg)p_usage).getUsage().trim());
      }

      if (p_usage instanceof pStringUsageArg) {
         String i_description = ((pUsageArg)p_usage).getDescription().trim();
         if ((i_description != null) && (!i_description.equals("")))
            i_result.append(((pStringUsageArg)p_usage).getUsage().trim());
      }

      if (p_usage instanceof pStringListUsageArg) {
         String i_description = ((pUsageArg)p_usage).getDescription().trim();
         if ((i_description != null) && (!i_description.equals("")))
            i_result.append(((pStringListUsageArg)p_usage).getUsage().trim());
      }

      return i_result.toString().trim();
   }

   /**
	 * <pre>
    * Given an argument p_args[p_pos], one tries to reject this argument,
    * which result in an append of the usage followed by an unconditional stop of
    * Java VM. In silent mode, the argument is only traced and skipped.
	 * </pre>
    */
   public int rejectOtherArg(String p_commandName, String[] p_args, int p_pos) {
      error("Unknown parameter: " + p_args[p_pos]);

      if (silent()) {
         return p_pos + 1;
      }

      usage(p_commandName);
      System.exit(pRuntime.EXIT_CODE_UNKNOWN_PARAMETER);
      // System.exit does not return normally; this return only satisfies the compiler.
      return p_pos + 1;
   }

   /**
    * Parse an argument.
    *
    * @param p_commandName
    * @param p_args
    * @param p_pos
    * @return
    */
   public String parseArgParameter(String p_commandName, String[] p_args, int p_pos) {
      // The value is missing when p_pos is the last index or the next token looks like an option:
      // it starts with '-', or with '/' on Windows. So {"-dir", "-x"} reports a missing value, and
      // a value can never begin with '-'.
      if (p_args.length < 2 || p_pos == p_args.length - 1
            || (p_args[p_pos + 1].startsWith("-"))
            || (pRuntime.isWindows() && (p_args[p_pos + 1].startsWith("/")))) {
    	  
    	 if(pStaticTraceImpl.isErrorEnabled()){ 
    		 pStaticTraceImpl.error("Missing argument for \"", p_args[p_pos], "\" parameter");
    	 }
         if (silent()) {
            // Silent mode: the caller receives null and still steps over two tokens.
            return null;
         }
        
         usage(p_commandName);
         System.exit(pRuntime.EXIT_CODE_MISSING_ARGUMENT);
      }

      // A blank token such as " " counts as empty.
      if (p_args[p_pos + 1].trim().equals("")) {
         if(pStaticTraceImpl.isErrorEnabled()){ 
        	 pStaticTraceImpl.error("Empty argument for \"", p_args[p_pos], "\" parameter");
         }
         if (silent()) {
            return null;
         }

         usage(p_commandName);
         System.exit(pRuntime.EXIT_CODE_EMPTY_ARGUMENT);
      }

      return p_args[p_pos + 1];
   }

   /**
    * <pre>
    * Tests whether an argument is included or not in one of the hashtable
    * elements.
	 * 
    * return The position of the next argument no processed
	 * </pre>
    */
   public int parseArg(String p_commandName, String[] p_args, int p_pos) {
      // A returned index different from p_pos means some argument consumed tokens.
      int i_pos = parseArg(p_commandName, p_args, p_pos, m_usageArgs);

      if (i_pos != p_pos)
         return i_pos;

      if (m_acceptOtherArgs) {
         // Unmatched tokens are stored in UARG_OTHERS here, so parseArgs and parse see them as
         // matched.
         UARG_OTHERS.setArgValue("", p_args[p_pos]);
         return p_pos + 1;
      }

      return p_pos;
   }

   /**
    * Tests whether an argument is included or not in one of the hashtable elements.
	 * 
    * p_pos Index of the argument parsed in p_args.
    * @return The position of the next argument no processed
    */
   public int parseArg(String p_commandName, String[] p_args, int p_pos, Object p_usageArg) {
      if (p_usageArg instanceof java.util.Hashtable) {
         Enumeration<?> e = ((Hashtable<?,?>)p_usageArg).keys();
         while (e.hasMoreElements()) {
            String i_name = (String)e.nextElement();

            // Contents are always looked up in m_usageArgs by key, whatever table is passed. The
            // first matching argument wins.
            int i_next = parseArg(p_commandName, p_args, p_pos, m_usageArgs.get(i_name));

            if (i_next != p_pos)
               return i_next;
         }
         return p_pos;
      }

      if (p_usageArg instanceof java.util.Vector) {
         Enumeration<?> e = ((Vector<?>)p_usageArg).elements();
         while (e.hasMoreElements()) {

            int i_next = parseArg(p_commandName, p_args, p_pos, e.nextElement());

            if (i_next != p_pos)
               return i_next;
         }
         return p_pos;
      }

      if (p_usageArg instanceof ArrayList<?>) {
         for (int i = 0; i < ((ArrayList<?>)p_usageArg).size(); i++) {

            int i_next = parseArg(p_commandName, p_args, p_pos, ((ArrayList<?>)p_usageArg).get(i));

            if (i_next != p_pos)
               return i_next;
         }
         return p_pos;
      }

      // Boolean flags take no value and consume one token.
      if (p_usageArg instanceof pBooleanUsageArg) {
         pBooleanUsageArg i_arg = (pBooleanUsageArg)p_usageArg;
         // argument found; sets its value
         if (i_arg.matches(p_args[p_pos])) {
            i_arg.setArgValue(p_args[p_pos]);
            return p_pos + 1;
         }
         return p_pos;
      }

      if (p_usageArg instanceof pUsageArg) {
         pUsageArg i_arg = (pUsageArg)p_usageArg;

         // Tests if argument is found
         if (i_arg.matches(p_args[p_pos])) {
            // argument found; sets its value
            try {
               // Any other argument consumes its option and the next token.
               i_arg.setArgValue(p_args[p_pos], parseArgParameter(p_commandName, p_args, p_pos));
            }
            catch (Exception ex) {
               // Exceptions from setArgValue, for example from System.setProperty, are reported as
               // an invalid argument.
               if(pStaticTraceImpl.isErrorEnabled()){ 
            	   pStaticTraceImpl.error("Invalid argument for \"", p_args[p_pos], "\" parameter: ", ex.getMessage());
               }
               if (silent()) {
                  return p_pos + 2;
               }

               usage(p_commandName);
               System.exit(pRuntime.EXIT_CODE_INVALID_ARGUMENT);
            }
            return p_pos + 2;
         }
         return p_pos;
      }
      return p_pos;
   }

   /**
	 * <pre>
    * Parsing of all arguments of command line.
    * For each argument which is not found if the hashtable of arguments,
    * a call to <i>rejectOtherArg()</i> method is performed.
	 * 
    * p_args Command line arguments.
	 * </pre>
    */
   public void parseArgs(String p_commandName, String[] p_args) {
      int i = 0;

      // Each pass advances: a match moves past its tokens, and rejectOtherArg either exits or
      // returns the next index.
      while (i < p_args.length) {
         int i_next = parseArg(p_commandName, p_args, i);
         if (i_next == i) {
            if (acceptOtherArgs()) {
               UARG_OTHERS.setArgValue("", p_args[i]);
               i++;
            }
            else {
               i = rejectOtherArg(p_commandName, p_args, i);
            }
         }
         else
            i = i_next;
      }
   }

   /**
    * Checks arguments validity and mandatory parameters.
    * If errors are detected, the usage is displayed and <i>System.exit()</i> is
    * performed with the first error code.
    */
   public void checkArgs(String p_commandName) {
      // Resets the error code first, so codes set before this call do not cause an exit; hidden
      // '!' groups are not checked.
      setFirstErrorCode(pRuntime.EXIT_CODE_SUCCESS);
      for (String i_name : m_usageArgs.keySet()) {
         if(i_name.startsWith("!")){
        	 continue;
         }
         implCheckArg(m_usageArgs.get(i_name));
      }
      if (getFirstErrorCode() != pRuntime.EXIT_CODE_SUCCESS) {
         usage(p_commandName);
         System.exit(getFirstErrorCode());
      }
   }

   /**
	 * <pre>
    * Implementation of checkArgs(), manages checks from basic types.
    * Method is re-entrant when encountering vectors;
    * it then call itself for internal Objects of vectors.
	 * 
    * p_list Vector containing single values or Vector values.
	 * </pre>
    */
   protected void implCheckArg(Object p_list) {
      if (p_list == null)
         return;

      if (p_list instanceof List) {
         for (Object i_element : (List<?>)p_list)
            implCheckArg(i_element);
         return;
      }

      if (p_list instanceof pUsageArg) {
         String i_usage = ((pUsageArg)p_list).getUsage().trim();

         if (p_list instanceof pStringUsageArg) {
            // A usage text not starting with '[' marks the argument mandatory: "-dir value" is
            // required, "[-dir value]" is optional. Only the plain value is tested, not a bound
            // property.
            if (!i_usage.startsWith("[") && ((pStringUsageArg)p_list).getValue() == null) {
               setFirstErrorCode(pRuntime.EXIT_CODE_MISSING_PARAMETER);
               if(pStaticTraceImpl.isErrorEnabled()){ 
            	   pStaticTraceImpl.error("Missing mandatory \"", ((pStringUsageArg)p_list).getOption(), "\" parameter");
               }
            }
         }
      }
   }

   /**
    * Parse arguments.
    *
    * @param p_command_name
    * @param p_usage
    * @param p_args
    */
   public static void parse(String p_command_name, pUsage p_usage, String[] p_args) {
      int i = 0;
      
      while (i < p_args.length) {
         int i_next = p_usage.parseArg(p_command_name, p_args, i);
         if (i_next == i) {
            // No acceptOtherArgs test is needed here: parseArg already stores accepted other
            // tokens.
            i = p_usage.rejectOtherArg(p_command_name, p_args, i);
         }
         else
            i = i_next;
      }
   }

   /**
    * Parse arguments .
    *
    * @param p_command_name
    * @param p_usage
    * @param p_args
    */
   public static void parse(String p_command_name, pUsage p_usage, String p_args) {
      if (!pString.isValid(p_args)) {
         return;
      }

      pScriptTokenizer i_tokenizer = new pScriptTokenizer(new StringReader(p_args));
      i_tokenizer.resetSeparatorCharList();
      i_tokenizer.slashStarComments(false);
      i_tokenizer.slashSlashComments(false);
      i_tokenizer.eolIsSignificant(true);

      ArrayList<String> i_tokens = new ArrayList<String>();
      try {
         pScriptToken i_token;
         while ((i_token = i_tokenizer.getNextToken()) != null) {
            i_tokens.add(i_token.getValue());
         }
      }
      catch (Exception e) {
         // On a tokenizer error the stack trace is printed and the tokens read so far are still
         // parsed.
         e.printStackTrace();
      }

      parse(p_command_name, p_usage, i_tokens.toArray(pString.STRINGS_EMPTY_ARRAY));
   }
}
