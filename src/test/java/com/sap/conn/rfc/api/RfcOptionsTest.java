package com.sap.conn.rfc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Properties;

import org.junit.Test;

public class RfcOptionsTest {

  private static RfcOptions logon(String client) throws RfcException {
    Properties p = new Properties();
    p.setProperty("jco.client.type", "A");
    p.setProperty("jco.client.ashost", "localhost");
    p.setProperty("jco.client.sysnr", "00");
    p.setProperty("jco.client.user", "METRICAS");
    p.setProperty("jco.client.passwd", "metricas");
    p.setProperty("jco.client.client", client);
    RfcOptions options = new RfcOptions();
    options.setProperties(p, "jco.client.");
    options.checkParameters();
    return options;
  }

  @Test
  public void shortClientsArePaddedWithLeadingZeros() throws RfcException {
    assertEquals("007", logon("7").getClient());
    assertEquals("042", logon("42").getClient());
    assertEquals("100", logon("100").getClient());
    try {
      logon("a");
      fail("a non-digit client is refused");
    } catch (RfcException expected) {
    }
  }
}
