/*
 * Parses a binary XML-like payload step by step and writes the decoded values straight into the
 * parameter records given to the constructor. Callers feed data either with setBytes followed by
 * parse, or with setCompressedBytes, which inflates and parses in a loop, and then call
 * setFinished to check that the document ended cleanly. parse drives a state automaton over the
 * shared read buffer, where each token starts with a marker byte and is followed by
 * length-prefixed values or integer indexes into a string table built from earlier string ID
 * definitions. When a batch ends mid-token or mid-value, the partial bytes are carried to the next
 * batch or into valueBuffer, and the state records where to resume. Begin and end tags move a
 * nesting level and a stack of records, so fields, structures, table rows and nested tables are
 * filled in document order, while unknown parameters and fields are consumed without being stored.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.XMLParserException;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.jco.util.ObjectList;
import com.sap.conn.jco.util.Utf8ByteToCharConverter;
import com.sap.conn.rfc.api.BasXMLAware;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.engine.Trc;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Low level event based parser for the BAS XML format used in JCO. This is needed
 * for the efficient handling of streaming. Unlike DOM/XMLSteram implemented naturally
 * so that a single parsing step is the atomic unit of work.
 */
public final class BasXMLParser {

    /**
     * Initial capacity of the read buffer; setBytes replaces it with a larger array when
     * carried-over bytes plus a new batch do not fit, while the compressed path inflates only into
     * the free space of the current buffer.
     */
    private static final int READ_BUFFER_SIZE = 16384;

    /**
     * At this level, the parser expects the top level parameters in the payload.
     */
    private static final int PARAMETER_LEVEL = 2;
    /**
     * At this level, the content of a scalar or structured parameter is expected.
     */
    private static final int SCALAR_PARAMETER_LEVEL = 3;

    /**
     * Buffer to store the tokens in while reading.
     */
    byte[] buffer;
    /**
     * Buffer to generate the unescaped tag names in.
     */
    FastStringBuffer tagBuffer;
    /**
     * Internal buffer of bytes for storing scalar values.
     */
    byte[] valueBuffer;
    /**
     * Current decoded content of the value buffer.
     */
    int valueBufferContent;
    /**
     * Rather than store bytes into the value buffer, the beginIndex is stored,
     * if the value is continuously available in the read buffer.
     */
    int valueBeginIndex;
    /**
     * Rather than store bytes into the value buffer, the length is stored,
     * if the value is continuously available in the read buffer.
     */
    int valueLength;
    /**
     * Buffer for the decoded character data ready for processing.
     */
    char[] fieldDataBuffer;
    /**
     * Current decoded content of the field data buffer.
     */
    int fieldDataContent;
    /**
     * Index of the metafield currently to be filled.
     */
    int fieldIndex;

    /**
     * Name of the field currently at processing.
     */
    String fieldName;

    /**
     * Current state in the parsing automaton.
     */
    State currentState;
    /**
     * After finishing with the current token, the parser will return to this state.
     */
    State returnState;
    /**
     * After filling a scalar field, this state is the original return state and will be re-
     * established by this.
     */
    State backupState;
    /**
     * Keeps track of the current nesting level.
     */
    int hierarchyLevel;
    /**
     * Position to continue reading the read buffer.
     */
    int readPosition;
    /**
     * For the case, that the read buffer ends in the middle of a value, the number of bytes
     * of the value still to be read.
     */
    int remainingValueLength = 0;
    /**
     * For the case, that the read buffer ends in the middle of a token, the number of bytes
     * moved to the beginning of the read buffer.
     */
    int remainingBuffer = 0;
    /**
     * Position of the highest byte in the read buffer actually holding received XML data.
     */
    int maxFilledPosition;

    /**
     * The parameter records collected from the metadata.
     */
    HashMap<String, BasXMLAware> parameterRecords;
    /**
     * The table parameters collected from the parameter records.
     */
    IRfcTable[] tables;
    /**
     * Stack of the nested parameter records.
     */
    ObjectList<AbstractRecord> recordStack;
    /**
     * The last parameter record from the stack.
     */
    AbstractRecord currentRecord;

    /**
     * Decoder for the UTF-8 encoded lengths and values of the payload.
     */
    Utf8ByteToCharConverter byteToCharConverter;

    /**
     * The inflater implementation to uncompress compressed RFC payloads to BXML.
     */
    Inflater inflater;

    /**
     * Parsing result: Strings used by index in the payload.
     */
    ObjectList<String> idStringList;

    /**
     * Character set encoding of the BXML payload.
     */
    String encoding;
    /**
     * XML version of the BXML payload.
     */
    String version;
    /**
     * Current name of the parameter being processed.
     */
    String parameterName = null;
    /**
     * Name of the last attribute read.
     */
    String attributeName = null;
    /**
     * The overall number of read bytes.
     */
    int numBytes;

    /**
     * Trace the processing of the RFC content.
     */
    boolean trace;
    /**
     * Flag to keep track, how to handle nested row tags.
     */
    boolean expectRowTag;
    /**
     * Flag to keep track, if the nested row tag is already closed.
     */
    boolean closedNestedRowTag;

    /**
     * Data structure to keep track of the table nest level, since the idea of "row" appended in the XML format
     * is implemented by themselves by deeper nesting level in the DOD format. This array needs to have at least
     * as many entries as the maximum table level. Since tables can be nested in rows of tables, using an integer
     * per table level is not possible.
     */
    int[] tableNestLevels;
    /**
     * Index of the current table nest level.
     */
    int currentTableNestLevelIndex;

    /**
     * Creates the parser with empty buffers.
     *
     * @param parameterRecords
     * @param tables
     * @param trace
     * @param compressed
     */
    public BasXMLParser(HashMap<String, BasXMLAware> parameterRecords, IRfcTable[] tables, boolean trace, boolean compressed) {
        // The map is looked up by tag name at the parameter level; names that are not in it are
        // consumed and discarded rather than failing the parse.
        this.parameterRecords = parameterRecords;
        this.tables = tables;

        this.trace = trace;
        expectRowTag = false;
        closedNestedRowTag = false;
        // All buffers start small and grow on demand: the read buffer in setBytes, the value
        // buffer through expandValueBufferCapacity and the character buffer inside storeValue.
        buffer = new byte[READ_BUFFER_SIZE];
        tagBuffer = new FastStringBuffer(32);
        valueBuffer = new byte[128];
        fieldDataBuffer = new char[128];
        fieldDataContent = 0;
        valueBufferContent = 0;
        // Both states start at INITIAL, so the first bytes parsed must be the magic header.
        currentState = State.INITIAL;
        returnState = State.INITIAL;
        hierarchyLevel = 0;
        readPosition = 0;
        // -1 marks that no value is referenced in place in the read buffer; TEXT_CHECK_CHUNK and
        // the end of parse test valueBeginIndex >= 0 to choose between the read buffer and
        // valueBuffer.
        valueBeginIndex = -1;
        valueLength = -1;

        // recordStack mirrors the open parameter, structure and table records; setFinished raises
        // an error if any are left after the document ends.
        recordStack = new ObjectList<AbstractRecord>(16);
        currentRecord = null;
        idStringList = new ObjectList<String>(32);
        // Two placeholder entries take indexes 0 and 1, so the first string ID definition lands at
        // index 2, and readToken resolves name indexes against this list as it stands.
        idStringList.add("");
        idStringList.add("");
        // One open-row counter per table nesting level; index 0 serves tables that are top-level
        // parameters, and processBeginTag extends the array by 16 when a nested table field would
        // run past its end.
        tableNestLevels = new int[16];
        currentTableNestLevelIndex = 0;
        byteToCharConverter = new Utf8ByteToCharConverter();

        // Inflater(true) expects raw deflate data without a zlib header or checksum; for
        // uncompressed input it stays null, which setFinished checks before using it.
        inflater = compressed ? new Inflater(true) : null;
    }

