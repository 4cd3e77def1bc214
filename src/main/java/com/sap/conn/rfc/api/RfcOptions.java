package com.sap.conn.rfc.api;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.jco.util.Language;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Properties;

/**
 * Holds connection parameters for a connection to an SAP system.
 */
public final class RfcOptions {

  private Properties properties;

  private String propertyPrefix;

  private String destination = null;

  //----------------------------------------------------------------
  // 1. Parameter Table

  /**
   * RFC API connection type: Application Server, Group of Message Servers,
   * Registered Server Program or Broadcast Server Program, undefined
   */
  private char type = '?';

  /**
   * SAP Client
   */
  private String client;

  /**
   * User
   */
  private String user = null;

  /**
   * User alias
   */
  private String alias_user = null;

  /**
   * Password for user
   */
  private String password;

  /**
   * System Identifier
   */
  private String r3name = null;

  /**
   * Group of R/3 Systems or Message Server Logon Group
   */
  private String group = null;

  //----------------------------------------------------------------
  // 2. Parameter Table

  /**
   * System Number
   */
  private String sysnr = null;

  /**
   * RFC Trace
   */
  private int trace;

  /**
   * CPIC trace level, -1 if not set
   */
  private int cpicTrace;

  /**
   * Whether a logon check is executed
   */
  private boolean logonCheck = true;

  /**
   * single transaction or stateful connection
   */
  private byte allocationType;

  /**
   * SAP Language
   */
  private String language = null;

  /**
   * Application Server Host
   */
  private String ashost = null;

  /**
   * Gateway Host
   */
  private String gwhost = null;

  /**
   * Gateway Service
   */
  private String gwserv = null;

  /**
   * Message Server Host
   */
  private String mshost = null;

  /**
   * Message Server Service
   */
  private String msserv = null;

  /**
   * SAP Router String
   */
  private String saprouter = null;

  /**
   * Program ID for external RFC server
   */
  private String reg_name = null;

  /**
   * External RFC server registration/(active) Gateway host
   */
  private String reg_host = null;

  /**
   * Path for external RFC server
   */
  private String reg_path = null;

  //----------------------------------------------------------------
  // 3. Parameter Table

  /**
   * SAP codepage
   */
  private int pcs = 1;

  /**
   * SAPGUI usage in the range 0 to 2, 0 meaning off;
   * set to 1 when ABAP debugging is activated
   */
  private int useSAPGui = 0;

  private boolean abapDebug = false;

  // current communication codepage if set by user
  private String communication_cp = null;


  //----------------------------------------------------------------
  // 4. Parameter Table (SSO)

  private String mysapsso2 = null;

  private boolean getsso2 = false;

  //----------------------------------------------------------------
  // External Authentication
  private String extid_data = null;

  private String extid_type = null;

  //----------------------------------------------------------------
  // X509 certificate
  private String x509cert = null;

  //----------------------------------------------------------------
  // 5. Parameter Table (SNC)

  private static final int RFC_SNC_MODE_OFF = 0;
  private static final int RFC_SNC_MODE_ON  = 1;

  /**
   * Sets secure network communication mode.
   */
  private int snc_mode = RFC_SNC_MODE_OFF;
  /**
   * Sets secure network communication security level.
   */
  private int snc_qop = 8;

  /**
   * Own SNC name.
   */
  private String snc_myname = null;

  /**
   * SNC partner name.
   */
  private String snc_partnername = null;

  /**
   * SNC library path.
   */
  private String snc_lib = null;

  private boolean useDeltaManagement = true;

  public RfcOptions() {
    allocationType = 3;
  }

