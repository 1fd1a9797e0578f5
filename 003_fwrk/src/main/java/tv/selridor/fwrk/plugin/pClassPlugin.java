package tv.selridor.fwrk.plugin;

import tv.selridor.fwrk.pFramework;
import tv.selridor.ptools.data.pCanRegister;

/**
 * Special plug-in, the lifetime of which is attached to the lifetime of its main class.
 */

public class pClassPlugin extends pBasePlugin implements pCanRegister {
// data section:
    private boolean m_flag_registered = false;


    /**
     * Creates instance of this class.
     *
     * @param   p_class Main class of this plugin.
     * @param   p_productName   name of the product.
     * @param   p_version   version of the product.
     */

    public pClassPlugin(Class<?> p_class, String p_productName, String p_version) {
        super(p_class, p_productName, p_version);
        // This replaces the defaults stored by the base constructor, even when the argument is
        // null.
        putValue(VNAME_PRODUCT, p_productName);
        putValue(VNAME_VERSION, p_version);
    }   // constructor pClassPlugin


    /**
     * Always reported as started and neither startable nor stoppable. The lifecycle is driven by
     * register and unregister instead.
     */
    @Override
    public boolean isStarted() {
        return true;
    }   // method isStarted


    @Override
    public boolean canStart() {
        return false;
    }   // method canStart


    @Override
    public boolean canStop() {
        return false;
    }   // method canStop


    /**
     * The synchronized flag makes register and unregister idempotent, so repeated calls reach the
     * plugin manager only once.
     */
    @Override
    public synchronized void register() {
        if (!m_flag_registered) {
            pFramework.getDefaultInstance().getPluginManager().registerPlugin(this, true);
            m_flag_registered = true;
        }   // if
    }   // method register


    @Override
    public synchronized void unregister() {
        if (m_flag_registered) {
            pFramework.getDefaultInstance().getPluginManager().unregisterPlugin(this, true);
            m_flag_registered = false;
        }   // if
    }   // method unregister


}   // class pClassPlugin
