/*
 * Checked exception for a failed model load; P3DmqoLoader creates one and catches it itself.
 */
package selvara.core.render.exception;

/**
 * モデルのロードに失敗した際に投げられるException
 *
 */
public class P3DModelLoadException extends Exception
{
    private static final long serialVersionUID = -2449341081667932523L;

    /**
     * コンストラクタ
     * @param m メッセージ
     */
    public P3DModelLoadException(String m)
    {
        super(m);
    }
}
