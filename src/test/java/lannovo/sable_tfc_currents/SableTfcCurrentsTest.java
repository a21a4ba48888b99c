/*
 * Drives the mod as the host would: the mod is constructed once so it listens on
 * NeoForge.EVENT_BUS, then each test builds a fresh level with water blocks and sublevel boxes,
 * posts one pre-physics tick and compares each box's linear velocity with the expected one.
 * Handles come from the per-test physics system, so every body starts at rest unless a test pushes
 * it first. One test instead loads the mod where the physics mod's classes are hidden and checks
 * that construction does not throw.
 */
package lannovo.sable_tfc_currents;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SableTfcCurrentsTest {
    /**
     * Tolerance for floating-point rounding in each compared velocity component.
     */
    private static final double EXACT = 1.0E-12D;

    private ServerLevel level;
    private ServerSubLevelContainer container;
    private SubLevelPhysicsSystem system;

    @BeforeAll
    static void constructMod() {
        // One construction for the whole run: each adds a listener to NeoForge.EVENT_BUS.
        new SableTfcCurrents(BusBuilder.builder().build(), new ModContainer());
    }

    /**
     * The container registers itself as the new level's container and the new system hands out new
     * handles, so no water, sublevel or velocity carries over between tests.
     */
    @BeforeEach
    void makeLevel() {
        level = new ServerLevel();
        container = new ServerSubLevelContainer(level);
        system = new SubLevelPhysicsSystem(level);
    }

    @Test
    void pushesAlongTheFlowAveragedOverEverySamplePosition() {
        // The box gives 2 x 2 x 2 sample positions, in blocks x 0 and 1 of y 64 and z 0; only
        // the four at x 0 are in water.
        water(0, 64, 0, new Vec3(0.6D, 0.0D, 0.0D));
        ServerSubLevel floating = subLevel(0.0D, 64.0D, 0.0D, 1.0D, 64.5D, 0.5D);
        ServerSubLevel dry = subLevel(3.0D, 64.0D, 0.0D, 4.0D, 64.5D, 0.5D);

        tick(0.025D);

        // Expected x speed is 0.28 * 0.5 * 0.6 * 4 / 8 = 0.042, with 4 / 8 being the four wet
        // samples out of eight; the dry box, with no water under it, must stay at rest.
        assertVelocity(0.28D * 0.5D * 0.6D * 4.0D / 8.0D, 0.0D, 0.0D, floating);
        assertVelocity(0.0D, 0.0D, 0.0D, dry);
    }

    @Test
    void startsWithoutThePhysicsMod() throws ReflectiveOperationException {
        // Hides every dev.ryanhcode. class and defines the mod's own classes itself, so their
        // references resolve through this loader; all other classes come from the parent, so
        // IEventBus and ModContainer are the same Class objects passed to getConstructor.
        ClassLoader withoutSable = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("dev.ryanhcode.")) {
                    throw new ClassNotFoundException(name);
                }
                if (!name.startsWith("lannovo.sable_tfc_currents.")) {
                    return super.loadClass(name, resolve);
                }
                // Same lock and cache check as ClassLoader.loadClass, since defining one class
                // twice in a loader throws LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) {
                        return loaded;
                    }
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException exception) {
                        throw new ClassNotFoundException(name, exception);
                    }
                }
            }
        };

        // Passes when construction throws nothing; an error from reaching a hidden class fails the
        // test.
        withoutSable.loadClass(SableTfcCurrents.class.getName())
            .getConstructor(IEventBus.class, ModContainer.class)
            .newInstance(BusBuilder.builder().build(), new ModContainer());
    }

    @Test
    void capsTheSpeedAlongTheFlowOnly() {
        waterUnder(new Vec3(0.5D, 0.0D, 0.0D));
        ServerSubLevel nearCap = subLevel(0.0D, 64.0D, 0.0D, 1.0D, 64.5D, 0.5D);
        ServerSubLevel pastCap = subLevel(0.0D, 64.0D, 0.0D, 1.0D, 64.5D, 0.5D);
        // Both boxes cover the same wet blocks and differ only in starting velocity, set before
        // the tick so the current's change adds to it.
        push(nearCap, 1.9D, 0.0D, 0.7D);
        push(pastCap, 2.5D, 0.0D, 0.0D);

        tick(0.05D);

        // The x speed is raised to 2.0 and no further while z keeps its 0.7, and a body already at
        // 2.5 is not slowed back.
        assertVelocity(2.0D, 0.0D, 0.7D, nearCap);
        assertVelocity(2.5D, 0.0D, 0.0D, pastCap);
    }

    @Test
    void leavesRemovedFlatAndStillWaterSubLevelsAlone() {
        waterUnder(new Vec3(0.5D, 0.0D, 0.0D));
        water(5, 64, 0, new Vec3(0.0D, 0.0D, 0.0D));
        ServerSubLevel removed = subLevel(0.0D, 64.0D, 0.0D, 1.0D, 64.5D, 0.5D);
        // Removed before the tick, so it must be left alone though it sits in flowing water.
        removed.remove();
        // Zero height, as minY equals maxY, over the same wet blocks.
        ServerSubLevel flat = subLevel(0.0D, 64.0D, 0.0D, 1.0D, 64.0D, 0.5D);
        // Sits in water with a zero flow, which is still water rather than an empty block.
        ServerSubLevel still = subLevel(5.0D, 64.0D, 0.0D, 5.5D, 64.5D, 0.5D);

        tick(0.05D);

        assertVelocity(0.0D, 0.0D, 0.0D, removed);
        assertVelocity(0.0D, 0.0D, 0.0D, flat);
        assertVelocity(0.0D, 0.0D, 0.0D, still);
    }

    private void water(int x, int y, int z, Vec3 flow) {
        level.setFluidState(new BlockPos(x, y, z), new FluidState(flow));
    }

    /** Water in blocks x 0 and 1 of y 64 and z 0. */
    private void waterUnder(Vec3 flow) {
        water(0, 64, 0, flow);
        water(1, 64, 0, flow);
    }

    private ServerSubLevel subLevel(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        ServerSubLevel subLevel = new ServerSubLevel(new BoundingBox3d(minX, minY, minZ, maxX, maxY, maxZ));
        // Registers the box in the container tied to this test's level.
        container.add(subLevel);
        return subLevel;
    }

    private void push(ServerSubLevel subLevel, double x, double y, double z) {
        system.getPhysicsHandle(subLevel).addLinearAndAngularVelocity(new Vector3d(x, y, z), new Vector3d());
    }

    private void tick(double timeStep) {
        // Posts on the global bus, where the construction in constructMod added the listener; the
        // time step is in seconds.
        NeoForge.EVENT_BUS.post(new ForgeSablePrePhysicsTickEvent(system, timeStep));
    }

    private void assertVelocity(double x, double y, double z, ServerSubLevel subLevel) {
        // Only linear velocity is checked; angular velocity is never read.
        Vector3d velocity = system.getPhysicsHandle(subLevel).getLinearVelocity(new Vector3d());
        assertEquals(x, velocity.x, EXACT);
        assertEquals(y, velocity.y, EXACT);
        assertEquals(z, velocity.z, EXACT);
    }
}
