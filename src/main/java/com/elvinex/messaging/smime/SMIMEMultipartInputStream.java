package com.elvinex.messaging.smime;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is used to read one part of multipart data.
 * 
 * Data is returned until the boundary delimiter ("\r\n--" boundary "\r\n") is
 * found in the underlying stream; the delimiter itself and anything after it
 * are not returned. A delimiter that is split across two reads is detected by
 * looking ahead into the underlying stream.
 */

public class SMIMEMultipartInputStream extends BufferedInputStream {
	/**
	 * Once boundaryFound is set, fill() never reads from in again. The delimiter and everything
	 * after it stay unread in the underlying stream.
	 */
	private boolean		boundaryFound = false;
	private	String		delimiter = null;
	private String		finalBoundary = null;
    /**
     * Sized to the delimiter, so a delimiter cut off at the end of one chunk can be completed.
     */
    private byte[]		lookahead = null;
  	
	/**
	 * Constructor for an InputStream to stream multipart data.
	 *
	 * @param in a BufferedInputStream
	 * @param boundary the boundary parameter
	 * @throws IOException
	 */
	public SMIMEMultipartInputStream (BufferedInputStream in, String boundary)
		throws IOException
	{
		super(in);
		
		setBoundary(boundary);
	}
	
	/**
	 * Checks to make sure that the stream has not been closed
	 */
	private void ensureOpen() throws IOException {
	    if (in == null)
	        throw new IOException("Stream closed");
	}
	
	/**
	 * Fills the buffer with more data, taking into account
	 * shuffling and other tricks for dealing with marks.
	 * Assumes that it is being called by a synchronized method.
	 * This method also assumes that all data has already been read in,
	 * hence pos >= count.
	 */
	private void fill() throws IOException {
		int numRead = 0;
		
		// Without a mark the buffer restarts at 0. With a mark, bytes from markpos on are kept by
		// shifting, dropping or growing the buffer.
		if (markpos < 0)
		    pos = 0;
		else if (pos >= buf.length)	// no room left in buffer
		    if (markpos > 0) { // can throw away early part of the buffer
				int sz = pos - markpos;
				System.arraycopy(buf, markpos, buf, 0, sz);
				pos = sz;
				markpos = 0;
		    } else if (buf.length >= marklimit) {
				markpos = -1;	// buffer got too big, invalidate mark
				pos = 0;	// drop buffer contents
		    } else {		// grow buffer
				// Doubles the buffer, capped at marklimit. For example, pos 8192 gives 16384
				// unless marklimit is smaller.
				int nsz = pos * 2;
				if (nsz > marklimit)
				    nsz = marklimit;
				byte nbuf[] = new byte[nsz];
				System.arraycopy(buf, 0, nbuf, 0, pos);
				buf = nbuf;
		    }
		count = pos;
	
		if (!boundaryFound) {
			// The mark covers this chunk plus a lookahead, so either can be rewound and re-read
			// only up to the delimiter.
			in.mark(buf.length - pos + lookahead.length);
			numRead = in.read(buf, pos, buf.length - pos);
			// End of stream before a boundary is an error, so a part without its closing delimiter
			// never ends quietly.
			if (numRead <= 0)
				throw new IOException("could not find boundary in the stream");

			int	betweenStartPosition = -1;
			
			betweenStartPosition = SMIMEUtils.findByteArray(buf, pos, pos+numRead, delimiter.getBytes());
			if (betweenStartPosition < 0) {
				
				// A delimiter prefix at the tail of the chunk may continue in the next bytes, so
				// the lookahead is read to check.
				if (SMIMEUtils.findPartialByteArray(buf, pos, pos+numRead, delimiter.getBytes()) >= 0) {
					// EOF boundary partial found
					int lookaheadRead = in.read(lookahead, 0, lookahead.length);
					if (lookaheadRead <= 0)
						throw new IOException("could not find boundary in stream");

					betweenStartPosition = SMIMEUtils.findBetweenByteArrays(buf, pos, pos+numRead, 
													lookahead, lookaheadRead, delimiter.getBytes());
					// In both cases the stream is rewound and re-read. betweenStartPosition is an
					// index into buf, so pos is subtracted; a delimiter found at index 100 with
					// pos 0 re-reads 100 bytes.
					in.reset();
					if (betweenStartPosition < 0) { // boundary string not found
						numRead = in.read(buf, pos, numRead);
					}
					else { // boundary between arrays found and boundaryFound set
						numRead = in.read(buf, pos, betweenStartPosition - pos);
						boundaryFound = true;
					}
				}
			}
			else {
				in.reset();
				numRead = in.read(buf, pos, betweenStartPosition - pos);
				boundaryFound = true;
			}
			// count covers only data before the delimiter.
			count = numRead + pos; 
		}
	}
	
