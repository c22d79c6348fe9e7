package unnamed;

/**
 * The parameters that a Processor is configured with.
 */
public interface ByteSource {
}
