/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package tv.selridor.ptools.runtime;

public class pTimeoutException extends Exception {
   private static final long serialVersionUID = 7465926160516719470L;
   
   public pTimeoutException(String p_str){
      super(p_str);
   }

}
