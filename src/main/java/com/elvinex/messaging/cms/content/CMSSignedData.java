/*
 * Models a CMS SignedData structure: a version, digest algorithm identifiers, the encapsulated
 * content info, optional certificates and CRLs, and the signer infos. It can be filled from a
 * decoded ASN.1 object or read piece by piece from a stream, and written back as an ASN.1 sequence
 * or straight to an output stream. The built sequence is cached, and every mutator that changes
 * encoded fields drops the cache so the next toASN1Object rebuilds it. sign() digests the content
 * and has the signer infos sign those digests. verify() digests the content and checks the signer
 * infos against the embedded or vault certificates. Both parse paths also try verify() and ignore
 * its outcome.
 */
package com.elvinex.messaging.cms.content;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Integer;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1OctetString;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jcrypto.asn1.ASN1Set;
import com.elvinex.jcrypto.asn1.ASN1SetOf;
import com.elvinex.jcrypto.coders.ASN1IOUObject;
import com.elvinex.jcrypto.coders.BERCoder;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.coders.DERCoder;
import com.elvinex.jcrypto.pkcs.AlgorithmIdentifier;
import com.elvinex.jcrypto.utils.OIDs;
import com.elvinex.jpkiplus.pkcs7.CertificateChain;
import com.elvinex.jpkiplus.vaults.Vault;
import com.elvinex.jpkiplus.vaults.VaultException;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509CRL;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate;
import com.elvinex.messaging.cms.CMSContentInfo;
import com.elvinex.messaging.cms.CMSEncapsulatedContentInfo;
import com.elvinex.messaging.cms.CMSException;
import com.elvinex.messaging.cms.CMSSignerIdentifier;
import com.elvinex.messaging.cms.CMSSignerInfo;
import com.elvinex.messaging.cms.CMSSignerInfos;
import com.elvinex.messaging.cms.CMSUtils;
import com.elvinex.messaging.cms.CRLs;
import com.elvinex.messaging.ess.ESSReceiptContentFactory;
import com.elvinex.messaging.utils.ASNExtContext;
import com.elvinex.messaging.utils.DesecureParams;
import com.elvinex.messaging.utils.MessagingContent;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Implements both CMSContent and MessagingContent, so a signed-data object can itself be nested as
 * content; its content accessors defer to the encapsulated content.
 */
public class CMSSignedData implements CMSContent, MessagingContent	
{

    /**
     * Starts at 1; parsing accepts only 1 or 3, and updateVersion recomputes it before each
     * encoding.
     */
    private int version = 1;
    /**
     * Holds AlgorithmIdentifier elements; sign, verify and both encoders replace it with the
     * signer infos' digest algorithms.
     */
    private Vector digestAlgorithms = null;		// set of AlgorithmIdentifiers
    private CMSContentInfo encapsulatedContentInfo = null;
    private CertificateChain certificates = null;		// OPTIONAL
    private CRLs crls = null;			// OPTIONAL
    private CMSSignerInfos signerInfos = null;
    /**
     * Passed to CMSEncapsulatedContentInfo while parsing, so it must be set through
     * setContentFactories before fromASN1Object or fromASN1Stream is called; toASN1Object builds
     * its own local list instead.
     */
    private Vector contentFactories = null; // specifies factories for decoding
                                    	    // specific types of CMS content
                                    	    // during ASN1 parsing
    private ASN1Sequence cachedSequence = null;
    /**
     * Set only by sign(); once non-null, later sign() calls reuse these digests instead of
     * recomputing them.
     */
    private Vector cmsDigestInfos = null;
    private MessagingContent internalMessage = null;
    /**
     * Set by setCertsOnly; isCertsOnly can also report true without it when there are no signers
     * and no content.
     */
    private boolean certsOnly = false;
    private static boolean verifyOnly = false;
    /**
     * Decoded copy of the encoded content info that toASN1Object places in the output sequence.
     */
    private CMSContentInfo encodedContentInfo = null;
    /**
     * Placeholder content carrying only the content type, used when encoding a certs-only
     * structure.
     */
    private CMSDefaultContent defaultContent = null;


    // creates an empty CMSSignedData
    public CMSSignedData()
    {

    }

    // creates a CMSSignedData from the specified sequence
    public CMSSignedData(ASN1Object asn1Object) throws ASN1Exception
    {
        // fromASN1Object also attempts verify(), so construction can touch signer infos and load
        // vault certificates.
        fromASN1Object(asn1Object);
    }
    
    // creates a CMSSignedData and copies all the attributes from another
    // CMSSignedData object
    public CMSSignedData(CMSSignedData cmsSignedData)
    {
        // A null source leaves an empty object with version 1.
        if (cmsSignedData != null)
    	{
    	    version = cmsSignedData.getVersion();
    	    // getDigestAlgorithms gives a shallow clone, so the AlgorithmIdentifier elements are
    	    // shared with the source.
    	    digestAlgorithms = cmsSignedData.getDigestAlgorithms();
    	    // getEncapsulatedContent clones the content, or returns null when there is none.
    	    encapsulatedContentInfo = new CMSEncapsulatedContentInfo(
        		    	cmsSignedData.getEncapsulatedContent());
    	    // getCertificates returns the field itself, so both objects share one CertificateChain
    	    // instance.
    	    certificates = cmsSignedData.getCertificates();
    	    // getCRLs and getSignerInfos both return new wrappers built from the source's
    	    // collections.
    	    crls = cmsSignedData.getCRLs();
    	    signerInfos = cmsSignedData.getSignerInfos();
    	    // The cached sequence, content factories, internal message and digest infos are not
    	    // carried over.
    	    certsOnly = cmsSignedData.certsOnly;
    	}
    }
    
