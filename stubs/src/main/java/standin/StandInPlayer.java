// Stand-in for a player on a Minecraft server, with the client that answers its transactions.
package standin;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class StandInPlayer implements Player {
    private static int nextEntityId = 1;

    private final String name;
    private final UUID uniqueId = UUID.randomUUID();
    private final int entityId = nextEntityId++;
    private final List<long[]> answers = new ArrayList<>(); // {when it is due, transaction id}
    final Set<String> states = new HashSet<>(); // the states set true: sprinting, flying, gliding, ...
    final Set<String> permissions = new HashSet<>();
    Location location;
    double speed = 0.1;
    PotionEffect speedEffect;
    long lag;

    StandInPlayer(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    /** The client takes a packet from the server; it answers each transaction after its lag. */
    void receive(PacketContainer packet) {
        if (packet.getType() == PacketType.Play.Server.TRANSACTION) {
            // Answers are queued for wall-clock time plus lag and are sent only when a tick calls
            // answerDue.
            answers.add(new long[] {System.currentTimeMillis() + lag, packet.getShorts().read(0)});
        }
    }

    void answerDue(long now) {
        for (Iterator<long[]> it = answers.iterator(); it.hasNext(); ) {
            long[] answer = it.next();
            if (answer[0] > now) continue;
            it.remove();
            PacketContainer packet = new PacketContainer(PacketType.Play.Client.TRANSACTION);
            packet.getShorts().write(0, (short) answer[1]);
            StandInServer.PROTOCOL.receiveClientPacket(this, packet);
        }
    }

    /**
     * Always succeeds and prints a line; no teleport event fires, unlike Bukkit.
     */
    @Override
    public boolean teleport(Location to) {
        location = to;
        System.out.println(name + " teleported to " + to.getX() + " " + to.getY() + " " + to.getZ());
        StandInServer.PROTOCOL.sendServerPacket(this, StandInServer.position(PacketType.Play.Server.POSITION, to));
        return true;
    }

    /**
     * Gives the movement speed for any attribute asked for, unlike Bukkit.
     */
    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return () -> speed;
    }

    @Override
    public PotionEffect getPotionEffect(PotionEffectType type) {
        return type == PotionEffectType.SPEED ? speedEffect : null;
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return getPotionEffect(type) != null;
    }

    @Override
    public void sendMessage(String message) {
        System.out.println(name + " <- " + message);
    }

    @Override public UUID getUniqueId() { return uniqueId; }
    @Override public int getEntityId() { return entityId; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return StandInServer.PLAYERS.get(name) == this; }
    @Override public Location getLocation() { return location; } // a Location here cannot be changed
    @Override public World getWorld() { return location.getWorld(); }
    /**
     * Only nodes added by perm count; Bukkit also grants permission defaults and op rights.
     */
    @Override public boolean hasPermission(String node) { return permissions.contains(node); }
    @Override public boolean isGliding() { return states.contains("gliding"); }
    @Override public boolean isInsideVehicle() { return states.contains("insideVehicle"); }
    @Override public boolean isRiptiding() { return states.contains("riptiding"); }
    @Override public boolean getAllowFlight() { return states.contains("allowFlight"); }
    @Override public boolean isSleeping() { return states.contains("sleeping"); }
    @Override public boolean isFlying() { return states.contains("flying"); }
    @Override public boolean isSprinting() { return states.contains("sprinting"); }
}
