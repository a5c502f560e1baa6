/*
 * Static helpers for S/MIME handling: reading RFC 822 style header lines from an input stream,
 * testing header names and content types, extracting header parameters, converting between micalg
 * names and digest AlgorithmIdentifiers, comparing and copying GeneralNames through their ASN.1
 * form, searching byte arrays for boundary patterns, and copying streams. No mutable state is
 * shared; the only fields are header name constants. The stream readers (parseHeader,
 * readBoundary, readEOL) read ahead and step back with mark/reset, so they need a stream that
 * supports marking. parseHeaders calls parseHeader repeatedly, and the micalg helpers chain
 * getDigestAlgorithms, addDigestAlgorithm and getAlgIDFromMicAlg.
 */
package com.elvinex.messaging.smime;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.coders.BERCoder;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.pkcs.AlgorithmIdentifier;
import com.elvinex.jcrypto.utils.Utils;
import com.elvinex.jpkiplus.x509.utils.GeneralNames;
import com.elvinex.messaging.cms.CMSSignerInfos;
import com.elvinex.messaging.cms.content.CMSSignedData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class SMIMEUtils {
	/* Class Variables */
	static final public String CONTENT_TYPE                 = new String("Content-Type");
	/**
	 * These names are matched case-insensitively through isHeaderName, and isBase64Encoding uses
	 * this name's length to step over the name and its colon.
	 */
	static final public String CONTENT_TRANSFER_ENCODING    = new String("Content-Transfer-Encoding");
	static final public String CONTENT_DISPOSITION          = new String("Content-Disposition");

	// Private methods
	private static Vector addDigestAlgorithm(String micAlg, Vector v) {
		// Maps one micalg token to an AlgorithmIdentifier and appends it to v, creating the vector
		// on first use; a null or unrecognised token returns v unchanged, and an identifier
		// already present (by equals) is not added again, so "sha1, SHA1" gives one entry.
		AlgorithmIdentifier dAlg;
		boolean hasAlg = false;
		Vector result;

		if (null == micAlg) {
			return v;
		}
		micAlg = micAlg.trim();
		dAlg = getAlgIDFromMicAlg(micAlg);
		if (null == dAlg) {
			return v;
		}

		result = v;
		if (result == null) {
			result = new Vector(5);
		}

		hasAlg = false;
		for (int i = 0; i < result.size(); i++) {
			if (dAlg.equals((AlgorithmIdentifier)result.elementAt(i))) {
				hasAlg = true;
			}
		}

		if (!hasAlg) {
			result.addElement(dAlg);
		}

		return result;
	}

	/**
	 * Each of the 8 letters comes from the next base-25 digit of one random fraction: rand 0.1
	 * becomes 2.5, which rounds to 3 and gives 'D', and the remaining 0.5 becomes 12.5, which
	 * rounds to 13 and gives 'N'; because of the rounding, each letter falls in 'A'..'Z'.
	 */
	static public String createBoundary() {
		double rand = Math.random();
		byte b[] = new byte[8];

		for (int i = 0; i < b.length; i++) {
			rand = rand * 25;
			b[i] = (byte)('A' + Math.round(rand));
			rand = rand - Math.floor(rand);
		}
		return new String("Boundary_KTSbyAS&DR_" + new String(b));
	}

	/**
	 * Finds a pattern split across two buffers: the tail of b1 before index to must equal the
	 * start of pattern, and b2 from index 0 must hold the rest. With from 0, to 10 and a 4-byte
	 * pattern, i starts at 7, where b1[7..9] must match pattern[0..2] and b2[0] must match
	 * pattern[3]; the result is the start index in b1, or -1.
	 */
	static public int findBetweenByteArrays(byte[] b1, int from, int to, byte[] b2, int maxlen, byte[] pattern) {
		int index = -1;

		if (to + from > b1.length || maxlen > b2.length) {
			return index;
		}
		for (int i = to - pattern.length + 1 + from; i < to; i++) {
			int j;

			// When the pattern is longer than the window, the search begins at from.
			if (i < from) {
				i = from;
			}
			for (j = 0; j < to - i; j++) {
				if (b1[i + j] != pattern[j]) {
					j = -1;
					break;
				}
			}
			if (j >= 0) {
				int found = 0;
				for (found = 0; found < pattern.length - j; found++) {
					if (b2[found] != pattern[j + found]) {
						break;
					}
				}
				if (j + found == pattern.length) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Plain left-to-right search that returns the first index in [from, to - pattern.length] where
	 * all of pattern matches, e.g. "--" in "ab--x" gives 2. An empty pattern matches at from, and
	 * a to beyond the array gives -1.
	 */
	static public int findByteArray(byte[] source, int from, int to, byte[] pattern) {
		int index = -1;

		if (to > source.length) {
			return index;
		}
		for (index = from; index < to - pattern.length + 1; index++) {
			int i;
			for (i = 0; i < pattern.length && source[index + i] == pattern[i]; i++) {
				;
			}
			if (i == pattern.length) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Returns a copy of the first line whose name is exactly matchingHeader followed by ':',
	 * ignoring case, or null for a null vector or no match.
	 */
	static public String findHeader(Vector headers, String matchingHeader) {
		String result = null;

		if (headers == null) {
			return result;
		}

		for (int i = 0; i < headers.size(); i++) {
			if (isHeaderName((String)headers.elementAt(i), matchingHeader)) {
				return new String((String)headers.elementAt(i));
			}
		}

		return result;
	}

	/**
	 * Looks for a proper prefix of pattern that ends the region at to, for a pattern cut off at
	 * the end of a buffer. With from 0, to 10 and pattern "--ab", it tries source[7..9] against
	 * "--a", then "--" at 8, then "-" at 9. The first hit, which is the longest, is returned.
	 */
	static public int findPartialByteArray(byte[] source, int from, int to, byte[] pattern) {
		int index = -1;

		if (to > source.length) {
			return index;
		}
		for (int i = to - pattern.length + 1 + from; i < to; i++) {
			int j;

			if (i < 0) {
				i = 0;
			}
			for (j = 0; j < to - i; j++) {
				if (source[i + j] != pattern[j]) {
					j = -1;
					break;
				}
			}
			if (j == to - i) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Deep copy made element by element with generalNames_clone. An empty input vector gives null
	 * rather than an empty vector, and an element that fails to copy becomes a null entry.
	 */
	static public Vector generalNamesVector_clone(Vector from) {
		Vector result = null;
		for (int i = 0; i < from.size(); i++) {
			if (result == null) {
				result = new Vector();
			}
			result.addElement(generalNames_clone((GeneralNames)(from.elementAt(i))));
		}
		return result;
	}

	/**
	 * Two nulls are equal, one null is not, and sizes must match. Elements are then compared
	 * pairwise in order, so the same names in a different order count as unequal; two empty
	 * vectors are equal.
	 */
	static public boolean generalNamesVector_equals(Vector v1, Vector v2) {
		boolean result = true;

		if (v1 == null || v2 == null) {
			if (!(v1 == null && v2 == null)) {
				return false;
			}
		}
		else {
			if (v1.size() == v2.size()) {
				for (int i = 0; i < v1.size(); i++) {
					if (!generalNames_equals((GeneralNames)(v1.elementAt(i)),
								 (GeneralNames)(v2.elementAt(i)))) {
						result = false;
					}
				}
			}
			else {
				return false;
			}
		}
		return result;
	}

	/**
	 * Copies by rebuilding a new GeneralNames from the source's ASN.1 object. Null input or an
	 * ASN1Exception yields null.
	 */
	static public Object generalNames_clone(GeneralNames from) {
		GeneralNames result = null;

		if (from != null) {
			result = new GeneralNames();
			try {
				result.fromASN1Object(from.toASN1Object());
			}
			catch (ASN1Exception e) {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Equality is byte equality of the two BER encodings; both null counts as equal, and an
	 * encoding failure counts as unequal.
	 */
	static public boolean generalNames_equals(GeneralNames name1, GeneralNames name2) {
		boolean result = true;

		if (name1 == null || name2 == null) {
			if (!(name1 == null && name2 == null)) {
				result = false;
			}
		}
		else {
			try {
				result = Utils.cmpByteArrays(BERCoder.encode(name1.toASN1Object()),
						     BERCoder.encode(name2.toASN1Object()));
			}
			catch (ASN1Exception e) {
				result = false;
			}
			catch (CoderException e) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Exact, case-insensitive match on "sha1" or "md5" only; anything else, including untrimmed
	 * text, gives null, so addDigestAlgorithm trims first.
	 */
	static public AlgorithmIdentifier getAlgIDFromMicAlg(String micAlg) {
		AlgorithmIdentifier dAlg = null;

		if (micAlg.toLowerCase().equals("sha1")) {
			dAlg = AlgorithmIdentifier.sha1;
		}
		else if (micAlg.toLowerCase().equals("md5")) {
			dAlg = AlgorithmIdentifier.md5;
		}
		return dAlg;
	}

	/**
	 * Splits a comma list and collects the recognised digests: "sha1,md5" adds "sha1", continues
	 * with "md5", finds no comma, and adds "md5" after the loop. The result is null when nothing
	 * is recognised, and a leading comma stops the split at once.
	 */
	static public Vector getDigestAlgorithms(String micAlg) {
		Vector result = null;
		int commaIndex;

		if (micAlg == null) {
			return result;
		}

		// Get digest algorithms
		commaIndex = micAlg.indexOf(",");
		while (commaIndex > 0) {
			result = addDigestAlgorithm(micAlg.substring(0, commaIndex), result);
			// With a trailing comma, as in "sha1,", the remainder stays "sha1," and is passed once
			// more below, where it maps to nothing.
			if (commaIndex < micAlg.length() - 1) {
				micAlg = micAlg.substring(commaIndex + 1);
				commaIndex = micAlg.indexOf(",");
			}
			else {
				commaIndex = -1;
			}
		}
		result = addDigestAlgorithm(micAlg, result);

		return result;
	}

	/**
	 * The Content-Disposition filename wins; Content-Type's name is tried only when no
	 * Content-Disposition line exists, so a disposition line without filename returns null.
	 */
	static public String getFilename(Vector headers) throws SMIMEException {
		String result = null;
		String header;

		header = findHeader(headers, CONTENT_DISPOSITION);
		if (header != null) {
			result = getMIMEParameter(header, "filename");
		}
		else {
			header = findHeader(headers, CONTENT_TYPE);
			if (header != null) {
				result = getMIMEParameter(header, "name");
			}
		}
		return result;
	}

	/**
	 * Skips the header name up to the first ':', then walks the ';'-separated parameters until one
	 * starts with parm, ignoring case. It returns null if there are no parameters or none matches,
	 * and it throws if the matched parameter lacks '=' or an opening quote is never closed.
	 */
	static public String getMIMEParameter(String header, String parm) throws SMIMEException {
		int parmIndex = 0;
		String name;
		String value = null;

		parmIndex = header.indexOf(":");
		if (parmIndex == -1) {
			throw new SMIMEException(new StringBuffer("could not find ':' in header ")
						 .append(header).toString());
		}
		name = header.substring(parmIndex + 1).trim();

		parmIndex = name.indexOf(";");
		if (parmIndex != -1) {
			name = name.substring(parmIndex + 1).trim();
			// When no ';' is left, indexOf gives -1, substring(0) keeps the text, and the loop
			// ends.
			while (parmIndex != -1 && !name.toLowerCase().startsWith(parm.toLowerCase())) {
				parmIndex = name.indexOf(";");
				name = name.substring(parmIndex + 1).trim();
			}
			if (name.toLowerCase().startsWith(parm.toLowerCase())) {
				name = name.substring(parm.length()).trim();
				if (name.startsWith("=")) {
					value = name.substring(1).trim();
					if (value.startsWith("\"")) {
						// A quoted value runs up to the next quote, so filename="a b.txt" gives a
						// b.txt.
						value = value.substring(1);
						parmIndex = value.indexOf("\"");
						if (parmIndex == -1) {
							throw new SMIMEException(new StringBuffer("Header parameter ")
										 .append(parm)
										 .append(" in header ")
										 .append(value)
										 .append(" has no terminating double-quote")
										 .toString());
						}
					}
					else {
						// An unquoted value ends at a space, tab, CR, LF or ';', so name=doc.p7m;
						// x=1 gives doc.p7m.
						parmIndex = 0;
						while (parmIndex < value.length()
						       && !isWhitespace(value.charAt(parmIndex))
						       && value.charAt(parmIndex) != '\r'
						       && value.charAt(parmIndex) != '\n'
						       && value.charAt(parmIndex) != ';') {
							parmIndex++;
						}
					}
					value = value.substring(0, parmIndex);
				}
				else {
					throw new SMIMEException(new StringBuffer("Header parameter ")
								 .append(parm)
								 .append(" in header ")
								 .append(name)
								 .append(" has no parameter value")
								 .toString());
				}
			}
		}

		return value;
	}

	/**
	 * Reverse of getAlgIDFromMicAlg; any other digest is named "unknown".
	 */
	static public String getMicAlg(AlgorithmIdentifier dAlg) {
		String micAlg = null;

		if (dAlg.equals(AlgorithmIdentifier.sha1)) {
			micAlg = new String("sha1");
		}
		else if (dAlg.equals(AlgorithmIdentifier.md5)) {
			micAlg = new String("md5");
		}
		else {
			micAlg = new String("unknown");
		}

		return micAlg;
	}

	/**
	 * Joins the micalg names of the signer digest algorithms with commas and no spaces, e.g.
	 * "sha1,md5". Null means there were no signer infos or no algorithms.
	 */
	static public String getMicAlgs(CMSSignedData smMessage) {
		String result = null;

		try {
			CMSSignerInfos signerInfos = smMessage.getSignerInfos();
			Vector v = null;

			if (signerInfos != null) {
				v = signerInfos.getDigestAlgorithms();
				for (int i = 0; i < v.size(); i++) {
					if (result == null) {
						result = getMicAlg((AlgorithmIdentifier)v.elementAt(i));
					}
					else {
						result = new StringBuffer(result)
						.append(",")
						.append(getMicAlg((AlgorithmIdentifier)v.elementAt(i)))
						.toString();
					}
				}
			}
		}
		catch (ClassCastException e) {
			// Keep the algorithms collected so far
		}

		return result;
	}

	/**
	 * isHeaderName puts the colon right after the name, so skipping its length plus one leaves
	 * only the value; "Content-Transfer-Encoding: BASE64" yields true.
	 */
	static public boolean isBase64Encoding(String header) throws SMIMEException {
		if (header == null) {
			return false;
		}
		boolean result = false;
		if (!isHeaderName(header, CONTENT_TRANSFER_ENCODING)) {
			String msg = new String("SMIMEUtils.isBase64Encoding() - header wasn't ");
			msg = new StringBuffer(msg).append("content-transfer-encoding").toString();
			throw new SMIMEException(msg);
		}
		String value = header.substring(CONTENT_TRANSFER_ENCODING.length() + 1);
		if (null != value) {
			result = value.trim().toLowerCase().startsWith("base64");
		}
		return result;
	}

	/**
	 * The first ':' must sit exactly at the end of the name, so "Content-Type-X:" and
	 * "Content-Type :" do not match "Content-Type".
	 */
	static public boolean isHeaderName(String source, String header) {
		boolean result = false;

		if (source.toLowerCase().startsWith(header.toLowerCase())) {
			if (source.indexOf(':') == header.length()) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Takes the text after the first ':' (the whole string if there is none) and checks the type
	 * and subtype case-insensitively, with spaces allowed around '/'. The subtype is a prefix
	 * test, so "multipart/signed; protocol=..." matches.
	 */
	static public boolean isMultipartSignedContentType(String header) throws SMIMEException {
		boolean result = false;
		String value = header.substring(header.indexOf(":") + 1);
		value = value.trim();

		if (value.toLowerCase().startsWith("multipart")) {
			// Skip multipart such that we can check for signed
			String subType = value.substring("multipart".length()).trim();

			if (subType.startsWith("/") && subType.substring(1).trim().toLowerCase().startsWith("signed")) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Accepts both the pkcs7-mime subtype and its x- form, with the same prefix matching as the
	 * multipart test.
	 */
	static public boolean isPKCS7MIMEContentType(String header) throws SMIMEException {
		boolean result = false;
		String value = header.substring(header.indexOf(":") + 1);
		value = value.trim();

		if (value.toLowerCase().startsWith("application")) {
			// Skip application such that we can check the subtype
			String subType = value.substring("application".length()).trim();

			if (subType.startsWith("/")) {
				String subsub = subType.substring(1).trim();

				if (subsub.toLowerCase().startsWith("pkcs7-mime") ||
				    subsub.toLowerCase().startsWith("x-pkcs7-mime")) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Same test as isPKCS7MIMEContentType, applied to the pkcs7-signature subtype.
	 */
	static public boolean isPKCS7SignatureContentType(String header) throws SMIMEException {
		boolean result = false;
		String value = header.substring(header.indexOf(":") + 1);
		value = value.trim();

		if (value.toLowerCase().startsWith("application")) {
			// Skip application such that we can check the subtype
			String subType = value.substring("application".length()).trim();

			if (subType.startsWith("/")) {
				String subsub = subType.substring(1).trim();

				if (subsub.toLowerCase().startsWith("pkcs7-signature") ||
				    subsub.toLowerCase().startsWith("x-pkcs7-signature")) {
					result = true;
				}
			}
		}

		return result;
	}

	static public boolean isPrintableASCII(int c) {
		return (c >= 0x20 && c <= 0x7e);
	}

	/**
	 * Only tab and space count; CR and LF are handled separately by the line readers.
	 */
	static public boolean isWhitespace(int c) {
		return (c == 0x09 || c == 0x20);
	}

	/**
	 * Reads one header line and any folded continuation lines, keeping their CR LF or LF endings,
	 * so "Subject: a\r\n b\r\nTo: x" returns "Subject: a\r\n b\r\n" and leaves the stream at 'T'.
	 * It returns null when the line is not a header, and it throws once maxsize characters are
	 * reached.
	 */
	static public String parseHeader(InputStream inStream, int maxsize) throws SMIMEException {
		boolean complete = true;
		int c;
		StringBuffer header = null;
		String result = null;

		// Catch error condition
		if (maxsize <= 0) {
			return null;
		}

		try {
			// Set mark
			inStream.mark(10);
			c = inStream.read();
			// A blank line, which ends a header block, or a leading space is stepped back over, so
			// the caller can still read it.
			if (isWhitespace(c) || !isPrintableASCII(c)) {
				inStream.reset();
				complete = false;
			}

			// Read header name
			if (complete) {
				header = new StringBuffer();

				while (!isWhitespace(c) && isPrintableASCII(c) && header.length() < maxsize && c != ':') {
					header.append((char)c);
					c = inStream.read();
				}

				if (header.length() >= maxsize) {
					throw new SMIMEException("SMIMEUtils.parseHeaders() - message headers too long.");
				}

				ENTER_BLOCK: {
					// A name ended by anything other than ':' gives null, and the bytes read so
					// far stay consumed.
					if (c != ':') {
						complete = false;
					}
					else {
						// read ':'
						while (header.length() < maxsize && isPrintableASCII(c)) {
							header.append((char)c);
							c = inStream.read();

							// Check for an empty value part or skip to end-of-line
							if (!isPrintableASCII(c) && c != '\n' && c != '\r') {
								while (c != '\r' && c != -1 && header.length() < maxsize) {
									header.append((char)c);
									c = inStream.read();
								}
							}
						}

						// Validate and check value part
						if (header.length() >= maxsize) {
							throw new SMIMEException("SMIMEUtils.parseHeaders() - message headers too long.");
						}
						else {
							if (c == '\r') {
								header.append((char)c);
								c = inStream.read();
							}

							// A missing LF, including end of stream, makes the whole header null.
							if (c != '\n') {
								complete = false;
								break ENTER_BLOCK;
							}
							{
								// Every following line that starts with a space or tab is appended
								// as a continuation, and the mark moves past each accepted line.
								// The reset after the loop then gives back the one byte peeked
								// from the next header.
								header.append((char)c);

								// Set mark before reading the next line
								inStream.mark(10);

								// Loop to check for "folded" headers
								for (c = inStream.read(); isWhitespace(c); c = inStream.read()) {
									while ((isPrintableASCII(c) || isWhitespace(c)) && header.length() < maxsize) {
										header.append((char)c);
										c = inStream.read();
									} // end while

									// Check EOL
									if (header.length() >= maxsize) {
										throw new SMIMEException("SMIMEUtils.parseHeaders() - message headers too long.");
									}
									else {
										if (c == '\r') {
											header.append((char)c);
											c = inStream.read();
										}

										if (c != '\n') {
											complete = false;
											break;
										}
										else {
											header.append((char)c);
											// Set mark for the next line
											inStream.mark(10);
										}
									} // end else
								} // end for loop

								// At least one EOL found, reset stream
								inStream.reset();
							}
						}
					}
				}
			}
			// complete is false for every path that did not end on a well-formed line.
			if (complete) {
				result = header.toString();
			}
			else {
				result = null;
			}

			return result;
		}
		catch (IOException e) {
			throw new SMIMEException("could not read header from input stream", e);
		}
	}

	/**
	 * Collects header lines until parseHeader returns null, which leaves the blank separator line
	 * unread. Each call gets only the budget left, e.g. 60 after a 40-character header when
	 * maxsize is 100, so the total length is bounded. It returns null if the first line is not a
	 * header.
	 */
	static public Vector parseHeaders(InputStream source, int maxsize) throws SMIMEException {
		Vector result = null;
		String header = null;
		int index = 0;

		header = parseHeader(source, maxsize);
		while (header != null && index < maxsize) {
			if (result == null) {
				result = new Vector(10, 5);
			}
			index += header.length();
			result.addElement(header);
			header = parseHeader(source, maxsize - index);
		}
		if (index >= maxsize) {
			throw new SMIMEException("SMIMEUtils.parseHeaders() - message headers too long.");
		}
		return result;
	}

	static public boolean readBoundary(InputStream inputStream, String boundary) throws SMIMEException {
		// With boundary "XY", beginMatch is "\r\n--XY\r\n" (8 bytes) and endMatch is "--XY\r\n" (6
		// bytes), so the buffer holds exactly one beginMatch.
		String beginMatch = "\r\n--" + boundary + "\r\n";
		String endMatch = "--" + boundary + "\r\n";
		boolean foundBoundary = false;
		byte buffer[] = new byte[beginMatch.length()];
		int numBytes = 0;

		try {
			inputStream.mark(buffer.length);
			numBytes = inputStream.read(buffer);
		}
		catch (IOException e) {
			return false;
		}

		if (numBytes > 0) {
			String mString = new String(buffer, 0, numBytes);

			// The bytes read must equal one of the two forms exactly; endMatch can be equal only
			// when the read returned just its 6 bytes.
			if (mString.equals(beginMatch) || mString.equals(endMatch)) {
				foundBoundary = true;
			}
			else {
				try {
					inputStream.reset();
					// a boundary line that begins the stream: what was read past it is given back
					if (mString.startsWith(endMatch)) {
						foundBoundary = inputStream.skip(endMatch.length()) == endMatch.length();
					}
				}
				catch (IOException e) {
					throw new SMIMEException("could not reset the stream after reading boundary", e);
				}
			}
		}

		return foundBoundary;
	}

	/**
	 * Consumes "\r\n" or "\n" and returns true; otherwise it resets so nothing is consumed, even
	 * after a lone CR.
	 */
	static public boolean readEOL(InputStream inputStream) throws SMIMEException {
		boolean result = true;
		int c;

		inputStream.mark(4);

		try {
			c = inputStream.read();
			if (c == '\r') {
				c = inputStream.read();
			}
			if (c != '\n') {
				result = false;
				inputStream.reset();
			}
		}
		catch (IOException e) {
			throw new SMIMEException("could not read EOL from input stream", e);
		}

		return result;
	}

	/**
	 * Copies in 1024-byte chunks until read returns 0 or -1; a null target just drains the source.
	 */
	static public void stream(InputStream source, OutputStream target) throws SMIMEException {
		byte buffer[] = new byte[1024];
		int numRead = 0;

		try {
			do {
				numRead = source.read(buffer);
				if (numRead > 0 && target != null) {
					target.write(buffer, 0, numRead);
				}
			}
			while (numRead > 0);
		}
		catch (IOException e) {
			throw new SMIMEException("could not stream from the input", e);
		}
	}

	/**
	 * Writes each header string's bytes in the platform default charset, then the body. Lines from
	 * parseHeaders already carry their line endings, so nothing is added between them, and no
	 * blank line is added before the body.
	 */
	static public void stream(InputStream source, OutputStream target, Vector headers) throws SMIMEException {
		if (target != null && headers != null) {
			for (int i = 0; i < headers.size(); i++) {
				try {
					target.write(((String)headers.elementAt(i)).getBytes());
				}
				catch (IOException e) {
					throw new SMIMEException(e);
				}
			}
		}
		stream(source, target);
	}
}
