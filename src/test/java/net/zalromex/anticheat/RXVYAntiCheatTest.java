package net.zalromex.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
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
        // saveDefaultConfig keeps a file that already exists, so without this an old file from an
        // earlier run could pass the enable test.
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
        // Move i is at y = 65 + 0.3·i, so moves 1 to 6 run from 65.3 to 66.8.
        for (int i = from; i <= to; i++) lines.append("move " + name + " " + x + " " + (65 + 0.3 * i) + " 0.5\ntick\n");
        return lines.toString();
    }

    /** Moves from to to of a fall from (0.5, 200, 0.5) as gravity makes it, dx along x a move. */
    private static String fall(String name, double dx, int from, int to) {
        StringBuilder lines = new StringBuilder();
        double y = 200, dy = 0;
        // Starting at move 1 gives move i the same y whatever from is. With dy = (dy − 0.08)·0.98,
        // move 1 is at 199.9216 and move 2 at 199.766368.
        for (int i = 1; i <= to; i++) {
            y += dy = (dy - 0.08) * 0.98;
            if (i >= from) lines.append("move " + name + " " + (0.5 + dx * i) + " " + y + " 0.5\ntick\n");
        }
        return lines.toString();
    }

    private static int alerts(String out, String name) {
        return count(out, "§c" + name + " §7failed");
    }

    private static int count(String out, String text) {
        // Limit −1 keeps trailing empty pieces, so a match at the very end still counts; text is
        // read as a regular expression.
        return out.split(text, -1).length - 1;
    }

    @Test
    void enableSavesConfigAndSendsEachMovingPlayerOneTransactionATick() throws Exception {
        assertTrue(CONFIG.isFile());
        AtomicInteger sent = new AtomicInteger();
        // Counts the transactions sent to starter; the listener stays registered for the later
        // tests but ignores other names.
        ProtocolLibrary.getProtocolManager().addPacketListener(new PacketAdapter(plugin, PacketType.Play.Server.TRANSACTION) {
            @Override
            public void onPacketSending(PacketEvent event) {
                if (event.getPlayer().getName().equals("starter")) sent.incrementAndGet();
            }
        });
        run("join starter 80.5 65 0.5\nmove starter 80.5 65 0.5\ntick 5");
        assertEquals(5, sent.get());
        run("quit starter\ntick 2");
        assertEquals(5, sent.get());
    }

    @Test
    void riseFromTheFloorIsTeleportedBackToTheMoveBefore() throws Exception {
        // Stone floor under the player; move 6 at 66.8 is sent back to move 5 at 66.5.
        String out = run("fill -1 64 -1 1 64 1 STONE\njoin riser 0.5 65 0.5\n" + climb("riser", 0.5, 1, 6) + "tick");
        assertTrue(out.contains("riser teleported to 0.5 66.5 0.5"), out);
    }

    @Test
    void timerFlagsMovesInsideOneTickButNotOneATick() throws Exception {
        // Blinker sends 16 look packets within one tick and steady sends one a tick; looker adds
        // one look in the middle of a fall.
        String out = run("join blinker 40.5 65 0.5\n" + "look blinker\n".repeat(16) + "tick 2\n"
                + "join steady 42.5 65 0.5\n" + "look steady\ntick\n".repeat(16));
        assertTrue(alerts(out, "blinker") > 0 && out.contains("blinker teleported"), out);
        assertFalse(alerts(out, "steady") > 0 || out.contains("steady teleported"), out);
        out = run("join looker 0.5 200 0.5\n" + fall("looker", 0, 1, 5) + "look looker\n" + fall("looker", 0, 6, 7));
        assertFalse(out.contains("looker teleported"), out);
    }

    @Test
    void hoverAfterAFallIsTeleportedBack() throws Exception {
        // Move 2 is sent twice, so a move with no fall follows the falling.
        String out = run("join hoverer 0.5 200 0.5\n" + fall("hoverer", 0, 1, 2) + fall("hoverer", 0, 2, 2) + "tick");
        assertTrue(out.contains("hoverer teleported"), out);
    }

    @Test
    void speedFlagsFastAirMovesUnlessSprintOrSpeedEffectAllowThem() throws Exception {
        // Each move goes 0.45 along x: five moves give two alerts and no teleport, and the sixth
        // gives a teleport; sprinting or a speed effect of amplifier 0 gives no alerts.
        String out = run("join speeder 0.5 200 0.5\n" + fall("speeder", 0.45, 1, 5) + "tick");
        assertEquals(2, alerts(out, "speeder"), out);
        assertFalse(out.contains("speeder teleported"), out);
        assertTrue(run(fall("speeder", 0.45, 6, 6) + "tick").contains("speeder teleported"));
        out = run("join sprinter 0.5 200 0.5\nset sprinter sprinting true\n" + fall("sprinter", 0.45, 1, 6)
                + "join potion 0.5 200 0.5\nset potion speedEffect 0\n" + fall("potion", 0.45, 1, 6));
        assertEquals(0, alerts(out, "sprinter") + alerts(out, "potion"), out);
    }

    @Test
    void riseInWaterCobwebLadderOrVineIsNotFlagged() throws Exception {
        int x = 20;
        for (String block : List.of("WATER", "COBWEB", "LADDER", "VINE")) {
            // Each block fills its own column from y 64 to 70, at x 20, 22, 24 and 26.
            String out = run("fill " + x + " 64 0 " + x + " 70 0 " + block + "\njoin " + block + " " + (x + 0.5)
                    + " 65 0.5\n" + climb(block, x + 0.5, 1, 6) + "tick");
            assertFalse(out.contains("teleported"), block);
            x += 2;
        }
    }

    @Test
    void flightAndTheTenMovesAfterATeleportAreExempt() throws Exception {
        // Ported is put at move 5's height, 66.5, then climbs moves 6 to 15 unflagged; the one
        // counted teleport line is the console's own teleport.
        String out = run("join flyer 30.5 65 0.5\nset flyer allowFlight true\n" + climb("flyer", 30.5, 1, 6)
                + "join ported 32.5 65 0.5\n" + climb("ported", 32.5, 1, 5) + "teleport ported 32.5 66.5 0.5\n"
                + climb("ported", 32.5, 6, 15) + "tick");
        assertFalse(out.contains("flyer teleported"), out);
        assertEquals(1, count(out, "ported teleported"), out);
        // Move 16 at 69.8 is past the exempt moves and goes back to move 15 at 69.5.
        assertTrue(run(climb("ported", 32.5, 16, 16) + "tick").contains("ported teleported to 32.5 69.5 0.5"));
    }

    @Test
    void lateTransactionAnswersExemptTheRise() throws Exception {
        // With 400 ms of lag and 50 ms ticks, each answer comes about eight ticks late.
        String out = run("join lagger 50.5 65 0.5\nlag lagger 400\nmove lagger 50.5 65 0.5\ntick 12\n"
                + climb("lagger", 50.5, 1, 6) + "tick");
        assertFalse(out.contains("lagger teleported"), out);
    }

    @Test
    void knockbackAboutOwnEntityCountsOnceTheSecondTransactionAfterItIsAnswered() throws Exception {
        // Index 4 of the split output is knocked's entity id, so knocked gets velocity about
        // itself and other gets velocity about knocked; 3 0 0 is 3 blocks a tick along x.
        String id = run("join knocked 0.5 200 0.5\njoin other 0.5 200 0.5").split("\\s+")[4];
        String out = run(fall("knocked", 0.9, 1, 2) + "velocity knocked " + id + " 3 0 0\n" + fall("knocked", 0.9, 3, 7)
                + fall("other", 0.9, 1, 2) + "velocity other " + id + " 3 0 0\n" + fall("other", 0.9, 3, 7));
        assertEquals(1, alerts(out, "knocked"), out);
        assertTrue(out.contains("other teleported"), out);
        // Here the velocity comes before any move.
        String early = run("join early 0.5 200 0.5").split("\\s+")[4];
        assertEquals(0, alerts(run("velocity early " + early + " 3 0 0\n" + fall("early", 0.9, 1, 6)), "early"));
    }

    @Test
    void onlyAdminsGetAnAlertOncePastTwo() throws Exception {
        // After filtering, only one alert line is left, to admin at VL 3.0, and no teleport line.
        String out = run("join cheater 60.5 65 0.5\njoin watcher 62.5 65 0.5\n" + "look cheater\n".repeat(12) + "tick 2");
        assertEquals(List.of("admin <- §8[§bRXVY§8] §ccheater §7failed §cTimer/Blink §7(VL:3.0)"),
                out.lines().filter(line -> line.contains(" <- ") || line.contains("teleported")).toList());
    }
}
