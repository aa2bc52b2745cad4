package com.gallato.subscription.lib.impl.io;

import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.SequenceDataResult;
import com.gallato.dataflow.lib.api.stored.SequenceNumberResult;
import com.gallato.util.lib.api.IntInterval;
import com.gallato.util.lib.api.IntIntervals;

import java.nio.ByteBuffer;

/**
 * Controller for data of type "sequence". Must handle the fetching of stored data for times before the
 * last live data came in. Intended to fetch data as fast as possible, delivering data in lumps, 
 * filling in the holes we haven't yet retrieved; priority number 2, stored data, after live data.
 * 
 */
public class SequenceDataController extends TypeController
{
    /**
     * How much data to fetch from stored data at a time.
     */
    private final static int fetchLimit = 8192;
    
    /**
     * Stored progress is reported in steps out of 15.
     */
    private static final int MAX_PROGRESS = 15;
    
    private final long fromTime;
    private final long toTime;
    
    /**
     * Integer.MAX_VALUE means no live record has been seen since start or the last disconnect.
     */
    private int latestLive = Integer.MAX_VALUE;
    private IntInterval fromToNumbers = null;
    private IntIntervals liveReceived = IntIntervals.empty;
    private IntIntervals storedReceived = IntIntervals.empty;
    private final ISequenceDataReceiver receiver;
    
    /**
     * Create a sequence data controller for the given type with the given receiver for messages 
     * from the controller. Also send the start and end times we are searching for (from live +
     * stored data).
     * 
     * @param descriptor the type of data handled by the controller
     * @param receiver the receiver for messages
     * @param fromTime the start time to query history from
     * @param toTime the end time to query history from
     */
    public SequenceDataController( final TypeDescriptor descriptor,
    		final ISequenceDataReceiver receiver,
            final long fromTime, final long toTime ) 
    {
        super( descriptor );
        this.receiver = receiver;
        // A negative start time is clamped to 0.
        this.fromTime = Math.max( fromTime, 0 );
        this.toTime = toTime;
    }
    
    /**
     * If we disconnect, then allow the next reconnect (with live data) to start over from
     * the current beginning again.
     */
    @Override
    public synchronized void disconnected() 
    {
        // The next live record is then treated as a first one, so the gap during the disconnect is
        // not marked as received and stored data fills it.
        latestLive = Integer.MAX_VALUE;
    }
    
    /**
     * Receive a piece of data which has a sequence number. Send it forward to whom it may
     * concern. Make note of the highest received sequence number, and any hole back to the last
     * received sequence number before then. Inviting checks of stored data.
     * 
     * @param data the data to receive
     */
    @Override
    public void liveData( final byte[] data ) 
    {
        final DataSequenceTimeBytes d = 
        		new DataSequenceTimeBytes( ByteBuffer.wrap( data ), data.length );
        
        messageSender.sendMessage( new IUserMessage() {
            @Override
            public void sendMessage() 
            {
            	receiver.sequenceData( d, true );
            }
            
            @Override
            public UserMessageType getMessageType() 
            {
                return UserMessageType.LIVE;
            }
        });
        
        synchronized( this ) {
            // The sequence is narrowed to int; interval tracking works in int ranges.
            final int number = ( int ) d.getSequence();
            
            // Record the hole, and initiate a search for stored data
            if( latestLive == Integer.MAX_VALUE ) {
                // The first record
                liveReceived = IntIntervals.union( liveReceived, 
                                new IntIntervals( number, number ));
                // A stored check is requested only for the first record after a (re)connect; later
                // records only extend liveReceived.
                requestStoredDataCheck();
            } else {
                // Possible hole to plug
                liveReceived = IntIntervals.union( liveReceived, 
                                new IntIntervals( latestLive + 1, number ));
            }
            latestLive = number;
        }
    }

    /**
     * Fetch the sequence interval of interest. Return true if successful, false if aborted.
     * 
     * @return boolean indicating success or failure  
     */
    private boolean getFromToNumber()
    {
        for( int error = 0; ; ) {
            final IStoredDataProvider provider;
            synchronized( this ) {
                if( ! storedOn ) {
                    return false;
                }
                // Return if we already have fresh data
                if( fromToNumbers != null ) {
                    // The interval is fetched once and kept, even across reconnects.
                    return true;
                }
                storedProgressProgress( 0, MAX_PROGRESS );
                if( ! storedOn ) {
                    return false;
                }
                provider = storedProvider;
            }
            // Get the sequence interval of interest
            final SequenceNumberResult snr 
                = provider.getSequenceInterval( descriptor, 
                            fromTime, toTime );
            if( ! snr.error() ) {
                synchronized( this ) {
                    fromToNumbers = snr.sequenceInterval;
                }
                return true;
            }
            // Retry on error after a while
            if( ! reportErrorAndSleep( ++error, "Error fetching " 
                        + "from sequence for " 
                        + descriptor + ", retrying shortly" )) {
                return false;
            }
        }
    }
    
