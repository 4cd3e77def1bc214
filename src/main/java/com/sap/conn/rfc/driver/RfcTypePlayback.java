package com.sap.conn.rfc.driver;

import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcPlaybackInfo;

/**
 * Driver of a playback handle: reads recorded calls from the rows of a table (the DATA table of a
 * transactional call), one row a packet. There is no partner: what the handle writes is dropped.
 */
public final class RfcTypePlayback extends RfcDriver {

  /**
   * Null before accept and after close or abort; read then reports the end of the data.
   */
  private IRfcTable rows;
  private int next;

  public RfcTypePlayback(RfcIoOpenCntl cntl) {
    super(cntl);
  }

  @Override
  public int open(RfcOptions options) {
    setMessage("a playback handle cannot be opened");
    return 1;
  }

  @Override
  public int accept(RfcAcceptInfo acceptInfo) {
    if (!(acceptInfo instanceof RfcPlaybackInfo) || ((RfcPlaybackInfo) acceptInfo).itab_h == null) {
      setMessage("no data to play back");
      return 1;
    }
    rows = ((RfcPlaybackInfo) acceptInfo).itab_h;
    next = 0;
    return 0;
  }

  @Override
  public int read(byte[] buffer, int bufsize, int[] bytes_read) {
    bytes_read[0] = 0;
    if (rows == null || next >= rows.getNumRows()) {
      setMessage("end of the played back data");
      // The same code 10 is returned when the rows are used up and when the handle was never
      // accepted or was closed.
      return 10;
    }
    byte[] row = rows.getBytes(next++);
    // A row longer than bufsize is cut to bufsize bytes. The next read starts with the next row,
    // so one read never returns more than one row.
    int n = Math.min(row.length, bufsize);
    System.arraycopy(row, 0, buffer, 0, n);
    bytes_read[0] = n;
    return 0;
  }

  @Override
  public int listen(byte[] buffer, int bufsize, int[] bytes_read, int timeout) {
    // The timeout is not used: recorded rows are available at once.
    return read(buffer, bufsize, bytes_read);
  }

  @Override
  public int write(byte[] buffer, int length, boolean last) {
    // Written data is dropped and success is reported.
    return 0;
  }

  @Override
  public void close() {
    rows = null;
  }

  @Override
  public void abort() {
    rows = null;
  }
}
