// Stand-in for the physics mod's (Sable's) read-only bounding box; the physics mod brings the real one.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3dc {
    double minX();

    double minY();

    double minZ();

    double maxX();

    double maxY();

    double maxZ();
}
