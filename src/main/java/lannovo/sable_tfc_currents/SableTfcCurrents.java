/*
 * Pushes Sable sublevel rigid bodies along flowing water. At mod construction it looks up a Sable
 * pre-physics tick event class by name. If the class is present, it registers a listener; if not,
 * it only logs. On each event the nested bridge resolves Sable methods by reflection once and
 * caches them. It then averages fluid flow over a grid of points near the bottom of each
 * sublevel's bounding box and adds velocity along that flow, capped by a maximum speed in the flow
 * direction. The single bridge instance holds the method cache and the one-shot warning flag for
 * the whole run.
 */
package lannovo.sable_tfc_currents;

import com.mojang.logging.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3d;
import org.slf4j.Logger;

@Mod(SableTfcCurrents.MODID)
public final class SableTfcCurrents {
    public static final String MODID = "sable_tfc_currents";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * One shared bridge for every event, so its cached methods and its initialized and warned
     * flags last across ticks.
     */
    private static final SableCurrentBridge CURRENTS = new SableCurrentBridge();

    public SableTfcCurrents(IEventBus modEventBus, ModContainer modContainer) {
        LOGGER.info("Initializing Sable TFC Currents");

        registerSableCurrentEventHandler();
    }

    private static void registerSableCurrentEventHandler() {
        try {
            // Passing false to Class.forName loads the class without running its static
            // initializers, and asSubclass gives the Class the Event type that the typed
            // addListener overload needs.
            Class<? extends Event> eventClass = Class.forName(
                "dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent",
                false,
                SableTfcCurrents.class.getClassLoader()
            ).asSubclass(Event.class);
            // The event class is given explicitly because the handler's parameter is only the base
            // Event type.
            NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, eventClass, SableTfcCurrents::applySableCurrents);
            LOGGER.info("Sable physics event found; TFC current pushing enabled for sublevels");
        } catch (ClassNotFoundException ignored) {
            // Without Sable the listener is never registered, so the bridge is never used.
            LOGGER.warn("Sable physics event not found; TFC current pushing disabled");
        }
    }

    /**
     * Only passes Event objects; no Sable types are referenced here.
     */
    private static void applySableCurrents(Event event) {
        CURRENTS.apply(event);
    }

    /**
     * Returns false for NaN and for both infinities.
     */
    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Reflection-based bridge to Sable methods.
     */
    private static final class SableCurrentBridge {
        /**
         * 0.05 seconds is one tick at 20 ticks per second; the event's time step is divided by
         * this to scale the push, so a 0.025 step gives half the push.
         */
        private static final double PHYSICS_SECONDS_PER_TICK = 0.05D;
        /**
         * Speed added per full tick when the sampled current strength is 1 or more.
         */
        private static final double CURRENT_ACCELERATION_PER_TICK = 0.28D;
        /**
         * Limit on the body's speed measured along the flow direction; the push never raises that
         * component above it.
         */
        private static final double MAX_CURRENT_SPEED = 2.0D;
        private static final int MAX_HORIZONTAL_SAMPLES = 5;
        private static final int MAX_VERTICAL_SAMPLES = 3;
        /**
         * Used both as a threshold on the averaged current's length and on each sample's squared
         * length.
         */
        private static final double FLOW_EPSILON = 1.0E-6D;

        /**
         * Set before any lookup, so a failed lookup is not retried and available stays false.
         */
        private boolean initialized;
        private boolean available;
        private boolean warned;

        private Method eventGetPhysicsSystem;
        private Method eventGetTimeStep;
        private Method physicsGetLevel;
        private Method getContainer;
        private Method getAllSubLevels;
        private Method getPhysicsHandle;
        private Method subLevelIsRemoved;
        private Method subLevelBoundingBox;
        private Method handleIsValid;
        private Method getLinearVelocity;
        private Method addLinearAndAngularVelocity;
        private Method boxMinX;
        private Method boxMinY;
        private Method boxMinZ;
        private Method boxMaxX;
        private Method boxMaxY;
        private Method boxMaxZ;

        /**
         * Called when the event fires. Uses reflection to access Sable classes and methods.
         * All Sable classes are loaded through Class.forName(), not constant resolution.
         */
        void apply(Event event) {
            try {
                if (!initialize(event.getClass())) {
                    return;
                }

                Object physicsSystem = eventGetPhysicsSystem.invoke(event);
                if (physicsSystem == null) {
                    return;
                }

                ServerLevel level = (ServerLevel) physicsGetLevel.invoke(physicsSystem);
                // getContainer is called as a static method, hence the null receiver.
                Object container = getContainer.invoke(null, level);
                if (container == null) {
                    return;
                }

                // A null return would fail to unbox and be caught below as a RuntimeException.
                double timeStep = (Double) eventGetTimeStep.invoke(event);
                Object subLevelsObject = getAllSubLevels.invoke(container);
                if (!(subLevelsObject instanceof Iterable<?> subLevels)) {
                    return;
                }

                for (Object subLevel : subLevels) {
                    applyCurrentToSubLevel(level, physicsSystem, subLevel, timeStep);
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
                warnOnce("Unable to apply TFC water currents to Sable sublevels", exception);
            }
        }

        /**
         * Initialize reflection cache. Must be called before accessing any Sable classes via reflection.
         */
        private boolean initialize(Class<?> eventClass) throws ReflectiveOperationException {
            if (initialized) {
                return available;
            }

            // Setting this first means a lookup that throws leaves available false, so every later
            // event returns early at the initialize check.
            initialized = true;
            ClassLoader classLoader = SableTfcCurrents.class.getClassLoader();
            Class<?> physicsSystemClass = Class.forName("dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem", false, classLoader);
            Class<?> subLevelContainerClass = Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelContainer", false, classLoader);
            Class<?> serverSubLevelContainerClass = Class.forName("dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer", false, classLoader);
            Class<?> serverSubLevelClass = Class.forName("dev.ryanhcode.sable.sublevel.ServerSubLevel", false, classLoader);
            Class<?> rigidBodyHandleClass = Class.forName("dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle", false, classLoader);
            Class<?> boundingBoxClass = Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3dc", false, classLoader);
            Class<?> vector3dcClass = Class.forName("org.joml.Vector3dc", false, classLoader);

            eventGetPhysicsSystem = eventClass.getMethod("getPhysicsSystem");
            eventGetTimeStep = eventClass.getMethod("getTimeStep");
            physicsGetLevel = physicsSystemClass.getMethod("getLevel");
            getContainer = subLevelContainerClass.getMethod("getContainer", ServerLevel.class);
            getAllSubLevels = serverSubLevelContainerClass.getMethod("getAllSubLevels");
            getPhysicsHandle = physicsSystemClass.getMethod("getPhysicsHandle", serverSubLevelClass);
            subLevelIsRemoved = serverSubLevelClass.getMethod("isRemoved");
            subLevelBoundingBox = serverSubLevelClass.getMethod("boundingBox");
            handleIsValid = rigidBodyHandleClass.getMethod("isValid");
            // The code reads the vector's fields after the call, so it expects getLinearVelocity
            // to write into the vector it is given.
            getLinearVelocity = rigidBodyHandleClass.getMethod("getLinearVelocity", Vector3d.class);
            addLinearAndAngularVelocity = rigidBodyHandleClass.getMethod("addLinearAndAngularVelocity", vector3dcClass, vector3dcClass);
            boxMinX = boundingBoxClass.getMethod("minX");
            boxMinY = boundingBoxClass.getMethod("minY");
            boxMinZ = boundingBoxClass.getMethod("minZ");
            boxMaxX = boundingBoxClass.getMethod("maxX");
            boxMaxY = boundingBoxClass.getMethod("maxY");
            boxMaxZ = boundingBoxClass.getMethod("maxZ");
            available = true;
            return true;
        }

        private void applyCurrentToSubLevel(ServerLevel level, Object physicsSystem, Object subLevel, double timeStep)
            throws ReflectiveOperationException {
            if ((Boolean) subLevelIsRemoved.invoke(subLevel)) {
                return;
            }

            // Sampling happens before the handle lookup, so sublevels out of water skip the
            // physics handle entirely.
            Object boundingBox = subLevelBoundingBox.invoke(subLevel);
            Vec3 current = sampleCurrent(level, boundingBox);
            double strength = current.length();
            if (strength <= FLOW_EPSILON) {
                return;
            }

            Object handle = getPhysicsHandle.invoke(physicsSystem, subLevel);
            if (handle == null || !(Boolean) handleIsValid.invoke(handle)) {
                return;
            }

            // Unit vector along the averaged current.
            Vec3 direction = current.scale(1.0D / strength);
            Vector3d velocity = new Vector3d();
            getLinearVelocity.invoke(handle, velocity);
            if (!isFinite(velocity.x) || !isFinite(velocity.y) || !isFinite(velocity.z)) {
                return;
            }

            // Dot product gives the velocity component along the current; for example, moving at 1
            // against the flow gives -1.
            double currentSpeed = velocity.x * direction.x + velocity.y * direction.y + velocity.z * direction.z;
            // With a current speed of 1.9 this is 0.1; at -1 it is 3, so bodies moving against the
            // flow still get the full push.
            double remainingSpeed = MAX_CURRENT_SPEED - currentSpeed;
            if (remainingSpeed <= 0.0D) {
                return;
            }

            // A negative time step clamps to 0, which makes deltaSpeed 0 and returns below.
            double timeScale = Math.max(0.0D, timeStep / PHYSICS_SECONDS_PER_TICK);
            // Strength above 1 counts as 1. For example, a step of 0.05, strength 0.5 and
            // remaining speed 2 give min(0.28 * 1 * 0.5, 2) = 0.14; a remaining speed of 0.1 caps
            // it at 0.1.
            double deltaSpeed = Math.min(CURRENT_ACCELERATION_PER_TICK * timeScale * Math.min(strength, 1.0D), remainingSpeed);
            if (deltaSpeed <= 0.0D) {
                return;
            }

            Vector3d linearDelta = new Vector3d(direction.x * deltaSpeed, direction.y * deltaSpeed, direction.z * deltaSpeed);
            // Only linear velocity changes; the angular part is a zero vector.
            addLinearAndAngularVelocity.invoke(handle, linearDelta, new Vector3d());
        }

        private Vec3 sampleCurrent(ServerLevel level, Object boundingBox) throws ReflectiveOperationException {
            double minX = (Double) boxMinX.invoke(boundingBox);
            double minY = (Double) boxMinY.invoke(boundingBox);
            double minZ = (Double) boxMinZ.invoke(boundingBox);
            double maxX = (Double) boxMaxX.invoke(boundingBox);
            double maxY = (Double) boxMaxY.invoke(boundingBox);
            double maxZ = (Double) boxMaxZ.invoke(boundingBox);
            // A non-finite or flat box yields zero current, which applyCurrentToSubLevel treats as
            // no push.
            if (!isUsableBox(minX, minY, minZ, maxX, maxY, maxZ)) {
                return Vec3.ZERO;
            }

            // A width of 3.5 gives ceil(3.5) + 1 = 5 samples, and a width of 0.5 gives 2.
            int xSamples = sampleCount(maxX - minX, MAX_HORIZONTAL_SAMPLES);
            // Vertical sampling covers only the lowest two blocks of the box; a 10-high box spans
            // 2 and gets 3 samples at minY, minY + 1 and minY + 2.
            int ySamples = sampleCount(Math.min(maxY, minY + 2.0D) - minY, MAX_VERTICAL_SAMPLES);
            int zSamples = sampleCount(maxZ - minZ, MAX_HORIZONTAL_SAMPLES);

            Vec3 total = Vec3.ZERO;
            int samplePositions = 0;
            for (int xi = 0; xi < xSamples; xi++) {
                double x = sampleCoordinate(minX, maxX, xSamples, xi);
                for (int yi = 0; yi < ySamples; yi++) {
                    double y = sampleCoordinate(minY, Math.min(maxY, minY + 2.0D), ySamples, yi);
                    for (int zi = 0; zi < zSamples; zi++) {
                        double z = sampleCoordinate(minZ, maxZ, zSamples, zi);
                        // Dry positions are counted too, so the average is diluted by them. For
                        // example, 9 of 45 positions flowing at (1, 0, 0) average to 0.2.
                        samplePositions++;
                        BlockPos pos = BlockPos.containing(x, y, z);
                        FluidState fluid = level.getFluidState(pos);
                        if (!fluid.isEmpty()) {
                            Vec3 flow = fluid.getFlow(level, pos);
                            // Negligible flow vectors are left out of the sum but still count in
                            // the divisor.
                            if (flow.lengthSqr() > FLOW_EPSILON) {
                                total = total.add(flow);
                            }
                        }
                    }
                }
            }

            // For a usable box each count is at least 1, so at least one position is always
            // sampled here.
            return samplePositions == 0 ? Vec3.ZERO : total.scale(1.0D / samplePositions);
        }

        private static boolean isUsableBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            return isFinite(minX) && isFinite(minY) && isFinite(minZ)
                && isFinite(maxX) && isFinite(maxY) && isFinite(maxZ)
                && maxX > minX && maxY > minY && maxZ > minZ;
        }

        private static int sampleCount(double span, int maximum) {
            // Roughly one sample per block plus one, and never fewer than 1 even for a zero or
            // negative span.
            return Math.max(1, Math.min(maximum, (int) Math.ceil(span) + 1));
        }

        /**
         * Spreads samples evenly including both ends; min 0, max 4, 5 samples, index 2 gives 2,
         * while a single sample sits at the centre.
         */
        private static double sampleCoordinate(double min, double max, int samples, int index) {
            if (samples <= 1) {
                return (min + max) * 0.5D;
            }
            return min + (max - min) * index / (samples - 1);
        }

        private void warnOnce(String message, Throwable throwable) {
            if (warned) {
                return;
            }
            warned = true;
            // Unwraps InvocationTargetException so the logged cause is the exception thrown inside
            // the invoked Sable method.
            Throwable cause = throwable instanceof InvocationTargetException invocation && invocation.getCause() != null
                ? invocation.getCause() : throwable;
            LOGGER.warn(message, cause);
        }
    }
}
