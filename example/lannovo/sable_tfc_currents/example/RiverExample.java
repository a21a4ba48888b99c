package lannovo.sable_tfc_currents.example;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import lannovo.sable_tfc_currents.SableTfcCurrents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3d;

/**
 * Does the host's part: the loader constructs the mod, and the physics mod fires its pre-physics
 * tick on a river with one boat in the water and one on the dry bank.
 */
public final class RiverExample {
    public static void main(String[] args) {
        // Constructing the mod comes before the first tick is posted, so the ticks below reach
        // whatever it adds to NeoForge.EVENT_BUS.
        new SableTfcCurrents(BusBuilder.builder().build(), new ModContainer());

        ServerLevel level = new ServerLevel();
        // A layer of water flowing along +x at y 63, under x and z 0 to 9.
        FluidState river = new FluidState(new Vec3(0.4D, 0.0D, 0.0D));
        for (int x = 0; x < 10; x++) {
            for (int z = 0; z < 10; z++) {
                level.setFluidState(new BlockPos(x, 63, z), river);
            }
        }

        // The container registers itself as this level's container; only sublevels added to it
        // below belong to the level.
        ServerSubLevelContainer container = new ServerSubLevelContainer(level);
        // The boat spans x 2 to 6 and z 2 to 5 and starts at y 63.5, inside the water layer at y
        // 63.
        ServerSubLevel boat = new ServerSubLevel(new BoundingBox3d(2.0D, 63.5D, 2.0D, 6.0D, 66.0D, 5.0D));
        // The bank spans x 20 to 24, past the water at x 0 to 9, like the test's dry sublevel.
        ServerSubLevel bank = new ServerSubLevel(new BoundingBox3d(20.0D, 63.5D, 2.0D, 24.0D, 66.0D, 5.0D));
        container.add(boat);
        container.add(bank);
        SubLevelPhysicsSystem system = new SubLevelPhysicsSystem(level);

        // Five ticks of 0.05 s; the handle adds each push, so the printed velocity grows from tick
        // to tick.
        for (int tick = 1; tick <= 5; tick++) {
            NeoForge.EVENT_BUS.post(new ForgeSablePrePhysicsTickEvent(system, 0.05D));
            System.out.println("tick " + tick + ": boat " + velocity(system.getPhysicsHandle(boat))
                + ", bank " + velocity(system.getPhysicsHandle(bank)));
        }
    }

    private static Vector3d velocity(RigidBodyHandle handle) {
        // The result is filled into a new vector on every call, so the two printed values never
        // share one.
        return handle.getLinearVelocity(new Vector3d());
    }
}
