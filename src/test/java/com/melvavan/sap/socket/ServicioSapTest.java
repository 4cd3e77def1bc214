/*
 * Checks the metric poller from outside: a repository whose destination does not exist must give
 * the FAIL_COM default frame, and SocketSapServer.main, started with a period of 1000 ms, must
 * print a bounded number of frames to standard output within 7.5 seconds.
 */
package com.melvavan.sap.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import com.melvavan.sap.MetricaRepositorio;
import com.melvavan.sap.common.Constantes;

import org.junit.Test;

public class ServicioSapTest implements Constantes {

	@Test
	public void sinSistemaRemotoLaMetricaEsLaTramaFailCom() {
		// With no destination file of that name, the metric falls back to the default answer
		// instead of throwing.
		assertEquals(TRAMA_RC_DEFAULT_ANSWER, new MetricaRepositorio("DestinoInexistente").getMetrica().toString());
	}

	@Test
	public void elPollerConsultaCadaPollMilisegundos() throws Exception {
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		PrintStream original = System.out;
		// Standard output is captured so the printed frames can be counted, and it is put back in
		// the finally block even if the sleep is interrupted.
		System.setOut(new PrintStream(salida, true));
		try {
			Thread poller = new Thread(() -> {
				try {
					SocketSapServer.main(new String[] { "1000" });
				} catch (Exception e) {
				}
			});
			// Daemon, because main keeps polling; the thread must not hold the JVM open after the
			// test.
			poller.setDaemon(true);
			poller.start();
			// 5 s of delay at the start, then one frame a second
			Thread.sleep(7500);
		} finally {
			System.setOut(original);
		}
		int tramas = 0;
		for (String linea : salida.toString().split("\n"))
			if (linea.startsWith(TRAMA_RC_HEADER))
				tramas++;
		// 7.5 s less the 5 s start leaves time for about two or three frames; the range 1 to 4
		// absorbs scheduling delays.
		assertTrue("tramas: " + tramas, tramas >= 1 && tramas <= 4);
	}
}
