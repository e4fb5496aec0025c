/*
 * Reads an MQO text model line by line from a class-path resource and builds one P3DModel.
 * loadModel hands each trimmed top-level line to loadMain. loadMain either fills the shared
 * material table or parses an object through loadObject, loadVertexes and loadFaces, and
 * compoundModel appends each visible object to the running model. Every helper reads from the same
 * BufferedReader, so each must consume exactly its chunk's lines and leave the reader on the next
 * one. Material slot 0 is always a default white material, which is why face material indices are
 * stored one higher than in the file.
 */
package selvara.core.render;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import selvara.core.math.P3DVector;
import selvara.core.render.exception.P3DModelLoadException;

public class P3DmqoLoader extends P3DLoader
{
    /**
     * Material table shared by every object in the file; index 0 is the default and file material
     * k sits at k+1, which is what matn points into.
     */
    private P3DMaterial[] mats;
    /**
     * Running result: stays null until the first visible object, then grows with each later one.
     */
    private P3DModel model;

    /**
     * Returns the merged model with mats attached, or null if anything throws while reading or
     * parsing; the failure is only printed.
     */
    @Override
    public P3DModel loadModel(Component c, String path)
    {
        this.c = c;
        // dir keeps everything up to and including the last separator, so textures resolve beside
        // the model: "models/stage.mqo" gives "models/", a bare "stage.mqo" gives "".
        int index = path.lastIndexOf("/");
        if (index==-1)
        {
            index = path.lastIndexOf("\\");
        }
        if (index==-1)
        {
            dir = "";
        }
        else
        {
            dir = path.substring(0, index+1);
        }
        model=null;
        mats=null;
        // The lookup goes through the component's class, so a relative path is taken from that
        // class's package.
        try (BufferedReader br = new BufferedReader( new InputStreamReader( c.getClass().getResourceAsStream(path))))
        {
            String line ;
            while ((line=br.readLine())!=null)
            {
                loadMain(line.trim(), br);
            }
            // A file with no Material chunk gets the same default as slot 0, so faces with matn 0
            // always find a material.
            if (mats==null)
            {
                mats = new P3DMaterial[1];
                mats[0] = new P3DMaterial();
                mats[0].color = new P3DColor(1.0f, 1.0f, 1.0f);
                mats[0].ambient = 0.8f;
                mats[0].diffuse = 0.8f;
                mats[0].emissive = 0.0f;
                mats[0].specular = 0.0f;
                mats[0].power = 5.0f;
            }
            // If no visible object was read, model is still null here; the resulting exception
            // goes to the catch below, so the method returns null.
            model.mats = mats;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                throw new P3DModelLoadException("モデルのロードに失敗しました");
            }
            catch (P3DModelLoadException e1)
            {
                e1.printStackTrace();
                return null;
            }
        }
        return model;
    }

    /**
     * The count in a header such as "Material 3 {" is the digits left by getNumber.
     */
    private void loadMain(String line, BufferedReader br) throws Exception
    {
        if (line.startsWith("Material"))
        {
            loadMaterial(line, Integer.parseInt(getNumber(line)), br);
        }
        if (line.startsWith("Object"))
        {
            P3DModel object = loadObject(line, br);
            if (object!=null)
            {
                if (model!=null)
                {
                    model = compoundModel(model, object);
                }
                else
                {
                    model = object;
                }
            }
        }
    }

    /**
     * Rebuilds the table with num+1 slots and reads exactly num material lines. The keys must
     * appear in the order col, dif, amb, emi, spc, power, because each search starts after the
     * previous key.
     */
    private void loadMaterial(String line,int num, BufferedReader br)throws Exception
    {
        mats = new P3DMaterial[num+1];
        mats[0] = new P3DMaterial();
        mats[0].color = new P3DColor(1.0f, 1.0f, 1.0f);
        mats[0].ambient = 0.8f;
        mats[0].diffuse = 0.8f;
        mats[0].emissive = 0.0f;
        mats[0].specular = 0.0f;
        mats[0].power = 5.0f;
        for (int i=1 ;i<= num;i++)
        {
            mats[i] = new P3DMaterial();
            line = br.readLine().trim();
            // The two quote searches cut away the quoted material name, leaving the text where its
            // attributes start.
            line = line.substring(line.indexOf("\"")+2);
            line = line.substring(line.indexOf("\"")+2);
            // +4 skips "col("; only the first three values inside are used, as red, green and
            // blue.
            line = line.substring(line.indexOf("col")+4);
            String[] vNumS = line.substring(0, line.indexOf(")") ).split(" ");
            mats[i].color.set(Float.parseFloat(vNumS[0]), Float.parseFloat(vNumS[1]),Float.parseFloat(vNumS[2]));
            line = line.substring(line.indexOf("dif")+4);
            mats[i].diffuse = Float.parseFloat(line.substring(0,line.indexOf(")")));
            line = line.substring(line.indexOf("amb")+4);
            mats[i].ambient = Float.parseFloat(line.substring(0,line.indexOf(")")));
            line = line.substring(line.indexOf("emi")+4);
            mats[i].emissive = Float.parseFloat(line.substring(0,line.indexOf(")")));
            line = line.substring(line.indexOf("spc")+4);
            mats[i].specular = Float.parseFloat(line.substring(0,line.indexOf(")")));
            // +6 skips "power("; the three-letter keys above skip 4 for the same reason.
            line = line.substring(line.indexOf("power")+6);
            mats[i].power = Float.parseFloat(line.substring(0,line.indexOf(")")));
            // tex("file") is optional; +5 skips tex(" and the file name runs to the closing quote,
            // resolved against dir.
            if (line.indexOf("tex")!=-1)
            {
                line = line.substring(line.indexOf("tex")+5);
                mats[i].texture.loadImage(c.getClass().getResource(dir+line.substring(0,line.indexOf("\""))));
                mats[i].texture.enable = true;
            }
        }
    }

    /**
     * Reads one object chunk up to a line that is exactly "}". It returns null when visible is 0,
     * so a hidden object's lines are still consumed but the object itself is dropped.
     */
    private P3DModel loadObject(String line, BufferedReader br) throws Exception
    {
        P3DModel m = new P3DModel();
        boolean enableLoad = true;
        // The face block's closing brace ends this loop, because loadFaces leaves it unread; the
        // object's own closing brace then falls to loadModel's loop, which ignores it. The
        // trailing spaces in "vertex " and "face " stop longer keywords with the same start from
        // matching.
        while (!(line = br.readLine().trim()).equals("}"))
        {
            if (line.startsWith("visible "))
            {
                enableLoad = (Integer.parseInt(getNumber(line))!=0);
            }
            if (line.startsWith("vertex "))
            {
                loadVertexes(line, Integer.parseInt(getNumber(line)), m,br);
            }
            if (line.startsWith("face "))
            {
                loadFaces(line, Integer.parseInt(getNumber(line)), m,br);
            }
        }
        return enableLoad ? m : null;
    }

    /**
     * Reads num "x y z" lines, then one more line, the vertex block's closing brace, so
     * loadObject's loop does not stop on it.
     */
    private void loadVertexes(String line, int num, P3DModel m, BufferedReader br)throws Exception
    {
        m.vertexes = new P3DVertex[num];
        for (int i=0 ;i<num ;i++)
        {
            line = br.readLine().trim();
            String[] e = line.split(" ");
            // Negating z mirrors the model, which reverses every face's winding; loadFaces
            // reverses each face's vertex order to match.
            m.vertexes[i] = new P3DVertex( new P3DVector( Float.parseFloat(e[0]), Float.parseFloat(e[1]),-Float.parseFloat(e[2])));
        }
        br.readLine();
    }

    /**
     * Parses lines like "3 V(0 1 2) M(0) UV(0 0 1 0 1 1)"; M must come before UV, because the UV
     * search starts after the M.
     */
    private void loadFaces(String line, int num, P3DModel m, BufferedReader br)throws Exception
    {
        m.faces = new int[num][];
        m.uv = new float[num][];
        m.matn = new int[num];
        for (int i=0 ;i<num ;i++)
        {
            line = br.readLine().trim();
            // Only the text up to the V is scanned for digits, so "3 V(0 1 2)" gives 3 without the
            // vertex numbers mixed in.
            int faceNum = Integer.parseInt(getNumber(line.substring(0,line.indexOf("V")+1)));
            line = line.substring(line.indexOf("V")+2);
            String[] vNumS = line.substring(0,line.indexOf(")")).split(" ");
            int[] vNum = new int[faceNum];
            // Every vertex after the first is reversed: a triangle 0 1 2 is stored as 0 2 1, a
            // quad 0 1 2 3 as 0 3 2 1.
            if (faceNum==3)
            {
                vNum[0]=Integer.parseInt(vNumS[0]);
                vNum[1]=Integer.parseInt(vNumS[2]);
                vNum[2]=Integer.parseInt(vNumS[1]);
            }
            else if (faceNum==4)
            {
                vNum[0]=Integer.parseInt(vNumS[0]);
                vNum[1]=Integer.parseInt(vNumS[3]);
                vNum[2]=Integer.parseInt(vNumS[2]);
                vNum[3]=Integer.parseInt(vNumS[1]);
            }
            m.faces[i] = vNum;
            if (faceNum!=2)
            {
                if (line.indexOf("M")!=-1)
                {
                    line = line.substring(line.indexOf("M")+2);
                    // +2 skips "M("; adding one steps past the default slot, so M(0) becomes matn
                    // 1.
                    m.matn[i] = Integer.parseInt(line.substring(0,line.indexOf(")"))) + 1;
                }
                else
                {
                    m.matn[i] = 0;
                }
                if (line.indexOf("UV")!=-1)
                {
                    float[] uv = new float[faceNum*2];
                    line = line.substring(line.indexOf("UV")+3);
                    String[] uvS = line.substring(0,line.indexOf(")")).split(" ");

                    // UV pairs are reordered exactly like the vertices, so each pair stays with
                    // its vertex.
                    if (faceNum==3)
                    {
                        uv[0] = Float.parseFloat(uvS[0]);
                        uv[1] = Float.parseFloat(uvS[1]);
                        uv[2] = Float.parseFloat(uvS[4]);
                        uv[3] = Float.parseFloat(uvS[5]);
                        uv[4] = Float.parseFloat(uvS[2]);
                        uv[5] = Float.parseFloat(uvS[3]);
                    }
                    else if (faceNum==4)
                    {
                        uv[0] = Float.parseFloat(uvS[0]);
                        uv[1] = Float.parseFloat(uvS[1]);
                        uv[2] = Float.parseFloat(uvS[6]);
                        uv[3] = Float.parseFloat(uvS[7]);
                        uv[4] = Float.parseFloat(uvS[4]);
                        uv[5] = Float.parseFloat(uvS[5]);
                        uv[6] = Float.parseFloat(uvS[2]);
                        uv[7] = Float.parseFloat(uvS[3]);
                    }
                    m.uv[i] = uv;
                }
                else
                {
                    // Faces without UV get a zero-filled array of the same length.
                    m.uv[i] = new float[faceNum*2];
                }
            }
        }
    }

    /**
     * Concatenates two models. m2's face indices are offset by m1's vertex count: with 8 vertices
     * in m1, m2's face 0 2 1 becomes 8 10 9. Material indices are copied unchanged because every
     * object shares mats.
     */
    private P3DModel compoundModel(P3DModel m1, P3DModel m2)
    {
        P3DModel m = new P3DModel();
        m.vertexes = new P3DVertex[m1.vertexes.length + m2.vertexes.length];
        for (int i=0 ;i<m1.vertexes.length ;i++)
        {
            m.vertexes[i] = m1.vertexes[i];
        }
        for (int i=0 ;i<m2.vertexes.length ;i++)
        {
            m.vertexes[i+m1.vertexes.length] = m2.vertexes[i];
        }

        m.faces = new int[m1.faces.length + m2.faces.length][];
        for (int i=0 ;i<m1.faces.length ;i++)
        {
            m.faces[i] = m1.faces[i];
        }
        for (int i=0 ;i<m2.faces.length ;i++)
        {
            m.faces[i+m1.faces.length] = m2.faces[i];
            for (int j=0 ;j<m.faces[i+m1.faces.length].length ;j++)
            {
                // The offset is written into m2's own face arrays, which the merged model
                // references directly.
                m.faces[i+m1.faces.length][j] += m1.vertexes.length;
            }
        }

        m.uv = new float[m1.uv.length + m2.uv.length][];
        for (int i=0 ;i<m1.uv.length ;i++)
        {
            m.uv[i] = m1.uv[i];
        }
        for (int i=0 ;i<m2.uv.length ;i++)
        {
            m.uv[i+m1.uv.length] = m2.uv[i];
        }

        m.matn = new int[m1.matn.length + m2.matn.length];
        for (int i=0 ;i<m1.matn.length ;i++)
        {
            m.matn[i] = m1.matn[i];
        }
        for (int i=0 ;i<m2.matn.length ;i++)
        {
            m.matn[i+m1.matn.length] = m2.matn[i];
        }
        return m;
    }

    /**
     * Drops every non-digit: "vertex 24 {" gives "24". Minus signs and decimal points are dropped
     * as well, and separate numbers run together.
     */
    private String getNumber(String s)
    {
        return s.replaceAll("[^0-9]", "");
    }
}
