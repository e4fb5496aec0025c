/*
 * Stores a polygon mesh as parallel arrays: vertices, per-face index lists of three or four
 * entries, per-face UV arrays with two floats per corner, a material table and a per-face material
 * index. Each setPrimitive method replaces the whole mesh with a generated shape using one
 * material, leaving every face's material index at 0. reverseFace flips each face's winding
 * together with its UVs, and calcNormals sums face normals into each vertex's normal and divides
 * by the number of faces touching it.
 */
package selvara.core.render;

import selvara.core.math.P3DMatrix;
import selvara.core.math.P3DVector;

public class P3DModel {

  P3DVertex[] vertexes;             //頂点座標
  float[][] uv;                               //テクスチャ座標
  int[][] faces;                                 //面情報
  P3DMaterial[] mats;                    //マテリアル情報
  int[] matn;                                         //各面のマテリアル

  /**
   * An empty model has no vertices or faces; uv, mats and matn stay null.
   */
  public P3DModel() {
    vertexes = new P3DVertex[0];
    faces = new int[0][];
  }

  public void setPrimitiveBox(float width,
      float height, float depth,
      P3DMaterial material) {
    vertexes = new P3DVertex[8];
    // Corners of a unit cube centred on the origin; even indices lie on the top (y=+0.5), odd ones
    // on the bottom.
    vertexes[0] = new P3DVertex(new P3DVector(-.5f, .5f, .5f));
    vertexes[1] = new P3DVertex(new P3DVector(-.5f, -.5f, .5f));
    vertexes[2] = new P3DVertex(new P3DVector(.5f, .5f, .5f));
    vertexes[3] = new P3DVertex(new P3DVector(.5f, -.5f, .5f));
    vertexes[4] = new P3DVertex(new P3DVector(.5f, .5f, -.5f));
    vertexes[5] = new P3DVertex(new P3DVector(.5f, -.5f, -.5f));
    vertexes[6] = new P3DVertex(new P3DVector(-.5f, .5f, -.5f));
    vertexes[7] = new P3DVertex(new P3DVector(-.5f, -.5f, -.5f));
    faces = new int[6][4];
    // Face 0 is the z=+0.5 side, 1 the x=+0.5 side, 2 the z=-0.5 side, 3 the x=-0.5 side, 4 the
    // top and 5 the bottom.
    faces[0] = new int[] {0, 2, 3, 1};
    faces[1] = new int[] {2, 4, 5, 3};
    faces[2] = new int[] {4, 6, 7, 5};
    faces[3] = new int[] {6, 0, 1, 7};
    faces[4] = new int[] {6, 4, 2, 0};
    faces[5] = new int[] {1, 3, 5, 7};
    uv = new float[6][8];
    // Corner UVs (0,1),(1,1),(1,0),(0,0), so every side maps the whole texture.
    uv[0] = new float[] {0, 1, 1, 1, 1, 0, 0, 0};
    uv[1] = new float[] {0, 1, 1, 1, 1, 0, 0, 0};
    uv[2] = new float[] {0, 1, 1, 1, 1, 0, 0, 0};
    uv[3] = new float[] {0, 1, 1, 1, 1, 0, 0, 0};
    uv[4] = new float[] {0, 1, 1, 1, 1, 0, 0, 0};
    uv[5] = new float[] {0, 1, 1, 1, 1, 0, 0, 0};
    mats = new P3DMaterial[1];
    mats[0] = material;
    // matn stays all zero, so every face uses mats[0].
    matn = new int[6];

    // Scaling the unit cube yields the requested size; e.g. width 2 moves the corners to x=±1.
    P3DMatrix scale = new P3DMatrix();
    scale.scale(width, height, depth);
    for (int i = 0; i < 8; i++) {
      scale.mulEqual(vertexes[i].position);
    }
  }

