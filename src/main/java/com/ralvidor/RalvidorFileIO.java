package com.ralvidor;

import com.ralvidor.util.RalvidorRecordStore;

import java.io.IOException;

/**
 * A save file of numbered records over a record store; record <i>index</i>
 * is the record store's record index + 1.
 */
public class RalvidorFileIO {

	private final String name;

	/**
	 * @param name the name of the record store
	 */
	public RalvidorFileIO(String name) {
		this.name = name;
	}

	/**
	 * Writes a record, creating the records before it as empty ones.
	 */
	public void save(int index, byte[] data, int offset, int length) throws IOException {
		RalvidorRecordStore store = RalvidorRecordStore.openRecordStore(name, true);
		try {
			while (store.getNextRecordID() <= index + 1) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(index + 1, data, offset, length);
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * Reads a record into the buffer.
	 *
	 * @return the number of bytes read, 0 if the record is empty or missing
	 */
	public int load(int index, byte[] buffer, int offset) {
		try {
			RalvidorRecordStore store = RalvidorRecordStore.openRecordStore(name, false);
			try {
				return store.getRecord(index + 1, buffer, offset);
			} finally {
				store.closeRecordStore();
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * @return true if the record holds data
	 */
	public boolean exists(int index) {
		try {
			RalvidorRecordStore store = RalvidorRecordStore.openRecordStore(name, false);
			try {
				byte[] data = store.getRecord(index + 1);
				return data != null && data.length > 0;
			} finally {
				store.closeRecordStore();
			}
		} catch (IOException e) {
			return false;
		}
	}
}
