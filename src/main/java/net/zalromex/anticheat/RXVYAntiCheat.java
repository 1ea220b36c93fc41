/*
 * Detects players whose movement breaks simulated gravity, speed or packet-timing limits, raises
 * violation levels for them and sometimes teleports them back. ProtocolLib listeners clone
 * incoming movement packets and hand them to the main thread, where each player's User compares
 * the new position with the last one after refreshing block state around the new position.
 * Outgoing velocity and teleport packets feed the same User. Teleports open a grace window, and
 * velocities wait in a queue until the client answers a transaction packet sent after them. A
 * repeating one-tick task drops offline users and sends a fresh transaction to each remaining one.
 */
package net.zalromex.anticheat;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class RXVYAntiCheat extends JavaPlugin {

    /**
     * Set in onEnable so the static User class can schedule tasks against the plugin.
     */
    private static RXVYAntiCheat INSTANCE;
    /**
     * Concurrent because getUser is reached from packet listener callbacks as well as from the
     * main-thread timer.
     */
    private final ConcurrentHashMap<UUID, User> userMap = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        INSTANCE = this;
        saveDefaultConfig();
        
        // Client movement and transaction packets arrive in onPacketReceiving, and server velocity
        // and teleport packets go out through onPacketSending; both callbacks create a User the
        // first time a player is seen.
        ProtocolLibrary.getProtocolManager().addPacketListener(new PacketAdapter(this, 
            PacketType.Play.Client.FLYING, 
            PacketType.Play.Client.POSITION, 
            PacketType.Play.Client.POSITION_LOOK, 
            PacketType.Play.Client.LOOK,
            PacketType.Play.Client.TRANSACTION,
            PacketType.Play.Server.ENTITY_VELOCITY,
            PacketType.Play.Server.POSITION
        ) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                User user = getUser(event.getPlayer());
                PacketType type = event.getPacketType();
                
                // Transactions are handled at once on the receiving thread, so the ping measured
                // in handleTransaction is not delayed by main-thread scheduling.
                if (type == PacketType.Play.Client.TRANSACTION) {
                    user.handleTransaction(event.getPacket());
                } else if (isMovementPacket(type)) {
                    // Movement is processed on the main thread, so work on a copy of the packet
                    // and the time it arrived
                    PacketContainer packet = event.getPacket().deepClone();
                    // Taken here so checkTimer measures the gaps between packet arrivals rather
                    // than the delay of the scheduled task.
                    long time = System.currentTimeMillis();
                    Bukkit.getScheduler().runTask(INSTANCE, () -> user.handleMovement(packet, time));
                }
            }

            @Override
            public void onPacketSending(PacketEvent event) {
                User user = getUser(event.getPlayer());
                PacketType type = event.getPacketType();

                if (type == PacketType.Play.Server.ENTITY_VELOCITY) {
                    // Integer field 0 is the entity id, so velocity sent for other entities is
                    // ignored.
                    if (event.getPacket().getIntegers().read(0) == event.getPlayer().getEntityId()) {
                        // The packet stores velocity in units of 1/8000 block per tick; for
                        // example, 4000 becomes 0.5.
                        double x = event.getPacket().getIntegers().read(1) / 8000.0;
                        double y = event.getPacket().getIntegers().read(2) / 8000.0;
                        double z = event.getPacket().getIntegers().read(3) / 8000.0;
                        user.queueVelocity(new Vector(x, y, z));
                    }
                } else if (type == PacketType.Play.Server.POSITION) {
                    // A server position packet moves the client, so the next 10 position packets
                    // skip the checks.
                    user.markTeleport();
                }
            }
        });

        // Offline users are removed before sending, so no transaction is sent to a disconnected
        // player.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            userMap.values().removeIf(u -> !u.player.isOnline());
            for (User u : userMap.values()) {
                u.sendTransaction();
            }
        }, 1L, 1L);

        getLogger().info("RXVY AntiCheat v15.5 Enabled.");
    }

    /**
     * LOOK and FLYING are included so they still feed the timer check, even though handleMovement
     * returns before its position logic for them.
     */
    private boolean isMovementPacket(PacketType type) {
        return type == PacketType.Play.Client.FLYING ||
               type == PacketType.Play.Client.POSITION ||
               type == PacketType.Play.Client.POSITION_LOOK ||
               type == PacketType.Play.Client.LOOK;
    }

    public User getUser(Player player) {
        // computeIfAbsent on the concurrent map yields one User per UUID even when two threads ask
        // at once.
        return userMap.computeIfAbsent(player.getUniqueId(), k -> new User(player));
    }

    public static class User {
        private final Player player;
        private double lastX, lastY, lastZ;
        private double lastDeltaY;
        private int airTicks;
        private boolean isCollidingGround;
        private boolean isStep;
        /**
         * 0.91 is the airborne multiplier; when the player stands on a block, updateEnvironment
         * replaces it with block friction times 0.91.
         */
        private float currentFriction = 0.91f; 
        private boolean isInLiquid;
        private boolean isInWeb;
        private boolean isOnHoney;
        private boolean isOnSoulSand;
        private boolean isInBerries;
        private boolean isClimbable;
        /**
         * Keyed by check name; flag raises a value and decayViolations lowers it by 0.05 per
         * position packet.
         */
        private final Map<String, Double> violations = new HashMap<>();
        /**
         * While positive, isExempt is true; it counts down once per position packet.
         */
        private int teleportTicks = 0;
        
        private double velocityHorizontal = 0.0;
        private double velocityVertical = 0.0;

        /**
         * Maps a transaction id to the time it was sent, in milliseconds.
         */
        private final Map<Short, Long> pendingTransactions = new ConcurrentHashMap<>();
        private final Queue<VelocityEntry> pendingVelocities = new ConcurrentLinkedQueue<>();
        /**
         * Starting at the floor makes the first sendTransaction reset to -1, so ids run from -1
         * down to -31999 and then start again.
         */
        private short currentTransactionId = -32000;
        
        private long lastPacketTime = System.currentTimeMillis();
        /**
         * Milliseconds of surplus: each movement packet credits 50 and debits the real gap since
         * the previous one.
         */
        private long balance = 0L; 

        public User(Player player) {
            this.player = player;
            Location loc = player.getLocation();
            this.lastX = loc.getX();
            this.lastY = loc.getY();
            this.lastZ = loc.getZ();
        }

        private boolean isExempt() {
            return player.isGliding() || 
                   player.isInsideVehicle() || 
                   player.isRiptiding() || 
                   player.getAllowFlight() || 
                   player.isSleeping() || 
                   teleportTicks > 0;
        }

        /**
         * The timer runs for every movement packet, including look-only ones, before the return
         * below. Deltas use the previous stored position, while environment flags describe the new
         * position.
         */
        public void handleMovement(PacketContainer packet, long time) {
            checkTimer(time);

            // Packets without three coordinates, and rotation-only or ground-only packets, stop
            // after the timer check.
            if (packet.getDoubles().size() < 3 || packet.getType() == PacketType.Play.Client.LOOK || packet.getType() == PacketType.Play.Client.FLYING) return;

            double x = packet.getDoubles().read(0);
            double y = packet.getDoubles().read(1);
            double z = packet.getDoubles().read(2);

            double deltaX = x - lastX;
            double deltaY = y - lastY;
            double deltaZ = z - lastZ;
            double deltaH = Math.hypot(deltaX, deltaZ);

            updateEnvironment(x, y, z);
            // Rising by about 0.5 or 0.6 while touching ground counts as a step; deltaY 0.595
            // qualifies, while 0.62 does not.
            isStep = isCollidingGround && deltaY > 0 && (Math.abs(deltaY - 0.6) < 0.01 || Math.abs(deltaY - 0.5) < 0.01);

            if (!isExempt()) {
                simulateGravity(deltaY);
                simulateHorizontal(deltaH);
            }

            decayViolations();
            // Knockback fades once per position packet: horizontal is multiplied by 0.6 and
            // vertical loses 0.08. Each is zeroed below 0.01, so negative vertical values also
            // become 0; 0.4 goes 0.32, 0.24, 0.16, 0.08, 0.
            velocityHorizontal *= 0.6;
            velocityVertical -= 0.08; 
            if (velocityHorizontal < 0.01) velocityHorizontal = 0;
            if (velocityVertical < 0.01) velocityVertical = 0;

            lastX = x; lastY = y; lastZ = z;
            lastDeltaY = deltaY;
            
            // Decremented after the checks, so markTeleport covers exactly 10 position packets.
            if (teleportTicks > 0) teleportTicks--;
        }

        // Each movement packet is expected every 50 ms; a growing balance means packets arrive too fast
        private void checkTimer(long now) {
            // Example: packets 30 ms apart add 20 each, so after eight of them the balance is 160
            // and exceeds 150.
            long diff = now - lastPacketTime;
            lastPacketTime = now;

            balance += 50;
            balance -= diff;

            // The floor limits how much credit a lag spike can bank; a 1000 ms pause gives -950,
            // which is clamped to -250.
            if (balance < -250) balance = -250;

            // Resetting to 0 means each further flag needs a new 150 ms surplus; the teleport
            // needs VL above 3 after decay.
            if (balance > 150 && !isExempt()) {
                balance = 0;
                flag("Timer/Blink", 1);
                if (violations.getOrDefault("Timer/Blink", 0.0) > 3) {
                    teleportBack();
                }
            }
        }

        private void simulateGravity(double deltaY) {
            // Any support resets airTicks, which simulateHorizontal then reads in the same packet.
            if (isCollidingGround || isInLiquid || isInWeb || isStep || isClimbable) {
                airTicks = 0;
                return;
            }

            airTicks++;

            // Strong pending knockback or honey skips prediction, though airTicks still counts up.
            if (Math.abs(velocityVertical) > 0.1 || isOnHoney) return;

            if (airTicks > 2) {
                // Previous deltaY minus 0.08 gravity, times 0.98 drag; lastDeltaY 0.42 gives
                // 0.3332, and lastDeltaY 0 gives -0.0784.
                double expectedY = (lastDeltaY - 0.08) * 0.98;
                double diff = Math.abs(deltaY - expectedY);

                if (diff > 0.01) { 
                    // A mismatch flags only as a rise after more than 5 air ticks, or as a hover
                    // when a fall above 0.08 is predicted but the player barely moves.
                    if (deltaY > 0 && airTicks > 5) {
                        flag("Gravity (Rise)", 1);
                        teleportBack();
                    } else if (Math.abs(expectedY) > 0.08 && Math.abs(deltaY) < 0.005) {
                        flag("Gravity (Hover)", 1);
                        teleportBack();
                    }
                }
            }
        }

        /**
         * The limit is base speed times 1.8 times friction plus acceleration, then terrain and
         * effect adjustments. Walking in air with attribute 0.1 gives 0.1*1.8*0.91+0.05 = 0.2138,
         * plus 0.2 because friction is above 0.8, so 0.4138.
         */
        private void simulateHorizontal(double dist) {
            if (player.isFlying()) return;

            double accel = isCollidingGround ? 0.2 : 0.05;
            
            double attributeSpeed = 0.1;
            AttributeInstance attr = player.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
            if (attr != null) {
                attributeSpeed = attr.getValue();
                // The attribute is capped at 0.4 before sprinting multiplies it.
                if (attributeSpeed > 0.4) attributeSpeed = 0.4;
            }

            if (player.isSprinting()) attributeSpeed *= 1.3;

            double limit = (attributeSpeed * 1.8) * currentFriction + accel;

            // The soul sand slowdown is not applied while Speed is active.
            if (isOnSoulSand && !hasSpeedEffect()) limit *= 0.45;
            if (isInBerries) limit *= 0.3;
            if (isOnHoney) limit *= 0.6;
            
            if (isStep) limit += 0.3;
            
            if (hasSpeedEffect()) {
                PotionEffect effect = player.getPotionEffect(PotionEffectType.SPEED);
                if (effect != null) limit += 0.06 * (effect.getAmplifier() + 1);
            }

            // Ice (0.98*0.91 = 0.8918) and the airborne 0.91 pass this test; stone (0.6*0.91 =
            // 0.546) does not.
            if (currentFriction > 0.8) {
                limit += 0.2; 
            }

            limit += velocityHorizontal;

            // Flags need airTicks above 1, and simulateGravity has just reset it to 0 for any
            // supported position.
            if (dist > limit && airTicks > 1) {
                flag("Speed (Simulation)", 1);
                if (violations.getOrDefault("Speed (Simulation)", 0.0) > 4) {
                    teleportBack();
                }
            }
        }

        private boolean hasSpeedEffect() {
            return player.hasPotionEffect(PotionEffectType.SPEED);
        }

        private void updateEnvironment(double x, double y, double z) {
            // The box is 0.6 wide and 1.8 tall from the feet; groundCheck extends it 0.1 below the
            // feet, spanning y-0.1 to y+1.8.
            BoundingBox box = BoundingBox.of(new Vector(x, y + 0.9, z), 0.3, 0.9, 0.3);
            BoundingBox groundCheck = box.clone().expand(0, 0, 0, 0, 0.1, 0).shift(0, -0.1, 0);
            
            isCollidingGround = false;
            isInLiquid = false;
            isInWeb = false;
            isOnHoney = false;
            isOnSoulSand = false;
            isInBerries = false;
            isClimbable = false;
            // Every flag is cleared first, so the state reflects only this position.
            currentFriction = 0.91f;

            World w = player.getWorld();
            
            // Example: x = 10.5 gives a box from 10.2 to 10.8, so min is 10 and max is 11, and the
            // exclusive loop visits only block 10.
            int minX = (int) Math.floor(groundCheck.getMinX());
            int maxX = (int) Math.ceil(groundCheck.getMaxX());
            int minY = (int) Math.floor(groundCheck.getMinY());
            int maxY = (int) Math.ceil(groundCheck.getMaxY());
            int minZ = (int) Math.floor(groundCheck.getMinZ());
            int maxZ = (int) Math.ceil(groundCheck.getMaxZ());

            for (int bx = minX; bx < maxX; bx++) {
                for (int by = minY; by < maxY; by++) {
                    for (int bz = minZ; bz < maxZ; bz++) {
                        Block b = w.getBlockAt(bx, by, bz);
                        Material type = b.getType();

                        if (type == Material.AIR) continue;
                        
                        // These flags are set when the block cell is in range, even where no
                        // collision box overlaps.
                        if (type == Material.WATER || type == Material.LAVA) isInLiquid = true;
                        if (type == Material.COBWEB) isInWeb = true;
                        if (type == Material.HONEY_BLOCK) isOnHoney = true;
                        if (type == Material.SOUL_SAND) isOnSoulSand = true;
                        if (type == Material.SWEET_BERRY_BUSH) isInBerries = true;
                        if (type == Material.LADDER || type == Material.VINE || type == Material.TWISTING_VINES || type == Material.WEEPING_VINES || type == Material.SCAFFOLDING) isClimbable = true;

                        boolean collision = false;
                        for (BoundingBox bb : b.getCollisionShape().getBoundingBoxes()) {
                            // Collision boxes are block-relative and are shifted to world
                            // coordinates before the overlap test.
                            if (groundCheck.overlaps(bb.shift(bx, by, bz))) {
                                collision = true;
                                break;
                            }
                        }

                        if (collision) {
                            isCollidingGround = true;
                            float blockFriction = 0.6f;
                            if (type == Material.ICE || type == Material.PACKED_ICE) blockFriction = 0.98f;
                            else if (type == Material.BLUE_ICE) blockFriction = 0.989f;
                            else if (type == Material.SLIME_BLOCK) blockFriction = 0.8f;

                            // Each colliding block overwrites this, so the last one in loop order
                            // decides the friction.
                            currentFriction = blockFriction * 0.91f;
                        }
                    }
                }
            }
        }

        private void flag(String check, double amount) {
            double current = violations.getOrDefault(check, 0.0);
            current += amount;
            violations.put(check, current);

            // Once a check passes 2, every later flag broadcasts to players with the rxvy.admin
            // permission.
            if (current > 2) {
                 String alert = String.format("&8[&bRXVY&8] &c%s &7failed &c%s &7(VL:%.1f)", player.getName(), check, current);
                 Bukkit.broadcast(ChatColor.translateAlternateColorCodes('&', alert), "rxvy.admin");
            }
        }

        private void decayViolations() {
            // Iterates a copy so entries can be removed during the loop; one point fades after 20
            // position packets.
            for (String key : new HashSet<>(violations.keySet())) {
                double val = violations.get(key);
                val -= 0.05; 
                if (val <= 0) violations.remove(key);
                else violations.put(key, val);
            }
        }

        private void teleportBack() {
            // Scheduled for a later tick rather than teleporting from inside packet handling.
            // The position is taken now, before handleMovement stores the flagged one.
            Location back = new Location(player.getWorld(), lastX, lastY, lastZ);
            Bukkit.getScheduler().runTask(INSTANCE, () -> player.teleport(back));
        }

        /**
         * Also called from the packet-sending thread; only the count is written.
         */
        public void markTeleport() { this.teleportTicks = 10; }

        public void handleTransaction(PacketContainer packet) {
            short id = packet.getShorts().read(0);
            // Ids that are not pending, such as repeats, are ignored. A round trip over 350 ms
            // exempts the next 20 position packets.
            if (pendingTransactions.containsKey(id)) {
                long sentTime = pendingTransactions.remove(id);
                long ping = System.currentTimeMillis() - sentTime;
                if (ping > 350) teleportTicks = 20; 

                // Velocity is applied once the client confirms a transaction sent after it
                // Ids wrap after 31999, so up to 16000 ids past the entry's count as after it
                if (!pendingVelocities.isEmpty() && Math.floorMod(pendingVelocities.peek().transactionId - id, 31999) < 16000) {
                    VelocityEntry entry = pendingVelocities.poll();
                    velocityHorizontal = Math.hypot(entry.vector.getX(), entry.vector.getZ());
                    velocityVertical = entry.vector.getY();
                }
            }
        }

        public void sendTransaction() {
            // Resetting at the floor keeps ids within the -1 to -31999 cycle that
            // handleTransaction's modulus assumes.
            if (currentTransactionId <= -32000) currentTransactionId = -1;
            short id = currentTransactionId--;
            PacketContainer packet = new PacketContainer(PacketType.Play.Server.TRANSACTION);
            packet.getIntegers().write(0, 0);
            packet.getShorts().write(0, id);
            packet.getBooleans().write(0, false);
            try {
                ProtocolLibrary.getProtocolManager().sendServerPacket(player, packet);
                // The id is recorded only if sending succeeds, because exceptions are swallowed.
                pendingTransactions.put(id, System.currentTimeMillis());
            } catch (Exception ignored) {}
        }

        public void queueVelocity(Vector v) {
            // The entry is tagged with one less than the next id sendTransaction will use.
            pendingVelocities.add(new VelocityEntry(v, (short) (currentTransactionId - 1)));
        }
    }
    
    private static class VelocityEntry {
        Vector vector;
        short transactionId;
        VelocityEntry(Vector v, short id) { this.vector = v; this.transactionId = id; }
    }
}