  public void setPrimitiveCyllinder(float height,
      float radiusTop, float radiusBottom,
      int division,
      P3DMaterial material) {
    // Radii of zero or less become 0.01, so each cap keeps a small ring.
    if (radiusTop <= 0) {
      radiusTop = 0.01f;
    }
    if (radiusBottom <= 0) {
      radiusBottom = 0.01f;
    }
    // Layout: index 0 is the bottom centre, 1..division the bottom ring, division+1..2*division
    // the top ring, and 2*division+1 the top centre; e.g. division 4 gives 10 vertices.
    vertexes = new P3DVertex[division * 2 + 2];
    vertexes[0] =
        new P3DVertex(new P3DVector(0, -height / 2, 0));
    vertexes[division * 2 + 1] =
        new P3DVertex(
            new P3DVector(0, height / 2, 0));
    // Ring vertex i sits at angle rad*i, so the ring runs from one step past the +x axis round to
    // 360 degrees.
    float rad = (float) Math.toRadians(360.0f
        / division);
    for (int i = 1; i < division + 1; i++) {
      vertexes[i] = new P3DVertex(
          new P3DVector(
              (float) Math.cos(rad * i)
                  * radiusBottom,
              -height / 2,
              (float) Math.sin(rad * i)
                  * radiusBottom));
      vertexes[i + division] =
          new P3DVertex(new P3DVector(
              (float) Math.cos(rad * i)
                  * radiusTop,
              height / 2,
              (float) Math.sin(rad * i)
                  * radiusTop));
    }
    //上下面、側面
    faces = new int[division * 3][];
    uv = new float[division * 3][];
    for (int i = 0; i < division; i++) {
      faces[i] = new int[3];
      faces[i][0] = 0;
      // The modulo wraps the last segment back to ring vertex 1; e.g. division 4, i=3 gives
      // (3+1)%4+1 = 1.
      faces[i][1] = (i + 1) % division + 1;
      faces[i][2] = i % division + 1;
      faces[i + division] = new int[4];
      uv[i] = new float[6];
      // Side quad corners: next bottom, next top, current top, current bottom.
      faces[i + division][0] =
          (i + 1) % division + 1;
      faces[i + division][1] =
          (i + 1) % division + division + 1;
      faces[i + division][2] =
          i % division + division + 1;
      faces[i + division][3] = i % division + 1;
      uv[i + division] = new float[8];
      faces[i + division * 2] = new int[3];
      // Top cap triangle: top centre, current, next, the reverse of the bottom cap's order.
      faces[i + division * 2][0] =
          division * 2 + 1;
      faces[i + division * 2][1] =
          i % division + division + 1;
      faces[i + division * 2][2] =
          (i + 1) % division + division + 1;
      uv[i + (division * 2)] = new float[6];
    }
    mats = new P3DMaterial[1];
    mats[0] = material;
    matn = new int[division * 3];
  }