    /**
     * This is the hearth of continuous BAS XML parsing. The implementation uses buffered
     * input in order to avoid the necessity of having the entire payload in memory.
     *
     * @throws XMLParserException
     */
    public void parse() throws XMLParserException {

        // Each pass handles one token, or one piece of a token, starting at readPosition. Helpers
        // that meet a length or value cut off by the end of the data stash what they have and set
        // readPosition to maxFilledPosition, which ends the loop until setBytes or
        // setCompressedBytes supplies more bytes.
        while (readPosition < maxFilledPosition) {

            switch (currentState) {

            // INITIAL, VERSION and ENCODING check fixed header sequences; each case sets the next
            // state before comparing, and on a mismatch control leaves its inner switch and
            // reaches the throw below it.
            case INITIAL:
                switch (buffer[readPosition]) {

                // 'B'
                case 0x42:
                    currentState = State.VERSION;
                    // The further bytes are compared with pre-increment, so readPosition stops on
                    // the last matched byte and is then moved past it.
                    if (buffer[++readPosition] == 0x58 && // 'X'
                            buffer[++readPosition] == 0x4d && // 'M'
                            buffer[++readPosition] == 0x4c) { // 'L'

                        readPosition++;
                        continue;
                    }
                }
                try {
                    // The message shows the offending byte and up to ten bytes on each side as
                    // context; e.g. at readPosition 3 with 100 bytes filled, the excerpt starts at
                    // 0 and spans 3 + 10 = 13 bytes.
                    throw new XMLParserException(new StringBuilder("A BXML document needs to begin with the magic header 'BXML' instead of '").
                                                 append((char)buffer[readPosition]).
                                                 append("', in \"").
                                                 append(new String(buffer, Math.max(0, readPosition - 10),
                                                                   Math.min(10, readPosition) +
                                                                   Math.min(maxFilledPosition - readPosition, 10), "utf-8")).
                                                 append('"').toString());
                }
                catch (UnsupportedEncodingException uee) {
                    continue;
                }

            case VERSION:
                // After the magic, a '?' marker, the byte 0x03 and the letters VER must follow;
                // readVersion then reads the length-prefixed version string.
                switch (buffer[readPosition]) {

                // '?'
                case 0x3f:
                    currentState = State.ENCODING;
                    if (buffer[++readPosition] == 0x03 &&
                            buffer[++readPosition] == 0x56 && // 'V'
                            buffer[++readPosition] == 0x45 && // 'E'
                            buffer[++readPosition] == 0x52) { // 'R'

                        readPosition++;
                        readVersion();
                        continue;
                    }
                }
                throw new XMLParserException("A BXML document needs to contain the version information in the beginning");

            case ENCODING:
                switch (buffer[readPosition]) {

                // '?'
                case 0x3f:
                    currentState = State.ENVELOPE;
                    // ENVELOPE is set as both current and return state, so start tags after the
                    // header are only counted as envelope nesting until the values tag switches to
                    // parameter processing.
                    returnState = State.ENVELOPE;
                    if (buffer[++readPosition] == 0x03 &&
                            buffer[++readPosition] == 0x45 && // 'E'
                            buffer[++readPosition] == 0x4e && // 'N'
                            buffer[++readPosition] == 0x43) { // 'C'

                        readPosition++;
                        // The encoding read here is what defineString and processAttribute use to
                        // decode every later string ID and attribute value, so the header must
                        // come before any of them.
                        readEncoding();
                        continue;
                    }
                }
                throw new XMLParserException("A BXML document needs to contain the encoding information in the beginning");

            case ENVELOPE:
                // In the envelope only tags, end tags, attributes, string IDs and namespace
                // entries are accepted; text or binary content raises an error, and start tags are
                // always read as namespaced (TAG).
                switch (buffer[readPosition]) {

                // start tag with namespace
                case 0x3C:
                    readPosition++;
                    currentState = State.TAG;
                    readToken();
                    break;

                // normal end tag
                case 0x3E:
                    readPosition++;
                    processEndTag();
                    break;

                // attribute name
                case 0x40:
                    readPosition++;
                    currentState = State.ATTRIBUTE;
                    readToken();
                    break;

                // attribute value
                case 0x41:
                    readPosition++;
                    currentState = State.ATTRIBUTE_TEXT;
                    readValue();
                    break;

                // string ID definition
                case 0x2B:
                    readPosition++;
                    currentState = State.STRINGID;
                    readValue();
                    break;

                // namespace enforcement
                case 0x2A:
                    // enforceNamespace and defineNamespace step over their own marker byte, unlike
                    // the other cases, which increment readPosition here.
                    enforceNamespace();
                    break;

                // namespace definition
                case 0x3A:
                    defineNamespace();
                    break;

                default:
                    throw new XMLParserException("Unexpected token in the envelope of the current BXML document: '" + (char)buffer[readPosition] + '\'');
                }
                break;

            // PARAMETER serves requested parameters and DISCARD_PARAMETER skipped ones with the
            // same token dispatch; the difference lies in processBeginTag, processEndTag and
            // storeValue, which look at the states to decide whether to keep data.
            case PARAMETER:
            case DISCARD_PARAMETER:
                switch (buffer[readPosition]) {

                // start tag with namespace
                case 0x3C:
                    readPosition++;
                    currentState = State.TAG;
                    // Resetting remainingValueLength to -1 clears any count left by an earlier
                    // split value; setFinished accepts any value <= 0 as nothing pending.
                    remainingValueLength = -1;
                    readToken();
                    break;

                // start tag without namespace
                case 0x5B:
                    readPosition++;
                    currentState = State.TAG_PURE;
                    remainingValueLength = -1;
                    readToken();
                    break;

                // end tag
                case 0x3E:
                    readPosition++;
                    processEndTag();
                    break;

                // attribute name
                case 0x40:
                    readPosition++;
                    currentState = State.ATTRIBUTE;
                    readToken();
                    break;

                // attribute value
                case 0x41:
                    readPosition++;
                    currentState = State.ATTRIBUTE_TEXT;
                    readValue();
                    break;

                // text
                // 'T'
                case 0x54:
                    readPosition++;
                    currentState = State.TEXT;
                    remainingValueLength = -1;
                    readValue();
                    break;

                // string ID
                case 0x2B:
                    readPosition++;
                    currentState = State.STRINGID;
                    remainingValueLength = -1;
                    readValue();
                    break;

                // binary content
                // 'B'
                case 0x42:
                    readPosition++;
                    currentState = State.BINARY;
                    remainingValueLength = -1;
                    readValue();
                    break;

                default:
                    throw new XMLParserException("Unexpected token " + (parameterName == null ? " while processing parameters" : ("in parameter " + parameterName)) + " of the current BXML document: '" + (char)buffer[readPosition] + "' at position " + readPosition);
                }
                break;

            // For scalar parameters or fields
            case TAG:
            // These states are re-entered after a refill when a name or namespace index was cut
            // off; the helpers retry with the carried bytes now at the start of the buffer.
            case TAG_PURE:
            case ATTRIBUTE:
                readToken();
                break;

            case TAG_NAMESPACE:
            case ATTRIBUTE_NAMESPACE:
                readNamespace();
                break;

            case STRINGID:
            case TEXT:
            case ATTRIBUTE_TEXT:
            case BINARY:
            case DISCARD_VALUE:
                readValue();
                break;

            // RESUMABLE states continue a value whose bytes were split across batches; resumeValue
            // expects to run at readPosition 0 of the fresh batch.
            case STRINGID_RESUMABLE:
            case TEXT_RESUMABLE:
            case ATTRIBUTE_TEXT_RESUMABLE:
            case BINARY_RESUMABLE:
            case DISCARD_VALUE_RESUMABLE:
                resumeValue();
                break;

            case TEXT_CHECK_CHUNK:
            case DISCARD_VALUE_CHECK_CHUNK:
                // CHECK_CHUNK states decide whether the value just read continues: another 'T'
                // marker starts a further chunk to append, anything else completes the value.
                if (buffer[readPosition] == 0x54) { // 'T'

                    readPosition++;
                    // Before appending, a first chunk still referenced in the read buffer is
                    // copied into valueBuffer so the next chunk can go directly behind it; e.g. a
                    // 10-byte first chunk gives valueBufferContent 10 and the next chunk is copied
                    // from offset 10.
                    if (valueBeginIndex >= 0) {
                        if (valueLength > valueBuffer.length) {
                            expandValueBufferCapacity(valueLength);
                        }
                        System.arraycopy(buffer, valueBeginIndex, valueBuffer, 0, valueLength);
                        valueBeginIndex = -1;
                        valueBufferContent = valueLength;
                    }
                    currentState = (currentState == State.TEXT_CHECK_CHUNK ? State.TEXT_CHUNK : State.DISCARD_VALUE_CHUNK);
                    break;
                }

                // No further chunk follows, so the value is complete
                if (valueBeginIndex >= 0) {
                    // The finished value is stored from wherever it lives; storeValue has no case
                    // for the discard states, so for them nothing reaches a record.
                    storeValue(buffer, valueBeginIndex, valueLength);
                    valueBeginIndex = -1;
                }
                else {
                    storeValue(valueBuffer, 0, valueBufferContent);
                }
                // Values of nested fields (above SCALAR_PARAMETER_LEVEL) go back to content
                // processing to wait for the field's end tag; a value directly inside a top-level
                // scalar parameter returns to the parameter-level state.
                if (hierarchyLevel > SCALAR_PARAMETER_LEVEL) {
                    switch (currentState) {
                    case TEXT_CHECK_CHUNK:
                        currentState = State.PROCESS_CONTENT;
                        break;

                    case DISCARD_VALUE_CHECK_CHUNK:
                        currentState = State.PROCESS_CONTENT_DISCARDING;
                        break;
                    }
                }
                else {
                    currentState = returnState;
                }
                break;

            case TEXT_CHUNK:
            case DISCARD_VALUE_CHUNK:
                readChunk();
                break;

            case PROCESS_CONTENT:
                // Inside a field the usual next token is its end tag, but nested start tags,
                // attributes and further values are accepted as well.
                switch (buffer[readPosition]) {

                // end tag
                case 0x3E:
                    readPosition++;
                    processEndTag();
                    break;

                // start tag with namespace
                case 0x3C:
                    readPosition++;
                    currentState = State.TAG;
                    remainingValueLength = -1;
                    readToken();
                    break;

                // start tag without namespace
                case 0x5B:
                    readPosition++;
                    currentState = State.TAG_PURE;
                    remainingValueLength = -1;
                    readToken();
                    break;

                // attribute name
                case 0x40:
                    readPosition++;
                    currentState = State.ATTRIBUTE;
                    readToken();
                    break;

                // attribute value
                case 0x41:
                    readPosition++;
                    currentState = State.ATTRIBUTE_TEXT;
                    readValue();
                    break;

                // text
                // 'T'
                case 0x54:
                    readPosition++;
                    currentState = State.TEXT;
                    remainingValueLength = -1;
                    readValue();
                    break;

                // string ID
                case 0x2B:
                    readPosition++;
                    currentState = State.STRINGID;
                    remainingValueLength = -1;
                    readValue();
                    break;

                // binary content
                // 'B'
                case 0x42:
                    readPosition++;
                    currentState = State.BINARY;
                    remainingValueLength = -1;
                    readValue();
                    break;

                default:
                    throw new XMLParserException("Unexpected token while processing " + fieldName + (parameterName == null ? " in parameters content" : ("in content of parameter " + parameterName)) + " of the current BXML document: '" + (char)buffer[readPosition] + "' at position " + readPosition);
                }
                break;

            case PROCESS_CONTENT_DISCARDING:
                // Inside a skipped field only end tags and text or binary values are accepted;
                // values are routed through DISCARD_VALUE so they are consumed but never stored.
                switch (buffer[readPosition]) {

                // end tag
                case 0x3E:
                    readPosition++;
                    processEndTag();
                    break;

                // binary content or text
                // 'B', 'T'
                case 0x42:
                case 0x54:
                    readPosition++;
                    currentState = State.DISCARD_VALUE;
                    remainingValueLength = -1;
                    readValue();
                    break;

                default:
                    throw new XMLParserException("Unexpected token while discarding " + fieldName + (parameterName == null ? " in parameters content" : (" in content of parameter " + parameterName)) + " of the current BXML document: '" + (char)buffer[readPosition] + "' at position " + readPosition);
                }
                break;
            }
        }

        // Secure a value still referenced in the read buffer before it gets refilled
        switch (currentState) {

        // The next batch will overwrite the read buffer, so a value that only waits to see whether
        // a chunk follows is copied into valueBuffer first; e.g. a 50-byte value at index 16300
        // becomes valueBuffer[0..49] with valueBufferContent 50.
        case TEXT_CHECK_CHUNK:
            if (valueBeginIndex >= 0) {
                if (valueLength > valueBuffer.length) {
                    expandValueBufferCapacity(valueLength);
                }
                System.arraycopy(buffer, valueBeginIndex, valueBuffer, 0, valueLength);
                valueBufferContent = valueLength;
                valueBeginIndex = -1;
            }
            break;

        case DISCARD_VALUE_CHECK_CHUNK:
            // A discarded value's bytes are never needed, so only the index into the read buffer
            // is cleared.
            valueBeginIndex = -1;
            break;

        }
    }

