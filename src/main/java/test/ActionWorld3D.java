/*
 * Test program for walking around a stage model. The applet, or main through a JFrame, adds a
 * Panel3D whose thread repaints about every 33 ms. Each paintComponent renders the stage with
 * P3DDevice from a camera at pos facing ang, draws overlay text, then calls move, so walking and
 * wall collision advance once per paint. Holding the left mouse button walks forward, the mouse's
 * horizontal distance from the centre turns, and five horizontal rays keep pos out of walls. The L
 * and M keys toggle the ambient light and the help text.
 */
package test;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.DecimalFormat;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JPanel;

import selvara.core.math.P3DMatrix;
import selvara.core.math.P3DVector;
import selvara.core.render.P3DAmbientLight;
import selvara.core.render.P3DColor;
import selvara.core.render.P3DDevice;
import selvara.core.render.P3DDirectionalLight;
import selvara.core.render.P3DFaceHitData;
import selvara.core.render.P3DModel;
import selvara.core.render.P3DmqoLoader;

/**
 * ActionWorld3Dのステージを走り回るテスト。
 * フィールド描画とキャラクターの当たり判定のテスト。
 *
 */
public class ActionWorld3D extends JApplet
{
    private static final long serialVersionUID = 1L;
    /**
     * Panel and render-target size; WID/2 is the mouse x at which the view does not turn.
     */
    private static final int WID = 512;
    private static final int HEI = 384;

    @Override
    public void init()
    {
        setSize( WID, HEI);
        setPreferredSize( new Dimension( WID, HEI));
        add( new Panel3D() );
    }

    /**
     * Ends the panel's repaint thread so the panel can be released.
     */
    @Override
    public void destroy()
    {
        ((Panel3D) getContentPane().getComponent(0)).t.interrupt();
    }

    /**
     * Outside a browser, init is called by hand before the applet goes into the frame.
     */
    public static void main(String[] args)
    {
        JFrame f = new JFrame("SelvaRa test");
        ActionWorld3D w = new ActionWorld3D();
        w.init();
        f.add( w);
        f.setResizable(false);
        f.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        f.pack();
        f.setLocationRelativeTo( null);
        f.setVisible( true );
    }

    public class Panel3D extends JPanel implements Runnable,KeyListener,MouseListener,MouseMotionListener
    {
        private static final long serialVersionUID = 1L;
        Thread t;
        /**
         * Passes of the repaint loop, used to fade the title.
         */
        int count;
        P3DDevice d;
        float rx,ry,rtx,rty;
        /**
         * Last mouse position; mx also sets the turn rate in move.
         */
        int mx,my;
        P3DVector pos;
        float ang;
        boolean press;
        boolean pressl;
        boolean pressm;
        P3DModel obj;
        /**
         * World matrix from the last render, reused by hitWall so rays meet the model as drawn.
         */
        P3DMatrix m;
        /**
         * Steps walked; drives the camera bob.
         */
        int ws;
        long newFpsTimer;
        long fpstimer;
        int fps;
        int fpsCount;
        boolean light;
        boolean message;

        public Panel3D()
        {
            setFocusable(true);
            addKeyListener(this);
            this.addMouseListener(this);
            this.addMouseMotionListener(this);
            this.setSize( WID, HEI );
            this.setPreferredSize( new Dimension( WID, HEI ) );
            d = new P3DDevice( WID , HEI);
            d.setEnablePerspectiveCorrection(true);
            d.setEnableGouraudShading(true);
            pos = new P3DVector( 0,60,0 );
            obj = new P3DmqoLoader().loadModel( this, "stage.mqo" );
            obj.calcNormals();
            // Starting at the centre keeps ang from drifting before the mouse first moves.
            mx = WID/2;
            my = HEI/2;
            light = true;
            m = new P3DMatrix();
            t = new Thread( this );
            message=true;
            // Started last, after every field that paintComponent and move read has been set.
            t.start();
        }

        @Override
        public void paintComponent(Graphics g)
        {
            Graphics2D g2 = (Graphics2D) g;
            long st = System.nanoTime();
            d.beginScene( );
            d.addLight(new P3DDirectionalLight( new P3DVector( 1, -1, 1 ), new P3DColor(0.2f,0.2f,0.2f)));
            d.addLight(new P3DDirectionalLight( new P3DVector( -1, -1, 1 ), new P3DColor(0.2f,0.2f,0.2f)));
            // Only the ambient light follows the L toggle; the two dim directional lights stay on.
            if(light)d.addLight( new P3DAmbientLight( new P3DColor(0.7f,0.7f,0.7f)));
            // The eye is pos raised by 4·sin²(ws/4), a bob between 0 and 4 that repeats about
            // every 12.6 steps (ws=2 gives about 0.92). The target is 200 units ahead in the xz
            // plane at the same height, so the view stays level.
            d.setSceneCamera( pos.add(new P3DVector( 0, (float)(Math.sin(ws/4f)*Math.sin(ws/4f))*4, 0)),pos.add(new P3DVector( (float)Math.cos(ang)*200,(float)(Math.sin(ws/4f)*Math.sin(ws/4f))*4, (float)Math.sin(ang)*200)) ,new P3DVector( 0, 1, 0 ) );
            d.scale( 10 );
            // Read after scale so the hit tests use the same transform the model is drawn with.
            m = d.getWorldMatrix();
            d.renderModel(obj);
            d.endScene();

            long en = System.nanoTime();
            g.drawImage( d.getSceneImage(),0,0,null);
            if(count<200)
            {
                Font f = g.getFont();
                g.setFont(new Font("Impact",Font.PLAIN,50));
                // Alpha stays 255 up to count 149, then drops by 5 per frame to 5 at count 199;
                // the count<200 test keeps it from going negative.
                g.setColor( new Color(0,200,0,Math.min(1000-count*5,255)));
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.drawString("Action World 3D", 100, 100);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                g.setFont(f);
            }
            // Uses only this frame's render time: 20 ms gives "050.000 FPS".
            String fps = new DecimalFormat("#000.000 FPS").format( 1000f / ( ( en-st ) / 1000000f ) );
            if(message)
            {
                g.setColor( Color.WHITE );
                g.drawString( fps, 0,15);
                g.drawString("'L' on / off light",0,100);
                g.drawString("'M' show / hide message",0,120);
            }
            g.setColor( new Color( 255,255,255,100) );
            g.drawString("Action World 3D 2010(C)pixelfox", 0,HEI-1);
            // Movement is driven by painting, so its speed follows the repaint rate.
            move();
        }

