package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * RMS behind (name, id): each record of the store "name" holds its id, then its bytes.
 */
public final class RecordStorage {
    public static final RecordStorage instance = new RecordStorage();
    private final Hashtable open = new Hashtable();

    private RecordStorage() {
    }

    // Keeps the store open until close(name), so that the calls between them don't reopen it.
    public synchronized void open(String name) {
        try {
            open.put(name, RecordStore.openRecordStore(name, true));
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public synchronized void close(String name) {
        RecordStore store = (RecordStore) open.remove(name);
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public synchronized byte[] read(String name, int id) {
        try {
            RecordStore store = store(name);
            try {
                int record = find(store, id);
                if (record == 0) {
                    return null;
                }
                byte[] data = store.getRecord(record);
                byte[] value = new byte[data.length - 4];
                System.arraycopy(data, 4, value, 0, value.length);
                return value;
            } finally {
                release(name, store);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Stores data under (name, id); an empty array deletes it. Answers false when the store refuses.
    public synchronized boolean write(String name, int id, byte[] data) {
        try {
            RecordStore store = store(name);
            try {
                int record = find(store, id);
                if (data.length == 0) {
                    if (record != 0) {
                        store.deleteRecord(record);
                    }
                    return true;
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeInt(id);
                dos.write(data);
                byte[] bytes = bos.toByteArray();
                if (record == 0) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(record, bytes, 0, bytes.length);
                }
                return true;
            } finally {
                release(name, store);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // The store that open(name) keeps, or the store opened for this call alone.
    private RecordStore store(String name) throws RecordStoreException {
        RecordStore store = (RecordStore) open.get(name);
        return store != null ? store : RecordStore.openRecordStore(name, true);
    }

    private void release(String name, RecordStore store) throws RecordStoreException {
        if (open.get(name) != store) {
            store.closeRecordStore();
        }
    }

    private int find(RecordStore store, int id) throws RecordStoreException, IOException {
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        try {
            while (records.hasNextElement()) {
                int record = records.nextRecordId();
                if (new DataInputStream(new ByteArrayInputStream(store.getRecord(record))).readInt() == id) {
                    return record;
                }
            }
            return 0;
        } finally {
            records.destroy();
        }
    }
}
