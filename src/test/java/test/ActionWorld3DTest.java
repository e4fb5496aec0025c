/*
 * Tests ActionWorld3D's panel by calling its mouse and key listener methods directly and painting
 * it into a 512×384 image on the event thread. The checks then read the player's position, heading
 * or light flag, or pixels of the image. Walking and turning show up only after a paint, so each
 * test alternates input events with paint calls. Two tests build their own applet instead, one to
 * open the main window and one to check that destroy stops the panel's thread.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/**
 * Drives a Panel3D through the events its listeners receive and paints it on the event thread.
 * The stage's walls stand 400 units from the start position on every side.
 */
public class ActionWorld3DTest {
    ActionWorld3D.Panel3D p;
    /**
     * Same size as the panel, so pixel (256, 192) is its centre.
     */
    BufferedImage img = new BufferedImage(512, 384, BufferedImage.TYPE_INT_RGB);

    /**
     * The first paint only starts producing the scene image, so it draws nothing yet.
     */
    @Before
    public void start() throws Exception {
        ActionWorld3D w = new ActionWorld3D();
        w.init();
        p = (ActionWorld3D.Panel3D) w.getContentPane().getComponent(0);
        paint();
    }

    void paint() throws Exception {
        // invokeAndWait blocks until the paint has run on the event thread, so the assertions that
        // follow see its result.
        SwingUtilities.invokeAndWait(() -> p.paintComponent(img.createGraphics()));
    }

    void mouse(int id, int x) {
        // Every event sits at y = 192, the vertical centre, with button 1 and click count 1; only
        // x varies.
        MouseEvent e = new MouseEvent(p, id, 0, 0, x, 192, 1, false, MouseEvent.BUTTON1);
        if (id == MouseEvent.MOUSE_MOVED) {
            p.mouseMoved(e);
        } else if (id == MouseEvent.MOUSE_PRESSED) {
            p.mousePressed(e);
        } else {
            // Any other id is treated as a release.
            p.mouseReleased(e);
        }
    }

    void key(int id, char c) {
        KeyEvent e = new KeyEvent(p, id, 0, 0, KeyEvent.getExtendedKeyCodeForChar(c), c);
        if (id == KeyEvent.KEY_PRESSED) {
            p.keyPressed(e);
        } else {
            p.keyReleased(e);
        }
    }

    int whitePixels(int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // Counts pure white pixels in the half-open rectangle, ignoring alpha.
                n += (img.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void mainOpensTheWindow() throws Exception {
        SwingUtilities.invokeAndWait(() -> ActionWorld3D.main(new String[0]));
        Frame f = null;
        for (Frame each : Frame.getFrames()) {
            // The last visible frame with this title wins. It is disposed at the end so it does
            // not stay open after the test.
            if ("SelvaRa test".equals(each.getTitle()) && each.isVisible()) {
                f = each;
            }
        }
        assertNotNull(f);
        assertEquals(512, f.getComponent(0).getWidth());
        assertEquals(384, f.getComponent(0).getHeight());
        f.dispose();
    }

    @Test
    public void destroyEndsTheRepaintThread() throws Exception {
        ActionWorld3D w = new ActionWorld3D();
        w.init();
        Thread t = ((ActionWorld3D.Panel3D) w.getContentPane().getComponent(0)).t;
        w.destroy();
        // Waits at most a second for the thread to end before checking it.
        t.join(1000);
        assertFalse(t.isAlive());
    }

    @Test
    public void holdingTheLeftButtonWalksAlongTheHeading() throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, 256);
        paint();
        paint();
        mouse(MouseEvent.MOUSE_RELEASED, 256);
        paint();
        // Two paints with the button held give 20, so each frame walks 10 units along heading 0,
        // the +x direction, and the paint after the release adds nothing.
        assertEquals(20, p.pos.x, 1e-3);
        assertEquals(0, p.pos.z, 1e-3);
    }

    @Test
    public void mouseLeftOfCentreTurnsTheHeading() throws Exception {
        mouse(MouseEvent.MOUSE_MOVED, 0);
        paint();
        // x = 0 is 256 pixels left of centre, and one paint turns the heading by 256 / 3000 rad.
        // After the mouse returns to the centre, walking goes toward +z.
        assertEquals(256 / 3000f, p.ang, 1e-6);
        mouse(MouseEvent.MOUSE_MOVED, 256);
        mouse(MouseEvent.MOUSE_PRESSED, 256);
        paint();
        assertTrue(p.pos.z > 0);
    }

    @Test
    public void wallStopsThePlayer30UnitsAway() throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, 256);
        for (int i = 0; i < 60; i++) {
            paint();
        }
        // 60 frames at 10 units would reach 600, but the wall at 400 holds x at 370 = 400 − 30.
        assertEquals(370, p.pos.x, 0.5);
    }

    @Test
    public void lTogglesTheAmbientLightOncePerPress() throws Exception {
        paint();
        // Blue channel of a pixel below the centre, kept to compare with the frame after the light
        // goes off.
        int lit = img.getRGB(256, 250) & 0xFF;
        key(KeyEvent.KEY_PRESSED, 'l');
        // The second press without a release does not toggle again. Only after keyReleased does a
        // press switch the light back on.
        key(KeyEvent.KEY_PRESSED, 'l');
        assertFalse(p.light);
        paint();
        assertTrue((img.getRGB(256, 250) & 0xFF) < lit);
        key(KeyEvent.KEY_RELEASED, 'l');
        key(KeyEvent.KEY_PRESSED, 'l');
        assertTrue(p.light);
    }

    @Test
    public void mHidesAndShowsTheHelpText() throws Exception {
        paint();
        assertTrue(whitePixels(0, 85, 160, 125) > 0);
        key(KeyEvent.KEY_PRESSED, 'm');
        paint();
        // After m, the whole upper-left area down to y = 125 has no white pixel. The third check
        // looks at the top strip from 0 to 20 instead.
        assertEquals(0, whitePixels(0, 0, 160, 125));
        key(KeyEvent.KEY_RELEASED, 'm');
        key(KeyEvent.KEY_PRESSED, 'm');
        paint();
        assertTrue(whitePixels(0, 0, 160, 20) > 0);
    }
}