    /**
     * Return the progress value for the given record number. Progress values are discrete and should
     * be doled out linearly so that user experience percentages remain monotonic.
     * 
     * @param num record number to calculate for
     * @return progress value for the record
     */
    private static long prog( final long num ) 
    {
        // Rounds up to whole batches of 8192, for example 8193 records gives 2 and 0 gives 0.
        return ( num + fetchLimit - 1 ) / fetchLimit;
    }

    /**
     * Calculate the interval of stored data wanted: our data of interest minus whatever has come 
     * in live. 
     * 
     * @return interval of stored data wanted
     */
    private IntIntervals calcStoredWanted() 
    {
        // Records already delivered live are never fetched from stored data.
        return IntIntervals.subtract( new IntIntervals( fromToNumbers ), liveReceived );
    }
    
    /**
     * Fetch all the data we want. Pick off the maximum number of records each time.
     * 
     * @return boolean indicating success or failure
     */
    private boolean getData()
    {
        IntIntervals intervals;
        IStoredDataProvider provider;
        
        // Get until error or done
        for( int error = 0; ; ) {
            
            synchronized ( this ) {
                if( ! storedOn ) {
                    return false;
                }
                // Figure out what we want opposite what we've gotten
                final IntIntervals wanted = calcStoredWanted();
                // What is still missing: wanted minus what stored has already delivered.
                intervals = IntIntervals.subtract( wanted, storedReceived );

                // Send progress for fetched
                final long prog = prog( wanted.totalWidth() );
                long num = prog;
                num -= prog( intervals.totalWidth() );
                long progNum = 0;
                if( prog == 0 ) {
                    // Nothing wanted counts as fully done.
                    progNum = MAX_PROGRESS;
                } else {
                    // Batches done scaled to 15, for example 4 of 5 batches done gives 12.
                    progNum = ( num * MAX_PROGRESS ) / prog;
                }
                storedProgressProgress( progNum, MAX_PROGRESS );
                if( ! storedOn ) {
                    return false;
                }
                // Exit if got all we want
                if( intervals.isEmpty() ) {
                    return true;
                }
                provider = storedProvider;
            }
            // Fetch the next batch
            final SequenceDataResult sdr 
                = provider.getSequenceData( descriptor,
                                intervals, fetchLimit );
            
            // Retry at the same place on error
            if( ! sdr.error() ) {
                // A success resets the back-off so the next error waits the shortest time.
                error = 0;
                // Send data to minimize locking delays
                messageSender.sendMessage( new IUserMessage() {
                    @Override
                    public void sendMessage()
                    {
                        for( DataSequenceTimeBytes d : sdr.data ) {
                            receiver.sequenceData( d, false );
                        }
                    }
                    
                    @Override
                    public UserMessageType getMessageType() 
                    {
                        return UserMessageType.STORED;
                    }
                });
                // Store the data interval when done to reduce locking
                synchronized( this ) {
                    storedReceived 
                        = IntIntervals.union( storedReceived,
                            sdr.intervals );
                    // The provider's done flag ends the loop; otherwise the next pass works out
                    // what is still missing.
                    if( storedOn && sdr.done() ) {
                        storedProgressProgress( MAX_PROGRESS, MAX_PROGRESS );
                        return true;
                    }
                }
            } else {
                if( ! reportErrorAndSleep( ++error, "Error fetching " 
                            + "data sequence for " + descriptor
                            + ", retrying shortly" )) {
                    return false;
                }
            }
        }
    }
    /**
     * Fetch sequence data from the stored data provider.
     * 
     * @return boolean indicating success or failure
     */
    @Override
    public boolean checkStoredData() 
    {
        // The sequence interval must be known before any data can be fetched against it.
        if( getFromToNumber() ) {
            return getData();
        }
        
        return false;
    }
    
    @Override
    public String toString()
    {
        return( "SequenceController: " + descriptor.toString() );
    }
}
