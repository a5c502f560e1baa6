/*
 * Decodes base-64 text as it is read. The read methods return decoded bytes from one buffer, and
 * when it is empty fill reads more encoded text from the wrapped stream, removes whitespace and
 * decodes it in place at the front of the same buffer. pos and limit bound decoded bytes, while
 * start and end bound encoded characters not yet decoded. A limit of -1 marks end of input, and an
 * end of -1 makes every later fill fail.
 */
package com.elvinex.messaging.smime;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SMIMEBase64InputStream extends FilterInputStream {
    
    private static final String WHITESPACE = "\r\n\t ";
    private static final String BASE64_ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    
    /**
     * Maps each byte value to its 6-bit digit, to -1 for '=', to -2 for whitespace, or to -3 for
     * anything else; lookups mask with 0xFF so negative bytes index 128 to 255.
     */
    private static final int decodeTable[] = new int[256];
    
    static {
        int i;
        
        for (i = 0; i < 256; i++) {
            decodeTable[i] = -3;  // default to invalid
        }
        
        for (i = 0; i < WHITESPACE.length(); i++) {
            decodeTable[WHITESPACE.charAt(i)] = -2;
        }
        
        decodeTable['='] = -1;
        
        for (i = 0; i < BASE64_ALPHABET.length(); i++) {
            decodeTable[BASE64_ALPHABET.charAt(i)] = i;
        }
    }

    // 
    // I/O buffers.
    //
    private byte      buffer[] = new byte[8192];
    /**
     * pos..limit holds decoded bytes not yet returned, and limit is also the write index while
     * decoding.
     */
    private int       pos, limit;
    /**
     * start..end holds stripped encoded characters, and at most three remain between fills because
     * decoding takes whole quads.
     */
    private int       start, end;


    public SMIMEBase64InputStream(InputStream is) {
        super(is);
    }

    /**
     * Counts only decoded bytes already buffered, so it returns 0 before the first fill and after
     * end of input, when limit is -1.
     */
    public synchronized int available() {
        if (pos >= limit) {
            return 0;
        } else {
            return limit - pos;
        }
    }
    
    /**
     * Fill the input buffer from the input stream.  Refill the buffer up to
     * the end of stream marker, or a final terminator/padding characters, or
     * the end of the physical input, and return with pos reset to 0.
     */
    
    private void fill() throws IOException {
        int  count;
        
        if (end < 0) {
            throw new IOException("Corrupt base-64 stream");
        }
        
        if (limit < 0) {
            return;
        }
        
        limit = 0;
        pos   = 0;
        
        // Shift the data down
        end -= start;
        // Moves the leftover partial quad to the front so new input is appended right after it.
        System.arraycopy(buffer, start, buffer, 0, end);
        start = 0;
        
        do {
            // Read more encoded data after what is already buffered
            count = in.read(buffer, end, buffer.length - end);
            if (count < 0) {
                // Leftover characters at end of input mean the last quad is incomplete.
                if (end > 0) {
                    int tmpEnd = end;
                    end = -1;
                    throw new EOFException("EOF before valid base-64 end: " +
                                           new String(buffer, 0, tmpEnd));
                } else {
                    // EOF
                    limit = -1;
                    break;
                }
            }
            count += end;
            int i = start;
            
            // Skip data up to the first white space
            while (i < count && decodeTable[buffer[i] & 0xFF] != -2) {
                i++;
            }
            end = i;
            // Strip the remaining white space
            for (; i < count; i++) {
                byte b = buffer[i];
                if (decodeTable[b & 0xFF] != -2) {
                    buffer[end++] = b;
                }
            }
            
            // Process the data one quantum at a time
            while (end - start >= 4) {
                int c0 = decodeTable[buffer[start++] & 0xFF];
                int c1 = decodeTable[buffer[start++] & 0xFF];
                int c2 = decodeTable[buffer[start++] & 0xFF];
                int c3 = decodeTable[buffer[start++] & 0xFF];
                // The first two characters must be digits, and '=' in the third slot also needs
                // '=' in the fourth; invalid bytes, which map to -3, fail here.
                if (c0 <= -1 || c1 <= -1 || c2 < -1 || c3 < -1 ||
                        (c2 == -1 && c3 != -1)) {
                    end = -1;   // permanently stop the stream
                    throw new IOException(
                    "Invalid base-64 quad: " + new String(buffer, start - 4, 4));
                }
                
                // Output is written behind start, since each quad moves start by 4 and limit by at
                // most 3. For example, "QQ==" gives c0 = c1 = 16, which writes (16<<2)|(16>>4) =
                // 65 and nothing else.
                buffer[limit++] = (byte) ((c0 << 2) | (c1 >> 4));
                if (c2 != -1) {
                    buffer[limit++] = (byte) ((c1 << 4) | (c2 >>  2));
                    if (c3 != -1) {
                        buffer[limit++] = (byte) ((c2 << 6) | c3);
                    }
                }
                if (c3 == -1 && start < end) {
                    int tmpEnd = end;
                    end = -1;
                    throw new IOException(
                        "Trailing data after base-64 padding: " +
                                          new String(buffer, start, tmpEnd - start));
                }
            }
        } while (pos == limit);
    }
    
    public synchronized int read() throws IOException {
        if (pos >= limit) {
            fill();
            // Still empty after fill means end of input.
            if (pos >= limit) {
                return -1;
            }
        }
        return buffer[pos++] & 0xFF;
    }
    
    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    public synchronized int read(byte b[], int off, int len) throws IOException {
        if (pos >= limit) {
            fill();
            if (pos >= limit) {
                return -1;
            }
        }
        
        int avail = limit - pos;
        // Returns at most what is buffered, so a call can return fewer than len bytes before end
        // of input.
        if (avail > len) {
            avail = len;
        }
        System.arraycopy(buffer, pos, b, off, avail);
        pos += avail;
        return avail;
    }
    
}
