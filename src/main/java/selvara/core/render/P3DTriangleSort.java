package selvara.core.render;

import java.util.Comparator;

//3角形描画順の比較（z値の小さい順）
public class P3DTriangleSort
    implements Comparator<P3DTriangle> {
  public int compare(P3DTriangle hoge,
      P3DTriangle piyo) {
    return Float.compare(hoge.z, piyo.z);
  }

}
