package com.bririlin.framework.midp.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Ein Datenspeicher über einem <code>RecordStore</code>, dessen Records über ihre Id gelesen und
 * geschrieben werden
 */
public abstract class PersistentStore {

    /** Der geöffnete RecordStore, oder null */
    protected RecordStore recordStore = null;

    /** Der Name des RecordStores */
    private String storeName = null;


    /**
     * Erzeuge einen neuen <code>PersistentStore</code>
     * @param storeName Der Name des RecordStores
     */
    public PersistentStore(String storeName) {
        this.storeName = storeName;
    }


    /**
     * Lege die Records eines neuen, leeren Speichers an.
     */
    protected abstract boolean initStore();


    /**
     * Öffne den Speicher, wenn er nicht offen ist. Ein neuer, leerer Speicher wird angelegt.
     */
    public void open() {

        // Open is idempotent while the store stays open.
        if (recordStore != null) {
            return;
        }
        try {
            // Creates the record store if it does not exist yet.
            recordStore = RecordStore.openRecordStore(storeName, true);
            // An empty store is new and gets its record layout from initStore. Its result is
            // ignored.
            if (recordStore.getNumRecords() == 0) {
                initStore();
            }
        } catch (Exception ex) {
            // If opening throws, recordStore may stay null. Later puts then only print the error,
            // and reads give null or 0.
            System.out.println("PersistentStore.open() " + storeName);
            ex.printStackTrace();
        }
    }


    /**
     * Schließe den Speicher, damit das Geschriebene erhalten bleibt.
     */
    public void commit() {

        if (recordStore == null) {
            return;
        }
        try {
            // Commit closes the store; the next open reopens it.
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Cleared even when closing failed, so the next open tries a fresh open.
        recordStore = null;
    }


    public void put(int id, String value) {

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // writeUTF writes a two-byte length, then the characters. A null value throws inside
            // the try, and the record keeps its old bytes.
            new DataOutputStream(bytes).writeUTF(value);
            recordStore.setRecord(id, bytes.toByteArray(), 0, bytes.size());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void put(int id, int value) {

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Four bytes, high byte first.
            new DataOutputStream(bytes).writeInt(value);
            recordStore.setRecord(id, bytes.toByteArray(), 0, bytes.size());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public String getString(int id) {

        try {
            // A record created empty has no data, and any read error also lands here: both give
            // null, as getInt gives 0.
            return read(id).readUTF();
        } catch (Exception ex) {
            return null;
        }
    }


    public int getInt(int id) {

        try {
            return read(id).readInt();
        } catch (Exception ex) {
            return 0;
        }
    }


    private DataInputStream read(int id) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(id)));
    }
}
