/*
 * Keeps one byte, the level number, as record 1 of the "save" store, which either method creates
 * on first use.
 */
package solvafen;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The highest level loaded so far, kept in the "save" record store.
public final class SaveData {
    static int readLevel() {
        int level = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            // An empty store, or any record store error, leaves the result at 0.
            if (store.getNumRecords() > 0) {
                level = store.getRecord(1)[0];
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        return level;
    }

    static void writeLevel(byte level) {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            byte[] data = {level};
            // The first record added to a new store gets ID 1, which later writes then overwrite.
            if (store.getNumRecords() <= 0) {
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(1, data, 0, 1);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }
}
