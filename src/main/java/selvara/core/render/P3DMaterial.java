/*
 * Surface parameters: ambient, diffuse, emissive and specular factors, a specular power, a base
 * colour and a texture. The shorter constructors use white, 0.8/0.8/0/0 and power 5; every
 * material gets its own new texture, which starts disabled.
 */
package selvara.core.render;

public class P3DMaterial {
  public float ambient;
  public float diffuse;
  public float emissive;
  public float specular;

  public float power;

  public P3DColor color;
  public P3DTexture texture;

  public P3DMaterial() {
    this(new P3DColor(1.0f, 1.0f, 1.0f),
        0.8f, 0.8f, 0.0f, 0.0f, 5.0f);
  }

  public P3DMaterial(P3DColor col) {
    this(col, 0.8f, 0.8f, 0.0f, 0.0f, 5.0f);
  }

  public P3DMaterial(P3DColor col, float amb,
      float dif, float emi, float spec,
      float pow) {
    this.color = col;
    this.ambient = amb;
    this.diffuse = dif;
    this.emissive = emi;
    this.specular = spec;
    this.power = pow;
    this.texture = new P3DTexture();
  }


}