  /**
   * Check Logon Data.
   * The following rules need to hold:<br>
   * <li>client is a 3 digit number string; one or two digits are padded with leading zeros</li>
   * <li>a user or user alias needs a password unless SNC is on</li>
   * <li>without user and alias an SSO ticket, a certificate or SNC is required</li>
   * @throws RfcException if a rule is violated.
   */
  private void checkLogonData() throws RfcException {

    // Server types get fixed logon data and skip every client, user and password check below, so a
    // client given for 'E' or 'R' is never validated here.
    if ('E' == type || 'R' == type) { // server type
      user = "EXTERN";
      password = "EXTERN";
      language = "E";
    }
    else {
    	if (type == 'V') return; // no logon data for type 'V'

      if (null == client) {
        throw new RfcException(19, "'client' missing",
                               101, 0L, true);
      }
      if (client.length() == 3) {
        if (client.equals("   ")) {
          client = "XXX"; // client value for JCO
        }
      }
      else if (client.length() < 3) {
        // pad one or two digit clients with leading zeros:
        char d0 = (client.length() == 2) ? client.charAt(0) : '0';
        char d1 = (client.length() != 0) ? client.charAt(client.length() - 1) : '0';
        if (!(d0 < '0' || d0 > '9' || d1 < '0' || d1 > '9')) {
          // Only all-digit input is padded, so "7" becomes "007" and "42" becomes "042"; a single
          // non-digit such as "a" is rejected here instead of being padded.
          client = new StringBuilder(3).append((char) (0x30)).append(d0).append(d1).toString();
        }
        else {
          throw new RfcException(19,
                                 "'client' needs to be a three digit number string instead of '" + client + "'",
                                 101, 0L, true);
        }
      }
      else {
        throw new RfcException(19,
                               "'client' needs to be a three digit number string instead of '" + client + "'",
                               101, 0L, true);
      }

      if(user != null) {
        int strlen = user.length();
        // The user name is upper-cased char by char; the alias keeps its case.
        StringBuilder strBuf = new StringBuilder(strlen);
        for (int cnti = 0; cnti < strlen; cnti++) {
          strBuf.append(Character.toUpperCase(user.charAt(cnti)));
        }
        user = strBuf.toString();
        // With SNC on, a user without a password passes, since SNC can authenticate the user.
        if (password == null && snc_mode != RFC_SNC_MODE_ON) {
          throw new RfcException(19, "'password' missing",
                                 101, 0L, true);
        }
      } else if (alias_user != null) {
        if (password == null && snc_mode != RFC_SNC_MODE_ON) {
          throw new RfcException(19, "'password' missing",
                                 101, 0L, true);
        }
      } else {
        if (mysapsso2 == null && x509cert == null && snc_mode != RFC_SNC_MODE_ON) {
          throw new RfcException(19, "user id is missing: neither user nor user alias nor sso ticket nor certificate is specified",
                                 101, 0L, true);
        }
        // With no user and no alias the logon relies on an SSO ticket, a certificate or SNC, so a
        // configured password is dropped rather than sent.
        password = null;
      }
    }
  }

