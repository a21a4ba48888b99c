// Stand-in for the physics mod's (Sable's) sublevel container; the physics mod brings the real one.
package dev.ryanhcode.sable.api.sublevel;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public abstract class SubLevelContainer {
    private static final Map<ServerLevel, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

    protected SubLevelContainer(ServerLevel level) {
        CONTAINERS.put(level, this);
    }

    /** The level's container, or null where it has none. */
    public static SubLevelContainer getContainer(ServerLevel level) {
        return CONTAINERS.get(level);
    }
}
