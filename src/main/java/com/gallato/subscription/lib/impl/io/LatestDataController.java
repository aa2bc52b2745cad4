package com.gallato.subscription.lib.impl.io;

import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.LatestDataResult;

import java.nio.ByteBuffer;

/**
 * Controller for data of type permanent (latest data). 
 * 
 */
public class LatestDataController extends TypeController
{
    protected final ILatestDataReceiver receiver;
    
    /**
     * Create a latest data controller for the given type with the given receiver for messages 
     * from the controller.
     * 
     * @param descriptor the type of data handled by the controller
     * @param receiver the receiver for messages
     */
    public LatestDataController( final TypeDescriptor descriptor,
            final ILatestDataReceiver receiver )
    {
    	
        super( descriptor );
        this.receiver = receiver;
    }

    /**
     * Starts checking for stored data, since we've subscribed a fresh subscription,
     * but now we should check for stored data which was published earlier.
     */
    @Override
    public synchronized void connected() 
    {
        // Runs on every connect, so a reconnect fetches the latest stored values again; it does
        // nothing unless stored data is on.
        requestStoredDataCheck();
    }

    @Override
    public void liveData( final byte[] data ) 
    {
        // The buffer wraps the caller's array without copying, so the array must not be reused
        // after this call.
        final DataLatestBytes d = new DataLatestBytes( ByteBuffer.wrap( data ), 
        								data.length );

        messageSender.sendMessage( new IUserMessage() {
            @Override
            public void sendMessage() 
            {
            	receiver.latestData( d, true );
            }

            @Override
            public UserMessageType getMessageType() 
            {
                return UserMessageType.LIVE;
            }
        });
    }

    @Override
    boolean checkStoredData() 
    { 
        // Loops only to retry on error; count grows with each failure, lengthening the back-off in
        // reportErrorAndSleep.
        for( int count = 0; ; ) {
            final IStoredDataProvider provider;
            synchronized( this ) {
                if( ! storedOn ) {
                    return false;
                }
                // Record the fetch so that the caller can see when we're done
                storedProgressProgress( 0, 1 );
                
                // The progress call goes out to a listener, so stored may have been stopped
                // meanwhile; check again before fetching.
                if( ! storedOn ) {
                    return false;
                }
                provider = storedProvider;
            }
            // Check and send stored data
            final LatestDataResult ldr 
                = provider.getLatestData( descriptor );
            // Sending happens outside the lock so a slow receiver never blocks live data or stop
            // calls.
            if( ! ldr.error() ) {
                messageSender.sendMessage( new IUserMessage() {
                    @Override
                    public void sendMessage() 
                    {
                        for( DataLatestBytes d : ldr.data ) {
                            receiver.latestData( d, false );
                        }
                    }

                    @Override
                    public UserMessageType getMessageType()
                    {
                        return UserMessageType.STORED;
                    }
                });
                synchronized( this ) {
                    // If stored was stopped during the fetch, no completion progress is reported
                    // and the check counts as aborted.
                    if( storedOn ) {
                        storedProgressProgress( 1, 1 );
                        return true;
                    }
                    return false;
                }
            }
            if( ! reportErrorAndSleep( ++count, "Error fetching " 
                            + "latest data for " + descriptor
                            + ", retrying shortly" )) {
                return false;
            }
        }
    }
    
    @Override
    public String toString()
    {
        return ( "LatestDataController: " + descriptor.toString() );
    }
}
