package com.gallato.subscription.lib.impl.io;

import com.gallato.dataflow.lib.api.live.ILiveDataProvider;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * A collection of type controllers, each controlling one of the type stores. It hands the
 * messages of the controllers to the message sender thread. It acts as a proxy for the
 * controllers themselves; controllers are started and stopped through the collection.
 * 
 */
public class TypeControllerCollection
{
    /**
     * All controllers in the collection. 
     */
    private final Collection<TypeController> controllers 
        = new LinkedList<TypeController>();
    
    /**
     * Source for live data.
     */
    private final ILiveDataProvider liveDataProvider;
    
    /**
     * Source for stored data.
     */
    private final IStoredDataProvider storedDataProvider;
    
    /**
     * Executor for fetches.
     */
    private final Executor executor; 
    
    /**
     * Our aggregated stored progress sender. May be null.
     */
    private final IStoredDataProgress storedProgress;
    
    /**
     * Are we running?
     */
    private boolean liveOn = false;
    /**
     * The collection's own start state, separate from each controller's storedOn.
     */
    private boolean storedOn = false;
    
    /**
     * Aggregates the progress reporting for all controllers in the collection. Removes and
     * adds controller contributions.
     */
    private class TypeStoredProgress implements IStoredDataProgress 
    {
        /**
         * Progress reported by the type we're now representing.
         */
        private long num = 0;
        /**
         * This type's last reported values, so a new report replaces its old share in the total
         * rather than adding to it.
         */
        private long den = 0;
        
        /**
         * A progress value has been received from the type we're now representing.
         */
        @Override
        public void progress( final long num, final long den )
        {
            if( storedProgress == null ) {
                return;
            }
            // Locking on the shared receiver keeps the totals and fetchCount consistent across all
            // controllers' threads.
            synchronized( storedProgress ) {
                // Add the difference to the remaining fetches
                progressNum += num - this.num;
                progressDen += den - this.den;
                // Save the last progress value set by this stored type
                this.num = num;
                this.den = den;
                storedProgress.progress( progressNum, progressDen );
            }
        }
        
        /**
         * A fetch begins on the type we are now representing.
         */
        @Override
        public void begin() 
        {
            if( storedProgress == null ) {
                return;
            }
            synchronized( storedProgress ) {
                // Tell others if we've just started one fetch
                if( fetchCount == 0 ) {
                    storedProgress.begin();
                }
                // Remember that we're now doing one more fetch
                ++ fetchCount;
            }
        }

        /**
         * A fetch ends on the type we are now representing.
         */
        @Override
        public void end() 
        {
            if( storedProgress == null ) {
                return;
            }
            
            synchronized( storedProgress ) {
                // Remember that we're now doing one less fetch
                -- fetchCount;
                // Tell others if we've just ended the last fetch
                if( fetchCount == 0 ) {
                    storedProgress.end();
                }
            }
        }

        /**
         * Error reported by fetch, just propagate it on
         */
        @Override
        public void error( final String message ) 
        {
            if( storedProgress == null ) {
                return;
            }
            synchronized( storedProgress ) {
                storedProgress.error( message );
            }
        }
    }
    
    /**
     * How many fetches are progressing over all controllers.
     */
    private int fetchCount = 0;
    
    /**
     * Progress below 100% is reported as numerator/denominator.
     */
    private long progressNum = 0;
    private long progressDen = 0;
    
    /**
     * Message sending thread removes messages from the user queue and sends them to the user
     * callback mechanism. We want it in its own thread so we don't run user code in this thread.
     */
    private UserMessageThread userThread;
    
