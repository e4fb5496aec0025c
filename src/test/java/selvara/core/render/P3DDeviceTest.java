/*
 * Renders boxes and other primitive or loaded models through P3DDevice and checks single pixels of
 * the scene image, either against the black background or against each other's brightness. Each
 * test builds a scene through draw, or by calling beginScene, addLight, renderModel and endScene
 * itself, and then reads the frame with pixels. The tests also cover textures, the environment
 * map, pushing and popping the transform, face reversal, and ray picking against a box and a
 * hand-built two-face model.
 */
package selvara.core.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;

import selvara.core.math.P3DMatrix;
import selvara.core.math.P3DVector;

/**
 * Draws into a 100×100 device whose default camera stands at (0, 0, -500) looking at the origin,
 * and reads the scene image back.
 */
public class P3DDeviceTest {
    static final int SIZE = 100;
    /**
     * Row-major index of pixel (50, 50), 50 × 100 + 50 = 5050, which is the pixel the tests expect
     * the origin to cover.
     */
    static final int CENTRE = 50 * SIZE + 50;
    static final int BACKGROUND = 0;

    final P3DDevice d = new P3DDevice(SIZE, SIZE);

    /**
     * The ray test below expects this box's near face at z = -50, so the box spans -50 to 50 along
     * z about the origin.
     */
    static P3DModel box(P3DMaterial material) {
        P3DModel m = new P3DModel();
        m.setPrimitiveBox(100, 100, 100, material);
        return m;
    }

    /**
     * Lights are added after beginScene and before renderModel. Each call grabs a new array, so
     * the results of earlier draws stay intact.
     */
    int[] draw(P3DModel m, P3DLight... lights) throws InterruptedException {
        d.beginScene();
        for (P3DLight l : lights) {
            d.addLight(l);
        }
        d.renderModel(m);
        d.endScene();
        return pixels();
    }

    int[] pixels() throws InterruptedException {
        // With forceRGB true the grabber gives packed ARGB ints, whatever the image's own colour
        // model.
        PixelGrabber pg = new PixelGrabber(d.getSceneImage(), 0, 0, SIZE, SIZE, true);
        pg.grabPixels();
        int[] p = (int[]) pg.getPixels();
        for (int i = 0; i < p.length; i++) {
            // Drops the alpha byte so a pixel compares directly with 0 or with 0xFE0000.
            p[i] &= 0xFFFFFF;
        }
        return p;
    }

    /**
     * Sum of the three 8-bit channels, 0 to 765, used only to order two shades.
     */
    static int brightness(int rgb) {
        return (rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF);
    }