    /**
     * See BufferedInputStream.mark(). mark() now accounts for the boundary.
     *
     * @param readlimit number of bytes to read
     */
	public synchronized void mark(int readlimit) {
	    // The delimiter length is added to the caller's limit. Only this stream's buffer position
	    // is marked, not in.
	    marklimit = readlimit + delimiter.length();
	    markpos = pos;
	}

	/**
	 * See BufferedInputStream.read().
	 */
	public synchronized int read() throws IOException {
		ensureOpen();
		if (pos >= count) {
			fill();
			if (pos >= count)
			    return -1;
		}
		// Masks the byte to 0..255 so it cannot be confused with -1.
		return buf[pos++] & 0xff;
	}
	
	/**
	 * See BufferedInputStream.read(byte[] buf, int offset, int byteCount).
	 */
	public synchronized int read(byte buffer[], int off, int len) throws IOException
    {
		int nRead=0;

		ensureOpen();
		// (off + len) < 0 catches int overflow.
		if ((off < 0) || (off > buffer.length) || (len < 0) ||
		    ((off + len) > buffer.length) || ((off + len) < 0)) {
		    throw new IndexOutOfBoundsException();
		} else if (len == 0) {
		    return 0;
		}
		
		nRead=this.readFromBuffer(buffer, off, len);
		if (nRead <= 0)
			return nRead;
			
		// Must read through to len bytes, because we have no 
	    // idea in this class of the message length.
		while (nRead < len && in.available()>0) {
			// Stops when in reports nothing available, so a read can return fewer than len bytes
			// before the boundary. It also stops once the boundary is reached, even if in still
			// has bytes.
			int rd=this.readFromBuffer(buffer, off+nRead, len-nRead);
			if (rd <= 0)
				break;
			nRead+=rd;
		}
		return nRead;
	}
    /**
     * Reads data out of the buffer.
     *
     * @param bytes byte[]
     * @param off int
     * @param len int
     * @return int
     * @throws IOException
     */
	private int readFromBuffer(byte[] bytes, int off, int len)
	  throws IOException
	{
		int available = count-pos;
	
		// Returns -1 once the boundary has been reached.
		if (available <= 0) {
			fill();
			available = count-pos;
			if (available <= 0)
				return -1;
		}
		
		int cpLen = available < len? available : len;
		System.arraycopy(buf, pos, bytes, off, cpLen);
		pos += cpLen;
		return cpLen;
    }
    
    /**
     * This method sets the boundary of the data. It should only be called
     * from this class or one of its subclasses.
     * 
     * @param boundaryParam The boundary parameter the data is sent with
     */
	public void setBoundary(String boundaryParam) {
		// boundary must be non-null before reading, since fill() and mark() use delimiter. For
		// boundary "abc" the delimiter is "\r\n--abc\r\n", 9 bytes, and lookahead is 9 bytes.
		if (boundaryParam != null) {
			delimiter = new String("\r\n--");
			delimiter = delimiter + boundaryParam + new String("\r\n");
			finalBoundary = new String("--");
			finalBoundary = finalBoundary + boundaryParam + new String("\r\n") ;
			lookahead = new byte[delimiter.length()];
		}
		else
			delimiter = null;
	}
	
	/**
	 * See BufferedInputStream.skip(long amount).
	 */
	public synchronized long skip(long n) throws IOException {
		ensureOpen();
		if (n <= 0)
		    return 0;
		long avail = count - pos;
	
		if (avail <= 0) {
		    // Fill in buffer, up to the boundary (bytes are kept for reset only while a mark is set)
		    fill();
		    avail = count - pos;
		    if (avail <= 0)
			return 0;
		}
	
		// Skips only within the buffer, never past the boundary.
		long skipped = (avail < n) ? avail : n;
		pos += skipped;
		return skipped;
	}

    /**
     * This method streams data from this stream to the OutputStream
     * streamToParam, up to the \r\n--boundary\r\n that ends the part.
     *
     * @param streamToParam OutputStream
     */
	public void stream(OutputStream streamToParam)
	  throws IOException
	{
	    byte[] bytes=new byte[1024];
	    int nRead=0;

	    do {
		// Ends when read returns -1 at the boundary. If the stream ends with no boundary, fill()
		// throws IOException instead.
		nRead=this.read(bytes);
	 	if (nRead > 0)
		    streamToParam.write(bytes,0,nRead);
	    } while (nRead > 0);
    }
}
