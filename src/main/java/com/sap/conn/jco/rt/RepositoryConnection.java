package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;

/**
 * Convenience class to add the repository authentication informations
 * to the <code>ClientConnection</code> configuration.
 */
class RepositoryConnection extends ClientConnection {

	/**
	 * Constructor.
	 * @param destination The destination with the client connection information.
	 */
	RepositoryConnection(JCoDestination destination) {
		super(destination instanceof RfcDestination ? 
			((RfcDestination)destination).getAllProperties() : destination.getProperties());
		//adjust some of the connection properties (namely set the repository
	  //authentification for subsequent connects)
		String repositoryUser = properties.getProperty("jco.destination.repository.user");
		// Repository user and password replace the client credentials; alternative logon data is
		// removed so it cannot take precedence.
		if (repositoryUser != null && repositoryUser.length() > 0) {
			// reset to avoid that alias user is used for repository retrieval.
			properties.setProperty("jco.client.user", repositoryUser);
			properties.setProperty("jco.client.passwd", properties.getProperty("jco.destination.repository.passwd"));			
			//remove alias user (we cannot set it to null to avoid that it is resolved to corresponding client)
			properties.remove("jco.client.alias_user");			
			properties.remove("jco.client.mysapsso2");			
			properties.remove("jco.client.x509cert");
		}
		properties.remove("jco.client.lcheck");
		properties.remove("jco.client.use_sapgui");
		properties.remove("jco.client.abap_debug");
		
		// no SNC for repository calls
		boolean repositoryWithoutSNC = "0".equals(properties.getProperty("jco.destination.repository.snc_mode"));
		if (repositoryWithoutSNC) {
			properties.remove("jco.client.snc_mode");	
			properties.remove("jco.client.snc_qop");		
			properties.remove("jco.client.snc_lib");
			properties.remove("jco.client.snc_myname");
			properties.remove("jco.client.snc_partnername");
		}
	}

	/**
	 * Repository connections skip the reset on release, keeping their session state.
	 */
	final void internalReset() {} //do nothing, instead of calling JCoRfcResetConnection
}
