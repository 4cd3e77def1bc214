/*
 * Shared constants for a fixed-width text frame protocol: field widths in characters, frame
 * headers, canned default answers and return codes. Classes implement this interface to use the
 * names unqualified, as TCInfo does, so any change to a width shifts every frame built or parsed
 * with it.
 */
package com.melvavan.sap.common;

public interface Constantes {

	public static final String BANCO_MOVIL = "00";

	public static final String COD_RETORNO_OK = "0000";

	public static final String MENSAJE_RETORNO_OK = "Infomacion obtenida";

	public static final String COD_RETORNO_FAIL_COM = "0100";

	/**
	 * All widths count characters in the frame string, not bytes.
	 */
	public static final int TRAMA_KEY_LEN = 1;
	public static final int TRAMA_METRICA_LEN = 2;
	public static final int TRAMA_MODALIDAD_LEN = 1;
	public static final int TRAMA_NIC_LEN = 18;
	public static final int TRAMA_SERIE_LEN = 2;
	public static final int TRAMA_CODIGO_LEN = 4;
	/**
	 * 8 * 10 gives an 80-character name field.
	 */
	public static final int TRAMA_NOMBRE_LEN = 8 * 10;
	public static final int TRAMA_FECHA_LEN = 8;
	public static final int TRAMA_HORA_LEN = 6;
	public static final int TRAMA_MONTO = 15;
	public static final int TRAMA_TIPO_INSTRUMENTO = 1;
	public static final int TRAMA_REFERENCIA_INSTRUMENTO = 18;
	public static final int TRAMA_TIPO_MOVIMIENTO = 2;
	public static final int TRAMA_INDICADOR_COBRO = 1;
	public static final int TRAMA_REFERENCIA_1 = 18;
	public static final int TRAMA_REFERENCIA_2 = 18;
	/**
	 * Derived as 2 + 4 * 3 = 14 characters.
	 */
	public static final int TRAMA_REFERENCIA_3 = TRAMA_METRICA_LEN + TRAMA_CODIGO_LEN * 3;
	public static final String TRAMA_PING_QUERY_HEADER = "T0";
	public static final String TRAMA_PING_ANSWER_HEADER = "R0";
	/**
	 * A metric query frame is 1 key character plus a 2-character metric, 3 characters in total.
	 */
	public static final int TRAMA_CONSULTA_METRICA_FULL_LEN = TRAMA_KEY_LEN + TRAMA_METRICA_LEN;
	public static final int TRAMA_PING_ANSWER_FULL_LEN = 10;
	public static final String TRAMA_PING_DEFAULT_ANSWER = "R0000100";
	/**
	 * Also 3 characters: the 1-character "M" header followed by the 2-character bank code, the
	 * layout TCInfo.getTC builds.
	 */
	public static final int TRAMA_TC_FULL_LEN = TRAMA_KEY_LEN + TRAMA_METRICA_LEN;
	public static final int TRAMA_RC_FULL_LEN = 172;
	public static final String TRAMA_TC_HEADER = "M";
	public static final String TRAMA_RC_HEADER = "R6";


	public static final String TRAMA_RC_DEFAULT_ANSWER = "R6000000000000000000000100000000000000000000000000000000000000000000000                                                                                000000000000000000000";
}