    public CMSSignedData(InputStream is,
    	    	    	    		DesecureParams desecureParams,
    	    	    	    		ASNExtContext tagged)
		throws ASN1Exception, CoderException
    {
	// The tagged context states how the structure is wrapped; see fromASN1Stream.
	fromASN1Stream(is, desecureParams, tagged);
    }

    public void addCRL(JCRYPTO_X509CRL crl)
    {
        // Any change drops the cached encoding so toASN1Object rebuilds it.
        clearCache();
        // A null CRL is ignored; the CRLs container is created on first use.
        if (crl != null)
    	{
            if (crls == null)
    	    {
                crls = new CRLs();
    	    }
            crls.addCRL(crl);
    	}
    }

    public void addCertificate(X509Certificate certificate)
    {
        clearCache();
        if (certificate != null)
    	{
            if (certificates == null)
    	    {
                certificates = new CertificateChain();
    	    }
            // The cast requires a JCRYPTO_X509Certificate; any other X509Certificate subclass
            // throws ClassCastException.
            certificates.addCertificate((JCRYPTO_X509Certificate)certificate);
    	}
    }

	public void addCertificates(CertificateChain chain)
    {
        clearCache();
        if (certificates == null)
    	{
    	    // With no chain yet, the caller's chain is adopted rather than copied, so later
    	    // additions also change it.
    	    setCertificates(chain);
    	}
        else
    	{
    	    // Otherwise the given chain's certificates are appended to the existing chain.
    	    certificates.addCertificateChain(chain);
    	}
    }

	public void addDigestAlgorithms(Vector digestAlgorithms) throws CMSException
	{
	    // Stores the caller's vector directly, with no clone and no cache clear, unlike
	    // setDigestAlgorithms.
	    this.digestAlgorithms =	digestAlgorithms;
	}

	public void addSignerInfo(CMSSignerInfo signerInfo)
    {
        clearCache();
        if (signerInfo != null)
    	{
    	    if (signerInfos == null)
    	    {
                signerInfos = new CMSSignerInfos();
    	    }
            signerInfos.addSignerInfo(signerInfo);
    	}
    }
    
    public Object clone()
    {
        // Copies through the copy constructor, with the same sharing and omissions.
        return new CMSSignedData(this);
    }
    
    public void fromASN1Object(ASN1Object asn1Object) throws ASN1Exception
    {
        try
    	{
            // A wrapping octet string is BER-decoded first to reach the inner sequence.
            if (asn1Object instanceof ASN1OctetString)
    	    {
                cachedSequence = (ASN1Sequence)BERCoder.decode(((
        		    ASN1OctetString)asn1Object).getValue());
    	    }
            else
    	    {
                cachedSequence = (ASN1Sequence)asn1Object;
    	    }

            // Advances past each component read, including the optional certificate and CRL
            // fields.
            int componentIndex = 0;

            // parse version
            version = ((ASN1Integer)cachedSequence.getComponent(
                    componentIndex++)).getIntValue();
            // Any other version, for example 2, aborts parsing.
            if (version != 1 && version != 3)
    	    {
                throw new ASN1Exception("SignedData version unknown");
    	    }
           
            // parse digest algorithms
            ASN1SetOf asn1SetOf = (ASN1SetOf)cachedSequence.getComponent(
        		    componentIndex++);
            // Appends to an existing list rather than replacing it, so parsing twice duplicates
            // entries; fromASN1Stream starts a new vector.
            if (digestAlgorithms == null)
    	    {
                digestAlgorithms = new Vector();  
    	    }
            for (int i = 0; i < asn1SetOf.getNumberOfComponents(); i++)
    	    {
                digestAlgorithms.addElement(new AlgorithmIdentifier(
        		    asn1SetOf.getComponent(i)));
    	    }

            // parse encapsulated content info
            ASN1Sequence asn1Sequence = (ASN1Sequence)cachedSequence.
        		    getComponent(componentIndex++);
            // Content factories given earlier choose how the inner content is decoded.
            encapsulatedContentInfo = new CMSEncapsulatedContentInfo(
        		    asn1Sequence, contentFactories);

            // parse certificates, if present
            asn1Object = cachedSequence.getComponent(componentIndex++);
            // Certificates, when present, are a [0] IMPLICIT SET; if the tag doesn't match,
            // asn1Object is kept as the candidate for the CRLs.
            if (asn1Object.taggedContext() == ASNExtContext.TAG_IMPLICIT &&
        	    asn1Object.taggedValue() == 0)
    	    {
                // Reinterprets the implicitly tagged value as a SET before building the chain.
                ASN1Object decodedObject = DERCoder.decodeImplicit(asn1Object,
        		    ASN1.SET);
                certificates = new CertificateChain(decodedObject);
    		asn1Object = cachedSequence.getComponent(componentIndex++);
    	    }

            // parse crls, if present
            if (asn1Object.taggedContext() == ASNExtContext.TAG_IMPLICIT &&
        	    asn1Object.taggedValue() == 1)
    	    {
                // CRLs, when present, are a [1] IMPLICIT SET; after both optional fields,
                // asn1Object holds the signer infos.
                ASN1Object decodedObject = DERCoder.decodeImplicit(
                		    asn1Object, ASN1.SET);
                crls = new CRLs(decodedObject);
                asn1Object = cachedSequence.getComponent(componentIndex++);
            }

            // parse signer infos
            signerInfos = new CMSSignerInfos(asn1Object);

    		// Verification is tried but its result and exceptions are discarded, so unverifiable
    		// data still parses; as a side effect, verify() overwrites digestAlgorithms and may
    		// fill certificates from vaults.
    		try{
    			// try to verify; failures are ignored while parsing
    			verify();
    		}catch(Exception e){
    		}
    	}
        catch (Exception e)
    	{
            // Every failure, including a ClassCastException from an unexpected structure, is
            // rethrown as ASN1Exception.
            throw new ASN1Exception("CMSSignedData.fromASN1Object() - ", e);
    	}
    }

