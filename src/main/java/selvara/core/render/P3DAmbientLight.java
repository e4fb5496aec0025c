/*
 * Ambient light whose colour defaults to quarter-intensity gray, tagged with the ambient type.
 */
package selvara.core.render;

public class P3DAmbientLight extends P3DLight {
  public P3DAmbientLight() {
    this(new P3DColor(0.25f, 0.25f, 0.25f));
  }

  public P3DAmbientLight(P3DColor color) {
    col = color;
    type = P3DLightType.P3D_AMBIENT_LIGHT;
  }

}
