package com.elvinex.messaging.smime;

import com.elvinex.jcrypto.coders.Base64Coder;
import com.elvinex.jcrypto.coders.Base64OutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class SMIMEBase64OutputStream extends Base64OutputStream
{
   /**
    * All encoded output is written directly to this stream.
    */
   private OutputStream out;
   private Base64Coder coder;
   private boolean toBase64Coding;
   private static final byte EMPTY[] = new byte[0];
   private boolean finished;

   /**
    * Constructor for this class which sets up <code>coder</code>
    * @param out the OutputStream to pass the output to.
    */
   public SMIMEBase64OutputStream(OutputStream out) throws Exception
   {
      super(out);
      this.out = out;
      coder = new Base64Coder();
      toBase64Coding = true;
      finished=false;
   }

   /**
    * This method overrides the <code>close()</code> method in the
    * <code>Base64OutputStream</code> class, flushing the remaining
    * encoded data and then closing the stream <code>out</code>.
    */
	public synchronized void close()
		 throws IOException
	 {
	   try
      {
         // Must come before closing out, or whatever the coder still holds is never written.
         finish();
		 }
      catch(Exception e)
      {
         throw new IOException("Base64OutputStream:: close(): CoderException - " +
            e.getMessage());
      }
      finally
      {
	      // Runs even when finish() throws, so the underlying stream is always closed.
	      out.close();
      }
	 }

   /**
   	 * This method completes the underlying <code>coder</code> processing
    * so that all data is flushed out to the OutputStream.
    */
	public void finish()
		 throws IOException
	 {
     try
     {
        if(!finished)
        {
           byte[] response = (toBase64Coding) ?
              coder.toBase64Final(EMPTY) : coder.toBase64Final(EMPTY);
   		   out.write(response, 0, response.length);
           out.flush();
           // Set only after the final block is written and flushed, so a failed write leaves
           // finish() able to run again, while repeat calls write nothing more.
           finished=true;
        }
     }
     catch(Exception e)
     {
         // Coder failures are rethrown as IOException carrying only the message.
         throw new IOException("Base64OutputStream:: close(): CoderException - " +
            e.getMessage());
     }
  }

   /**
    * This method records the coding flag. Both settings currently
    * encode the passed in bytes to Base64.
    */
   public final void setToBase64Coding(boolean coding)
   {
     toBase64Coding = coding;
   }

   /**
    * This method converts to Base64 a single byte at a time
    * (see the byte[] conversion method for a speed improvement).
    * @param   singleByte 8-bit integer to be written to the stream.
    */
	public synchronized void write(int singleByte)
		 throws IOException
	 {
    try
    {
		 // The cast keeps only the low 8 bits of singleByte.
		 byte[] response = (toBase64Coding) ?
          coder.toBase64Update((byte)singleByte) :
          coder.toBase64Update((byte)singleByte);


       out.write(response, 0, response.length);
    }
    catch(Exception e)
    {
       throw new IOException("Base64OutputStream:: write(byte): CoderException - " +
           e.getMessage());
    }
	 }

   /**
    * This method converts a buffer of bytes and writes them
    * in Base64 converted form to the output stream.
    * @param   actualByteBuffer buffer to be written.
    * @param   offset position to begin encoding
    * @param   numBytesToProcess length of data to be encoded
    */
	public synchronized void write(byte[] actualByteBuffer, int offset, int numBytesToProcess)
		 throws IOException
	 {
    try
    {
		 byte[] response = (toBase64Coding) ?
           coder.toBase64Update(actualByteBuffer, offset, numBytesToProcess) :
           coder.toBase64Update(actualByteBuffer, offset, numBytesToProcess);
       // The response's own length is written, not numBytesToProcess.
       out.write(response, 0, response.length);
    }
    catch(Exception e)
    {
       throw new IOException("Base64OutputStream:: write(byte[], int, int): CoderException - " +
           e.getMessage());
    }
	 }

}
