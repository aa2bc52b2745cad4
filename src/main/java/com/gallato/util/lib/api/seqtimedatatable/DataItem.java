/*
 * Holds one table entry, made of a sequence number, a timestamp and a byte payload, with value
 * equality over all three.
 */
package com.gallato.util.lib.api.seqtimedatatable;

import java.util.Arrays;

public class DataItem {
	private final int sequence;
	private final long time;
	private final byte[] bytes;

	public DataItem(int sequence, long time, byte[] bytes) {
		this.sequence = sequence;
		this.time = time;
		this.bytes = bytes;
	}

	public int getSequence() {
		return sequence;
	}

	public long getTime() {
		return time;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public String toString() {
		return "(" + sequence + "," + time + ")";
	}

	public boolean equals(Object other) {
		if (other == null || !(other instanceof DataItem)) {
			return false;
		} else {
			DataItem that = (DataItem) other;
			return this.sequence == that.sequence
				&& this.time == that.time
				&& Arrays.equals(this.bytes, that.bytes);
		}
	}

	/**
	 * Hashing on the sequence alone stays consistent with equals, because equal items always share
	 * a sequence; items that differ only in time or bytes land in the same bucket.
	 */
	public int hashCode() {
		return sequence;
	}
}
