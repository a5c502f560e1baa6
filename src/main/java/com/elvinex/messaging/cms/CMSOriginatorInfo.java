package com.elvinex.messaging.cms;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.coders.ASN1IOUObject;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.jpkiplus.pkcs7.CertificateChain;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509CRL;
import com.elvinex.messaging.utils.ASN1StreamingInterface;
import com.elvinex.messaging.utils.ASNExtContext;
import com.elvinex.messaging.utils.DesecureParams;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This object contains a set of certifcates and CRLs.
 *
 * A CMSOriginatorInfo instance may be created in the following way:
 *
<pre>
 *   1) Via a default constructor.
 *   CMSOriginatorInfo info = new CMSOriginatorInfo();
 *   info.setCertificates(chain);
 *
 *   2) Via an ASN1.Object
 *   CMSOriginatorInfo info = new CMSOriginatorInfo(objfromfile);
 *
 *   3) Via a copy constructor.
 *   CMSOriginatorInfo newInfo = new CMSOriginatorInfo(oldInfo);
</pre>
 */
public class CMSOriginatorInfo implements ASN1Interface, ASN1StreamingInterface, Cloneable {

    /**
     * The certificate chain is held by reference; CRLs are always held as a clone.
     */
    private CertificateChain certificates = null;
    private CRLs crls = null;
    private ASN1Sequence encoded = null;

    /**
     * Creates an empty CMSOriginatorInfo object.
     *
     */
    public CMSOriginatorInfo() { }

    /**
     * Creates a CMSOriginatorInfo object from a ASN1.Object instance.
     *
     *
     *
     * @param  obj The ASN1 object
     * @return A CMSOriginatorInfo object.
     * @exception  ASN1Exception Extracting the object parts
     */
    public CMSOriginatorInfo(ASN1Object obj)
        throws ASN1Exception {
            fromASN1Object(obj);
    }

    /**
     * Creates a CMSOriginatorInfo object from another CMSOriginatorInfo object.
     *
     *
     *
     * @param  info A CMSOriginatorInfo object.
     */
    public CMSOriginatorInfo(CMSOriginatorInfo info) {
        // A null source gives an empty object. The chain is shared with info, because
        // getCertificates returns the live reference, while CRLs are cloned.
        if (info != null) {
            certificates = info.getCertificates();
            crls = info.getCRLs();
        }
    }

    /**
     * Adds a CRL to the CRL list. It doesn't check if it already exists, and
     * does nothing if no CRL list has been set.
     *
     *
     *
     * @param crl The crl to be added
     */
    public void addCRL(JCRYPTO_X509CRL crl) {
        resetEncoded();
        if (crl != null) {
            // Without an existing CRL list the CRL is silently dropped, yet the cache has already
            // been cleared.
            if (crls != null) {
                crls.addCRL(crl);
            }
        }
    }

    /**
     * Adds a chain of certificates to this object. This will add the given
     * certificates to a list of certificates, but it will not check if they
     * are already there.
     *
     *
     *
     * @param  certs The certificates to be added.
     */
    public void addCertificates(CertificateChain certs) {
        resetEncoded();

        // With no chain yet, the given chain becomes the stored one by reference, so later
        // additions also change the caller's chain.
        if (certificates == null) {
            setCertificates(certs);
        } else {
            certificates.addCertificateChain(certs);
        }
    }
    
    /**
     * Clears all members of the object ready for an implicit streaming parse.
     */
    private void clearAll() {
    	this.certificates = null;
    	this.crls = null;
    	resetEncoded();
    }

    /**
     * Converts the CMSOriginatorInfo to a clone of itself.
     *
     *
     *
     * @return The new object
     */
    public Object clone() {
        // As with the copy constructor, the clone shares the certificate chain and gets its own
        // CRLs.
        CMSOriginatorInfo newObj = new CMSOriginatorInfo();

        if (certificates != null) {
            newObj.setCertificates(certificates);
        }

        if (crls != null) {
            newObj.setCRLs(crls);
        }

        return newObj;
    }

