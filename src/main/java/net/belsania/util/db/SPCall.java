/*
 * Binds values taken from a source object onto a JDBC CallableStatement for the stored procedure
 * that an SPDefinition describes. setInputParameters must run first: it walks the definition's
 * parameters and keeps a Param for each IN or IN/OUT one. setParameters then walks the same
 * definitions, using those Params in order, binding them at JDBC positions shifted by one when the
 * procedure returns a code, and registering OUT and IN/OUT slots. setInputParameter picks the JDBC
 * setter from the declared SQL type. For array types it builds Oracle ARRAY values, first
 * unwrapping c3p0 proxy connections to the underlying Oracle connection.
 */
package net.belsania.util.db;

import com.mchange.v2.c3p0.impl.NewProxyConnection;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;

import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SPCall {

	private final static Logger log = LogManager.getLogger(SPCall.class
			.getSimpleName());

	private final static Logger loginput = LogManager
			.getLogger("net.belsania.util.db.inputparams");

	/**
	 * Only stored and returned through isAutoCommit; no method in this class acts on it.
	 */
	private boolean autoCommit = true; // default to auto commit
	private SPDefinition definition;
	/**
	 * Filled by setInputParameters and read by setParameters through its own cursor, so its order
	 * must match the order of the IN and IN/OUT definitions.
	 */
	private ArrayList inputValues = new ArrayList();

	public SPDefinition getDefinition() {
		return this.definition;
	}

	public void setDefinition(SPDefinition definition) {
		this.definition = definition;
	}

	public ArrayList getInputValues() {
		return this.inputValues;
	}

	public void setInputValues(ArrayList inputValues) {
		this.inputValues = inputValues;
	}

	/**
	 * Rebuilds inputValues with one Param per IN or IN/OUT parameter, in definition order.
	 * OUT parameters add nothing, so the list can be shorter than the parameter list. When mapTo
	 * is not used, the value is null and is bound as null.
	 */
	public void setInputParameters(Object src) throws Exception {

		inputValues.clear();
		int totalParameters = definition.getParameters().size();
		if (loginput.isDebugEnabled())
			log.debug(getDefinition().getName() + " has " + totalParameters
					+ " parameters");

		ArrayList paramList = definition.getParameters();
		int paramIndex = 0;

		// i only counts iterations while paramIndex selects the definition; both advance together.
		// For definitions IN, OUT, IN_OUT the list ends with two entries.
		for (int i = 1; i <= totalParameters; i++) {
			ParamDef def = (ParamDef) paramList.get(paramIndex);
			if (log.isDebugEnabled())
				log.debug(def.toString());

			// IN or IN/OUT parameters carry an input value
			if (def.getParameterType() == ParamDef.IN
					|| def.getParameterType() == ParamDef.IN_OUT) {
				// A definition without mapTo still gets an entry, so setParameters' positional
				// lookup stays aligned.
				Param argParam = new Param(def,
						def.isMapToUsed() ? def.getFrom(src) : null);
				inputValues.add(argParam);
				if (log.isDebugEnabled())
					log.debug(argParam);
			}

			paramIndex++;
		}
	}

	public boolean hasReturnCode() {
		return definition.returnsResult();
	}

	public boolean isAutoCommit() {
		return autoCommit;
	}

	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	public void setParameters(Connection connection,
			CallableStatement statement) throws SQLException {

		if (statement == null) {
			return;
		}

		// The "?=" placeholder built by SPDefinition takes position 1, so with a return code three
		// definitions bind at positions 2, 3 and 4; without one they bind at 1, 2 and 3.
		int startIndex = (this.hasReturnCode()) ? 2 : 1;
		if (log.isDebugEnabled())
			log.debug("hasReturnCode()" + this.hasReturnCode() + " startIndex = " + startIndex);
		
		if (this.hasReturnCode()) {
			// the integer return code, which SPFactory._executeSP reads from position 1
			statement.registerOutParameter(1, Types.INTEGER);
		}

		// Counts only IN and IN/OUT definitions, so it lags i after OUT ones; for OUT then IN, i=1
		// reads inputValues[0]. If setInputParameters has not run for this definition, the get
		// call fails with an index error.
		int inParamIndex = 0;
		int i;

		ArrayList paramList = definition.getParameters();
		int totalParameters = paramList.size();
		if (log.isDebugEnabled()) {
			log.debug("totalParameters: " + totalParameters);
		}
		ArrayList inputParamList = getInputValues();
		// bind IN values and register OUT and IN/OUT parameters
		
		for (i = 0; i < totalParameters; i++) {

			ParamDef parameterDef = (ParamDef) paramList.get(i);
			
			if (log.isDebugEnabled()) {
				log.debug(parameterDef);
			}
			// Resolved before the switch, so an ARRAY parameter with no arrayName fails here
			// before anything is bound for it.
			String arrayName = this.getArrayName(parameterDef.getArrayName(), parameterDef.getName(), parameterDef.getType());
				
			switch (parameterDef.getParameterType()) {
			case ParamDef.IN:
				Param inputParam = (Param) inputParamList.get(inParamIndex);
				this.setInputParameter(connection, statement, i + startIndex,
						inputParam.getParamValue(), parameterDef.getType(), parameterDef.getName(), arrayName);
				inParamIndex++;
				break;
			case ParamDef.OUT:
				if (Types.ARRAY ==  parameterDef.getType()) {
					// Array OUT parameters also need the SQL type name so the driver can describe
					// the returned collection.
					statement.registerOutParameter(i + startIndex, parameterDef.getType(), arrayName);
				} else {
					statement.registerOutParameter(i + startIndex,
						parameterDef.getType());
				}
				break;
			case ParamDef.IN_OUT:
				Param inOutParam = (Param) inputParamList.get(inParamIndex);
				setInputParameter(connection, statement, i + startIndex,
						inOutParam.getParamValue(), parameterDef.getType(), parameterDef.getName(), arrayName);
				inParamIndex++;
				// register output parameter
				if (Types.ARRAY ==  parameterDef.getType()) {
					statement.registerOutParameter(i + startIndex, parameterDef.getType(), arrayName);
				} else {
					statement.registerOutParameter(i + startIndex,
						parameterDef.getType());
				}
				break;
			// Reached for any parameterType other than the three ParamDef constants.
			default:
				throw new IllegalArgumentException(
						"Please specify parameter type as net.belsania.util.db.ParamDef.IN or net.belsania.util.db.ParamDef.OUT or net.belsania.util.db.ParamDef.IN_OUT  for parameter ::"
								+ parameterDef.getName() + ":: in SP::" + this.definition.getName());
			}
		}

	}

	/**
	 * For ARRAY types a null or blank name is logged and throws; otherwise it is uppercased, so
	 * "num_tab" becomes "NUM_TAB". Other types get back what was passed, null included.
	 */
	private String getArrayName(String arrayName, String paramName, int type) throws IllegalArgumentException {
		// Set the arrayName for an array parameter
		if (Types.ARRAY == type) {
			if (arrayName == null || "".equals(arrayName.trim()))  {
				StringBuffer buffer = new StringBuffer(100);
				buffer.append("arrayName is missing/empty in configuration file for field==>");
				buffer.append("'");
				buffer.append(paramName);
				buffer.append("'");
				log.error(buffer.toString());
				throw new IllegalArgumentException(buffer.toString());

			} else {
				return arrayName.toUpperCase();
			}
		} else {
			return arrayName;
		}
	}
	
	/**
	 * Date is tested before null and before the declared type, so any java.util.Date binds as a
	 * Timestamp with its milliseconds kept. A null value binds through setNull with the declared
	 * type, except for ARRAY, where an ARRAY is built around the null.
	 */
	private void setInputParameter(Connection connection, CallableStatement statement,
			int index, Object value, int type, String name, String arrayName) throws SQLException {

		String sMethod = "setInputParameter() with Connection";
		
		if (log.isDebugEnabled()) {
			log.debug("enter - " + sMethod + "(" + index + "," + value + ","
					+ name + ")");
		}

		try {
			if (value instanceof Date) {
				Date d = (Date) value;
				statement.setTimestamp(index, new Timestamp(d.getTime()));
			} else if (value == null) {
				// set the null param
				if (log.isDebugEnabled()) {
					log.debug(" setting paramet to null");
				}
				if (Types.ARRAY == type) {
					// retrieve the oracle connection
					if (connection instanceof NewProxyConnection) {
						Connection actual = connection.unwrap(OracleConnection.class);
						ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor(arrayName, actual);
						ARRAY array = new ARRAY(arrayDesc, actual, value);
						statement.setArray(index, array);
					} else {
						ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor(arrayName, connection);
						ARRAY array = new ARRAY(arrayDesc, connection, value);
						statement.setArray(index, array);
					}
				} else {
					statement.setNull(index, type);
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("setting parameter - " + sMethod + "(" + index
							+ "," + value + "," + name + "," + arrayName + ")");
				}
				// The casts need the exact wrapper class: Long for BIGINT, Integer for INTEGER,
				// Float for FLOAT. A mismatch throws ClassCastException, which the catch below
				// turns into IllegalArgumentException. VARCHAR accepts any object through
				// toString.
				switch (type) {
				case Types.VARCHAR:
					statement.setString(index, value.toString());
					break;
				case Types.BIGINT:
					Long lP = (Long) value;
					statement.setLong(index, lP.longValue());
					break;
				case Types.INTEGER:
					Integer iP = (Integer) value;
					statement.setInt(index, iP.intValue());
					break;
				case Types.FLOAT:
					Float fP = (Float) value;
					statement.setFloat(index, fP.floatValue());
					break;
				case Types.ARRAY:
					// retrieve the oracle connection
						Connection actual = connection;
						if (connection instanceof NewProxyConnection) {
							actual = connection.unwrap(OracleConnection.class);
						}
						ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor(arrayName, actual);
						ARRAY array = new ARRAY(arrayDesc, actual, value);
						statement.setArray(index, array);
					break;
				// Any other type is passed to setObject, leaving conversion to the driver.
				default:
					log.info("calling setObject for parameter #:" + index);
					statement.setObject(index, value);
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();

			String message = "Error: Cannot bind parameter " + "<" + name + ">"
					+ " at position " + index
					+ " for stored procedure definition: "
					+ this.getDefinition().getName();
			log.error(message, ex);
			throw new IllegalArgumentException(message);
		}

		if (log.isDebugEnabled()) {
			log.debug("exit - " + sMethod);
		}
	}

}
