package selvara.core.render;

public enum P3DLightType {
  P3D_AMBIENT_LIGHT, //環境光
  P3D_DIRECTIONAL_LIGHT, //平行光
  P3D_POINT_LIGHT, //点光源
  P3D_NULL_LIGHT; //未定
}
