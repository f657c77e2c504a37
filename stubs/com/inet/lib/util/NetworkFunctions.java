// Small working replacement for the utility library's NetworkFunctions: the address and name of this machine.
package com.inet.lib.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The address and name of this machine.
 */
public class NetworkFunctions {

    /**
     * Returns the address of this machine, the loopback address if the host name can't be resolved.
     * @return the address
     */
    public static InetAddress getLocalHost() {
        try {
            return InetAddress.getLocalHost();
        } catch( UnknownHostException e ) {
            return InetAddress.getLoopbackAddress();
        }
    }

    /**
     * Returns the name of this machine.
     * @return the host name
     */
    public static String getLocalHostName() {
        return getLocalHost().getHostName();
    }
}
