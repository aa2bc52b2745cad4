package com.gallato.data.lib.api.dataserver.sequence;

import com.gallato.data.lib.api.dataserver.StoredDataResult;
import com.gallato.util.lib.api.IntIntervals;

import java.util.Collection;
import java.util.Collections;

/**
 * Answer to a sequence data request: the values found and the sequence intervals they answer.
 */
public class SequenceDataResult extends StoredDataResult
{

  public final Collection<DataSequenceTimeBytes> data;
  public final IntIntervals intervals;

  public SequenceDataResult(Code code)
  {
    // No values and empty intervals, for answers that carry only a code.
    this(null, IntIntervals.empty, code);
  }

  // No data (null) is kept as an empty collection
  public SequenceDataResult(Collection<DataSequenceTimeBytes> data, IntIntervals intervals, Code code)
  {
    super(code);
    this.data = data == null ? Collections.emptyList() : data;
    // Unlike data, a null intervals is kept as null.
    this.intervals = intervals;
  }

  @Override
  public String toString()
  {
    return code + " " + intervals + " " + data.size() + " values";
  }
}
