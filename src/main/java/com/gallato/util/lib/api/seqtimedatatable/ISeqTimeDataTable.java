package com.gallato.util.lib.api.seqtimedatatable;

import java.util.List;

/**
 * A table of sequential and timestamped data items.
 *
 * It supports lookups by sequence number, range of sequence numbers
 * and time.
 */
public interface ISeqTimeDataTable {
	/**
	 * Insert an item into the table.
	 *
	 * @throws SeqTimeDataTableException on a database error
	 */
	public void insert(DataItem item) throws SeqTimeDataTableException;

	/**
	 * Return a list of sequential items in the range [sequence_first,sequence_last].
	 *
	 * @param sequence_first first sequence_number wanted
	 * @param sequence_last last sequence_number wanted
	 * @param max_items maximum number of items wanted
	 * @throws SeqTimeDataTableException on a database error
	 * @return a list of items in sequence order
	 */
	public List<DataItem> find(int sequence_first, int sequence_last, int max_items) throws SeqTimeDataTableException;

	/**
	 * Return the first item
	 *
	 * @throws SeqTimeDataTableException on a database error
	 * @return the first item in the database
	 */
	public DataItem findFirst() throws SeqTimeDataTableException;

	/**
	 * Return the last item
	 *
	 * @throws SeqTimeDataTableException on a database error
	 * @return the last item in the database
	 */
	public DataItem findLast() throws SeqTimeDataTableException;

	/**
	 * Find the earliest item with a time not before the given time
	 *
	 * @throws SeqTimeDataTableException on a database error
	 * @return the earliest item with a time not before the given time (null if nothing found)
	 */
	public DataItem findFirstNotBefore(long time) throws SeqTimeDataTableException;

	/**
	 * Find the latest item with a time not after the given time
	 *
	 * @throws SeqTimeDataTableException on a database error
	 * @return the latest item with a time not after the given time (null if nothing found)
	 */
	public DataItem findLastNotAfter(long time) throws SeqTimeDataTableException;

	/**
	 * Reset table to "empty" status
	 *
	 * @throws SeqTimeDataTableException on a database error
	 */
	public void clear() throws SeqTimeDataTableException;
}
