/*
 * Calls the remote function Z_OBTENER_METRICA for one bank code and turns its export fields into a
 * MetricaInfo. obtenerMetrica first resolves the destination through destino(), which returns
 * either the named destination itself or a custom copy carrying the caller's logon values. It then
 * gets the function from that destination's repository, sets the bank code, executes the call and
 * reads the answer.
 */
package com.melvavan.sap;

import com.melvavan.sap.common.Constantes;
import com.melvavan.sap.common.bean.LoginInfo;
import com.melvavan.sap.common.bean.MetricaInfo;
import com.melvavan.sap.common.bean.TCInfo;
import com.melvavan.sap.common.util.Conversion;
import com.sap.conn.jco.JCoCustomDestination;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;

/**
 * Asks the remote system for the metric of a bank code through the connector's destination.
 */
public class SapCall implements Constantes {

	/**
	 * Destination name used by the one-argument constructor.
	 */
	public static final String DESTINO = "GeneradorMetricas";
	public static final String FUNCION = "Z_OBTENER_METRICA";

	private LoginInfo login;
	private String destino;

	public SapCall(LoginInfo login) {
		this(login, DESTINO);
	}

	public SapCall(LoginInfo login, String destino) {
		this.login = login;
		this.destino = destino;
	}

	/**
	 * Any failure, from the destination to the call itself, is thrown to the caller.
	 */
	public MetricaInfo obtenerMetrica(TCInfo tc) throws JCoException {
		JCoDestination destination = destino();
		JCoFunction function = destination.getRepository().getFunction(FUNCION);
		// The repository answers null for a function it does not know, so this turns that case
		// into the same checked exception as the other failures.
		if (function == null)
			throw new JCoException(123, "JCO_ERROR_FUNCTION_NOT_FOUND", FUNCION + " not found in " + destino);
		function.getImportParameterList().setValue("BANCO", tc.getCodBanco());
		function.execute(destination);
		JCoParameterList exp = function.getExportParameterList();
		// Export fields are read only after execute. FECHA goes through the one-argument
		// parseFecha, HORA is parsed as HHmmss and MONTO as a double.
		return new MetricaInfo(tc.getCodBanco(), exp.getString("CODRET"), exp.getString("NOMBRE"),
				Conversion.parseFecha(exp.getString("FECHA")), Conversion.parseFecha(exp.getString("HORA"), "HHmmss"),
				Conversion.parseDouble(exp.getString("MONTO")));
	}

	/**
	 * The destination by name; non-empty logon fields override its own values through a custom destination.
	 */
	private JCoDestination destino() throws JCoException {
		JCoDestination destination = JCoDestinationManager.getDestination(destino);
		// When all four logon fields are null or empty, the named destination is used as is.
		// Otherwise a custom copy gets only the non-empty fields; for example, setting only a user
		// keeps the destination's client, password and language.
		if (vacio(login.getCliente()) && vacio(login.getUsuario()) && vacio(login.getClave()) && vacio(login.getIdioma()))
			return destination;
		JCoCustomDestination custom = destination.createCustomDestination();
		JCoCustomDestination.UserData datos = custom.getUserLogonData();
		if (!vacio(login.getCliente()))
			datos.setClient(login.getCliente());
		if (!vacio(login.getUsuario()))
			datos.setUser(login.getUsuario());
		if (!vacio(login.getClave()))
			datos.setPassword(login.getClave());
		if (!vacio(login.getIdioma()))
			datos.setLanguage(login.getIdioma());
		return custom;
	}

	private static boolean vacio(String valor) {
		return valor == null || valor.length() == 0;
	}
}
