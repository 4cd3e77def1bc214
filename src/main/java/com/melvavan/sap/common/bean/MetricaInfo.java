package com.melvavan.sap.common.bean;

import com.melvavan.sap.common.Constantes;
import com.melvavan.sap.common.util.Conversion;

import java.io.Serializable;
import java.util.Date;

/**
 * Answer to a TC query; toString() is the R6 answer frame.
 */
public class MetricaInfo implements Serializable, Constantes {
	/**
	 * After the one-argument constructor, every field but codRetorno is null or zero.
	 */
	private String codBanco;
	private String codRetorno;
	private String nombre;
	private Date fecha;
	private Date hora;
	private double monto;

	/**
	 * An answer that carries only a return code, e.g. COD_RETORNO_FAIL_COM.
	 */
	public MetricaInfo(String codRetorno) {
		// Only COD_RETORNO_FAIL_COM gets the fixed frame. Any other code here makes toString build
		// a frame of blank and zero fields.
		this.codRetorno = codRetorno;
	}

	public MetricaInfo(String codBanco, String codRetorno, String nombre, Date fecha, Date hora, double monto) {
		this.codBanco = codBanco;
		this.codRetorno = codRetorno;
		this.nombre = nombre;
		this.fecha = fecha;
		this.hora = hora;
		this.monto = monto;
	}

	/**
	 * Header, bank code and NIC up to offset 22, return code, date, time and amounts up to offset 71,
	 * the name, then the trailing field of zeros up to TRAMA_RC_FULL_LEN; the remote system not
	 * reached gives TRAMA_RC_DEFAULT_ANSWER.
	 */
	public String toString() {
		if (COD_RETORNO_FAIL_COM.equals(codRetorno))
			return TRAMA_RC_DEFAULT_ANSWER;
		String trama = new StringBuilder().append(TRAMA_RC_HEADER)
				.append(Conversion.formatCadena(codBanco, TRAMA_METRICA_LEN))
				.append(ceros(TRAMA_NIC_LEN))
				.append(Conversion.formatCadena(codRetorno, TRAMA_CODIGO_LEN))
				.append(Conversion.formatFecha(fecha))
				.append(Conversion.formatHora(hora))
				.append(Conversion.formatMontoRafaga(monto))
				.append(ceros(TRAMA_MONTO + TRAMA_INDICADOR_COBRO))
				.append(Conversion.formatCadena(nombre, TRAMA_NOMBRE_LEN)).toString();
		// The fields add up to 2+2+18+4+8+6+15+16+80 = 151 characters, so 21 zeros pad the frame
		// to 172.
		return trama + ceros(TRAMA_RC_FULL_LEN - trama.length());
	}

	private static String ceros(int len) {
		// Spaces from formatCadena become zeros, e.g. ceros(3) gives "000".
		return Conversion.formatCadena("", len).replace(' ', '0');
	}
}