    /**
     * Reads an encoded integer that indexes idStringList and yields a tag or attribute name.
     * convertToInt returns the decoded number in slot 0 and the count of bytes it consumed in slot
     * 1, and a -1 in slot 0 is handled as an integer cut off by the end of the data.
     */
    private void readToken() {

        int[] infoName = byteToCharConverter.convertToInt(buffer, readPosition, maxFilledPosition - 1);
        if (infoName[0] == -1) {
            // The unread bytes are moved to the front of the buffer and their count kept in
            // remainingBuffer, so the next batch is placed right behind them; the state stays as
            // it is, so the token is read again after the refill.
            remainingBuffer = byteToCharConverter.getRemainingByteCount();
            System.arraycopy(buffer, readPosition, buffer, 0, remainingBuffer);
            readPosition = maxFilledPosition;
        }
        else {
            readPosition += infoName[1];

            switch (currentState) {
            case TAG:
                // A namespaced start tag is processed first, and the state it produced is saved in
                // backupState because readNamespace must run before that state takes effect.
                fieldName = idStringList.get(infoName[0]);
                processBeginTag();
                backupState = currentState;
                currentState = State.TAG_NAMESPACE;
                readNamespace();
                break;

            case TAG_PURE:
                fieldName = idStringList.get(infoName[0]);
                processBeginTag();
                // A tag without namespace has nothing more to read; for a requested parameter
                // processBeginTag leaves currentState at TAG_PURE, so the saved return state is
                // restored here.
                if (hierarchyLevel <= SCALAR_PARAMETER_LEVEL) {
                    currentState = returnState;
                }
                break;

            case ATTRIBUTE:
                // The attribute name is kept for processAttribute; its namespace index follows and
                // is skipped.
                attributeName = idStringList.get(infoName[0]);
                currentState = State.ATTRIBUTE_NAMESPACE;
                readNamespace();
                break;

            default:
                assert false : "Invalid state " + currentState + " while reading value";
            }
        }
    }

