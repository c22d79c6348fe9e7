/*
 * Holds one boolean flag and serves as a ByteSource.
 */
package unnamed;

public class FlagHolder
implements ByteSource {
    public boolean flag;

    public FlagHolder() {
    }

    public FlagHolder(boolean b) {
        this.flag = b;
    }
}
