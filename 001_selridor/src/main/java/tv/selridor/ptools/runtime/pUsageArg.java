package tv.selridor.ptools.runtime;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;

/**
 * <pre>
 * Manages the argument utilization parameter for command line parsing.
 * </pre>
 *
 */
public class pUsageArg implements Cloneable {

   /**
    * Option identifiers; the first is the main one. equals and hashCode depend on the whole array,
    * order included.
    */
   private String[] m_options;

   private String m_usage;

   private String m_description;

   /**
    * Creates a parameter utilisation.
    *
    * @param p_option Parameter identifier.
    * @param p_usage Parameter usage.
    * @param p_description Parameter description.
    */
   public pUsageArg(String p_option, String p_usage, String p_description) {
      // m_options must be set before setUsage, which builds the default usage from getOptions().
      m_options = new String[] { p_option };
      setUsage(p_usage);
      setDescription(p_description);
   }

   /**
    * Creates a parameter utilisation.
    *
    * @param p_options Parameter identifiers.
    * @param p_usage Parameter usage.
    * @param p_description Parameter description.
    */
   public pUsageArg(String[] p_options, String p_usage, String p_description) {
      // The caller's array is kept, not copied; changing it later alters matching and equality.
      m_options = p_options;
      setUsage(p_usage);
      setDescription(p_description);
   }

   /**
    * Gets main parameter identifier (first one).
    *
    * @return Parameter identifier.
    */
   public String getOption() {
      // Requires at least one option; an empty array throws here.
      return m_options[0];
   }

   /**
    * Gets parameter identifiers.
    *
    * @return Parameter identifiers.
    */
   public String[] getOptions() {
      return m_options;
   }

   /**
    * <pre>
    * Sets parameter usage.
    * If usage is "null", then default usage is:
    * <i></i>[-id1 id2 ...]
	 * </pre>
    *
    * @param p_usage Parameter usage.
    */
   public void setUsage(String p_usage) {
      // The default usage is in brackets, so pUsage.checkArgs treats such arguments as optional.
      m_usage = p_usage == null ? "[-" + pStringList.toString(getOptions(), " ", false) + "]" : p_usage;
   }

   /**
    * Sets parameter description.
    *
    * @param p_description Parameter description.
    */
   public void setDescription(String p_description) {
      m_description = p_description;
   }

   /**
    * Gets parameter usage.
    *
    * @return Parameter usage.
    */
   public String getUsage() {
      return m_usage;
   }

   /**
    * Gets parameter description.
    *
    * @return Parameter description.
    */
   public String getDescription() {
      return m_description;
   }

   /**
    * Test whether an argument matches one of parameter identifiers.
    * The argument is prefixed by '-' or '--' and compared ignoring case
    * (so that the argument "-ab" matches the identifier "AB" for instance).
    *
    * @param p_arg Argument to test.
    * @return True if test is positive.
    */
   public boolean matches(String p_arg) {
      for (int i = 0; i < m_options.length; i++) {
         if (matches(p_arg, m_options[i]))
            return true;
      }
      return false;
   }

   /**
    * Test whether an argument matches one of parameter identifiers.
    *
    * @param p_args Arguments to test.
    * @return True if test is positive.
    */
   public boolean matches(String[] p_args) {
      for (int i = 0; i < p_args.length; i++) {
         if (matches(p_args[i]))
            return true;
      }
      return false;
   }

   /**
    * Test whether an argument matches a specified parameter identifier.
    * The argument is prefixed by '-' or '--' and compared ignoring case
    * (so that the argument "-ab" matches the identifier "AB" for instance);
    * leading '-' of the identifier are skipped.
    *
    * @param p_arg Argument to test.
    * @param p_model Parameter identifier to test.
    * @return True if test is positive.
    */
   public static boolean matches(String p_arg, String p_model) {
      // A bare "-" or any one-character argument never matches; a null argument throws.
      if (p_arg.length() < 2)
         return false;

      int mstart = 0, mend = p_model.length();
      // Leading dashes of the identifier are ignored, so "-dir" and "dir" behave alike; "-DIR" and
      // "--dir" both match either. An argument without a leading '-' never matches.
      while (mstart < mend && p_model.charAt(mstart) == '-')
         mstart++;

      if (pString.isValid(p_model, mstart, mend)) {
         if (p_arg.charAt(0) == '-') {
            if (pString.equalsIgnoreCase(p_arg, 1, p_arg.length(), p_model, mstart, mend))
               return true;
         }

         // Needed for "--dir": the single-dash check above compared "-dir" with "dir" and failed.
         if (p_arg.length() > 2 && p_arg.charAt(0) == '-' && p_arg.charAt(1) == '-') {
            if (pString.equalsIgnoreCase(p_arg, 2, p_arg.length(), p_model, mstart, mend))
               return true;
         }
      }
      return false;
   }

   /**
    * Sets argument value from its identifier and command line value.
    *
    * @param p_arg Argument identifier.
    * @param p_value Argument command line value.
    * @throws Exception If arguments caused an error.
    */
   public void setArgValue(String p_arg, String p_value) throws Exception {
   }

   @Override
   public int hashCode() {
      return pString.toString(m_options).hashCode();
   }

   /**
    * Returns <i>true</i> if this objec is a <i>pUsageArg</i> and if identifiant options are the same.
    *
    * @param obj Object to compare
    * @return <i>true</i> if this objec is a <i>pUsageArg</i> and if identifiant options are the same.
    */
   @Override
   public boolean equals(Object obj) {
      // Two arguments with the same options are equal, which pUsage relies on in add and get;
      // hashCode uses the same string, so the two stay consistent.
      if (obj instanceof pUsageArg)
         return pString.toString(m_options).equals(pString.toString(((pUsageArg)obj).getOptions()));

      return super.equals(obj);
   }

   /**
    * @return Returns a shallow copy of this object.
    */
   @Override
   public Object clone() throws CloneNotSupportedException {
      // Shallow: the clone shares the m_options array.
      return super.clone();
   }
}
