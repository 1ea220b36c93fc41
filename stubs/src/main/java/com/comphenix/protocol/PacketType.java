// Stand-in for ProtocolLib's PacketType: the packets the plug-in uses, with the fields each carries.
package com.comphenix.protocol;

public class PacketType {
    /** How many int, short, boolean and double fields a packet of this type carries. */
    public final int ints, shorts, booleans, doubles;

    private PacketType(int ints, int shorts, int booleans, int doubles) {
        this.ints = ints;
        this.shorts = shorts;
        this.booleans = booleans;
        this.doubles = doubles;
    }

    public static class Play {
        public static class Client {
            // Every movement packet shares the flying packet's x, y and z; LOOK and FLYING leave them 0.
            public static final PacketType FLYING = new PacketType(0, 0, 0, 3);
            public static final PacketType POSITION = new PacketType(0, 0, 0, 3);
            public static final PacketType POSITION_LOOK = new PacketType(0, 0, 0, 3);
            public static final PacketType LOOK = new PacketType(0, 0, 0, 3);
            public static final PacketType TRANSACTION = new PacketType(0, 1, 0, 0);
        }

        public static class Server {
            public static final PacketType TRANSACTION = new PacketType(1, 1, 1, 0);
            public static final PacketType ENTITY_VELOCITY = new PacketType(4, 0, 0, 0);
            public static final PacketType POSITION = new PacketType(0, 0, 0, 3);
        }
    }
}
