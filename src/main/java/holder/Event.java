/*
 * Wraps a value with a mutable handled flag that starts as the constructor says and can be set
 * either way later, while the content itself never changes.
 */
package holder;

public class Event<T> {
    private final T content;
    private boolean handled;

    public Event(T content, boolean handled) {
        this.content = content;
        this.handled = handled;
    }

    public T getContent() {
        return content;
    }

    /**
     * @return whether the event has been marked as handled.
     */
    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

}
