/*
 * Holds the descriptive attributes of one connection as plain fields that code in the same package
 * fills in directly. Getters return the fields as stored, except getTrace, getPartnerReleaseNumber
 * and getCPICConversationID, which derive their values. toString renders all fields as an aligned,
 * labelled dump, clear blanks every field, and isInitial reports whether the attributes are still
 * unset. The partner release number is cached in partner_rel_number, and clear resets that cache
 * so the number is computed again after the fields are refilled.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;

public final class ConnectionAttributes implements JCoAttributes {

    private static final long serialVersionUID = 210317032004L;

    protected String dest;

    protected String own_host;

    protected String partner_host;

    protected String systnr;

    protected String sysid;

    protected String client;

    protected String user;

    protected String language;

    protected String ISO_language;

    protected String own_codepage;

    protected String partner_codepage;

    protected String own_charset;

    protected String partner_charset;

    protected String own_encoding;

    protected String partner_encoding;

    protected byte own_bytes_per_char;

    protected byte partner_bytes_per_char;

    protected String own_rel;

    protected String partner_rel;

    protected String kernel_rel;

    protected char partner_type;

    /**
     * Read through getTrace, which treats only 'X' or 'x' as switched on.
     */
    protected char trace;

    /**
     * A blank value marks attributes that have not been filled; isInitial tests for it and clear
     * restores it.
     */
    protected char rfc_role = ' ';

    protected char own_type;

    protected String sso_ticket;

    /**
     * Cache for getPartnerReleaseNumber: -1 means not yet computed, and any value of 0 or more is
     * returned as it is.
     */
    protected int partner_rel_number = -1;

    /**
     * Kept by clear, so the conversation ID is always read live from this connection rather than
     * stored here.
     */
    CPICBasedConnection cpicConnection = null;


    /**
     * Lets the attributes report a conversation ID without holding it, by asking the owning
     * connection on each call.
     */
    protected interface CPICBasedConnection {

        String getConversationID();
    }

    ConnectionAttributes(CPICBasedConnection cpicConnection) {
        super();
        this.cpicConnection = cpicConnection;
    }

    public final String getDestination() {
        return dest;
    }

    public final String getHost() {
        return own_host;
    }

    public final String getPartnerHost() {
        return partner_host;
    }

    public final String getSystemID() {
        return sysid;
    }

    public final String getSystemNumber() {
        return systnr;
    }

    public final String getClient() {
        return client;
    }

    public final String getUser() {
        return user;
    }

    public final String getLanguage() {
        return language;
    }

    public final String getISOLanguage() {
        return ISO_language;
    }


    public final String getOwnCodepage() {
        return own_codepage;
    }

    public final String getOwnCharset() {
        return own_charset;
    }

    public final String getOwnEncoding() {
        return own_encoding;
    }

    /**
     * The byte field is widened to int on return.
     */
    public final int getOwnBytesPerChar() {
        return own_bytes_per_char;
    }

    public final String getPartnerCodepage() {
        return partner_codepage;
    }

    public final String getPartnerCharset() {
        return partner_charset;
    }

    public final String getPartnerEncoding() {
        return partner_encoding;
    }

    public final int getPartnerBytesPerChar() {
        return partner_bytes_per_char;
    }

    public final String getRelease() {
        return own_rel;
    }

    public final String getPartnerRelease() {
        return partner_rel;
    }

    public final String getKernelRelease() {
        return kernel_rel;
    }

    public final char getPartnerType() {
        return partner_type;
    }

    public final boolean getTrace() {
        return trace == 'X' || trace == 'x';
    }

    public final char getRfcRole() {
        return rfc_role;
    }

    public final char getType() {
        return own_type;
    }

    /**
     * Asks cpicConnection on every call, so the result follows the connection's current
     * conversation.
     */
    public final String getCPICConversationID() {
        return cpicConnection.getConversationID();
    }

    public final String getSSOTicket() {
        return sso_ticket;
    }


    /**
     * Example: partner_rel "46C" gives 400 + 60 + ('C' - 'A') = 402, and "700" gives 700. A '2'
     * partner type is fixed at 200. An empty or null release returns 0 without caching, so it is
     * recomputed on each call. At least three characters are assumed. The first read is
     * unsynchronized, so the number is summed in a local and stored in one step.
     */
    public final int getPartnerReleaseNumber() {

        // Once a number has been cached, later calls return it without taking the lock.
        if (partner_rel_number >= 0) {
            return partner_rel_number;
        }

        // The cache is not checked again inside the lock, so two racing threads may both compute,
        // each storing the same number derived from the same fields.
        synchronized (this) {

            // This partner type wins over any release string, so partner_rel is not read at all.
            if (partner_type == '2') {
                partner_rel_number = 200;
            } else if (partner_rel != null && partner_rel.length() > 0) {

                // The first two characters are read as decimal digits for hundreds and tens, e.g.
                // "70x" contributes 700.
                int number = (partner_rel.charAt(0) - '0') * 100;
                number += (partner_rel.charAt(1) - '0') * 10;

                // A digit third character adds its value, while a letter adds its distance from
                // 'A', e.g. 'A' adds 0 and 'D' adds 3.
                if (Character.isDigit(partner_rel.charAt(2))) {
                    number += (partner_rel.charAt(2) - '0');
                } else {
                    number += (partner_rel.charAt(2) - 'A');
                }
                partner_rel_number = number;
            } else {
                return 0;
            }
        }

        return partner_rel_number;
    }

    /**
     * Each label is padded to the same width so that values line up; the conversation ID is
     * fetched through cpicConnection while building the dump.
     */
    @Override
    public final String toString() {

        StringBuilder s = new StringBuilder();

        s.append("DEST:                  ");
        s.append(dest);
        s.append(JCoRuntime.CRLF);

        s.append("OWN_HOST:              ");
        s.append(own_host);
        s.append(JCoRuntime.CRLF);

        s.append("PARTNER_HOST:          ");
        s.append(partner_host);
        s.append(JCoRuntime.CRLF);

        s.append("SYSTNR:                ");
        s.append(systnr);
        s.append(JCoRuntime.CRLF);

        s.append("SYSID:                 ");
        s.append(sysid);
        s.append(JCoRuntime.CRLF);

        s.append("CLIENT:                ");
        s.append(client);
        s.append(JCoRuntime.CRLF);

        s.append("USER:                  ");
        s.append(user);
        s.append(JCoRuntime.CRLF);

        s.append("LANGUAGE:              ");
        s.append(language);
        s.append(JCoRuntime.CRLF);

        s.append("ISO_LANGUAGE:          ");
        s.append(ISO_language);
        s.append(JCoRuntime.CRLF);

        s.append("OWN_CODEPAGE:          ");
        s.append(own_codepage);
        s.append(JCoRuntime.CRLF);

        s.append("OWN_CHARSET:           ");
        s.append(own_charset);
        s.append(JCoRuntime.CRLF);

        s.append("OWN_ENCODING:          ");
        s.append(own_encoding);
        s.append(JCoRuntime.CRLF);

        s.append("OWN_BYTES_PER_CHAR:    ");
        s.append(own_bytes_per_char);
        s.append(JCoRuntime.CRLF);

        s.append("PARTNER_CODEPAGE:      ");
        s.append(partner_codepage);
        s.append(JCoRuntime.CRLF);

        s.append("PARTNER_CHARSET:       ");
        s.append(partner_charset);
        s.append(JCoRuntime.CRLF);

        s.append("PARTNER_ENCODING:      ");
        s.append(partner_encoding);
        s.append(JCoRuntime.CRLF);

        s.append("PARNER_BYTES_PER_CHAR: ");
        s.append(partner_bytes_per_char);
        s.append(JCoRuntime.CRLF);

        s.append("OWN_REL:               ");
        s.append(own_rel);
        s.append(JCoRuntime.CRLF);

        s.append("PARTNER_REL:           ");
        s.append(partner_rel);
        s.append(JCoRuntime.CRLF);

        s.append("PARTNER_TYPE:          ");
        s.append(partner_type);
        s.append(JCoRuntime.CRLF);

        s.append("KERNEL_REL:            ");
        s.append(kernel_rel);
        s.append(JCoRuntime.CRLF);

        s.append("TRACE:                 ");
        s.append(trace);
        s.append(JCoRuntime.CRLF);

        s.append("RFC_ROLE:              ");
        s.append(rfc_role);
        s.append(JCoRuntime.CRLF);

        s.append("OWN_TYPE:              ");
        s.append(own_type);
        s.append(JCoRuntime.CRLF);

        s.append("CPIC_CONVID:           ");
        s.append(getCPICConversationID());
        s.append(JCoRuntime.CRLF);

        // The SSO ticket line is left out entirely when there is no ticket; otherwise only its
        // first ten characters are shown, followed by "...".
        if (sso_ticket != null) {
            s.append("SSOTICKET:             ");
            s.append(sso_ticket.substring(0, 10) + "...");
            s.append(JCoRuntime.CRLF);
        }

        return s.toString();
    }

    protected void clear() {

        dest = null;
        own_host = null;
        partner_host = null;
        systnr = null;
        sysid = null;
        client = null;
        user = null;
        language = null;
        ISO_language = null;
        own_codepage = null;
        partner_codepage = null;
        own_charset = null;
        partner_charset = null;
        own_encoding = null;
        partner_encoding = null;
        own_bytes_per_char = 0;
        partner_bytes_per_char = 0;
        own_rel = null;
        partner_rel = null;
        kernel_rel = null;
        partner_type = ' ';
        trace = ' ';
        rfc_role = ' ';
        own_type = ' ';
        sso_ticket = null;
        partner_rel_number = -1;
    }


    /**
     * Tests only rfc_role, so the attributes count as filled as soon as a role is set, whatever
     * the other fields hold.
     */
    protected boolean isInitial() {
        return rfc_role == ' ';
    }

    //end of class ConnectionAttributes

}
