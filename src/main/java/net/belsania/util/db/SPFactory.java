/*
 * Runs the stored procedure described by an SPCall's definition and gathers everything it returns
 * into an SPReturnValues. execute and executeWithOutCommit both take a pooled connection requested
 * under the procedure's name, build the callable statement from the definition and let the call
 * bind its parameters. They then hand off to _executeSP, which walks each result set and update
 * count and afterwards reads the return code and output parameters. The connection and statement
 * are held in instance fields, so an instance serves one call at a time. execute closes both
 * itself, while executeWithOutCommit leaves the connection open after success for commit, rollback
 * and closeConnection.
 */
package net.belsania.util.db;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import net.belsania.util.TimerUtil;
import oracle.jdbc.OracleTypes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SPFactory {

	private static final Logger	    log				        = LogManager.getLogger(SPFactory.class.getSimpleName());
	/**
	 * Receives timing lines shaped as procedure name, phase and elapsed time separated by "|";
	 * every timer in this class is created and read only while this logger has debug enabled.
	 */
	private static final Logger logstats                    = LogManager.getLogger("net.belsania.sp.stats");

	/**
	 * Set by execute or executeWithOutCommit, then read by _executeSP, commit, rollback and
	 * closeConnection, so those calls must follow an execution on the same instance.
	 */
	private Connection              dbConnection            = null;
	private SPCall      			spProc			        = null;
	private CallableStatement       stmt                    = null;
	/**
	 * Built once when the class initializes, from the classpath XML file, and shared by every
	 * instance; getConnection looks the pool bean up in it on each call.
	 */
	private static ApplicationContext _applicationBeanFactory = new ClassPathXmlApplicationContext(new String[] {"bcgi-domain-ds.xml"});

	
	public SPFactory() {
		
	}
	
	/**
	 * The call supplies both the procedure definition, which drives statement creation and result
	 * mapping, and the parameter binding.
	 */
	public SPFactory(SPCall call) { 
		this.spProc = call;
	}

	/**
	 * This method executes stored procedure.
	 * @return SPReturnValues object contains all SP return values and result sets etc...
	 * @throws SQLException
	 * @throws Exception
	 */
	public SPReturnValues execute() throws SQLException, Exception {
		String sMethod = "execute()";
		// Placeholder that is replaced by the container _executeSP builds.
		SPReturnValues result = new SPReturnValues(spProc.getDefinition());
		TimerUtil timer = null;

		if(log.isDebugEnabled()){
			log.debug("exit - " + sMethod);
		}

		try {

			if(log.isDebugEnabled()){
				log.debug("get database connection");
			}
			dbConnection = getConnection();
			
			if(log.isDebugEnabled()){
				log.debug("create callable statement");
			}
			stmt          = spProc.getDefinition().getStatement(dbConnection);
			
			if(log.isDebugEnabled()){
				log.debug("set input and output parameters");
			}
			// Binding has to come after the statement exists and before _executeSP runs it, since
			// _executeSP executes the stmt field as it stands.
			spProc.setParameters(dbConnection, stmt);
			
			if(log.isDebugEnabled()){
				log.debug("execute procedure");
			}
			result = _executeSP();
			
			if(log.isDebugEnabled()){
				log.debug("close database connection");
			}
			
		}catch(Exception e) {
			log.error(sMethod + " error:" + e.getMessage(), e);
			throw e;
		}finally{
			
			// Cleanup time is measured only when stats logging is on; the check at the end uses
			// the same condition, so the timer is never read unless it was created.
			if(logstats.isDebugEnabled()){
				timer = new TimerUtil();
			}
			// The nested finally still closes the connection when closing the statement throws.
			try {
				if(stmt != null){
					stmt.close();
				}
			}finally{
				if(dbConnection != null){
					dbConnection.close();
				}
			}
			if(logstats.isDebugEnabled()){
				logstats.debug(spProc.getDefinition().getName() + "|execute.stmt.cleanup|" + timer.getElapsedTime());
			}
		}
		if(log.isDebugEnabled()){
			log.debug("exit - " + sMethod + " result: " + result);
		}
		return result;
	}
	
	
	/**
	 * Copies every row of rs into a new SPResultSet appended to result, and always closes rs.
	 * Columns match the definition by position: column i uses ResultSetParam i-1, so the
	 * definition at rsNum needs at least as many params as rs has columns. Returns rsNum + 1.
	 * An SQLException is logged and rethrown.
	 */
	private int processResultSet(ResultSet rs, SPDefinition def, SPReturnValues result, int rsNum) throws SQLException {
		
		try {
			// get metadata
			ResultSetMetaData metaData = rs.getMetaData();
			int numCols = metaData.getColumnCount();
			if(log.isDebugEnabled())
				log.debug("total columns in resultset: " + numCols);
			
			// create new resultSet
			SPResultSet r = result.newResultSet();
			// get resultSet definition
			ResultSetDef rsDef = def.getResultSetDefinition(rsNum);
			
			int rowNum = 0; 
			while (rs.next()) {
				ResultSetRow row = r.newRow();
				Object obj = null; 
				for(int i = 1; i <= numCols; i++) {
					// JDBC columns count from 1 while the definition's params count from 0, so
					// column 1 maps to param 0, column 2 to param 1, and so on.
					ResultSetParam param = rsDef.getResultSetParam(i-1);
					obj = rs.getObject(i);
					if(log.isDebugEnabled())
						log.debug("(" + rowNum + ")" + "adding (" + param.getProcedureColumnName() + "," +
								obj + ")");
					// Each value is stored under the definition's procedure column name, not the
					// database column label, after convertType adjusts its Java type.
					row.addResultValue(param.getProcedureColumnName(), convertType(obj, param.getColumnType(), param.getProcedureColumnName()));
				} // for
				
				r.addRow(row);
				rowNum++;
			}
			
			result.addResultSet(r);
			// The incremented count is returned so the next result set of the same execution is
			// matched to the next ResultSetDef.
			rsNum++;
			
		}catch(SQLException e) {
			log.error("Error processing result set.", e);
			throw e;
		}finally{
			if(log.isDebugEnabled())
				log.debug("closing result set.");
			if(rs != null){
				try {
					rs.close();
				}catch(SQLException ex){
					log.error("Error closing result set.", ex);
				}
			}
		}
		return rsNum;
	}
	

	
	/**
	 * @param obj
	 * @param type
	 * @return converted Object to appropriate data type
	 */
	private Object convertType(Object obj, int type, String strColumnName){
	
		Object result = obj; 
		// Only BigDecimal values are narrowed. For example 12.9 declared INTEGER becomes Integer
		// 12, because intValue drops the fraction, and declared VARCHAR it becomes "12.9". A
		// BigDecimal with any other declared type, and every other non-String value, passes
		// through unchanged.
		if (obj instanceof BigDecimal) {
			BigDecimal decimal = (BigDecimal)obj;
			
			if (type == Types.INTEGER || type == Types.BIT) {
				result = new Integer(decimal.intValue());
				return result;
			}
			if (type == Types.FLOAT) {
				result = new Float(decimal.floatValue());
				return result;
			}
			if (type == Types.DOUBLE) {
				result = new Double(decimal.doubleValue());
				return result;
			}
			if (type == Types.BIGINT) {
				result = new Long(decimal.longValue());
				return result;
			}
			if (type == Types.CHAR || type == Types.VARCHAR) {
				result = obj.toString();
				return result;
			}
		}
		
		/**
		 *  If the value is a String, return it trimmed; otherwise return the object unchanged.
		 */
		if(obj instanceof String){
			return ((String) obj).trim();
		}
		return result;
	}
	
	
	/**
	 * Asks the "sp.connection.pool" bean for a connection keyed by the procedure's name, looking
	 * the bean up in the shared context on every call.
	 */
	public Connection getConnection() throws SQLException {
		String sMethod = "getConnection()";
		if(log.isDebugEnabled())
			log.debug("enter - " + sMethod);
		IDataSource dataSource = (IDataSource) _applicationBeanFactory.getBean("sp.connection.pool");
		if(log.isDebugEnabled())
			log.debug("exit - " + sMethod);
		return dataSource.getConnection(spProc.getDefinition().getName());
	}
	
	/**
	 * Logs the output parameters, then the rows of each defined result set at info level, printing
	 * columns in definition order.
	 */
	public void showResults(SPReturnValues val){
		String sMethod = "showResults()";
		if(log.isDebugEnabled())
			log.debug("enter - " + sMethod);
		log.info("<----- Output Parameter Values (" + val.getOutputParameterValues().size() + ") ------>");
		Set names = val.getOutputParameterNames();
		Iterator nameIter = names.iterator();
		while(nameIter.hasNext()){
			String name = (String) nameIter.next();
			Object value = val.getOutputParameterValue(name);
			log.info("        (" + name + ", " + value + ")");
		}

		int totalDefinedResultSets = spProc.getDefinition().getResultSets().size();	
		int totalResultSets = val.getResultSets().size();
		
		log.info("<----- Total ResultSets (" + totalResultSets + ") ------>");
		// Iterates over the defined result sets rather than the returned ones, so val needs at
		// least as many returned sets; ArrayList.get throws IndexOutOfBoundsException otherwise.
		for(int j=0;j<totalDefinedResultSets;j++){
			SPResultSet rs = val.getResultSet(j);
			ResultSetDef rsdef = spProc.getDefinition().getResultSetDefinition(j);
			log.info("displaying result set # (" + j + ")");
			for(int k=0;k<rs.getResults().size();k++){
				ResultSetRow row = rs.getRow(k);
				StringBuffer sb = new StringBuffer();
				for(int m=0;m<rsdef.getTotalParameters();m++){
					Object value = row.getResultValue(rsdef.getResultSetParam(m).getProcedureColumnName()); 
					sb.append("( " + rsdef.getResultSetParam(m).getProcedureColumnName() + "=" + value + ") ");
				}
				log.info("      row (" + k + "): " + sb);
			}
		}
		if(log.isDebugEnabled())
			log.debug("exit -" + sMethod);
	}
	
	
	public boolean hasReturnCode(){
		boolean b = false;
		// The null check comes first because getReturnsResult yields a Boolean; true only when it
		// is present and TRUE.
		if(spProc.getDefinition().getReturnsResult() != null && spProc.getDefinition().getReturnsResult()){
			b = true;
		}
		return b;
	}
	
    /**
     * This method executes stored procedure without Commits.
	 * @return SPReturnValues object contains all SP return values and result sets etc...
	 * @throws SQLException
	 * @throws Exception
     */
	public SPReturnValues executeWithOutCommit() throws SQLException, Exception{
		
		String sMethod = "executeWithOutCommit()";
		
		SPReturnValues result = new SPReturnValues(spProc.getDefinition());
		TimerUtil timer = null;

		if(log.isDebugEnabled()){
			log.debug("Entered into method - " + sMethod);
		}

		try {

			if(log.isDebugEnabled()){
				log.debug("get database connection");
			}
			dbConnection = getConnection();
			
			if(log.isDebugEnabled()){
				log.debug("set autoCommit as false..");
			}
			// With auto-commit off, the procedure's changes stay pending on this connection until
			// commit or rollback is called on this instance.
			dbConnection.setAutoCommit(false); 
			
			if(log.isDebugEnabled()){
				log.debug("create callable statement");
			}
			stmt          = spProc.getDefinition().getStatement(dbConnection);
			
			if(log.isDebugEnabled()){
				log.debug("set input and output parameters");
			}
			spProc.setParameters(dbConnection, stmt);
			
			if(log.isDebugEnabled()){
				log.debug("execute procedure");
			}
			result = _executeSP();
			
			if(logstats.isDebugEnabled()){
				timer = new TimerUtil();
			}
			// On success only the statement is closed; the connection stays open for a later
			// commit or rollback and then closeConnection.
			if(stmt != null){
				stmt.close();
			}
			
			if(logstats.isDebugEnabled()){
				logstats.debug(spProc.getDefinition().getName() + "|execute.stmt.cleanup|" + timer.getElapsedTime());
			}
			
		}catch(Exception e) {
			// The failure path closes the statement, rolls back and closes the connection.
			// Failures from closing or rolling back are attached to the original exception as
			// suppressed, and that exception is rethrown.
			log.error(sMethod + " error:" + e.getMessage(), e);
			
			try {
				if(stmt != null){
					stmt.close();
				}
			}catch(SQLException ex){
				e.addSuppressed(ex);
			}
			
			if(dbConnection != null && !dbConnection.isClosed()){
				try {
					dbConnection.rollback();
				}catch(SQLException ex){
					e.addSuppressed(ex);
				}finally{
					dbConnection.close();
				}
			}
			
			throw e;
		}
		
		if(log.isDebugEnabled()){
			log.debug("exit - " + sMethod + " result: " + result);
		}
		
		return result;
	}
	
	/**
     * This method explicitly closes Database Connection.
	 * @throws SQLException
	 * @throws Exception
     */
	public void closeConnection() throws Exception{
		
		if(log.isDebugEnabled()){
				log.debug("close database connection");
		}
		
		// Throws when the connection is absent or already closed, so a second call on the same
		// instance fails.
		if(dbConnection != null && !dbConnection.isClosed()){
			dbConnection.close();
			if(log.isDebugEnabled()){
					log.debug("Database connection closed successfully..");
			}
		}else{
			throw new Exception("Connection already closed...");
		}
	}
	
	/**
     * This method explicitly commits all operations after execution of this SPFactory's stored procedure.
	 * @throws SQLException
	 * @throws Exception
     */
	public void commit() throws Exception{
		
		if(log.isDebugEnabled()){
				log.debug("commit the changes");
		}
		// Works only between a successful executeWithOutCommit and closeConnection; after execute
		// the connection is already closed, so this throws.
		if(dbConnection != null && !dbConnection.isClosed()){
			dbConnection.commit();
			if(log.isDebugEnabled()){
					log.debug("commited successfully");
			}
		}else{
			throw new Exception("Connection closed prior to commit...");
		}
	}
	
	/**
     * This method rolls back all operations after execution of this SPFactory's stored procedure.
	 * @throws SQLException
	 * @throws Exception
     */
	public void rollback() throws Exception{
		
		if(log.isDebugEnabled()){
				log.debug("rollback the changes");
			}
			// Same precondition as commit: the connection left open by executeWithOutCommit must
			// still be open.
			if(dbConnection != null && !dbConnection.isClosed()){
				dbConnection.rollback();
				if(log.isDebugEnabled()){
						log.debug("rollback done successfully");
				}
			}else{
				throw new Exception("Connection closed prior to rollback...");
			}
	}
	
	/**
	 * Runs the already created and bound stmt and builds a fresh SPReturnValues from everything it
	 * produces. The caller remains responsible for closing the statement and connection.
	 */
	public SPReturnValues _executeSP()  throws SQLException, Exception {
		String sMethod = "_executeSP()";
		boolean results;
		int rowsAffected;
		SPReturnValues result = null;
		int rsNum = 0;

		if(log.isDebugEnabled())
			log.debug("execute procedure" + sMethod);
	
		TimerUtil timer = null;
		TimerUtil timer2 = null;
		SPDefinition def = spProc.getDefinition();
		if(logstats.isDebugEnabled()){
			timer = new TimerUtil();
		}
		// True means the first result is a ResultSet; false means it is an update count or there
		// are no results.
		results = stmt.execute();
		
		if(logstats.isDebugEnabled()){
			logstats.debug(def.getName() + "|execute.stmt.execute|" + timer.getElapsedTime());
		}
		// Starting at 0 rather than -1 keeps the loop going after a result set until an update
		// count has been read. With one result set and nothing after it, pass one reads the set,
		// pass two reads a count of -1 and the loop ends.
		rowsAffected = 0;

		// create new container to holds our result sets, output parameters
		// etc....
		result = new SPReturnValues(def);
		// loop through the available result sets...
		do {
			if (log.isDebugEnabled())
				log.debug(" resultset? = " + results);
			
			if(logstats.isDebugEnabled()){
				timer2 = new TimerUtil();
			}
			if (results) {
				if (log.isDebugEnabled()) {
					log.debug("processing result set # " + rsNum);
					}
				ResultSet rs = stmt.getResultSet();
				// processResultSet closes rs and returns the index of the next ResultSetDef.
				rsNum = processResultSet(rs, def, result, rsNum);
			}else {
				if (log.isDebugEnabled()){
					log.debug(" processing rows affected ( getUpdateCount() )");
				}	
				rowsAffected = stmt.getUpdateCount();
			}
			
			// getMoreResults advances to the next result and closes the current ResultSet. The
			// loop stops only when there is no further result set and getUpdateCount has returned
			// -1, the JDBC signal that results are exhausted.
			results = stmt.getMoreResults();
			if (log.isDebugEnabled())
				log.debug("more results " + results + " rowsAffected: " + rowsAffected);
		}while (results || rowsAffected != -1);

		if (log.isDebugEnabled())
			log.debug("hasReturnCode() " + hasReturnCode());

		// The return code is read from parameter index 1 and stored both as the "_RETURN_CODE_"
		// output value and as the container's return code.
		if (hasReturnCode()) {
			Object returnCode = stmt.getObject(1);
			result.addOutputParamValue("_RETURN_CODE_", returnCode);
			result.setReturnCode(returnCode);
			if (log.isDebugEnabled())
				log.debug("adding return code as output parameter: " + returnCode);
		}

		if (log.isDebugEnabled()){
			log.debug("get outputParameters");
		}
		
		int lastPosition = 0;		
		ArrayList outputParamList = def.getOutputParameters();
		if (outputParamList.size() > 0) {
			for (int i = 0; i < outputParamList.size(); i++) {
				ParamDef parameter = (ParamDef) outputParamList.get(i);
				int position = parameter.getPosition();
				Object object = null;
				// REF CURSOR outputs become a collection of mapped objects, ARRAY outputs a Java
				// array or null, and TIMESTAMP outputs are read with getTimestamp. Anything else
				// comes from getObject.
				if (OracleTypes.CURSOR == parameter.getType()) {
					object = processRefCursor(def, result, position); // When output parameter is REF CURSOR, we will get ArrayList in return
				}
				else if (Types.ARRAY == parameter.getType()){
					object = processArrays(def, result, position);
				}
				else if (Types.TIMESTAMP == parameter.getType()) {
					object = stmt.getTimestamp(position);
				}
				else{
					object = stmt.getObject(position);
				}
				
				if (position > lastPosition)
					lastPosition = position;

				if (log.isDebugEnabled())
					log.debug("adding output parameter: (" + parameter.getName() + "," + object + ")");

				// Output values go through the same BigDecimal narrowing as result-set columns;
				// for example, a NUMBER output declared INTEGER arrives as an Integer.
				result.addOutputParamValue(parameter.getName(), convertType(object, parameter.getType(), parameter.getName()));
			}
		}
		if(logstats.isDebugEnabled()){
			logstats.debug(def.getName() + "|execute.output.processing|" + timer2.getElapsedTime());
		}
		
		if(log.isDebugEnabled())
			log.debug("close statment");
		

		return result;
	}

	
	
	/**
	 * Returns the array's Java form from Array.getArray, or null when the output parameter is SQL
	 * NULL.
	 */
	private Object processArrays(SPDefinition def, SPReturnValues result, int position) throws SQLException {
	    Array array = stmt.getArray(position);
	    if(array != null) {
	    	return array.getArray(); 
	    } else {
	    	return array;
	    }	
	}
	
	/**
	 * Reads a REF CURSOR output parameter into objects of the class named by its definition.
	 * @param def
	 * @param result
	 * @param position
	 * @return collection of mapped objects
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws ClassNotFoundException 
	 */
	private Collection processRefCursor(SPDefinition def, SPReturnValues result, int position)
		throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, ClassNotFoundException, SQLException {
		
		// Each cursor row becomes a new instance of the class named in the definition, built with
		// its no-arg constructor; columns map to ResultSetParam by position. A field whose type is
		// not supported is skipped. An SQLException, null pointer or index error ends reading and
		// is logged and rethrown. The cursor is always closed.
		Collection col = new ArrayList();
		
		ResultSet rs = null;
		try {
			
			// get the cursor
			rs = (ResultSet) stmt.getObject(position);

			// get metadata
			ResultSetMetaData metaData = rs.getMetaData();
			int numCols = metaData.getColumnCount();
			
			if(log.isDebugEnabled()){
				log.debug("total columns in refCursor: " + numCols);
			}

			// get ResultSet definition
			ResultSetDef rsDef = def.getRefCursor(position);

			String className = rsDef.getClassName();
			Class clazz = loadClass(className);
			
			int rowNum = 0;
			while (rs.next()) {
				// Each row needs a new instance, so the class must have an accessible no-arg
				// constructor; otherwise newInstance throws and no collection is returned.
				Object destObject = clazz.newInstance();
				Object value = null;
				for(int i = 1; i <= numCols; i++) {
					ResultSetParam param = rsDef.getResultSetParam(i-1);
					// TIMESTAMP columns are read with getTimestamp so the value arrives as
					// java.sql.Timestamp rather than a driver-specific type.
					if(Types.TIMESTAMP == param.getColumnType()) {
						value = rs.getTimestamp(i);
					}
					else {
						value = rs.getObject(i);
					}
								
					if(log.isDebugEnabled())
						log.debug("(" + rowNum + ")" + "adding (" + param.getProcedureColumnName() + "," + value + ")");
					
					try {
						// setFieldValue writes only when the param has a mapTo and the value's
						// string form is not empty; null and empty values leave the field at its
						// default.
						result.setFieldValue(destObject, convertType(value, param.getColumnType(), param.getProcedureColumnName()), param);
					}catch(DataTypeNotSupportedException e) {
						e.printStackTrace();
					}
	        	} // for
							
				
				col.add(destObject);
				rowNum++;
			}		
		} catch(SQLException | NullPointerException | IndexOutOfBoundsException e) {
			log.error("Error while processing ref cursor ==>" + e.getMessage());
			throw e;
		} finally {
			if(log.isDebugEnabled())
				log.debug("closing result set.");
			if(rs != null){
				try {
					rs.close();
				}catch(SQLException ex){
					log.error("Error closing result set.", ex);
				}
			}
		}
		return col;  
	}
	
	
	/**
	 * Tries the thread's context class loader first, so classes visible to the calling context can
	 * be found, and falls back to this class's own loader when none is set.
	 */
	private Class loadClass(String className) throws ClassNotFoundException {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if(classLoader == null){
			classLoader = this.getClass().getClassLoader();
		}
		return classLoader.loadClass(className);		
	}
}