  /**
   * Checks the set parameters on consistency.
   * @throws RfcException if the parameters are not set or not consistent.
   */
  public void checkParameters() throws RfcException {
    // Type parameter check
    if    ('B' != type
        && 'E' != type
        && 'A' != type
        && 'R' != type
        && '2' != type
        && 'F' != type
        && 'V' != type) {

      // '?' is the initial value of type, so this tells a missing type apart from an unknown one.
      throw new RfcException(19,
                             (type == '?') ? "'type' is missing" : "'type' not supported: '" + type + "'",
                             101, 0L, true);
    }
    switch (type) {

      case '2':
        throw new RfcException(19, "type '2' not supported",
                               101, 0L, true);

      // Type 'F' is rewritten to 'A' and falls through, so the 'A' checks run on localhost and the
      // SAPSYSTEM profile value; if SAPSYSTEM is unset, the 'sysnr' missing error follows.
      case 'F':  // special destination .. points to self
        ashost = "localhost";
        sysnr = JCoRuntime.getProfileParameter("SAPSYSTEM");
        type = 'A';
        // Fall to case 'A'

      case 'A':
        if (null == ashost) {
          throw new RfcException(19, "'ashost' is missing",
                                 101, 0L, true);
        }
        if (null == sysnr) {
          throw new RfcException(19, "'sysnr' is missing",
                                 101, 0L, true);
        }
        // A one-digit system number is padded, so "5" becomes "05"; a two-character value is not
        // checked for digits unless it is "$$".
        if (sysnr.length() != 2) {
          if (sysnr.length() != 1) {
            throw new RfcException(19,
                                   "'sysnr' needs to be a two digit number string instead of '" + sysnr + "'",
                                   101, 0L, true);
          }
          char num1 = sysnr.charAt(0);
          if (num1 < '0' || num1 > '9') {
            throw new RfcException(19,
                                   "'sysnr' needs to be a two digit number string instead of '" + sysnr + "'",
                                   101, 0L, true);
          }
          sysnr = "0" + num1;
        } else if (sysnr.equals("$$")) {
          sysnr = JCoRuntime.getProfileParameter("SAPSYSTEM");
          if (sysnr == null) {
            throw new RfcException(19,
                                   "'$$' as value for 'sysnr' requires SAPSYSTEM to be set in environment",
                                   101, 0L, true);
          } else if (Environment.inJStartup()) {
            String instanceName = JCoRuntime.getProfileParameter("INSTANCE_NAME");
            boolean isDoubleStack = instanceName!=null && instanceName.length()>0 && instanceName.charAt(0)=='D';
            if (!isDoubleStack) {
              throw new RfcException(19,
                                     "'$$' as value for 'sysnr' is only valid in a double stack environment",
                                     101, 0L, true);
            }
          }
        }

        if (gwserv != null) {
          boolean throwException = false;
          int len = gwserv.length();
          char c = '\0';
          // A four-character gwserv must be all digits, such as "3300"; a value that is neither
          // four characters long nor starts with "sapgw" passes without a check.
          if (len == 4) {
            for (int i=0; i<len; i++) {
              c = gwserv.charAt(i);
              if (c<'0' || c>'9') {
                throwException = true;
                break;
              }
            }
          } else if (gwserv.startsWith("sapgw")){
            if (!gwserv.equals("sapgw$$")) {
              // "sapgw" needs at least two more characters, all digits, so "sapgw00" passes and
              // "sapgw0" fails.
              if (len < 7) throwException = true;
              for (int i=5; i<len; i++) {
                c = gwserv.charAt(i);
                if (c<'0' || c>'9') {
                  throwException = true;
                  break;
                }
              }
            } else {
                String sysnrProfile = JCoRuntime.getProfileParameter("SAPSYSTEM");
                if (sysnrProfile == null) {
                  throw new RfcException(19,
                                         "'sapgw$$' as value for 'gwserv' requires SAPSYSTEM to be set in environment",
                                         101, 0L, true);
                } else if (Environment.inJStartup()) {
                    String instanceName = JCoRuntime.getProfileParameter("INSTANCE_NAME");
                    boolean isDoubleStack = instanceName!=null && instanceName.length()>0 && instanceName.charAt(0)=='D';
                    if (!isDoubleStack) {
                      throw new RfcException(19,
                                             "'sapgw$$' as value for 'gwserv' is only valid in a double stack environment",
                                             101, 0L, true);
                    }
                }
                // "sapgw$$" resolves to "sapgw" plus the SAPSYSTEM profile value, so SAPSYSTEM
                // "00" gives "sapgw00".
                gwserv = "sapgw" + sysnrProfile;
              }
          }
          if (throwException) {
            throw new RfcException(19,
                                   "Parameter gateway service ('gwserv') needs to be of format #### or sapgw## (# is a digit) instead of '"+gwserv+'\'',
                                   101, 0L, true);
          }
        }
        break;

      case 'B':
        if (null == mshost) {
          throw new RfcException(19, "'mshost' missing",
                                 101, 0L, true);
        }
        if (null == r3name) {
          throw new RfcException(19, "'r3name' missing",
                                 101, 0L, true);
        }
        if (null == group) {
          group = "PUBLIC";
        }
        break;

      case 'E':
      case 'R':
        if (Environment.inStandalone()) {
          throw new RfcException (19, "Communication with RFC server programs is not supported with JCo standalone "+JCo.getVersion(),
                                  101, 0L, true);
        }
        useDeltaManagement = false; // delta management is off for external servers
        if (null == reg_host) {
          // Without tphost, a gateway host and service together turn the destination into a
          // registered server, type 'R', which needs no tpname.
          if (gwhost != null && gwserv != null) {
            type = 'R';
          } else {
            throw new RfcException(19, "'tphost' missing",
                                   101, 0L, true);
          }
        }
        if (type != 'R'  && null == reg_name) {
          throw new RfcException(19, "'tpname' missing",
                                 101, 0L, true);
        }
        // The path is always set to the program id, and the tpath property is never read.
        reg_path = reg_name;
        break;

      case 'V':
      	break;

      default:
        throw new RfcException(19, "'type' missing or wrong",
                               101, 0L, true);
    }

    // Logon checks run after the type switch, because that switch may turn 'F' into 'A' and 'E'
    // into 'R', and checkLogonData acts on the type.
    checkLogonData();

    switch (snc_mode) {
      case RFC_SNC_MODE_OFF:
        break;

      case RFC_SNC_MODE_ON:
        // A snc_qop of -1 comes from an unparsable value in setProperties; an unset snc_qop keeps
        // its default of 8.
        if (-1 == snc_qop) {
          throw new RfcException(19, "'snc_qop' missing or invalid",
                                 101, 0L, true);
        }

        if (null == snc_myname) {
          // A missing own SNC name becomes a single blank rather than null.
          snc_myname = " ";
        }

        // Message server logons, type 'B', may leave the partner name empty.
        if ((null == snc_partnername) && type != 'B') {
          throw new RfcException(19, "'snc_partnername' missing",
                                 101, 0L, true);
        }

        if (null == snc_lib) {
          throw new RfcException(19, "'snc_lib' missing",
                                 101, 0L, true);
        }
        break;

      default:
        snc_mode = RFC_SNC_MODE_OFF;
    }

    if (pcs != 1 && pcs != 2) {
      throw new RfcException(19, "'pcs' missing or wrong",
                             101, 0L, true);
    }

    if (communication_cp!=null) {
      // Up to four digits pass here; setProperties only stores codepages of exactly four
      // characters.
      if (communication_cp.length() > 4) {
        throw new RfcException(19,
                               "'communication codepage' needs to be a 4 digit number string instead of '" + communication_cp + "'",
                               101, 0L, true);
      }
      for (int i=0; i<communication_cp.length(); i++) {
        char c = communication_cp.charAt(i);
        if (c<'0' || c>'9') {
          throw new RfcException(19,
                                 "'communication codepage' needs to be a 4 digit number string instead of '" + communication_cp + "'",
                                 101, 0L, true);
        }
      }
    }
  }

