package net.belsania.util.db;

import java.util.HashMap;

/**
 * Values of one row, keyed by procedure column name; a later put with the same name replaces the
 * value.
 */
public class ResultSetRow {
    private HashMap row = new HashMap();

    public ResultSetRow() {
    }

    // add value to map
    public void addResultValue( String name, Object value ) {
        this.row.put( name, value );
    }

    // return a single value from the map
    public Object getResultValue( String name ) {
        return this.row.get( name );
    }

    /**
     * A column that was never added yields null.
     */
    public Object getResultValue( ResultSetParam param ) {
        return this.row.get( param.getProcedureColumnName() );
    }

}
