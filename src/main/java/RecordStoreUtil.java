/*
 * Static helpers around the MIDP record store and class-path resources. Each record method opens
 * the named store, performs one operation and closes it again, and reports failure through its
 * return value instead of throwing. Integers are packed into four bytes, most significant first,
 * for storage.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreUtil {

    /**
     * Opens with create set to true, so the store exists afterwards; returns false only if opening
     * or closing throws.
     */
    public static boolean createRecordStore(String storeName) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            rs.closeRecordStore();
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Opening without create throws when the store is absent, and that exception becomes false.
     */
    public static boolean recordStoreExists(String storeName) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            rs.closeRecordStore();
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Returns the new record id, or -1 on any failure.
     */
    public static int addRecord(String storeName, byte[] data) {
        int id = -1;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            id = rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception ex) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return id;
    }

    public static boolean setRecord(String storeName, int recordId,
                                     byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            rs.setRecord(recordId, data, 0, data.length);
            rs.closeRecordStore();
            return true;
        } catch (Exception ex) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * On failure it returns a one-byte array holding -1, which callers must tell apart from real
     * data.
     */
    public static byte[] readRecord(String storeName, int recordId) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            byte[] data = new byte[rs.getRecordSize(recordId)];
            rs.getRecord(recordId, data, 0);
            rs.closeRecordStore();
            return data;
        } catch (Exception ex) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return new byte[] { -1};
    }

    /**
     * Masking each byte with 0xFF stops sign extension; for example, bytes 0, 0, 1, -1 give 256 +
     * 255 = 511.
     */
    public static int bytesToInt(byte ra, byte rb, byte rc, byte rd) {
        return ( (ra & 0xFF) << 24) +
               ( (rb & 0xFF) << 16) +
               ( (rc & 0xFF) << 8) +
               (rd & 0xFF);
    }

    /**
     * Inverse of bytesToInt: the most significant byte goes first.
     */
    public static byte[] intToBytes(int ri) {
        byte[] rba = new byte[4];
        rba[0] = (byte) ( ( ri >> 24) & 0xFF);
        rba[1] = (byte) ( ( ri >> 16) & 0xFF);
        rba[2] = (byte) ( ( ri >> 8) & 0xFF);
        rba[3] = (byte) (ri & 0xFF);
        return rba;
    }

    /**
     * Reads the resource relative to this class; returns null only when building the stream
     * throws.
     */
    public static DataInputStream openResource(String resource) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(RecordStoreUtil.class.
                                      getResourceAsStream(resource));
        } catch (Exception ex) {
        }
        return dis;
    }
}
