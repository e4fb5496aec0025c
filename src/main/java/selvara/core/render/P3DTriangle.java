/*
 * Snapshot of one triangle for drawing: it holds clones of three vertices, sums their screen z for
 * depth ordering, and converts the colour, including offset s, into 0–255 ints. Texture fields are
 * set only when texture is true.
 */
package selvara.core.render;

public class P3DTriangle {
  P3DVertex[] v; //ポリゴンの頂点情報
  int r, g, b, s; //ポリゴンの色
  float z; //頂点のZの合計（描画順の比較用）
  int[] texel; //テクセルデータ
  int mwid; //テクスチャ情報
  int mhei; //テクスチャ情報
  int shift; //テクスチャ情報
  boolean tex; //テクスチャのあり/なし
  boolean gouraud; //ポリゴンの中を色補間させるかどうか

  public P3DTriangle(P3DVertex[] vertexes,
      P3DColor col, boolean texture,
      int[] texel, int mwid, int mhei, int shift,
      boolean gouraud) {
    // Only the first three entries of vertexes are used.
    this.v = new P3DVertex[] { vertexes[0].clone(),
        vertexes[1].clone(), vertexes[2].clone() };
    this.z = v[0].sz + v[1].sz + v[2].sz;

    //色情報
    this.r = (int) (col.r * 255.0f + 0.5f);
    this.g = (int) (col.g * 255.0f + 0.5f);
    this.b = (int) (col.b * 255.0f + 0.5f);
    this.s = (int) (col.s * 255.0f + 0.5f);
    this.r = r > 255 ? 255 : r < 0 ? 0 : r;
    this.g = g > 255 ? 255 : g < 0 ? 0 : g;
    this.b = b > 255 ? 255 : b < 0 ? 0 : b;
    this.s = s > 255 ? 255 : s < 0 ? 0 : s;

    tex = texture;
    if (tex) { //テクスチャあり
      this.texel = texel;
      this.mwid = mwid;
      this.mhei = mhei;
      this.shift = shift;
    }
    this.gouraud = gouraud;
  }
}
