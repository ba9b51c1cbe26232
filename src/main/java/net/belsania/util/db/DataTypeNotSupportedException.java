/*
 * Checked exception with a message and an optional cause; the one-argument constructor passes a
 * null cause.
 */
package net.belsania.util.db;

public class DataTypeNotSupportedException extends Exception {

    //========================================================
    public DataTypeNotSupportedException( String message, Throwable cause ) {
        super( message, cause );
    }

    
    //========================================================
    public DataTypeNotSupportedException( String message ) {
        this( message, null );
    }

}
