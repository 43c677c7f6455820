package com.dalredor.happyasmaramp3offlinefullalbum;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network connection.
 */
public class NetworkChecker {

    /**
     * True while a network interface is up and is not the loopback one.
     */
    static boolean isAvailable() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read
        }
        return false;
    }
}
