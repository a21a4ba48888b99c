// Stand-in for the physics mod's (Sable's) server sublevel; the physics mod brings the real one.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;

public class ServerSubLevel {
    private final BoundingBox3dc boundingBox;
    private boolean removed;

    public ServerSubLevel(BoundingBox3dc boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox3dc boundingBox() {
        return boundingBox;
    }

    public void remove() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
