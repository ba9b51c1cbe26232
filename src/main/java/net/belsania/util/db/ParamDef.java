/*
 * Describes one stored-procedure parameter: its name, direction, position, type code, optional
 * array name and the bean property path it maps to. It meets the property access contract by
 * building a new Accessor for mapTo on every getFrom and setTo call, using the runtime class of
 * the object passed in, so one definition can serve beans of different classes. toString prints
 * the definition as an XML-like element, which Param embeds when it is printed.
 */
package net.belsania.util.db;

import net.belsania.util.Accessor;

public class ParamDef
    implements MetaAccess
{
//============================================================================
// STATICS, CONSTANTS, and ENUMERATIONS
//****************************************************************************

    private static final String[] TYPE_NAME = new String[]
                                                        { "IN"
                                                        , "OUT"
                                                        , "IN/OUT"
                                                        };

    /**
     * Direction codes also index the name table used by toString, so IN prints as "IN" and IN_OUT
     * as "IN/OUT". Any other value makes toString throw ArrayIndexOutOfBoundsException.
     */
    public static final int IN     = 0;
    public static final int OUT    = 1;
    public static final int IN_OUT = 2;
    
    /**
     * A mapTo equal to this marker means the parameter is bound to no bean property.
     */
    public static final String UNUSED = "UNUSED";
    
//****************************************************************************
//============================================================================
    
//============================================================================
// INSTANCE VARIABLES and PROPERTIES
//****************************************************************************

    private Accessor accessor;
    private String name = null;
    private String mapTo = null;
    private int parameterType;
    private int type;
    private int position;
    
    private String arrayName;
    
    
//****************************************************************************
//============================================================================

    public ParamDef() {
        super();
    }

    /**
     * Copies every field except the accessor, which getFrom and setTo rebuild on each call anyway.
     */
    public ParamDef( ParamDef toCopy ) {
        this.name          = toCopy.name;
        this.mapTo         = toCopy.mapTo;
        this.parameterType = toCopy.parameterType;
        this.type          = toCopy.type;
        this.position      = toCopy.position;
            
        this.arrayName     = toCopy.arrayName;
    }

    public String getMapTo() {
        return mapTo;
    }

    public void setMapTo( String mapTo ) {
        this.mapTo = mapTo;
    }

    public int getParameterType() {
        return parameterType;
    }

    public void setParameterType( int parameterType ) {
        this.parameterType = parameterType;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition( int position ) {
        this.position = position;
    }

    public int getType() {
        return type;
    }

    public void setType( int type ) {
        this.type = type;
    }

    //========================================================
    @Override
    public String toString() {
        StringBuffer s = new StringBuffer( "<Param " );
        s.append( "name" ).append( "=\"" ).append( this.name);
        s.append( "\" mapTo" ).append( "=\"" ).append( this.mapTo);
        s.append( "\" direction" ).append( "=\"" ).append( TYPE_NAME[ parameterType ]);
        s.append( "\" position" ).append( "=\"" ).append( this.position);
        s.append( "\" type" ).append( "=\"" ).append( this.type);
        s.append( "\" arrayName" ).append( "=\"" ).append( this.arrayName);
        s.append( "\" />" );

        return s.toString();
    }
    
    //========================================================
    public void loadAccessor( Object object ) throws NoSuchMethodException
    {
        // mapTo must be non-null and non-empty, or the Accessor constructor throws
        // IllegalArgumentException. A path whose getter is missing does not throw here; it gives
        // an accessor that reads null.
        if ( object != null )
        {
            Class clazz = object.getClass();
            this.accessor = new Accessor( clazz, this.mapTo );
        }
        else
        {
            throw new IllegalArgumentException( "Object may not be null." );
        }
    }
    
    
    //========================================================
    public Object getFrom( Object object )
        throws java.lang.IllegalAccessException
             , java.lang.reflect.InvocationTargetException
             , java.lang.NoSuchMethodException
    {
        // The accessor is rebuilt for each object, so it always matches that object's class.
        this.loadAccessor( object );
        return this.accessor.getFrom( object );
    }
    
    
    //========================================================
    public void setTo( Object object, Object value )
        throws java.lang.IllegalAccessException
             , java.lang.reflect.InvocationTargetException
             , java.lang.NoSuchMethodException
    {
        this.loadAccessor( object );
        this.accessor.setTo( object, value );
    }
    
    
    //========================================================
    public boolean isMapToUsed()
    {
        // Only the exact marker counts as unused; a null mapTo is reported as used, and loading an
        // accessor for it then throws.
        return !UNUSED.equals( this.mapTo );
    }
    
    
    //========================================================
    public String getArrayName()
    {
        return this.arrayName;
    }
    
    //========================================================
    public void setArrayName( String arrayName )
    {
        this.arrayName = arrayName;
    }
}
