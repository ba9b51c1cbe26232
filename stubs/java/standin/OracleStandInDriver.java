/*
 * Stands in for Oracle Database's JDBC driver, which needs an Oracle server that cannot run on these
 * machines. For URLs jdbc:oracle-standin:postgresql://... it hands all work to the PostgreSQL driver,
 * on the server that stubs/start-db.sh starts, and maps only the Oracle-only forms that the library
 * uses: the CURSOR type code -10, an OUT parameter's type name, and a ref cursor that can still be
 * read after an auto-committed call.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.OracleTypes;

public class OracleStandInDriver implements Driver {

    private static final String PREFIX = "jdbc:oracle-standin:";
    private static final Driver POSTGRESQL = new org.postgresql.Driver();

    static {
        try {
            DriverManager.registerDriver(new OracleStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection connection = POSTGRESQL.connect("jdbc:" + url.substring(PREFIX.length()), info);
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Connection.class },
                (proxy, method, args) -> {
                    Object result = call(connection, method, args);
                    return "prepareCall".equals(method.getName())
                            ? callableStatement(connection, (CallableStatement) result) : result;
                });
    }

    private CallableStatement callableStatement(Connection connection, CallableStatement statement) {
        boolean[] hasCursor = { false };
        return (CallableStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { CallableStatement.class }, (proxy, method, args) -> {
                    String name = method.getName();
                    if ("registerOutParameter".equals(name) && args[0] instanceof Integer
                            && args[1] instanceof Integer && (args.length == 2 || args[2] instanceof String)) {
                        int type = (Integer) args[1];
                        if (type == OracleTypes.CURSOR) {
                            hasCursor[0] = true;
                            type = Types.REF_CURSOR;
                        }
                        // Any type name given as a third argument is dropped here, whereas a real
                        // JDBC driver uses it to identify a named type such as an ARRAY's SQL
                        // type.
                        statement.registerOutParameter((Integer) args[0], type);
                        return null;
                    }
                    if ("execute".equals(name) && args == null && hasCursor[0] && connection.getAutoCommit()) {
                        // The PostgreSQL driver reads the cursor during execute, inside the transaction.
                        connection.setAutoCommit(false);
                        try {
                            boolean result = statement.execute();
                            connection.commit();
                            return result;
                        } catch (SQLException e) {
                            connection.rollback();
                            throw e;
                        } finally {
                            connection.setAutoCommit(true);
                        }
                    }
                    return call(statement, method, args);
                });
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
