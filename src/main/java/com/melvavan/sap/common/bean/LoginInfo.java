/*
 * Carries six logon values that are fixed in the constructor and only read afterwards. SapCall
 * reads client, user, password and language to choose between the named destination and a custom
 * copy; host and system are not read there.
 */
package com.melvavan.sap.common.bean;

import java.io.Serializable;

/**
 * Logon data for a call; an empty string keeps the destination's own value.
 */
public class LoginInfo implements Serializable {
	private String cliente;
	private String usuario;
	private String clave;
	private String idioma;
	private String host;
	private String sistema;

	public LoginInfo(String cliente, String usuario, String clave, String idioma, String host, String sistema) {
		this.cliente = cliente;
		this.usuario = usuario;
		this.clave = clave;
		this.idioma = idioma;
		this.host = host;
		this.sistema = sistema;
	}

	public String getCliente() {
		return cliente;
	}

	public String getUsuario() {
		return usuario;
	}

	public String getClave() {
		return clave;
	}

	public String getIdioma() {
		return idioma;
	}

	public String getHost() {
		return host;
	}

	public String getSistema() {
		return sistema;
	}
}
