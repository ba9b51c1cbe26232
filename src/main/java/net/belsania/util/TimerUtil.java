/*
 * Measures elapsed milliseconds from a start time, given as a Date, as epoch milliseconds or taken
 * at construction, up to a given end Date or the current clock.
 */
package net.belsania.util;

import java.util.Date;

public class TimerUtil {
    private long start;
    
    public TimerUtil( Date startDate ) {
        this( startDate.getTime() );
    }
    
    public TimerUtil( long start ) {
        this.start = start;
    }
    
    public TimerUtil() {
        this.start = System.currentTimeMillis();
    }
    
    public long getElapsedTime( Date endTime ) {
        long elapsedTime = 0;
        
        // A null end time gives zero.
        if ( endTime != null )
            elapsedTime = endTime.getTime() - this.start;
        
        return elapsedTime;
    }
    
    public long getElapsedTime() {
        return System.currentTimeMillis() - this.start;
    }
  
}