    public void fromASN1Stream(InputStream is, DesecureParams desecureParams)
		throws ASN1Exception, CoderException
    {
	// By default the stream must start with an untagged SEQUENCE.
	fromASN1Stream(is, desecureParams,
			new ASNExtContext(ASN1.SEQUENCE));
    }

    public void fromASN1Stream(InputStream is, DesecureParams desecureParams,
    	    	    		ASNExtContext tagged)
		throws ASN1Exception, CoderException
    {
	ASN1IOUObject iouObject = null;
	// An octet-string wrapper is read and skipped, and a plain SEQUENCE is then expected inside
	// it.
	if (tagged.innerTag().equals(ASN1.OCTET_STRING))
	{
	    CMSUtils.readTaggedIOUObject(is, tagged);
	    tagged = new ASNExtContext(ASN1.SEQUENCE);
	}
	// Opens the SignedData sequence; its components are pulled in order through getNextComponent.
	ASN1IOUObject iouSequence = CMSUtils.readTaggedIOUObject(is,
				tagged);

	// parse version
	iouObject = iouSequence.getNextComponent();
	// Same rule as fromASN1Object: only version 1 or 3 is accepted.
	version = ((ASN1Integer)iouObject.getValue()).getIntValue();
	if(version != 1 && version != 3)
	    throw new ASN1Exception("CMSSignedData::fromASN1Stream" +
		" - SignerInfo version " +
		version + " unknown");

	// parse digest algorithms
	iouObject = iouSequence.getNextComponent();
	ASN1SetOf digestAlgorithmSet = (ASN1SetOf)iouObject.getValue();
	// Replaces any existing algorithm list.
	digestAlgorithms = new Vector();
	for(int i = 0;
		i < digestAlgorithmSet.getNumberOfComponents(); i++)
	    digestAlgorithms.addElement(
		new AlgorithmIdentifier(
		digestAlgorithmSet.getComponent(i)));

	// parse encapsulated content info
	encapsulatedContentInfo =
		new CMSEncapsulatedContentInfo(is, desecureParams,
		contentFactories, digestAlgorithms);

	// take the digest results from the encapsulated content,
	// falling back to those of the desecure params
	CMSContent encapsulatedContent = encapsulatedContentInfo.
			retrieveContent();
	// Digests gathered while reading the content are preferred; otherwise the results held by
	// desecureParams are used.
	Vector digestResults = null;
	if(encapsulatedContent != null)
	    digestResults = encapsulatedContent.retrieveContentDigestResults();
	if(digestResults == null)
	    digestResults = desecureParams.retrieveDigestResults();

	// parse certificates, if present
	// parse crls, if present
	try
	{
	    // Certificates and CRLs are read from the raw stream, not through the sequence object.
	    certificates = CMSUtils.readCertificatesFromRawStream(is);
	    crls = CMSUtils.readCRLsFromRawStream(is);
	}
	catch (CMSException cmse)
	{
	    throw new ASN1Exception(cmse);
	}
	catch (IllegalStateException ise)
	{
	    throw new ASN1Exception(ise);
	}

	/* parse signer infos; failures here are ignored */
	try {
	    // An existing signerInfos is reused and filled in place.
	    if(signerInfos == null) signerInfos = new CMSSignerInfos();

	    // The signer infos are the sequence component that follows the content, certificates and
	    // CRLs.
	    iouObject = iouSequence.getNextComponent();
	    if (iouObject.equals(null)) {
		    throw new ASN1Exception("CMSSignedData.fromASN1Stream," +
		    "Could not retrieve signerInfos object");
		}

	    // The signer infos are parsed, given the collected digest results, and verified; any
	    // exception here is swallowed, so the stream parse succeeds even when signer infos are
	    // missing or fail to verify.
	    signerInfos.fromASN1Object(iouObject.getValue());
	    signerInfos.fillDigestValues(digestResults, true);
	    verify();
	} catch (Exception e) {
	}
    }

    public Vector getCMSDigestInfos()
    {
        // Returns the internal vector, which stays null until sign() runs.
        return cmsDigestInfos;
    }

    public Vector getESSReceiptRequests() throws CMSException
    {

        CMSSignerInfos signerInfos = getSignerInfos();

        // Having no signer infos, or zero signers, throws instead of returning an empty vector.
        if (signerInfos != null && signerInfos.numSigners() >= 1)
        {
            Vector receiptRequests = new Vector();
            Vector listSignerInfos = signerInfos.retrieveSignerInfos();

            for (int i=0; i<listSignerInfos.size(); i++)
            {
                CMSSignerInfo signerInfo = 
                    (CMSSignerInfo) listSignerInfos.elementAt(i);
                // One entry per signer, in signer order.
                receiptRequests.addElement(signerInfo.getESSReceiptRequest());
            }
        
            return receiptRequests;
        }
        else
        {
            throw new CMSException("CMSSignedData::hasReceiptRequest(),"+
        	    "SignerInfos nver be null");
        }
    }

