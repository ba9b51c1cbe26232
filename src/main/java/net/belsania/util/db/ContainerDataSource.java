/*
 * Hands out pooled JDBC connections from c3p0 data sources defined as beans in a Spring context. A
 * static initializer loads that context once from two classpath XML files, along with a
 * DataSourceConfiguration whose map links stored-procedure names to data source bean names.
 * getConnection() always uses the sp.datasource bean, while getConnection(spName) looks the name
 * up in that map first. Each call fetches the bean again from the shared context.
 */
package net.belsania.util.db;

import com.mchange.v2.c3p0.PooledDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ContainerDataSource implements IDataSource {
    private static final Logger logger
        = LogManager.getLogger( ContainerDataSource.class.getSimpleName() );

    private static ApplicationContext DS_APPLICATION_BEAN_FACTORY;

    private static String[] BOOT =
    {
        "bcgi-domain-ds.xml"
        , "spf-ds-map.xml"
    };
    
    private static DataSourceConfiguration THE_CONFIGURATION = null;
    private static final String DATA_SOURCE_NAME = "sp.datasource";
    

    static
    {
        try
        {
            // Any failure here is only logged, so the class still loads, with the context and
            // configuration fields left null.
            DS_APPLICATION_BEAN_FACTORY = new ClassPathXmlApplicationContext( BOOT );
            THE_CONFIGURATION =
                (DataSourceConfiguration)DS_APPLICATION_BEAN_FACTORY
                    .getBean( "storedProcedureDataSources" );
        }
        catch ( Exception ex )
        {
            logger.error(
                "!!! Error initializing stored procedure factory... are "
              + "bcgi-domain-ds.xml and spf-ds-map.xml installed in the right location, "
              + "in the classpath? "
              , ex );
        }
    }

    public Connection getConnection() throws SQLException {
        PooledDataSource pooledDataSource = (PooledDataSource)
            DS_APPLICATION_BEAN_FACTORY.getBean( DATA_SOURCE_NAME );

        return pooledDataSource.getConnection();
    }

    public Connection getConnection( String spName )
        throws SQLException
    {
        String dataSourceName = DATA_SOURCE_NAME;

        // An unmapped spName, or missing configuration, falls back to the "sp.datasource" bean.
        if ( THE_CONFIGURATION != null
          && THE_CONFIGURATION.getDataSourceConfiguration() != null
           )
        {
            // Map values are cast to String, so an entry that is not a String throws
            // ClassCastException. A null spName is looked up like any other key.
            String mappedName = (String)THE_CONFIGURATION
                                .getDataSourceConfiguration()
                                .get( spName );

             if ( mappedName != null ) dataSourceName = mappedName;
        }

        if ( logger.isDebugEnabled() )
        {
            logger.debug( new StringBuilder( " using datasource (" )
                .append( dataSourceName ).append( ") for sp name (" )
                .append( spName ).append( ")" ).toString() );
        }

        // The named bean must exist and be a c3p0 PooledDataSource, or the lookup or the cast
        // throws.
        PooledDataSource pooledDataSource =  (PooledDataSource)
            DS_APPLICATION_BEAN_FACTORY.getBean( dataSourceName );
        
        return pooledDataSource.getConnection();
    }

}