  /**
   * Setzt die Parameter aus einem Properties-Objekt
   * @param prop Ein Java Properties-Objekt, aus dem die Parameter gelesen werden sollen
   * @param prefix Optionaler Prefix besser mit Punktabschluss z.B. "destination1." zum
   * Spezifizieren der Parameter prop
   * @throws RfcException Wird geworfen, wenn die angegebene Sprache nicht verfügbar ist
   */
  public void setProperties (Properties prop, String prefix) throws RfcException {
    properties = prop;
    propertyPrefix = prefix;

    String reader;
    reader = getTrimmedProperty(prop, prefix, "type");
    if (null != reader) {
      // Only the first character of the type value counts, so "Abc" gives 'A'.
      type = reader.charAt(0);
    }
    sysnr = getTrimmedProperty(prop, prefix, "sysnr");
    trace = 0;
    reader = getTrimmedProperty(prop, prefix, "trace");
    if (null != reader && reader.equals("1")) {
      trace = 1;
    }
    // -1 marks that cpic_trace is unset, and it also stays -1 when the value does not parse.
    cpicTrace = -1;
    reader = getTrimmedProperty(prop, prefix, "cpic_trace");
    if (null != reader) {
      try {
        cpicTrace = Integer.parseInt(reader);
      }
      catch (NumberFormatException nfe) {
        // no valid value
      }
    }
    reader = getTrimmedProperty(prop, prefix, "lcheck");
    // lcheck defaults to true when absent; any value other than 1, true or yes turns it off.
    logonCheck = reader == null || toBoolean(reader);
    ashost = getTrimmedProperty(prop, prefix, "ashost");
    gwhost = getTrimmedProperty(prop, prefix, "gwhost");
    gwserv = getTrimmedProperty(prop, prefix, "gwserv");
    saprouter = getTrimmedProperty(prop, prefix, "saprouter");
    user = getRightTrimmedProperty(prop, prefix, "user");
    alias_user = getTrimmedProperty(prop, prefix, "alias_user");
    client = getTrimmedProperty(prop, prefix, "client");
    language = getTrimmedProperty(prop, prefix, "lang");
    if (language != null) {
      // The value is mapped through Language.getSAPLanguage, and an unknown language fails here,
      // during loading.
      setLanguage(language); // check language
    }
    password = getRightTrimmedProperty(prop, prefix, "passwd");

    // 3. Parameter Table
    reader = getTrimmedProperty(prop, prefix, "pcs");
    if (null != reader) {
        try {
          pcs = Integer.parseInt(reader);
        }
        catch (NumberFormatException nfe) {
          pcs = 1;
        }
    }

    // use_sapgui and abap_debug are read only for types 'A' and 'B' in standalone mode, so the
    // type must be read before this point.
    if ( (type == 'A' || type == 'B') && Environment.inStandalone()) {
      if ((reader = getTrimmedProperty(prop, prefix, "use_sapgui")) != null) {
        try {
          this.useSAPGui = Integer.parseInt(reader);
          if (useSAPGui < 0) {
            useSAPGui = 0;
          } else if (useSAPGui > 2) {
            // use_sapgui is clamped to 0..2, so 5 becomes 2, -1 becomes 0, and text that does not
            // parse becomes 0.
            useSAPGui = 2;
          }
        }
        catch (NumberFormatException ex) {
          this.useSAPGui = 0;
        }
      }
      if ((reader = getTrimmedProperty(prop, prefix, "abap_debug")) != null) {
        abapDebug = "1".equals(reader);
        if (abapDebug) {
          // ABAP debugging switches SAPGUI usage on
          useSAPGui = 1;
        }
      }
    }

    // communication codepage parameter
    String req_cp = getTrimmedProperty(prop, prefix, "codepage");
    if(req_cp!=null && req_cp.length()==4) {
      // A four-character codepage starting with '4', other than "4110", selects pcs 2, so "4102"
      // gives 2 and "1100" gives 1; this overrides the pcs property.
      if (req_cp.charAt(0)=='4' && !req_cp.equals("4110")) {
        pcs = 2;
      } else {
        pcs = 1;
      }
      communication_cp = req_cp;
    }


    // 4. Parameter Table
    reader = getTrimmedProperty(prop, prefix, "getsso2");
    getsso2 = toBoolean(reader);
    mysapsso2 = getTrimmedProperty(prop, prefix, "mysapsso2");
    // getsso2 is read twice, and the second read wins, so only "1" sets it; "true" or "yes" leave
    // it false.
    reader = getTrimmedProperty(prop, prefix, "getsso2");

    getsso2 = "1".equals(reader);


    // External authentication
    extid_data = getTrimmedProperty(prop, prefix, "extid_data");
    extid_type = getTrimmedProperty(prop, prefix, "extid_type");


    // X509 certificate
    x509cert = getTrimmedProperty(prop, prefix, "x509cert");

    //SNC
    reader = getTrimmedProperty(prop, prefix, "snc_mode");
    // A missing or unrecognised snc_mode means SNC off.
    snc_mode = toBoolean(reader) ? RFC_SNC_MODE_ON : RFC_SNC_MODE_OFF;

    reader = getTrimmedProperty(prop, prefix, "snc_qop");
    if (null != reader) {
      try {
        snc_qop = Integer.parseInt(reader);
      }
      catch (NumberFormatException nfe) {
        snc_qop = -1;
      }
    }

    snc_myname = getTrimmedProperty(prop, prefix, "snc_myname");
    snc_partnername = getTrimmedProperty(prop, prefix, "snc_partnername");
    snc_lib = getTrimmedProperty(prop, prefix, "snc_lib");

    r3name = getTrimmedProperty(prop, prefix, "r3name");
    group = getTrimmedProperty(prop, prefix, "group");
    mshost = getTrimmedProperty(prop, prefix, "mshost");
    msserv = getTrimmedProperty(prop, prefix, "msserv");

    //RFC Server
    reg_name = getTrimmedProperty(prop, prefix, "tpname");
    reg_host = getTrimmedProperty(prop, prefix, "tphost");
    reader = getTrimmedProperty(prop, prefix, "delta");
    if (null != reader) {
      // Only "0" disables delta management, and any other value enables it; checkParameters turns
      // it off again for 'E' and 'R'.
      if (reader.equals("0")) {
        useDeltaManagement = false;
      } else {
        useDeltaManagement = true;
      }
    }

  }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns the parameters as a string, without logon data if onlyConnectionInfo is set.
   */
  public String toString(boolean onlyConnectionInfo) {

    FastStringBuffer buf = new FastStringBuffer();

    buf.append("TYPE=").append(type);

    if (destination != null) {
      buf.append(" DEST=").append(destination);
    }

    if(!onlyConnectionInfo) {
      if(user != null) {
        buf.append(" USER=\"").append(user).append('\"');
      }
      if(alias_user != null) {
        buf.append(" ALIAS_USER=\"").append(alias_user).append('\"');
      }
      if(password != null) {
        // The password itself is never written out, only a fixed mask.
        buf.append(" PASSWD=**********");
      }
      // CLIENT is always printed, so an unset client prints as "null".
      buf.append(" CLIENT=").append(client);
      if (language != null) {
        buf.append(" LANG=").append(language);
      }
    }

    switch(type) {
      case 'A':
        buf.append(" ASHOST=").append(ashost).append(" SYSNR=").append(sysnr);
        if (gwhost != null) {
          buf.append(" GWHOST=").append(gwhost).append(" GWSERV=").append(gwserv);
        }
        break;

      case 'B':
        buf.append(" MSHOST=").append(mshost).append(" GROUP=").append(group).append(" R3NAME=").append(r3name);
        if (msserv != null) buf.append(" MSSERV="+msserv);
        break;

      case 'E':
      case 'R':
        buf.append(" GWHOST=").append(gwhost);
        buf.append(" TPHOST=").append(reg_host);
        buf.append(" GWSERV=").append(gwserv).append(" PROGID=").append(reg_name);
        break;

      default:
        break;
    }


    if (saprouter != null) {
      buf.append(" SAPROUTER=").append(saprouter);
    }

    if (snc_mode == RFC_SNC_MODE_ON) {
      buf.append(" SNC_MODE=1").append(" SNC_QOP=" + Integer.toString(snc_qop));

      if (snc_myname != null) {
        buf.append(" SNC_MYNAME=\"").append(snc_myname).append('\"');
      }
      if (snc_partnername != null) {
        buf.append(" SNC_PARTNERNAME=\"").append(snc_partnername).append('\"');
      }
    }
    if(!onlyConnectionInfo) {
      if (0 != isTrace()) {
        buf.append(" TRACE=" + isTrace());
      }
      if (isGetsso2()) {
        buf.append(" GETSSO2=true");
      }
      if( mysapsso2 != null) {
        buf.append(" MYSAPSSO2=\"").append(mysapsso2).append('\"');
      }
      if(x509cert != null) {
        buf.append(" X509CERT=\"").append(x509cert).append('\"');
      }
    }

    buf.append(" PCS=").append(Integer.toString(pcs));
    if(abapDebug) {
      buf.append(" ABAP_DEBUG=1");
    }
    if (useSAPGui > 0) {
      buf.append(" USE_SAPGUI=").append(useSAPGui);
    }
    if(communication_cp != null) {
      buf.append(" COMM_CP=").append(communication_cp);
    }
    if (!useDeltaManagement) {
      buf.append(" DELTA=OFF");
    }
    return buf.toString();
  }

