/*
 * Checked exception for texture errors; the constructor passes only a message up.
 */
package selvara.core.render.exception;

public class P3DTextureException extends Exception
{
    private static final long serialVersionUID = 903738487738558161L;
    public P3DTextureException( String m)
    {
        super( m);
    }
}
