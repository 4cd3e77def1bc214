/*
 * Wraps a JCoFunction as a request: its parameter lists are the function's import, changing and
 * table lists plus its exception list. execute runs the function against a destination and then
 * returns a response built from the function's export, changing and table lists. equals only
 * matches other DefaultRequest instances and leaves the content comparison to the superclass.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoResponse;

public class DefaultRequest extends AbstractRequestResponse implements JCoRequest {

	static final long serialVersionUID = 3000120080918L;

	JCoFunction function;
	DefaultResponse response = null;

	private DefaultRequest(String name, JCoParameterList oneway, JCoParameterList changing, JCoParameterList tables,
		AbapException[] exceptions) {
		super(name, 16, oneway, changing, tables, exceptions);
	}

	protected DefaultRequest(JCoFunction function) {
		this(
			function.getName(),
			function.getImportParameterList(),
			function.getChangingParameterList(),
			function.getTableParameterList(),
			function.getExceptionList());
		this.function = function;
	}

	/**
	 * The response is built on the first call and cached, so every later call returns the same
	 * object. It uses the export list where the request uses the import list.
	 */
	protected DefaultResponse getResponse() {
		if(response == null) {
			response = new DefaultResponse(
				function.getName(),
				function.getExportParameterList(),
				function.getChangingParameterList(),
				function.getTableParameterList(),
				function.getExceptionList());
		}
		return response;
	}

	public JCoResponse execute(JCoDestination destination) throws JCoException {
		// The function runs first, so the returned response reads the function's lists after the
		// call has filled them.
		function.execute(destination);
		return getResponse();
	}

	public JCoParameterFieldIterator getParameterFieldIterator() {
		return new DefaultParameterFieldIterator(this);
	}

	@Override
	public int hashCode() {
		// Delegates to the superclass so that hashCode stays consistent with equals, which also
		// compares through the superclass.
		return super.hashCode();
	}

	/**
	 * The given object is considered to be equal if it is the same JCo.Request and
	 * if the compared objects have the same content.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DefaultRequest)
			return super.equals(obj);
		return false;
	}

}