    public CRLs getCRLs()
    {
        CRLs returnValue = null;
        if (crls != null)
    	{
            // Hands out a copy, so callers can't change the held CRLs through it.
            returnValue = new CRLs(crls);
    	}
        return returnValue;
    }

    public X509Certificate getCertificate(CMSSignerIdentifier signerIdentifier)
    	    throws CMSException
    {
        JCRYPTO_X509Certificate returnValue = null;
        if (certificates != null)
    	{
            // Only the embedded certificates are searched; without them the result is null.
            returnValue = CMSUtils.findCertificate(signerIdentifier, certificates);
    	}
        return returnValue;
    }

    public CertificateChain getCertificates()
    {
        // Returns the live chain, not a copy.
        return certificates;
    }

    public Vector getCertificatesForValidation() throws CMSException
    {
        CMSSignerInfo signerInfo;
        CMSSignerIdentifier signerIdentifier;
        Vector certificatesForValidation = null;
        Vector infos;
        // Returns null when certificates or signer infos are missing, or when there are zero
        // signers. With one signer whose certificate isn't embedded, it returns an empty vector.
        if (certificates != null && signerInfos != null)
    	{
            infos = signerInfos.retrieveSignerInfos();
            for (int i = 0; i < infos.size(); i++)
    	    {
                signerInfo = (CMSSignerInfo)infos.elementAt(i);
                if (certificatesForValidation == null)
    		{
                    certificatesForValidation = new Vector();
    		}
                signerIdentifier = signerInfo.getSignerIdentifier();
                X509Certificate certificate = getCertificate(signerIdentifier);
                if (certificate != null)
    		{
                    certificatesForValidation.addElement(certificate);
    		}
    	    }
    	}
        return certificatesForValidation;
    }

    // implementation of CMSContent methods defers to the encapsulated content
    public byte[] getContentBytes()
    {
	try
	{
    	    // Each getEncapsulatedContent call clones the content, so the bytes come from a clone;
    	    // any exception yields null.
    	    return (getEncapsulatedContent()==null) ? null : getEncapsulatedContent().getContentBytes();
	}
	catch(Exception e)
	{
	    return null;
	}
    }

    public InputStream getContentInputStream()
    {
	try
	{
	    // Uses the uncloned content; a missing content info raises an exception that is mapped to
	    // null.
	    return retrieveEncapsulatedContent().getContentInputStream();
	}
	catch(Exception e)
	{
	    return null;
	}
    }

    public ASN1ObjectIdentifier getContentType()
    {
        // Always the signed-data OID, whatever the encapsulated content is.
        return OIDs.signedData;
    }

    public Vector getDigestAlgorithms()
    {
        Vector returnValue = null;
        if (digestAlgorithms != null)
    	{
            // Shallow clone: the list is separate but the AlgorithmIdentifier elements are shared.
            returnValue = (Vector)digestAlgorithms.clone();
    	}
        return returnValue;
    }

    public CMSContent getEncapsulatedContent()
    {
        CMSContent returnValue = null;
        if (encapsulatedContentInfo != null && 
    		    encapsulatedContentInfo.retrieveContent() != null)
    	{
            // Callers get a clone, so changes to it don't reach this object.
            returnValue = (CMSContent)
        	    	    	    encapsulatedContentInfo.retrieveContent().clone();
    	}
        return returnValue;
    }

    public CMSSignerInfos getSignerInfos()
    {
        CMSSignerInfos returnValue = null;
        if (signerInfos != null)
    	{
            // A copy of the signer infos; retrieveSignerInfos gives the live one.
            returnValue = new CMSSignerInfos(signerInfos);
    	}
        return returnValue;
    }

    public int getVersion()
    {
        return version;
    }

    // the certificates never force version 3
    private static boolean needsVersion3(CertificateChain certificates)
    {
        // Always false, so certificates never raise the version.
        return false;
    }

    public boolean hasContentBytes()
    {
        // True only for a non-empty array; for example, a zero-length array gives false.
        if (getContentBytes() != null&&getContentBytes().length>0)
    	{
            return true;
    	}
        else
    	{
    	    return false;
    	}    
    }

    public boolean hasContentInputStream()
    {
	// True when the content gives any stream, including on content obtained without error.
	if(getContentInputStream() != null)
	    return true;
	else
	    return false;
    }

    public boolean hasEncapsulatedContent()
    {
        return (encapsulatedContentInfo != null &&
    		    encapsulatedContentInfo.retrieveContent() != null);
    }

    public String info()
    {
        // Nests the content info's own description in brackets, for example SignedData[...].
        String returnValue = new String("SignedData");
        if (encapsulatedContentInfo != null)
    	{
            returnValue += new String("[") + encapsulatedContentInfo.info()
        		    	    + new String("]");
    	}
        return returnValue;
   }


   public boolean isCertsOnly() throws ASN1Exception
   {
   	// The explicit flag wins; otherwise certs-only is inferred.
   	if(certsOnly) return true;

   	try {

	    // Inferred true when there are no signers and the content is absent or has neither a
	    // stream nor bytes; a null encapsulatedContentInfo raises an exception that is rethrown as
	    // ASN1Exception.
	    if((signerInfos == null || signerInfos.numSigners() == 0) &&
        	(encapsulatedContentInfo.getContent() == null ||
	    		(encapsulatedContentInfo.getContent().
        	    				getContentInputStream() == null && 
        	    encapsulatedContentInfo.getContent().getContentBytes() == null)))
        	return true;
	    else return false;
	} catch (Exception e) {
		throw new ASN1Exception("CMSSignedData.isCertsOnly() - " + e);
	}
    }

