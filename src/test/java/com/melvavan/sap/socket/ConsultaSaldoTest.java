/*
 * Runs the balance query of ServicioSapImplement against the back-end that BackEndFixture starts
 * in this process, with the destination SapCall.DESTINO written to its folder. One test checks the
 * whole R6 frame for a known bank, with the timestamp bounded by the time before and after the
 * call; the other checks that an unknown bank gives null and exactly one ERROR log event carrying
 * the AbapException.
 */
package com.melvavan.sap.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.melvavan.sap.SapCall;
import com.melvavan.sap.common.Constantes;
import com.melvavan.sap.common.bean.TCInfo;
import com.melvavan.sap.common.util.Conversion;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.rt.BackEndFixture;

public class ConsultaSaldoTest implements Constantes {

	private static BackEndFixture backEnd;

	@BeforeClass
	public static void arrancar() throws Exception {
		// The fixture sets the connector's folder properties, so it must exist before the service
		// first touches the connector.
		backEnd = new BackEndFixture();
		backEnd.addDestination(SapCall.DESTINO);
	}

	@AfterClass
	public static void parar() throws Exception {
		if (backEnd != null)
			backEnd.stop();
	}

	@Test
	public void elSaldoDelBancoTraeLosValoresDelFichero() throws Exception {
		ServicioSapImplement servicio = new ServicioSapImplement();
		// Rounded down to whole seconds because the frame's time has no milliseconds; without
		// this, an answer within the same second could parse as earlier than antes.
		long antes = System.currentTimeMillis() / 1000 * 1000;
		String movil = servicio.consultarSaldo(new TCInfo("M00")).toString();
		long despues = System.currentTimeMillis();

		assertTrama(movil, "00", "000000015234567", "Banca Movil", antes, despues);
	}

	@Test
	public void unBancoQueNoEstaDaNullYQuedaEnElLog() {
		// The appender keeps the events in a list, so the test can inspect the logged object
		// itself, not formatted text.
		final List<LoggingEvent> eventos = new ArrayList<LoggingEvent>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				eventos.add(event);
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger logger = Logger.getLogger(ServicioSapImplement.class);
		logger.addAppender(appender);
		try {
			// The finally block removes the appender even when the assertion fails, so later
			// logging does not keep filling the list.
			assertNull(new ServicioSapImplement().consultarSaldo(new TCInfo("M99")));
		} finally {
			logger.removeAppender(appender);
		}
		assertEquals(1, eventos.size());
		assertEquals(Level.ERROR, eventos.get(0).getLevel());
		// The message of the event is the AbapException object, and its key names the back-end's
		// exception for an unknown bank.
		assertEquals("NO_ENCONTRADO", ((AbapException) eventos.get(0).getMessage()).getKey());
	}

	/** The frame of an answer with return code OK, its date and time between the two instants. */
	private static void assertTrama(String trama, String banco, String monto, String nombre, long antes, long despues)
			throws Exception {
		// Characters 26 to 40 hold yyyyMMddHHmmss, the time the answer was built.
		String fechaHora = trama.substring(26, 40);
		long instante = new SimpleDateFormat("yyyyMMddHHmmss").parse(fechaHora).getTime();
		assertTrue(fechaHora, instante >= antes && instante <= despues);
		// Full frame: "R6", bank, 18 zeros, return code, 14-character timestamp, 15-digit amount,
		// 16 zeros, name padded to 80, then 21 zeros.
		assertEquals("R6" + banco + "000000000000000000" + COD_RETORNO_OK + fechaHora + monto + "0000000000000000"
				+ Conversion.formatCadena(nombre, 80) + "000000000000000000000", trama);
	}
}
