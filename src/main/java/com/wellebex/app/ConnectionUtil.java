/*
 * Offers a single static connectivity check; the class cannot be instantiated.
 */
package com.wellebex.app;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class ConnectionUtil
{
    private ConnectionUtil() {}

    /**
     * Whether any network interface other than loopback is up. It is given no Context, so it
     * asks java.net rather than ConnectivityManager.
     */
    public static boolean isConnected()
    {
        try
        {
            for(NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                // An interface that is up is no proof that the internet is reachable. When listing
                // fails with SocketException the answer is false.
                if(networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        }
        catch(SocketException e) {}

        return false;
    }
}   // class ConnectionUtil