    /**
     * Create a controller collection for the given data providers.
     *  
     * @param liveDataProvider source for live data
     * @param storedDataProvider source for stored data
     * @param executor executor for stored data fetches
     * @param storedProgress receiver of aggregated stored data progress, may be null
     */
    public TypeControllerCollection(
            final ILiveDataProvider liveDataProvider, 
    		final IStoredDataProvider storedDataProvider, 
            final Executor executor,
            final IStoredDataProgress storedProgress )
    {
        this.liveDataProvider = liveDataProvider;
        this.storedDataProvider = storedDataProvider;
        this.executor = executor;
        this.storedProgress = storedProgress;
        // One user thread per collection keeps receiver callbacks off the fetch threads and the
        // live thread.
        userThread = new UserMessageThread();
    }
    
    /**
     * Return true if we have live data to fetch.
     * 
     * @return boolean indicating live or not
     */
    public boolean hasLiveData()
    {
        if( liveDataProvider != null ) {
            return true;
        }
        return false;
    }
    
    public boolean isLiveConnected()
    {
    	// Throws if there is no live provider; check hasLiveData first.
    	return liveDataProvider.isLiveConnected();
    }
    /**
     * Return true if we have stored data to fetch.
     * 
     * @return boolean indicating stored data or not
     */
    public boolean hasStoredData()
    {
        if( storedDataProvider != null ) {
            return true;
        }
        return false;
    }

    /**
     * Add a controller to the collection. If we're running, the new controller will be started.
     * 
     * @param controller controller to add
     */
    public synchronized void add( final TypeController controller )
    {
        // The sender must be set before startLive, since live data may arrive at once.
        controller.setMessageSender( this );
        
        controllers.add( controller );
        
        if( liveOn ) {
            controller.startLive( liveDataProvider );
        }
        
        if( storedOn ) {
            TypeStoredProgress progress = new TypeStoredProgress();
            controller.setStoredProgress( progress );
            // The collection's begin balances the end sent from TypeController.run when the first
            // check is done.
            progress.begin();
            controller.startStored( storedDataProvider, executor );
        }
    }

    /**
     * Remove a controller, stopping it if we're running.
     * 
     * @param controller controller to stop
     */
    public synchronized void remove( final TypeController controller )
    {
        if( liveOn ) {
            // The controller must already have been started, or stopLive throws.
            controller.stopLive();
        }
        
        if( storedOn ) {
            controller.stopStored();
        }
        
        controllers.remove( controller );
    }

    /**
     * Start all managed controllers.
     */
    public synchronized void startLive() 
    {
        if( hasLiveData() 
            && ( ! liveOn ) ) {
            liveOn = true;
            userThread.startLive();
            for( TypeController con : controllers ) {
                con.startLive( liveDataProvider );
            }
        }
    }
    
    /** 
     * Start stored data fetching on all managed controllers
     */
    public synchronized void startStored() 
    {
        if( hasStoredData()
            && ( ! storedOn ) ) {
            storedOn = true;
            userThread.startStored();
            // Every progress share is in place before any controller starts, so the first
            // controller to finish cannot end the total while others have not yet begun.
            for( TypeController con: controllers ) {
                TypeStoredProgress progress 
                    = new TypeStoredProgress();
                con.setStoredProgress( progress );
                progress.begin();
            }
            for( TypeController con: controllers ) {
                con.startStored( storedDataProvider, executor );
            }
        }
    }
    
    /**
     * Stop all managed controllers.
     */
    public synchronized void stopLive()
    {
        if( hasLiveData()
            && ( liveOn ) ) {
            liveOn = false;
            for( TypeController con : controllers ) {
                con.stopLive();
            }
        }
    }

    /**
     * Stop stored data fetching on all managed controllers
     */
    public synchronized void stopStored() 
    {
        if( hasStoredData()
            && ( storedOn ) ) {
            storedOn = false;
            for( TypeController con : controllers ) {
                con.stopStored();
            }
        }
    }
    
    /**
     * Send the given message via the message
     * queue.
     * 
     * @param message the message to send
     */
    public void sendMessage( final IUserMessage message ) 
    {
        // Messages are delivered in queue order on the user thread.
        userThread.addMessage( message );
    }

}
