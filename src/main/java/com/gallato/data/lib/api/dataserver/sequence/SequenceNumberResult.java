package com.gallato.data.lib.api.dataserver.sequence;

import com.gallato.data.lib.api.dataserver.StoredDataResult;
import com.gallato.util.lib.api.IntInterval;
import com.gallato.util.lib.api.LongInterval;

/**
 * Answer to a sequence interval request: the first and last sequence number, with their times, of
 * the data in a time range. Empty intervals mean no data was found.
 */
public class SequenceNumberResult extends StoredDataResult
{

  // Nothing known: another provider should be asked
  public static final SequenceNumberResult unknown = make(Code.NotComplete, 0, 0, -1, -1);
  // Known to hold no data
  public static final SequenceNumberResult empty = make(Code.Done, 0, 0, -1, -1);
  /**
   * All three constants share the interval 0 to -1 and differ only in their code.
   */
  public static final SequenceNumberResult error = make(Code.Error, 0, 0, -1, -1);

  public final IntInterval sequenceInterval;
  public final LongInterval timeInterval;

  private SequenceNumberResult(Code code, IntInterval sequenceInterval, LongInterval timeInterval)
  {
    super(code);
    this.sequenceInterval = sequenceInterval;
    this.timeInterval = timeInterval;
  }

  public static SequenceNumberResult make(Code code, int fromSeq, long fromTime, int toSeq, long toTime)
  {
    return new SequenceNumberResult(code, new IntInterval(fromSeq, toSeq), new LongInterval(fromTime, toTime));
  }

  /**
   * Merges two answers that are not done into one spanning both; an empty answer adds nothing.
   */
  public static SequenceNumberResult update(SequenceNumberResult acc, SequenceNumberResult upd)
  {
    // When both are empty, upd is returned.
    if (acc.sequenceInterval.isEmpty())
    {
      return upd;
    }
    if (upd.sequenceInterval.isEmpty())
    {
      return acc;
    }
    // The first bound and its time come from the answer that starts lower; a tie takes acc.
    SequenceNumberResult from = acc.sequenceInterval.getFirst() <= upd.sequenceInterval.getFirst() ? acc : upd;
    SequenceNumberResult to = acc.sequenceInterval.getLast() >= upd.sequenceInterval.getLast() ? acc : upd;
    // The result is always NotComplete, whatever the codes of the inputs. For example, 5..9 and
    // 7..12 give 5..12.
    return make(Code.NotComplete, from.sequenceInterval.getFirst(), from.timeInterval.getFirst(),
            to.sequenceInterval.getLast(), to.timeInterval.getLast());
  }
}
