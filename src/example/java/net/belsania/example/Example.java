/*
 * Builds stored procedure definitions in code, runs them against a shared Request bean and prints
 * what each returns. Each definition is an SPDefinition holding ParamDef entries, and some also
 * hold ResultSetDef column maps. run wraps a definition and the bean in an SPCall, has SPFactory
 * execute and log it, and returns the SPReturnValues. main then uses setOutputParameters to copy
 * OUT values back onto the same bean through each parameter's mapTo name. The one Request is
 * reused for all five calls, so its inputs and earlier outputs stay on it from call to call.
 */
package net.belsania.example;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;

import net.belsania.util.db.ParamDef;
import net.belsania.util.db.ResultSetDef;
import net.belsania.util.db.ResultSetParam;
import net.belsania.util.db.SPCall;
import net.belsania.util.db.SPDefinition;
import net.belsania.util.db.SPFactory;
import net.belsania.util.db.SPReturnValues;
import oracle.jdbc.OracleTypes;

/**
 * A calling application's part: describes the procedures of stubs/procedures.sql, fills their inputs
 * from its own Request bean, runs them with SPFactory and prints what they gave back.
 */
public class Example {

    /** The application's bean: the procedures' inputs, and where their outputs go. */
    public static class Request {
        /**
         * name, visits and size are read as inputs through the mapTo names below; visits is also
         * written back, as sp_greet's IN/OUT value.
         */
        private String name;
        private Long visits;
        private Integer size;
        /**
         * greeting, items and squares are filled only by setOutputParameters, from sp_greet,
         * sp_items_cursor and sp_squares.
         */
        private String greeting;
        private Collection items;
        private Integer[] squares;

        public String getName() { return name; }
        public void setName( String name ) { this.name = name; }
        public Long getVisits() { return visits; }
        public void setVisits( Long visits ) { this.visits = visits; }
        public Integer getSize() { return size; }
        public void setSize( Integer size ) { this.size = size; }
        public String getGreeting() { return greeting; }
        public void setGreeting( String greeting ) { this.greeting = greeting; }
        public Collection getItems() { return items; }
        public void setItems( Collection items ) { this.items = items; }
        public Integer[] getSquares() { return squares; }
        public void setSquares( Integer[] squares ) { this.squares = squares; }
    }

    /** One row of sp_items, from its result set or from its ref cursor. */
    public static class Item {
        /**
         * id is filled from column item_id and name from item_name, as itemColumns maps them.
         */
        private Long id;
        private String name;

        public Long getId() { return id; }
        public void setId( Long id ) { this.id = id; }
        public String getName() { return name; }
        public void setName( String name ) { this.name = name; }

        /**
         * Gives the "id:name" form, such as "1:item 1", that the tests compare whole lists
         * against.
         */
        @Override
        public String toString() { return id + ":" + name; }
    }

    //========================================================
    public static ParamDef param( String name, String mapTo, int direction, int position, int type ) {
        // direction is ParamDef.IN, OUT or IN_OUT, position is the parameter's place in the call,
        // and type is a java.sql.Types code, or OracleTypes.CURSOR for a ref cursor.
        ParamDef param = new ParamDef();
        param.setName( name );
        param.setMapTo( mapTo );
        param.setParameterType( direction );
        param.setPosition( position );
        param.setType( type );
        return param;
    }

    //========================================================
    public static SPDefinition definition( String name, ParamDef... params ) {
        SPDefinition definition = new SPDefinition();
        definition.setName( name );
        // Parameters are appended in the order given, but each one's place in the call comes from
        // its own position, not from this order.
        definition.getParameters().addAll( Arrays.asList( params ) );
        return definition;
    }

    //========================================================
    private static ResultSetDef itemColumns() {
        // One column map serves both sp_items' result set and sp_items_cursor's ref cursor, and
        // className names the class created for each row.
        ResultSetDef columns = new ResultSetDef();
        columns.setClassName( Item.class.getName() );
        String[][] names = { { "item_id", "id" }, { "item_name", "name" } };
        // types runs parallel to names, so both arrays must keep the same length. For example, i=0
        // maps item_id to property id as BIGINT at position 1.
        int[] types = { Types.BIGINT, Types.VARCHAR };
        for ( int i = 0; i < names.length; i++ ) {
            ResultSetParam column = new ResultSetParam();
            column.setProcedureColumnName( names[i][0] );
            column.setMapTo( names[i][1] );
            column.setColumnType( types[i] );
            column.setPosition( i + 1 );
            columns.getResultSetParams().add( column );
        }
        return columns;
    }

