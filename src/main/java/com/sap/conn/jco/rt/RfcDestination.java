/*
 * Holds the connection settings of one remote-function-call destination as a private copy of its
 * Properties, and turns them into pool limits, logon data and secure-network settings. Setters
 * write straight into that copy until initialize() asks the connection manager for a factory and
 * its attributes; after that, checkState() rejects further changes. From the properties it derives
 * a destination ID and a repository key, which are used as lookup keys. It also hands out
 * per-scope clones, custom copies that share the repository, and monitors. getRepository(), ping()
 * and execute() refuse to run once markChanged() or markDeleted() has set the configuration state
 * away from VALID. Connection work such as TID handling, ping and function execution borrows a
 * connection from the runtime context of the scope and always releases it in a finally block.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoCustomDestination;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.FastStringBuffer;

import java.util.ArrayList;
import java.util.Properties;

/**
 * The <code>RfcDestination</code> represents the configuration of the RFC connection to
 * a partner system.
 *
 */
public class RfcDestination extends InternalDestination
implements JCoCustomDestination.SncConfigurationData, JCoCustomDestination.UserData, JCoDestination, JCoCustomDestination, Cloneable
{
    static final long serialVersionUID = 20050909001l; 
    /**
     * One runtime shared by all instances; execute() takes its context from it, while the TID
     * methods and ping() ask JCoRuntimeFactory again each time.
     */
    private static JCoRuntime runtime = JCoRuntimeFactory.getRuntime();

    /**
     * The destination name
     */
    protected String name;

    /**
     * Built lazily by createDestinationID(); stays null until getDestinationID(),
     * getRepositoryKey() or initialize() runs.
     */
    private String destinationId = null;
    /**
     * Same form as destinationId but keyed on the repository user and ending in "&R", so it never
     * equals the plain ID of the same destination.
     */
    private String destinationRepositoryId = null;

    /**
     * Once true, every setter fails through checkState(); getAttributes() can set it back to
     * false.
     */
    protected boolean isInitialized = false;

    /**
     * All connection parameters
     */
    protected Properties properties = null;
    /**
     * Attributes of this destination
     */
    protected ConnectionAttributes attributes = null;

    /**
     * Repository of this destination
     */
    protected transient JCoRepository repository = null;

    // Container settings for connections to this destination
    /**
     * Maximum number of connections created for this destination
     */
    protected int peakLimit;
    /** 
     * Number of connections that should be kept alive
     */
    protected int capacity = 0;
    /** 
     * Maximum time to wait for a free connection before an error is thrown
     */
    protected long maxGetClientTime = 30000;
    /** 
     * A connection should be kept alive maximum this amount of time
     */
    protected long expirationTime = 60000;
    /** 
     * This is the period when checks for expired connections should be performed.
     */
    protected long expirationCheckPeriod = 60000;

    /**
     * Defining scopes that this destination is known in.
     */
    String scopeType = null;
    /**
     * Points to this for top-level instances and to the origin for scope clones and custom copies;
     * getRepository() delegates whenever it is not this.
     */
    RfcDestination parentDestination = null;
    /**
     * Created on first use by getDestinationForScope() and holds at most one clone per scope type;
     * clone() sets it to null in each copy so clones keep no list of their own.
     */
    ArrayList<RfcDestination> scopeList = null;
    
    /**
     * VALID allows work; CHANGED and DELETED make getRepository(), ping() and execute() throw,
     * each with its own message from getStateTrace().
     */
    enum ConfigurationState {
    	VALID,
    	CHANGED,
    	DELETED
    }
    
    private ConfigurationState state = ConfigurationState.VALID;

    /**
     * Both monitors are created lazily under a lock on destinationId and are transient, so they
     * are not serialized.
     */
    private transient RfcDestinationMonitor monitor = null;
    private transient RfcDestinationMonitor repMonitor = null;
    /**
     * Constructs a new RfcDestination.
     */
    protected RfcDestination(String name, Properties properties, String propertiesProvider) {
        // The name must be set before setProperties(), which writes it into the
        // jco.client.destination property.
        this.name = name;
        setProperties(properties, propertiesProvider);
        // A top-level destination is its own origin, so getOriginDestinationID() returns its own
        // IDs and getRepository() resolves the repository itself.
        parentDestination = this;
        if (Trace.isOn(32)){
        	Trace.fireTrace(32, "[JCoAPI] create destination with:" + getProperties().toString());
        }
    }

    /**
     * Used by createCustomDestination(): the copy records the origin of its source as parent, so
     * repository lookups go to the shared origin and not to the copy.
     */
    protected RfcDestination(String name, Properties properties, String propertiesProvider, RfcDestination parent) {
        this.name = name;
        setProperties(properties, propertiesProvider);
        parentDestination = parent;
        if (Trace.isOn(32)){
        	Trace.fireTrace(32, "[JCoAPI] create custom destination with:" + getProperties().toString());
        }
    }

    /**
     * Numeric pool settings are read from the argument, not from the clone; a missing or
     * unparsable value keeps the current field value as default.
     */
    final void setProperties(Properties properties, String propertiesProvider) {
        // clone properties between JVMs and to avoid reference problems whithin one JVM
        this.properties = (Properties)properties.clone();

        expirationCheckPeriod = getLongProperty(properties, "jco.destination.expiration_check_period", expirationCheckPeriod);
        expirationTime = getLongProperty(properties, "jco.destination.expiration_time", expirationTime);
        maxGetClientTime = getLongProperty(properties, "jco.destination.max_get_client_time", maxGetClientTime);
        this.capacity = getIntProperty(properties, "jco.destination.pool_capacity", capacity);
        // The default here is the pool capacity just read, not the old peak limit. Example:
        // pool_capacity=5 with no peak_limit gives peakLimit 5; peak_limit "abc" also falls back
        // to 5.
        peakLimit = getIntProperty(properties, "jco.destination.peak_limit", capacity);
         
        // Zero means no limit. With no pool_capacity and no peak_limit both values are 0, so
        // peakLimit becomes Integer.MAX_VALUE.
        if (this.peakLimit == 0) { 
            this.peakLimit = Integer.MAX_VALUE;
        }

        this.properties.setProperty("jco.client.destination", name);
        // Properties.setProperty rejects a null value with a NullPointerException, so a provider
        // name is required.
        this.properties.setProperty("propertiesProvider", propertiesProvider);
    }
    
    /**
     * Object.clone() is shallow: the clone shares the properties, attributes and repository
     * objects and copies isInitialized and state. Only scopeList is reset, so a clone starts with
     * no scope children.
     */
    public RfcDestination clone() {
		try {
			RfcDestination clonedDestination = (RfcDestination)super.clone();		
			clonedDestination.scopeList = null;
			return clonedDestination;
		} catch (CloneNotSupportedException cnse) {
		}
		// Reached only if Object.clone() throws, which does not happen here because the class
		// implements Cloneable.
		return null;
	}

	// -----------------------------------------------------------------
    // implements JCoCustomDestination
    // -----------------------------------------------------------------

    /**
     * @see JCoDestination#getDestinationName()
     */
    public String getDestinationName() {
        return name;
    }
    
    /**
     * Changes only the field. The jco.client.destination property and any destination ID already
     * built keep the old name.
     */
    public void setDestinationName(String name) {
    	checkState();
        this.name = name;
    }

    /**
     * @see JCoDestination#getType()
     */
    public char getType() {
        String typeString = properties.getProperty("jco.client.type");
        if (typeString != null) {
        	typeString = typeString.trim();
        }
        // Blank or missing type defaults to '3'. Example: " A " is trimmed to "A" and gives 'A';
        // "" gives '3'.
        return (typeString == null || typeString.length() == 0) ? '3' : typeString.charAt(0);
    }

    /**
     * JCoCustomDestination.setType(String)
     */
    public void setType(String type) {
    	checkState();
        properties.setProperty("jco.client.type", type);
    }
    
    /**
     * @see JCoCustomDestination#getSNCConfiguration()
     */
    public SncConfigurationData getSNCConfiguration(){
    	// The destination itself implements both nested data interfaces, so these getters return
    	// views that write through to the same properties.
    	return this;
    }
    
    /**
     * @see JCoCustomDestination#getUserLogonData() 
     */
    public UserData getUserLogonData() {
    	return this;
    }
    
    /**
     * @see JCoDestination#getSAPRouterString()
     */
    public String getSAPRouterString() {
        return properties.getProperty("jco.client.saprouter");
    }

    /**
     * @see JCoDestinationData#getApplicationServerHost()
     */
    public String getApplicationServerHost() {
        return properties.getProperty("jco.client.ashost");
    }

    /**
     * @see JCoCustomDestination#setGatewayHost(String)
     */
    public void setGatewayHost(String gwHost) {
    	checkState();
        properties.setProperty("jco.client.gwhost", gwHost);
    }
    
    /**
     * @see JCoDestinationData#getGatewayHost()
     */
    public String getGatewayHost() {
        return properties.getProperty("jco.client.gwhost");
    }

    /**
     * @see JCoDestinationData#getGatewayService()
     */
    public String getGatewayService() {
        return properties.getProperty("jco.client.gwserv");
    }

    /**
     * @see JCoDestinationData#getSystemNumber()
     */
    public String getSystemNumber() {
        return properties.getProperty("jco.client.sysnr");
    }

    /**
     * @see JCoDestinationData#getLogonGroup()()
     */
    public String getLogonGroup() {
        return properties.getProperty("jco.client.group");                
    }

    /**
     * @see JCoDestinationData#getMessageServerHost() ()
     */
    public String getMessageServerHost() {
        return properties.getProperty("jco.client.mshost");
    }
    
    /**
     * @see JCoDestinationData#getMessageServerService() ()
     */
    public String getMessageServerService() {
        return properties.getProperty("jco.client.msserv");
    }
    
    /**
     * @see JCoDestinationData#getR3Name()
     */
    public String getR3Name() {
        return properties.getProperty("jco.client.r3name");
    }

    /**
     * JCoCustomDestination.getTPHost()
     */
    public String getTPHost(){
        return properties.getProperty("jco.client.tphost");
    }
    
    /**
     * JCoCustomDestination.getTPName()
     */
    public String getTPName(){
        return properties.getProperty("jco.client.tpname");
    }


    
    /**
     * @see JCoDestination#setSncLibrary(String) 
     */
    public void setSncLibrary(String sncLibrary){
    	checkState();
        // A null argument is ignored and keeps any earlier library setting; the same holds for
        // setSncMyName, setSncPartnerName, setClient, setLanguage, setPassword and setUser.
        if (sncLibrary != null) {
            properties.setProperty("jco.client.snc_lib", sncLibrary);
        }
    }
    /**
     * @see JCoDestination#getSncLibrary() 
     */
    public String getSncLibrary(){
        return properties.getProperty("jco.client.snc_lib");
    }
    
    /**
     * @see JCoDestination#setSncMode(String sncMode) 
     */
    public void setSncMode(String sncMode){
    	checkState();
        // Passing null throws a NullPointerException from equals before either branch is chosen.
        if (sncMode.equals("1")) {
            properties.setProperty("jco.client.snc_mode", "1");
        } 
        else if (sncMode.equals("0")) {
            // Switching SNC off also drops quality of protection, own name, partner name and
            // library, so a later "1" starts without the old values.
            properties.setProperty("jco.client.snc_mode", "0");
            // remove snc properties
            properties.remove("jco.client.snc_qop");
            properties.remove("jco.client.snc_myname");
            properties.remove("jco.client.snc_partnername");
            properties.remove("jco.client.snc_lib");
        }
        else {
            throw new IllegalArgumentException("sncMode can be 1 or 0");
        }
    }
    /**
     * @see JCoDestination#getSncMode() 
     */
    public String getSncMode(){
        return properties.getProperty("jco.client.snc_mode");
    }
    /**
     * @see JCoDestination#setSncMyName(String) 
     */
    public void setSncMyName(String sncMyName){
    	checkState();
        if (sncMyName != null) {
            properties.setProperty("jco.client.snc_myname", sncMyName);
        }
    }
    /**
     * @see JCoDestination#getSncMyName() 
     */
    public String getSncMyName(){
        return properties.getProperty("jco.client.snc_myname");
    }
    /**
     * @see JCoDestination#setSncPartnerName(String) 
     */
    public void setSncPartnerName(String sncPartnerName){
    	checkState();
        if (sncPartnerName != null) {
            properties.setProperty("jco.client.snc_partnername", sncPartnerName);
        }
    }
    /**
     * @see JCoDestination#getSncPartnerName() 
     */
    public String getSncPartnerName(){
        return properties.getProperty("jco.client.snc_partnername");
    }
    /**
     * @see JCoDestination#setSncQOP(String) 
     */
    public void setSncQOP(String sncQOP){
    	checkState();
        // Unlike the guarded setters, null is passed on, and Properties.setProperty rejects it
        // with a NullPointerException; setAliasUser behaves the same.
        properties.setProperty("jco.client.snc_qop", sncQOP);
    }
    /**
     * @see JCoDestination#getSncQOP() 
     */
    public String getSncQOP(){
        return properties.getProperty("jco.client.snc_qop");
    }

    /**
     * Set alias user name.
     */
    public void setAliasUser(String aliasUser){
    	checkState();
        properties.setProperty("jco.client.alias_user", aliasUser);
    }
 
    /**
     * Get alias user name. If not set, <code>null</code> will be returned. 
     */
    public String getAliasUser(){
        return properties.getProperty("jco.client.alias_user");
    }

    public void setClient(String client) {
    	checkState();
        if (client != null) {
            properties.setProperty("jco.client.client", client);
        }
    }

    public String getClient() {
        return properties.getProperty("jco.client.client");
    }

    public void setLanguage(String lang) {
    	checkState();
        if (lang != null) {
            properties.setProperty("jco.client.lang", lang);
        }
    }

    public String getLanguage() {
        return properties.getProperty("jco.client.lang");
    }

    public void setPassword(String passwd) {
    	checkState();
        if (passwd != null) {
            properties.setProperty("jco.client.passwd", passwd);
        }
    }

    public void setUser(String user) {
    	checkState();
        if (user != null) {
            properties.setProperty("jco.client.user", user);
        }
    }

    /**
     * @see JCoDestinationData#getUser()
     */
    public String getUser() {
        return properties.getProperty("jco.client.user");
    }
    
    /**
     * Returns the user that should be used for direct RFC connections to SAP system.
     * Returns jco.destination.repository.user property when set and the normal user otherwise. 
     * 
     * @return defined repository logon user
     */
    public String getRepositoryUser() {
    	String repositoryUser = properties.getProperty("jco.destination.repository.user"); 
    	// Example: repository.user "RUSR" returns "RUSR"; without it, jco.client.user is returned,
    	// or null if that is also missing.
    	return (repositoryUser != null) ? repositoryUser : properties.getProperty("jco.client.user");
    }
    
    /**
     * Set client logon check. By default the logon data will be checked and connection will not be established if they are wrong.
     * With <code>setLogonCheck(0)</code> you disable logon check.
     * @param lcheck - a number indicating if logon check should be performed (1) or not (0). 
     */
    public void setLogonCheck(int lcheck) {
    	checkState();
        // Only 0 writes "0". Any other value removes the key, so getLogonCheck() returns null and
        // the default check applies.
        if (lcheck == 0) {
            properties.setProperty("jco.client.lcheck", "0");
        }
        else {
            properties.remove("jco.client.lcheck");
        }
    }
    /**
     * If not set, <code>null</code> will be returned. 
     */
    public String getLogonCheck(){
        return properties.getProperty("jco.client.lcheck");
    }

    /**
     * JCoCustomDestination.requestSSOTicket(boolean request)
     */
    public void requestSSOTicket(boolean request){
    	checkState();
        if (request) {
            // Off removes the key instead of writing "0", so the property is either "1" or absent.
            properties.setProperty("jco.client.getsso2", "1");
        }
        else {
            properties.remove("jco.client.getsso2");
        }
    }
    /**
     * JCoCustomDestination.setSSOTicket(String base64CodedSSOTicket)
     */
    public void setSSOTicket(String base64CodedSSOTicket){
    	checkState();
        // Null clears the ticket, so usesSSOTicket() returns false again; setX509Certificate and
        // setCodepage handle null the same way.
        if (base64CodedSSOTicket == null) {
            properties.remove("jco.client.mysapsso2");
        }
        else {
            properties.setProperty("jco.client.mysapsso2", base64CodedSSOTicket);
        }
    }
    /**
     * Returns the SSO ticket, or <code>null</code> if not set.
     */
    String getSSOTicket(){
        return properties.getProperty("jco.client.mysapsso2");
    }
    
    public boolean usesSSOTicket(){
        return properties.getProperty("jco.client.mysapsso2") != null;
    }

    public void setX509Certificate(String base64CodedCertificate) {
    	checkState();
        if (base64CodedCertificate == null) {
            properties.remove("jco.client.x509cert");
        }
        else {
            properties.setProperty("jco.client.x509cert", base64CodedCertificate);
        }
    }
    
    String getX509Certificate(){
        return properties.getProperty("jco.client.x509cert");
    }
    
    public boolean usesX509Certificate(){
        return properties.getProperty("jco.client.x509cert") != null;
    }

    /**
     * JCoCustomDestination.setCodepage(String codepage)
     */
    public void setCodepage(String codepage){
    	checkState();
        if (codepage == null) {
            properties.remove("jco.client.codepage");
        }
        else {
            properties.setProperty("jco.client.codepage", codepage);
        }
    }
    /**
     * JCoCustomDestination.setTrace(boolean trace)
     */
    public void setTrace(boolean trace){
    	checkState();
        // Always writes "0" or "1"; createDestinationID() adds "|TRC1" to the ID only for "1".
        properties.setProperty("jco.client.trace", trace ? "1" : "0");
    }

    // -----------------------------------------------------------------
    // end of implementation for JCoCustomDestination interface
    // ----------------------------------------------------------------- 

    /**
     * Get the <i>container property</i> expiration check.
     * @see JCoDestination#getExpirationCheckPeriod()
     */
    public long getExpirationCheckPeriod() {
        return expirationCheckPeriod;
    }

    /**
     * @see JCoDestination#getExpirationTime()
     */
    public long getExpirationTime() {
        return expirationTime;
    }

    /**
     * @see JCoDestination#getMaxGetClientTime()
     */
    public long getMaxGetClientTime() {
        return maxGetClientTime;
    }

    /**
     * @see JCoDestination#getPeakLimit()
     */
    public int getPeakLimit() {
        return peakLimit;
    }

    /**
     * @see JCoDestination#getPoolCapacity()
     */
    public int getPoolCapacity() {
        return capacity;
    }

    /**
     * @see JCoDestination#getAttributes()
     */
    public ConnectionAttributes getAttributes() throws JCoException {
        // Attributes are fetched lazily; for a type outside the ones initialize() handles they
        // stay null.
        if (attributes == null) {
          initialize();
        }
        // With logon check off the connection may not have reached the partner, so no release is
        // known. The attributes are returned once, but state is reset so the next call initializes
        // again and the error shows up then.
        if ((attributes.getPartnerRelease() == null) && ("0".equals(this.getLogonCheck()))) {
        	// fail later
            isInitialized = false;
            ConnectionAttributes returnAttributes = attributes;
            attributes = null;
            return returnAttributes;
        }
        return attributes;
    }

    /**
     * Appends characters one at a time, so only single chars are upper-cased and the buffer grows
     * in place without a temporary string.
     */
    private void toUpper(StringBuilder buffer, String data) {
    	for (int i = 0, strlen = data.length(); i < strlen; i++ ) {
    		buffer.append(Character.toUpperCase(data.charAt(i)));
        }
    }

    private synchronized void createDestinationID() {
    	// The name "NONE" gets fixed keys without any logon data, whatever the properties hold.
    	if (getDestinationName().equals("NONE")) {
        	destinationId = "NONE";
        	destinationRepositoryId = "NONE&R";
    	} else {
	        StringBuilder buffer = new StringBuilder(128);
	        buffer.append(getDestinationName());
	        
	        String tmp = getClient();
	        // Logon parts are added only when a client is set. Example: name "ABC", client "100",
	        // user "joe", language "en" gives "ABC&100|JOE|EN"; with no client the ID is just
	        // "ABC".
	        if (tmp != null) {
	        	buffer.append('&').append(tmp);
		        tmp = getUser();
		         if (tmp != null) {
		         	buffer.append('|');
		            toUpper(buffer, tmp);
		         }
        
		         tmp = getLanguage();
		         if (tmp != null) {
		             buffer.append('|');
		             toUpper(buffer, tmp);
		         }
        
		         tmp = getAliasUser();
		         if (tmp != null) {
		             buffer.append('|').append(tmp);
		         }
        
		         tmp = properties.getProperty("jco.client.passwd");
		         if (tmp != null) {
		             // Password, SSO ticket and certificate are added only as MD5 hash strings:
		             // different credentials give different IDs, and the raw value never appears
		             // in the key.
		             buffer.append('|').append(Codecs.MD5.getMD5HashAsString(tmp));
		         }
        
		         tmp = getSSOTicket();
		         if (tmp != null) {
		             buffer.append('|').append(Codecs.MD5.getMD5HashAsString(tmp));
		         }
        
		         tmp = getX509Certificate();
		         if (tmp != null) {
		             buffer.append('|').append(Codecs.MD5.getMD5HashAsString(tmp));
		         }
        
		         tmp = properties.getProperty("jco.client.trace");
		         if ("1".equals(tmp)) {
		             buffer.append("|TRC").append(tmp);
		         }
        
		         tmp = properties.getProperty("jco.client.use_sapgui");
		         // Only the values "1" and "2" are added, for example "|GUI2"; other values leave
		         // the ID unchanged.
		         if ((tmp != null) && (tmp.equals("1") || tmp.equals("2"))) {
		             buffer.append("|GUI").append(tmp);
		         }
        
		         tmp = properties.getProperty("jco.client.abap_debug");
		         if ("1".equals(tmp)) {
		             buffer.append("|DEBUG");
		         }
	        }
	        destinationId = buffer.toString();

	        // The repository key ignores credentials and the trace, GUI and debug flags. Example:
	        // "ABC", client "100", repository user "ruser", language "de" gives
	        // "ABC&100|RUSER|DE&R".
	        buffer = new StringBuilder(64);
	        buffer.append(getDestinationName());
	        
	        tmp = getClient();
	        if (tmp != null) {
	        	buffer.append('&').append(tmp);
	        	tmp = getRepositoryUser();
	        	if (tmp != null) {
	        		buffer.append('|');
	        		toUpper(buffer, tmp);
	        	}
        
	        	tmp = getLanguage();
		         if (tmp != null) {
		             buffer.append("|");
		             toUpper(buffer, tmp);
		         }        
		     }
        
	        buffer.append("&R");
	        
	        destinationRepositoryId = buffer.toString();
    	}
    }

    /**
     * Returns the unique destination ID.
     * @return the destination ID.
     */
    public String getDestinationID() {
    	// The check is done without a lock; createDestinationID() is synchronized, and a repeated
    	// run gives the same string for unchanged properties.
    	if (destinationId == null) {
    		createDestinationID();
    	}
        return destinationId;
    }
    
    String getRepositoryKey() {
    	if (destinationRepositoryId == null) {
    		createDestinationID();
    	}
        return destinationRepositoryId;
    }

   	/**
     * Returns the unique destination ID for the origin instance.
     * @param repositoryFactory <code>true</code> to return the repository key of the origin instance.
     * @return the ID of the origin instance, or <code>null</code> if there is none.
     */
    public String getOriginDestinationID(boolean repositoryFactory) {
        String result = null;
        // Never null for instances built by the constructors shown, so a top-level destination
        // returns its own ID or repository key.
        if (parentDestination != null) {
        	result = repositoryFactory ? parentDestination.getRepositoryKey() : parentDestination.getDestinationID();
        }
        return result;
    }
    
   	/**
     * Returns the scope type.
     */
    String getScopeType() {
        return scopeType;
    }

    /**
     * Initializes the Destination instance.
     */
    protected synchronized void initialize() throws JCoException
    {
    	// Synchronized with an early return, so concurrent callers trigger at most one factory
    	// lookup until isInitialized is reset.
    	if (isInitialized) {
    		return;
    	}
    	// The IDs must exist first, because getMonitor() and the connection manager work with
    	// them.
    	createDestinationID();
        switch (getType()) {
        case '3':
        case 'A':
        case 'B':
        case 'V':
            // The meaning of the boolean arguments belongs to ConnectionManager; initialize passes
            // false and true, while getSystemID passes true and true.
            ClientFactory factory = ConnectionManager.getConnectionManager().getFactory(this, false, true);
            attributes = factory.getAttributes();
            if (attributes.getSSOTicket() != null) {
                // This is allowed only because isInitialized is still false here; setting it
                // earlier would make checkState() in setSSOTicket throw.
                setSSOTicket(attributes.getSSOTicket());
            }
            break;
                
        case 'E':
            factory = ConnectionManager.getConnectionManager().getFactory(this, false, true);
            attributes = factory.getAttributes();
            break;
                
        // Other types get no factory lookup and leave attributes null, but are still marked
        // initialized, which locks the setters.
        default:
            break;
        }
        
        isInitialized = true;
    }
    
    String getSystemID() throws JCoException {
    	// The repository key is null until createDestinationID() has run, so this check stands for
    	// "not yet initialized".
    	if (destinationRepositoryId == null) {
    		initialize();
    	}
    	ClientFactory factory = ConnectionManager.getConnectionManager().getFactory(this, true, true);
    	return factory.getAttributes().getSystemID();
    }
    
    public Properties getProperties() 
    {
    	 // Copies the full property set and then strips the password, SSO ticket, certificate and
    	 // repository password, so callers and toString() do not get those values.
    	 Properties clonedP = (Properties) getAllProperties().clone();
    	 clonedP.remove("jco.client.passwd");
    	 clonedP.remove("jco.client.mysapsso2");
    	 clonedP.remove("jco.client.x509cert");
    	 clonedP.remove("jco.destination.repository.passwd");
   	     return clonedP;
    }

	Properties getAllProperties() 
	{
		// Unlike getProperties(), the copy keeps the secret entries; createCustomDestination()
		// needs them to rebuild a working destination.
		return (Properties) properties.clone();
	}

	private void checkState() {
		// Blocks every setter once initialize() has finished; getAttributes() can reset the flag,
		// and a fresh copy from createCustomDestination() starts unlocked.
		if (this.isInitialized) {
			throw new JCoRuntimeException(136,"JCO_ERROR_ILLEGAL_STATE","Destination instance is already "
						+ "connected to backend, so the changes in the destination parameters "
						+ "are not allowed.To create a new instance use createCustomDestination().");
		}
	}

    // -----------------------------------------------------------------
    // implements nothing, support methods
    // -----------------------------------------------------------------
    public int hashCode() {
    	// Uses the same two fields as equals(), so equal destinations give the same hash; scope
    	// clones share the properties object and so are equal to their origin.
    	return name.hashCode() ^ properties.hashCode();
    }

    public boolean equals(Object destination) {
    	if (destination instanceof RfcDestination) {
            RfcDestination rfcDestination = (RfcDestination) destination;
            return name.equals(rfcDestination.name) && properties.equals(rfcDestination.properties);
        }
        return false;
    }

    /**
     * Returns <code>JCoRepository</code> of this destination.
     * @return <code>JCoRepository</code>.
     */
    public JCoRepository getRepository() throws JCoException {
    	// Checked before the cached repository is returned, so a changed or deleted destination
    	// fails even if a repository was fetched earlier.
    	if (state != ConfigurationState.VALID) {
    		StringBuilder buf = getStateTrace();
			throw new JCoException(180, "JCO_ERROR_DESTINATION_DATA_INVALID", buf.toString());
    	}
        if (repository == null) {
            // Scope clones and custom copies take the repository of their origin and cache it
            // locally; resetRepository() on the origin clears both levels.
            if (this.parentDestination != this) {
                repository = parentDestination.getRepository();
            } 
            else {
                // The lock serializes repository creation. Because the null check stays outside
                // it, two callers may both ask RepositoryManager, and the later result is kept.
                synchronized (this) {
                    InternalDestination repDestination = getRepositoryDestination();
                    repository = RepositoryManager.getRepository(repDestination);
                    if (Trace.isOn(32)) {
                    	StringBuilder buffer = new StringBuilder(100);
                    	buffer.append("[JCoAPI] RfcDestination.getRepository() on ").append(getDestinationName());
                    	buffer.append(" allocated repository ").append(repository.getName());
                    	buffer.append(" from destination ").append(repDestination.getDestinationName());
                    	Trace.fireTrace(32, buffer.toString());
                    }
                }
            }
        }
        return repository;
    }

    InternalDestination getRepositoryDestination() {
        InternalDestination repDestination = null;
        String repDestinationName = properties.getProperty("jco.destination.repository_destination");
        if (repDestinationName != null) {
        	JCoDestination myDest = null;
            try {
                // The lookup goes through the public destination manager, so the named destination
                // must be configured there.
                myDest = JCoDestinationManager.getDestination(repDestinationName);
                repDestination = (InternalDestination) myDest;
            } catch (ClassCastException cce) {
                // ClassCastException means that destination exists but is not internal
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                        "Unsupported class " +  (myDest != null ? myDest.getClass().getName() : "null") + 
                        " encountered when getting destination " + repDestinationName);
            } catch (JCoException ex) {
                // If the named destination cannot be obtained, the repository is built from this
                // destination instead of failing.
                repDestination = this;
            }
        } 
        else {
            repDestination = this;
        }
        return repDestination;
    }
    
    public void setRepositoryDestination(JCoDestination destination) throws JCoException {
    	// Only type '3' is accepted; the repository is taken from the given destination right away
    	// and replaces any cached one without a checkState() call.
    	if (destination.getType() != '3') {
    		throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
    				"Only destinations to an ABAP backend are allowed as repository destination.");
    	}
    	repository = destination.getRepository();
    }

    public String toString() {
        FastStringBuffer result = new FastStringBuffer(200);
        result.append("destination ");
        result.append(name);
        result.append(" with properties:");
        // Uses getProperties(), so the text never includes password, ticket, certificate or
        // repository password.
        result.append(getProperties().toString());
        return result.toString();
    }

    public JCoCustomDestination createCustomDestination() {
        // The copy gets the full property set and the origin of this instance as parent, is not
        // initialized so its setters work, and shares the cached repository.
        RfcDestination clone = new RfcDestination(name, getAllProperties(), "custom destination", parentDestination);
        clone.repository = repository;
        return clone;
    }

    public void confirmTID(String tid) throws JCoException {
    	ClientConnection client = null;
    	JCoRuntime rt = JCoRuntimeFactory.getRuntime();
    	Context ctx = rt.getRuntimeContext(false, scopeType);
    	try {
    		// If getConnection throws, client stays null and releaseConnection still runs in
    		// finally with null; createTID, ping and execute follow the same pattern.
    		client = ctx.getConnection(this);
    		client.confirmTID(tid);
    	} finally {
    		ctx.releaseConnection(this, client);
    	}
	}
    
    public String createTID() throws JCoException {
    	ClientConnection client = null;
    	JCoRuntime rt = JCoRuntimeFactory.getRuntime();
    	Context ctx = rt.getRuntimeContext(false, scopeType);
    	String tid = null;
    	try {
    		client = ctx.getConnection(this);
    		tid = client.createTID();
    	} finally {
    		ctx.releaseConnection(this, client);
    	}
    	return tid;
    }

    public void ping() throws JCoException {
    	// Initialization comes before the state check, so a connection failure during initialize()
    	// is reported even for a changed or deleted destination.
    	if (!isInitialized) {
    		initialize();
    	}
    	if (state != ConfigurationState.VALID) {
    		StringBuilder buf = getStateTrace();
			throw new JCoException(180, "JCO_ERROR_DESTINATION_DATA_INVALID", buf.toString());
    	}
    	ClientConnection client = null;
    	JCoRuntime rt = JCoRuntimeFactory.getRuntime();
    	Context ctx = rt.getRuntimeContext(false, scopeType);
    	try {
    		client = ctx.getConnection(this);
    		client.ping();
    	} finally {
    		ctx.releaseConnection(this, client);
    	}
    }

	/**
	 * This is double-checked creation. The first search runs under the lock that the add takes
	 * and, if nothing is found, is repeated under the lock, so each scope type gets at most one
	 * clone. The clone has this destination as its parent and its own null scopeList.
	 */
	RfcDestination getDestinationForScope(String aScopeType) 
	{
		// Double-checked creation of the list; the later locked searches read scopeList only after
		// this point has made it non-null.
		if (scopeList == null) {
			synchronized (this) {
				if (scopeList == null) {
					scopeList = new ArrayList<RfcDestination>();
				}
			}
		}
		RfcDestination destForScope = null;
		synchronized (this) {
			for (RfcDestination iDest : this.scopeList) {
				if (aScopeType.equals(iDest.scopeType)) {
					destForScope = iDest;
					break;
				}
			}
		}
		if (destForScope == null) {
			synchronized (this) {
				for (RfcDestination iDest : this.scopeList) {
					if (aScopeType.equals(iDest.scopeType)) {
						destForScope = iDest;
						break;
					}
				}
				if (destForScope == null) {
					// The clone shares the properties object and copies the initialized flag,
					// attributes and cached repository of this instance.
					destForScope = this.clone();
					destForScope.scopeType = aScopeType;
					destForScope.parentDestination = this;
					scopeList.add(destForScope);
				}
			}
		}
		return destForScope;
    }
    
    /**
     * Clears the cached repository here and in every scope clone, so the next getRepository()
     * resolves it again. Custom copies are not in scopeList and keep theirs.
     */
    synchronized void resetRepository() {
    	repository = null;
    	if (scopeList != null) {
    		for (RfcDestination iDest : this.scopeList) {
    			iDest.repository = null;
    		}
    	}
    }
    
	/**
	 * Not reversible here: the state has no setter back to VALID, so the instance stays unusable
	 * and a new one must be obtained from the destination manager.
	 */
	void markDeleted() {
		this.state = ConfigurationState.DELETED;
	}

	void markChanged() {
		this.state = ConfigurationState.CHANGED;
	}

	void execute(AbapFunction fct) throws JCoException {
		// Passes null TID and null queue name to the full overload.
		execute(fct, null, null);
	}
	
	void execute(AbapFunction fct, String tid, String queueName) throws JCoException {
    	if (state != ConfigurationState.VALID) {
    		StringBuilder buf = getStateTrace();
			throw new JCoException(180, "JCO_ERROR_DESTINATION_DATA_INVALID", buf.toString());
    	}
    	// The context depends on the scope type, so a scope clone uses its own scope's connections
    	// while a top-level instance passes a null scope type.
    	Context ctx = runtime.getRuntimeContext(false, scopeType);
		if (Trace.isOn(64)) {
	        StringBuilder buf = new StringBuilder("[JCoAPI] destination ")
	            .append(name)
	            .append(" destinationID=")
	            .append(getDestinationID())
	            .append(" executes ")
	            .append(fct.getName())
	            .append(" sessionID=")
	            .append(ctx.sessionID)
	            .append(", threadID=0x")
	            .append(Long.toHexString(Thread.currentThread().getId()));
			Trace.fireTrace(64, buf.toString());
        }
		ClientConnection conn = null;
		try {
	    	conn = ctx.getConnection(this);
	        // The function's parameter lists are handed to the connection, which reads import data
	        // and fills the export, changing and table lists from the reply.
	        conn.execute(fct.getName(), 
	                                fct.getImportParameterList(), 
	                                fct.getTableParameterList(), 
	                                fct.getChangingParameterList(), 
	                                fct.getExportParameterList(),
	                                tid,
	                                queueName,
	                                fct.supportsASXML());
		} finally {
			ctx.releaseConnection(this, conn);
		}
    }

	private StringBuilder getStateTrace() {
		StringBuilder buf = new StringBuilder("Destination ")
			.append(name)
			.append(" was ");
		// Any state other than CHANGED gives the removed message; callers use this only when the
		// state is not VALID.
		if (state == ConfigurationState.CHANGED) {
    		buf.append("changed. Refresh the destination instance with the JCoDestinationManager.");
    	} else {
    		buf.append("removed. Check the destination configuration.");
    	}
		if (Trace.isOn(8)) {
			Trace.fireTrace(8, "[JCoAPI] " + buf.toString());
		}
		return buf;
	}
	
	    // -----------------------------------------------------------------
    // property extracting methods
    // -----------------------------------------------------------------
    static String getProperty(final Properties props, final String key, final String defaultValue) {
    	// Uses get() rather than getProperty(), so non-string values are turned into text with
    	// toString() and any Properties defaults are not consulted.
    	Object value = props.get(key);
        if (value != null) {
            return value.toString();
        }
        else {
            return defaultValue;
        }
    }
    
    static String getProperty(final Properties props, final String key) {
    	Object value = props.get(key);
        if (value != null) {
            return value.toString();
        }
        else {
            return null;
        }
    }
    
    static int getIntProperty(final Properties props, final String key, final int defvalue) {
    	Object value = props.get(key);  
        if (value == null) {
            return defvalue;
        }
        else {
            int result;
            try {
        		// A value that is not a whole number, such as "10s" or one beyond int range, falls
        		// back to defvalue instead of throwing.
        		result = Integer.parseInt(value.toString());
            }
            catch( Exception e) {
                result = defvalue;
            }
            return result;
        }
    }

    static long getLongProperty(final Properties props, final String key, final long defvalue) {
    	Object value = props.get(key);  
        long result;
        try {
            // A missing key makes value null, and the resulting NullPointerException is caught
            // like a parse error, so both give defvalue.
            result = Long.parseLong(value.toString());
        }
        catch( Exception e) {
            result = defvalue;
        }
        return result;
    }

	public JCoDestinationMonitor getMonitor() {
		try {
			// initialize() builds destinationId, so the lock object below is not null once this
			// returns.
			this.initialize();
		} catch (JCoException ex) {
			throw new JCoRuntimeException(106, 
								"JCO_ERROR_RESOURCE", 
								"Unable to initialize the destination", 
								ex);
		}
		// The lock is the ID string object, which this instance and its scope clones share, so
		// monitor creation is serialized among them.
		synchronized (destinationId) {
			if (monitor == null) {
				monitor = new RfcDestinationMonitor(destinationId);
			}
		}
		return monitor;
	}

	public JCoDestinationMonitor getRepositoryDestinationMonitor() {
		try {
			this.initialize();
		} catch (JCoException ex) {
			throw new JCoRuntimeException(106, 
								"JCO_ERROR_RESOURCE", 
								"Unable to initialize the destination", 
								ex);
		}
		synchronized (destinationId) {
			if (repMonitor == null) {
				try {
					// If the monitor cannot be built for the repository key, the exception is
					// swallowed and the method returns null instead of failing.
					repMonitor = new RfcDestinationMonitor(destinationRepositoryId);
				} catch (JCoRuntimeException ex) {
					repMonitor = null;
				}
			}
		}
		return repMonitor;
	}

	Context getCurrentContext() 
	{
		// Looks the context up again on each call, using this instance's scope type.
		return JCoRuntimeFactory.getRuntime().getRuntimeContext(false, scopeType);
	}
	// -----------------------------------------------------------------
	// End of implements nothing
	// -----------------------------------------------------------------
}
