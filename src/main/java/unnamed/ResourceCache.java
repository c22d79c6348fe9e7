/*
 * Singleton store of numbered byte-array and object slots used by the command script, plus a
 * persisted set of resource ids known to be cached. Slot arrays start at 16 entries and double
 * until any index fits, and changing the owner discards them all. The id set is written to and
 * read from CACHE record -1 as an int count followed by the ids.
 */
package unnamed;

import com.multiby.client.Multiby;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ResourceCache {
    private byte[][] byteSlots = null;
    private Object[] objectSlots = null;
    public static final ResourceCache instance = new ResourceCache();
    private int ownerId = 0;
    private final Hashtable loadedIds = new Hashtable();

    private ResourceCache() {
        this.reset();
    }

    private void reset() {
        this.byteSlots = new byte[16][];
        this.objectSlots = new Object[16];
        // Dropping the old arrays and requesting a collection frees the memory held by the
        // previous owner's resources.
        System.gc();
        Thread.yield();
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
        this.reset();
    }

    public int getOwnerId() {
        // Reports 0 while a reply is pending, whatever owner is set.
        if (Multiby.instance.awaitingResponse) {
            return 0;
        }
        return this.ownerId;
    }

    public void putBytes(int index, byte[] value) {
        // Doubles until the index fits: index 40 grows 16 slots to 32, then to 64.
        while (index >= this.byteSlots.length) {
            byte[][] resized = new byte[this.byteSlots.length << 1][];
            System.arraycopy(this.byteSlots, 0, resized, 0, this.byteSlots.length);
            this.byteSlots = resized;
        }
        this.byteSlots[index] = value;
    }

    public byte[] getBytes(int index) {
        // Unlike getObject, an index past the end throws instead of returning null.
        return this.byteSlots[index];
    }

    public Object getObject(int index) {
        try {
            return this.objectSlots[index];
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    public void putObject(int index, Object value) {
        while (index >= this.objectSlots.length) {
            Object[] resized = new Object[this.objectSlots.length << 1];
            System.arraycopy(this.objectSlots, 0, resized, 0, this.objectSlots.length);
            this.objectSlots = resized;
        }
        this.objectSlots[index] = value;
    }

    public void markLoaded(int id) {
        // Used as a set: only the keys matter, and the value is just some non-null object.
        this.loadedIds.put(new Integer(id), this.loadedIds);
    }

    public void unmarkLoaded(int id) {
        this.loadedIds.remove(new Integer(id));
    }

    public void saveLoadedIds() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(this.loadedIds.size());
            Enumeration keys = this.loadedIds.keys();
            while (keys.hasMoreElements()) {
                // Ids are written in the table's enumeration order, so the saved order is not
                // fixed. Ids 3 and 7 give 12 bytes: the count 2, then both ids.
                dos.writeInt((Integer)keys.nextElement());
            }
        }
        catch (IOException e) {
        }
        RecordStorage.instance.write("CACHE", -1, bos.toByteArray());
    }

    public void loadLoadedIds() {
        byte[] bytes = RecordStorage.instance.read("CACHE", -1);
        if (bytes == null || bytes.length <= 0) {
            return;
        }
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            int size = dis.readInt();
            for (int i = 0; i < size; ++i) {
                // Adds to the current set without clearing it first.
                this.markLoaded(dis.readInt());
            }
        }
        catch (IOException e) {
        }
    }
}
