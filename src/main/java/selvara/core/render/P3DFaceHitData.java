/*
 * Holds a face intersection's position, surface normal and distance, which starts at -1.
 */
package selvara.core.render;

import selvara.core.math.P3DVector;

public class P3DFaceHitData {
  public P3DVector crossPos;
  public P3DVector normal;
  public float distance; //始点からの距離

  public P3DFaceHitData() {
    crossPos = new P3DVector( ); //交差位置
    normal   = new P3DVector( ); //交差面法線ベクトル
    distance = -1.0f; //交差位置までの距離
  }

}
