package com.sap.conn.jco.rt;

import com.sap.conn.jco.XMLParserException;
import com.sap.conn.jco.util.FastBufferedWriter;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.jco.util.XRfcOutputStream;
import com.sap.conn.rfc.api.BasXMLAware;
import com.sap.conn.rfc.api.IRfcComplexParameter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/* special JCO3 Parameter types(s) */
public class ComplexParameter extends StructureParameter implements IRfcComplexParameter, BasXMLAware {

    AbstractRecord complexParameter;

    int numBytes;

    XRfcParser parser;

    protected ComplexParameter(AbstractRecord struct, String name, int index, byte[] flags) {

        super(name, index, flags);

        complexParameter = struct;
        numBytes = 0;
    }

    public int getType() {
        // Type code 42 identifies this parameter kind to the RFC layer.
        return 42;
    }

    /**
     * numBytes is set as a side effect, so getNumBytes reflects the last serialization or receipt.
     */
    public byte[] getBytes() {

        String xmlData = XMLWriter.createXMLDocument(complexParameter, name);

        try {
            byte[] xmlBytes = xmlData.getBytes("UTF-8");
            numBytes = xmlBytes.length;
            return xmlBytes;
        } catch (UnsupportedEncodingException uee) {
            numBytes = 0;
            return new byte[0];
        }
    }

    public void setBytes(byte[] rfcBytes) {

        // The record buffer must exist before fromXML fills it. Clearing bit 1 of the flag marks
        // the parameter as set once data has arrived.
        complexParameter.ensureBufferCapacity();
        try {
            String xmlData = new String(rfcBytes, "UTF-8");
            complexParameter.fromXML(xmlData);
            flags[index] &= ~1;
            numBytes = rfcBytes.length;
        } catch (UnsupportedEncodingException uee) {} // should not occur
    }

    public int getNumBytes() {
        return numBytes;
    }

    /**
     * writes the parameter as an XML document to the RFC stream
     */
    public void sendXmlDataStream(RfcIoOpenCntl act_cntl) throws RfcIoException {

        // The RfcIoException is rethrown before the generic IOException catch, which would
        // otherwise swallow it.
        try {
            XRfcOutputStream xrfcStream = new XRfcOutputStream(act_cntl);
            OutputStreamWriter osw = new OutputStreamWriter(xrfcStream, "UTF-8");
            FastBufferedWriter buf = new FastBufferedWriter(osw, 14 * 1024);
            XMLWriter.writeXMLDocument(complexParameter, name, buf);
            buf.close();
            // get the number of bytes send by rfc stream
            numBytes = xrfcStream.getNumBytes();
        } catch (RfcIoException rioe) {
            throw rioe;
        } catch (IOException ioe) {} // should not occur
    }

    /**
     * notifies the parser that no more data follows
     */
    public void receiveXmlDataFinished() throws RfcGetException {

        // The parser must have been created by receiveXmlDataStarted; otherwise this and
        // setXmlBytes fail with NullPointerException.
        try {
            // notify it that no more bytes will be send
            parser.setFinished();
        } catch (XMLParserException ex) {
            Trace.fireTraceCritical(new FastStringBuffer().append("ComplexParameter.receiveXmlDataFinished thrown ").append(ex.toString()).toString(), ex);
            throw new RfcGetException(14, ex);
        }
    }

    /**
     * passes received XML bytes to the parser and parses them
     */
    public void setXmlBytes(byte[] xmlBytes) throws RfcGetException {

        try {
            // and notify it that bytes are received
            parser.setBytes(xmlBytes);

            // start parsing with the recently received bytes
            parser.parse();

            // count received bytes
            numBytes += xmlBytes.length;
        } catch (XMLParserException ex) {
            Trace.fireTraceCritical(new FastStringBuffer().append("ComplexParameter.setXmlBytes thrown ").append(ex.toString()).toString(), ex);
            throw new RfcGetException(14, ex);
        }
    }

    /**
     * prepares a new parser before XML data is received
     */
    public void receiveXmlDataStarted() {

        // create the parser
        parser = new XRfcParser(complexParameter);

        numBytes = 0;

        flags[index] &= ~1;
    }

    void setRecord(AbstractRecord record) {
        this.complexParameter = record;
    }

    /**
     * Handing out the record counts as access, so the same flag bit is cleared as on receipt.
     */
    public AbstractRecord getParameterRecord() {
        flags[index] &= ~1;

        return complexParameter;
    }

    public void writebASXML(BasXMLWriter writer) throws IOException {

        writer.encode(complexParameter, name);
    }
    
// end of class ComplexParameter
}
