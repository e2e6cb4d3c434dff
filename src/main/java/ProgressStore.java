/*
 * Saves and loads a best score and a game save in one MIDP record store, turning each into bytes
 * through Data streams. Each read or write opens the store, which first adds empty records until
 * records 1 and 2 exist, and then closes it again. An empty record reads as null, so getBestScore
 * then gives 0 and restore leaves the GameSave as it was. Store and stream failures are printed
 * and not thrown, so callers never see an exception.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps the best score and the saved game in one record store: record 1 holds the best score as
 * an int, record 2 the GameSave. Both records are made empty when the store is new.
 */
public class ProgressStore {
    private final String storeName = "TrainProgress";
    private final int bestRecord = 1;
    private final int saveRecord = 2;

    public int getBestScore() {
        byte[] data = read(bestRecord);
        if (data == null) {
            return 0;
        }
        try {
            // readInt takes four bytes; a shorter record throws an IOException, and the score then
            // falls back to 0.
            return new DataInputStream(new ByteArrayInputStream(data)).readInt();
        }
        catch (IOException e) {
            return 0;
        }
    }

    public void setBestScore(int score) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // Four big-endian bytes, the form that readInt in getBestScore expects.
            new DataOutputStream(bytes).writeInt(score);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        write(bestRecord, bytes.toByteArray());
    }

    public void save(GameSave save) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            save.save(new DataOutputStream(bytes));
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        write(saveRecord, bytes.toByteArray());
    }

    /**
     * Leaves the GameSave as it is when no game is stored.
     */
    public void restore(GameSave save) {
        byte[] data = read(saveRecord);
        if (data == null) {
            return;
        }
        try {
            save.restore(new DataInputStream(new ByteArrayInputStream(data)));
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private RecordStore open() throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        // Record IDs in a new store start at 1, so a new store gets records 1 and 2 here, both
        // empty; later opens find the next ID already past 2 and add nothing.
        while (store.getNextRecordID() <= saveRecord) {
            store.addRecord(new byte[0], 0, 0);
        }
        return store;
    }

    /**
     * An empty record reads as null.
     */
    private byte[] read(int id) {
        try {
            RecordStore store = open();
            byte[] data = store.getRecord(id);
            store.closeRecordStore();
            // A record of no bytes can come back as null or as an empty array, and both read as no
            // data.
            return (data == null || data.length == 0) ? null : data;
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void write(int id, byte[] data) {
        try {
            RecordStore store = open();
            // setRecord replaces the whole record, so a shorter save leaves none of the older
            // bytes behind.
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
