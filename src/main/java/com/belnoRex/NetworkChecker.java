/*
 * Reports whether the device has a network by scanning for an interface that is up and is not
 * loopback; a SocketException counts as no network.
 */
package com.belnoRex;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkChecker
{
    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isAvailable()
    {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ex) {}
        return false;
    }
}