    /**
     * Consumes a namespace index and ignores its value; nested content then resumes the state
     * saved by readToken, parameter-level content resumes returnState.
     */
    private void readNamespace() {
        int[] infoNamespace = byteToCharConverter.convertToInt(buffer, readPosition, maxFilledPosition - 1);
        if (infoNamespace[0] == -1) {
            remainingBuffer = byteToCharConverter.getRemainingByteCount();
            System.arraycopy(buffer, readPosition, buffer, 0, remainingBuffer);
            readPosition = maxFilledPosition;
        }
        else {
            readPosition += infoNamespace[1];

            if (hierarchyLevel > SCALAR_PARAMETER_LEVEL) {
                currentState = backupState;
            }
            else {
                currentState = returnState;
            }
        }
    }

    /**
     * Skips a namespace definition: past the marker byte come two encoded integers whose values
     * are not kept.
     */
    private void defineNamespace() {
        readPosition++;
        int[] info = byteToCharConverter.convertToInt(buffer, readPosition, maxFilledPosition - 1);
        readPosition += info[1];
        info = byteToCharConverter.convertToInt(buffer, readPosition, maxFilledPosition - 1);
        readPosition += info[1];
    }

    /**
     * Skips a namespace enforcement entry: the marker byte and one encoded integer.
     */
    private void enforceNamespace() {
        readPosition++;
        int[] info = byteToCharConverter.convertToInt(buffer, readPosition, maxFilledPosition - 1);
        readPosition += info[1];
    }

    /**
     * Reads a length-prefixed value. If the whole value is in the buffer it is handled in place;
     * otherwise its available bytes go to valueBuffer and a RESUMABLE state waits for the rest.
     */
    private void readValue() {
        int[] info = byteToCharConverter.convertToInt(buffer, readPosition, maxFilledPosition - 1);
        if (info[0] == -1) {
            remainingBuffer = byteToCharConverter.getRemainingByteCount();
            System.arraycopy(buffer, readPosition, buffer, 0, remainingBuffer);
            readPosition = maxFilledPosition;
        }
        else {
            readPosition += info[1];
            // The value fits when its end is within the filled data; e.g. a length of 20 at
            // readPosition 100 with maxFilledPosition 200 ends at 120, which fits.
            if (readPosition + info[0] <= maxFilledPosition) {
                switch (currentState) {
                case TEXT:
                    // Text is not stored yet because further chunks may follow; only its position
                    // and length are noted for TEXT_CHECK_CHUNK.
                    currentState = State.TEXT_CHECK_CHUNK;
                    valueBeginIndex = readPosition;
                    valueLength = info[0];
                    break;

                case DISCARD_VALUE:
                    currentState = State.DISCARD_VALUE_CHECK_CHUNK;
                    valueBeginIndex = readPosition;
                    valueLength = info[0];
                    break;

                case STRINGID:
                    // Each string ID definition appends one entry to idStringList and so fills the
                    // next index that tag and attribute tokens can refer to.
                    defineString(buffer, readPosition, info[0]);

                    // Hold the return state on the parameters level. Only return to the content processing,
                    // when a regular content tag is found.
                    currentState = returnState;
                    break;

                case ATTRIBUTE_TEXT:
                    processAttribute(buffer, readPosition, info[0]);

                    // Hold the return state on the parameters level. Only return to the content processing,
                    // when a regular content tag is found.
                    currentState = returnState;
                    break;

                case BINARY:
                    // Binary content is not chunked and is stored right away as raw bytes.
                    storeValue(buffer, readPosition, info[0]);

                    // Hold the return state on the parameters level. Only return to the content processing,
                    // when a regular content tag is found.
                    if (hierarchyLevel > SCALAR_PARAMETER_LEVEL) {
                        currentState = State.PROCESS_CONTENT;
                    }
                    else {
                        currentState = returnState;
                    }
                    break;

                default:
                    assert false : "Invalid state " + currentState + " while reading value";
                }
                // Steps over the value bytes after they were handled in place.
                readPosition += info[0];
            }
            else {

                // The rest of the content is still to be retrieved
                switch (currentState) {

                case TEXT:
                    currentState = State.TEXT_RESUMABLE;
                    break;

                case DISCARD_VALUE:
                    currentState = State.DISCARD_VALUE_RESUMABLE;
                    // A discarded value's partial bytes are only counted, not copied, but the
                    // buffer is still sized because resumeValue copies the remainder into it.
                    if (valueBuffer.length < info[0]) {
                        expandValueBufferCapacity(info[0]);
                    }
                    valueBufferContent = maxFilledPosition - readPosition;
                    remainingValueLength = info[0] - valueBufferContent;
                    readPosition = maxFilledPosition;
                    return;

                case STRINGID:
                    currentState = State.STRINGID_RESUMABLE;
                    break;

                case ATTRIBUTE_TEXT:
                    currentState = State.ATTRIBUTE_TEXT_RESUMABLE;
                    break;

                case BINARY:
                    currentState = State.BINARY_RESUMABLE;
                    break;

                default:
                    assert false : "Invalid state " + currentState + " while reading incomplete value";
                }

                // valueBuffer must hold the full length before resumeValue appends the rest.
                if (valueBuffer.length < info[0]) {

                    // Automatically adjust the capacity.
                    expandValueBufferCapacity(info[0]);
                }
                // e.g. a 100-byte value with 40 bytes left in the read buffer gives
                // valueBufferContent 40 and remainingValueLength 60.
                valueBufferContent = maxFilledPosition - readPosition;
                remainingValueLength = info[0] - valueBufferContent;
                if (valueBufferContent > 0) {
                    System.arraycopy(buffer, readPosition, valueBuffer, 0, valueBufferContent);
                }
                readPosition = maxFilledPosition;
            }
        }
    }

