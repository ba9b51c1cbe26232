package net.belsania.util.db;

import java.util.ArrayList;

/*****************************************************************
 This class is a collection of result set rows returned from 
 executing a stored procedure.  Contains a collection of ResultSetRow
 objects.
*****************************************************************/
public class SPResultSet {

	private ArrayList results = new ArrayList();
	
	public SPResultSet() {}
	
	public ResultSetRow newRow() {
		return new ResultSetRow();
	}
	
	public void addRow(ResultSetRow row) {
		results.add(row);
	}
	
	/**
	 * Returns the live list, so rows added or removed through it change this result set.
	 */
	public ArrayList getResults() {
		return results;
	}
	
	public ResultSetRow getRow(int index) {
		return (ResultSetRow)results.get(index);
	}

}
