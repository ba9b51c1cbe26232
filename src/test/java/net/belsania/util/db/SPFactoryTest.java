/*
 * Runs stored procedures through SPFactory against the configured database and checks what comes
 * back. Most tests build a bean with request, run an Example definition through Example.run, which
 * executes and logs, and read the SPReturnValues directly or after copying them onto the bean. The
 * checks cover OUT and IN/OUT values, result sets bound to beans, ref cursors, arrays, function
 * return codes, and commit versus rollback. They also cover routing to a second data source,
 * logging and error messages. logged captures log output by adding a temporary appender to the
 * root logger for the length of one action.
 */
package net.belsania.util.db;

import static net.belsania.example.Example.definition;
import static net.belsania.example.Example.param;
import static net.belsania.example.Example.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import net.belsania.example.Example;
import net.belsania.example.Example.Request;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;
import org.junit.Test;

/**
 * Stored procedure calls through SPFactory on the Oracle stand-in that stubs/start-db.sh
 * starts.
 */
public class SPFactoryTest {

    /**
     * name "Ada" and visits 41 feed sp_greet, and size sets how many rows or values the item and
     * square procedures give.
     */
    private static Request request( int size ) {
        Request request = new Request();
        request.setName( "Ada" );
        request.setVisits( Long.valueOf( 41 ) );
        request.setSize( Integer.valueOf( size ) );
        return request;
    }

    /** What is logged at the given level while action runs. */
    private static String logged( Level level, Callable<?> action ) throws Exception {
        StringBuilder lines = new StringBuilder();
        AbstractAppender capture = new AbstractAppender( "capture", null, null, true, Property.EMPTY_ARRAY ) {
            public void append( LogEvent event ) {
                // Only events at exactly this level are kept, so an INFO capture leaves out DEBUG
                // and WARN lines.
                if ( event.getLevel() == level )
                    lines.append( event.getMessage().getFormattedMessage() ).append( '\n' );
            }
        };
        // The appender is started before it is attached, since log4j does not pass events to an
        // appender that is not started.
        capture.start();
        LoggerContext context = (LoggerContext) LogManager.getContext( false );
        context.getConfiguration().getRootLogger().addAppender( capture, null, null );
        // updateLoggers makes loggers that already exist pick up the changed root configuration.
        context.updateLoggers();
        try {
            action.call();
        } finally {
            // The appender is removed by name in finally, so a failing action does not leave it
            // capturing into later tests.
            context.getConfiguration().getRootLogger().removeAppender( "capture" );
            context.updateLoggers();
        }
        return lines.toString();
    }

    @Test
    public void inOutAndInOutValuesGoToAndFromABean() throws Exception {
        Request request = request( 1 );
        SPReturnValues values = run( Example.greet(), request );

        // The OUT value can be read by parameter name before anything is copied to a bean.
        assertEquals( "Hello, Ada", values.getOutputParamValue( "o_greeting" ) );
        values.setOutputParameters( request );
        assertEquals( "Hello, Ada", request.getGreeting() );
        assertEquals( Long.valueOf( 42 ), request.getVisits() );
    }

    @Test
    public void resultSetIsBoundToNewBeans() throws Exception {
        SPDefinition items = Example.items();
        SPReturnValues values = run( items, request( 2 ) );

        assertEquals( 1, values.getResultSets().size() );
        // Size 2 gives two rows, each bound to a new Item.
        Collection beans = values.bindResultSet( Example.Item.class, items.getResultSetDefinition( 0 ), values.getResultSet( 0 ) );
        assertEquals( "[1:item 1, 2:item 2]", beans.toString() );

        // Without a definition too, a field that cannot be set is skipped: a Long for a String.
        items.getResultSetDefinition( 0 ).getResultSetParam( 0 ).setMapTo( "name" );
        // Now both columns map to name: item_id's Long is skipped, item_name still sets name, and
        // id stays null.
        beans = new SPReturnValues().bindResultSet( Example.Item.class, items.getResultSetDefinition( 0 ), values.getResultSet( 0 ) );
        assertEquals( "[null:item 1, null:item 2]", beans.toString() );

        assertReadErrorFailsTheCall( Example.items(), "sp_amounts" );
    }

    /** Runs definition under the name of a procedure whose second row cannot be read. */
    private static void assertReadErrorFailsTheCall( SPDefinition definition, String name ) throws Exception {
        // Renames the given definition in place, so callers pass a fresh one.
        definition.setName( name );
        try {
            run( definition, request( 2 ) );
            fail( "no error reading " + name );
        } catch ( SQLException expected ) {
        }
    }

    @Test
    public void functionReturnCodeArrives() throws Exception {
        SPReturnValues values = run( Example.square(), request( 7 ) );

        assertEquals( Integer.valueOf( 49 ), values.getStoredProcedureReturnValue() );
        // getReturnCode gives the same function result as getStoredProcedureReturnValue.
        assertEquals( Integer.valueOf( 49 ), values.getReturnCode() );
    }

    @Test
    public void refCursorIsReadIntoObjectsOfItsClass() throws Exception {
        // The ref cursor value arrives as a Collection of Items built with the map stored under
        // key "2".
        Collection items = (Collection) run( Example.itemsCursor(), request( 2 ) ).getOutputParamValue( "o_items" );

        assertEquals( "[1:item 1, 2:item 2]", items.toString() );
        assertEquals( Example.Item.class, items.iterator().next().getClass() );
        assertReadErrorFailsTheCall( Example.itemsCursor(), "sp_amounts_cursor" );
    }

