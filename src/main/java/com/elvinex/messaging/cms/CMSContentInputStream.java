/*
 * Exposes the data octets of one tagged ASN.1 content element as an ordinary byte stream. The
 * constructors open the element through startContent, and each refill pulls the next chunk from
 * that element into the inherited buffer instead of reading the wrapped stream, so read, skip and
 * the array read all go through this class's fill. Once the element has no more data it is closed
 * with endIOU and reads return -1.
 */
package com.elvinex.messaging.cms;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.coders.ASN1IOUObject;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.messaging.utils.ASNExtContext;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CMSContentInputStream extends BufferedInputStream { 
	private ASN1IOUObject contentObject = null; 
	private boolean ended = false;
	
	public CMSContentInputStream (InputStream inputStream) throws IOException{
		super(inputStream); 
		startContent(inputStream, new ASNExtContext(ASN1.SEQUENCE)); 
	}
	
	public CMSContentInputStream (InputStream inputStream, ASNExtContext asnExtContext) throws IOException{
		super (inputStream);
		startContent(inputStream, asnExtContext); 
	}
	
	private void checkOpen() throws IOException { 
		if (in == null) { 
			throw new IOException ("Stream closed");
		}
	}
	
	/**
	 * Keeps the mark handling of BufferedInputStream: with a full 8192-byte buffer and markpos
	 * 4000, the 4192 marked bytes move to the front and pos becomes 4192; a 5000-byte chunk then
	 * exceeds the 4000 free bytes, so the buffer grows to 9192.
	 */
	private void fill() throws IOException {
		if (markpos < 0) { 
			pos = 0;
		}else if (pos >= buf.length) { 
			if (markpos > 0) { 
				int size = pos - markpos; 
				System.arraycopy (buf, markpos, buf, 0, size); 
				pos = size; 
				markpos = 0;
			}else if (buf.length >= marklimit) { 
				markpos = -1; 
				pos = 0;
			}else { 
				int nsz = pos * 2; 
				if (nsz > marklimit) { 
					nsz = marklimit; 
				} 
				byte nbuf[] = new byte[nsz]; 
				System.arraycopy (buf, 0, nbuf, 0, pos); 
				buf = nbuf;
			} 
		}
		// count is set to pos first, so when no chunk arrives the callers see an empty buffer and
		// report end of stream.
		count = pos; try{ 
			if (ended == false && contentObject.hasData() == true) { 
				byte [] data = contentObject.getData();
				if (data.length > 0) { 
					if (data.length > buf.length - pos) { 
						byte [] nbuf = new byte [data.length + pos]; 
						System.arraycopy(buf, 0, nbuf, 0, pos); 
						buf = nbuf;  
					} 
					System.arraycopy(data, 0, buf, pos, data.length); 
					count = pos + data.length;  
				} 
			}else if (ended == false) { 
				// The ended flag lets endIOU run just once, after the last chunk.
				contentObject.endIOU();  
				ended = true;
			} 
		}catch (CoderException e) { 
			throw new IOException("CMSContentInputStream.fill() " 
					+ ",could not read from stream" + e); 
		} 
	} 

	public synchronized int read() throws IOException { 
		checkOpen(); 

		if (pos >= count) { 
			fill(); 
			if (pos >= count) return -1; 
		} 
		
		return buf[pos++]&0xff; 
	}
	
	public synchronized int read (byte b[], int off, int len) throws IOException {
		checkOpen(); 
		if ((off < 0) || (off > b.length) || ((len < 0) || 
				((off + len) > b.length) || ((off + len) < 0))) { 
			throw new IndexOutOfBoundsException(); 
		}else if (len == 0) { 
			return 0; 
		}
		int n = readFromBuffer (b, off, len); 
		// A -1 from the first call passes straight through as end of stream.
		if (n <= 0) return n; 
		/*
		 * Keep reading only while the underlying stream reports
		 * available bytes, so that the read does not block.
		 */ 
		
		while ((n < len) && (in.available() > 0)) { 
			int nread = readFromBuffer (b, off + n, len - n); 
			if (nread <= 0) break; n += nread; 
		} 
		return n; 
	}

	private int readFromBuffer(byte b[], int off, int len) throws IOException { 
		int avail = count - pos;
		
		if (avail <= 0) { 
			fill(); 
			avail = count - pos; 
			
			if (avail <= 0) {
			return -1; 
			} 
		}

		// Each call copies at most what one buffered chunk holds, refilling only when the buffer
		// is used up.
		int cnt = (avail < len) ? avail : len;
		System.arraycopy(buf, pos, b, off, cnt);
		pos += cnt;
	
		return cnt;
	}

	public synchronized long skip(long skipBytes) throws IOException {
		checkOpen(); 
		// Skips only bytes already buffered or from one refill, so it may skip fewer than asked; 0
		// means end of data or nothing requested.
		if (skipBytes <= 0) return 0;
		long avail = count - pos;
		
		if (avail <= 0) { 
			fill(); 
			avail = count - pos; 
			if (avail <= 0) return 0;
		}
		long skipped = (avail < skipBytes) ? avail : skipBytes;
		pos += skipped;
		
		return skipped;
	}

 	public void 
 	startContent(InputStream inputStream, ASNExtContext asnExtContext) throws IOException { 
 		if (!inputStream.markSupported()){ 
 			inputStream = new BufferedInputStream(inputStream); 
 		}try{ 
 			// A CoderException becomes an IOException so the constructors only need to declare
 			// IOException.
 			contentObject = CMSUtils.readTaggedIOUObject(inputStream, asnExtContext); 
 		}catch (CoderException e) { 
 			throw new IOException("could not read tagged object"); 
 		} 
 	}
}
