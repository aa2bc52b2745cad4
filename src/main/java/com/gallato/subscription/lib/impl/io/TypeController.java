package com.gallato.subscription.lib.impl.io;

import com.gallato.dataflow.lib.api.live.IConnectionListener;
import com.gallato.dataflow.lib.api.live.ILiveDataListener;
import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.util.lib.api.autolog.Logger;

import java.util.concurrent.Executor;

/**
 * A base for sequence, latest and online controllers. Handles reconnections, the sending of data,
 * and stored data errors.
 * 
 */
public abstract class TypeController implements IConnectionListener, ILiveDataListener, Runnable
{
	private static final Logger LOGGER = Logger.getLogger(TypeController.class);

	/**
	 * The type we're collecting data for.
	 */
	protected final TypeDescriptor descriptor;

	/**
	 * An interface through which messages to the user are sent to our message sender thread.
	 */
	protected TypeControllerCollection messageSender;

	/**
	 * The live data provider is the object which we ask to start and stop live collection. A
	 * null value means that live collection is not running. 
	 */
	private ILiveDataProvider liveDataProvider = null;

	/**
	 * The stored data provider is the object we use for fetching stored data, and the object
	 * which we request data of interest through. A null value means we're not fetching data.
	 */
	protected IStoredDataProvider storedProvider = null;

	/**
	 * The executor in which we check for stored data. A null value means we're not fetching data.
	 */
	protected Executor executor = null;

	/**
	 * The stored data progress reporter doles out and aggregates former progress and error
	 * reports.
	 */
	private IStoredDataProgress storedProgress = null;
	
	/**
	 * Are the stored data controllers which we manage doing anything?
	 */
	protected boolean storedOn = false;	
	
	/**
	 * Number of pending stored data check requests. The check runs on the executor until
	 * all requests are taken care of.
	 */
	private int storedDataRequests = 0;

	/**
	 * Create a base controller for the given type.
	 * 
	 * @param descriptor the type of data handled by the controller
	 */
	TypeController(final TypeDescriptor descriptor) 
	{
		this.descriptor = descriptor;
	}

	/**
	 * Must be called before starting the controller.
	 */
	void setMessageSender(TypeControllerCollection messageSender) 
	{
		// Until this is set, liveData would fail when it tries to send a message.
		this.messageSender = messageSender;
	}

    /**
     * Start collecting data from live stream. Throws if already collecting.
     */
    public synchronized void startLive( final ILiveDataProvider provider ) 
    {
        if( liveDataProvider != null ) {
            throw new RuntimeException( "Live already running" );
        }
        
        if( provider == null ) {
        	throw new NullPointerException();
        }
        
        liveDataProvider = provider;
        // Subscribe comes before adding the connection listener; both are undone in stopLive.
        provider.subscribe( getDescriptor(), this );
        provider.addConnectionListener( this );
    }
    
    /**
     * Stop collecting from live stream.
     */
    public synchronized void stopLive()
    {
        if( liveDataProvider == null ) {
            throw new RuntimeException( "Live not running" );
        }
        liveDataProvider.unsubscribe( getDescriptor() );
        liveDataProvider.removeConnectionListener( this );
        liveDataProvider = null;
    }
    
    /**
     * Set what is to receive stored data progress events. Does not reset the progress handlers, since
     * these are aggregated.
     */
    public synchronized void setStoredProgress( 
    		final IStoredDataProgress progress ) 
    {
        storedProgress = progress;
    }
    
    /**
     * Starts the fetching of stored data after latest live. 
     *
     * @param provider the interface through which stored data is fetched
     * @param executor the executor on which to check for and send stored data
     */
    public synchronized void startStored( 
    		final IStoredDataProvider provider, final Executor executor )
    {
        if( storedOn ) {
            // A repeated start is ignored, so the provider and executor stay as first set.
            return;
        }
        storedProvider = provider;
        this.executor = executor;
        storedOn = true;
        // The count of pending requests is not reset here: a run still inside checkStoredData
        // from before a stop keeps serving it. Otherwise run left it at 0, and startStoredData
        // bumps it to 1 and schedules run.
        startStoredData();
    }
    