    @Test
    public void arrayOutValueComesBackAsAJavaArray() throws Exception {
        Request request = request( 3 );
        run( Example.squares(), request ).setOutputParameters( request );

        assertArrayEquals( new Integer[] { 1, 4, 9 }, request.getSquares() );
    }

    @Test
    public void commitKeepsAndRollbackDropsWhatTheProcedureWrote() throws Exception {
        String text = "note " + System.nanoTime();
        // Maps o_count onto visits. The expected count of 2 below relies on the nanoTime text
        // being new to the table.
        SPDefinition addNote = definition( "sp_add_note"
                                         , param( "i_text", "name", ParamDef.IN, 1, Types.VARCHAR )
                                         , param( "o_count", "visits", ParamDef.OUT, 2, Types.BIGINT ) );
        Request request = request( 0 );
        request.setName( text );
        for ( boolean commit : new boolean[] { true, false } ) {
            SPCall call = new SPCall();
            call.setDefinition( addNote );
            call.setInputParameters( request );
            SPFactory factory = new SPFactory( call );
            // The call leaves its transaction open, so the commit or rollback on the next lines
            // decides whether the row stays.
            factory.executeWithOutCommit();
            if ( commit )
                factory.commit();
            else
                factory.rollback();
            // The connection is closed after each pass, so the final run below reads through a new
            // one.
            factory.closeConnection();
        }
        // One row committed, one rolled back, and this one.
        assertEquals( Long.valueOf( 2 ), run( addNote, request ).getOutputParamValue( "o_count" ) );
    }

    @Test
    public void showResultsLogsEveryOutputValueAndRow() throws Exception {
        // Both captures are joined, so one string holds greet's OUT values and items' rows.
        String logged = logged( Level.INFO, () -> run( Example.greet(), request( 1 ) ) )
                      + logged( Level.INFO, () -> run( Example.items(), request( 2 ) ) );

        assertTrue( logged, logged.contains( "(o_greeting, Hello, Ada)" ) );
        assertTrue( logged, logged.contains( "(io_visits, 42)" ) );
        // Rows are counted from 0, so "row (1)" is the second row, the one with item_id=2.
        assertTrue( logged, logged.contains( "row (1): ( item_id=2) ( item_name=item 2)" ) );
    }

    @Test
    public void mappedProcedureRunsOnItsOwnDataSource() throws Exception {
        // No parameter maps to a bean property, so the request can be null.
        assertEquals( "backend", run( definition( "sp_database"
            , param( "o_name", ParamDef.UNUSED, ParamDef.OUT, 1, Types.VARCHAR ) ), null ).getOutputParamValue( "o_name" ) );
        // The same procedure named with the "public." prefix runs on the data source whose
        // database reports backend_other.
        assertEquals( "backend_other", run( definition( "public.sp_database"
            , param( "o_name", ParamDef.UNUSED, ParamDef.OUT, 1, Types.VARCHAR ) ), null ).getOutputParamValue( "o_name" ) );
    }

    @Test
    public void timingStatisticsAreLoggedAtDebug() throws Exception {
        // The statistics logger is raised to DEBUG only for this test and put back to INFO in
        // finally.
        Configurator.setLevel( "net.belsania.sp.stats", Level.DEBUG );
        try {
            String logged = logged( Level.DEBUG, () -> run( Example.greet(), request( 2 ) ) );

            // Each timing line starts with the procedure name and then the phase, separated by
            // "|".
            assertTrue( logged, logged.contains( "sp_greet|execute.stmt.execute|" ) );
            assertTrue( logged, logged.contains( "sp_greet|execute.output.processing|" ) );
            assertTrue( logged, logged.contains( "sp_greet|execute.stmt.cleanup|" ) );
        } finally {
            Configurator.setLevel( "net.belsania.sp.stats", Level.INFO );
        }
    }

    /**
     * Passes only if run throws IllegalArgumentException and its message contains the given text.
     */
    private static void assertCallFails( SPDefinition definition, String message ) throws Exception {
        try {
            run( definition, request( 2 ) );
            fail( "no error for " + definition.getName() );
        } catch ( IllegalArgumentException e ) {
            assertTrue( e.getMessage(), e.getMessage().contains( message ) );
        }
    }

    @Test
    public void errorPaths() throws Exception {
        // A direction of 3 is refused with this message.
        assertCallFails( definition( "sp_square", param( "i_value", "size", 3, 1, Types.INTEGER ) )
                       , "Please specify parameter type" );
        // Property name holds a String, which cannot be bound as a BIGINT.
        assertCallFails( definition( "sp_square", param( "i_value", "name", ParamDef.IN, 1, Types.BIGINT ) )
                       , "Cannot bind parameter <i_value> at position 1" );
        // The ARRAY parameter here lacks setArrayName.
        assertCallFails( definition( "sp_squares", param( "i_size", "size", ParamDef.IN, 1, Types.INTEGER )
                                   , param( "o_squares", "squares", ParamDef.OUT, 2, Types.ARRAY ) )
                       , "arrayName is missing/empty" );
        try {
            // Text that is not a number cannot go into the Long visits property, so setFieldValue
            // throws DataTypeNotSupportedException.
            new SPReturnValues( Example.greet() ).setFieldValue( request( 1 ), "many"
                , param( "io_visits", "visits", ParamDef.IN_OUT, 3, Types.BIGINT ) );
            fail( "text that is no number mapped to a Long" );
        } catch ( DataTypeNotSupportedException expected ) {
        }
    }
}
