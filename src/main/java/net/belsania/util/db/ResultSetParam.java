/*
 * Maps one result-set column, given by procedure column name and position, to a bean property
 * path. It implements property access the same way ParamDef does: each getFrom or setTo builds a
 * new Accessor for mapTo from the runtime class of the object passed in, then delegates to it.
 */
package net.belsania.util.db;

import net.belsania.util.Accessor;

public class ResultSetParam implements MetaAccess
{
    
    private String  procedureColumnName = null;
    private int     columnType;
    private String  mapTo               = null;
    private int     position;
    private Accessor accessor;
 
    public int getColumnType() {
        return columnType;
    }
    
    //========================================================
    public int getType() {
        // Returns the column type as the shared type code, so users of the common interface get
        // the same kind of value from columns and parameters.
        return getColumnType();
    }

    public void setColumnType( int columnType ) {
        this.columnType = columnType;
    }

    public String getMapTo() {
        return mapTo;
    }

    public void setMapTo( String mapTo ) {
        this.mapTo = mapTo;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition( int position ) {
        this.position = position;
    }

    public String getProcedureColumnName() {
        return procedureColumnName;
    }

    public void setProcedureColumnName( String procedureColumnName ) {
        this.procedureColumnName = procedureColumnName;
    }

    
    //========================================================
    public void loadAccessor( Object object ) throws NoSuchMethodException
    {
        // A null object throws IllegalArgumentException, and a null or empty mapTo makes the
        // Accessor constructor throw.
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
        // Returns false only for ParamDef's exact marker; a null mapTo counts as used.
        return !ParamDef.UNUSED.equals( this.mapTo );
    }
}
