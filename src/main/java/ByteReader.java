/**
 * Pairs a byte array and an id with a position, pos.
 */
final class ByteReader
{

    byte data[];
    int pos;
    int id;

    ByteReader(byte data[], int id)
    {
        this.data = data;
        this.id = id;
    }
}
