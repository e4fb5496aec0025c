/*
 * Checked exception raised when registering a light fails; it carries only a message.
 */
package selvara.core.render.exception;

/**
 * ライトの登録に失敗したときに投げられるException
 *
 */
public class P3DLightAddException extends Exception
{
    private static final long serialVersionUID = -5464551199654234506L;

    /**
     * コンストラクタ
     * @param m メッセージ
     */
    public P3DLightAddException(String m)
    {
        super(m);
    }
}
