/*
 * Lets the JavaBeans Activation Framework handle signed S/MIME multipart content. Reading wraps
 * the data source in an SMimeMultipartSigned, and writing delegates to that object's own writeTo.
 * In both directions a MessagingException is rethrown as an IOException carrying only its message.
 */
package com.elvinex.messaging.mail.handlers;

import com.elvinex.messaging.mail.SMimeMultipartSigned;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

public class smime_multipart_signed implements DataContentHandler {


	/**
	 * getContent - Return the content
	 */
	@Override
	public Object getContent(DataSource dataSource) throws java.io.IOException {
		try {
			return new SMimeMultipartSigned(dataSource);
		} catch (MessagingException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public Object getTransferData(DataFlavor flavor, DataSource dataSource) {
		// No data flavors are offered, so both transfer lookups yield null.
		return null;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return null;
	}

	@Override
	public void writeTo(Object obj, String type, OutputStream outputStream) throws java.io.IOException {
		// Objects of any other type are skipped, leaving the stream unwritten.
		if (obj instanceof SMimeMultipartSigned) {
			try {
				SMimeMultipartSigned smimeMultipart = (SMimeMultipartSigned) obj;
				smimeMultipart.writeTo(outputStream);
			} catch (MessagingException e) {
				throw new IOException(e.getMessage());
			}
		}
	}
}
