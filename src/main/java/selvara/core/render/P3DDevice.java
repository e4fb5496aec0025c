/*
 * Software 3D rasterizer that draws into an int pixel array exposed as an AWT Image. A frame runs
 * beginScene, then transform, light, material and polygon calls, then endScene. Each polygon is
 * transformed to world and view space, clipped at near and far, projected, back-face culled,
 * clipped at the left and top screen edges, lit, and queued as a P3DTriangle. endScene sorts the
 * queue with P3DTriangleSort and scan-converts each triangle with one of four span fillers (flat
 * or Gouraud, with or without texture), using an optional Z-buffer; the fillers read the current
 * triangle from shared fields that endScene loads. getModelHitData is a separate ray test against
 * a model's faces.
 */
package selvara.core.render;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import selvara.core.math.P3DMatrix;
import selvara.core.math.P3DVector;
import selvara.core.render.exception.P3DLightAddException;
import selvara.core.render.exception.P3DNullLightException;
import selvara.core.render.exception.P3DPushPopException;

/**
 * 3D描画装置クラス
 * 3D描画の皆様のお手伝いや
 */
public class P3DDevice {
    /**
     * Produces the Image from fbuf; it is animated with full-buffer updates, so each newPixels
     * call in endScene resends the whole frame buffer.
     */
    private MemoryImageSource mis;
    private DirectColorModel dcm;
    private Image img; //スクリーンとして与えられた画像
    /**
     * Depth per pixel, indexed like fbuf as y * width + x. Smaller values are nearer, since a
     * pixel is written when the stored depth is greater than or equal to the new one.
     */
    private float[] zbuf; //zbuffer
    /**
     * Pixels as 0xAARRGGBB ints in row-major order; the 24-bit color model reads only the RGB
     * bytes.
     */
    private int[] fbuf; //framebuffer

    private int width; //スクリーンの幅
    private int height; //スクリーンの高さ
    /**
     * height / width, e.g. 480 / 640 = 0.75; it scales the x term of the perspective matrix.
     */
    private float aspect; //画面のアスペクト比

    //変換用行列
    private P3DMatrix wM;
    /**
     * The view and projection matrices are rebuilt at each beginScene from the camera and
     * projection fields, so changes to those fields take effect from the next frame; the world
     * matrix is reset to identity there as well.
     */
    private P3DMatrix vM;
    private P3DMatrix pM;

    /**
     * True only between beginScene and endScene; the transform and polygon calls return without
     * effect when it is false.
     */
    private boolean render; //レンダリング中ですか
    private boolean frustum; //透視投影ですか
    private boolean enableZbuffer; //ゼットバッファ有効化
    private boolean enablePerspectiveCorrection; //テクスチャ透視補正の有効化
    private boolean enableGouraudShading; //グーローシェーディングの有効化
    private boolean enableEnvmap; //環境マッピングの有効化
    private float fov; //視野角度(ラディアン)
    /**
     * Near and far bound the view-space z range kept by clipNearFar: points with z below near or
     * above far are cut away.
     */
    private float far; //Far Clipping Plane
    private float near; //Near Clipping Plane
    /**
     * Full-screen copy of the clear color, copied into fbuf with System.arraycopy at each
     * beginScene instead of being filled pixel by pixel.
     */
    private int[] clearCol; //クリアに使う色

    private P3DVector cpos; //カメラ位置
    private P3DVector ctar; //カメラ注視点
    private P3DVector cup; //カメラ上方向

    /**
     * Queue of screen-space triangles built during the frame; it is cleared in beginScene and
     * drained in endScene.
     */
    private Vector<P3DTriangle> trs; //深度ソートする三角形を蓄えるベクター
    private P3DMaterial material; //3Dオブジェクトに適用するマテリアル
    //プッシュポップ用の行列
    private P3DMatrix[] wMpp;
    private P3DTexture envTex; //環境マッピングに使うテクスチャ
    /**
     * Number of matrices saved in wMpp, from 0 to 50; it is also the index of the next free slot.
     */
    private int mc = 0; //マトリックス退避数カウント
    /**
     * The lights for the current frame occupy indices 0 to lc - 1. beginScene resets lc to 0, so
     * lights must be added again every frame, after beginScene.
     */
    private P3DLight[] lights; //ライトは２０個まで
    private int lc = 0;

    /**
     * コンストラクタで画面の幅と高さを設定します
     *
     * @param width  画面の幅
     * @param height 画面の高さ
     */
    public P3DDevice(int width, int height) {
        // All buffers and defaults come from resetDevice, which can also be called later to change
        // the screen size.
        resetDevice(width, height);
    }

