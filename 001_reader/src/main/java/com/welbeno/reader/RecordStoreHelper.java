package com.welbeno.reader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Thin wrappers over MIDP record stores. Failures are swallowed and reported as null, -1, "" or
 * false.
 */
public class RecordStoreHelper {

    /**
     * Opens the named record store and returns an open
     * persistent database of the specified name.
     * @return The record store (null if there is an error).
     */
    public RecordStore openStore(String argString, boolean argExists) {
        RecordStore store = null;
        try {
            // The boolean is passed as createIfNecessary. true creates a missing store, while
            // false turns a missing store into null.
            store = RecordStore.openRecordStore(argString, argExists);
        } catch (RecordStoreException e) {
        }
        return store;
    }
    
    public void closeStore(RecordStore argStore) {
        try {
            // MIDP counts opens, and a store closes only after every open has a matching close. A
            // null store throws NullPointerException, which is not caught here.
            argStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }
    
    /**
     * Persists a string to the open record store.
     * @param argString The string to persist.
     * @return The id of the new record, or -1 if the
     * string could not be persisted.
     */
    public int addRecord(RecordStore argStore, String argString) {
        int index = -1;
        try {
            byte[] bytes = encodeString(argString);
            // A null result from encodeString fails at bytes.length, and the method returns -1.
            index = argStore.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
        return index;
    }
    
    public int setRecord(RecordStore argStore, int argPosition, String argString) {
        // Returns argPosition on success and -1 if the id is missing, the store is not open, or
        // encoding fails.
        int index = argPosition;
        try {
            byte[] bytes = encodeString(argString);
            argStore.setRecord(argPosition, bytes, 0, bytes.length);
        } catch (Exception e) {
            index = -1;
        }
        return index;
    }
    
    public void deleteRecord(RecordStore argStore, int argId) {
        try {
            argStore.deleteRecord(argId);
        } catch (Exception e) {
            // Do nothing
        }
    }
    
    /**
     * Deletes all records of the open record store.
     */
    public void clearRecords(RecordStore argStore) {
        try {
            // keepUpdated false gives a fixed snapshot of ids, so deleting records during the loop
            // does not disturb it.
            RecordEnumeration itr = argStore.enumerateRecords(null, null, false);
            while (itr.hasNextElement()) {
                this.deleteRecord(argStore, itr.nextRecordId());
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Returns the decoded value for a specific record.
     * @param recordID The record id to retrieve the value for.
     * @return The decoded value as a String, an empty string if the
     * record is empty or could not be read from the RecordStore, or
     * null if it could not be decoded.
     */
    public String readRecord(RecordStore argStore, int recordID) {
        String result = "";
        try {
            // getRecord returns null for a record that holds no data.
            if (argStore.getRecord(recordID) == null) {
                return "";
            }
            result = this.decodeString(argStore.getRecord(recordID));
        } catch (Exception e) {
        }
        return result;

    }
    
    public boolean hasRecord(RecordStore argStore, int argPosition) {
        try {
            // A linear scan over all ids. It also returns false when the store is not open.
            RecordEnumeration itr = argStore.enumerateRecords(null, null, false);
            while (itr.hasNextElement()) {
                if (argPosition == itr.nextRecordId()) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Do nothing
        }
        
        return false;
    }
    
    public RecordEnumeration enumerateRecords(RecordStore argStore) {
        RecordEnumeration itr = null;
        
        try {
            // The caller gets null when the store is not open.
            itr = argStore.enumerateRecords(null, null, false);
        } catch (RecordStoreNotOpenException e) {
            // Do nothing
        }
        
        return itr;
    }
    
    public void deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
    }
    
    /**
     * This helper method takes the string, encodes it into a byte array
     * and returns that byte array.
     * 
     * @param argString String to be encoded.
     * @return Byte[] containing argString encoded into a byte[].
     */
    public byte[] encodeString(String argString) {
        byte[] bytes = null;
        try {
            ByteArrayOutputStream strmBytes = new ByteArrayOutputStream();
            DataOutputStream strmDataType = new DataOutputStream(strmBytes);
            // writeUTF writes a 2-byte length and then modified UTF-8, so "abc" becomes 5 bytes.
            // An encoding over 65535 bytes throws, and null is returned.
            strmDataType.writeUTF(argString);
            bytes = strmBytes.toByteArray();
            strmBytes.close();
            strmDataType.close();
        } catch (Exception e) {
        }
        return bytes;
    }
    
    /**
     * This helper method takes a byte array, decodes and converts it
     * into a String and returns that String.
     * 
     * @param argArr Byte[] containing the string to be decoded.
     * @return String decoded from the byte[].
     */
    public String decodeString(byte[] argArr) {
        String str = null;
        try {
            ByteArrayInputStream strmBytes = new ByteArrayInputStream(argArr);
            DataInputStream strmDataType = new DataInputStream(strmBytes);
            // Only the first encoded string is read and any extra bytes are ignored. Short or
            // malformed data yields null.
            str = strmDataType.readUTF();
            strmBytes.close();
            strmDataType.close();
        } catch (Exception e) {
        }
        return str;
    }
}