  //----------------------------------------------------------------
  /**
   * Sets the destination name of this destination.
   * @param destination destination name.
   */
  public void setDestination(String destination) {
    this.destination = destination;
  }

  /**
   * Returns the destination name of this destination.
   * @return destination name.
   */
  public String getDestination() {
    return destination;
  }

  //----------------------------------------------------------------
  // 1. Parameter Table

  /**
   * Sets the R/3-Gateway SystemNumber for the next connection.
   * @param sysnrInt the new system number.
   * @throws RfcException
   */
  public void setSysnr(int sysnrInt) throws RfcException {
    // The number is split into tens and units, so 7 gives "07" and 42 gives "42"; 100 and above
    // are rejected. Negative input is not rejected.
    int second = sysnrInt % 10;
    int first = sysnrInt / 10;
    if (first > 9) {
      throw new RfcException (19,
                              new StringBuilder(256).append("'sysnr' needs to be a two digit number string instead of '").append(sysnrInt).append("'").toString(),
                              101, 0L, true);
    }
    sysnr = new StringBuilder(2).append((char)('0'+first)).append((char)('0'+second)).toString();
  }

  public String getSysnr(){
    return sysnr;
  }

  public void setAshost(final String ashost) {
    this.ashost = ashost;
  }

  public String getAshost(){
    return ashost;
  }