        private void move()
        {
            // A pitch target beyond ±90° is pulled halfway back on each call; rx and ry then move
            // a fifth of the way toward their targets.
            if( rtx>Math.toRadians(90))rtx += (Math.toRadians(90)-rtx)/2;
            if( rtx<-Math.toRadians(90))rtx += (-Math.toRadians(90)-rtx)/2;
            rx += (rtx-rx)/5;
            ry += (rty-ry)/5;
            if( press)
            {
                // Each frame with the button held adds 10 units along ang and one bob step.
                pos.addEqual( new P3DVector( (float)Math.cos( ang )*10, 0,(float)Math.sin(ang)*10));
                ws++;
            }
            // Rays at -60, -30, 0, 30 and 60 degrees around the heading catch walls ahead and to
            // the sides before this frame's turn is applied.
            hitWall((float) (ang+Math.toRadians(60)));
            hitWall((float) (ang+Math.toRadians(30)));
            hitWall( ang );
            hitWall((float) (ang-Math.toRadians(30)));
            hitWall((float) (ang-Math.toRadians(60)));
            // Turn speed grows with distance from the centre: at x = 0 it is 256/3000 ≈ 0.085
            // radians per frame, and positions left of centre increase ang.
            ang += ( WID/2f - mx)/3000f;
            fps();
        }

        /**
         * Pushes pos out along the wall normal until the wall that a horizontal ray at this angle
         * hits is 30 units away along the ray. Example: for a wall whose normal points straight back
         * along the ray, dot is -1, pn becomes the ray direction, and a hit at 25 moves pos back
         * by 5.
         */
        private void hitWall( float ang)
        {
            P3DFaceHitData data = d.getModelHitData(pos, new P3DVector( (float)Math.cos(ang) , 0 , (float)Math.sin(ang)),obj,m);
            if( data!=null )
            {
                if( data.distance<30)
                {
                    P3DVector pn = new P3DVector( (float)Math.cos(ang) , 0 , (float)Math.sin(ang));
                    // Zeroing y keeps the push horizontal, so sloped faces never lift or sink the
                    // player.
                    data.normal.y=0;
                    pn = data.normal.mul( pn.dot( data.normal ));
                    pos.subEqual( pn.mul( 30-data.distance ));
                }
            }
        }

        @Override
        public void run()
        {
            count=0;
            // Runs until the thread is interrupted; repaint only queues a paint, so several
            // requests can merge into one, and count counts loop passes rather than paints.
            while( true)
            {
                repaint();
                count++;
                try{
                    Thread.sleep(33);
                }
                catch( InterruptedException e)
                {
                    return;
                }
            }
        }
        @Override
        public void mouseClicked(MouseEvent e)
        {
        }
        @Override
        public void mouseEntered(MouseEvent e)
        {
        }
        @Override
        public void mouseExited(MouseEvent e)
        {
        }
        @Override
        public void mousePressed(MouseEvent e)
        {
            if( e.getButton()==MouseEvent.BUTTON1)press=true;
        }
        @Override
        public void mouseReleased(MouseEvent e)
        {
            if( e.getButton()==MouseEvent.BUTTON1)press=false;
        }
        /**
         * Dragging shifts the pitch and yaw targets by the pixel movement / 100 and also updates
         * mx, so a drag steers ang too.
         */
        @Override
        public void mouseDragged(MouseEvent e)
        {
                rtx += (e.getY()-my)/100f;
                rty += (e.getX()-mx)/100f;
                mx = e.getX();
                my = e.getY();
        }
        @Override
        public void mouseMoved(MouseEvent e)
        {
            mx = e.getX();
            my = e.getY();
        }
        @Override
        public void keyPressed(KeyEvent e)
        {
            // pressl and pressm stop a held key's auto-repeat from toggling again until the key is
            // released; only lowercase characters match.
            if( e.getKeyChar()=='l'&&!pressl)
            {
                light = !light;
                pressl=true;
            }
            if( e.getKeyChar()=='m'&&!pressm)
            {
                message = !message;
                pressm=true;
            }
        }
        @Override
        public void keyReleased(KeyEvent e)
        {
            if( e.getKeyChar()=='l')
            {
                pressl=false;
            }
            if( e.getKeyChar()=='m')
            {
                pressm=false;
            }
        }
        @Override
        public void keyTyped(KeyEvent e)
        {
        }
        /**
         * Counts calls and, when nanoTime's whole-second value changes, stores the count in fps
         * and restarts it. The call that crosses into the new second is counted in the second that
         * just ended.
         */
        private void fps()
        {
            fpsCount++;
            newFpsTimer = System.nanoTime() / 1000000000;
            if( fpstimer!=newFpsTimer)
            {
                 fps = fpsCount;
                 fpsCount = 0;
            }
            fpstimer = System.nanoTime() / 1000000000;
        }
    }
}
