package com.gallato.subscription.lib.impl.io;

import com.gallato.dataflow.lib.api.data.DataOnlineBytes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;

import java.nio.ByteBuffer;

/**
 * Controller for data of type "online".
 * 
 */
public class OnlineDataController extends TypeController
{
    private final IOnlineDataReceiver receiver;
    
    /**
     * Create an online data controller for the given type with the given receiver for messages 
     * from the controller.
     * 
     * @param descriptor the type of data handled by the controller
     * @param receiver the receiver for messages
     */
    public OnlineDataController( final TypeDescriptor descriptor,
            final IOnlineDataReceiver receiver )
    {
        super( descriptor );
        this.receiver = receiver;
    }
    
    @Override
    public void liveData( final byte[] data ) 
    {
        messageSender.sendMessage( new IUserMessage() {
            @Override
            public void sendMessage() 
            {
            	// Unlike the latest and sequence controllers, the record is built on the user
            	// thread when the message is sent.
            	receiver.onlineData( new DataOnlineBytes( 
            			ByteBuffer.wrap( data ), data.length ));
                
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
        // Nothing is stored for online data, so every check succeeds at once.
        return true;
    }
    
    @Override
    public String toString()
    {
        return ( "OnlineDataController: " + descriptor.toString() );
    }
}
