// Stand-in for the game's (Minecraft's) ServerLevel; the game brings the real class.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FluidState;

public class ServerLevel {
    private final Map<BlockPos, FluidState> fluids = new HashMap<>();

    public void setFluidState(BlockPos pos, FluidState state) {
        fluids.put(pos, state);
    }

    public FluidState getFluidState(BlockPos pos) {
        return fluids.getOrDefault(pos, FluidState.EMPTY);
    }
}
