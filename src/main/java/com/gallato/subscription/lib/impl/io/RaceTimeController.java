package com.gallato.subscription.lib.impl.io;

import com.gallato.dataflow.lib.api.data.DataStartStopTimes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.api.race.IRaceStartStopTimesChangeListener;
import com.gallato.subscription.lib.impl.race.StartStopData;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.autolog.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Controller for data of type "race" 
 */
public class RaceTimeController extends LatestDataController
{
    private static final Logger logger = Logger.getLogger( RaceTimeController.class );
    
    private StartTimeFilePoller startTimeFilePoller;
    private IRaceStartStopTimesChangeListener listener;
    private IRace race;
    
    /**
     * The seconds to wait before querying the configured server for new start times.
     */
    private static final int SECONDS_TO_WAIT = 60;
    
    /**
     * Create a Latest Data Controller for data about a race. Begins to poll for the
     * configured document which contains the start stop information.
     * 
     * @param raceStartTimeFile URL of the document to periodically poll for start time info
     * @param descriptor the type of data handled by the controller
     * @param receiver the receiver for messages
     * @param race the race the start stop times belong to
     * @param listener the listener notified of changed start stop times
     */
    public RaceTimeController( final String raceStartTimeFile,
                               final TypeDescriptor descriptor,
                               final ILatestDataReceiver receiver,
                               final IRace race,
                               final IRaceStartStopTimesChangeListener listener)
    {
        super( descriptor, receiver );
        this.listener = listener;
        this.race = race;
        
        // Polling starts only for a descriptor bound to a race and a given file URL; otherwise
        // startTimeFilePoller stays null.
        if( (descriptor.getRace() != null)
        	&& (raceStartTimeFile != null) ) {
            try {
                final URL startTimeURL = new URL( raceStartTimeFile );
                startTimeFilePoller = new StartTimeFilePoller( startTimeURL );
                startTimeFilePoller.start();
            } catch (MalformedURLException ex) {
                // A malformed URL only disables polling; the controller still works for the latest
                // data.
                logger.error( "Impossible to get the RaceStartTime file in " + raceStartTimeFile );
            }
        }

    }

	@Override
    public synchronized void stopLive()
    {
        // The base call throws if live was not running, in which case the poller is left running.
        super.stopLive();
        if( startTimeFilePoller != null ) {
        	startTimeFilePoller.cancel();
        }
    }

    @Override
    public String toString()
    {
        return ( "RaceTimeController: " + descriptor.toString() );
    }
    
    /**
     * A poller for fetching the current start times for the race. The document referred to by
     * {@link #raceStartTimeFile} represents start and stop times as seconds since Epoch.
     * The format of the document is:
     *
     * <pre><![CDATA[
     *               1324875029
     *               1324877029
     * ]]></pre> 
     * 
     * where the first line represents the <em>start</em> time and the second line represents the
     * <em>stop</em> time.
     */
    private class StartTimeFilePoller extends Thread
    {
        private final URL raceStartTimeFile;
        /**
         * Written by cancel on one thread and read by the polling loop on another; the loop
         * notices at most one sleep later.
         */
        private volatile boolean isCancelled = false;
        /**
         * Starts at -1 so the first successful read is always reported, even when both times are
         * 0.
         */
        private long previousStartTime = -1;
        private long previousEndTime = -1;
        
        public StartTimeFilePoller( URL raceStartTimeFile ) 
        {
            this.raceStartTimeFile = raceStartTimeFile;
        }
        
        public void cancel()
        {
            isCancelled = true;
        }
        
        @Override
        public void run()
        {
            while( ! isCancelled ) {
                try {
                    final URLConnection con = raceStartTimeFile.openConnection();
                    // Caching is off so each poll sees the current document rather than a cached
                    // copy.
                    con.setUseCaches( false );
                    try( BufferedReader reader 
                        = new BufferedReader( new InputStreamReader( 
                            con.getInputStream())) ) {
                        String data = "";

                        // start time
                        long startTime = 0;
                        if( (data = reader.readLine()) != null ) {
                            if( ! data.equals( "" ) ) {
                                startTime = Long.valueOf( data );
                                // The file holds seconds; times are kept in milliseconds, for
                                // example 1324875029 becomes 1324875029000.
                                startTime *= 1000;
                            }
                        }
                        
                        // stop time
                        long stopTime = 0;
                        if( (data = reader.readLine() ) != null ) {
                            if( ! data.equals( "" ) ) {
                                stopTime = Long.valueOf( data );
                                stopTime *= 1000;
                            }
                        }
                        
                        // The listener hears only of changes; a missing or empty line reads as 0
                        // and counts as a change too.
                        if( previousStartTime != startTime || previousEndTime != stopTime ) {
                            final DataStartStopTimes dataStartStopTimes = 
                                new DataStartStopTimes( TimeUtils.getUTCTime(), startTime, stopTime );
                            listener.gotRaceStartStopTime( race,
                                    new StartStopData( dataStartStopTimes.getTimestamp(),
                                                       dataStartStopTimes.getStartTime(),
                                                       dataStartStopTimes.getStopTime() ));
                            previousStartTime = startTime;
                            previousEndTime = stopTime;
                        }
                    }
                } catch( Exception ex ) {
                    // Any failure, including a parse error, is logged and the loop tries again
                    // after the usual wait.
                    logger.error( "Error retrieving the RaceStartTime", ex );
                }
                try {
                    // Waits 60 s between polls, even after an error.
                    Thread.sleep( SECONDS_TO_WAIT * 1000 );
                } catch( final Exception ex ) {
                    // ignore - do nothing
                }
            }
        }
    }
}
