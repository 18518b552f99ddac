/*
 * Static helpers over named MIDP record stores; every failure comes back as null, 0 or false
 * instead of an exception.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStorage
{
    /**
     * Record IDs start at 1; an empty store, a missing store or any error yields null.
     */
    public static byte[] readRecord(final String name, final int recordID) {
        if (recordID < 1) {
            return null;
        }
        if (name == null) {
            return null;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() <= 0) {
                return null;
            }
            final byte[] buffer = new byte[rs.getRecordSize(recordID)];
            rs.getRecord(recordID, buffer, 0);
            return buffer;
        }
        catch (final Exception e) {
            return null;
        }
        finally {
            close(rs);
        }
    }
    
    /**
     * Overwrites recordID when the store already holds at least that many records, otherwise
     * appends; returns the ID written, or 0 on failure.
     */
    public static int writeRecord(final String name, final int recordID, final byte[] buffer) {
        if (name == null || buffer == null) {
            return 0;
        }
        int id = 0;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (recordID > 0 && rs.getNumRecords() >= recordID) {
                id = recordID;
                rs.setRecord(recordID, buffer, 0, buffer.length);
            }
            else {
                id = rs.addRecord(buffer, 0, buffer.length);
            }
            return id;
        }
        catch (final Exception e) {
            return 0;
        }
        finally {
            close(rs);
        }
    }
    
    private static void close(final RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
        catch (final Exception ex) {}
    }
    
    /**
     * Opens without creating, so a missing store raises and returns false.
     */
    public static boolean exists(final String name) {
        try {
            final RecordStore rs = RecordStore.openRecordStore(name, false);
            rs.closeRecordStore();
            return true;
        }
        catch (final Exception e) {
            return false;
        }
    }
    
    public static void deleteStore(final String name) {
        if (name == null) {
            return;
        }
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (final Exception ex) {}
    }
}