    /**
     * Reads the next length-prefixed chunk of a text value after TEXT_CHECK_CHUNK consumed its 'T'
     * marker, appending it behind the bytes gathered so far.
     */
    private void readChunk() {

        int[] info = byteToCharConverter.convertToInt(buffer, readPosition, maxFilledPosition - 1);
        if (info[0] == -1) {
            remainingBuffer = byteToCharConverter.getRemainingByteCount();
            System.arraycopy(buffer, readPosition, buffer, 0, remainingBuffer);
            readPosition = maxFilledPosition;
        }
        else {
            readPosition += info[1];
            if (readPosition + info[0] <= maxFilledPosition) {
                switch (currentState) {

                case TEXT_CHUNK:
                    currentState = State.TEXT_CHECK_CHUNK;
                    // e.g. 10 bytes gathered and a 6-byte chunk give 16; valueBuffer grows first
                    // if it holds fewer.
                    int newValueBufferContent = valueBufferContent + info[0];

                    if (valueBuffer.length < newValueBufferContent) {

                        // Automatically adjust the capacity
                        expandValueBufferCapacity(newValueBufferContent);
                    }
                    if (info[0] > 0) {
                        System.arraycopy(buffer, readPosition, valueBuffer, valueBufferContent, info[0]);
                    }
                    valueBufferContent = newValueBufferContent;
                    break;

                case DISCARD_VALUE_CHUNK:
                    // A discarded chunk only advances the count; its bytes are stepped over, not
                    // copied.
                    currentState = State.DISCARD_VALUE_CHECK_CHUNK;
                    if (valueBuffer.length < valueBufferContent + info[0]) {
                        expandValueBufferCapacity(valueBufferContent + info[0]);
                    }
                    valueBufferContent += info[0];
                    break;

                default:
                    assert false : "Invalid state " + currentState + " while reading value";
                }
                readPosition += info[0];
            }
            else {

                // The rest of the content is still to be retrieved
                switch (currentState) {

                case TEXT_CHUNK:
                    currentState = State.TEXT_RESUMABLE;
                    int newValueBufferContent = valueBufferContent + info[0];

                    if (valueBuffer.length < newValueBufferContent) {

                        // Automatically adjust the capacity
                        expandValueBufferCapacity(newValueBufferContent);
                    }
                    // Only the bytes present are copied; remainingValueLength is what resumeValue
                    // still has to add, e.g. a 30-byte chunk with 12 bytes left gives 18.
                    int copyLength = maxFilledPosition - readPosition;
                    remainingValueLength = info[0] - copyLength;

                    if (info[0] > 0) {
                        System.arraycopy(buffer, readPosition, valueBuffer, valueBufferContent, copyLength);
                    }
                    valueBufferContent += copyLength;
                    break;

                case DISCARD_VALUE_CHUNK:
                    currentState = State.DISCARD_VALUE_RESUMABLE;
                    if (valueBuffer.length < valueBufferContent + info[0]) {
                        expandValueBufferCapacity(valueBufferContent + info[0]);
                    }
                    // Same bookkeeping for a discarded chunk without copying: the count grows by
                    // the available bytes and the rest is left for resumeValue.
                    valueBufferContent += maxFilledPosition - readPosition;
                    remainingValueLength = info[0] + readPosition - maxFilledPosition;
                    readPosition = maxFilledPosition;
                    return;

                default:
                    assert false : "Invalid state " + currentState + " while reading incomplete value";
                }
                readPosition = maxFilledPosition;
            }
        }
    }

    /**
     * @see #readValue()
     */
    private void resumeValue() {

        // Continues a value split across batches; it runs first on a refilled buffer, so
        // readPosition is 0, and valueBuffer was already sized for the whole value by readValue or
        // readChunk.
        assert readPosition == 0 : "Incorrect position in the buffer while resuming a value";
        assert valueBuffer.length >= valueBufferContent + remainingValueLength : "Value buffer too small for the value to store next";
        // If the rest is longer than the whole new batch, all of it is taken and the state stays
        // resumable; e.g. 20000 bytes pending with 16384 filled leaves 3616 pending.
        if (remainingValueLength > maxFilledPosition) {
            System.arraycopy(buffer, readPosition, valueBuffer, valueBufferContent, maxFilledPosition);
            valueBufferContent += maxFilledPosition;
            remainingValueLength -= maxFilledPosition;
            readPosition = maxFilledPosition;
        }
        else {
            // Otherwise the value ends in this batch and is dispatched as readValue does for a
            // complete value, now reading from valueBuffer.
            System.arraycopy(buffer, readPosition, valueBuffer, valueBufferContent, remainingValueLength);
            valueBufferContent += remainingValueLength;
            readPosition += remainingValueLength;
            remainingValueLength = 0;

            switch (currentState) {

            case TEXT_RESUMABLE:
                // Text goes back to chunk checking rather than being stored, as in readValue.
                currentState = State.TEXT_CHECK_CHUNK;
                break;

            case DISCARD_VALUE_RESUMABLE:
                currentState = State.DISCARD_VALUE_CHECK_CHUNK;
                break;

            case STRINGID_RESUMABLE:
                defineString(valueBuffer, 0, valueBufferContent);
                currentState = returnState;
                break;

            case ATTRIBUTE_TEXT_RESUMABLE:
                processAttribute(valueBuffer, 0, valueBufferContent);
                currentState = returnState;
                break;

            case BINARY_RESUMABLE:
                storeValue(valueBuffer, 0, valueBufferContent);
                if (hierarchyLevel > SCALAR_PARAMETER_LEVEL) {
                    currentState = State.PROCESS_CONTENT;
                }
                else {
                    currentState = returnState;
                }
                break;

            default:
                assert false : "Invalid state " + currentState + " while reading a resumed value";
            }
        }
    }

    /**
     * Decodes a string ID with the document encoding and appends it to idStringList; names
     * containing "_-" are unescaped first.
     */
    private void defineString(byte[] stringIDBuffer, int offset, int length) {

        try {
            String stringID = new String(stringIDBuffer, offset, length, encoding);
            if (stringID.indexOf("_-") >= 0) {
                idStringList.add(unescape(stringID));
            }
            else {
                idStringList.add(stringID);
            }
        }
        catch (UnsupportedEncodingException uee) {
            // Ignore?
        }
    }

    /**
     * Only the lines attribute is evaluated: its value is a row count used to pre-size the current
     * table's buffer, and other attribute values are read past without effect.
     */
    private void processAttribute(byte[] attributeBuffer, int offset, int length) {

        try {
            if ("lines".equals(attributeName)) {
                String attributeValue = new String(attributeBuffer, offset, length, encoding);

                try {
                    int numRows = Integer.parseInt(attributeValue);
                    // Zero or negative counts leave the table unchanged.
                    if (numRows > 0) {
                        ((DefaultTable)currentRecord).ensureBufferCapacity(numRows);
                        if (trace) {
                            Trc.ab_rfctrc("Receiving " + numRows + " for table " + fieldName + '\n');
                        }
                    }
                }
                catch (ClassCastException cce) {
                    // A lines attribute on a record that is not a DefaultTable ends in this cast
                    // failure.
                    throw new XMLParserException("Internal error in parameter " + parameterName + ". Not fitting to real structure.", cce);
                }
            }
        }
        catch (UnsupportedEncodingException uee) {
            // Ignore?
        }
        finally {
            // Clearing the name in finally keeps a used lines name from applying to the next
            // attribute value, also when an exception leaves the method.
            attributeName = null;
        }
    }

    /**
     * Grows valueBuffer by a factor of 3/2 until it reaches the requested capacity, keeping the
     * first valueBufferContent bytes; e.g. from 128 for 300 bytes the sizes run 192, 288, then
     * 432.
     */
    private final void expandValueBufferCapacity(int capacity) {
        int newSize = valueBuffer.length * 3 / 2;
        while (newSize < capacity) {
            newSize = newSize * 3 / 2;
        }
        byte[] valueBufferNew = new byte[newSize];
        if (valueBufferContent > 0) {
            System.arraycopy(valueBuffer, 0, valueBufferNew, 0, valueBufferContent);
        }
        valueBuffer = valueBufferNew;
    }

    /**
     * Reads a length-prefixed UTF-8 string directly from the read buffer and steps past it.
     */
    private void readVersion() {
        int[] info = byteToCharConverter.convertToInt(buffer, readPosition, maxFilledPosition - 1);
        readPosition += info[1];
        try {
            version = new String(buffer, readPosition, info[0], "utf-8");
            readPosition += info[0];
        }
        catch (UnsupportedEncodingException uee) {
            // no-op;
        }
    }

    private void readEncoding() {
        int[] info = byteToCharConverter.convertToInt(buffer, readPosition, maxFilledPosition - 1);
        readPosition += info[1];
        try {
            // The encoding name itself is decoded as UTF-8, while the encoding it names applies to
            // later string IDs and attribute values.
            encoding = new String(buffer, readPosition, info[0], "utf-8");
            readPosition += info[0];
        }
        catch (UnsupportedEncodingException uee) {
            // no-op;
        }
    }

