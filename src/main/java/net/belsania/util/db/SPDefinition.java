/*
 * Describes a stored procedure: its name, whether it returns a code, ordered parameter
 * definitions, result set definitions and ref cursor definitions keyed by position. It builds the
 * JDBC escape call string from the name and parameter count, caches it on first use and prepares
 * CallableStatements from it.
 */
package net.belsania.util.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SPDefinition {
  private String name = null;
  /**
   * Left null until set; returnsResult() treats null the same as false.
   */
  private Boolean returnsResult = null;

  private ArrayList parameters = new ArrayList();
  private ArrayList resultSets = new ArrayList();
  private Map refCursors = new HashMap();
  /**
   * Built on the first getStatement call and never rebuilt, so later changes to name, parameters
   * or returnsResult do not reach it.
   */
  private String cachedCallString = null;

  public Boolean getReturnsResult() {
    return this.returnsResult;
  }

  public void setReturnsResult(Boolean returnsResult){
    this.returnsResult = returnsResult;
  }
  
  public boolean returnsResult(){
    if (returnsResult != null && returnsResult.booleanValue())
      return true;
    return false;
  }

  public String getName(){
    return this.name;
  }
  public void setName(String name){
    this.name = name;
  }

  public ArrayList getParameters(){
    return this.parameters;
  }
  public void setParameters(ArrayList parameters){
    this.parameters = parameters;
  }
  public ArrayList getResultSets(){
    return this.resultSets;
  }
  public void setResultSets(ArrayList resultSets){
    this.resultSets = resultSets;
  }  
  
  /**
   * Returns a fresh list holding the OUT and IN/OUT definitions in declaration order.
   */
  public ArrayList getOutputParameters() {
    ArrayList arList = new ArrayList();
    for (int i = 0; i < this.getParameters().size(); i++) {
      ParamDef param = (ParamDef) this.getParameters().get(i);
      if (param.getParameterType() == ParamDef.OUT || param.getParameterType() == ParamDef.IN_OUT) {
        arList.add(param);
      }
    }
    return arList;
    
  }
  
  /**
   * Positional lookup; an index outside resultSets throws IndexOutOfBoundsException.
   */
  public ResultSetDef getResultSetDefinition(int idx){
    return (ResultSetDef)this.resultSets.get(idx);
  }

  /**
   * For name "P", a return code and three parameters this yields "{?= call P(?,?,?)}". With no
   * return code and no parameters it yields "{call P()}".
   */
  private String getProcedureCallString(){
    if (cachedCallString == null){
      int paramCount = this.parameters.size();
      StringBuffer s = new StringBuffer("{");
      if (returnsResult()){
        s.append("?= "); //includes the first question mark
      }
      s.append("call ");
      s.append(this.getName());
      s.append("(");
      if (paramCount > 0){
        for (int i = 0; i < paramCount; i++){
          if (i < (paramCount - 1))
            s.append("?,");
          else
            s.append("?");
        }
      }
      s.append(")}");      
      cachedCallString = s.toString();
    }
    return cachedCallString;
  }

  public CallableStatement getStatement(Connection connection) throws SQLException{
    return connection.prepareCall(getProcedureCallString());
  }

  /**
   * @return Returns the refCursors.
   */
  public Map getRefCursors() {
    return refCursors;
  }
  /**
   * @param refCursors The refCursors to set.
   */
  public void setRefCursors(Map refCursors) {
    this.refCursors = refCursors;
  }

  /**
   * Keys are position strings, so getRefCursor(3) looks up "3" and returns null when no entry
   * exists.
   */
  public ResultSetDef getRefCursor(int position){
    return (ResultSetDef)this.refCursors.get(String.valueOf(position));
  }

}
