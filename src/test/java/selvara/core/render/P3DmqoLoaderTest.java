package selvara.core.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;

import org.junit.Test;

public class P3DmqoLoaderTest {
    /**
     * The loader resolves names through the component's class, so this one finds files beside
     * this test's package.
     */
    static final Component HERE = new Component() {
        private static final long serialVersionUID = 1L;
    };

    @Test
    public void loadsMaterialsAndMergesVisibleObjects() {
        P3DModel m = new P3DmqoLoader().loadModel(HERE, "two.mqo");

        assertEquals(3, m.mats.length);
        P3DMaterial red = m.mats[2];
        assertEquals(1.0f, red.color.r, 0);
        assertEquals(0.25f, red.color.g, 0);
        assertEquals(0.125f, red.color.b, 0);
        assertEquals(0.7f, red.diffuse, 0);
        assertEquals(0.5f, red.ambient, 0);
        assertEquals(0.1f, red.emissive, 0);
        assertEquals(0.3f, red.specular, 0);
        assertEquals(12f, red.power, 0);

        // "front" and "side" are kept, "hidden" (visible 0) is dropped; z is mirrored and each
        // face's order after the first vertex reversed; side's indices move past front's 4.
        assertEquals(7, m.vertexes.length);
        assertEquals(-10f, m.vertexes[0].position.z, 0);
        assertArrayEquals(new int[] {0, 3, 2, 1}, m.faces[0]);
        assertArrayEquals(new int[] {4, 6, 5}, m.faces[1]);
        assertArrayEquals(new int[] {2, 1}, m.matn);
        assertArrayEquals(new float[] {0, 0, 0, 1, 1, 1, 1, 0}, m.uv[0], 0);
    }

    @Test
    public void missingFileGivesNull() {
        assertNull(new P3DmqoLoader().loadModel(HERE, "none.mqo"));
    }
}