    /**
     * Builds the plain name in the shared tagBuffer and returns it as a new String; e.g. "A_-B"
     * becomes "A/B", while "a_b" stays "a_b".
     */
    private String unescape(String escapedTag) throws XMLParserException {

        // "_-" stands for a slash, "_--" followed by two hex digits for an arbitrary character.
        int i = 0;
        int end = escapedTag.length();

        tagBuffer.reset();
        while (i < end) {
            if (escapedTag.charAt(i) == '_') {

                i++;
                if (i < end && escapedTag.charAt(i) == '-') {

                    // This is the slash or arbitrary char sequence
                    i++;
                    if (i < end && escapedTag.charAt(i) == '-') {
                        try {
                            // The two hex digits after "_--" give the character code; i then moves
                            // past the second '-' and both digits, and a sequence cut short by the
                            // end of the string fails in charAt and is reported as an illegal
                            // escape.
                            tagBuffer.append((char)Codecs.Hex.decode(escapedTag.charAt(i + 1), escapedTag.charAt(i + 2)));
                            i += 3;
                        }
                        catch (Exception e) {
                            throw new XMLParserException("Illegal escape sequence _--" + escapedTag.substring(i + 1, Math.min(end, i + 3)) + " encountered", e);
                        }
                    }
                    else {
                        // Without a third dash, "_-" stands for '/', and i already points past
                        // both characters.
                        tagBuffer.append('/');
                    }
                }
                else {
                    // A lone underscore is kept, and the following character, not yet consumed, is
                    // handled in the next pass.
                    tagBuffer.append('_');
                }
            }
            else {
                tagBuffer.append(escapedTag.charAt(i));
                i++;
            }
        }

        return tagBuffer.toString();
    }

    /**
     * Writes a completed value into currentRecord at fieldIndex; nothing is written while
     * returnState marks envelope or discarded content.
     */
    private void storeValue(byte[] dataBuffer, int offset, int length) throws XMLParserException {

        switch (returnState) {
        case ENVELOPE:
        case DISCARD_PARAMETER:
        case DISCARD_VALUE:
        case DISCARD_VALUE_RESUMABLE:
            // Drop everything.
            return;
        }

        // currentState tells text from binary; discard states have no case here and pass without
        // effect.
        switch (currentState) {

        case TEXT_CHECK_CHUNK:
        case TEXT_CHUNK:
        case TEXT:
        case TEXT_RESUMABLE:
            // A value must belong to a named field and an open record, otherwise the token
            // sequence is rejected.
            if (fieldName == null) {
                throw new XMLParserException("Invalid token sequence: Before storing the next value, a container has to be identified.");
            }
            if (currentRecord == null) {
                throw new XMLParserException("Illegal state: no record found in which to store the parsed value for " + fieldName);
            }
            // convert takes inclusive end indexes; e.g. offset 5 with length 10 gives end 14.
            int end = offset + length - 1;

            fieldDataContent = byteToCharConverter.convert(dataBuffer, offset, end, fieldDataBuffer, 0, fieldDataBuffer.length - 1);
            int remaining = byteToCharConverter.getRemainingByteCount();

            // If the char buffer filled before all bytes were decoded, a new one sized to the
            // chars so far plus the remaining bytes is made; since UTF-8 yields at most one char
            // per byte this holds the rest, which is decoded from the first unconverted byte.
            if (remaining > 0) {

                // Make a new field data buffer
                char[] newValueBuffer = new char[remaining + fieldDataContent];
                System.arraycopy(fieldDataBuffer, 0, newValueBuffer, 0, fieldDataContent);
                fieldDataBuffer = newValueBuffer;
                fieldDataContent += byteToCharConverter.convert(dataBuffer, end - remaining + 1, end, fieldDataBuffer, fieldDataContent, fieldDataBuffer.length - 1);
            }
            try {
                // Text is handed over as characters for generic conversion into the field's type;
                // conversion failures are rethrown as parser exceptions.
                currentRecord.encodeGENERIC(fieldDataBuffer, 0, fieldDataContent, fieldIndex);
            }
            catch (ConversionException ex) {
                throw new XMLParserException(ex.toString(), ex);
            }
            break;

        case BINARY:
        case BINARY_RESUMABLE:

            if (fieldName == null) {
                throw new XMLParserException("Invalid token sequence: Before storing the next value, a container has to be identified.");
            }
            if (currentRecord == null) {
                throw new XMLParserException("Illegal state: no record found in which to store the parsed value for " + fieldName);
            }

            try {
                // Binary data is handed over as raw bytes from whichever buffer holds it.
                currentRecord.encodeBINARY(dataBuffer, offset, length, fieldIndex);
            }
            catch (ConversionException ex) {
                throw new XMLParserException(ex.toString(), ex);
            }
            break;
        }
    }

    /**
     * Closes the current tag: decrements hierarchyLevel, restores states and pops records
     * according to what the tag closed; fieldName is cleared so a value without an enclosing tag
     * fails in storeValue.
     */
    private void processEndTag() {
        fieldName = null;

        switch (currentState) {

        // Envelope tags only unwind nesting; reaching 0 is what setFinished expects at the end.
        case ENVELOPE:
            hierarchyLevel--;
            break;

        // Inside a skipped parameter the nesting unwinds until the parameter's own end tag brings
        // the level back to PARAMETER_LEVEL.
        case DISCARD_PARAMETER:
            hierarchyLevel--;
            if (hierarchyLevel == PARAMETER_LEVEL) {
                 parameterName = null;
                 currentState = State.PARAMETER;
                 returnState = State.PARAMETER;
            }
            break;

        case DISCARD_VALUE:
            hierarchyLevel--;
            currentState = State.PARAMETER;
            returnState = State.PARAMETER;
            break;

        case PROCESS_CONTENT:
            // End of a scalar field: back to the state around it; no record was pushed for the
            // field, so none is popped.
            hierarchyLevel--;
            currentState = returnState;
            break;

        case PROCESS_CONTENT_DISCARDING:
            // End of a skipped field: both states return to PARAMETER, which also clears the
            // DISCARD_VALUE return state set in processBeginTag.
            hierarchyLevel--;
            currentState = State.PARAMETER;
            returnState = State.PARAMETER;
            break;

        default:
            // end of a parameter or of the parameter list
            if (hierarchyLevel <= PARAMETER_LEVEL) {
                // The values tag closing at PARAMETER_LEVEL returns to envelope processing; e.g.
                // level 2 becomes 1 and the envelope's own end tag then brings it to 0.
                if (hierarchyLevel == PARAMETER_LEVEL) {
                    hierarchyLevel--;
                    currentState = State.ENVELOPE;
                    returnState = State.ENVELOPE;
                }
            }
            else {
                // end of a nested field, structure, table or row
                hierarchyLevel--;
                // For a table record, its counter in tableNestLevels tells whether an open row (1
                // or more) or the table itself (0) is being closed.
                if (currentRecord.recType == 4) {
                    switch(tableNestLevels[currentTableNestLevelIndex]) {

                    // A row closes: the counter drops to 0 and the next start tag is again taken
                    // as a row; if an inner table reached through an unnamed table field was
                    // marked closed, that table is popped first and its row field set to 0.
                    case 1:
                        if (closedNestedRowTag) {
                            recordStack.pop();
                            currentRecord.row = 0;
                            currentRecord = recordStack.last();
                        }
                        closedNestedRowTag = false;
                        tableNestLevels[currentTableNestLevelIndex]--;
                        expectRowTag = true;
                        break;

                    // The table itself closes and is popped with its row field set to 0; the nest
                    // index only moves back for nested tables, since top-level table parameters
                    // use index 0 without having incremented it.
                    case 0:
                        if (hierarchyLevel != PARAMETER_LEVEL) {
                            currentTableNestLevelIndex--;
                        }
                        expectRowTag = false;
                        closedNestedRowTag = false;
                        recordStack.pop();
                        currentRecord.row = 0;
                        currentRecord = recordStack.last();
                        break;

                    // A row of an inner table reached through an unnamed table field closes: the
                    // first such end tag sets closedNestedRowTag so the outer row's end tag pops
                    // the inner table, and if the flag was already set the inner table is popped
                    // here.
                    default:
                        tableNestLevels[currentTableNestLevelIndex]--;
                        expectRowTag = true;
                        if (closedNestedRowTag) {
                            recordStack.pop();
                            currentRecord.row = 0;
                            currentRecord = recordStack.last();
                        }
                        else {
                            closedNestedRowTag = true;
                        }
                        break;
                    }
                }
                else {
                    // Structures and scalar parameters pop their record; back at PARAMETER_LEVEL
                    // the parameter is complete and its name is cleared.
                    recordStack.pop();
                    currentRecord = recordStack.last();

                    if (hierarchyLevel == PARAMETER_LEVEL) {
                        parameterName = null;
                    }
                }
            }
            break;
        }
    }