    public int numCertificates()
    {
        int returnValue = 0;
        if (certificates != null)
    	{
            returnValue = certificates.getNumberOfCerts();
    	}
        return returnValue;
    }

    // drops the cached ASN.1 encoding
    private void clearCache()
    {
        // Forces toASN1Object to rebuild the sequence on its next call.
        cachedSequence = null;
    }

    public Vector retrieveContentDigestResults()
    {
        // Always null; a signed-data object exposes no digest results of its own.
        return null;
    }

    public CMSContent retrieveEncapsulatedContent()
    {
        // Returns the live content without a null check, so a content info must already be set.
        return encapsulatedContentInfo.retrieveContent();
    }

    public MessagingContent retrieveInternalMessage()
    {
        if (encapsulatedContentInfo != null)
    	{
            MessagingContent content = encapsulatedContentInfo.retrieveContent();
            if (content != null)
    	    {
                // Refreshed from the content when present; otherwise the value from
                // setInternalMessage is returned.
                internalMessage = content.retrieveInternalMessage();
    	    }
    	}
        return internalMessage;
    }

    public CMSSignerInfos retrieveSignerInfos()
    {
        return signerInfos;
    }

    public void sign()
    	throws Exception
    {
        // Both signer infos and encapsulated content are required before signing.
        if(signerInfos == null)
	    throw new CMSException("CMSSignedData::sign(): signerInfos null");

        if(encapsulatedContentInfo == null)
	    throw new CMSException("CMSSignedData::sign(): " +
    	    	    	    	"encapsulatedContentInfo null");

        // The signers decide the digest algorithms, overwriting any set earlier.
        digestAlgorithms = signerInfos.getDigestAlgorithms();

        // Digests are computed only on the first call; later calls reuse them even if the content
        // has changed.
        if(cmsDigestInfos == null)
        {
            // Data content is digested over its raw bytes; any other type is digested over its BER
            // encoding.
            if(encapsulatedContentInfo.getContent().
        	    getContentType().equals(OIDs.data))
            {
                // Data content without bytes, such as stream content, leaves cmsDigestInfos null,
                // and null is passed to the signers.
                if(encapsulatedContentInfo.getContent().getContentBytes() != null)
    	        {
                    cmsDigestInfos = CMSUtils.digest(
                		    encapsulatedContentInfo.getContent().getContentBytes(), digestAlgorithms);
    	        }
            }
            else
            {
                cmsDigestInfos = 
            		CMSUtils.digest(
            	    	BERCoder.encode(encapsulatedContentInfo.getContent()),
            	    	digestAlgorithms);
            }
        }

        // Signers sign over the content type together with the digests.
        signerInfos.sign(encapsulatedContentInfo.getContentType(),
    		    	    	cmsDigestInfos);
        // Digest values are also stored in the signer infos, after which the version is
        // recomputed.
        signerInfos.fillDigestValues(cmsDigestInfos, true);
        updateVersion();
    }

    public void setCRLs(CRLs crls)
    {
        clearCache();
        if (crls != null)
    	{
            // Stores a copy; null removes the CRLs.
            this.crls = new CRLs(crls);
    	}
        else
    	{
            this.crls = null;
    	}
    }

    /**
      * Set prepared certificates
      */
    public void setCertificates(CertificateChain certificates)
    {
        clearCache();
        // Stores the chain itself, not a copy.
        this.certificates = certificates;
    }

    /**
      * Certificates only, no signerInfos, no content
      */
    public void setCertsOnly()
    {
	// Once set, no shown method clears this flag.
	certsOnly = true;
    }

    
    public void setContentBytes(byte[] contentBytes)
    	    throws CoderException, ASN1Exception, CMSException
    {
        // Writes into the live content, not a clone; this requires a content info to be set.
        retrieveEncapsulatedContent().setContentBytes(contentBytes);
    }

    public void setContentFactories(Vector value) throws CMSException
    {
        // The value must be non-null; this is a shallow copy.
        contentFactories = (Vector)value.clone();
    }

    public void setContentInputStream(InputStream is) throws CMSException
    {
	retrieveEncapsulatedContent().setContentInputStream(is);
    }

    public void setDigestAlgorithms(Vector digestAlgorithms)
    	    throws CMSException
    {
        clearCache();
        if (digestAlgorithms != null)
    	{
            // Keeps a shallow clone of the caller's vector.
            this.digestAlgorithms =
        	    (Vector)digestAlgorithms.clone();
    	}
        else
    	{
            this.digestAlgorithms = null;
    	}
    }

    public void setEncapsulatedContent(CMSContent content)
    {
        clearCache();
        if (content != null)
    	{
            // The content is cloned, so later changes by the caller don't affect this object.
            encapsulatedContentInfo = new CMSEncapsulatedContentInfo(
        	    (CMSContent)content.clone());
    	}
        else
    	{
            // Null removes the content info, which sign, verify and encoding then reject.
            encapsulatedContentInfo = null;
    	}
    }

    public void setEncapsulatedContentInfo(CMSContentInfo contentInfo)
    {
        clearCache();
        if (contentInfo != null)
    	{
            // Unlike setEncapsulatedContent, null leaves the current content info unchanged.
            encapsulatedContentInfo = new CMSEncapsulatedContentInfo(
        		    	    	    	    	    contentInfo);
    	}
    }