    /**
     * Orders the stored data controller to stop fetching stored data.
     */
    public synchronized void stopStored() 
    {
        if( ! storedOn ) {
            return;
        }
        // An executor already running keeps going until its next storedOn check, then stops.
        storedProvider = null;
        this.executor = null;
        storedOn = false;
    }

    /**
     * Do nothing when the live stream connects, allowing subclasses to pick the behavior.
     */
    @Override
    public void connected() { }
    
    /**
     * Do nothing when the live stream disconnects, allowing subclasses to pick the behavior.
     */
    @Override
    public void disconnected() { }
    
    /**
     * Do nothing when the live stream encounters an error, allowing subclasses to pick the 
     * behavior.
     */
    @Override
    public void connectError( final String error ) { }
    
    /**
     * Report an error and wait before a retry. Returns false if stored data was stopped
     * or the wait was interrupted.
     */
    boolean reportErrorAndSleep( int errorCount, final String msg ) 
    {
        synchronized( this ) {
            if( ! storedOn ) {
                return false;
            }
            // storedProgress must have been set before stored data starts, or this fails.
            storedProgress.error( msg );
        }
        // Wait for a while and try again
        int shifts = Math.min( errorCount, 6 );
        // Waits 2^min(count,6) half-second steps: 1 s after the first error, up to 32 s, checking
        // for a stop every 500 ms.
        int ms = 1 << shifts;
        try {
            while( ms-- != 0 ) {
                Thread.sleep( 500 );
                // Stop running if the collector no longer on
                synchronized( this ) {
                    if( ! storedOn ) {
                        return false;
                    }
                }
            }
        } catch( final InterruptedException e ) {
            return false;
        }
        return true;
    }
   
    /**
     * Report a data fetch progress step
     */
    void storedProgressProgress( final long num, final long den )
    {
        storedProgress.progress( num, den );
    }
    
    /**
     * Order the controller to check for stored data. Fires up a thread 
     * if one isn't running already, that will start checking until all 
     * requests are taken care of.
     */
    void requestStoredDataCheck()
    {
        if( storedOn ) {
            ++ storedDataRequests;
            // Only the transition from 0 pending requests schedules run; further requests are
            // served by the same loop. The caller must hold the lock.
            if( 1 == storedDataRequests ) {
                // Warn user about progress
                storedProgress.begin();
                // Order executor to check for data
                executor.execute( this );
            }
        }
    }

    /** 
     * Start fetching stored data, checking for pending requests until 
     * none remain. Do nothing if stored data is not on. 
     */    
    private void startStoredData() 
    {
        if( storedOn ) {
            ++ storedDataRequests;
            if( 1 == storedDataRequests ) {
                LOGGER.debug( "Start stored data" + descriptor );
                executor.execute( this );
            }
        }
    }

    /**
     * Check and fetch stored data
     * 
     * @return boolean true if successful, false indicates abort
     */
    abstract boolean checkStoredData();

    /**
     * Execute stored data fetches while requested. Report 
     * completion when there are no more requests.
     */
    @Override
    public void run()
    {
        // Each pass serves one pending request; requests made during a check cause another pass.
        for( ; ; ) {
            // Stop if the collector stopped
            synchronized( this ) {
                if( ! storedOn ) {
                    storedDataRequests = 0;
                    return;
                }
                // Exit if nobody wants stored 
                // messages anymore
                if( 0 == storedDataRequests ) {
                    // end is sent only when the requests run out, not when stored is stopped.
                    storedProgress.end();
                    return;
                }
            }
            // Check for stored data
            LOGGER.debug( "CheckStoredData: " + descriptor );
            checkStoredData();
            // Register the fetch as done
            synchronized( this ) {
                // Counted down even when the check was aborted.
                -- storedDataRequests;
            }
        }
    }
    
    /**
     * Get the type descriptor.
     * 
     * @return the type descriptor of this controller
     */
    public TypeDescriptor getDescriptor() 
    {
        return this.descriptor;
    }
}