    static URL png(int rgb) throws Exception {
        BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 4; i++) {
            // i / 2 and i % 2 walk the four texels (0,0), (0,1), (1,0) and (1,1), so the texture
            // is one flat colour whatever the mapping.
            img.setRGB(i / 2, i % 2, rgb);
        }
        File f = File.createTempFile("texture", ".png");
        // The file is kept until the JVM exits, as the texture is given only its URL.
        f.deleteOnExit();
        ImageIO.write(img, "png", f);
        return f.toURI().toURL();
    }

    @Test
    public void directionalLightBrightensTheFaceItMeetsFlatAndGouraud() throws Exception {
        P3DModel m = box(new P3DMaterial());
        // Normals are computed once before both passes. The light direction (0, 0, 1) points from
        // the camera toward the origin, onto the face nearest the camera.
        m.calcNormals();
        for (boolean gouraud : new boolean[] {false, true}) {
            d.setEnableGouraudShading(gouraud);
            // The ambient-only frame must already differ from the background, so the brightness
            // comparison is between two lit frames.
            int ambient = draw(m, new P3DAmbientLight())[CENTRE];
            int lit = draw(m, new P3DAmbientLight(),
                    new P3DDirectionalLight(new P3DVector(0, 0, 1)))[CENTRE];
            assertNotEquals(BACKGROUND, ambient);
            assertTrue("gouraud " + gouraud, brightness(lit) > brightness(ambient));
        }
    }

    @Test
    public void primitivesAreDrawn() throws Exception {
        P3DMaterial mat = new P3DMaterial();
        P3DModel cylinder = new P3DModel();
        cylinder.setPrimitiveCyllinder(100, 50, 50, 12, mat);
        P3DModel sphere = new P3DModel();
        sphere.setPrimitiveSphere(50, 8, 12, mat);
        P3DModel torus = new P3DModel();
        torus.setPrimitiveTorus(30, 60, 8, 12, mat);
        for (P3DModel m : new P3DModel[] {box(mat), cylinder, sphere, torus}) {
            int[] p = draw(m, new P3DAmbientLight());
            assertNotEquals(BACKGROUND, p[CENTRE]);
            // Pixel (0, 0), the top-left corner, must stay background, so a shape that fills the
            // whole view fails.
            assertEquals(BACKGROUND, p[0]);
        }
    }

    @Test
    public void reverseFaceTurnsAFaceAwayFromTheCamera() throws Exception {
        P3DModel m = new P3DmqoLoader().loadModel(P3DmqoLoaderTest.HERE, "two.mqo");
        assertNotEquals(BACKGROUND, draw(m, new P3DAmbientLight())[CENTRE]);
        // After reverseFace the centre shows background, so faces turned away from the camera are
        // not drawn.
        m.reverseFace();
        assertEquals(BACKGROUND, draw(m, new P3DAmbientLight())[CENTRE]);
    }

    @Test
    public void translateMovesTheModelAndPopMatrixRestoresIt() throws Exception {
        P3DModel m = box(new P3DMaterial());
        // Pixel (85, 50), 35 pixels right of the centre. Moving the box by +x must land it there
        // and clear the centre.
        int right = CENTRE + 35;
        d.beginScene();
        d.addLight(new P3DAmbientLight());
        d.translate(200, 0, 0);
        d.renderModel(m);
        d.endScene();
        int[] moved = pixels();
        assertEquals(BACKGROUND, moved[CENTRE]);
        assertNotEquals(BACKGROUND, moved[right]);

        // This frame has no translate outside the push/pop pair, so the box is expected back at
        // the centre. That also needs beginScene not to keep the first frame's translate.
        d.beginScene();
        d.addLight(new P3DAmbientLight());
        d.pushMatrix();
        d.translate(200, 0, 0);
        d.popMatrix();
        d.renderModel(m);
        d.endScene();
        int[] restored = pixels();
        assertNotEquals(BACKGROUND, restored[CENTRE]);
        assertEquals(BACKGROUND, restored[right]);
    }

    @Test
    public void textureAndEnvironmentMapShowTheirTexels() throws Exception {
        P3DTexture tex = new P3DTexture(png(0xFF0000));
        tex.setEnable(true);
        P3DMaterial mat = new P3DMaterial(P3DColor.WHITE, 1, 0, 0, 0, 5);
        mat.texture = tex;
        P3DModel m = box(mat);
        P3DLight white = new P3DAmbientLight(P3DColor.WHITE);
        // Without the texture the white face would come out white.
        assertEquals(0xFE0000, draw(m, white)[CENTRE]);

        P3DTexture env = new P3DTexture(png(0x00FF00));
        env.setEnable(true);
        // The environment map is set on the device, not on the material. The box drawn next has a
        // fresh untextured material, so the green must come from the map.
        d.setEnvmapTexture(env);
        d.setEnableEnvmap(true);
        assertEquals(0x00FE00, draw(box(new P3DMaterial(P3DColor.WHITE, 1, 0, 0, 0, 5)), white)[CENTRE]);
    }

    @Test
    public void rayPickingFindsTheNearestFrontFace() {
        P3DModel m = box(new P3DMaterial());
        P3DMatrix world = new P3DMatrix();
        P3DVector from = new P3DVector(0, 0, -500);
        // The direction (0, 0, 2) has length 2, yet the distance is 450 = 500 − 50, measured in
        // world units rather than in steps of the direction.
        P3DFaceHitData hit = d.getModelHitData(from, new P3DVector(0, 0, 2), m, world);
        assertEquals(450, hit.distance, 1e-3);
        assertEquals(-1, hit.normal.z, 1e-6);
        assertEquals(-50, hit.crossPos.z, 1e-3);
        // A ray along +y passes beside the box and a zero direction gives no hit; both return
        // null.
        assertNull(d.getModelHitData(from, new P3DVector(0, 1, 0), m, world));
        assertNull(d.getModelHitData(from, new P3DVector(), m, world));

        // The tilted face's plane passes 4.85 from the origin, yet the ray meets it at x = 20,
        // behind the upright face at x = 10.
        P3DModel two = new P3DModel();
        two.vertexes = new P3DVertex[] {
            new P3DVertex(new P3DVector(10, -5, -5)), new P3DVertex(new P3DVector(10, 15, -5)),
            new P3DVertex(new P3DVector(10, -5, 15)), new P3DVertex(new P3DVector(40, -5, -5)),
            new P3DVertex(new P3DVector(40, 15, -5)), new P3DVertex(new P3DVector(-40, -5, 15))};
        // Face 0 meets the ray at (10, 0, 0), inside its triangle (y ≥ −5, z ≥ −5, y + z ≤ 10),
        // and the expected distance 10 picks it over face 1.
        two.faces = new int[][] {{0, 1, 2}, {3, 4, 5}};
        hit = d.getModelHitData(new P3DVector(), new P3DVector(1, 0, 0), two, world);
        assertEquals(10, hit.distance, 1e-3);
        assertEquals(10, hit.crossPos.x, 1e-3);
    }
}
