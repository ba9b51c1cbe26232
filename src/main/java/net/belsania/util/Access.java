/*
 * Contract for reading a value from an object and writing one into it, with reflection exceptions
 * passed to the caller.
 */
package net.belsania.util;

public interface Access {
    
    Object getFrom( Object fromObject )
        throws java.lang.IllegalAccessException
             , java.lang.reflect.InvocationTargetException
             , java.lang.NoSuchMethodException;
    
    void setTo( Object toObject, Object objectValue )
        throws java.lang.IllegalAccessException
             , java.lang.reflect.InvocationTargetException
             , java.lang.NoSuchMethodException;

}
