/*
 * Checks the three configuration readers against the properties files in the project root: ports
 * and host names per bank code from Config, load settings from LoadConf together with the defaults
 * it returns for absent keys, and the logger levels that LogConf sets up.
 */
package com.melvavan.sap.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvavan.sap.common.conf.Config;
import com.melvavan.sap.common.conf.LoadConf;
import com.melvavan.sap.common.conf.LogConf;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * Runs in the project's root, where the program starts and properties/ is shipped.
 */
public class ConfiguracionTest {

	@Test
	public void configLeeElArchivo() {
		assertEquals(6100, Config.getSocketListenigPort());
		assertEquals(6101, Config.getBelHostPort("01"));
		assertEquals("localhost", Config.getBelHostName("01"));
		// A bank code with no entry in the file gives null, not an empty name or a default host.
		assertNull(Config.getBelHostName("99"));
	}

	@Test
	public void loadConfLeeElArchivoYSusOmisiones() {
		assertEquals(10, LoadConf.getIdleTime());
		// An absent key returns the default passed in, 7 here; getParamSiNo at the end of this
		// test does the same, turning the default "si" into true.
		assertEquals(7, LoadConf.getParamInt("NoExiste", 7));
		assertFalse(LoadConf.isDebug());
		assertTrue(LoadConf.isLoadRDI());
		assertTrue(LoadConf.getParamSiNo("NoExiste", "si"));
		assertEquals("http://localhost:8080/ImpAutomatico", LoadConf.getWsAutoPDF());
		assertNull(LoadConf.getParamString("NoExiste"));
	}

	@Test
	public void logConfUsaElArchivoDeProperties() {
		// The DEBUG level asserted next is expected only after init has read the log properties,
		// so init runs first.
		LogConf.init();
		assertEquals(Level.DEBUG, Logger.getLogger("com.melvavan.sap.socket.SocketSapServer").getEffectiveLevel());
	}
}