  public int isTrace(){
    return trace;
  }

  public int getCpicTrace(){
    return cpicTrace;
  }


  public String getGwhost(){
    return gwhost;
  }

  public String getGwserv(){
    return gwserv;
  }


  public String getSaprouter(){
    return saprouter;
  }


  //----------------------------------------------------------------
  // 4. Parameter Table

  public String getUser(){
    return user;
  }
  public boolean isGetsso2(){
    return getsso2;
  }


  //----------------------------------------------------------------
  // External Authentication


  public String getExtid_data(){
    return extid_data;
  }


  public String getExtid_type(){
    return extid_type;
  }


  //----------------------------------------------------------------
  // X509 certificate

  public String getX509cert(){
    return x509cert;
  }


  //----------------------------------------------------------------
  // 5. Parameter Table


  public int getSnc_mode(){
    return snc_mode;
  }


  public String getSnc_myname(){
    return snc_myname;
  }


  public int getSnc_qop(){
    return snc_qop;
  }


  public String getSnc_partnername(){
    return snc_partnername;
  }
    public String getSnc_lib(){
    return snc_lib;
  }

  public String getR3name(){
    return r3name;
  }
    public String getGroup(){
    return group;
  }


  public String getMshost(){
    return mshost;
  }

  public String getMsserv(){
    return msserv;
  }


