/*
 * Keeps five settings in one record of the RMS store "settings". The record holds, in order, a
 * boolean, a byte, a boolean, a byte and a boolean, matching the field order here. load reads the
 * first enumerated record. If anything fails, it uses defaults and writes them when the store is
 * empty. save overwrites record id 1 with the current values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SettingsStore {
    public static boolean soundOn;

    private static int musicVolume;

    private static boolean sfxOn;

    private static int sfxVolume;

    public static boolean vibrationOn;

    private static RecordStore store;

    public static void load() {
        boolean loaded = true;
        try {
            store = RecordStore.openRecordStore("settings", false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            // Takes whichever record the enumeration yields first. With no record, nextRecordId
            // throws, which sends control to the defaults.
            int recordId = enumeration.nextRecordId();
            byte[] data = store.getRecord(recordId);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            soundOn = dis.readBoolean();
            // Volumes are stored as a single signed byte, so values must stay within -128..127;
            // the default 100 fits.
            musicVolume = dis.readByte();
            sfxOn = dis.readBoolean();
            sfxVolume = dis.readByte();
            vibrationOn = dis.readBoolean();
            store.closeRecordStore();
        } catch (Exception e) {
            loaded = false;
        }
        // Defaults replace every field, even ones read before a failure partway through the
        // record.
        if (!loaded) {
            soundOn = true;
            musicVolume = 100;
            sfxOn = true;
            sfxVolume = 100;
            vibrationOn = true;
            try {
                store = RecordStore.openRecordStore("settings", true);
                // A record is added only to an empty store, so an existing record that could not
                // be read is not duplicated.
                if (store.getNumRecords() == 0) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeBoolean(soundOn);
                    dos.writeByte(musicVolume);
                    dos.writeBoolean(sfxOn);
                    dos.writeByte(sfxVolume);
                    dos.writeBoolean(vibrationOn);
                    store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
                }
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    public static void save() {
        try {
            store = RecordStore.openRecordStore("settings", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(soundOn);
            dos.writeByte(musicVolume);
            dos.writeBoolean(sfxOn);
            dos.writeByte(sfxVolume);
            dos.writeBoolean(vibrationOn);
            // Writes to id 1, the id RMS gives the first record added to a new store. If that
            // record is missing, the exception is swallowed and nothing is saved.
            store.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