    /**
     * Handles a start tag whose name is in fieldName, raising the nesting level and choosing the
     * record and state for the tag's content.
     */
    private void processBeginTag() {
        switch (returnState) {

        // Outside of the parameters or inside a discarded parameter only the nesting is tracked; the
        // envelope's values tag starts the parameters.
        case ENVELOPE:
        case DISCARD_PARAMETER:
            hierarchyLevel++;
            // The values tag switches from envelope to parameter processing; the name comparison
            // is case-sensitive.
            if (returnState == State.ENVELOPE && fieldName.equals("values")) {
                // Jump directly to parameters, rather than that "values" is ignored.
                returnState = State.PARAMETER;
            }
            currentState = returnState;
            break;

        default:
            // A tag at PARAMETER_LEVEL names a top-level parameter, resolved through the
            // parameterRecords map.
            if (hierarchyLevel == PARAMETER_LEVEL) {
                BasXMLAware parameter = parameterRecords.get(fieldName);
                if (parameter == null) {

                    // Discard any unrequested parameter
                    if (trace) {
                        Trc.ab_rfctrc("***Discarding unrequested binary ASXML Parameter: " + fieldName + '\n');
                    }
                    // Both states become DISCARD_PARAMETER, so all nested tags and values are
                    // consumed without storing; processEndTag leaves this mode when the level
                    // returns to PARAMETER_LEVEL.
                    currentState = State.DISCARD_PARAMETER;
                    returnState = State.DISCARD_PARAMETER;
                }
                else {

                    AbstractRecord rootRecord = parameter.getParameterRecord();
                    if (rootRecord.recType == 1) {

                        // This is the case of a simple scalar type parameter
                        if (trace) {
                            Trc.ab_rfctrc("Receiving binary ASXML Parameter: " + fieldName + '\n');
                        }
                        // For a scalar parameter the tag name is also looked up as a field of the
                        // parameter record, and its value goes to that index.
                        this.fieldIndex = rootRecord.metaData.indexOf(fieldName);
                        recordStack.push(rootRecord);

                    }
                    else if (rootRecord.recType == 4) {
                        // A table is cleared before its rows arrive, and the first entry of tables
                        // with the same name gets setActive.
                        rootRecord.clear();
                        expectRowTag = true;

                        if (tables != null) {
                            for (int i = 0; i < tables.length; i++) {
                                if (tables[i].getName().equals(fieldName)) {
                                    tables[i].setActive();
                                    break;
                                }
                            }
                        }
                        if (trace) {
                            Trc.ab_rfctrc("Receiving table as binary ASXML Parameter: " + fieldName + '\n');
                        }
                        recordStack.push(rootRecord);
                    }
                    else {

                        // This is the case of a structured type parameter
                        if (trace) {
                            Trc.ab_rfctrc("Receiving structured binary ASXML Parameter: " + fieldName + '\n');
                        }
                        recordStack.push(rootRecord);
                    }
                    currentRecord = rootRecord;
                }
                parameterName = fieldName;
                // The content of every parameter, requested or discarded, starts at
                // SCALAR_PARAMETER_LEVEL, and nested tags are counted from there.
                hierarchyLevel = SCALAR_PARAMETER_LEVEL;
            }

            // Receiving a top level field or structured field. Keep track of the nested hierarchy.
            else {
                // Below a parameter each start tag deepens the nesting by one.
                hierarchyLevel++;

                // the table row start
                if (currentRecord.recType == 4 && expectRowTag) {

                    DefaultTable table = (DefaultTable)currentRecord;
                    expectRowTag = false;
                    closedNestedRowTag = false;

                    // No row is open at this table level, so a row is appended and counted.
                    if (tableNestLevels[currentTableNestLevelIndex] == 0) {
                        table.appendRow();
                        tableNestLevels[currentTableNestLevelIndex]++;

                        // A row type with one unnamed field has no field tag: a table field is
                        // entered at once as a nested table, a structure stays with the row's own
                        // record, and a scalar is read as field 0 with the row counted closed
                        // again, so the next start tag is again a row.
                        if (table.metaData.numFields == 1 && table.metaData.name[0].length() == 0) {
                            switch (table.metaData.type[0]) {
                            // table
                            case JCoMetaData.TYPE_TABLE:
                                {
                                    DefaultTable nestedTable = table.getTable(0);
                                    recordStack.push(nestedTable);
                                    currentRecord = nestedTable;
                                    currentState = returnState;
                                    expectRowTag = true;
                                }
                                break;

                            // structure
                            case JCoMetaData.TYPE_STRUCTURE:
                                currentState = returnState;
                                break;

                            default:
                                // the row consists of a single unnamed scalar field
                                currentState = State.PROCESS_CONTENT;
                                fieldIndex = 0;
                                tableNestLevels[currentTableNestLevelIndex]--;
                                expectRowTag = true;
                                closedNestedRowTag = true;
                                break;
                            }
                        }
                        else {
                            currentState = returnState;
                        }
                    }
                    else {
                        // A row is already open at this level, so the current table was entered
                        // through an unnamed table field; its row is appended and the counter
                        // rises to 2 or more, which the default case of processEndTag unwinds.
                        DefaultTable nestedTable = null;
                        try {
                            nestedTable = (DefaultTable)currentRecord;
                        }
                        catch (ClassCastException cce) {
                            throw new XMLParserException("Internal error in parameter " + parameterName + ". Not fitting to real structure.", cce);
                        }
                        nestedTable.appendRow();
                        tableNestLevels[currentTableNestLevelIndex]++;

                        // Same unnamed-field handling as for the first row level.
                        if (nestedTable.metaData.numFields == 1 && nestedTable.metaData.name[0].length() == 0) {
                            switch (nestedTable.metaData.type[0]) {
                            // table
                            case JCoMetaData.TYPE_TABLE:
                                {
                                    DefaultTable nestedTable2 = nestedTable.getTable(0);
                                    recordStack.push(nestedTable2);
                                    currentRecord = nestedTable2;
                                    currentState = returnState;
                                    expectRowTag = true;
                                }
                                break;

                            // structure
                            case JCoMetaData.TYPE_STRUCTURE:
                                currentState = returnState;
                                break;

                            default:
                                // the row consists of a single unnamed scalar field
                                currentState = State.PROCESS_CONTENT;
                                fieldIndex = 0;
                                tableNestLevels[currentTableNestLevelIndex]--;
                                expectRowTag = true;
                                closedNestedRowTag = true;
                                break;
                            }
                        }
                        else {
                            currentState = returnState;
                        }
                    }
                }
                else {
                    try {
                        // Ordinary field of a structure or table row: its index in the record's
                        // metadata, where an unknown name yields -1 either as returned or through
                        // the caught exception.
                        fieldIndex = currentRecord.metaData.indexOf(fieldName);
                    }
                    catch (JCoRuntimeException jre) {
                        fieldIndex = -1;
                    }
                    if (fieldIndex < 0) {

                        // discard this quietly.
                        currentState = State.PROCESS_CONTENT_DISCARDING;
                        // Unknown fields are skipped quietly: returnState DISCARD_VALUE makes
                        // storeValue drop their values until the field's end tag resets the states
                        // to PARAMETER.
                        returnState = State.DISCARD_VALUE;
                    }
                    else {

                        switch (currentRecord.metaData.type[fieldIndex]) {
                        // structure
                        case JCoMetaData.TYPE_STRUCTURE:
                            // A structure field becomes the current record and is pushed, so its
                            // own fields are resolved against its metadata.
                            currentState = returnState;
                            try {
                                currentRecord = (AbstractRecord)currentRecord.getValue(fieldIndex);
                            }
                            catch (ConversionException ce) {
                                throw new XMLParserException(ce.toString(), ce);
                            }
                            recordStack.push(currentRecord);
                            break;

                        // table
                        case JCoMetaData.TYPE_TABLE:
                            // A table field opens a new table nest level; the counter array grows
                            // by 16 when the index reaches its length, e.g. index 16 on an array
                            // of 16 grows it to 32.
                            currentTableNestLevelIndex++;
                            if (currentTableNestLevelIndex == tableNestLevels.length) {
                                int[] newtableNestLevels = new int[tableNestLevels.length + 16];
                                System.arraycopy(tableNestLevels, 0, newtableNestLevels, 0, tableNestLevels.length);
                                tableNestLevels = newtableNestLevels;
                            }
                            expectRowTag = true;
                            currentState = returnState;
                            try {
                                currentRecord = (AbstractRecord)currentRecord.getValue(fieldIndex);
                            }
                            catch (ConversionException ce) {
                                throw new XMLParserException(ce.toString(), ce);
                            }
                            recordStack.push(currentRecord);
                            break;

                        default:
                            // A scalar field's value follows in PROCESS_CONTENT and is written at
                            // fieldIndex.
                            currentState = State.PROCESS_CONTENT;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends the BXML payload read to the internal buffer of this parser.
     *
     * @param xmlBytes
     */
    public void setBytes(byte[] xmlBytes) {
        // numBytes counts only the new bytes, while the buffer must also hold the carried bytes;
        // e.g. 3 carried bytes and a 16384-byte batch need 16387, so a larger array is made and
        // the 3 bytes copied into it first.
        numBytes += xmlBytes.length;
        int sumLength = xmlBytes.length + remainingBuffer;
        if (sumLength > buffer.length) {
            byte[] bufferNew = new byte[sumLength];
            System.arraycopy(buffer, 0, bufferNew, 0, remainingBuffer);
            buffer = bufferNew;
        }
        // This overwrites earlier contents of buffer, which parse has already consumed, moved into
        // valueBuffer or moved into the first remainingBuffer bytes.
        System.arraycopy(xmlBytes, 0, buffer, remainingBuffer, xmlBytes.length);
        maxFilledPosition = sumLength;
        remainingBuffer = 0;
        readPosition = 0; // reset every time, as no automatic shift will happen here.
    }

    /**
     * Inflates the compressed BXML payload into the internal buffer and parses
     * it repeatedly as long as decompressed data is available.
     *
     * @throws DataFormatException
     * @throws XMLParserException
     */
    public void setCompressedBytes(byte[] compressedXmlBytes) throws DataFormatException, XMLParserException {
        // numBytes counts compressed bytes here, not the inflated size.
        numBytes += compressedXmlBytes.length;
        inflater.setInput(compressedXmlBytes);
        int decompressedBytes = 0;
        // Inflates at most the free space behind the carried bytes and parses each batch before
        // the next inflate overwrites it; the loop ends when inflate returns 0, for example when
        // it needs more input or the stream is finished.
        while ((decompressedBytes = inflater.inflate(buffer, remainingBuffer, buffer.length - remainingBuffer)) > 0) {
            maxFilledPosition = remainingBuffer + decompressedBytes;
            remainingBuffer = 0;
            readPosition = 0; // reset every time, as no automatic shift will happen here.
            parse();
        }
    }

    /**
     * Checks if the current state of processing of incoming or internally
     * stored data makes sense.
     *
     * @throws XMLParserException
     */
    public void setFinished() throws XMLParserException {
        // For compressed input the deflate stream must have reached its end; end() releases the
        // inflater before any error is thrown.
        if (inflater != null) {
            boolean finished = inflater.finished();
            inflater.end();
            if (!finished) {
                throw new XMLParserException("Compressed BXML document incomplete. Check jrfc protocol traces. [" + remainingValueLength + ", " + remainingBuffer + ", " + hierarchyLevel + ']');
            }
        }
        // The document is complete only if no value is pending, no partial token is carried and
        // all tags are closed.
        if (!(remainingValueLength <= 0 && remainingBuffer <= 0 &&  hierarchyLevel <= 0)) {
            throw new XMLParserException("BXML document incomplete. Check jrfc protocol traces. [" + remainingValueLength + ", " + remainingBuffer + ", " + hierarchyLevel + ']');
        }
        // Every record pushed by a start tag must have been popped by its end tag.
        if (recordStack.size() > 0) {
            throw new XMLParserException("BXML parser in invalid final state. Still " + recordStack.size() + " records on the stack.");
        }
    }

    /**
     * Counts the bytes handed to setBytes or setCompressedBytes, before any inflation.
     */
    public int getNumBytes() {
        return numBytes;
    }

    /*
     * State objects representing the parser states to implement the automaton.
     */
    static enum State { INITIAL,
        /**
         * The header states run INITIAL, VERSION, ENCODING in this order; ENVELOPE covers tags
         * outside the values tag.
         */
        VERSION, ENCODING, ENVELOPE,
        PARAMETER, DISCARD_PARAMETER,
        /**
         * The DISCARD_VALUE states mirror the TEXT states for values that are read but not stored.
         */
        DISCARD_VALUE, DISCARD_VALUE_RESUMABLE, DISCARD_VALUE_CHECK_CHUNK, DISCARD_VALUE_CHUNK,
        STRINGID, STRINGID_RESUMABLE,
        /**
         * A text value passes TEXT, then TEXT_RESUMABLE when split across batches, then
         * TEXT_CHECK_CHUNK, and TEXT_CHUNK for each further chunk.
         */
        TEXT, TEXT_RESUMABLE, TEXT_CHECK_CHUNK, TEXT_CHUNK,
        ATTRIBUTE_TEXT, ATTRIBUTE_TEXT_RESUMABLE,
        ATTRIBUTE,
        ATTRIBUTE_NAMESPACE,
        /**
         * Binary values skip chunk checking and are stored directly after reading or resuming.
         */
        BINARY, BINARY_RESUMABLE,
        /**
         * TAG is a start tag followed by a namespace index, read in TAG_NAMESPACE; TAG_PURE is one
         * without it.
         */
        TAG,
        TAG_PURE,
        TAG_NAMESPACE,
        /**
         * PROCESS_CONTENT waits for the end tag or nested tokens of a field, and the discarding
         * variant does the same for skipped fields.
         */
        PROCESS_CONTENT,
        PROCESS_CONTENT_DISCARDING;
    }
}