  public String getReg_name(){
    return reg_name;
  }
    public String getReg_host(){
    return reg_host;
  }

  public String getReg_path(){
    return reg_path;
  }


  public char getType(){
    return type;
  }



  //--------------------------------------------------------------------------------



  public String getMysapsso2(){
    // This is read again from the stored properties with the prefix, instead of from the mysapsso2
    // field; it fails if setProperties was never called.
    return getTrimmedProperty(properties, propertyPrefix, "mysapsso2");
  }




  public String getClient(){
    return client;
  }


  public void setLanguage(String language) throws RfcException {
    String tempLanguage = Language.getSAPLanguage(language);
    if (tempLanguage == null) throw new RfcException(1, "Language '"+language+"' is not available", 101, 0L, true);
    this.language = tempLanguage;
  }

  public String getLanguage(){
    return language;
  }


  public String getPassword(){
    return password;
  }


  public int getPcs(){
    return pcs;
  }
  /**
   * @return SAPGUI usage in the range 0 to 2
   */
  public int getUseSAPGui() {
    return useSAPGui;
  }

  public boolean usesAbapDebug() {
    return abapDebug;
  }
  /**
   * Returns flag whether a logon check should be executed on initialization of a destination.
   *
   * @return flag whether a logon check should be executed on initialization.
   */
  public boolean executeLogonCheck() {
    return logonCheck;
  }


  /**
   * single transaction or stateful connection
   */
  public byte getAllocationType(){
    return allocationType;
  }

  /**
   * Sets the allocation type for the next connection.
   *
   * @param b Allocation type
   */
  public void setAllocationType(byte b) {
    allocationType = b;
  }

  public String getAlias(){
    return alias_user;
  }



  private String findProperty(final Properties props, final String prefix, final String key) {
    // Lookup order: prefixed key, then the bare key, then the bare key in upper case. The prefix
    // is joined as given, so it should end with '.'.
    String value = props.getProperty(prefix+key);
    if (value == null) {
      value = props.getProperty(key);
      if (value == null) {
        value = props.getProperty(key.toUpperCase());
      }
    }
    return value;
  }


  protected boolean toBoolean(String arg) {
    if (arg == null) return false;
    arg = arg.trim().toLowerCase();
    return (arg.equals("1") || arg.equals("true") || arg.equals("yes"));
  }
  /**
   * Reads a property with trailing whitespace removed; used to read user and password.
   */
  protected String getRightTrimmedProperty(final Properties props, final String prefix, final String key) {
    String value = findProperty(props, prefix, key);
    if (value != null) {
      // Only trailing whitespace is cut, so leading blanks of user and password are kept; a value
      // that is only whitespace becomes null.
      if ((value = rightTrim(value)).length() == 0) {
        value = null;
      }
    }
    return value;
  }

  protected String getTrimmedProperty(final Properties props, final String prefix, final String key) {
    String value = findProperty(props, prefix, key);
    if (value != null) {

      if ((value = value.trim()).length() == 0) {
        value = null;
      }
    }
    return value;
  }

  protected String rightTrim(String str) {

    if (str != null) {
      int last = str.length() - 1;
      int i = last;
      // Every char at or below ' ', control characters included, counts as whitespace, as in
      // String.trim.
      while (i >= 0 && str.charAt(i) <= ' ') {
        i--;
      }
      if (i < last) {
        str = str.substring(0, i+1);
      }
    }
    return str;
  }

  /**
   * Returns the communication codepage defined in a destination or null if not set.
   * Format: 4 digit string
   * @return communication codepage or null
   */
  public String getCommunication_cp() {
    return communication_cp;
  }

  /**
   * Returns whether the delta manager is on or off.
   * @return true or false
   */
  public boolean isDeltaManagementOn() {
    return useDeltaManagement;
  }

}
