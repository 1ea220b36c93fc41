package net.zalromex.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

/** The plug-in's jobs, through the stand-in server, which loads it once as a server does. */
class RXVYAntiCheatTest {
    private static final File CONFIG = new File("target/RXVYAntiCheat/config.yml");
    private static JavaPlugin plugin;

    @BeforeAll
    static void load() throws Exception {
        CONFIG.delete();
        plugin = StandInServer.load(new File("target/classes"));
        run("join admin 0 0 0\nperm admin rxvy.admin");
    }

    /** Runs console lines and returns what the stand-in server printed. */
    private static String run(String lines) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines.split("\n")) StandInServer.run(line);
        } finally {
            System.setOut(console);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Moves from to to of a climb of 0.3 a move from (x, 65, 0.5), one move a tick. */
    private static String climb(String name, double x, int from, int to) {
        StringBuilder lines = new StringBuilder();
        for (int i = from; i <= to; i++) lines.append("move " + name + " " + x + " " + (65 + 0.3 * i) + " 0.5\ntick\n");
        return lines.toString();
    }

    @Test
    void enableSavesConfigAndSendsEachMovingPlayerOneTransactionATick() throws Exception {
        assertTrue(CONFIG.isFile());
        AtomicInteger sent = new AtomicInteger();
        ProtocolLibrary.getProtocolManager().addPacketListener(new PacketAdapter(plugin, PacketType.Play.Server.TRANSACTION) {
            @Override
            public void onPacketSending(PacketEvent event) {
                if (event.getPlayer().getName().equals("starter")) sent.incrementAndGet();
            }
        });
        run("join starter 80.5 65 0.5\nmove starter 80.5 65 0.5\ntick 5");
        assertEquals(5, sent.get());
    }

    @Test
    void riseFromTheFloorIsTeleportedBackToTheMoveBefore() throws Exception {
        String out = run("fill -1 64 -1 1 64 1 STONE\njoin riser 0.5 65 0.5\n" + climb("riser", 0.5, 1, 6) + "tick");
        assertTrue(out.contains("riser teleported to 0.5 66.5 0.5"), out);
    }
}
