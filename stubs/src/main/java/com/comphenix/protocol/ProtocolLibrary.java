// Stand-in for ProtocolLib's entry point, served by the stand-in server (package standin).
package com.comphenix.protocol;

import standin.StandInServer;

public class ProtocolLibrary {
    public static ProtocolManager getProtocolManager() {
        return StandInServer.PROTOCOL;
    }
}