    public void setInternalMessage(MessagingContent messagingContent)
    		throws CMSException
    {
        if (messagingContent != null)
    	{
            internalMessage = messagingContent;
    	}
        else
    	{
            internalMessage = null;
    	}
    }

    public void setSignerInfos(CMSSignerInfos signerInfos)
    {
        clearCache();
        if (signerInfos != null)
    	{
            // Stores a copy; null removes the signers.
            this.signerInfos = new CMSSignerInfos(signerInfos);
    	}
        else
    	{
            this.signerInfos = null;
    	}
    }

    public void setVersion(int version)
    {
        // Also clears the cache, so updateVersion drops any cached encoding.
        clearCache();
        this.version = version;    
    }

    public ASN1Object toASN1Object() throws ASN1Exception
    {
        // Rebuilds only when no cache exists; after fromASN1Object the parsed input stays cached
        // and is returned unchanged.
        if (cachedSequence == null) {
            // digest algorithms
            if (signerInfos!=null) {
                // Digest algorithms come from the signers, as in sign().
                digestAlgorithms = signerInfos.getDigestAlgorithms();
            }

            try
        	{
                // Signer identifiers are filled in unless the structure is certs-only.
                if (signerInfos != null && !isCertsOnly())
        	    {
                    signerInfos.fillSignerIdentifiers();	
        	    }
                // updateVersion also clears the cache, which is assigned again at the end of this
                // method.
                updateVersion();
        	}
            catch (VaultException ve)
        	{
                throw new ASN1Exception(
        		    	    	"CMSSignedData::toASN1Object() - could not updated signer identifiers",
        		    	    	    	    	    	    ve);
        	}
            catch (CMSException e)
        	{
                throw new ASN1Exception(e);
        	}

            // i counts added components so setComponentImplicit can tag the right index; for
            // example, with version at 0, algorithms at 1 and content at 2, certificates go at 3
            // as [0], and CRLs go at 4 as [1], or at 3 when there are no certificates.
            int i = 0;
            ASN1Sequence asn1Sequence = new ASN1Sequence();
            asn1Sequence.addComponent(new ASN1Integer(version)); i++;

            ASN1SetOf algorithms = new ASN1SetOf(ASN1.SEQUENCE);
            if (digestAlgorithms!=null) {
                for (int j=0;j<digestAlgorithms.size();j++)
                    algorithms.addComponent((AlgorithmIdentifier)(digestAlgorithms.elementAt(j)));
            }
            asn1Sequence.addComponent(algorithms); i++;

	    /* content info */
	    if(encapsulatedContentInfo == null)
		throw new ASN1Exception("CMSSignedData::toASN1Object()" +
			" - encapsulatedContentInfo never be null");
	    CMSContent encapsulatedContent =
		    encapsulatedContentInfo.retrieveContent();

	    try
	    {
		// Only data, digested and enveloped content receive the digest algorithms.
		if(encapsulatedContent instanceof CMSData ||
			encapsulatedContent instanceof CMSDigestedData ||
			encapsulatedContent instanceof CMSEnvelopedData)
		    encapsulatedContent.addDigestAlgorithms(digestAlgorithms);
	    }
	    catch (CMSException cmse)
	    {
		throw new ASN1Exception("CMSSignedData.toASN1Object()" +
			" - Can't digest content specified", cmse);
	    }

	    // Certs-only replaces the content info field itself with a placeholder of the same content
	    // type.
	    if (isCertsOnly())
	    {
		defaultContent = new CMSDefaultContent(encapsulatedContentInfo.getContentType());
	        encapsulatedContentInfo=new CMSEncapsulatedContentInfo(defaultContent);
	    }
            // This encoding is what gets re-parsed below.
            ASN1Object encapsulatedAsn1Object = encapsulatedContentInfo.toASN1Object();

	    /* If the content has not been digested yet, digest it */
            if(encapsulatedContent.retrieveContentDigestResults() == null &&
    		    !isCertsOnly())
    	    {
            	try
        	    {
            		// Content without digest results is digested from its stream when one exists,
            		// otherwise from its bytes. The existence check is made on the current content
            		// info, but the digest reads the content captured before the certs-only swap.
            		CMSContent asn1Content = encapsulatedContentInfo.getContent();
            		
                if (asn1Content.getContentInputStream() != null)
            	    {
                    Vector digestStreams = CMSUtils.getDigestStreams(encapsulatedContent.getContentInputStream(),
            			    	    	    	    	null, digestAlgorithms);
                    CMSUtils.updateDigestResults(digestStreams);
            	    }
                else if (asn1Content.getContentBytes() != null) 
                	   CMSUtils.updateDigestResults(CMSUtils.digest(encapsulatedContent.getContentBytes(), digestAlgorithms));
        	    }
            	catch (CoderException ce)
        	    {
            		throw new ASN1Exception("CMSSignedData.fromASN1Object() - Failed to " +
            			    "retrieve digest results ", ce);
        	    }
            	catch (ASN1Exception ae)
        	    {
            		throw new ASN1Exception("CMSSignedData.fromASN1Object() - Failed to " +
            			    "retrieve digest results ", ae);
        	    }
            	catch (CMSException ce)
        	    {
            		throw new ASN1Exception("CMSSignedData.fromASN1Object() - Failed to " +
            			    "retrieve digest results ", ce);
        	    }
	    	}

	    // A fixed local factory list, independent of the contentFactories field.
	    Vector contentFactories = new Vector();
	    contentFactories.addElement(new CMSDataContentFactory());
	    contentFactories.addElement(new CMSSignedContentFactory());
	    contentFactories.addElement(new CMSEnvelopedContentFactory());
	    contentFactories.addElement(new CMSDigestedContentFactory());
	    contentFactories.addElement(new CMSEncryptedContentFactory());
	    contentFactories.addElement(new ESSReceiptContentFactory());


	    // The encoded content info is decoded again, and the decoded copy goes into the output
	    // sequence.
	    encodedContentInfo = new CMSEncapsulatedContentInfo(encapsulatedAsn1Object,contentFactories);
	    
	    try {
	    	if ((encodedContentInfo.getContent()instanceof CMSDigestedData
	    		||(encodedContentInfo.getContent()instanceof CMSEnvelopedData
	    		||(encodedContentInfo.getContent()instanceof CMSData)))) {
	    		
    		// Digest algorithms are added only when the decoded copy has none.
    		if (encodedContentInfo.getContent().getDigestAlgorithms() == null) {
	    		encodedContentInfo.getContent()
	    				.addDigestAlgorithms(digestAlgorithms);
			}
    		
	    	}	
	    } catch (Exception e) {
		throw new ASN1Exception("CMSSignedData.toASN1Object(),failed " +
			"to retrieve digest algorithms");
	    }
	    

	    // The content info is component 2, after the version and algorithms.
	    asn1Sequence.addComponent(encodedContentInfo);i++;
           

	    /* certificates */
            if (certificates!=null) {
                // Certificates are tagged [0] IMPLICIT at the current index.
                asn1Sequence.addComponent(certificates);
	    	asn1Sequence.setComponentImplicit(i++, 0);
            }

	    /* crls */
            if (crls!=null) {
                // CRLs are tagged [1] IMPLICIT at the current index.
                asn1Sequence.addComponent(crls);
	    	asn1Sequence.setComponentImplicit(i++, 1);
            }


	/* signer infos */
	     if(signerInfos != null && !isCertsOnly()) {                          
             // Certs-only or unsigned output gets an empty SET in the signer-infos position.
             asn1Sequence.addComponent(signerInfos);i++;
	 	     }
	     else
	         asn1Sequence.addComponent(new ASN1Set());
        // Cached until a mutator clears it.
        this.cachedSequence = asn1Sequence;
        }
        return this.cachedSequence;
    }

