/*
 * Thin wrappers around the MIDP RecordStore API. Most of them catch exceptions and return a
 * fallback value (null, -1, "" or false) or simply do nothing. Strings are stored as
 * DataOutputStream.writeUTF bytes built by encodeString and read back with decodeString. The
 * record methods expect a store obtained from openStore, which the caller later passes to
 * closeStore.
 */
package com.welvatia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStoreUtil {
	public RecordStoreUtil() {
	}

	/**
	 * flag is passed as createIfNecessary. If the store cannot be opened, the method returns null.
	 */
	public RecordStore openStore(String name, boolean flag) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, flag);
		} catch (RecordStoreException e) {

		}
		return rs;
	}

	public void closeStore(RecordStore rs) {
		try {
			rs.closeRecordStore();
		} catch (RecordStoreException e) {

		}
	}

	/**
	 * Returns the new record id, or -1 if anything fails, including a null store or a null
	 * encoding.
	 */
	public int addRecord(RecordStore rs, String message) {
		byte[] bytes;
		int flag = -1;
		try {
			bytes = encodeString(message);
			flag = rs.addRecord(bytes, 0, bytes.length);
		} catch (Exception e) {
		}
		return flag;
	}

	/**
	 * Returns regId on success and -1 on any failure.
	 */
	public int updateRecord(RecordStore rs, int regId, String message) {
		int flag = regId;
		byte[] bytes;
		try {
			bytes = encodeString(message);
			rs.setRecord(regId, bytes, 0, bytes.length);
		} catch (Exception e) {
			flag = -1;
		}
		return flag;
	}

	public void deleteRecord(RecordStore rs, int regId) {
		try {
			rs.deleteRecord(regId);
		} catch (Exception e) {
		}
	}

	/**
	 * Each id is deleted in turn. A failed delete is ignored inside deleteRecord, and the loop
	 * goes on to the next id.
	 */
	public void clearRecords(RecordStore rs) {
		try {
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				deleteRecord(rs, re.nextRecordId());
			}
			re.destroy();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns "" when getRecord gives null or when reading fails. It returns null when the bytes
	 * are not in writeUTF form, because decodeString yields null without throwing.
	 */
	public String readRecord(RecordStore rs, int regId) {
		String message = "";
		try {
			if (rs.getRecord(regId) == null) {
				return "";
			}
			message = decodeString(rs.getRecord(regId));
		} catch (Exception e) {
		}
		return message;
	}

	/**
	 * The method scans every record id in turn. The enumeration is destroyed on both the found and
	 * the not-found paths.
	 */
	public boolean hasRecord(RecordStore rs, int regId) {
		RecordEnumeration re;
		try {
			re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				if (regId == re.nextRecordId()) {
					re.destroy();
					return true;
				}
			}
			re.destroy();
		} catch (Exception e) {

		}
		return false;
	}

	public RecordEnumeration enumerateRecords(RecordStore rs) {
		RecordEnumeration re = null;
		try {
			re = rs.enumerateRecords(null, null, false);
		} catch (RecordStoreNotOpenException rsnoe) {
		}
		return re;
	}

	public void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	/**
	 * writeUTF prefixes a two-byte length. A string whose encoded form exceeds 65535 bytes throws,
	 * and the method then returns null.
	 */
	public byte[] encodeString(String str) {
		byte[] bytes=null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(str);
			bytes = baos.toByteArray();
			baos.close();
			dos.close();
		} catch (Exception e) {
		}
		return bytes;
	}

	public String decodeString(byte[] data) {
		String str = null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			str = dis.readUTF();
			bais.close();
			dis.close();
		} catch (Exception e) {
		}
		return str;
	}
}
