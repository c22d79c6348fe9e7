package unnamed;

/**
 * Holds a link to a sink.
 */
public interface SinkHolder {

    void connect();

    void setSink(ByteSink sink);

    ByteSink getSink() ;

    /**
     * Same signature as ByteSink.write, taking the whole array.
     */
    void write(byte[] b);

}
