/*
 * Orders triangles by ascending summed z via Float.compare, which also orders NaN.
 */
package selvara.core.render;

import java.util.Comparator;

//3角形描画順の比較（z値の小さい順）
public class P3DTriangleSort
    implements Comparator<P3DTriangle> {
  public int compare(P3DTriangle t1,
      P3DTriangle t2) {
    return Float.compare(t1.z, t2.z);
  }

}
