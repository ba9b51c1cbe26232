package net.belsania.util.db;

import java.lang.reflect.InvocationTargetException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds output parameter values by name and result sets in the order the procedure returned them.
 * The SPDefinition supplies the parameter list for setOutputParameters() and the procedure name in
 * error messages.
 */
public class SPReturnValues {

    private static final Logger log = LogManager.getLogger(SPReturnValues.class.getSimpleName());

    private HashMap htOutputParams  = new HashMap();
    private ArrayList resultSets    = new ArrayList();
    private Object returnCode       = null;
    private SPDefinition definition = null;
     
    public SPReturnValues() {}
    
    public SPReturnValues(SPDefinition def) {
        definition = def;
    }

    /**
	 * @return Returns the htOutputParams.
	 */
	public HashMap getHtOutputParams() {
		return htOutputParams;
	}
	/**
	 * @param htOutputParams The htOutputParams to set.
	 */
	public void setHtOutputParams(HashMap htOutputParams) {
		this.htOutputParams = htOutputParams;
	}
	/**
	 * @return Returns the resultSets.
	 */
	public ArrayList getResultSets() {
		return resultSets;
	}
	/**
	 * @param resultSets The resultSets to set.
	 */
	public void setResultSets(ArrayList resultSets) {
		this.resultSets = resultSets;
	}
	/**
	 * @return Returns the returnCode.
	 */
	public Object getReturnCode() {
		return returnCode;
	}
	/**
	 * @param returnCode The returnCode to set.
	 */
	public void setReturnCode(Object returnCode) {
		this.returnCode = returnCode;
	}
	/**
	 * A later value under the same name replaces the earlier one; null values are stored as given.
	 */
	public void addOutputParamValue(String name, Object object) {
    	htOutputParams.put(name, object);
    }

    /**
     * 
     * @param name name of the output parameter
     * 
     * @return Object
     */
    public Object getOutputParamValue(String name){
        return htOutputParams.get(name);
    }

    
    public SPResultSet newResultSet() {
        return new SPResultSet();
    }
    
    public void addResultSet(SPResultSet rs) {
        resultSets.add(rs);
    }
    
    /**
     * This method retrieves output parameter values, as a collection
     * 
     * @return Collection
     */
    public Collection getOutputParameterValues(){
      // A live view of the map in no fixed order, so removing from it removes parameters.
      return htOutputParams.values();
    }

    /**
     * This method retrieves output parameter names, as a set
     * 
     * @return Set
     */
    public Set getOutputParameterNames(){
      return htOutputParams.keySet();
    }
    
    /**
     * This method retrieves output parameter value corresponding to name registered in database
     * 
     * @return Object
     */
    public Object getOutputParameterValue(String name){
    	return htOutputParams.get(name);
    }

    /**
     * This method retrieves output parameter value corresponding to paramDef
     * 
     * @return Object
     */
    private Object getOutputParameterValue(ParamDef paramDef){
    	return getOutputParameterValue(paramDef.getName());
    }
    
    /**
     * @param index
     * @return SPResultSet
     */
    public SPResultSet getResultSet(int index) {
        return (SPResultSet)resultSets.get(index);
    }
    
    public Object getStoredProcedureReturnValue() {
    	return htOutputParams.get("_RETURN_CODE_");
    }
    
    /**
     * This method copies the output parameter values into the given object.
     * @param dest
     */
    public void setOutputParameters(Object dest) throws Exception {

        String sMethod = "setOutputParameters()";

        // Needs the SPDefinition constructor, since definition is read here.
        int totalParameters = definition.getParameters().size();
        if(log.isDebugEnabled())
            log.debug("enter " + sMethod + " totalParameters: " + totalParameters);

        ArrayList paramList = definition.getParameters();
            for(int paramIndex = 0;paramIndex < totalParameters;paramIndex++){
                ParamDef paramDef = (ParamDef) paramList.get(paramIndex);
                if(log.isDebugEnabled()) {
                	log.debug(paramDef);
                }
                
                // only OUT and IN/OUT parameters carry values back from the procedure
                if(paramDef.getParameterType() == ParamDef.OUT || paramDef.getParameterType() == ParamDef.IN_OUT){
                    if(log.isDebugEnabled())
                        log.debug("setting value " + paramDef.getName());
                    try {
                    	// A parameter that cannot be set is skipped so the rest are still copied.
                    	setFieldValue(dest, getOutputParameterValue(paramDef), paramDef);
                    }catch(DataTypeNotSupportedException e) {
                    }
                }
            }
    }    

    /**
     * This method binds java object to result set
     * @param SPResultSet
     */
    public Collection bindResultSet(Class destClass, ResultSetDef def, SPResultSet rs) 
    	throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        
    	// Builds one new destClass instance per row, in row order, through its no-arg constructor.
    	// A field that cannot be set is skipped and the object is still added. An empty result set
    	// gives an empty collection.
    	Collection	col = new ArrayList();
        ArrayList params = def.getResultSetParams();
        ArrayList results = rs.getResults();
        
        Iterator rowIter = results.iterator();
        while(rowIter.hasNext()){
            ResultSetRow row = (ResultSetRow)rowIter.next();
            Object dest = destClass.newInstance();
            Iterator paramIter = params.iterator();
            while(paramIter.hasNext()){
            	try {
            		ResultSetParam param = (ResultSetParam)paramIter.next();
            		setFieldValue(dest, row.getResultValue(param), param);
            	}catch(DataTypeNotSupportedException e) {
            	}
            }
            col.add(dest);
        }
        return col;
    }

	/**
	 * This method sets the value into the field of the object that the MetaAccess maps to.
	 * @param dest
	 * @param value
	 * @param param
	 */
    public void setFieldValue(Object dest,
                               Object value,
                              MetaAccess param) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, DataTypeNotSupportedException {
		// Null and empty-text values are skipped, leaving the field as it was, and so is a
		// parameter without mapTo. VARCHAR stores the value's text. BIGINT parses that text, so a
		// BigDecimal 42 becomes Long 42 while "42.5" fails. Other types go to setTo unchanged.
		// Every failure leaves as DataTypeNotSupportedException.
		int type = param.getType();
        Object val = value;

		//if the this portion of the procedure (result set or out param) doesn't have a mapTo, there's no need to try to map it.  
		if(param.isMapToUsed()) {

            try {
    			if (val != null) {
    				String stringValue = value.toString();
    				if (stringValue.length() > 0) {
    					if (Types.VARCHAR == type) {
    						val = stringValue;
    					} else if (Types.BIGINT == type) {
    						try {
    							val = new Long(Long.parseLong(stringValue));
    						} catch (NumberFormatException nex) {
    							String message = "Error: SPReturnValues().setFieldValue() -"
    									+ value
    									+ " mapTo: "
    									+ param.getMapTo()
    									+ " procedure:"
    									+ (definition == null ? null : definition.getName())
    									+ " is not a valid long value.";
    							log.error(message, nex);
    							// The outer catch wraps this in a DataTypeNotSupportedException as
    							// well.
    							throw new IllegalArgumentException(message);
    						}
    					}
						param.setTo(dest, val);
					}
				}
			}catch(Exception ex) {
				String message = "Error: SPReturnValues().setFieldValue() -" + value +
								 " mapTo: " + param.getMapTo() + " procedure:" + (definition == null ? null : definition.getName());
				log.error(message, ex);
				throw new DataTypeNotSupportedException(message, ex);
			}
        } else {
        	if(log.isDebugEnabled()) log.debug("The " + this + " is unused.");
        }
    }
   
}
