/*
 * Tests how StoredDataProviderNested merges the sequence intervals its providers report, using
 * stub providers that answer a fixed result under a chosen identifier.
 */
package com.gallato.dataflow.lib.api.stored;

import com.gallato.data.lib.api.dataserver.StoredDataResult.Code;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.data.lib.api.dataserver.sequence.SequenceNumberResult;
import com.gallato.dataflow.lib.api.data.DataTypes;
import com.gallato.dataflow.lib.prov.stored.StoredDataProviderEmpty;
import com.gallato.util.lib.api.IntInterval;
import com.gallato.util.lib.api.LongInterval;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class StoredDataProviderNestedTest {

    private static final TypeDescriptor descriptor = new TypeDescriptor(UUID.randomUUID(), DataTypes.SEQUENCETIMEBYTES);

    /**
     * Overrides only the identifier and getSequenceInterval of the empty provider; the arguments
     * are ignored and the same result object is returned each time.
     */
    private static IStoredDataProvider answering(String identifier, SequenceNumberResult result) {
        return new StoredDataProviderEmpty() {
            @Override
            public String getIdentifier() {
                return identifier;
            }

            @Override
            public SequenceNumberResult getSequenceInterval(TypeDescriptor d, long fromTime, long toTime) {
                return result;
            }
        };
    }

    @Test
    void incompleteIntervalsAreMergedAndTheCacheStorageIsSkipped() {
        // Results are made as code, first sequence, first time, last sequence, last time. The two
        // NotComplete answers, 5..7 at 500..700 and 3..6 at 300..600, span 3..7 at 300..700; the
        // Done answer of the provider identified as "Cache storage" must not count, since a Done
        // answer is otherwise returned alone.
        StoredDataProviderNested nested = new StoredDataProviderNested(
                answering("Cache storage", SequenceNumberResult.make(Code.Done, 1, 100, 9, 900)),
                new StoredDataProviderEmpty(),
                answering("a", SequenceNumberResult.make(Code.NotComplete, 5, 500, 7, 700)),
                answering("b", SequenceNumberResult.make(Code.NotComplete, 3, 300, 6, 600)));

        SequenceNumberResult result = nested.getSequenceInterval(descriptor, 0, 1000);
        assertEquals(Code.NotComplete, result.code);
        assertEquals(new IntInterval(3, 7), result.sequenceInterval);
        assertEquals(new LongInterval(300, 700), result.timeInterval);
    }

    @Test
    void aDoneIntervalAnswersAlone() {
        SequenceNumberResult done = SequenceNumberResult.make(Code.Done, 1, 100, 2, 200);
        StoredDataProviderNested nested = new StoredDataProviderNested(
                answering("a", SequenceNumberResult.make(Code.NotComplete, 5, 500, 7, 700)),
                answering("b", done));

        // A Done answer is returned as the very same object, even though a NotComplete provider
        // comes first.
        assertSame(done, nested.getSequenceInterval(descriptor, 0, 1000));
    }
}
