package V3;

import java.util.EventObject;

/**
 * Event raised by the RichEditor page through its script bridge; the type says which callback ran.
 */
public class JsEvent extends EventObject {
    public static final int INTERACTION = 1;
    public static final int SAVE_NOTE = 2;
    public static final int BOOKMARK_SYNC = 3;
    public static final int STATE_SYNC = 4;
    public static final int URL_CLICKED = 5;

    /**
     * One of the constants above; the constructor accepts any int, so a listener should allow for
     * other values.
     */
    private final int type;

    public JsEvent(Object source, int type) {
        super(source);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
