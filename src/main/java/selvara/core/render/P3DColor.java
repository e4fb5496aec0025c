/*
 * Holds an RGB colour as floats on a 0–1 scale, plus a package-private offset s that is added to
 * every channel when the colour is packed into an opaque ARGB int by getColorCode.
 */
package selvara.core.render;

//RGBで色を表現するクラス
public class P3DColor {
  public static final P3DColor WHITE =
      new P3DColor(1.0f, 1.0f, 1.0f);
  public static final P3DColor BLACK =
      new P3DColor(0.0f, 0.0f, 0.0f);
  public static final P3DColor RED =
      new P3DColor(1.0f, 0.0f, 0.0f);
  public static final P3DColor GREEN =
      new P3DColor(0.0f, 1.0f, 0.0f);
  public static final P3DColor BLUE =
      new P3DColor(0.0f, 0.0f, 1.0f);
  public static final P3DColor CYAN =
      new P3DColor(0.0f, 1.0f, 1.0f);
  public static final P3DColor MAGENTA =
      new P3DColor(1.0f, 0.0f, 1.0f);
  public static final P3DColor YELLOW =
      new P3DColor(1.0f, 1.0f, 0.0f);
  public static final P3DColor GRAY =
      new P3DColor(0.5f, 0.5f, 0.5f);
  public static final P3DColor ORANGE =
      new P3DColor(1.0f, 0.5f, 0.0f);
  public static final P3DColor PINK =
      new P3DColor(1.0f, 0.7f, 0.7f);

  public float r;
  public float g;
  public float b;
  float s; //各成分に加算される値

  public P3DColor() {
    set(1, 1, 1);
  }

  public P3DColor(float r, float g, float b) {
    set(r, g, b);
  }

  /**
   * Used by clone to carry s across; the public constructors leave s at 0.
   */
  private P3DColor(float r, float g, float b,
      float s) {
    set(r, g, b); //色成分初期化
    this.s = s;
  }

  //色成分のセッター
  public void set(float r, float g, float b) {
    this.r = r;
    this.g = g;
    this.b = b;
  }

  public int getColorCode() {
    // Each channel is scaled to 0–255, the offset is added, and +0.5 rounds on the cast; e.g.
    // r=0.5, s=0 gives (int)128.0 = 128.
    int ir = (int) (r * 255.0f + s * 255.0f + 0.5f);
    int ig = (int) (g * 255.0f + s * 255.0f + 0.5f);
    int ib = (int) (b * 255.0f + s * 255.0f + 0.5f);
    //範囲外なら負は0、255超は255に丸める
    if ((ir & 0xFFFFFF00) != 0) {
      // For any value outside 0–255, ir>>28&8 is 8 when ir is negative (its top bits are set), so
      // 255>>8 gives 0, and 0 when ir is above 255, so the result is 255.
      ir = 255 >> (ir >> 28 & 8);
    }
    if ((ig & 0xFFFFFF00) != 0) {
      ig = 255 >> (ig >> 28 & 8);
    }
    if ((ib & 0xFFFFFF00) != 0) {
      ib = 255 >> (ib >> 28 & 8);
    }
    //上位8ビットは不透明のアルファ値
    return 0xFF000000 | ir << 16 | ig << 8 | ib;
  }

  public P3DColor clone() {
    // The clone keeps s.
    return new P3DColor(r, g, b, s);
  }

}
