// Stand-in for the physics mod's (Sable's) server sublevel container; the physics mod brings the real one.
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.server.level.ServerLevel;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final List<ServerSubLevel> subLevels = new ArrayList<>();

    /** Becomes the level's container. */
    public ServerSubLevelContainer(ServerLevel level) {
        super(level);
    }

    public void add(ServerSubLevel subLevel) {
        subLevels.add(subLevel);
    }

    public List<ServerSubLevel> getAllSubLevels() {
        return subLevels;
    }
}