    /** IN, OUT and IN/OUT values. */
    public static SPDefinition greet() {
        // io_visits sends the bean's visits and, as the tests show, brings back 41 as 42.
        return definition( "sp_greet"
                          , param( "i_name", "name", ParamDef.IN, 1, Types.VARCHAR )
                          , param( "o_greeting", "greeting", ParamDef.OUT, 2, Types.VARCHAR )
                          , param( "io_visits", "visits", ParamDef.IN_OUT, 3, Types.BIGINT ) );
    }

    /** A result set. */
    public static SPDefinition items() {
        SPDefinition definition = definition( "sp_items", param( "i_size", "size", ParamDef.IN, 1, Types.INTEGER ) );
        // The result set map goes in at index 0, which main reads back with
        // getResultSetDefinition(0).
        definition.getResultSets().add( itemColumns() );
        return definition;
    }

    /** A REF CURSOR OUT value, read into Items. */
    public static SPDefinition itemsCursor() {
        SPDefinition definition = definition( "sp_items_cursor"
                                            , param( "i_size", "size", ParamDef.IN, 1, Types.INTEGER )
                                            , param( "o_items", "items", ParamDef.OUT, 2, OracleTypes.CURSOR ) );
        // The ref cursor map is keyed by the OUT parameter's position as text, so "2" must change
        // if o_items moves.
        definition.getRefCursors().put( "2", itemColumns() );
        return definition;
    }

    /** An ARRAY OUT value. */
    public static SPDefinition squares() {
        ParamDef squares = param( "o_squares", "squares", ParamDef.OUT, 2, Types.ARRAY );
        // An ARRAY OUT value needs its SQL type name. Without it, the call fails with "arrayName
        // is missing/empty".
        squares.setArrayName( "int_array" );
        return definition( "sp_squares", param( "i_size", "size", ParamDef.IN, 1, Types.INTEGER ), squares );
    }

    /** A function's return code; its parameters start at position 2. */
    public static SPDefinition square() {
        // Position 1 is taken by the function's return value, so the first real parameter sits at
        // 2.
        SPDefinition definition = definition( "sp_square", param( "i_value", "size", ParamDef.IN, 2, Types.INTEGER ) );
        definition.setReturnsResult( Boolean.TRUE );
        return definition;
    }

    //========================================================
    public static SPReturnValues run( SPDefinition definition, Object request ) throws Exception {
        SPCall call = new SPCall();
        call.setDefinition( definition );
        // The bean is handed over whole, and each parameter's mapTo picks the property it reads.
        call.setInputParameters( request );
        SPFactory factory = new SPFactory( call );
        SPReturnValues values = factory.execute();
        // Logs every output value and result row at INFO before the values are returned to the
        // caller.
        factory.showResults( values );
        return values;
    }

    //========================================================
    public static void main( String[] args ) throws Exception {
        Request request = new Request();
        request.setName( "Ada" );
        request.setVisits( Long.valueOf( 41 ) );
        request.setSize( Integer.valueOf( 3 ) );

        // After this call, greeting is set and visits is raised from 41 to 42 on the same bean.
        run( greet(), request ).setOutputParameters( request );
        System.out.println( "sp_greet OUT and IN/OUT: " + request.getGreeting() + ", visits=" + request.getVisits() );

        // The definition is kept in a variable because bindResultSet needs that same ResultSetDef
        // to map the rows.
        SPDefinition items = items();
        SPReturnValues listed = run( items, request );
        System.out.println( "sp_items result set: "
            + listed.bindResultSet( Item.class, items.getResultSetDefinition( 0 ), listed.getResultSet( 0 ) ) );

        // Writes the Item list read from the ref cursor into items.
        run( itemsCursor(), request ).setOutputParameters( request );
        System.out.println( "sp_items_cursor ref cursor: " + request.getItems() );

        // With size 3, squares becomes [1, 4, 9].
        run( squares(), request ).setOutputParameters( request );
        System.out.println( "sp_squares ARRAY: " + Arrays.toString( request.getSquares() ) );

        // No setOutputParameters here: the function's result is read from the returned values.
        SPReturnValues square = run( square(), request );
        System.out.println( "sp_square return code: " + square.getStoredProcedureReturnValue()
            + ", getReturnCode()=" + square.getReturnCode() );
    }
}
