/*
 * Extends FlagHolder with two Node references kept alongside the flag.
 */
package unnamed;

public class FlaggedPair
extends FlagHolder {
    public Node first;
    public Node second;

    public FlaggedPair(boolean flag, Node first, Node second) {
        super(flag);
        this.first = first;
        this.second = second;
    }
}