    /**
     * Sets the instance by extracting the values from a ASN1.Object. This
     * presumes the object is parsing it correct and uses this information
     * to turn it into the object.
     *
     * @param  obj The ASN1 object to be decoded.
     * @exception  ASN1Exception Extracting the object parts
     */
    public void fromASN1Object(ASN1Object obj)
        throws ASN1Exception {

        // Clearing first makes absent optional fields come out null rather than keeping values
        // from an earlier parse.
        clearAll();
        try {
            ASN1Object tagged = null;
            ASN1Object decoded = null;

            // Certificates.
            try {
                // An ASN1Exception here is taken as an empty sequence: both fields stay null and
                // the method returns normally.
                tagged = obj.getComponent(0);
            } catch (ASN1Exception e) {
                return;
            }

            // Only an implicit [0] is read as certificates; otherwise the same component is tried
            // as the [1] CRLs, so a sequence holding only CRLs still parses.
            if ( (tagged.taggedContext() == ASNExtContext.TAG_IMPLICIT) && (tagged.taggedValue() == 0)) {
                decoded = DERCoder.decodeImplicit(tagged, ASN1.SET);
                certificates = new CertificateChain(decoded);

                try {
                    tagged = obj.getComponent(1);
                } catch (ASN1Exception e) {
                    return;
                }
            }

            // CRLs.
            if ( (tagged.taggedContext() == ASNExtContext.TAG_IMPLICIT) && (tagged.taggedValue() == 1)) {
                decoded = DERCoder.decodeImplicit(tagged, ASN1.SET);
                crls = new CRLs(decoded);
            }
        } catch (CoderException ce) {
            throw new ASN1Exception(ce);
        } catch (Exception e) {
            throw new ASN1Exception(e);
        }
    }

    /**
     * Sets the instance by extracting the values from a stream. This requires the 
     * use of the DesecureParams to decrypt the value, if it was stored as 
     * CMS encrypted data.
     *
     * @param  instrm The ASN1 object to be decoded
     * @param  enparams The CMS encryption parameters
     * @exception  ASN1Exception Extracting the object parts
     */
    public void fromASN1Stream(InputStream instrm, DesecureParams enparams)
        throws ASN1Exception, CoderException {

        // This creates a streaming context which is initially just a
        // wrapper for the input stream
        ASNExtContext asnctx = new ASNExtContext(ASN1.SEQUENCE);

        fromASN1Stream(instrm, enparams, asnctx);
    }
    
    /**
     * Sets the instance by extracting the values from a stream. This requires the 
     * use of the DesecureParams to decrypt the value, if it was stored as 
     * CMS encrypted data.
     *
     * @param  instream The ASN1 object to be decoded
     * @param  dparams The CMS encryption parameters
     * @param  asnctx The context
     * @exception  ASN1Exception Extracting the object parts
     */
    public void fromASN1Stream(InputStream instream, DesecureParams dparams, ASNExtContext asnctx)
        throws ASN1Exception, CoderException
    {
        // clear the things this class wants to achieve
        clearAll();
        
        // Certificates must be read before CRLs from the raw stream, matching the [0], [1] order
        // in which they are written.
        try {
	        // read the OriginatorInfo wrapper
	        ASN1IOUObject taggedobj =  CMSUtils.readTaggedIOUObject(instream, asnctx);
	    	
	    	// read the certificate chain and CRL list
	    	certificates = CMSUtils.readCertificatesFromRawStream(instream);
	    	crls = CMSUtils.readCRLsFromRawStream(instream);
	
	    	// tidy up object
	    	taggedobj.endIOU();
        } catch(CMSException ex) {
        	// A CMSException from the readers is turned into a CoderException; fields read before
        	// the failure stay set.
        	throw new CoderException(ex);
        }
    }

    /**
     * Gets the list of CRLs.
     *
     *
     *
     * @return The CRLs
     */
    public final CRLs getCRLs() {
        CRLs rval = null;

        if (crls != null) {
            rval = (CRLs)crls.clone();
        }

        return rval;
    }
    
