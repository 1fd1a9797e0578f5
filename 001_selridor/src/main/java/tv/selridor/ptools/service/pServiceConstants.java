package tv.selridor.ptools.service;

import java.io.Serializable;

/**
 * Defines some service oriented specific constants common to all service classes in the pTools library.
 */
public class pServiceConstants
{
    /**
     * The trace string for calls originating from the service package of the pTools library.
     */
    public static final String TRACE_PREFIX = "Service";

    /**
     * Defined the response code returned by service implementing pTools clients.
     */
    public enum RESPONSE_CODE implements Serializable
    {
        /**
         * Defines a SUCCESS response code.
         */
        SUCCESS,

        /**
         * Defines a FAILURE response code.
         */
        FAILURE,

        /**
         * Defines an ABORT response code.
         */
        ABORT
    }
}
