/*
 * State shared by lights: position, direction, colour defaulting to white, and a type tag starting
 * as null-light.
 */
package selvara.core.render;

import selvara.core.math.P3DVector;

public abstract class P3DLight {
  P3DVector pos; //位置
  P3DVector dir;

  P3DColor col;

  P3DLightType type;

  public P3DLight() {
    pos = new P3DVector();
    dir = new P3DVector();

    col = new P3DColor(1, 1, 1);
    type = P3DLightType.P3D_NULL_LIGHT;
  }

}
