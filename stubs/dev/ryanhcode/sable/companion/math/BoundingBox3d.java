// Stand-in for the physics mod's (Sable's) bounding box; the physics mod brings the real one.
package dev.ryanhcode.sable.companion.math;

public record BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ)
    implements BoundingBox3dc {
}
