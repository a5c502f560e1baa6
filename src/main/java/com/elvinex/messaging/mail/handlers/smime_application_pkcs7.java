/*
 * Serves application/pkcs7 content as raw bytes: reading hands back the data source's stream
 * unparsed, and writing copies a given InputStream to the output.
 */
package com.elvinex.messaging.mail.handlers;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;

public class smime_application_pkcs7 implements DataContentHandler {


	/**
	 * getContent - Return the content
	 */
	@Override
	public Object getContent(DataSource dataSource) throws java.io.IOException {
		// The caller gets the live stream and is responsible for reading and closing it.
		return dataSource.getInputStream();
	}

	@Override
	public Object getTransferData(DataFlavor flavor, DataSource dataSource) {
		return null;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return null;
	}

	@Override
	public void writeTo(Object obj, String type, OutputStream outputStream) throws java.io.IOException {
		// Any other object, including null, falls through to the IOException.
		if (obj instanceof InputStream) {
			InputStream inputStream = (InputStream) obj;
			byte[] b = new byte[1024];
			int bytesRead = 0;
			// Copies in chunks of up to 1024 bytes until end of stream; the input stream is left
			// open.
			while ((bytesRead = inputStream.read(b)) != -1) {
				outputStream.write(b, 0, bytesRead);
			}
			outputStream.flush();
		} else {
			throw new IOException("ERR: application/pkcs7 - unknown writeTo parameter");
		}
	}
}