    public void toASN1Stream(OutputStream os)
    	    throws ASN1Exception, CoderException
    {
	// Writes an untagged SEQUENCE by default.
	toASN1Stream(os, new ASNExtContext(ASN1.SEQUENCE));
    }

    public void toASN1Stream(OutputStream os, ASNExtContext tagged)
    	    throws ASN1Exception, CoderException
    {
	// Content is required; without it nothing is written.
	if(encapsulatedContentInfo == null)
	    throw new CoderException("CMSSignedData::toASN1Stream" +
		    "(OutputStream os, int tagType, int tagValue)" +
		    " - encapsulatedContentInfo null");

	// The outer tagged header is written first. If its inner tag isn't SEQUENCE, a nested SEQUENCE
	// is opened inside it, and both are closed at the end, inner first.
	ASN1IOUObject iouSequence =
		CMSUtils.writeTaggedIOUObject(os, tagged);
	ASN1IOUObject outerObject = iouSequence;
	if(!tagged.innerTag().equals(ASN1.SEQUENCE))
	    iouSequence =
		    CMSUtils.writeTaggedIOUObject(os,
			new ASNExtContext(ASN1.SEQUENCE));

	    // digest algorithms
            if (signerInfos!=null) {
                // Same preparation as toASN1Object: signer algorithms, signer identifiers and
                // version.
                digestAlgorithms = signerInfos.getDigestAlgorithms();
            }

            try
        	{
                // Unlike toASN1Object, failures here are rethrown as CoderException.
                if (signerInfos != null && !isCertsOnly())
        	    {
                    signerInfos.fillSignerIdentifiers();	
        	    }
                updateVersion();
        	}
            catch (VaultException ve)
        	{
                throw new CoderException(
        		    "CMSSignedData::toASN1Stream() - could not updated signer identifiers",
        		    	    	    	    	    	    		    ve);
        	}
            catch (CMSException e)
        	{
                throw new CoderException(e);
        	}

            // Components are streamed in order; nothing can be added before them later.
            iouSequence.addComponent(new ASN1Integer(version));

            ASN1SetOf algorithms = new ASN1SetOf(ASN1.SEQUENCE);
            if(digestAlgorithms!=null) {
                for (int j=0;j<digestAlgorithms.size();j++)
                    algorithms.addComponent((AlgorithmIdentifier)(digestAlgorithms.elementAt(j)));
            }
            iouSequence.addComponent(algorithms);

	    /* content info */
	    if(isCertsOnly())
	    {
		// As in toASN1Object, certs-only permanently replaces the content info with a placeholder.
		CMSDefaultContent asn1Content = new CMSDefaultContent(encapsulatedContentInfo.getContentType());
		encapsulatedContentInfo =
			new CMSEncapsulatedContentInfo(asn1Content);
	    }
	    CMSContent encapsulatedContent =
		    encapsulatedContentInfo.retrieveContent();
	    try
	    {
		// Unlike toASN1Object, every content type receives the digest algorithms here.
		encapsulatedContent.addDigestAlgorithms(digestAlgorithms);
	    }
	    catch (CMSException cmse)
	    {
		throw new ASN1Exception("Can't digest content specified", cmse);
	    }
	    // The content is streamed before its digest results are read for signing.
	    encapsulatedContentInfo.toASN1Stream(os);
	    /* the digest results of the encapsulated content are used
	       for signing the signer infos */
	    Vector digestResults = encapsulatedContent.
    	    	    	    	    retrieveContentDigestResults();

	    /* certificates */
            if (certificates!=null) {
                // Certificates are streamed as a [0] IMPLICIT component.
                ASN1Object cCerts = certificates.toASN1Object();
		cCerts.setImplicit(0);
                iouSequence.addComponent(cCerts);
            }

	    /* crls */
            if (crls!=null) {
                ASN1Object cCrls = crls.toASN1Object();
		// CRLs are streamed as a [1] IMPLICIT component.
		cCrls.setImplicit(1);
                iouSequence.addComponent(cCrls);
            }

	/* signer infos */
	if(signerInfos != null && !isCertsOnly())
	{
	    try
	    {
		    // Signing happens during streaming, over the content's own digest results; a failure
		    // aborts the write partway through.
		    signerInfos.sign(encapsulatedContentInfo.getContentType(),
			    			digestResults);
	    }
	    catch (Exception e)
	    {
		throw new CoderException(e);
	    }
	    // Signer infos are written only after signing.
	    iouSequence.addComponent(signerInfos.toASN1Object());
	}
	else
	    iouSequence.addComponent(new ASN1Set());

        // Closes the SignedData sequence, then the outer wrapper if a separate one was opened.
        iouSequence.endIOU();
	if(outerObject != iouSequence)
	    outerObject.endIOU();
    }

    
    /**
	 * Updates the version: 3 if the encapsulated content type is not data
	 * or any SignerInfo is version 3, otherwise 1.
	 */
    public int updateVersion() throws CMSException {
    	
        // default is version 1
    	setVersion(1);
    	
    	// Does this need to be Version 3 ?
        if (needsVersion3(certificates ))
        	setVersion(3);
    	
    	// content type other than data needs version 3
    	if (encapsulatedContentInfo != null && !encapsulatedContentInfo.getContentType().equals(OIDs.data))
                setVersion(3);
    	
    	// Version depends on version of signerInfos.    	
		if (this.signerInfos != null) {
			// For example, data content with signer infos at version 1 gives 1, signer infos at
			// version 3 give 3, and any other signer version, such as 2, throws.
			if (this.signerInfos.version() == 3) {
				setVersion(3);
			} else if (this.signerInfos.version() != 1) {
				throw new CMSException(
						"CMSSignedData::updateVersion() SignerInfos version is not 1 or 3");
			}
		}
		
	// Each setVersion call above also cleared the cached encoding.
	return this.version;
    }
    
