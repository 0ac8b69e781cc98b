package com.pelbevia.jms.transport.httptunnel;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class provides a InputStream wrapper to the HttpTunnelConnection Class.
 */
public class HttpTunnelInputStream extends InputStream {
	// Connection Reference
	private HttpTunnelConnection conn = null;

	// Byte Buffer
	private byte singlebyte[] = new byte[1];

	/**
	 * Creates an input stream that reads from the given connection.
	 * 
	 * @param conn
	 *            reference to the connection object.
	 */
	protected HttpTunnelInputStream(HttpTunnelConnection conn) {
		this.conn = conn;
	}

	/**
	 * Read a single byte from the data stream.
	 * <p>
	 * 
	 * @return return the byte read as an int
	 * @exception from
	 *                InputStream
	 */
	public synchronized int read() throws IOException {
		// The one-byte buffer is reused by every call, which the synchronized modifier keeps from
		// being shared between threads mid-read.
		int n = conn.readData(singlebyte);
		// A zero count from the connection is reported as end of stream (-1), as InputStream
		// requires.
		if (n == 0)
			return -1;
		// Masking keeps the result in 0..255, so a 0xFF byte is returned as 255 and not mistaken
		// for -1.
		return (int) (singlebyte[0] & 0xff);
	}

	/**
	 * Read a specific length byte of data from the stream.
	 * 
	 * @param b
	 *            byte array to be filled.
	 * @param off
	 *            offset where the data starts in the byte array.
	 * @param len
	 *            number of bytes to be read.
	 * @exception from
	 *                InputStream
	 * @return number of bytes read.
	 */
	public synchronized int read(byte b[], int off, int len) throws IOException {
		int n = conn.readData(b, off, len);
		// Any zero count from the connection, including a request with len 0, is returned as -1.
		if (n == 0)
			return -1;
		return n;
	}

	/**
	 * Skip n bytes of data from the stream.
	 * 
	 * @param n
	 *            number of bytes to skip.
	 * @exception from
	 *                InputStream
	 * @return number of bytes actually skipped.
	 */
	public synchronized long skip(long n) throws IOException {
		int skipped = 0, ret = 0;
		while (skipped < n) {
			try {
				// No target buffer is given, so the bytes read here are not copied into any caller
				// array.
				ret = conn.readData(null, 0, ((int) n) - skipped);
			} catch (IOException e) {
				// An error only propagates if nothing was skipped yet; otherwise the partial count
				// is returned.
				if (skipped == 0) {
					throw e;
				} else {
					break;
				}
			}
			if (ret == 0)
				break;
			else
				skipped += ret;
		}

		return skipped;
	}

	/**
	 * Method tells how many unread bytes are currently available in the
	 * internal buffers of the InputStream without actually reading and
	 * blocking.
	 */
	public synchronized int available() throws IOException {
		return conn.available();
	}

	/**
	 * Close the stream.
	 */
	public synchronized void close() throws IOException {
	}
}
