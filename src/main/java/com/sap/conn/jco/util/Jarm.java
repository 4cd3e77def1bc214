package com.sap.conn.jco.util;

import com.sap.conn.jco.rt.Trace;

/**
 * Response time monitoring of requests and of the components that serve them. It is switched on
 * and off with the property jco.jarm; each finished component and request is written to the
 * connector's trace at level 5 (bit 16).
 */
public final class Jarm {

	private static final int TRACE_MASK = 16;

	private static volatile boolean on = false;

	private Jarm() {
	}

	/**
	 * "1" switches the monitoring on, any other value off.
	 */
	public static void setState(String state) {
		on = "1".equals(state);
	}

	/**
	 * Returns a monitor for a new request, or null while the monitoring is off. Without a request
	 * name, the request is named after the component.
	 */
	public static Monitor getRequestMonitor(String requestName, String componentName) {
		if (!on)
			return null;
		// The switch is read only here; a monitor made while on keeps measuring after the
		// switch-off.
		return new Monitor(requestName != null ? requestName : componentName, componentName);
	}

	/**
	 * Measures one request and one component at a time within it.
	 */
	public static final class Monitor {

		private final String request;
		private final String defaultComponent;
		private final long requestStart;
		private String user;
		private String component;
		private String action;
		private long componentStart;

		Monitor(String request, String defaultComponent) {
			this.request = request;
			this.defaultComponent = defaultComponent;
			this.requestStart = System.currentTimeMillis();
		}

		public void startComponent() {
			startComponent(defaultComponent);
		}

		public void startComponent(String name) {
			component = name;
			// A new component starts without the action of the one before.
			action = null;
			componentStart = System.currentTimeMillis();
		}

		/**
		 * Names what the running component does, for example the function it looks up.
		 */
		public void compAction(String action) {
			this.action = action;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public void endComponent() {
			endComponent(-1);
		}

		/**
		 * Ends the running component; bytes is the data volume it moved, -1 if unknown.
		 */
		public void endComponent(long bytes) {
			// Without a running component nothing is written, so a second endComponent is ignored.
			if (component == null)
				return;
			long duration = System.currentTimeMillis() - componentStart;
			write(new FastStringBuffer(120).append("[JARM] component ").append(component).append(" action ")
					.append(action == null ? "-" : action).append(": ").append(duration).append(" ms")
					.append(bytesText(bytes)).toString());
			component = null;
		}

		public void endRequest() {
			endRequest(-1);
		}

		public void endRequest(long bytes) {
			// Counted from the monitor's creation; each call writes its own line.
			long duration = System.currentTimeMillis() - requestStart;
			write(new FastStringBuffer(120).append("[JARM] request ").append(request).append(" user ")
					.append(user == null ? "-" : user).append(": ").append(duration).append(" ms")
					.append(bytesText(bytes)).toString());
		}

		private static String bytesText(long bytes) {
			// Any negative count leaves the volume out; 1500 gives ", 1500 bytes".
			return bytes < 0 ? "" : ", " + bytes + " bytes";
		}

		private static void write(String text) {
			// Nothing is written while trace bit 16 is off, even with monitoring switched on.
			if (Trace.isOn(TRACE_MASK))
				Trace.fireTrace(TRACE_MASK, text);
		}
	}
}
