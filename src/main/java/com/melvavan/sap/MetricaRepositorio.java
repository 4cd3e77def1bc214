package com.melvavan.sap;

import com.melvavan.sap.common.Constantes;
import com.melvavan.sap.common.bean.LoginInfo;
import com.melvavan.sap.common.bean.MetricaInfo;
import com.melvavan.sap.common.bean.TCInfo;

import org.apache.log4j.Logger;

/**
 * Metrics of the mobile bank, read through the named destination.
 */
public class MetricaRepositorio implements Constantes {

	private static final Logger logger = Logger.getLogger(MetricaRepositorio.class);
	private String destino;

	public MetricaRepositorio(String destino) {
		this.destino = destino;
	}

	/**
	 * Never null: when the call fails, the answer carries COD_RETORNO_FAIL_COM.
	 */
	public MetricaInfo getMetrica() {
		try {
			// Empty logon fields keep the destination's own logon data, and the two-argument
			// TCInfo always asks for BANCO_MOVIL.
			return new SapCall(new LoginInfo("", "", "", "", "", ""), destino).obtenerMetrica(new TCInfo("", ""));
		} catch (Exception e) {
			logger.error(e);
			return new MetricaInfo(COD_RETORNO_FAIL_COM);
		}
	}
}
