/*
 * Subclasses implement loadModel to build a P3DModel from a name.
 */
package selvara.core.render;

import java.awt.Component;

//モデルローダの抽象クラス
public abstract class P3DLoader {
  //継承先で定義
  public abstract P3DModel loadModel(Component c,
      String name);
  protected Component c;
  protected String dir;

}
