/*
 * Checked exception for an attempt to register a null light; it carries only a message.
 */
package selvara.core.render.exception;

/**
 * NullLightを登録しようとした場合に投げられるException
 *
 */
public class P3DNullLightException extends Exception
{
    private static final long serialVersionUID = -5464551199654234506L;

    /**
     * コンストラクタ
     * @param m メッセージ
     */
    public P3DNullLightException(String m)
    {
        super(m);
    }
}
