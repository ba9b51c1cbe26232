/*
 * Holds the ordered column mappings for a procedure result set plus a class name, and exposes the
 * mappings by index and count.
 */
package net.belsania.util.db;

import java.util.ArrayList;

public class ResultSetDef {
    private ArrayList resultSetParams = new ArrayList();
    private String className = null;

    public ArrayList getResultSetParams() {
        return resultSetParams;
    }

    public void setResultSetParams( ArrayList resultSetParams ) {
        this.resultSetParams = resultSetParams;
    }

    //========================================================
    public ResultSetParam getResultSetParam( int idx ) {
        // A bad index throws IndexOutOfBoundsException, and an element that is not a
        // ResultSetParam throws ClassCastException.
        return (ResultSetParam)resultSetParams.get( idx );
    }

    //========================================================
    public int getTotalParameters() {
        return resultSetParams.size();
    }

    //========================================================
    public String getClassName() {
        return this.className;
    }

    public void setClassName( String className ) {
        this.className = className;
    }



}