  public void setPrimitiveSphere(float radius,
      int divisionH, int divisionV,
      P3DMaterial material) {
    // dt steps longitude around the full circle, dp steps latitude from pole to pole.
    float dt = (float) Math.PI * 2.0f / divisionV;
    float dp = (float) Math.PI / divisionH;
    // (divisionH-1) rings of divisionV points plus two poles; e.g. divisionH 4, divisionV 8 gives
    // 5*8-14 = 26 = 3*8+2.
    vertexes = new P3DVertex[(divisionH + 1)
        * divisionV - (divisionV - 1) * 2];
    // Index 0 is the pole at y=+radius; the last index, assigned next, is the pole at y=-radius.
    vertexes[0] =
        new P3DVertex(new P3DVector(0, radius, 0));
    vertexes[(divisionH + 1) * divisionV
        - (divisionV - 1) * 2 - 1] =
            new P3DVertex(
                new P3DVector(
                    0, -radius, 0));
    // p starts one step from the top pole; ring i of the loop occupies indices (i-1)*divisionV+1
    // to i*divisionV.
    float p = dp;
    for (int i = 1; i < divisionH; i++) {
      float t = 0;
      for (int j = 0; j < divisionV; j++) {
        // Spherical coordinates with y up: height radius*cos(p), horizontal radius radius*sin(p),
        // turned by t.
        vertexes[(i - 1) * divisionV + j
            + 1] = new P3DVertex(
                new P3DVector(
                    radius * (float) Math.sin(p)
                        * (float) Math.cos(t),
                    radius * (float) Math.cos(p),
                    radius * (float) Math.sin(p)
                        * (float) Math.sin(t)));
        t += dt;
      }
      p += dp;
    }
    faces = new int[divisionH * divisionV][];
    uv = new float[divisionH * divisionV][];
    for (int i = 0; i < divisionH; i++) {
      for (int j = 0; j < divisionV; j++) {
        // The first band fans triangles from the top pole to ring 1, wrapping the last one back to
        // j=0.
        if (i == 0) {
          faces[i * divisionV + j] =
              new int[3];
          faces[i * divisionV + j][0] = 0;
          faces[i * divisionV + j][1] = j + 1;
          faces[i * divisionV + j][2] =
              (j + 1) % divisionV + 1;
          uv[i * divisionV + j] =
              new float[6];
        } else if (i == divisionH - 1) {
          faces[i * divisionV + j] =
              new int[3];
          faces[i * divisionV + j][0] =
              (divisionH + 1) * divisionV
                  - (divisionV - 1) * 2 - 1;
          faces[i * divisionV
              + j][1] =
                  (i - 1) * divisionV
                      + (j + 1)
                          % divisionV
                      + 1;
          faces[i * divisionV
              + j][2] =
                  (i - 1) * divisionV
                      + j + 1;
          uv[i * divisionV + j] =
              new float[6];
        } else {
          faces[i * divisionV + j] =
              new int[4];
          faces[i * divisionV + j][0] =
              (i - 1) * divisionV + j + 1;
          faces[i * divisionV + j][1] =
              i * divisionV + j + 1;
          faces[i * divisionV
              + j][2] =
                  i * divisionV
                      + (j + 1)
                          % divisionV
                      + 1;
          faces[i * divisionV
              + j][3] =
                  (i - 1) * divisionV
                      + (j + 1)
                          % divisionV
                      + 1;
          uv[i * divisionV + j] =
              new float[8];
        }
      }
    }
    mats = new P3DMaterial[1];
    mats[0] = material;
    matn = new int[divisionH * divisionV];
  }

  public void setPrimitiveTorus(float in, float out,
      int divisionH, int divisionV,
      P3DMaterial material) {
    //設定編
    float v = 0;
    float h = 0;
    float dv = (float) Math.PI * 2.0f / divisionV;
    float dh = (float) Math.PI * 2.0f / divisionH;
    // Vertices are written row by row, so vertex i*divisionV+j has tube angle i*dh and angle j*dv
    // around the y axis.
    int index = 0;

    vertexes = new P3DVertex[divisionH
        * divisionV];
    for (int i = 0; i < divisionH; i++) {
      v = 0;
      for (int j = 0; j < divisionV; j++) {
        // The tube centre lies at distance out from the y axis and the tube radius is out-in; e.g.
        // in 1, out 3 puts points from 1 to 5 from the axis with heights within ±2.
        vertexes[index] = new P3DVertex(
            new P3DVector(
                (float) Math.sin(v) * (out
                    + (out - in) * ((float) Math.cos(h))),
                (out - in) * ((float) Math.sin(h)),
                ((float) Math.cos(v)) * (out
                    + (out - in) * ((float) Math.cos(h)))));
        index++;
        v += dv;
      }
      h += dh;
    }
    faces = new int[divisionH * divisionV][4];
    uv = new float[divisionH * divisionV][8];
    for (int i = 0; i < divisionH; i++) {
      for (int j = 0; j < divisionV; j++) {
        uv[i * divisionV + j] = new float[] { 0,
            1, 1, 1, 1, 0, 0, 0 };
        // Each quad joins rows i and i+1 and columns j and j+1, both wrapped by modulo so the
        // surface closes in both directions.
        faces[i * divisionV
            + j][0] =
                i * divisionV + j;
        faces[i * divisionV
            + j][1] =
                (i + 1) % divisionH
                    * divisionV + j;
        faces[i * divisionV
            + j][2] =
                (i + 1) % divisionH
                    * divisionV
                    + (j + 1) % divisionV;
        faces[i * divisionV
            + j][3] =
                i * divisionV
                    + (j + 1) % divisionV;
      }
    }
    mats = new P3DMaterial[1];
    mats[0] = material;
    matn = new int[divisionH * divisionV];
  }