    /**
     * Gets the certificate chain. It is not a copy, so changes to it
     * affect this object.
     *
     *
     *
     * @return The certificates, or null
     */
    public final CertificateChain getCertificates() {
        // The live chain is returned, so changes to it bypass resetEncoded and a cached encoding
        // can go stale.
        return certificates;
    }

    /**
     * Resets the encoding
     *
     */
    private void resetEncoded() {
        encoded = null;
    }

    /**
     * Clones a new instance of the CRLs object.
     *
     *
     *
     * @param  list The new CRL list
     */
    public void setCRLs(CRLs list) {
        resetEncoded();

        if (list != null) {
            crls = (CRLs)list.clone();
        } else {
            crls = null;
        }
    }

    /**
     * Sets the certificate chain. It is not copied.
     *
     *
     *
     * @param  chain The certificates
     */
    public void setCertificates(CertificateChain chain) {
        resetEncoded();
        certificates = chain;
    }

    /**
     * Turns the object into an ASN.1 structure, ready for DER encoding. We
     * don't do any field verification here, so this is a simple conversion.
     *
     *
     *
     * @return The ASN1 equivalent.
     * @exception  ASN1Exception creating the object
     */
    public ASN1Object toASN1Object()
        throws ASN1Exception {

        if (encoded == null) {

            // Create the sequence.
            ASN1Sequence sequence = new ASN1Sequence();
            // step is the index of the next component: CRLs land at 0 when there are no
            // certificates and at 1 when there are.
            int step = 0;

            // Add certificates.
            if (certificates != null) {
                sequence.addComponent(certificates);
                // Certificates carry implicit tag [0] and CRLs [1]; fromASN1Object tells them
                // apart only by these tags.
                sequence.setComponentImplicit(step, 0);
                sequence.setComponentOptional(step++, true);
            }

            // Add CRLs.
            if (crls != null) {
                sequence.addComponent(crls);
                sequence.setComponentImplicit(step, 1);
                sequence.setComponentOptional(step, true);
            }
    	
            // Update class variable and return.
            encoded = sequence;
        }

        // The cached sequence is returned, not a copy, until a setter clears it.
        return encoded;
    }

    /**
     * Writes the ASn1ient in DER format to the ouput stream. This is
     * simply a wrapper for the toASNObject().toDEREncoded(), but could
     * possibly be implemented directly.
     *
     *
     * @param os the ouput stream
     * @exception  ASN1Exception creating the object
     * @exception CoderException An exception has occurred
     */
    public void toASN1Stream(OutputStream os)
        throws ASN1Exception, CoderException {

        // This creates a streaming context which is initially just a
        // wrapper for the output stream
        ASNExtContext asnctx = new ASNExtContext(ASN1.SEQUENCE);

        toASN1Stream(os, asnctx);
    }
     
    
    /**
     * Writes the ASnciient in DER format to the ouput stream. This is
     * simply a wrapper for the toASNObject().toDEREncoded(), but could
     * possibly be implemented directly.
     *
     *
     * @param output the ouput stream
     * @param asnctx the ASn context
     * @exception  ASN1Exception creating the object
     * @exception CoderException An exception has occurred
     */
    public void toASN1Stream(OutputStream output, ASNExtContext asnctx)
        throws ASN1Exception, CoderException {

        // begin using the passed in stream
        ASN1IOUObject taggedobj = CMSUtils.writeTaggedIOUObject(output, asnctx);

        // add the certificates
        if (certificates != null) {
            ASN1Object certobj = certificates.toASN1Object();
           	certobj.setImplicit(0);

            // Certificates must be added before CRLs so the [0], [1] order matches what
            // fromASN1Stream reads.
            taggedobj.addComponent(certobj);
        }

        // add the CRLs
        if (crls != null) {
            ASN1Object crlobj = crls.toASN1Object();
            crlobj.setImplicit(1);

            taggedobj.addComponent(crlobj);
        }

        // tidy up object
        taggedobj.endIOU();
    }
}
