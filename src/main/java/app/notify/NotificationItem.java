/*
 * Immutable holder for a notification's id, type byte, title and three free-text parameters.
 */
package app.notify;

/**
 * One row of the notifications table.
 */
public class NotificationItem {
    public final long id;
    public final byte type;
    public final String title;
    public final String param1;
    public final String param2;
    public final String param3;

    public NotificationItem(long id, byte type, String title, String param1, String param2, String param3) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
    }

    @Override
    public String toString() {
        // The three parameters are left out of the text.
        return "NotificationItem{id=" + id + ", type=" + type + ", title=" + title + "}";
    }
}
