package com.elvinex.messaging.smime;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.coders.Base64InputStream;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.messaging.cms.CMSContentInfo;
import com.elvinex.messaging.cms.CMSDigestInfo;
import com.elvinex.messaging.cms.CMSSignerInfos;
import com.elvinex.messaging.cms.CMSUtils;
import com.elvinex.messaging.cms.content.CMSData;
import com.elvinex.messaging.cms.content.CMSSignedContentFactory;
import com.elvinex.messaging.cms.content.CMSSignedData;
import com.elvinex.messaging.utils.DesecureParams;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * An S/MIME multipart/signed message with the cleartext as the first part and a base64-encoded
 * application/pkcs7-signature as the second.
 */
public class SMIMEClearsignedFormat
    extends SMIMEFormat
{
private String boundary = null;
private InputStream inputStream = null; // the input stream used to construct this object

/**
 * Headers built by setDefaultSignatureHeaders each end with CRLF, so they can be concatenated as
 * they are.
 */
private Vector signatureHeaders = null; // ordered Vector of String

private String preamble = null;
private String postamble = null;

/**
* Create an SMIMEClearsignedFormat.
*/
public SMIMEClearsignedFormat()
{
}

/**
* Create a clone of an SMIMEClearsignedFormat.
*
* @param original the original object
*/
public SMIMEClearsignedFormat(SMIMEClearsignedFormat original)
{
    // The input stream is shared with the original rather than copied. The signature headers come
    // from getSignatureHeaders(), so the clone has its own Vector.
    super(original);

    if (original != null) {
        boundary = original.getBoundary();
        inputStream = original.getInputStream();
        signatureHeaders = original.getSignatureHeaders();
        preamble = original.getPreamble();
        postamble = original.getPostamble();
    }
}

/**
* Create an SMIMEClearsignedFormat from signed content.
*
* @param inputStream the input stream to use for the signed data.
* If the cleartext is set by {@link com.elvinex.messaging.smime.SMIMEFormat#setContent(Object, String) setContent()}
* or {@link com.elvinex.messaging.smime.SMIMEFormat#setContentInfo(CMSContentInfo) setContentInfo()},
* then the inputStream may be null.
* Otherwise the input stream is a stream that contains the cleartext. The cleartext is signed during
* the phase in which the SMIMEClearsignedFormat is written.
* @param content the signed content info.
*/
public SMIMEClearsignedFormat(InputStream inputStream, CMSContentInfo content)
{
    this.inputStream = inputStream;
    setContentInfo(content);
    // read() replaces this default with the filename found in the signature headers.
    contentFilename = new String("smime.p7s"); // set the default filename, replace if there is a filename in the header
}

/**
* Creates an <code>SMIMEClearsignedFormat</code> from an input stream.
* This constructor assumes that <code>headers</code> contains a <code>Content-Type</code> and parses the stream using
* that content type. It will throw an exception if there is no <code> Content-Type</code> header.
*
* @param inputStream the input stream to parse
* @param params the decoding parameters
* @param headers  the MIME headers for the stream, usually parsed from the start of the stream
* @param factories the content factories used to create the content objects
*/
public SMIMEClearsignedFormat(InputStream inputStream, // an input stream
                              DesecureParams params,
                              Vector headers,
                              Vector factories)
                                                             throws SMIMEException,
                                                                    IOException
{
    // Setting the headers first makes read() skip parsing them from the stream.
    setHeaders(headers);

    read(inputStream, params, factories);
}

/**
* Adds a signature header.
*
* @param header a signature header
*/
public void addSignatureHeader(String header)
{
    // The Vector is created on first use; headers keep their order of addition.
    if (signatureHeaders == null) signatureHeaders = new Vector();
    signatureHeaders.addElement(header);
}

public Object clone()
{
    return new SMIMEClearsignedFormat(this);
}

public String getBoundary()
{
    String val = null;
    if (boundary != null) val = new String(boundary);
    return val;
}

public InputStream getInputStream()
{
    return inputStream;
}

public String getPostamble()
{
    String val = null;
    if (postamble != null) val = new String(postamble);
    return val;
}

public String getPreamble()
{
    String val = null;
    if (preamble != null) val = new String(preamble);
    return val;
}

public String getSignatureHeader(String headerName)
                                                   throws IOException
{
    String headerVal = null;

    if (signatureHeaders == null) return headerVal;

    for (int i=0; i<signatureHeaders.size(); i++) {
        // All headers are scanned, so when a name repeats, the last match wins. Returns null when
        // there is no match or there are no headers.
        if (SMIMEUtils.isHeaderName((String) signatureHeaders.elementAt(i), headerName)) {
            headerVal = new String((String) signatureHeaders.elementAt(i));
        }
    }

    return headerVal;
}

/**
* Gets the signature headers.
*
* @return the headers in a Vector of Strings. The actual Strings contained in the Vector (not copies)
* are returned.
*/
public Vector getSignatureHeaders()
{
    Vector headers = null;
    if (signatureHeaders != null) {
        headers = (Vector) signatureHeaders.clone(); // clone to prevent accidental updates
    }
    return headers;
}

/**
* Gets the signature headers as a single string.
*
* @return the headers in a String.
*/
public String getSignatureHeadersString()
{
    // Returns an empty string, not null, when there are no signature headers.
    String headers = new String();

    if (signatureHeaders == null) return headers;

    for (int i=0; i<signatureHeaders.size(); i++) {
        headers += (String) signatureHeaders.elementAt(i);
    }

    return headers;
}

private boolean hasPreamble(BufferedInputStream is)
                                                throws SMIMEException
{
    try {
        /*
         * Look ahead for the boundary without consuming the stream
         */
        final int size = 10;
        // Look ahead 10 bytes and reset, so the caller still reads from the same position. With no
        // preamble, the part begins "\r\n--" followed by the boundary, so the boundary is found at
        // index 4 (index 2 without the CRLF). Any later index, or none at all, is treated as a
        // preamble.
        is.mark(size); // assuming that the first boundary does not occur within the first size characters
        byte[] buf = new byte[size];
        is.read(buf);
        int pos = SMIMEUtils.findPartialByteArray(buf, 0, buf.length, boundary.getBytes());
        is.reset();

        // A pos of 0 to 4 means the boundary sits at the start, possibly after a CRLF and the "--"
        // prefix.
        if ((pos > 4) || (pos == -1)) {
            // found preamble or did not find boundary
            return true;
        }
        // at beginning
        return false;
    }
    catch (IOException e) {
        throw new SMIMEException(e);
    }
}

public boolean isClearsigned()
{
    return true;
}

/**
* Reads an S/MIME clearsigned message from an input stream.
* The cleartext is written to the content output stream of the decoding parameters.
*/
public void read(InputStream is, // the S/MIME message to verify and output
                 DesecureParams parms, // the decoding parameters
                 Vector factories) // the content factories
                                         throws SMIMEException
{
    //
    // 1. Read in headers (this may have been done by the constructor)
    //
    BufferedInputStream bis = null;
    // mark()/reset() in hasPreamble need a BufferedInputStream. An existing one is reused so that
    // bytes it has already buffered are not lost to a second buffer.
    if (!(is instanceof BufferedInputStream)) bis = new BufferedInputStream(is);
    else bis = (BufferedInputStream) is;

    // Headers are parsed here only when no constructor or caller supplied them; their length is
    // bounded by the parameters.
    if (headers == null) {
        // parse the headers from the input stream
        headers = SMIMEUtils.parseHeaders(bis,
                                          parms.getMaximumHeaderLength());
    }

    //
    // 2. Check for multipart/signed content-type
    //
    String contentType = SMIMEUtils.findHeader(headers, SMIMEUtils.CONTENT_TYPE);
    if(contentType == null) {
        throw new SMIMEException("SMIMEClearsignedFormat.read() - could not find Content-Type in S/MIME message");
    }
    if (!SMIMEUtils.isMultipartSignedContentType(contentType)) {
        throw new SMIMEException("SMIMEClearsignedFormat.read() - Message is not multipart/signed");
    }

    //
    // 3. retrieve boundary string and micalg header
    //
    boundary = SMIMEUtils.getMIMEParameter(contentType, "boundary");
    if (boundary == null) {
        // no boundary
        throw new SMIMEException("SMIMEClearsignedFormat.read() - could not find boundary in Content-Type");
    }
    String micalg = SMIMEUtils.getMIMEParameter(contentType, "micalg");
    ByteArrayOutputStream streamBuf = null;

    //
    // 4. see if there is a preamble - the message input stream will be after the preamble if there is one
    //
    if (hasPreamble(bis)) {
        // should be positioned at start of boundary if there is a preamble
        //
        // 5. Read preamble
        //
        if (!SMIMEUtils.readEOL(bis)) {
            throw new SMIMEException("SMIMEClearsignedFormat.read() - could not read end of headers");
        }

        streamBuf = new ByteArrayOutputStream();
        InputStream mis = null;
        try {
            mis = new SMIMEMultipartInputStream(bis, // parent input stream
                                                boundary); // boundary
        }
        catch (IOException e) {
            throw new SMIMEException(e);
        }
        SMIMEUtils.stream(mis, streamBuf);
        preamble = streamBuf.toString();
    }

    //
    // 6. Skip past initial boundary
    //
    if (!SMIMEUtils.readBoundary(bis, boundary)) {
        throw new SMIMEException("SMIMEClearsignedFormat.read() - could not find boundary");
    }
    //
    // 7. Get the digest algorithms
    //
    Vector digestAlgorithms = SMIMEUtils.getDigestAlgorithms(micalg);
    Vector digestStreams = null;

    //
    // 8. Read in clearsigned content - this includes the binary contents of the message.
    //
    InputStream mis = null;
    try {
        mis = new SMIMEMultipartInputStream(bis, // parent input stream
                                            boundary); // boundary
    }
    catch (IOException e) {
        throw new SMIMEException(e);
    }

    try {
        // No output stream is given, so the digest streams only read. The cleartext is digested as
        // it is passed to the content output stream.
        digestStreams = CMSUtils.getDigestStreams(mis, // input stream
                                                  null, // output stream
                                                  digestAlgorithms);
    }
    catch (Exception e) {
        throw new SMIMEException("SMIMEClearsignedFormat.read() - could not get the digest streams", e);
    }
    // Element 0 is used below, so an empty result is rejected here.
    if ((digestStreams == null) || (digestStreams.size() <= 0)) {
        throw new SMIMEException("SMIMEClearsignedFormat.read() - could not get digests from signerInfos");
    }

    //
    // 9. Read all of the clearsigned contents in this multipart
    //
    CMSDigestInfo digest = (CMSDigestInfo) digestStreams.elementAt(0);
    InputStream digestedStream = digest.getInputStream();
    // Only the first digest entry's stream is read; that read consumes the whole first MIME part.
    SMIMEUtils.stream(digestedStream, // input
                      parms.retrieveContentOutputStream()); // output

    try {
        // This must run after the cleartext has been fully read, so that the results cover the
        // whole first part.
        CMSUtils.updateDigestResults(digestStreams);
    }
    catch (Exception e) {
        throw new SMIMEException("SMIMEClearsignedFormat.read() - could not digest the message content", e);
    }

    //
    // End of clearsigned contents
    //
    if (!SMIMEUtils.readBoundary(bis, boundary)) {
        throw new SMIMEException("could not read boundary");
    }

    //
    // Start of signature
    //
    //
    // 10. Parse the headers - these will be the signature headers
    //
    signatureHeaders = SMIMEUtils.parseHeaders(bis, parms.getMaximumHeaderLength());

    //
    // 11. Set filename
    //
    contentFilename = SMIMEUtils.getFilename(signatureHeaders);

    //
    // 12. Make sure it is base64 encoded
    //
    contentType = SMIMEUtils.findHeader(signatureHeaders, SMIMEUtils.CONTENT_TYPE);

    if (contentType == null) {
        throw new SMIMEException("SMIMEClearsignedFormat.read() - could not find Content-Type in S/MIME signature");
    }
    if (!SMIMEUtils.isPKCS7SignatureContentType(contentType)) {
        throw new SMIMEException("SMIMEClearsignedFormat.read() - Signature content-type isn't application/pkcs7-signature");
    }
    // Only base64 is accepted; any other transfer encoding ends in the exception below.
    String contentTransferEncoding = SMIMEUtils.findHeader(signatureHeaders, "Content-Transfer-Encoding");

    if (contentTransferEncoding == null) {
        throw new SMIMEException("SMIMEClearsignedFormat.read() - No content-transfer-encoding specified");
    }
    if (SMIMEUtils.isBase64Encoding(contentTransferEncoding)) {
        InputStream sis = null;
        InputStream cis = null;
        InputStream bufis = null;

        try {
            sis = new SMIMEMultipartInputStream(bis, // parent input stream
                                                boundary + "--"); // closing boundary
            cis = new Base64InputStream(sis); // filter which will decode
            bufis = new BufferedInputStream(cis);
        }
        catch (IOException e) {
            throw new SMIMEException(e);
        }

        //
        // 13. Parse the content-info from the input stream
        //
        try {
            if (digestStreams != null) {
                // The digest results are stored in the parameters before the signature is parsed,
                // because signer verification happens while the CMSContentInfo is constructed.
                parms.setDigestResults(digestStreams);
            }
            contentInfo = new CMSContentInfo(bufis, //   input stream
                                             parms, // decrypt and verify signers
                                             factories, // content factories
                                             null); // algorithm ID paramters
        }
        catch (ASN1Exception e) {
            throw new SMIMEException("could not parse ASN1 of content-info", e);
        }
        catch (CoderException e) {
            throw new SMIMEException("could not decode the content-info", e);
        }

        //
        // 14. Read the closing boundary
        //
        if (!SMIMEUtils.readBoundary(bis, // input stream
                                     boundary +                                             // boundary
                                     "--")) {                                               // located at end of boundary
            throw new SMIMEException("could not read boundary");
        }

        //
        // 15. Capture postamble
        //
        streamBuf = new ByteArrayOutputStream();
        // Everything after the closing delimiter, up to end of stream, becomes the postamble.
        SMIMEUtils.stream(bis, streamBuf);
        postamble = streamBuf.toString();
    }
    else {
        throw new SMIMEException("SMIMEClearsignedFormat.read() - Not base64 encoded");
    }
}

private void setHeadersFromContent()
                                                   throws SMIMEException
{
    if (contentInfo == null) {
        throw new SMIMEException("SMIMEClearsignedFormat.setHeadersFromContent() - no content");
    }

    //
    // Add MIME-Version
    //
    String contentHeader = new String("MIME-Version: 1.0\r\n");
    // Each header is added only when absent, so headers a caller has already set are kept.
    if (getHeader(new String("MIME-Version")) == null) {
        addHeader(contentHeader);
    }

    //
    // Add Content-Type: multipart/signed
    //
    if (getHeader(new String("Content-Type")) == null) {
        contentHeader = new String("Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"");

        // The micalg value is derived from the signed data's digest algorithms. It is folded onto
        // its own line with CRLF and a tab.
        String micAlgs = SMIMEUtils.getMicAlgs((CMSSignedData) contentInfo.getContent());
        contentHeader += new String(";\r\n\tmicalg=") + micAlgs;
        if (boundary == null) {
            // A boundary that was read or set earlier is kept; otherwise one is generated once and
            // stored for write().
            boundary = SMIMEUtils.createBoundary();
        }
        contentHeader += new String("; boundary=\"") + boundary + new String("\""); // create and save the boundary value as well
        contentHeader += new String("\r\n");
        addHeader(contentHeader);
    }
}

/**
* Sets the postamble. This is text that can be written after the S/MIME message.
*
* @param postamble the postamble that is text printed after the S/MIME message.
* If <i>postamble</i> is null, then the postamble is cleared.
*/
public void setPostamble(String postamble)
{
    if (postamble != null) {
        this.postamble = new String(postamble);
    }
    else this.postamble = null;
}

/**
* Sets the preamble. This is a prefix that can be written before the S/MIME message.
*
* @param preamble the preamble that is text printed before the S/MIME message.
* If <i>preamble</i> is null, then the preamble is cleared.
*/
public void setPreamble(String preamble)
{
    if (preamble != null) {
        this.preamble = new String(preamble);
    }
    else this.preamble = null;
}

/**
* Sets the complete signature headers.
*
* @param headers a list of MIME signature headers.
*/
public void setSignatureHeaders(Vector headers)
{
    if (headers != null) {
        // make a copy of the Strings
        signatureHeaders = (Vector) headers.clone();
    }
    else signatureHeaders = null;
}

private void setDefaultSignatureHeaders()
                                                   throws SMIMEException
{
    //
    // Add Content-Type: application/pkcs7-signature
    //
    String contentHeader = new String("Content-Type: application/pkcs7-signature");
    // contentFilename defaults to "smime.p7s" in the content constructor. When it is null, the
    // name and filename parameters are left out.
    if (contentFilename != null) {
        contentHeader += new String(";\r\n\tname=\"") + contentFilename + new String("\"");
    }
    contentHeader += "\r\n";
    addSignatureHeader(contentHeader);

    //
    // Add Content-Transfer-Encoding: base64
    //
    contentHeader = new String("Content-Transfer-Encoding: base64\r\n");
    addSignatureHeader(contentHeader);

    //
    // Add Content-Disposition: attachment; filename=<filename>
    //
    contentHeader = new String("Content-Disposition: attachment");
    if (contentFilename != null) {
        contentHeader += new String("; filename=") + contentFilename;
    }
    contentHeader += "\r\n";
    addSignatureHeader(contentHeader);
}

/**
* Writes the S/MIME message to an output stream.
*
* @param os the output stream to write the clearsigned message to
*/
public void write(OutputStream os)
                                  throws SMIMEException
{
    //
    // 1. Make sure that the content has been created or read
    //
    if (contentInfo == null) {
        throw new SMIMEException("SMIMEClearsignedFormat.write(OutputStream out) - no content to write");
    }

    //
    // 2. Make sure that the content is signed
    //
    if (!CMSSignedContentFactory.isSignedData(contentInfo)) {
        throw new SMIMEException("SMIMEClearsignedFormat.write(OutputStream out) - can only create S/MIME clearsigned from signed content");
    }

    //
    // 3. Make sure that there are signerinfos - it must have been signed
    //
    CMSSignedData signedData = (CMSSignedData) contentInfo.retrieveContent();
    // A clearsigned message needs at least a signerInfos object to fill with digests later.
    CMSSignerInfos signerInfos = signedData.retrieveSignerInfos();
    if (signerInfos == null) {
        throw new SMIMEException("SMIMEClearsignedFormat.write(OutputStream out) - signed content must contain signerInfos");
    }

    //
    // 4. Make sure that the content is not the internal content of the CMSContentInfo
    //
    if (signedData.hasContentInputStream() || signedData.hasContentBytes()) {
        throw new SMIMEException("SMIMEClearsignedFormat.write(OutputStream out) - content already has input stream or data - if you clearsign, you cannot set the content data");
    }

    //
    // 5. Create a CMS data object and set it as the encapsulated content
    //
    if (!signedData.hasEncapsulatedContent()) {
        // An empty CMSData stands in as the encapsulated content, so the signed data still names a
        // content type.
        signedData.setEncapsulatedContent(new CMSData());
    }

    //
    // 6. Set the headers if required
    //
    if (headers == null) {
        // Headers are generated only when none were given. That step also creates the boundary
        // used by every delimiter below.
        setHeadersFromContent();
    }

    //
    // 7. Write headers
    //
    try {
        os.write(getHeadersString().getBytes());
        os.write("\r\n".getBytes());

        //
        // 8. Write preamble
        //
        if (preamble != null) {
            os.write(preamble.getBytes());
        }
        // The CRLF before "--" belongs to the delimiter, not to the preamble or the content before
        // it.
        os.write("\r\n--".getBytes());
        os.write(boundary.getBytes());
        os.write("\r\n".getBytes());

        //
        // 9. Write content
        //
        Vector digestStreams = null;
        Vector digestAlgorithms = signerInfos.getDigestAlgorithms();

        try {
            // Passing os as the output stream means every cleartext byte written through the
            // digest stream is digested and sent to os at the same time.
            digestStreams = CMSUtils.getDigestStreams(null, // input stream
                                                      os, // output stream
                                                      digestAlgorithms);
        }
        catch (CoderException e) {
            throw new SMIMEException(e);
        }
        catch (ASN1Exception e) {
            throw new SMIMEException(e);
        }

        if ((digestStreams == null) || (digestStreams.size() <= 0)) {
            throw new SMIMEException("SMIMEClearsignedFormat.write(OutputStream out) - could not get digests from signerInfos");
        }

        CMSDigestInfo digest = (CMSDigestInfo) digestStreams.elementAt(0);
        OutputStream digestedStream = digest.getOutputStream(); // digests the cleartext while writing it to os
        // 128-byte chunks. A read of 0 bytes writes nothing; the loop stops at -1.
        int INPUT_BUFFER_SIZE = 128;
        byte[] buf = new byte[INPUT_BUFFER_SIZE];
        int bytesRead = 0;

        // inputStream is read to end of stream. Writing consumes it, so a second write from the
        // same object, or from a clone sharing the stream, gets no cleartext.
        while ((bytesRead = inputStream.read(buf)) >= 0) {
            digestedStream.write(buf, 0, bytesRead);
        }

        try {
            CMSUtils.updateDigestResults(digestStreams);
            // The digest values must be filled into the signer infos before contentInfo is
            // serialized below, or the signature would not cover this cleartext.
            signerInfos.fillDigestValues(digestStreams, true);
        }
        catch (Exception e) {
            throw new SMIMEException(e);
        }

        //
        // 10. Write boundary for signatures
        //
        os.write("\r\n--".getBytes());
        os.write(boundary.getBytes());
        os.write("\r\n".getBytes());

        //
        // 11. Write signature headers
        //
        if (signatureHeaders == null) {
            // Default signature headers are generated only when none were set or read.
            setDefaultSignatureHeaders();
        }
        os.write(getSignatureHeadersString().getBytes());
        // This blank line ends the signature headers before the base64 body.
        os.write("\r\n".getBytes());

        //
        // 12. Write signature base64 encoded
        //
        SMIMEBase64OutputStream base64OutputStream = null;

        try {
            base64OutputStream = new SMIMEBase64OutputStream(os);
            contentInfo.toASN1Stream(base64OutputStream);
            // This must be called before the closing delimiter is written, so all of the encoded
            // signature comes before it.
            base64OutputStream.finish();
        }
        catch (Exception e) {
            throw new SMIMEException(e);
        }

        //
        // 13. Write closing boundary and postamble
        //
        os.write("\r\n--".getBytes());
        os.write(boundary.getBytes());
        // The trailing "--" marks the closing delimiter, which read() looks for when it parses the
        // signature.
        os.write("--\r\n".getBytes());

        if (postamble != null) {
            os.write(postamble.getBytes());
        }
    }
    catch (IOException e) {
        throw new SMIMEException("could not write clearsigned message", e);
    }
}
}
