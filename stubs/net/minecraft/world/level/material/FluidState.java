// Stand-in for the game's (Minecraft's) FluidState; the game brings the real class.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class FluidState {
    /** The state of a dry block. */
    public static final FluidState EMPTY = new FluidState(null);

    private final Vec3 flow;

    /** Water flowing by the given vector; a zero flow is still water. */
    public FluidState(Vec3 flow) {
        this.flow = flow;
    }

    public boolean isEmpty() {
        return flow == null;
    }

    /**
     * Fixed flow; Minecraft computes it from neighbours.
     */
    public Vec3 getFlow(ServerLevel level, BlockPos pos) {
        return flow;
    }
}
