package com.elvinex.messaging.mail;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

/**
 * A multipart/signed S/MIME message body, read from its data source.
 * JavaMail keeps each body part's bytes as they were read, so writing it back
 * with writeTo(OutputStream) leaves the signed part, and so its signature, intact.
 */
public class SMimeMultipartSigned extends MimeMultipart {

	public SMimeMultipartSigned(DataSource dataSource) throws MessagingException {
		super(dataSource);
	}
}
