/**
 * getArgs exposes the handler's arguments as an int array.
 */
public interface Handler {
    int getId();
    void setId(int value);

    int[] getArgs();

    boolean accept(Message m);
    void dispatch(Message m);
}
