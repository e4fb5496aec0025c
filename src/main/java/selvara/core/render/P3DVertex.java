/*
 * Holds one vertex across drawing stages: model, world, view and projected positions, screen
 * coordinates, normal, UVs, a tu/tv pair, inverse w and a colour.
 */
package selvara.core.render;

import selvara.core.math.P3DVector;

//頂点情報を保有する
public class P3DVertex {
  public P3DVector position; //頂点位置（モデル座標）
  P3DVector wpos; //ワールド座標系
  P3DVector vpos; //視野座標系
  P3DVector ppos; //投影座標系

  float sx, sy, sz; //スクリーン座標系
  P3DVector nor; //法線ベクトル
  public float u, v; //UV座標

  float tu, tv;

  float invW; //wの逆数
  P3DColor c;

  public P3DVertex() {
    this(new P3DVector(), 0, 0);
  }

  public P3DVertex(P3DVector pos) {
    this(pos, 0, 0);
  }

  public P3DVertex(P3DVector pos, float u,
      float v) {
    this.position = pos.clone();

    this.wpos = new P3DVector();
    this.vpos = new P3DVector();
    this.ppos = new P3DVector();

    this.nor = new P3DVector();

    // The vertex colour starts white.
    this.c = new P3DColor();

    this.u = u;
    this.v = v;
  }

  /**
   * Starts from a default vertex, then replaces every field, cloning each vector and the colour;
   * the colour clone keeps its s offset.
   */
  protected P3DVertex clone() {
    P3DVertex ret = new P3DVertex();
    ret.position = position.clone();
    ret.wpos = wpos.clone();
    ret.vpos = vpos.clone();
    ret.ppos = ppos.clone();
    ret.sx = sx;
    ret.sy = sy;
    ret.sz = sz;
    ret.nor = nor.clone();
    ret.u = u;
    ret.v = v;
    ret.tu = tu;
    ret.tv = tv;
    ret.c = c.clone();
    ret.invW = invW;
    return ret;
  }

}