    /**
     * 初期化用
     *
     * @param width  画面の幅
     * @param height 画面の高さ
     */
    public void resetDevice(int width, int height) {
        this.width = width;
        this.height = height;
        // Integer-to-float division, e.g. 480 / 640 gives 0.75 rather than 0.
        this.aspect = (float) height / width;
        this.fbuf = new int[width * height];
        this.zbuf = new float[width * height];
        //DirectなColorModelを使う
        this.dcm = new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF);
        // The scan stride is width, which matches the y * width + x indexing used by the fillers.
        // Because the 24-bit model has no alpha mask, the 0xFF000000 written into each pixel does
        // not affect the image.
        this.mis = new MemoryImageSource(width, height, dcm, fbuf, 0, width);
        // Animated mode keeps the source open for repeated newPixels calls, and full-buffer
        // updates tell consumers that every call replaces the whole frame.
        this.mis.setFullBufferUpdates(true);
        this.mis.setAnimated(true);
        //画像として取得
        this.img = Toolkit.getDefaultToolkit().createImage(mis);
        //ビューポートクリア
        this.clearCol = new int[width * height];
        // Opaque black by default. Because resetDevice refills this array, a background chosen
        // with setBackground has to be set again after a reset.
        for (int i = 0; i < width * height; i++) {
            clearCol[i] = 0xFF000000;
        }
        // Perspective projection is the default; createProjectionMatrix builds the orthographic
        // form only when this flag is false.
        this.frustum = true; //透視投影
        // 45 degrees, held in radians for Math.tan in createProjectionMatrix.
        this.fov = (float) Math.toRadians(45.0);
        // The default camera sits at z = -500, looks at the origin and has +y as up;
        // createViewMatrix shows the axes this produces.
        this.cpos = new P3DVector(0, 0, -500); //ここから撮影
        this.ctar = new P3DVector();
        this.cup = new P3DVector(0, 1, 0);
        this.wM = new P3DMatrix();
        this.vM = new P3DMatrix();
        this.pM = new P3DMatrix();
        // With near 20 and far 20000, the perspective matrix term ffn is 20000 / 19980, about
        // 1.001.
        this.near = 20;
        this.far = 20000;
        this.trs = new Vector<P3DTriangle>();
        this.envTex = new P3DTexture();
        this.material = new P3DMaterial();
        this.enableZbuffer = true;
        this.enablePerspectiveCorrection = false;
        this.enableGouraudShading = false;
        this.enableEnvmap = false;
        // Fixed capacities of 50 saved matrices and 20 lights. Once full, pushMatrix and addLight
        // print a stack trace and refuse further entries.
        this.wMpp = new P3DMatrix[50];
        this.mc = 0;
        this.lights = new P3DLight[20];
        this.lc = 0;
        //ガベージコレクタに走っていただく
        System.gc();

    }

    /**
     * ゼットバッファを使うかを設定
     *
     * @param enable 有効無効
     */
    public void setEnableZBuffer(boolean enable) {
        this.enableZbuffer = enable;
    }

    /**
     * 背景色(クリア色)設定
     * @param c 色
     */
    public void setBackground(P3DColor c) {
        // Each channel is scaled to 0..255 with rounding and then clamped. For example, r = 0.5
        // gives (int) 128.0 = 128, and r = 1.2 gives 306, which is clamped to 255.
        int r = (int)(c.r * 255.0f + 0.5f);
        int g = (int)(c.g * 255.0f + 0.5f);
        int b = (int)(c.b * 255.0f + 0.5f);
        r = r > 255 ? 255 : r < 0 ? 0 : r;
        g = g > 255 ? 255 : g < 0 ? 0 : g;
        b = b > 255 ? 255 : b < 0 ? 0 : b;
        // Refills the whole clearCol array, so the next beginScene copies the new color.
        Arrays.fill(clearCol, 0xFF000000 | (r << 16) | (g << 8) | b);
    }


    /**
     * テクスチャの透視補正を行うかを設定(重いよ)
     *
     * @param enable 有効無効
     */
    public void setEnablePerspectiveCorrection(boolean enable) {
        // This flag is read when polygons are queued, where tu and tv are premultiplied by 1/w,
        // and again when endScene fills spans, where they are divided by w. It therefore needs to
        // keep the same value from the first polygon of a frame through endScene.
        this.enablePerspectiveCorrection = enable;
    }

    /**
     * グーローシェーディングするかしないかを変更
     * trueで以後３角形ポリゴン追加分をグーローでレンダ
     *
     * @param enable 有効無効
     */
    public void setEnableGouraudShading(boolean enable) {
        // Each triangle records this flag when it is queued in addTriangle step 2. endScene
        // replaces the field per triangle while drawing and restores the caller's value
        // afterwards.
        this.enableGouraudShading = enable;
    }

    /**
     * 環境マッピングを行うか行わないかの設定
     *
     * @param enable 有効無効
     */
    public void setEnableEnvmap(boolean enable) {
        // When this is true and envTex is loaded and enabled, transformWV replaces each vertex's
        // u,v with coordinates derived from its view-space normal, and queued triangles sample
        // envTex instead of the material texture.
        this.enableEnvmap = enable;
    }

    /**
     * 環境マッピング用テクスチャを設定
     *
     * @param tex テクスチャ
     */
    public void setEnvmapTexture(P3DTexture tex) {
        this.envTex = tex;
    }

    /**
     * レンダリングを始める
     * 幅＊高さの配列をクリアカラーで埋める
     * Ｚバッファも埋める
     */
    public void beginScene() {
        // Opens a frame; the render flag enables the transform and polygon calls.
        this.render = true;
        int size = width * height;
        // Copies the prepared clear color instead of computing it per pixel.
        System.arraycopy(clearCol, 0, fbuf, 0, size);
        // Every depth starts at Integer.MAX_VALUE as a float, which is above the 0..1 depths
        // produced between near and far, so the first fragment on each pixel passes the >= test.
        for (int i = 0; i < size; i++) {
            zbuf[i] = (float) Integer.MAX_VALUE;
        }
        //ベクタはクリアしておくでしょう
        trs.clear();
        // The queue, the matrix stack depth and the light count are per frame: pushes and lights
        // from the previous frame do not carry over.
        this.mc = 0; //カウンタクリア
        this.lc = 0; //ライトカウンタクリア
        // The world matrix starts each frame as identity, so transforms from the last frame do not
        // carry over.
        wM.setIdentity(); //行列は初期化
        //なくなるのもあれなので 行列は作っておく
        createViewMatrix(vM);
        // The view and projection matrices are built from the camera, fov, aspect, near and far as
        // they are at this moment. A setSceneCamera call made after beginScene takes effect only
        // from the next frame.
        createProjectionMatrix(pM, frustum);
    }

    /**
     * レンダリングを終わらせる
     * Zソートしてからドッカーン(描画)
     */
    public void endScene() {
        // Closes the frame; polygon and transform calls are ignored from here until the next
        // beginScene.
        this.render = false;
        // Triangles are drawn in the order given by the P3DTriangleSort comparator. With the
        // Z-buffer off, the last triangle drawn wins each pixel, so this order decides what is
        // visible.
        Collections.sort(trs, new P3DTriangleSort());
        // The per-triangle loop overwrites enableGouraudShading, so the caller's setting is saved
        // here and restored after the loop.
        boolean gouraud = this.enableGouraudShading;
        Iterator<P3DTriangle> i = trs.iterator();
        while (i.hasNext()) {
            //元三角形拾って
            P3DTriangle t = i.next();
            //レンダに渡す
            this.ver = t.v;
            // The rasterizers take their input from these shared fields rather than from
            // parameters, so each triangle's vertices, color and texture must be loaded before
            // renderTriangle is called.
            this.tr = t.r;
            this.tg = t.g;
            this.tb = t.b;
            this.ts = t.s;
            // The flat color is each channel plus the specular term, capped at 255; e.g. tr = 200
            // and ts = 80 give red 255.
            this.fillColor = 0xFF000000 | (Math.min(255, tr + ts) << 16) | (Math.min(255, tg + ts) << 8) | Math.min(255, tb + ts);
            this.enableTexture = t.tex;
            this.enableGouraudShading = t.gouraud;
            // Texture fields are loaded only for textured triangles. An untextured triangle leaves
            // the previous values in place, and the untextured fillers do not read them.
            if (enableTexture) {
                this.texel = t.texel;
                this.mwid = t.mwid;
                this.mhei = t.mhei;
                this.shift = t.shift;
            }
            //レンダリング
            renderTriangle();
        }
        this.enableGouraudShading = gouraud;
        // Pushes the finished fbuf to the Image returned by getSceneImage.
        mis.newPixels();
    }

    /**
     * モデルのヒット演算をする
     *
     * @param raypos  レイの発車元
     * @param raydir  レイの向き
     * @param m       モデル
     * @param worldM  モデルのワールド変換行列
     * @return ヒットの場合それを格納したオブジェクトを、ミスの場合nullを返す
     */
    public P3DFaceHitData getModelHitData(P3DVector raypos, P3DVector raydir, P3DModel m, P3DMatrix worldM) {
        //レイを正規化
        raydir.normalize();
        //ゼロベクトルはかんべんしてほしい
        if (raydir.length() == 0) {
            // Returned when the direction still has zero length after normalize. The caller's
            // raydir has been normalized in place.
            return null;
        }
        //法線と位置
        P3DFaceHitData ret = new P3DFaceHitData();
        // Integer.MAX_VALUE as a float marks that there is no hit yet. Any real hit is nearer than
        // this, and if the value is unchanged at the end, no face was hit.
        ret.distance = (float) Integer.MAX_VALUE; //距離MAX
        // Faces index into m.vertexes, and only faces with 3 or 4 indices are tested. Positions go
        // through worldM once for every face that uses them.
        int len = m.faces.length;
        for (int i = 0; i < len; i++) {
            if (m.faces[i].length == 3) {
                //点
                P3DVector v1 = worldM.mul(m.vertexes[m.faces[i][0]].position);
                //2点目
                P3DVector v2 = worldM.mul(m.vertexes[m.faces[i][1]].position);
                //3点目
                P3DVector v3 = worldM.mul(m.vertexes[m.faces[i][2]].position);
                // The face normal is (v3 - v1) x (v2 - v1), the same winding as calcNormal. It
                // stays unnormalized for the plane and inside tests, because their signs and t do
                // not depend on its length.
                P3DVector n = v3.sub(v1).cross(v2.sub(v1));
                //レイとポリゴンの交点
                P3DVector v = calcRayPolygonCrossPoint(raypos, raydir, v1, n);
                //交差点があった
                if (v != null) {
                    //三角形に存在しかつ裏面でないか？
                    if (n.dot(raydir) < 0 && calcPointInPolygon(v, v1, v2, v3, n)) {
                        //近いか
                        n.normalize();
                        // Distance is measured from the ray origin. Only a front face (n · raydir
                        // < 0) whose crossing point passes the edge tests can replace the nearest
                        // hit so far.
                        float distance = v.sub(raypos).length();
                        if (distance < ret.distance) {
                            ret.distance = distance;
                            ret.normal = n;
                            ret.crossPos = v;
                        }
                    }
                }
            } else if (m.faces[i].length == 4) {
                //点
                P3DVector v1 = worldM.mul(m.vertexes[m.faces[i][0]].position);
                //2点目
                P3DVector v2 = worldM.mul(m.vertexes[m.faces[i][1]].position);
                //3点目
                P3DVector v3 = worldM.mul(m.vertexes[m.faces[i][2]].position);
                //4点目
                P3DVector v4 = worldM.mul(m.vertexes[m.faces[i][3]].position);
                //法線
                P3DVector n = v3.sub(v1).cross(v2.sub(v1));
                //レイとポリゴンの交点
                P3DVector v = calcRayPolygonCrossPoint(raypos, raydir, v1, n);
                //交差点があった
                if (v != null) {
                    //三角形に存在するかしかも裏面でないか？
                    if (n.dot(raydir) < 0 && calcPointInPolygon(v, v1, v2, v3, n)) {
                        //近いか
                        n.normalize();
                        // Quads are tested as two triangles, first (v1, v2, v3) and then (v1, v3,
                        // v4), which is the same split renderPolygon uses; each half gets its own
                        // normal.
                        float distance = v.sub(raypos).length();
                        if (distance < ret.distance) {
                            ret.distance = distance;
                            ret.normal = n;
                            ret.crossPos = v;
                        }
                    }
                }
                //法線
                n = v4.sub(v1).cross(v3.sub(v1));
                //レイとポリゴンの交点
                v = calcRayPolygonCrossPoint(raypos, raydir, v1, n);
                //交差点があった
                if (v != null) {
                    //三角形に存在するかしかも裏面でないか？
                    if (n.dot(raydir) < 0 && calcPointInPolygon(v, v1, v3, v4, n)) {
                        //近いか
                        n.normalize();
                        // Nearest-hit update for the second half (v1, v3, v4), whose normal is (v4
                        // - v1) x (v3 - v1).
                        float distance = v.sub(raypos).length();
                        if (distance < ret.distance) {
                            ret.distance = distance;
                            ret.normal = n;
                            ret.crossPos = v;
                        }
                    }
                }
            }
        }
        //ret.dist が最大値のままなら何の交点もない
        if (ret.distance == (float) Integer.MAX_VALUE) {
            return null;
        } else {
            return ret;
        }
    }

    /**
     * 点が三角形の内側にあるかを判定する
     *
     * @param p  交点
     * @param v1 点1
     * @param v2 点2
     * @param v3 点3
     * @param pn 法線
     * @return 三角形に存在するか
     */
    private boolean calcPointInPolygon(P3DVector p, P3DVector v1, P3DVector v2, P3DVector v3, P3DVector pn) {
        //１点目からの法線
        P3DVector n = v2.sub(p).cross(v1.sub(p));
        //裏なら外
        if (n.dot(pn) < 0) {
            // For each edge, a small triangle is formed with p, and its normal is built with the
            // same winding as pn. If any of the three normals points against pn, p lies outside
            // that edge.
            return false;
        }
        //２
        n = v3.sub(p).cross(v2.sub(p));
        if (n.dot(pn) < 0) {
            return false;
        }
        //３
        n = v1.sub(p).cross(v3.sub(p));
        if (n.dot(pn) < 0) {
            return false;
        }
        // All three edge tests passed. A zero dot product counts as inside, so a point exactly on
        // an edge is a hit.
        return true;
    }

    /**
     * レイとポリゴンの交点
     * レイの発射元とレイの向きと平面上の点と法線から交差点を求めます
     *
     * @param raypos ポジション
     * @param raydir レイの方向
     * @param pp     面上の点
     * @param pn     法線
     * @return 交点(交差は存在しない場合nullを返します)
     */
    private P3DVector calcRayPolygonCrossPoint(P3DVector raypos, P3DVector raydir, P3DVector pp, P3DVector pn) {
        // Solves raypos + t * raydir on the plane through pp with normal pn, using t = ((pp -
        // raypos) · pn) / (raydir · pn). Example: raypos (0,0,-10), raydir (0,0,1), pp at the
        // origin and pn (0,0,-1) give a = -10, b = -1 and t = 10, so the hit is at the origin.
        P3DVector v = pp.sub(raypos);
        float a = v.dot(pn);
        float b = raydir.dot(pn);
        // The ray is parallel to the plane, so there is no single crossing point.
        if (b == 0) {
            return null;
        }
        /*交点算出 */
        float t = a / b;
        // The crossing lies behind the ray origin.
        if (t < 0) {
            return null;
        }
        return raydir.mul(t).add(raypos);
    }

    /**
     * 中に描かれている画像を返却
     *
     * @return 画像
     */
    public Image getSceneImage() {
        // The same Image object stays in use until resetDevice creates a new one; it shows new
        // content after each endScene.
        return this.img;
    }

    /**
     * ワールド変換行列にX軸の回転をくわえる
     *
     * @param rad
     */
    public void rotateX(float rad) {
        // Ignored outside beginScene/endScene, as are all the world-matrix edits below.
        if (render == false) {
            return;
        }
        // The rotation is built on its own and then multiplied by the saved matrix, so it ends up
        // on the left: wM = R x old. rotateY, rotateZ, rotateAxis, translate and both scale
        // methods follow the same pattern.
        P3DMatrix tempM = new P3DMatrix(wM);
        wM.setIdentity();
        wM.rotateX(rad);
        wM.mulEqual(tempM);
    }

    /**
     * 行列を退避させる
     */
    public void pushMatrix() {
        // The stack is full at 50. The exception is thrown and caught right here, so the caller
        // sees only a printed stack trace and the push is skipped.
        if (mc == 50) {
            try {
                throw new P3DPushPopException("これ以上行列を退避出来ません");
            } catch (P3DPushPopException e) {
                e.printStackTrace();
                return;
            }
        }
        // A clone is stored so that later changes to wM do not alter the saved copy.
        wMpp[mc] = wM.clone();
        mc++;
    }

    /**
     * 退避した行列を復帰する
     */
    public void popMatrix() {
        // Empty stack: a stack trace is printed and wM is left unchanged.
        if (mc == 0) {
            try {
                throw new P3DPushPopException("退避させた行列がありません");
            } catch (P3DPushPopException e) {
                e.printStackTrace();
                return;
            }
        }
        mc--;
        // Restores a clone of the saved matrix; slot mc is then reused by the next push.
        wM = wMpp[mc].clone();
    }

    /**
     * ライトを追加
     * @param light ライト
     */
    public void addLight(P3DLight light) {
        // Capacity is 20; further lights are dropped after a stack trace is printed.
        if (lc == 20) {
            try {
                throw new P3DLightAddException("これ以上ライトを追加できません");
            } catch (P3DLightAddException e) {
                e.printStackTrace();
                return;
            }
        }
        // The light is kept by reference, and lighting reads it when each polygon is queued, so
        // lights have to be added before the polygons they should affect.
        lights[lc] = light;
        lc++;
    }

    /**
     * ワールド変換行列にＹ軸の回転をくわえる
     *
     * @param rad
     */
    public void rotateY(float rad) {
        if (render == false) {
            return;
        }
        // Same left-multiply pattern as rotateX, using a Y-axis rotation.
        P3DMatrix tempM = new P3DMatrix(wM);
        wM.setIdentity();
        wM.rotateY(rad);
        wM.mulEqual(tempM);
    }

    /**
     * ワールド変換行列にＺ軸の回転をくわえる
     *
     * @param rad
     */
    public void rotateZ(float rad) {
        if (render == false) {
            return;
        }
        // Same left-multiply pattern, using a Z-axis rotation.
        P3DMatrix tempM = new P3DMatrix(wM);
        wM.setIdentity();
        wM.rotateZ(rad);
        wM.mulEqual(tempM);
    }

    /**
     * ワールド変換行列に任意軸周りの回転をくわえる
     *
     * @param axis  任意軸
     * @param theta angle
     */
    public void rotateAxis(P3DVector axis, float theta) {
        if (render == false) {
            return;
        }
        // The axis and angle are passed straight to P3DMatrix.rotateAxis, and the result goes on
        // the left of wM as above.
        P3DMatrix tempM = new P3DMatrix(wM);
        wM.setIdentity();
        wM.rotateAxis(axis, theta);
        wM.mulEqual(tempM);
    }

    /**
     * ワールド変換行列に移動をくわえる
     *
     * @param moveX
     * @param moveY
     * @param moveZ
     */
    public void translate(float moveX, float moveY, float moveZ) {
        if (render == false) {
            return;
        }
        // Because each call goes on the left, calling translate and then rotateY gives wM = Ry x T
        // x old.
        P3DMatrix tempM = new P3DMatrix(wM);
        wM.setIdentity();
        wM.translate(moveX, moveY, moveZ);
        wM.mulEqual(tempM);
    }

    /**
     * ワールド変換行列に拡大縮小をくわえる
     *
     * @param scaleX
     * @param scaleY
     * @param scaleZ
     */
    public void scale(float scaleX, float scaleY, float scaleZ) {
        if (render == false) {
            return;
        }
        // Per-axis factors, applied on the left like the other transforms.
        P3DMatrix tempM = new P3DMatrix(wM);
        wM.setIdentity();
        wM.scale(scaleX, scaleY, scaleZ);
        wM.mulEqual(tempM);
    }

    /**
     * ワールド変換行列に拡大縮小をくわえる
     *
     * @param scaleXYZ
     */
    public void scale(float scaleXYZ) {
        if (render == false) {
            return;
        }
        // Uniform version that applies the same factor on all three axes.
        P3DMatrix tempM = new P3DMatrix(wM);
        wM.setIdentity();
        wM.scale(scaleXYZ, scaleXYZ, scaleXYZ);
        wM.mulEqual(tempM);
    }

    /**
     * 現在のワールド変換行列を返す
     *
     * @return 変換行列のコピー
     */
    public P3DMatrix getWorldMatrix() {
        // Returns a clone, so changes to it do not reach the device's matrix.
        return wM.clone();
    }

    /**
     * 現在のビュー変換行列を返す
     *
     * @return 変換行列のコピー
     */
    public P3DMatrix getViewMatrix() {
        // Clone of the view matrix last built by beginScene.
        return vM.clone();
    }

    /**
     * 現在のプロジェクション変換行列を返す
     *
     * @return 変換行列のコピー
     */
    public P3DMatrix getProjectionMatrix() {
        // Clone of the projection matrix last built by beginScene.
        return pM.clone();
    }

    /**
     * カメラ設定メソッド
     *
     * @param pos カメラの位置
     * @param tar カメラの注視点
     * @param up  カメラの上方向
     */
    public void setSceneCamera(P3DVector pos, P3DVector tar, P3DVector up) {
        // The vectors are stored as given, not copied. They are read by createViewMatrix at
        // beginScene and by lighting, whose specular term uses cpos - ctar as the view direction.
        this.cpos = pos;
        this.ctar = tar;
        this.cup = up;
    }

    /**
     * マテリアルを適用する
     *
     * @param mat マテリアル
     */
    public void setMaterial(P3DMaterial mat) {
        // Applies to polygons queued after this call. renderModel replaces it for each face and
        // leaves the last face's material active.
        this.material = mat;
    }

    /**
     * 引数の行列にビュー変換行列を設定する
     *
     * @param viewM ビュー変換行列
     */
    private void createViewMatrix(P3DMatrix viewM) {
        // The forward axis runs from the camera to the target; with the default cpos (0,0,-500)
        // and ctar at the origin, it is (0,0,1).
        P3DVector z = ctar.sub(cpos);
        z.normalize();
        // x = up x forward and y = forward x x; with up (0,1,0) and forward (0,0,1) this gives x =
        // (1,0,0) and y = (0,1,0). y needs no normalize because forward and x are unit length and
        // perpendicular.
        P3DVector x = cup.cross(z);
        x.normalize();
        P3DVector y = z.cross(x);
        // The axes go in the columns and the last row holds -axis · cpos, which moves the camera
        // to the origin. For the default camera, the world origin lands at view z = 500, inside
        // the range from near 20 to far 20000.
        viewM.set(
                x.x, y.x, z.x, 0,
                x.y, y.y, z.y, 0,
                x.z, y.z, z.z, 0,
                -x.dot(cpos), -y.dot(cpos), -z.dot(cpos), 1);
    }

    /**
     * プロジェクション変換マトリクスをつくる
     *
     * @param projM        プロジェクション変換行列
     * @param perspective  透視変換か正射影行列か true==透視　false==正射影
     */
    private void createProjectionMatrix(P3DMatrix projM, boolean perspective) {
        if (perspective) { //透視変換
            // cot = 1 / tan(fov / 2). For 45 degrees, tan(22.5°) is about 0.414, so cot is about
            // 2.414, and with aspect 0.75 the x scale w is about 1.81.
            float cot = 1.0f / (float) Math.tan(fov / 2.0f);
            float w = cot * aspect;
            float h = cot;
            // ffn and the -near * ffn term, together with the 1 that copies view z into w, make
            // the projected z / w equal 0 at z = near and 1 at z = far.
            float ffn = far / (far - near);
            projM.set(
                    w, 0, 0, 0,
                    0, h, 0, 0,
                    0, 0, ffn, 1,
                    0, 0, -near * ffn, 0);
        } else { //正射影
            // Orthographic: x and y are scaled so that ±width/2 and ±height/2 in view space reach
            // the screen edges. z maps through (z - near) / (far - near) to 0..1, and w stays 1.
            float w = 2.0f / width;
            float h = 2.0f / height;
            float nnf = near / (near - far);
            float ifn = 1.0f / (far - near);
            projM.set(
                    w, 0, 0, 0,
                    0, h, 0, 0,
                    0, 0, ifn, 0,
                    0, 0, nnf, 1);
        }
    }

    /**
     * 三角形ポリゴンをレンダリング
     *
     * @param v1  ポイント1
     * @param v2  ポイント2
     * @param v3  ポイント3
     */
    public void renderPolygon(P3DVertex v1, P3DVertex v2, P3DVertex v3) {
        // The vertices are used in place: addTriangle writes their world, view and screen values
        // into these objects.
        if (render == false) {
            return;
        }
        // Step 0 starts the transform and clip chain in addTriangle, which may split the triangle
        // into several pieces or drop it.
        addTriangle(new P3DVertex[]{v1, v2, v3}, 0);
    }

    /**
     * 四角形ポリゴン(三角形二枚)レンダリング
     * @param v1  ポイント1
     * @param v2  ポイント2
     * @param v3  ポイント3
     * @param v4  ポイント4
     */
    public void renderPolygon(P3DVertex v1, P3DVertex v2, P3DVertex v3, P3DVertex v4) {
        if (render == false) {
            return;
        }
        // Split along the v1–v3 diagonal into (v1, v2, v3) and (v1, v3, v4), which keeps the
        // quad's winding for back-face culling.
        addTriangle(new P3DVertex[]{v1, v2, v3}, 0);
        addTriangle(new P3DVertex[]{v1, v3, v4}, 0);
    }

    /**
     * 立方体(テクスチャを全面にマップ)
     * @param width
     * @param height
     * @param depth
     */
    public void renderBox(float width, float height, float depth) {
        // Six faces of a box centered on the local origin. Each face is a quad whose u,v run
        // (0,0), (1,0), (1,1), (0,1), so the whole texture covers every face. The box goes through
        // renderPolygon, so it uses the current world matrix and material and is ignored outside a
        // frame.
        renderPolygon(
                new P3DVertex(new P3DVector(-width / 2, -height / 2, -depth / 2), 0, 0),
                new P3DVertex(new P3DVector(width / 2, -height / 2, -depth / 2), 1, 0),
                new P3DVertex(new P3DVector(width / 2, height / 2, -depth / 2), 1, 1),
                new P3DVertex(new P3DVector(-width / 2, height / 2, -depth / 2), 0, 1));
        renderPolygon(
                new P3DVertex(new P3DVector(width / 2, -height / 2, depth / 2), 0, 0),
                new P3DVertex(new P3DVector(-width / 2, -height / 2, depth / 2), 1, 0),
                new P3DVertex(new P3DVector(-width / 2, height / 2, depth / 2), 1, 1),
                new P3DVertex(new P3DVector(width / 2, height / 2, depth / 2), 0, 1));
        renderPolygon(
                new P3DVertex(new P3DVector(-width / 2, -height / 2, -depth / 2), 0, 0),
                new P3DVertex(new P3DVector(-width / 2, height / 2, -depth / 2), 1, 0),
                new P3DVertex(new P3DVector(-width / 2, height / 2, depth / 2), 1, 1),
                new P3DVertex(new P3DVector(-width / 2, -height / 2, depth / 2), 0, 1));
        renderPolygon(
                new P3DVertex(new P3DVector(width / 2, height / 2, -depth / 2), 0, 0),
                new P3DVertex(new P3DVector(width / 2, -height / 2, -depth / 2), 1, 0),
                new P3DVertex(new P3DVector(width / 2, -height / 2, depth / 2), 1, 1),
                new P3DVertex(new P3DVector(width / 2, height / 2, depth / 2), 0, 1));
        renderPolygon(
                new P3DVertex(new P3DVector(-width / 2, height / 2, -depth / 2), 0, 0),
                new P3DVertex(new P3DVector(width / 2, height / 2, -depth / 2), 1, 0),
                new P3DVertex(new P3DVector(width / 2, height / 2, depth / 2), 1, 1),
                new P3DVertex(new P3DVector(-width / 2, height / 2, depth / 2), 0, 1));
        renderPolygon(
                new P3DVertex(new P3DVector(width / 2, -height / 2, -depth / 2), 0, 0),
                new P3DVertex(new P3DVector(-width / 2, -height / 2, -depth / 2), 1, 0),
                new P3DVertex(new P3DVector(-width / 2, -height / 2, depth / 2), 1, 1),
                new P3DVertex(new P3DVector(width / 2, -height / 2, depth / 2), 0, 1));
    }

    /**
     * モデルをレンダする　データ構造が重い
     *
     * @param m             モデル
     */
    public void renderModel(P3DModel m) {
        // For each face, the material is chosen by m.matn[i], and texture coordinates are read
        // from m.uv[i] as u,v pairs in vertex order: indices 0..5 for triangles and 0..7 for
        // quads.
        int len = m.faces.length;
        for (int i = 0; i < len; i++) {
            // Sets the device material, so after the call the last face's material stays active
            // for later polygons.
            this.material = m.mats[m.matn[i]];
            if (m.faces[i].length == 3) {
                P3DVertex v1 = m.vertexes[m.faces[i][0]];
                P3DVertex v2 = m.vertexes[m.faces[i][1]];
                P3DVertex v3 = m.vertexes[m.faces[i][2]];
                // The u,v values are written into the shared vertex objects just before each face
                // is queued, so a vertex used by several faces carries each face's own coordinates
                // at that face's turn.
                v1.u = m.uv[i][0];
                v1.v = m.uv[i][1];
                v2.u = m.uv[i][2];
                v2.v = m.uv[i][3];
                v3.u = m.uv[i][4];
                v3.v = m.uv[i][5];
                renderPolygon(v1, v2, v3);
            } else if (m.faces[i].length == 4) {
                P3DVertex v1 = m.vertexes[m.faces[i][0]];
                P3DVertex v2 = m.vertexes[m.faces[i][1]];
                P3DVertex v3 = m.vertexes[m.faces[i][2]];
                P3DVertex v4 = m.vertexes[m.faces[i][3]];
                v1.u = m.uv[i][0];
                v1.v = m.uv[i][1];
                v2.u = m.uv[i][2];
                v2.v = m.uv[i][3];
                v3.u = m.uv[i][4];
                v3.v = m.uv[i][5];
                v4.u = m.uv[i][6];
                v4.v = m.uv[i][7];
                renderPolygon(v1, v2, v3, v4);
            }
        }
    }

    /**
     * The fields below are shared between the queueing code and the span fillers. addTriangle sets
     * enableTexture while queueing, and endScene reloads all of them from each P3DTriangle before
     * calling renderTriangle.
     */
    private boolean enableTexture; //テクスチャ有効化
    private int[] texel; //テクセル配列
    /**
     * mwid and mhei hold texture width - 1 and height - 1 and are used as bit masks that wrap
     * texture coordinates.
     */
    private int mwid; //テクスチャ幅 -1
    private int mhei; //テクスチャ高さ -1
    /**
     * A texel row starts at (tv & mhei) << shift; for example, shift 6 puts row 3 at index 192.
     */
    private int shift; //テクセル行を求めるためのシフト量
    /**
     * The three screen-space vertices of the triangle being drawn.
     */
    private P3DVertex ver[]; //レンダリングに使う頂点配列

    /**
     * 受け取った三角形ポリゴンをステップに応じてクリッピングし、レンダキューに追加する
     *
     * @param vertexes          頂点配列 3個
     * @param step               処理ステップ
     */
    private void addTriangle(P3DVertex vertexes[], int step) {
        P3DVector nor; //法線
        P3DColor c;

        // Each step works on one triangle, and the clippers call back here with the next step
        // number. Step 0 transforms and clips at near and far, step 1 projects, culls and clips at
        // the screen edges, and step 2 lights and queues. One input triangle can therefore queue
        // none, one or several triangles.
        switch (step) {
            case 0: //ワールド ビュー変換
                transformWV(vertexes);
                clipNearFar(vertexes, true);
                break;
            case 1: //プロジェクション変換
                // Texture use is decided from the current material at projection time and kept in
                // the shared field for step 2 of the same triangle.
                enableTexture = (material.texture.loaded && material.texture.enable);
                transformPS(vertexes);
                //画面外
                if (!(vertexes[0].sx >= width && vertexes[1].sx >= width && vertexes[2].sx >= width) &&
                        !(vertexes[0].sy >= height && vertexes[1].sy >= height && vertexes[2].sy >= height) &&
                        !(calcNormal(vertexes[0].sx, vertexes[0].sy, vertexes[0].sz, vertexes[1].sx, vertexes[1].sy, vertexes[1].sz, vertexes[2].sx, vertexes[2].sy, vertexes[2].sz).z < 0)) {
                    // This runs only if the vertices are not all to the right of the screen, not
                    // all below it, and the screen-space normal's z is not negative, so triangles
                    // facing the other way are culled here. Left and top edges are clipped by
                    // clipScreen, while the right and bottom edges are handled later by clamping
                    // in the span fillers.
                    clipScreen(vertexes, true);
                }
                break;
            case 2: //Zソートの対象になる得る三角形追加
                // Gouraud: each vertex is lit with its own normal, carried through wM. Subtracting
                // e30..e32 removes the translation part, and normalize restores unit length.
                if (enableGouraudShading) {
                    // c stays a blank color in this branch, since the per-vertex colors carry the
                    // shading.
                    c = new P3DColor();
                    for (int i = 0; i < 3; i++) {
                        nor = wM.mul(vertexes[i].nor);
                        nor.x -= wM.e30;
                        nor.y -= wM.e31;
                        nor.z -= wM.e32;
                        nor.normalize();
                        vertexes[i].c = lighting(nor, vertexes[i].wpos);
                    }
                } else {
                    // Flat: one color for the whole triangle, computed from its world-space face
                    // normal and centroid.
                    c = lighting(calcNormal(vertexes[0].wpos, vertexes[1].wpos, vertexes[2].wpos), calcCenter(vertexes[0].wpos, vertexes[1].wpos, vertexes[2].wpos));
                }
                // Environment mapping takes precedence over the material texture. The masks passed
                // are width - 1 and height - 1, and -1 marks an untextured triangle.
                if (enableEnvmap && envTex.loaded && envTex.enable) {
                    trs.add(new P3DTriangle(vertexes, c, true, envTex.texel, envTex.width - 1, envTex.height - 1, envTex.shift, enableGouraudShading));
                } else if (enableTexture) {
                    trs.add(new P3DTriangle(vertexes, c, true, material.texture.texel, material.texture.width - 1, material.texture.height - 1, material.texture.shift, enableGouraudShading));
                } else {
                    trs.add(new P3DTriangle(vertexes, c, false, null, -1, -1, -1, enableGouraudShading));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 頂点 near far で切り取る
     *
     * @param v             バーテックス配列3個
     * @param step           処理ステップ
     */
    private void clipNearFar(P3DVertex v[], boolean step) {
        // Bit i of state is set when vertex i is in front of the near plane (view z < near). With
        // none out, the triangle passes unchanged; with one out, the remaining quad is split into
        // two triangles; with two out, one smaller triangle remains; with all out, it is dropped.
        // The new triangles keep the original winding.
        if (step) { //near
            int state = 0;
            if (v[0].vpos.z < near) {
                state++;
            }
            if (v[1].vpos.z < near) {
                state += 2;
            }
            if (v[2].vpos.z < near) {
                state += 4;
            }
            switch (state) {
                case 0: //全要素がNearの内側
                    //all in
                    clipNearFar(v, false);
                    break;
                case 1: //0のみNearより手前
                    //v[0] is clipped
                    P3DVertex c1, c2;
                    // c1 and c2 are the points where edges v0–v1 and v0–v2 meet the near plane;
                    // (c1, v1, v2) and (c1, v2, c2) cover the quad that is left.
                    c1 = clipNear(v[0], v[1]);
                    c2 = clipNear(v[0], v[2]);
                    clipNearFar(new P3DVertex[]{c1, v[1], v[2]}, false);
                    clipNearFar(new P3DVertex[]{c1, v[2], c2}, false);
                    break;
                case 2: //1のみNearより手前
                    //v[1] is clipped
                    c1 = clipNear(v[1], v[0]);
                    c2 = clipNear(v[1], v[2]);
                    clipNearFar(new P3DVertex[]{c1, c2, v[2]}, false);
                    clipNearFar(new P3DVertex[]{c1, v[2], v[0]}, false);
                    break;
                case 3: //0,1がNearより手前
                    //v[0], v[1] is clipped
                    c1 = clipNear(v[0], v[2]);
                    // Two vertices are out: each is pulled along its edge toward v2, leaving one
                    // triangle.
                    c2 = clipNear(v[1], v[2]);
                    clipNearFar(new P3DVertex[]{c1, c2, v[2]}, false);
                    break;
                case 4: //2のみがnearより手前
                    //v[2] is clipped
                    c1 = clipNear(v[2], v[0]);
                    c2 = clipNear(v[2], v[1]);
                    clipNearFar(new P3DVertex[]{v[0], v[1], c2}, false);
                    clipNearFar(new P3DVertex[]{v[0], c2, c1}, false);
                    break;
                case 5: //0,2が前
                    //V[0], V[2] is clipped
                    c1 = clipNear(v[0], v[1]);
                    c2 = clipNear(v[2], v[1]);
                    clipNearFar(new P3DVertex[]{c1, v[1], c2}, false);
                    break;
                case 6: //1,2が前
                    //v[1], v[2] is clipped
                    c1 = clipNear(v[1], v[0]);
                    c2 = clipNear(v[2], v[0]);
                    clipNearFar(new P3DVertex[]{v[0], c1, c2}, false);
                    break;
                case 7: //全部前
                    //clipped out
                    break;
            }
        } else { //far
            // Far pass: the same case table with z > far, and the surviving pieces go to
            // addTriangle step 1.
            int state = 0;
            if (v[0].vpos.z > far) {
                state++;
            }
            if (v[1].vpos.z > far) {
                state += 2;
            }
            if (v[2].vpos.z > far) {
                state += 4;
            }
            switch (state) {
                case 0:
                    //all in
                    addTriangle(v, 1);
                    break;
                case 1: //0が奥
                    //v[0] is clipped
                    P3DVertex c1 = clipFar(v[0], v[1]);
                    P3DVertex c2 = clipFar(v[0], v[2]);
                    addTriangle(new P3DVertex[]{c1, v[1], v[2]}, 1);
                    addTriangle(new P3DVertex[]{c1, v[2], c2}, 1);
                    break;
                case 2: //1が奥
                    //v[1] is clipped
                    c1 = clipFar(v[1], v[0]);
                    c2 = clipFar(v[1], v[2]);
                    addTriangle(new P3DVertex[]{c1, c2, v[2]}, 1);
                    addTriangle(new P3DVertex[]{c1, v[2], v[0]}, 1);
                    break;
                case 3: //0,1が奥
                    //v[0], v[1] is clipped
                    c1 = clipFar(v[0], v[2]);
                    c2 = clipFar(v[1], v[2]);
                    addTriangle(new P3DVertex[]{c1, c2, v[2]}, 1);
                    break;
                case 4: //2のみが奥
                    //v[2] is clipped
                    c1 = clipFar(v[2], v[0]);
                    c2 = clipFar(v[2], v[1]);
                    addTriangle(new P3DVertex[]{v[0], v[1], c2}, 1);
                    addTriangle(new P3DVertex[]{v[0], c2, c1}, 1);
                    break;
                case 5: //0,2が奥
                    //V[0], V[2] is clipped
                    c1 = clipFar(v[0], v[1]);
                    c2 = clipFar(v[2], v[1]);
                    addTriangle(new P3DVertex[]{c1, v[1], c2}, 1);
                    break;
                case 6: //1,2が奥
                    //v[1], v[2] is clipped
                    c1 = clipFar(v[1], v[0]);
                    c2 = clipFar(v[2], v[0]);
                    addTriangle(new P3DVertex[]{v[0], c1, c2}, 1);
                    break;
                case 7: //全部奥
                    //all clipped out
                    break;
            }
        }
    }

    /**
     * 画面クリッピング(左と上のみ)
     *
     * @param v
     * @param step
     */
    private void clipScreen(P3DVertex v[], boolean step) {
        // The same eight-case split as clipNearFar, first against screen x < 0 and then against
        // screen y < 0. Triangles lying entirely to the right of or below the screen were dropped
        // before this call, and any remaining overhang is clamped per row and per span in the
        // fillers.
        if (step) { //左
            int state = 0;
            if (v[0].sx < 0) {
                state++;
            }
            if (v[1].sx < 0) {
                state += 2;
            }
            if (v[2].sx < 0) {
                state += 4;
            }
            switch (state) {
                case 0: //全要素が内側
                    //all in
                    clipScreen(v, false);
                    break;
                case 1: //0が画面外
                    //v[0] is clipped
                    P3DVertex c1, c2;
                    c1 = clipLeft(v[0], v[1]);
                    c2 = clipLeft(v[0], v[2]);
                    clipScreen(new P3DVertex[]{c1, v[1], v[2]}, false);
                    clipScreen(new P3DVertex[]{c1, v[2], c2}, false);
                    break;
                case 2: //1のみが画面外
                    //v[1] is clipped
                    c1 = clipLeft(v[1], v[0]);
                    c2 = clipLeft(v[1], v[2]);
                    clipScreen(new P3DVertex[]{c1, c2, v[2]}, false);
                    clipScreen(new P3DVertex[]{c1, v[2], v[0]}, false);
                    break;
                case 3: //0,1が画面外
                    //v[0], v[1] is clipped
                    c1 = clipLeft(v[0], v[2]);
                    c2 = clipLeft(v[1], v[2]);
                    clipScreen(new P3DVertex[]{c1, c2, v[2]}, false);
                    break;
                case 4: //2のみ画面外
                    //v[2] is clipped
                    c1 = clipLeft(v[2], v[0]);
                    c2 = clipLeft(v[2], v[1]);
                    clipScreen(new P3DVertex[]{v[0], v[1], c2}, false);
                    clipScreen(new P3DVertex[]{v[0], c2, c1}, false);
                    break;
                case 5: //0,2が画面外
                    //V[0], V[2] is clipped
                    c1 = clipLeft(v[0], v[1]);
                    c2 = clipLeft(v[2], v[1]);
                    clipScreen(new P3DVertex[]{c1, v[1], c2}, false);
                    break;
                case 6: //1,2が画面外
                    //v[1], v[2] is clipped
                    c1 = clipLeft(v[1], v[0]);
                    c2 = clipLeft(v[2], v[0]);
                    clipScreen(new P3DVertex[]{v[0], c1, c2}, false);
                    break;
                case 7: //全部画面外
                    //all clipped out
                    break;
            }
        } else { //上
            // Top pass: pieces that are fully inside after this go to step 2 for lighting and
            // queueing.
            int state = 0;
            if (v[0].sy < 0) {
                state++;
            }
            if (v[1].sy < 0) {
                state += 2;
            }
            if (v[2].sy < 0) {
                state += 4;
            }
            switch (state) {
                case 0:
                    //all in
                    addTriangle(v, 2);
                    break;
                case 1: //0が画面外
                    //v[0] is clipped
                    P3DVertex c1 = clipTop(v[0], v[1]);
                    P3DVertex c2 = clipTop(v[0], v[2]);
                    addTriangle(new P3DVertex[]{c1, v[1], v[2]}, 2);
                    addTriangle(new P3DVertex[]{c1, v[2], c2}, 2);
                    break;
                case 2: //1のみ画面外
                    //v[1] is clipped
                    c1 = clipTop(v[1], v[0]);
                    c2 = clipTop(v[1], v[2]);
                    addTriangle(new P3DVertex[]{c1, c2, v[2]}, 2);
                    addTriangle(new P3DVertex[]{c1, v[2], v[0]}, 2);
                    break;
                case 3: //0,1が画面外
                    //v[0], v[1] is clipped
                    c1 = clipTop(v[0], v[2]);
                    c2 = clipTop(v[1], v[2]);
                    addTriangle(new P3DVertex[]{c1, c2, v[2]}, 2);
                    break;
                case 4: //2のみが画面外
                    //v[2] is clipped
                    c1 = clipTop(v[2], v[0]);
                    c2 = clipTop(v[2], v[1]);
                    addTriangle(new P3DVertex[]{v[0], v[1], c2}, 2);
                    addTriangle(new P3DVertex[]{v[0], c2, c1}, 2);
                    break;
                case 5: //0,2が画面外
                    //V[0], V[2] is clipped
                    c1 = clipTop(v[0], v[1]);
                    c2 = clipTop(v[2], v[1]);
                    addTriangle(new P3DVertex[]{c1, v[1], c2}, 2);
                    break;
                case 6: //1,2が画面外
                    //v[1], v[2] is clipped
                    c1 = clipTop(v[1], v[0]);
                    c2 = clipTop(v[2], v[0]);
                    addTriangle(new P3DVertex[]{v[0], c1, c2}, 2);
                    break;
                case 7: //全部画面外
                    //all clipped out
                    break;
            }
        }
    }

    /**
     * 三角形を 近クリップ面で切断
     *
     * @param c    ここから切断したい
     * @param nc   この点間
     * @return 結果
     */
    private P3DVertex clipNear(P3DVertex c, P3DVertex nc) {
        // Equal z at both ends means the edge is parallel to the plane, so c is returned
        // unchanged.
        if (c.vpos.z - nc.vpos.z == 0.0f) return c;
        // t is the fraction from nc toward c at which z reaches near. Example: c.z = 10, nc.z = 30
        // and near 20 give t = (20 - 30) / (10 - 30) = 0.5, a point halfway along the edge with z
        // = 20.
        float t = (near - nc.vpos.z) / (c.vpos.z - nc.vpos.z);
        return getClipVertex(c, nc, t);
    }

    /**
     * 三角形を 遠クリップ面で切断
     *
     * @param c    ここから切断したい
     * @param nc   この点間
     * @return 結果
     */
    private P3DVertex clipFar(P3DVertex c, P3DVertex nc) {
        if (c.vpos.z - nc.vpos.z == 0.0f) return c;
        // Same as clipNear but with far: c.z = 30000 and nc.z = 10000 give t = 10000 / 20000 =
        // 0.5, so z = 20000.
        float t = (far - nc.vpos.z) / (c.vpos.z - nc.vpos.z);
        return getClipVertex(c, nc, t);
    }

    /**
     * 三角形を 左クリップ面で切断
     *
     * @param c    ここから切断したい
     * @param nc   この点間
     * @return 結果
     */
    private P3DVertex clipLeft(P3DVertex c, P3DVertex nc) {
        if (c.sx - nc.sx == 0.0f) return c;
        // t = nc.sx / (nc.sx - c.sx) places the new vertex at sx = 0; e.g. c.sx = -10 and nc.sx =
        // 30 give t = 0.75 and sx = -40 * 0.75 + 30 = 0.
        float t = (nc.sx) / (-(c.sx - nc.sx));
        return getClipVertex(c, nc, t);
    }

    /**
     * 三角形を 上クリップ面で切断
     *
     * @param c    ここから切断したい
     * @param nc   この点間
     * @return 結果
     */
    private P3DVertex clipTop(P3DVertex c, P3DVertex nc) {
        if (c.sy - nc.sy == 0.0f) return c;
        // Same construction on sy, giving a vertex on the top edge sy = 0.
        float t = (nc.sy) / (-(c.sy - nc.sy));
        return getClipVertex(c, nc, t);
    }

    /**
     * 比率を使って各要素の数値を持った点を返す
     *
     * @param c      端点1
     * @param nc     端点2
     * @param t      比率
     * @return 切断点
     */
    private P3DVertex getClipVertex(P3DVertex c, P3DVertex nc, float t) {
        // Every attribute is interpolated linearly as nc + (c - nc) * t, so t = 0 gives nc's
        // values and t = 1 gives c's. Near and far clips run before projection, which recomputes
        // screen and texture values from vpos and u,v. Screen clips run after projection, so there
        // the interpolated sx, sy, sz, tu, tv and invW are the values that get drawn.
        P3DVertex ret = new P3DVertex();
        //ローカル位置
        ret.position = c.position.sub(nc.position).mul(t).add(nc.position);
        //ワールド位置
        ret.wpos = c.wpos.sub(nc.wpos).mul(t).add(nc.wpos);
        //ビュー位置
        ret.vpos = c.vpos.sub(nc.vpos).mul(t).add(nc.vpos);
        //プロジェクション位置
        ret.ppos = c.ppos.sub(nc.ppos).mul(t).add(nc.ppos);
        //x y z も
        ret.sx = (c.sx - nc.sx) * t + nc.sx;
        ret.sy = (c.sy - nc.sy) * t + nc.sy;
        ret.sz = (c.sz - nc.sz) * t + nc.sz;
        //法線
        ret.nor = c.nor.sub(nc.nor).mul(t).add(nc.nor);
        //テクスチャ
        ret.u = ((c.u - nc.u) * t + nc.u);
        // Both u,v and the scaled tu,tv are carried along. tu,tv already include the texture size
        // and, with perspective correction, the 1/w factor.
        ret.v = ((c.v - nc.v) * t + nc.v);
        ret.tu = ((c.tu - nc.tu) * t + nc.tu);
        ret.tv = ((c.tv - nc.tv) * t + nc.tv);
        //色
        ret.c.r = (c.c.r - nc.c.r) * t + nc.c.r;
        ret.c.g = (c.c.g - nc.c.g) * t + nc.c.g;
        ret.c.b = (c.c.b - nc.c.b) * t + nc.c.b;
        //透視パラメータ
        if(enablePerspectiveCorrection){
            // invW is carried only when perspective correction is on, which is the only case in
            // which the span fillers read it.
            ret.invW = (c.invW - nc.invW) * t + nc.invW;
        }
        return ret;
    }

    /**
     * 三角形の頂点のワールド変換とビュー変換
     *
     * @param v        頂点配列3個
     */
    private void transformWV(P3DVertex v[]) {
        for (int i = 0; i < 3; i++) {
            // Results are written into the vertex objects: wpos is the local position through wM,
            // and vpos is wpos through vM.
            v[i].wpos = wM.mul(v[i].position);
            v[i].vpos = vM.mul(v[i].wpos);
            //環境マップの場合はテクスチャ座標の更新
            if (enableEnvmap && envTex.loaded && envTex.enable) {
                // Environment mapping: the normal is carried through world and view (wM.mul(vM)),
                // the translation part is removed and the result is normalized. Its x and y in
                // -1..1 become u and v in 0..1; e.g. n.x = 0 gives u = 0.5, and n.x = -1 gives u =
                // 0.
                P3DMatrix m = wM.mul(vM);
                P3DVector n = m.mul(v[i].nor);
                n.x -= m.e30;
                n.y -= m.e31;
                n.z -= m.e32;
                n.normalize();
                v[i].u = n.x * 0.5f + 0.5f;
                v[i].v = n.y * 0.5f + 0.5f;
            }
        }
    }

    /**
     * 三角形の頂点のプロジェクション変換とスクリーン変換
     *
     * @param v
     */
    private void transformPS(P3DVertex v[]) {
        for (int i = 0; i < 3; i++) {
            // ppos is the view position through pM. Dividing by w gives normalized device
            // coordinates, and 1/w is kept in invW for perspective-correct texturing.
            v[i].ppos = pM.mul(v[i].vpos);
            //px py pz を w で除算
            float invW = 1.0f / v[i].ppos.w;
            v[i].invW = invW;
            v[i].sx = v[i].ppos.x * invW;
            v[i].sy = v[i].ppos.y * invW;
            v[i].sz = v[i].ppos.z * invW;
            //テクスチャを使う場合
            boolean envmap = enableEnvmap && envTex.loaded && envTex.enable;
            // Texture coordinates are scaled to texels here. With perspective correction they are
            // also multiplied by 1/w; the span fillers then interpolate u/w and 1/w and divide per
            // pixel. E.g. u = 0.5, width 64 and invW 0.01 give tu = 0.32.
            if (enableTexture && !envmap) {
                if (enablePerspectiveCorrection) {
                    v[i].tu = v[i].u * invW * material.texture.width;
                    v[i].tv = v[i].v * invW * material.texture.height;
                } else {
                    v[i].tu = v[i].u * material.texture.width;
                    v[i].tv = v[i].v * material.texture.height;
                }
            } else if(envmap) {
                if (enablePerspectiveCorrection) {
                    v[i].tu = v[i].u * invW * envTex.width;
                    v[i].tv = v[i].v * invW * envTex.height;
                } else {
                    v[i].tu = v[i].u * envTex.width;
                    v[i].tv = v[i].v * envTex.height;
                }
            }
            //スクリーン
            float w2 = width / 2.0f;
            float h2 = height / 2.0f;
            // Converts device coordinates to pixels: x goes from -1..1 to 0..width, and y is
            // flipped so that +1 lands on row 0. With width 640, x = 0.5 gives 320 + 160 = 480.
            v[i].sx = w2 + v[i].sx * w2;
            v[i].sy = h2 - v[i].sy * h2;
        }
    }

    /**
     * Rounded rows of the top, middle and bottom vertex; renderTriangle sets them and the span
     * fillers read them.
     */
    private int min; //三頂点のうち最小(もっとも画面上部)のy座標
    private int mid; //中間のy座標
    private int max; //最大(もっとも画面下部)のy座標
    /**
     * it is the top vertex. il and ir start as the middle and bottom vertex and are then swapped
     * if needed, so that il ends the left edge and ir ends the right edge.
     */
    private int it; //三頂点のうちで最もY座標が小さい頂点の要素番号
    private int il; //左側の頂点の要素番号
    private int ir; //右側の頂点の要素番号
    /**
     * tr, tg, tb and ts are the triangle's color channels and specular term as integers. The
     * fillers add them directly or combine them with texels as (t * texel) >> 8.
     */
    private int tr; //色
    private int tg; //色
    private int tb; //色
    private int ts; //色
    private int fillColor; //塗りに使う色

    private void renderTriangle() {
        // Orders the vertices by screen y. Example: sy = (50, 10, 30) takes the y0 > y2 branch
        // with y1 < y2, giving it = 1, il = 2 and ir = 0 for top, middle and bottom.
        float y0 = ver[0].sy;
        float y1 = ver[1].sy;
        float y2 = ver[2].sy;
        if (y0 < y1) {
            if (y0 < y2) {
                it = 0;
                if (y1 < y2) {
                    il = 1;
                    ir = 2;
                } else {
                    il = 2;
                    ir = 1;
                }
            } else {
                it = 2; il = 0; ir = 1;
            }
        } else if (y0 > y2) {
            ir = 0;
            if (y1 > y2) {
                il = 1; it = 2;
            } else {
                il = 2; it = 1;
            }
        } else {
            it = 1; il = 0; ir = 2;
        }
        // Rows are rounded to the nearest integer, so min, mid and max are whole scanlines.
        min = (int) (ver[it].sy + 0.5f);
        mid = (int) (ver[il].sy + 0.5f);
        max = (int) (ver[ir].sy + 0.5f);
        //高さ0の三角形はレンダリングしない
        if (min == max) {
            return;
        }
        //辺の傾きを比べて左右を入れ替える
        if (((ver[il].sx - ver[it].sx) / (ver[il].sy - ver[it].sy)) > ((ver[ir].sx - ver[it].sx) / (ver[ir].sy - ver[it].sy))) {
            // The edges from the top vertex are compared by dx/dy, and the one with the smaller
            // slope is the left edge. il and ir are swapped when the middle vertex's edge leans
            // further right, while mid still marks the row where one edge changes.
            int temp = il;
            il = ir;
            ir = temp;
        }
        //１番左の線 y_min < y_mid の場合 vt から vl 見ていくが，y_mid < y_max の場合は vl から vr_max見ていく
        if (enableGouraudShading) { //グーローあり
            // The four fillers share one scan structure and differ only in what they interpolate
            // along edges and spans.
            if (enableTexture) { //テクスチャあり
                renderTriangleGouraudTexture();
            } else { //テクスチャなし
                renderTriangleGouraud();
            }
        } else { //グーローなし
            if (enableTexture) { //テクスチャあり
                renderTriangleFlatTexture();
            } else { //テクスチャなし
                renderTriangleFlat();
            }
        }
    }

    /**
     * 三角形を平面塗りする グーローなし　テクスチャなし
     */
    private void renderTriangleFlat() {
        int min = this.min;
        int mid = this.mid;
        int max = this.max;
        boolean enableZbuffer = this.enableZbuffer;
        int fillColor = this.fillColor;

        //頂点をローカルへ
        P3DVertex vert = ver[it]; //N
        P3DVertex verl = ver[il]; //E
        P3DVertex verr = ver[ir]; //S

        // p* は辺を進むのに使う値
        //伸ばした辺が横切る するｙ座標
        //--------------------------------------------------
        int ly = (int) (verl.sy + 0.5f);  //p1
        // The left edge runs from the top vertex to verl. ll is its height rounded to whole rows,
        // and ldx and ldz are its x and depth steps per row. Example: top at (100, 10) and verl at
        // (60, 30) give ll = 20 and ldx = -2.
        float ll = (int) (verl.sy - vert.sy + 0.5f);  //p4
        float lx = vert.sx;  //p5
        float lax = verl.sx - vert.sx;  //p8
        float ldx = lax / ll;  //p15 scan line x
        float lz = vert.sz;  //p6
        float laz = verl.sz - vert.sz;  //p9
        float ldz = laz / ll;  //p11 scan line z
        //--------------------------------------------------
        int ry = (int) (verr.sy + 0.5f);  //p2
        // The right edge is set up the same way, from the top vertex to verr.
        float rl = (int) (verr.sy - vert.sy + 0.5f);  //p4
        float rx = vert.sx;  //p5
        float rax = verr.sx - vert.sx;  //p8
        float rdx = rax / rl;  //p15 scan line x
        float rz = vert.sz;  //p6
        float raz = verr.sz - vert.sz;  //p9
        float rdz = raz / rl;  //p11 scan line z
        //--------------------------------------------------

        int off = min * width;
        int fbuf[] = this.fbuf;
        float zbuf[] = this.zbuf;

        int irx;
        int ilx;

        // Rows stop at the screen bottom. The top was clipped to sy >= 0 earlier, so y starts at
        // min and off = min * width indexes that row.
        max = max > height ? height : max;
        //width area での yskip
        for (int y = min; y < max; y++) {
            //yskip中で
            if (y == mid) {
                // When both edges end on this row, the bottom is flat and no rows remain.
                if (ly == ry) {
                    return; //yが同じ値？では書いたところで効果ないのでretala
                }
                //mid=y=ly=ry もっと言えば,左回りでNWES&&N->ES
                if (y == ly) {
                    ll = (int) (verr.sy - verl.sy + 0.5f);  //p4
                    lx = verl.sx;  //p5
                    lax = verr.sx - verl.sx;  //p8
                    ldx = lax / ll;  //p15 lev x
                    lz = verl.sz;  //p6
                    laz = verr.sz - verl.sz;  //p9
                    ldz = laz / ll;  //p12 lev z
                }
                // Same for the right edge, which then runs from verr toward verl.
                if (y == ry) {
                    rl = (int) (verl.sy - verr.sy + 0.5f);  //p4
                    rx = verr.sx;  //p5
                    rax = verl.sx - verr.sx;  //p8
                    rdx = rax / rl;  //p15 rev x
                    rz = verr.sz;  //p6
                    raz = verl.sz - verr.sz;  //p9
                    rdz = raz / rl;  //p13 rev z
                }
            }
            //区間スキップ中
            //regionskip(plot)
            ilx = (int) (lx + 0.2f);
            irx = (int) (rx + 0.8f);

            //1以上長い場合のみ描画するif文
            if (irx - ilx > 0) {
                // Depth steps across the span by (rz - lz) divided by the span length in pixels.
                float invL = 1.0f / (irx - ilx);
                float z = lz;
                float adz = rz - lz;
                adz *= invL;
                // The right end is clamped to the screen width; the left end was clipped to x >= 0
                // in clipScreen.
                irx = irx > width ? width : irx;
                for (int x = ilx; x < irx; x++) {
                    // The test passes when the stored depth is greater than or equal to the new
                    // one, so at equal depth a later triangle overwrites the earlier one. With the
                    // Z-buffer off every pixel is written, and its depth is still stored.
                    if (zbuf[off + x] >= z || !enableZbuffer)  {
                        fbuf[off + x] = fillColor;
                        zbuf[off + x] = z;
                    }
                    z += adz;
                }
            }
            //１つ下におりる
            //データstep
            lx += ldx;
            rx += rdx;
            lz += ldz;
            rz += rdz;
            //offset++
            off += width;
        }
    }

    /**
     * テクスチャが対象の平面塗り関数 テクセル抽出
     */
    private void renderTriangleFlatTexture() {
        int min = this.min;
        int mid = this.mid;
        int max = this.max;
        boolean enablePerspectiveCorrection = this.enablePerspectiveCorrection;
        boolean enableZbuffer = this.enableZbuffer;
        int tr = this.tr;
        int tg = this.tg;
        int tb = this.tb;
        int ts = this.ts;

        //頂点をローカルへ
        P3DVertex vert = ver[it]; //N
        P3DVertex verl = ver[il]; //E
        P3DVertex verr = ver[ir]; //S

        //テクスチャ透視補正のための値
        float lw = 0, ldw = 0, rw = 0, rdw = 0, w = 0, adw = 0;

        // p* は辺を進むのに使う値
        //伸ばした辺が横切る するｙ座標
        //--------------------------------------------------
        int ly = (int) (verl.sy + 0.5f);  //p1
        float ll = (int) (verl.sy - vert.sy + 0.5f);  //p4
        float lx = vert.sx;  //p5
        float lax = verl.sx - vert.sx;  //p8
        float ldx = lax / ll;  //p15 lev x
        float lz = vert.sz;  //p6
        float laz = verl.sz - vert.sz;  //p9
        float ldz = laz / ll;  //p11 lev z
        // Texture coordinates are stepped along the edges the same way as x and depth.
        float lu = vert.tu; //p16
        float lau = verl.tu - vert.tu; //p19
        float ldu = lau / ll; //p23
        float lv = vert.tv; //p17
        float lav = verl.tv - vert.tv; //p20
        float ldv = lav / ll; //p24
        // lw, ldw and the matching right-side values stay zero unless perspective correction is
        // on.
        if (enablePerspectiveCorrection) {
            lw = vert.invW;
            float law = verl.invW - vert.invW;
            ldw = law / ll;
        }
        //--------------------------------------------------
        int ry = (int) (verr.sy + 0.5f);  //p2
        float rl = (int) (verr.sy - vert.sy + 0.5f);  //p4
        float rx = vert.sx;  //p5
        float rax = verr.sx - vert.sx;  //p8
        float rdx = rax / rl;  //p15 lev x
        float rz = vert.sz;  //p6
        float raz = verr.sz - vert.sz;  //p9
        float rdz = raz / rl;  //p11 lev z
        float ru = vert.tu; //p16
        float rau = verr.tu - vert.tu; //p19
        float rdu = rau / rl; //p23
        float rv = vert.tv; //p17
        float rav = verr.tv - vert.tv; //p20
        float rdv = rav / rl; //p25
        if (enablePerspectiveCorrection) {
            rw = vert.invW;
            float raw = verr.invW - vert.invW;
            rdw = raw / rl;
        }
        //--------------------------------------------------
        int off = min * width;
        int fbuf[] = this.fbuf;
        float zbuf[] = this.zbuf;

        //テクスチャ抽出のために
        int texel[] = this.texel;
        int mwid = this.mwid;
        int mhei = this.mhei;
        int shift = this.shift;

        int irx;
        int ilx;
        int tc;

        max = max > height ? height : max;
        //width area での yskip
        for (int y = min; y < max; y++) {
            //yskip中で
            if (y == mid) {
                if (ly == ry) {
                    return; //yが同じ値？では書いたところで効果ないのでretala
                }
                if (y == ly) { //左回りで->ES
                    ll = (int) (verr.sy - verl.sy + 0.5f);  //p4
                    lx = verl.sx;  //p5
                    lax = verr.sx - verl.sx;  //p8
                    ldx = lax / ll;  //p15 lev x
                    lz = verl.sz;  //p6
                    laz = verr.sz - verl.sz;  //p9
                    ldz = laz / ll;  //p12 lev z
                    lu = verl.tu; //p16
                    lau = verr.tu - verl.tu; //p19
                    ldu = lau / ll; //p23
                    lv = verl.tv; //p17
                    lav = verr.tv - verl.tv; //p20
                    ldv = lav / ll; //p25
                    if (enablePerspectiveCorrection) {
                        lw = verl.invW;
                        float law = verr.invW - verl.invW;
                        ldw = law / ll;
                    }
                }
                if (y == ry) {
                    rl = (int) (verl.sy - verr.sy + 0.5f);  //p4
                    rx = verr.sx;  //p5
                    rax = verl.sx - verr.sx;  //p8
                    rdx = rax / rl;  //p15 rev x
                    rz = verr.sz;  //p6
                    raz = verl.sz - verr.sz;  //p9
                    rdz = raz / rl;  //p13 rev z
                    ru = verr.tu; //p16
                    rau = verl.tu - verr.tu; //p19
                    rdu = rau / rl; //p23
                    rv = verr.tv; //p17
                    rav = verl.tv - verr.tv; //p20
                    rdv = rav / rl; //p26
                    if (enablePerspectiveCorrection) {
                        rw = verr.invW;
                        float raw = verl.invW - verr.invW;
                        rdw = raw / rl;
                    }
                }
            }
            //区間スキップ中
            //regionskip(plot)
            ilx = (int) (lx + 0.2f);
            irx = (int) (rx + 0.8f);

            //1以上長い場合のみ描画するif文
            if (irx - ilx > 0) {
                float invL = 1.0f / (irx - ilx);
                float z = lz;
                float adz = rz - lz;
                adz *= invL;
                float u = lu;
                float adu = ru - lu;
                adu *= invL;
                float v = lv;
                float adv = rv - lv;
                adv *= invL;
                if (enablePerspectiveCorrection) {
                    w = lw;
                    adw = rw - lw;
                    adw *= invL;
                }
                int x = ilx;
                irx = irx > width ? width : irx;
                while (x < irx) {
                    if (zbuf[off + x] >= z || !enableZbuffer) {
                        int tu, tv;
                        // With perspective correction, the interpolated u/w and v/w are divided by
                        // the interpolated 1/w at each pixel; otherwise u and v are rounded
                        // directly.
                        if (enablePerspectiveCorrection) {
                            float invW = 1.0f / w;
                            tu = (int)(u * invW);
                            tv = (int)(v * invW);
                        } else {
                            tu = (int)(u + 0.5f);
                            tv = (int)(v + 0.5f);
                        }
                        // The masks wrap coordinates: for a 64-wide texture mwid is 63, so tu = 70
                        // reads column 6. (tv & mhei) << shift then finds the start of the row.
                        tc = texel[((tv & mhei) << shift) + (tu & mwid)];
                        // A texel whose top byte is zero is skipped entirely, leaving both the
                        // color and the depth of that pixel as they were.
                        if ((tc & 0xFF000000) != 0) { //透過処理
                            //明度を配光で操作
                            int cr = ((tr * ((tc & 0xff0000) >> 16)) >> 8) + ts;
                            int cg = ((tg * ((tc & 0x00ff00) >> 8) )>> 8) + ts;
                            int cb = ((tb * ((tc & 0x0000ff)) )>> 8) + ts;
                            // Clamp without branching on sign: any value outside 0..255 has a bit
                            // set above the low byte, and (c >> 28) & 8 is 8 only for negative
                            // values. So -5 becomes 0xFF >> 8 = 0, and 300 becomes 0xFF >> 0 =
                            // 255.
                            if ((cr & 0xFFFFFF00) != 0) {
                                cr = 0xFF >> ((cr >> 28) & 0x8);
                            }
                            if ((cg & 0xFFFFFF00) != 0) {
                                cg = 0xFF >> ((cg >> 28) & 0x8);
                            }
                            if ((cb & 0xFFFFFF00) != 0) {
                                cb = 0xFF >> ((cb >> 28) & 0x8);
                            }
                            fbuf[off + x] = 0xFF000000 | (cr << 16) | (cg << 8) | cb;
                            zbuf[off + x] = z;
                        }
                    }
                    z += adz;
                    u += adu;
                    v += adv;
                    if (enablePerspectiveCorrection) {
                        w += adw;
                    }
                    x++;
                }
            }
            //１つ下におりる
            //データstep
            lx += ldx;
            rx += rdx;
            lz += ldz;
            rz += rdz;
            lu += ldu;
            ru += rdu;
            lv += ldv;
            rv += rdv;
            if (enablePerspectiveCorrection) {
                lw += ldw;
                rw += rdw;
            }
            //offset++
            off += width;
        }
    }

    /**
     * グーロー処理
     */
    private void renderTriangleGouraud() {

        int min = this.min;
        int mid = this.mid;
        int max = this.max;
        boolean enableZbuffer = this.enableZbuffer;

        //頂点をローカルへ
        P3DVertex vert = ver[it]; //N
        P3DVertex verl = ver[il]; //E
        P3DVertex verr = ver[ir]; //S

        // p* は辺を進むのに使う値
        //伸ばした辺が横切る するｙ座標
        //--------------------------------------------------
        int ly = (int) (verl.sy + 0.5f);  //p1
        float ll = (int) (verl.sy - vert.sy + 0.5f);  //p4
        float lx = vert.sx;  //p5
        float lax = verl.sx - vert.sx;  //p8
        float ldx = lax / ll;  //p15 scan line x
        float lz = vert.sz;  //p6
        float laz = verl.sz - vert.sz;  //p9
        float ldz = laz / ll;  //p11 scan line z
        // The vertex colors r, g, b and the specular s are stepped along each edge like x and
        // depth.
        float lr = vert.c.r; //p16
        float lar = verl.c.r - vert.c.r; //p19
        float ldr = lar / ll; //p23
        float lg = vert.c.g; //p17
        float lag = verl.c.g - vert.c.g; //p20
        float ldg = lag / ll; //p24
        float lb = vert.c.b; //p22
        float lab = verl.c.b - vert.c.b; //p25
        float ldb = lab / ll; //p26
        float ls = vert.c.s; //p22
        float las = verl.c.s - vert.c.s; //p25
        float lds = las / ll; //p26
        //--------------------------------------------------
        int ry = (int) (verr.sy + 0.5f);  //p2
        float rl = (int) (verr.sy - vert.sy + 0.5f);  //p4
        float rx = vert.sx;  //p5
        float rax = verr.sx - vert.sx;  //p8
        float rdx = rax / rl;  //p15 scan line x
        float rz = vert.sz;  //p6
        float raz = verr.sz - vert.sz;  //p9
        float rdz = raz / rl;  //p11 scan line z
        float rr = vert.c.r; //p16
        float rar = verr.c.r - vert.c.r; //p19
        float rdr = rar / rl; //p23
        float rg = vert.c.g; //p17
        float rag = verr.c.g - vert.c.g; //p20
        float rdg = rag / rl; //p24
        float rb = vert.c.b; //p22
        float rab = verr.c.b - vert.c.b; //p25
        float rdb = rab / rl; //p26
        float rs = vert.c.s; //p22
        float ras = verr.c.s - vert.c.s; //p25
        float rds = ras / rl; //p26
        //--------------------------------------------------
        int off = min * width;
        int fbuf[] = this.fbuf;
        float zbuf[] = this.zbuf;

        int irx;
        int ilx;

        max = max > height ? height : max;
        //width area での yskip
        for (int y = min; y < max; y++) {
            //yskip中で
            if (y == mid) {
                if (ly == ry) {
                    return; //yが同じ値？では書いたところで効果ないのでretala
                }
                //mid=y=ly=ry もっと言えば,左回りでNWES&&N->ES
                if (y == ly) {
                    ll = (int) (verr.sy - verl.sy + 0.5f);  //p4
                    lx = verl.sx;  //p5
                    lax = verr.sx - verl.sx;  //p8
                    ldx = lax / ll;  //p15 lev x
                    lz = verl.sz;  //p6
                    laz = verr.sz - verl.sz;  //p9
                    ldz = laz / ll;  //p12 lev z
                    lr = verl.c.r; //p16
                    lar = verr.c.r - verl.c.r; //p19
                    ldr = lar / ll; //p23
                    lg = verl.c.g; //p17
                    lag = verr.c.g - verl.c.g; //p20
                    ldg = lag / ll; //p24
                    lb = verl.c.b; //p22
                    lab = verr.c.b - verl.c.b; //p25
                    ldb = lab / ll; //p26
                    ls = verl.c.s; //p22
                    las = verr.c.s - verl.c.s; //p25
                    lds = las / ll; //p26
                }
                if (y == ry) {
                    rl = (int) (verl.sy - verr.sy + 0.5f);  //p4
                    rx = verr.sx;  //p5
                    rax = verl.sx - verr.sx;  //p8
                    rdx = rax / rl;  //p15 rev x
                    rz = verr.sz;  //p6
                    raz = verl.sz - verr.sz;  //p9
                    rdz = raz / rl;  //p13 rev z
                    rr = verr.c.r; //p16
                    rar = verl.c.r - verr.c.r; //p19
                    rdr = rar / rl; //p23
                    rg = verr.c.g; //p17
                    rag = verl.c.g - verr.c.g; //p20
                    rdg = rag / rl; //p24
                    rb = verr.c.b; //p22
                    rab = verl.c.b - verr.c.b; //p25
                    rdb = rab / rl; //p26
                    rs = verr.c.s; //p22
                    ras = verl.c.s - verr.c.s; //p25
                    rds = ras / rl; //p26
                }
            }
            //区間スキップ中
            //regionskip(plot)
            ilx = (int) (lx + 0.2f);
            irx = (int) (rx + 0.8f);

            //1以上長い場合のみ描画するif文
            if (irx - ilx > 0) {
                float invL = 1.0f / (irx - ilx);
                float z = lz;
                float adz = rz - lz;
                adz *= invL;
                // Across the span, color is held in fixed-point form scaled by 255 * 65535, so >>
                // 16 gives a 0..255 channel. For example, lr = 0.5 gives 8355712, and 8355712 >>
                // 16 = 127.
                int r = (int)(lr * 255.0f * 65535.0f);
                int adr = (int)((rr - lr) * 255.0f * 65535.0f);
                // The per-pixel step is the end-to-end difference times 1 / span length, truncated
                // to an int.
                adr = (int)(adr * invL);
                int g = (int)(lg * 255.0f * 65535.0f);
                int adg = (int)((rg - lg) * 255.0f * 65535.0f);
                adg = (int)(adg * invL);
                int b = (int)(lb * 255.0f * 65535.0f);
                int adb = (int)((rb - lb) * 255.0f * 65535.0f);
                adb = (int)(adb * invL);
                int s = (int)(ls * 255.0f * 65535.0f);
                int ads = (int)((rs - ls) * 255.0f * 65535.0f);
                ads = (int)(ads * invL);
                irx = irx > width ? width : irx;
                for (int x = ilx; x < irx; x++) {
                    if (zbuf[off + x] >= z || !enableZbuffer) {
                        //明度を配光で操作  fix16
                        int cr = (r >> 16) + (s >> 16);
                        int cg = (g >> 16) + (s >> 16);
                        int cb = (b >> 16) + (s >> 16);
                        if ((cr & 0xFFFFFF00) != 0) {
                            cr = 0xFF >> ((cr >> 28) & 0x8);
                        }
                        if ((cg & 0xFFFFFF00) != 0) {
                            cg = 0xFF >> ((cg >> 28) & 0x8);
                        }
                        if ((cb & 0xFFFFFF00) != 0) {
                            cb = 0xFF >> ((cb >> 28) & 0x8);
                        }
                        fbuf[off + x] = 0xFF000000 | (cr << 16) | (cg << 8) | cb;
                        zbuf[off + x] = z;
                    }
                    z += adz;
                    r += adr;
                    g += adg;
                    b += adb;
                    s += ads;
                }
            }
            //１つ下におりる
            //データstep
            lx += ldx;
            rx += rdx;
            lz += ldz;
            rz += rdz;
            lr += ldr;
            rr += rdr;
            lg += ldg;
            rg += rdg;
            lb += ldb;
            rb += rdb;
            ls += lds;
            rs += rds;
            //offset++
            off += width;
        }
    }

    /**
     * グーローシェーディングでテクスチャ付き三角形を塗る
     */
    private void renderTriangleGouraudTexture() {
        int min = this.min;
        int mid = this.mid;
        int max = this.max;
        boolean enableZbuffer = this.enableZbuffer;

        //テクスチャ透視補正のための値
        float lw = 0, ldw = 0, rw = 0, rdw = 0, w = 0, adw = 0;

        //テクスチャ抽出のために
        int texel[] = this.texel;
        int mwid = this.mwid;
        int mhei = this.mhei;
        int shift = this.shift;

        //頂点をローカルへ
        P3DVertex vert = ver[it]; //N
        P3DVertex verl = ver[il]; //E
        P3DVertex verr = ver[ir]; //S

        // p* は辺を進むのに使う値
        //伸ばした辺が横切る するｙ座標
        //--------------------------------------------------
        int ly = (int) (verl.sy + 0.5f);  //p1
        float ll = (int) (verl.sy - vert.sy + 0.5f);  //p4
        float lx = vert.sx;  //p5
        float lax = verl.sx - vert.sx;  //p8
        float ldx = lax / ll;  //p15 scan line x
        float lz = vert.sz;  //p6
        float laz = verl.sz - vert.sz;  //p9
        float ldz = laz / ll;  //p11 scan line z
        float lu = vert.tu; //p16
        float lau = verl.tu - vert.tu; //p19
        float ldu = lau / ll; //p23
        float lv = vert.tv; //p17
        float lav = verl.tv - vert.tv; //p20
        float ldv = lav / ll; //p25
        if(enablePerspectiveCorrection){
            lw = vert.invW;
            float law = verl.invW - vert.invW;
            ldw = law / ll;
        }
        // The lit color is interpolated alongside the texture coordinates, and both restart at the
        // middle row together with the edge x.
        float lr = vert.c.r; //p18
        float lar = verl.c.r - vert.c.r; //p21
        float ldr = lar / ll; //p27
        float lg = vert.c.g; //p18
        float lag = verl.c.g - vert.c.g; //p21
        float ldg = lag / ll; //p27
        float lb = vert.c.b; //p18
        float lab = verl.c.b - vert.c.b; //p21
        float ldb = lab / ll; //p27
        float ls = vert.c.s; //p18
        float las = verl.c.s - vert.c.s; //p21
        float lds = las / ll; //p27
        //--------------------------------------------------
        int ry = (int) (verr.sy + 0.5f);  //p2
        float rl = (int) (verr.sy - vert.sy + 0.5f);  //p4
        float rx = vert.sx;  //p5
        float rax = verr.sx - vert.sx;  //p8
        float rdx = rax / rl;  //p15 rev x
        float rz = vert.sz;  //p6
        float raz = verr.sz - vert.sz;  //p9
        float rdz = raz / rl;  //p11 rev z
        float ru = vert.tu; //p16
        float rau = verr.tu - vert.tu; //p19
        float rdu = rau / rl; //p23
        float rv = vert.tv; //p17
        float rav = verr.tv - vert.tv; //p20
        float rdv = rav / rl; //p26
        if (enablePerspectiveCorrection) {
            rw = vert.invW;
            float raw = verr.invW - vert.invW;
            rdw = raw / rl;
        }
        float rr = vert.c.r; //p18
        float rar = verr.c.r - vert.c.r; //p21
        float rdr = rar / rl; //p27
        float rg = vert.c.g; //p18
        float rag = verr.c.g - vert.c.g; //p21
        float rdg = rag / rl; //p27
        float rb = vert.c.b; //p18
        float rab = verr.c.b - vert.c.b; //p21
        float rdb = rab / rl; //p27
        float rs = vert.c.s; //p18
        float ras = verr.c.s - vert.c.s; //p21
        float rds = ras / rl; //p27
        //--------------------------------------------------
        int off = min * width;
        int fbuf[] = this.fbuf;
        float zbuf[] = this.zbuf;

        int irx;
        int ilx;
        int tc;

        max = max > height ? height : max;
        //width area での yskip
        for (int y = min; y < max; y++) {
            //yskip中で
            if (y == mid) {
                if (ly == ry) {
                    return; //yが同じ値？では書いたところで効果ないのでretala
                }
                if (y == ly) { //左回りで->ES
                    ll = (int) (verr.sy - verl.sy + 0.5f);  //p4
                    lx = verl.sx;  //p5
                    lax = verr.sx - verl.sx;  //p8
                    ldx = lax / ll;  //p15 lev x
                    lz = verl.sz;  //p6
                    laz = verr.sz - verl.sz;  //p9
                    ldz = laz / ll;  //p12 lev z
                    lu = verl.tu; //p16
                    lau = verr.tu - verl.tu; //p19
                    ldu = lau / ll; //p23
                    lv = verl.tv; //p17
                    lav = verr.tv - verl.tv; //p20
                    ldv = lav / ll; //p25
                    if (enablePerspectiveCorrection) {
                        lw = verl.invW;
                        float law = verr.invW - verl.invW;
                        ldw = law / ll;
                    }
                    lr = verl.c.r; //p16
                    lar = verr.c.r - verl.c.r; //p19
                    ldr = lar / ll; //p23
                    lg = verl.c.g; //p17
                    lag = verr.c.g - verl.c.g; //p20
                    ldg = lag / ll; //p24
                    lb = verl.c.b; //p22
                    lab = verr.c.b - verl.c.b; //p25
                    ldb = lab / ll; //p26
                    ls = verl.c.s; //p22
                    las = verr.c.s - verl.c.s; //p25
                    lds = las / ll; //p26
                }
                if (y == ry) {
                    rl = (int) (verl.sy - verr.sy + 0.5f);  //p4
                    rx = verr.sx;  //p5
                    rax = verl.sx - verr.sx;  //p8
                    rdx = rax / rl;  //p15 rev x
                    rz = verr.sz;  //p6
                    raz = verl.sz - verr.sz;  //p9
                    rdz = raz / rl;  //p13 rev z
                    ru = verr.tu; //p16
                    rau = verl.tu - verr.tu; //p19
                    rdu = rau / rl; //p23
                    rv = verr.tv; //p17
                    rav = verl.tv - verr.tv; //p20
                    rdv = rav / rl; //p26
                    if (enablePerspectiveCorrection) {
                        rw = verr.invW;
                        float raw = verl.invW - verr.invW;
                        rdw = raw / rl;
                    }
                    rr = verr.c.r; //p16
                    rar = verl.c.r - verr.c.r; //p19
                    rdr = rar / rl; //p23
                    rg = verr.c.g; //p17
                    rag = verl.c.g - verr.c.g; //p20
                    rdg = rag / rl; //p24
                    rb = verr.c.b; //p22
                    rab = verl.c.b - verr.c.b; //p25
                    rdb = rab / rl; //p26
                    rs = verr.c.s; //p22
                    ras = verl.c.s - verr.c.s; //p25
                    rds = ras / rl; //p26
                }
            }
            //区間スキップ中
            //regionskip(plot)
            ilx = (int) (lx + 0.2f);
            irx = (int) (rx + 0.8f);

            //1以上長い場合のみ描画するif文
            if (irx - ilx > 0) {
                float invL = 1.0f / (irx - ilx);
                float z = lz;
                float adz = rz - lz;
                adz *= invL;
                float u = lu;
                float adu = ru - lu;
                adu *= invL;
                float v = lv;
                float adv = rv - lv;
                adv *= invL;
                if (enablePerspectiveCorrection) {
                    w = lw;
                    adw = rw - lw;
                    adw *= invL;
                }
                int r = (int)(lr * 255.0f * 65535.0f);
                int adr = (int)((rr - lr) * 255.0f * 65535.0f);
                adr = (int)(adr * invL);
                int g = (int)(lg * 255.0f * 65535.0f);
                int adg = (int)((rg - lg) * 255.0f * 65535.0f);
                adg = (int)(adg * invL);
                int b = (int)(lb * 255.0f * 65535.0f);
                int adb = (int)((rb - lb) * 255.0f * 65535.0f);
                adb = (int)(adb * invL);
                int s = (int)(ls * 255.0f * 65535.0f);
                int ads = (int)((rs - ls) * 255.0f * 65535.0f);
                ads = (int)(ads * invL);
                int x = ilx;
                irx = irx > width ? width : irx;
                while (x < irx) {
                    if (zbuf[off + x] >= z || !enableZbuffer) {
                        int tu, tv;
                        if (enablePerspectiveCorrection) {
                            float invW = 1.0f / w;
                            tu = (int)(u * invW);
                            tv = (int)(v * invW);
                        } else {
                            tu = (int)(u + 0.5f);
                            tv = (int)(v + 0.5f);
                        }
                        tc = texel[((tv & mhei) << shift) + (tu & mwid)];
                        if ((tc & 0xFF000000) != 0) { //透過処理
                            //明度を配光で操作
                            int is = s >> 16;
                            int cr = (((tc & 0xff0000) >> 16) * (r >> 16) >> 8) + is;
                            int cg = (((tc & 0xff00) >> 8) * (g >> 16) >> 8) + is;
                            int cb = ((tc & 0xff) * (b >> 16) >> 8) + is;
                            if ((cr & 0xFFFFFF00) != 0) {
                                cr = 0xFF >> ((cr >> 28) & 0x8);
                            }
                            if ((cg & 0xFFFFFF00) != 0) {
                                cg = 0xFF >> ((cg >> 28) & 0x8);
                            }
                            if ((cb & 0xFFFFFF00) != 0) {
                                cb = 0xFF >> ((cb >> 28) & 0x8);
                            }
                            fbuf[off + x] = 0xFF000000 | (cr << 16) | (cg << 8) | cb;
                            zbuf[off + x] = z;
                        }
                    }
                    z += adz;
                    u += adu;
                    v += adv;
                    if (enablePerspectiveCorrection) {
                        w += adw;
                    }
                    //色補間
                    r += adr;
                    g += adg;
                    b += adb;
                    s += ads;
                    x++;
                }
            }
            //１つ下におりる
            //データstep
            lx += ldx;
            rx += rdx;
            lz += ldz;
            rz += rdz;
            lu += ldu;
            ru += rdu;
            lv += ldv;
            rv += rdv;
            if (enablePerspectiveCorrection) {
                lw += ldw;
                rw += rdw;
            }
            lr += ldr;
            rr += rdr;
            lg += ldg;
            rg += rdg;
            lb += ldb;
            rb += rdb;
            ls += lds;
            rs += rds;
            //offset++
            off += width;
        }
    }

    /**
     * ライティング
     * 点と法線とライティング情報で色とかを求める
     * @param normal 法線
     * @param center ポリゴンセンター
     * @return 色
     */
    private P3DColor lighting(P3DVector normal, P3DVector center) {
        // s accumulates the specular term across lights. lic accumulates ambient and diffuse color
        // as a vector whose x, y and z stand for r, g and b.
        float s = 0;
        P3DVector lic = new P3DVector(); //ライト色
        P3DVector liv = new P3DVector(); //視線ベクター
        P3DMaterial material = this.material;
        for (int i = 0; i < lc; i++) {
            // Each light's color is first multiplied by the material color, channel by channel.
            float lr = lights[i].col.r * material.color.r;
            float lg = lights[i].col.g * material.color.g;
            float lb = lights[i].col.b * material.color.b;
            switch (lights[i].type) {
                // An uninitialized light prints a stack trace and adds nothing, and the loop moves
                // on to the next light.
                case P3D_NULL_LIGHT:
                    try {
                        throw new P3DNullLightException("ライトが初期化されていません");
                    } catch (P3DNullLightException e) {
                        e.printStackTrace();
                    }
                    break;
                case P3D_AMBIENT_LIGHT:
                    // Ambient adds light color times material color times material.ambient,
                    // independent of the normal.
                    lic.addEqual(new P3DVector(lr * material.ambient, lg * material.ambient, lb * material.ambient));
                    break;
                case P3D_DIRECTIONAL_LIGHT:
                    //拡散反射と鏡面反射
                    float sd = Math.max(normal.dot(lights[i].dir.negate()), 0);
                    lic.addEqual(new P3DVector(lr * material.diffuse * sd, lg * material.diffuse * sd, lb * material.diffuse * sd));
                    if(sd > 0){
                        // The view direction is the vector from target to camera, and the same
                        // vector is used for every point lit this frame.
                        liv = cpos.sub(ctar);
                        liv.normalize();
                        P3DVector light = lights[i].dir.negate();
                        // ref = 2 (n · L) n - L reflects the light direction about the normal. The
                        // highlight adds specular * max(view · ref, 0) ^ power, and only when the
                        // surface faces the light.
                        P3DVector ref = normal.mul(2 * normal.dot(light)).sub(light);
                        ref.normalize();
                        s += material.specular * (float)Math.pow(Math.max(liv.dot(ref), 0), material.power);
                    }
                    break;
                default:
                    break;
            }
        }
        // Emissive adds material color times material.emissive, independent of the lights.
        P3DColor pc = new P3DColor(lic.x + material.emissive * material.color.r,
                lic.y + material.emissive * material.color.g,
                lic.z + material.emissive * material.color.b);
        //ハイライトとかでオーバーフローすることはあるので
        pc.r = pc.r > 1.0f ? 1: pc.r < 0 ? 0 : pc.r;
        pc.g = pc.g > 1.0f ? 1: pc.g < 0 ? 0 : pc.g;
        pc.b = pc.b > 1.0f ? 1: pc.b < 0 ? 0 : pc.b;
        s = s > 1.0f ? 1: s < 0 ? 0 : s;
        pc.s = s; //ハイライトも有る
        return pc;
    }

    /**
     * 三点から法線を求める
     *
     * @param v1 ポイント1
     * @param v2 ポイント2
     * @param v3 ポイント3
     * @return 法線ベクター(正規化済み)
     */
    private P3DVector calcNormal(P3DVector v1, P3DVector v2, P3DVector v3) {
        // Returns (v3 - v1) x (v2 - v1), normalized; this order decides which side of a triangle
        // counts as its front.
        P3DVector normal = v3.sub(v1).cross(v2.sub(v1));
        normal.normalize();
        return normal;
    }

    /**
     * 三点から法線を求める
     *
     * @param x1 ポイント1
     * @param y1 ポイント1
     * @param z1 ポイント1
     * @param x2 ポイント2
     * @param y2 ポイント2
     * @param z2 ポイント2
     * @param x3 ポイント3
     * @param y3 ポイント3
     * @param z3 ポイント3
     * @return 法線ベクター(正規化済み)
     */
    private P3DVector calcNormal(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3) {
        // The same cross product on raw coordinates. addTriangle uses it on screen positions,
        // where only the sign of z is checked for culling.
        float x31 = x3 - x1;
        float y31 = y3 - y1;
        float z31 = z3 - z1;
        float x21 = x2 - x1;
        float y21 = y2 - y1;
        float z21 = z2 - z1;
        //外積
        P3DVector normal = new P3DVector(y31 * z21 - z31 * y21, -x31 * z21 + z31 * x21, x31 * y21 - y31 * x21);
        normal.normalize();
        return normal;
    }

    /**
     * 3つの点から平均を出す
     *
     * @param v1 1番目の点
     * @param v2 2番目の点
     * @param v3 3番目の点
     * @return 平均の点
     */
    private P3DVector calcCenter(P3DVector v1, P3DVector v2, P3DVector v3) {
        // The centroid (v1 + v2 + v3) / 3; e.g. x values 0, 3 and 6 give 3.
        return v1.add(v2.add(v3)).mul(1.0f / 3.0f);
    }

}
