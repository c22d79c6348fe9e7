package unnamed;

/**
 * A sink for bytes.
 */
public interface ByteSink
{

    /**
     * Takes a whole byte array, with no offset or length.
     */
    void write(byte[] b) ;

}
