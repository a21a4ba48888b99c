// Stand-in for the physics mod's (Sable's) physics system; the physics mod brings the real one.
package dev.ryanhcode.sable.sublevel.system;

import java.util.HashMap;
import java.util.Map;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.server.level.ServerLevel;

public class SubLevelPhysicsSystem {
    private final ServerLevel level;
    private final Map<ServerSubLevel, RigidBodyHandle> handles = new HashMap<>();

    public SubLevelPhysicsSystem(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** Each sublevel has one rigid body, made on first use. */
    public RigidBodyHandle getPhysicsHandle(ServerSubLevel subLevel) {
        return handles.computeIfAbsent(subLevel, ignored -> new RigidBodyHandle());
    }
}
