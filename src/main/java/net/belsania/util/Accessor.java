/*
 * Reads and writes a bean property, or one reached through a dot-separated path, by calling public
 * getters and setters found by reflection. The constructor takes the first path segment, finds its
 * getter and matching setter on the given class, and builds a chained Accessor for the rest from
 * the getter's declared return type. getFrom and setTo walk that chain, calling each getter to
 * reach the owning object before the last segment is read or written. A String written to a Long,
 * Boolean or Date property is converted first.
 */
package net.belsania.util;

import java.lang.reflect.Method;
import java.util.Date;

public class Accessor
    implements Access
{
//============================================================================
// STATICS, CONSTANTS, and ENUMERATIONS
//****************************************************************************
    
    //--------------------------------------------------------
    // Inner class to enable tests of this class
    //--------------------------------------------------------
    public static class Bean {
        private String string1;
        /**
         * Optional child that lets main try a two-level path such as bean.string1.
         */
        private Bean bean = null;
        
        public Bean( String string1 )
        {
            this( string1, null );
        }
        
        public Bean( String string1, Bean b )
        {
            this.string1 = string1;
            this.bean = b;
        }
            
        public String getString1() { return this.string1; }
        public void setString1( String s ) { this.string1 = s; }
        
        public Bean getBean() { return this.bean; }
        public void setBean( Bean b ) { this.bean = b; }
    }
    
    /**
     * Logger named after the simple class name; it records getters or setters that cannot be
     * found.
     */
    private static final org.apache.logging.log4j.Logger log =
        org.apache.logging.log4j.LogManager.getLogger(Accessor.class.getSimpleName() );

    /**
     * Shared zero-length arrays serve every getter lookup and getter call.
     */
    private static final Class[] EMPTY_CLASS_LIST = new Class[ 0 ];
    private static final Object[] EMPTY_ARGUMENTS = new Object[ 0 ];
    private static final String GETTER_PREFIX = "get";
    /**
     * A setter name is the getter name with its first character swapped for this one, so
     * getString1 becomes setString1.
     */
    private static final String SETTER_FIRST_CHAR = "s";
    
//****************************************************************************
//============================================================================
    
//============================================================================
// INSTANCE VARIABLES and PROPERTIES
//****************************************************************************

    private Method getMethod;
    /**
     * Stays null when no public setter takes exactly the getter's return type; setTo then writes
     * nothing.
     */
    private Method setMethod;
    /**
     * Accessor for the rest of the path, or null on the last segment.
     */
    private Accessor next = null;
    
//****************************************************************************
//============================================================================

    public Accessor( Class clazz, String attributePath )
        throws NoSuchMethodException
    {
        super();

        // A null or empty path throws IllegalArgumentException before the class is checked,
        // because this call resolves to the String overload with a minimum length of one.
        this.validate( attributePath, "attributePath" );
        this.validate( clazz, "class" );
        
        int index = attributePath.indexOf(".");
        String attributeName = attributePath;
        String remainingPath = null;
        
        // Only a dot after the first character splits the path: "bean.string1" gives "bean" and
        // "string1", while a leading dot leaves the whole path as one name.
        if ( index > 0 )
        {
            attributeName = attributePath.substring( 0, index );
            remainingPath = attributePath.substring( index + 1 );
        }
        
        // A missing getter is logged and gives null rather than throwing, so the constructor
        // finishes with no getter, no setter and no chain.
        this.getMethod = getGetterMethod( clazz, attributeName );
        
        if ( this.getMethod != null )
        {
            this.setMethod = getSetterMethod( clazz, this.getMethod );
        }
        
        if ( remainingPath != null && this.getMethod != null )
        {
            // The chain follows the declared return type, not the runtime class, so each nested
            // property must have a public getter on that declared type. A trailing dot leaves an
            // empty remainder, which fails validation here.
            this.next = new Accessor( this.getMethod.getReturnType(), remainingPath );
        }
    }
    
    //========================================================
    private static Method getGetterMethod( Class clazz, String attributeName )
        throws NoSuchMethodException
    {
        String name = new StringBuilder( GETTER_PREFIX )
                            .append( attributeName.substring( 0, 1 ).toUpperCase() )
                            .append( attributeName.substring( 1 ) ).toString();
        
        return getMethod( clazz, name, EMPTY_CLASS_LIST );
    }
    
    
    //========================================================
    private static Method getSetterMethod( Class clazz, Method getter )
    {
        String getterName = getter.getName();
        
        String setterName = new StringBuilder( Accessor.SETTER_FIRST_CHAR )
                                .append( getterName.substring( 1 ) ).toString();
        
        // Class.getMethod finds only public methods, inherited ones included, and matches
        // parameter types exactly, so a setter that takes a supertype of the getter's return type
        // is not found.
        Class[] parameterList = { getter.getReturnType() };
        
        return getMethod( clazz, setterName, parameterList );
    }

    
    //========================================================
    private static Method getMethod( Class clazz, String name, Class[] parameterList )
    {
        Method method = null;
        
        try
        {
            method = clazz.getMethod( name, parameterList );
        }
        catch ( NoSuchMethodException nme )
        {
            String message =
                new StringBuilder( "Configuration error.  NoSuchMethodException " )
                    .append( nme.getMessage() ).toString();
            
            // The failure is logged at warn level and swallowed, so callers get null.
            log.warn( message, nme );
        }
        
        return method;
    }

    
    //========================================================
    public Object getFrom( Object object )
        throws java.lang.IllegalAccessException
             , java.lang.reflect.InvocationTargetException
    {
        Object returnValue = null;
        
        // Without a getter the result is null. A null value partway along the chain also ends the
        // walk with null rather than an error, unlike setTo.
        if ( this.getMethod != null )
        {
            returnValue = this.invoke( this.getMethod, object, EMPTY_ARGUMENTS );
            
            if ( this.next != null && returnValue != null )
            {
                returnValue = this.next.getFrom( returnValue );
            }
        }
        
        return returnValue;
    }
    
     

    //========================================================
    public void setTo( Object object, Object value )
        throws java.lang.IllegalAccessException
             , java.lang.reflect.InvocationTargetException
    {
        // Each intermediate segment reads the owning object with its getter and passes it on; only
        // the last accessor calls a setter.
        if ( this.next != null )
        {
            Object returnedValue = this.invoke( this.getMethod, object, EMPTY_ARGUMENTS );
            // A null intermediate object throws IllegalStateException, naming the getter and the
            // object it was called on.
            this.validate( returnedValue, object, this.getMethod );
            this.next.setTo( returnedValue, value );
        }
        else
        {
            Object[] parameterList = new Object[ 1 ];
            
            // Only a String bound for a property whose getter does not return String is converted:
            // "42" for a Long property becomes 42L. Any other value goes to the setter unchanged.
            if (    value instanceof String
                 && this.getMethod != null
                 && !String.class.equals( this.getMethod.getReturnType() )
               )
            {
                parameterList[0] =
                    this.convertFromString( (String)value, this.getMethod.getReturnType() );
            }
            else
            {
                parameterList[0] = value;
            }
            
            // With no setter found, the value is dropped without error.
            if ( this.setMethod != null )
                this.invoke( this.setMethod, object, parameterList );
        }
    }


    //========================================================
    private void validate( Object returnValue, Object fromObject, Method method )
    {
        if ( returnValue == null )
        {
            throw new IllegalStateException(
                new StringBuilder( "Not possible to evaluate the chained method. " )
                     .append( method.getName() )
                     .append( " on object " )
                     .append( fromObject )
                     .append( " has returned null." )
                     .toString() );
        }
    }
    
    
    //========================================================
    private static Boolean toBoolean( String stringValue )
    {
        // Null or blank input gives null. Otherwise only the first non-blank character counts, in
        // any case: " Yes", "true" and "1" give TRUE, while "no" and "0" give FALSE.
        Boolean returnValue = null;
        
        if ( stringValue != null )
        {
            String s = stringValue.trim();
            
            if ( s.length() > 0 )
            {
                switch ( Character.toLowerCase( s.charAt( 0 ) ) )
                {
                    case 't':
                    case 'y':
                    case '1': returnValue = Boolean.TRUE; break;
                    default: returnValue = Boolean.FALSE;
                }
            }
        }
        
        return returnValue;
    }
    
    
    //========================================================
    private Object convertFromString( String stringValue, Class desiredClass )
    {
        Object returnValue = null;
        
        // Types are matched by exact class, so only Long, Boolean and java.util.Date convert. Any
        // other type, primitive long included, throws IllegalArgumentException.
        if ( Long.class.equals( desiredClass ) )
        {
            returnValue = new Long( Long.parseLong( stringValue ) );
        }
        else if ( Boolean.class.equals( desiredClass ) )
        {
            returnValue = toBoolean( stringValue );
        }
        else if ( Date.class.equals( desiredClass ) )
        {
            // The string must hold milliseconds since the epoch, so "0" gives the epoch instant.
            // Non-numeric text throws NumberFormatException, as it does for Long.
            returnValue = new Date( Long.parseLong( stringValue ) );
        }
        else
        {
            String message =
                new StringBuilder( "Couldn't convert value \"" )
                             .append( stringValue )
                             .append( "\" to a " )
                             .append( desiredClass.getName() )
                             .toString();
            
            throw new IllegalArgumentException( message );
        }
        
        return returnValue;
    }
    

    //========================================================
    private Object invoke( Method method, Object object, Object[] parameterList )
        throws java.lang.IllegalAccessException
             , java.lang.reflect.InvocationTargetException
    {
        // Exceptions thrown inside the target method arrive wrapped in InvocationTargetException.
        return method.invoke( object, parameterList );
    }
    
    
    //========================================================
    private void validate( Object value, String name )
    {
        if ( value == null )
        {
            throw new IllegalArgumentException(
                new StringBuilder( "Value " )
                        .append( name )
                        .append( " must be non null." )
                        .toString() );
        }
    }
    
    
    //========================================================
    private void validate( String value, String name, int minLength )
    {
        this.validate( (Object)value, name );
        
        // The message adds "(s)." only when minLength is above one, so at the default of one it
        // ends after "character".
        if ( value.length() < minLength )
        {
            throw new IllegalArgumentException(
                new StringBuilder( "Value " )
                    .append( name )
                    .append( " must contain at least " )
                    .append( minLength )
                    .append( " character" )
                    .append( minLength > 1 ? "(s)." : "" )
                    .toString() );
        }
    }
    
    
    //========================================================
    private void validate( String value, String name )
    {
        this.validate( value, name, 1 );
    }
    
    
    //========================================================
    public static void main( String[] args )
    {
        // Prints "one" for the direct read and again for the read through bean.string1. Then it
        // writes strings along both paths; string1's getter returns String, so the values are
        // stored unconverted and read back as written.
        try
        {
            Accessor access = new Accessor( Bean.class, "string1" );
            Bean bean = new Bean( "one" );
            System.out.println( new StringBuilder( "access.getFrom(bean)=" )
                .append( access.getFrom( bean ) ).toString() );
            
            Bean pBean = new Bean( "parent", bean );
            Accessor parentAccess = new Accessor( Bean.class, "bean.string1" );
            System.out.println( new StringBuilder( "parentAccess.getFrom(pBean)=" )
                .append( parentAccess.getFrom( pBean ) ).toString() );
            
            access.setTo( bean, "one|more" );
            System.out.println( new StringBuilder( "access.getFrom(bean)=" )
                .append( access.getFrom( bean ) ).toString() );

            parentAccess.setTo( pBean, "something else" );
            System.out.println( new StringBuilder( "parentAccess.getFrom(pBean)=" )
                .append( parentAccess.getFrom( pBean ) ).toString() );
            
        }
        catch (Throwable t )
        {
            t.printStackTrace();
        }
    }
}
