/*
 * Tests JCo requests and responses against a back-end fixture that the class starts once before
 * all tests and stops once after them. A request is built from the repository's Z_OBTENER_METRICA
 * function with BANCO set through its fields, executed on the "SIMPLE" destination, and its
 * response is read into a name-to-field map through the parameter field iterator. The second test
 * swaps the back-end server's call handler factory for one that builds the answer from the
 * request, and puts the saved factory back afterwards.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoResponse;
import com.sap.conn.jco.server.JCoServerCallHandlerFactory;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerRequestHandler;
import com.sap.conn.jco.server.JCoServerRequestHandlerFactory;

/** Calls as a request and a response, on the client and on the server. */
public class RequestResponseTest {

	/**
	 * Shared by all tests; stays null if the constructor in start throws, which is why stop checks
	 * it.
	 */
	private static BackEndFixture backEnd;

	@BeforeClass
	public static void start() throws Exception {
		backEnd = new BackEndFixture();
		// Registered here so that JCoDestinationManager can resolve "SIMPLE" in every test.
		backEnd.addDestination("SIMPLE");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (backEnd != null)
			backEnd.stop();
	}

	/** A request for the metric function with BANCO set through its fields. */
	private static JCoRequest metrica(JCoDestination destination, String bank) throws Exception {
		JCoRequest request = destination.getRepository().getRequest("Z_OBTENER_METRICA");
		// Map.get returns null for a name the function lacks, so a function without BANCO fails
		// here with a NullPointerException.
		fields(request.getParameterFieldIterator()).get("BANCO").setValue(bank);
		return request;
	}

	/**
	 * Keeps each field under its name in iteration order, as LinkedHashMap does; a repeated name
	 * replaces the earlier field but keeps its first position.
	 */
	private static Map<String, JCoRecordField> fields(JCoParameterFieldIterator iterator) {
		Map<String, JCoRecordField> fields = new LinkedHashMap<String, JCoRecordField>();
		while (iterator.hasNextField()) {
			JCoRecordField field = iterator.nextField();
			fields.put(field.getName(), field);
		}
		return fields;
	}

	@Test
	public void aRequestGivesTheResponseOfTheCallAndComparesByContent() throws Exception {
		JCoDestination destination = JCoDestinationManager.getDestination("SIMPLE");
		JCoRequest request = metrica(destination, "00");
		Map<String, JCoRecordField> response = fields(request.execute(destination).getParameterFieldIterator());
		// keySet().toString() follows the insertion order, so this checks the names and their
		// order at once.
		assertEquals("[NOMBRE, FECHA, HORA, MONTO, CODRET]", response.keySet().toString());
		assertEquals("Banca Movil", response.get("NOMBRE").getString());
		assertEquals("000000015234567", response.get("MONTO").getString());

		JCoRequest same = metrica(destination, "00");
		// Two requests built separately with the same content must be equal and hash alike, and a
		// different BANCO such as "01" must make them unequal.
		assertEquals(request, same);
		assertEquals(request.hashCode(), same.hashCode());
		assertFalse(request.equals(metrica(destination, "01")));
	}

	@Test
	public void aRequestHandlerAnswersFromTheRequest() throws Exception {
		JCoDestination destination = JCoDestinationManager.getDestination("SIMPLE");
		// the client learns the function's interface while the back-end's own handlers answer
		JCoRequest request = metrica(destination, "42");
		// Saved so the finally block can put the back end's own factory back.
		JCoServerCallHandlerFactory backEndHandlers = backEnd.server.getCallHandlerFactory();
		backEnd.server.setCallHandlerFactory(new JCoServerRequestHandlerFactory() {
			public JCoServerRequestHandler getCallHandler(JCoServerContext serverCtx, String functionName) {
				return new JCoServerRequestHandler() {
					// The handler's response is the function name, a space and BANCO; for bank
					// "42" that gives "Z_OBTENER_METRICA 42".
					public void handleRequest(JCoServerContext serverCtx, JCoRequest req, JCoResponse response) {
						String bank = fields(req.getParameterFieldIterator()).get("BANCO").getString();
						fields(response.getParameterFieldIterator()).get("NOMBRE").setValue(functionName + " " + bank);
					}
				};
			}
		});
		try {
			JCoResponse response = request.execute(destination);
			assertEquals("Z_OBTENER_METRICA 42", fields(response.getParameterFieldIterator()).get("NOMBRE").getString());
		} finally {
			// Restoring in finally keeps the replacement handler from reaching other tests even
			// when the assertion fails.
			backEnd.server.setCallHandlerFactory(backEndHandlers);
		}
	}
}
