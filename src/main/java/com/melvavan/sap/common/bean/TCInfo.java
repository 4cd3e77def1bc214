/*
 * Holds the two-character bank code that is parsed from, or rebuilt into, a three-character TC
 * frame.
 */
package com.melvavan.sap.common.bean;

import com.melvavan.sap.common.Constantes;

import java.io.Serializable;

public class TCInfo implements Serializable, Constantes {
	private String codBanco;

	public TCInfo(String rafagaTC) {
		// Only a frame of exactly 3 characters is parsed; any other length leaves codBanco null.
		if(rafagaTC.length() == TRAMA_KEY_LEN + TRAMA_METRICA_LEN)
			codBanco = rafagaTC.substring(Constantes.TRAMA_KEY_LEN, Constantes.TRAMA_KEY_LEN + Constantes.TRAMA_METRICA_LEN);
	}

	/**
	 * serie and nic are not used; the code is always BANCO_MOVIL.
	 */
	public TCInfo(String serie, String nic) {
		codBanco = BANCO_MOVIL;
	}

	public String getTC() {
		return TRAMA_TC_HEADER + codBanco;
	}

	public String getCodBanco() {
		return codBanco;
	}

	public void setCodBanco(String codBanco) {
		this.codBanco = codBanco;
	}
}
