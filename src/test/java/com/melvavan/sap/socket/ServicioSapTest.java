package com.melvavan.sap.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melvavan.sap.MetricaRepositorio;
import com.melvavan.sap.common.Constantes;
import com.melvavan.sap.common.bean.TCInfo;

import org.junit.Test;

public class ServicioSapTest implements Constantes {

	@Test
	public void sinSistemaRemotoLaMetricaEsLaTramaFailCom() {
		assertEquals(TRAMA_RC_DEFAULT_ANSWER, new MetricaRepositorio("DestinoInexistente").getMetrica().toString());
	}
}
