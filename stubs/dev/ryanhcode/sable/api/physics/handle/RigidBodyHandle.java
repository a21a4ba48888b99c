// Stand-in for the physics mod's (Sable's) rigid body handle; the physics mod brings the real one.
package dev.ryanhcode.sable.api.physics.handle;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class RigidBodyHandle {
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();

    /** The stand-in has no physics world to take a body out of, so a handle stays valid. */
    public boolean isValid() {
        return true;
    }

    public Vector3d getLinearVelocity(Vector3d dest) {
        return dest.set(linearVelocity);
    }

    public void addLinearAndAngularVelocity(Vector3dc linear, Vector3dc angular) {
        linearVelocity.add(linear);
        angularVelocity.add(angular);
    }
}