  public void reverseFace() {
    if (vertexes == null
        || faces == null) {
      return;
    }
    for (int i = 0; i < faces.length; i++) {
      // Triangles swap corners 1 and 2, keeping corner 0 first; the UV pair at floats 2–3 swaps
      // with 4–5 to stay with its corner.
      if (faces[i].length == 3) {
        //3角形
        int tempi = faces[i][1];
        faces[i][1] = faces[i][2];
        faces[i][2] = tempi;
        float tempf = uv[i][2];
        uv[i][2] = uv[i][4];
        uv[i][4] = tempf;
        tempf = uv[i][3];
        uv[i][3] = uv[i][5];
        uv[i][5] = tempf;
      } else {
        //4角形
        int tempi = faces[i][1];
        faces[i][1] = faces[i][3];
        faces[i][3] = tempi;
        float tempf = uv[i][2];
        uv[i][2] = uv[i][6];
        uv[i][6] = tempf;
        tempf = uv[i][3];
        uv[i][3] = uv[i][7];
        uv[i][7] = tempf;
      }
    }
  }

  public void calcNormals() {
    if (vertexes == null
        || faces == null) {
      return;
    }
    //ポリゴンが接する頂点数を頂点ごとに保存
    int[] contact = new int[vertexes.length];
    for (int i = 0; i < faces.length; i++) {
      // Faces with neither three nor four corners are skipped and add nothing to contact.
      if (faces[i].length == 3
          || faces[i].length == 4) {
        P3DVector faceNormal;
        if (faces[i].length == 3) {
          //3角形面
          faceNormal = calcNormal(
              vertexes[faces[i][0]].position,
              vertexes[faces[i][1]].position,
              vertexes[faces[i][2]].position);
          contact[faces[i][0]]++;
          contact[faces[i][1]]++;
          contact[faces[i][2]]++;
          vertexes[faces[i][0]].nor
              .addEqual(faceNormal);
          vertexes[faces[i][1]].nor
              .addEqual(faceNormal);
          vertexes[faces[i][2]].nor
              .addEqual(faceNormal);
        } else {
          //4角形面
          faceNormal = calcNormal(
              vertexes[faces[i][0]].position,
              vertexes[faces[i][1]].position,
              vertexes[faces[i][2]].position,
              vertexes[faces[i][3]].position);
          contact[faces[i][0]]++;
          contact[faces[i][1]]++;
          contact[faces[i][2]]++;
          contact[faces[i][3]]++;
          vertexes[faces[i][0]].nor
              .addEqual(faceNormal);
          vertexes[faces[i][1]].nor
              .addEqual(faceNormal);
          vertexes[faces[i][2]].nor
              .addEqual(faceNormal);
          vertexes[faces[i][3]].nor
              .addEqual(faceNormal);
        }
      }
    }
    //各頂点での接する面数から法線ベクトルの大きさを 調整
    for (int i = 0; i < vertexes.length; i++) {
      // Dividing by the face count averages the summed unit face normals; the average is not
      // renormalised, so it can be shorter than 1.
      vertexes[i].nor.divEqual(contact[i]);
    }
  }

  //ベクトルから法線ベクトルを算出する
  //(三角形の場合)
  private P3DVector calcNormal(P3DVector v1,
      P3DVector v2, P3DVector v3) {
    // Operand order sets which side the normal faces; e.g. v1=(0,0,0), v2=(1,0,0), v3=(0,1,0)
    // gives (0,1,0)×(1,0,0) = (0,0,-1).
    P3DVector normal = v3.sub(v1).cross(v2.sub(v1));
    normal.normalize(); //正規化
    return normal;
  }

  //ベクトルから法線ベクトルを算出する
  //(4角形の場合)
  private P3DVector calcNormal(P3DVector v1,
      P3DVector v2, P3DVector v3, P3DVector v4) {
    // Splits the quad into triangles v1,v2,v3 and v1,v3,v4 and normalises the sum of their unit
    // normals.
    P3DVector normal =
        calcNormal(v1, v2, v3).add(calcNormal(v1, v3, v4));
    normal.normalize(); //正規化
    return normal;
  }
}
