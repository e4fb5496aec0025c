/*
 * Checked exception raised when a push or pop fails; it carries a message string.
 */
package selvara.core.render.exception;

/**
 * プッシュ・ポップに失敗した際に投げられるException
 *
 */
public class P3DPushPopException extends Exception
{
    private static final long serialVersionUID = -1715095166553509222L;

    /**
     * コンストラクタ
     * @param m 例外についてのメッセージ
     */
    public P3DPushPopException(String m)
    {
        super(m);
    }
}