    public boolean verify()
    	    throws Exception
    {
        // Signer infos and a content info are both required.
        if (this.signerInfos == null)
    	{
            throw new CMSException("CMSSignedData::verify(): signerInfos null");
    	}
        if (encapsulatedContentInfo == null)
    	{
            throw new CMSException("CMSSignedData::verify(): encapsulatedContentInfo null");
    	}
   
        // digestAlgorithms can be extracted from signerInfos
        digestAlgorithms = signerInfos.getDigestAlgorithms();

        // Uses getContent, which may differ from retrieveContent used elsewhere.
        CMSContent contentObj = encapsulatedContentInfo.getContent();
        boolean verify;
        // Null or data content is verified against digests of its bytes when it has any.
        if (contentObj == null || contentObj.getContentType().equals(OIDs.data))
    	{
    		if (contentObj!=null && contentObj.hasContentBytes()) {
        	    	Vector digestInfos = CMSUtils.digest(contentObj.getContentBytes(), digestAlgorithms);
        	    	// With no embedded certificates, vault certificates are fetched and kept in
        	    	// the field for later calls.
        	    	if (certificates == null) {
        	    		certificates = getSignerInfos().getCertificatesFromVaults();
        	    	}
        	    	verify = this.signerInfos.verify(certificates, digestInfos);
    		} else if (contentObj!=null && contentObj.hasContentInputStream()) {
    		    // Stream content and empty content pass no digest list to the signers.
    		    verify = this.signerInfos.verify(certificates, null);
        	} else {
        		verify = this.signerInfos.verify(certificates, null);
        	}
    	}
        else
    	{
            verify = this.signerInfos.verify(certificates, null);
    	}
        // For non-data content that failed, the BER encoding is digested and verification is
        // retried.
        if (!verify && contentObj != null && !contentObj.getContentType().equals(OIDs.data))
    	{
            // redigest the encoded content
    	    Vector digestInfos = CMSUtils.digest(BERCoder.encode(contentObj), digestAlgorithms);
    	    verify = this.signerInfos.verify(certificates, digestInfos);
    	}
        return verify;
    }
    
    public boolean verify(Vault vault) throws CMSException,Exception
	{
		CMSSignerInfos signerInfos;
		CMSSignerInfo signerInfo;
	
		// Works on a copy; with no signer infos, getSignerInfos returns null and the next call
		// throws.
		signerInfos = getSignerInfos();
		// A signer built from the vault is appended; setSignerInfos then stores it permanently and
		// clears the cache.
		signerInfo = new CMSSignerInfo(vault);
		signerInfos.addSignerInfo(signerInfo);
		setSignerInfos(signerInfos);
		// Verifies every signer, including the added one.
		return verify();
	}


} // end of CMSSignedData
