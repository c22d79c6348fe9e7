package unnamed;

public final class ByteSinkImpl implements ByteSource
{
}
