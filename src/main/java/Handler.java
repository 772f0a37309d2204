/**
 * getArgs returns the message types the handler is registered for.
 */
public interface Handler {
    int getId();
    void setId(int value);

    int[] getArgs();

    boolean accept(Message m);
    void dispatch(Message m);
}
