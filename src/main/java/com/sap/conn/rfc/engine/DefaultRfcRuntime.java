package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.api.RfcRegisterInfo;
import com.sap.conn.rfc.api.RfcRuntime;
import com.sap.conn.rfc.driver.RfcDriver;
import com.sap.conn.rfc.driver.RfcTypeDirectCpic;
import com.sap.conn.rfc.driver.RfcTypePlayback;
import com.sap.conn.rfc.driver.RfcTypeRegisterCpic;
import com.sap.conn.rfc.exceptions.RfcException;
import stub.cpic.Cpic;

import java.util.Properties;

/**
 * The RFC runtime of this engine. The runtime created last is the one RfcApi uses.
 */
public class DefaultRfcRuntime implements RfcRuntime {

	/** Release of this engine and of the handles it makes. */
	static final String RELEASE = "711";

	public DefaultRfcRuntime() {
		// Creating an instance replaces the runtime RfcApi uses, even if another runtime was
		// already set.
		RfcApi.runtime = this;
	}

	/** Version of the engine: release and patch level. */
	public static String getVersion() {
		// With release "711" this gives "711.15".
		return RELEASE + ".15";
	}

	public void setCpicMaxConv(int maxConv) {
		Cpic.setMaxConversations(maxConv);
	}

	public void setupRegKeepAlive(boolean on, boolean timeoutFirst, int first, int second) {
		// The roles of the two numbers swap with timeoutFirst, and only first is multiplied by
		// 1000. E.g. first 60 and second 300: timeoutFirst gives period 300 and timeout 60000;
		// otherwise it gives period 60 and timeout 300.
		int period = timeoutFirst ? second : first;
		int timeoutMillis = timeoutFirst ? first * 1000 : second;
		Cpic.setKeepAlive(on, period, timeoutMillis);
	}

	public void setCpicTrace(int level, String fileName) {
		Cpic.setTrace(level, fileName);
	}

	public void setRfcTrace(boolean on) {
		RfcIoOpenCntl.setGeneralTrace(on);
	}

	/**
	 * A client handle gets this engine's release, the platform's code page and integer format (which
	 * the data it sends uses), and no partner yet.
	 */
	public void initializeHandle(RfcIoOpenCntl cntl) {
		cntl.own_rel = RELEASE;
		cntl.setCodepage(AbSysInfo.charset);
		// 1 is little endian and 2 is big endian, the indexes of AbSysInfo.intFormats.
		cntl.intformat = AbSysInfo.littleEndianPlatform ? (byte) 1 : (byte) 2;
		cntl.floatformat = AbSysInfo.floatformat;
		cntl.partner_type = 0;
		cntl.partner_rel = null;
		// Only when pcs is 2 and no communication code page is set; a code page already set is
		// kept.
		if (cntl.pcs == 2 && cntl.getCommunicationCodepage() == null) {
			cntl.setCommunicationCodepage(AbSysInfo.charset);
		}
	}

	/**
	 * The driver for the connection type of the handle: CPIC to an application server's gateway for
	 * clients, CPIC registration at a gateway for servers, recorded data for playback handles.
	 */
	public RfcDriver createChannel(RfcIoOpenCntl cntl) {
		switch (cntl.type) {
		case RfcIoOpenCntl.RFC_TYPE_DIRECT_CPIC:
			return new RfcTypeDirectCpic(cntl);
		case RfcIoOpenCntl.RFC_TYPE_REGISTER_CPIC:
			return new RfcTypeRegisterCpic(cntl);
		case RfcIoOpenCntl.RFC_TYPE_PLAYBACK:
			return new RfcTypePlayback(cntl);
		default:
			// Unknown connection types get no driver, and null is returned.
			return null;
		}
	}

	public RfcAcceptInfo createAcceptInfo(Properties props) {
		RfcRegisterInfo info = new RfcRegisterInfo();
		info.setProperties(props);
		return info;
	}

	/**
	 * Connections of type V exist only inside an application server; outside one there is nothing to
	 * complete.
	 */
	public void updateClientConnectionProperties(char type, Properties props) {
	}

	/**
	 * There is no GUI on this side.
	 */
	public String[] launchSapGui(RfcIoOpenCntl cntl, String startCommand, String sapGuiId, String systemID, int systemNr) {
		// Slot 0 stays null and slot 1 carries the error text.
		return new String[] { null, "The GUI is not available to this RFC runtime" };
	}

	public int getNumServerConnections(RfcAcceptInfo acceptInfo) throws RfcException {
		return RfcTypeRegisterCpic.getNumServerConnections(acceptInfo);
	}
}
