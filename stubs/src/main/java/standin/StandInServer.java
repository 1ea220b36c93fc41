// Stand-in for a Minecraft server, with its scheduler and ProtocolLib's packet layer: loads a
// plug-in from its jar as a server does, then plays the console lines it reads on standard input.
package standin;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.function.BiConsumer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer {
    public static final Map<String, StandInPlayer> PLAYERS = new LinkedHashMap<>();
    public static final StandInWorld WORLD = new StandInWorld();
    public static final Scheduler SCHEDULER = new Scheduler();
    public static final Protocol PROTOCOL = new Protocol();

    public static void main(String[] args) throws Exception {
        load(new File(args[0]));
        Scanner console = new Scanner(System.in);
        while (console.hasNextLine()) run(console.nextLine());
    }

    /** Reads plugin.yml from the jar (or classes folder), creates its main class and enables it. */
    public static JavaPlugin load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
        Properties description = new Properties(); // plugin.yml holds flat "key: value" lines only
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description.load(in);
        }
        String name = description.getProperty("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getProperty("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        // The data folder is target/<name>, where a Bukkit server uses plugins/<name>.
        plugin.init(name, new File("target", name));
        plugin.onEnable();
        return plugin;
    }

    public static void run(String line) throws InterruptedException {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty() || a[0].startsWith("#")) return;
        switch (a[0]) {
            case "tick" -> {
                for (int n = a.length > 1 ? i(a[1]) : 1; n > 0; n--) tick();
            }
            case "fill" -> {
                for (int x = i(a[1]); x <= i(a[4]); x++)
                    for (int y = i(a[2]); y <= i(a[5]); y++)
                        for (int z = i(a[3]); z <= i(a[6]); z++) WORLD.setType(x, y, z, Material.valueOf(a[7]));
            }
            // Join and quit fire no events, unlike Bukkit's PlayerJoinEvent and PlayerQuitEvent;
            // quit only drops the map entry, so isOnline turns false.
            case "join" -> {
                StandInPlayer player = new StandInPlayer(a[1], at(a));
                PLAYERS.put(a[1], player);
                System.out.println(a[1] + " joined as entity " + player.getEntityId());
            }
            case "quit" -> PLAYERS.remove(a[1]);
            case "perm", "set", "move", "look", "velocity", "teleport", "lag" -> {
                StandInPlayer player = PLAYERS.get(a[1]);
                if (player == null) System.out.println("unknown player: " + a[1]);
                else run(player, a);
            }
            default -> System.out.println("unknown command: " + a[0]);
        }
    }

    private static void run(StandInPlayer player, String[] a) {
        switch (a[0]) {
            case "perm" -> player.permissions.add(a[2]);
            case "set" -> {
                switch (a[2]) {
                    case "speed" -> player.speed = d(a[3]);
                    case "speedEffect" -> player.speedEffect =
                            i(a[3]) < 0 ? null : new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, i(a[3]));
                    default -> {
                        if (Boolean.parseBoolean(a[3])) player.states.add(a[2]);
                        else player.states.remove(a[2]);
                    }
                }
            }
            case "move" -> {
                Location to = at(a);
                PROTOCOL.receiveClientPacket(player, position(PacketType.Play.Client.POSITION, to));
                player.location = to;
            }
            case "look" -> PROTOCOL.receiveClientPacket(player, new PacketContainer(PacketType.Play.Client.LOOK));
            case "velocity" -> {
                PacketContainer packet = new PacketContainer(PacketType.Play.Server.ENTITY_VELOCITY);
                packet.getIntegers().write(0, i(a[2])).write(1, velocity(a[3])).write(2, velocity(a[4])).write(3, velocity(a[5]));
                PROTOCOL.sendServerPacket(player, packet);
            }
            case "teleport" -> player.teleport(at(a));
            case "lag" -> player.lag = Long.parseLong(a[2]);
        }
    }

    /**
     * The clock moves only on tick commands, unlike a server, which ticks by itself; due
     * transaction answers go out before scheduled tasks run.
     */
    private static void tick() throws InterruptedException {
        long now = System.currentTimeMillis();
        for (StandInPlayer player : PLAYERS.values()) player.answerDue(now);
        SCHEDULER.tick();
        Thread.sleep(50);
    }

    static PacketContainer position(PacketType type, Location at) {
        PacketContainer packet = new PacketContainer(type);
        packet.getDoubles().write(0, at.getX()).write(1, at.getY()).write(2, at.getZ());
        return packet;
    }

    /** The place that a command's X Y Z give. */
    private static Location at(String[] a) {
        return new Location(WORLD, d(a[2]), d(a[3]), d(a[4]));
    }

    private static int velocity(String blocksPerTick) {
        return (int) Math.round(d(blocksPerTick) * 8000);
    }

    private static int i(String number) {
        return Integer.parseInt(number);
    }

    private static double d(String number) {
        return Double.parseDouble(number);
    }

    /** The scheduler: tasks run on the stand-in server's ticks. */
    public static class Scheduler implements BukkitScheduler {
        private record Task(Runnable run, long due, long period) implements BukkitTask {}

        private final List<Task> tasks = new ArrayList<>();
        private long currentTick;

        @Override
        public BukkitTask runTask(Plugin plugin, Runnable task) {
            return schedule(new Task(task, currentTick + 1, 0));
        }

        @Override
        public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
            return schedule(new Task(task, currentTick + delay, period));
        }

        private Task schedule(Task task) {
            tasks.add(task);
            return task;
        }

        void tick() {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.due > currentTick) continue;
                tasks.remove(task);
                task.run.run();
                if (task.period > 0) schedule(new Task(task.run, task.due + task.period, task.period));
            }
        }
    }

    /** ProtocolLib's packet layer: calls the listeners and hands packets to the clients. */
    public static class Protocol implements ProtocolManager {
        private final List<PacketListener> listeners = new ArrayList<>();

        @Override
        public void addPacketListener(PacketListener listener) {
            listeners.add(listener);
        }

        @Override
        public void sendServerPacket(Player receiver, PacketContainer packet) {
            // Nothing can cancel the packet, unlike in ProtocolLib: after the listeners, it always
            // reaches the client.
            call(PacketListener::onPacketSending, new PacketEvent(packet, receiver));
            ((StandInPlayer) receiver).receive(packet);
        }

        @Override
        public void receiveClientPacket(Player sender, PacketContainer packet) {
            // Only the listeners see the packet; no server handles it as ProtocolLib's
            // receiveClientPacket would, so move sets the location itself.
            call(PacketListener::onPacketReceiving, new PacketEvent(packet, sender));
        }

        private void call(BiConsumer<PacketListener, PacketEvent> method, PacketEvent event) {
            for (PacketListener listener : listeners) {
                if (listener.getTypes().contains(event.getPacketType())) method.accept(listener, event);
            }
        }
    }
}
