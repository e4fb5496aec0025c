package selvara.core.render;

import selvara.core.math.P3DVector;

public class P3DDirectionalLight extends P3DLight {

    /**
     * 方向光源の生成を行う。
     * 方向は(-1, -1, 5)で光の色は白。
     */
    public P3DDirectionalLight(){
        this(new P3DVector(-1.0f,-1.0f,5.0f),new P3DColor(1.0f,1.0f,1.0f));
    }

    /**
     * 方向光源の生成を行う。
     * 光の色は白。
     * @param direction 光の放射方向
     */
    public P3DDirectionalLight(P3DVector direction){
        this(direction,new P3DColor(1.0f, 1.0f, 1.0f));
    }

    /**
     * 方向光源の生成を行う。
     * 方向は(-1, -1, 5)
     * @param color 光の色
     */
    public P3DDirectionalLight(P3DColor color){
        this(new P3DVector(-1.0f,-1.0f,5.0f),color);
    }

    /**
     * 放射方向を引数にとって初期化。
     * @param direction 光の放射方向
     * @param color 光の色
     */
    public P3DDirectionalLight(P3DVector direction, P3DColor color){
        this.dir = direction;

        this.dir.normalize();   //正規化

        this.col = color;
        this.type = P3DLightType.P3D_DIRECTIONAL_LIGHT;
    }
}
