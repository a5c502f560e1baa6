package com.elvinex.messaging.ess;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1OctetString;
import com.elvinex.jcrypto.asn1.ASN1Sequence;
import com.elvinex.jpkiplus.x509.utils.IssuerSerial;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;

/**
 * <a name="ESSCertID_Syntax"></a>
 * The ASN.1 definition for ESSCertID is as follows:
 * <pre>
 * ESSCertID ::= SEQUENCE {
 *      certHash                 Hash,
 *      issuerSerial             IssuerSerial OPTIONAL
 * }
 *
 * Hash ::= OCTET STRING -- SHA1 hash of entire certificate
 *
 * IssuerSerial ::= SEQUENCE {
 *      issuer                   GeneralNames,
 *      serialNumber             CertificateSerialNumber
 * }
 * GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName
 *
 * GeneralName ::= CHOICE {
 *      otherName                       [0]   AnotherName,
 *      rfc822Name                      [1]   IA5String,
 *      dNSName                         [2]   IA5String,
 *      x400Address                     [3]   ORAddress,
 *      directoryName                   [4]   Name,
 *      ediPartyName                    [5]   EDIPartyName,
 *      uniformResourceIdentifier       [6]   IA5String,
 *      iPAddress                       [7]   OCTET STRING,
 *      registeredID                    [8]   OBJECT IDENTIFIER }
 *
 * AnotherName ::= SEQUENCE {
 *      type-id            OBJECT IDENTIFIER,
 *      value              [0] EXPLICIT ANY DEFINED BY type-id }
 *
 * EDIPartyName ::= SEQUENCE {
 *      nameAssigner       [0] DirectoryString OPTIONAL,
 *      partyName          [1] DirectoryString }
 *
 * </pre>
 *
 * @see IssuerSerial
 */
public class ESSCertID
        implements ASN1Interface {
    //==== Member variables=======================================

    /*
     * a certificate; may not be set
     */
    private X509Certificate certificate = null;

    /*
     * the SHA1 value of the certificate
     */
    private byte[] hash = null;

    /*
     * the corresponding issuerSerial of the certificate
     */
    private IssuerSerial issuerSerial = null;

    //==== Methods: Constructors ================================

    /**
     * Creates an empty ESSCertID.
     */
    public ESSCertID() {
    }

    /**
     * Creates an ESSCertID with the specified ESSCertID.
     *
     * @param essCertID a different ESSCertID to initialize this from
     */
    public ESSCertID(ESSCertID essCertID) {
        // The hash array and the certificate are shared, not copied. getIssuerSerial may also
        // build and cache the source's issuer serial as a side effect.
        this.certificate = essCertID.getCertificate();
        this.hash = essCertID.getHash();
        this.issuerSerial = essCertID.getIssuerSerial();
    }

    /**
     * Initializes the object from the specified certificate.
     *
     * @param certificate   the source certificate for this ESSCertID
     */
    public ESSCertID(X509Certificate certificate) {
        // Checked hashing failures become IllegalArgumentException. A null certificate also ends
        // here, through the NullPointerException from getEncoded.
        try {
            setCertificate(certificate);
            computeHash(this.certificate);
        } catch (Exception exception) {
            throw new IllegalArgumentException("ESSCertID - cannot hash the certificate: " + exception, exception);
        }
    }

    //==== Methods: Object ========================================

    /**
     * Clones this ESSCertID.
     *
     * @return clone of this ESSCertID object
     */
    public Object Clone(ESSCertID essCertID) {
        // This copies through the copy constructor, so the copy shares the hash array.
        return new ESSCertID(this);
    }

    //==== Methods: Initialization ================================

    /**
     * Initializes the object based on the passed asn1Object. The
     * issuer serial is read if the sequence has one.
     *
     * @param asn1Object the ASN.1 sequence holding the ESSCertID
     * @exception ASN1Exception if an ASN.1 parse error occurs
     */
    public void fromASN1Object(ASN1Object asn1Object)
            throws ASN1Exception {
        int sequenceIndex = 0;
        ASN1Sequence asn1Sequence = (ASN1Sequence) asn1Object;

        // The first component must be an octet string, or the cast throws ClassCastException.
        ASN1OctetString octetString = (ASN1OctetString) asn1Sequence.getComponent(sequenceIndex++);
        this.hash = octetString.getValue();

        // The issuer serial is read only when a second component exists; further components are
        // ignored. The certificate, and any earlier issuer serial, are left as they were.
        if (asn1Sequence.getNumberOfComponents() > sequenceIndex) {
            this.issuerSerial = new IssuerSerial(asn1Sequence.getComponent(sequenceIndex++));
        }
    }


    //==== Property Get ======================================

    /**
     * Gets the certificate associated with this ESSCertID. This may
     * be null until setCertificate() is called.
     *
     * @return certificate the related certificate or null
     */
    public X509Certificate getCertificate() {
        return this.certificate;
    }

    /**
     * Returns the hash of the certificate.
     *
     * @return the octets for the hash; may be null
     */
    public byte[] getHash() {
        return this.hash;
    }

    /**
     * Returns the IssuerSerial object, creating it from the
     * certificate if needed.
     *
     * @return IssuerSerial object or null if not set
     */
    public IssuerSerial getIssuerSerial() {
        if (this.issuerSerial == null &&
                this.certificate != null) {
            // The issuer serial is built once and cached; setCertificate does not clear it.
            this.issuerSerial = new IssuerSerial(this.certificate);
        }
        return this.issuerSerial;
    }

    //==== Property Set ======================================

    /**
     * Sets the certificate. This will compute the
     * certificate's SHA1 hash value.
     *
     * @param certificate an X.509certificate
     * @exception Exception is thrown when the hash cannot be computed
     */
    public void setCertificate(X509Certificate certificate)
            throws Exception {
        // The field is assigned before hashing, so a null certificate is stored and then
        // computeHash throws NullPointerException.
        this.certificate = certificate;
        computeHash(this.certificate);
    }

    //==== Method: Utils =======================================

    /**
     * Computes the hash for the specified certificate.
     *
     * @param cert the certificate to compute a SHA1 hash
     *
     * @exception Exception when the hash cannot be computed
     */
    private void computeHash(X509Certificate cert)
            throws Exception {
        // JCA algorithm names are case-insensitive; the result is a 20-byte SHA-1 value.
        MessageDigest messageDigest = MessageDigest.getInstance("sha1");
        // The hash covers the full DER encoding of the certificate, as the Hash definition
        // requires.
        messageDigest.update(cert.getEncoded());
        this.hash = messageDigest.digest();
    }

    /**
     * Returns an ASN1 object repesentation of this ESSCertID. The
     * order of components is as follows:
     * <pre>
     * certHash         hash of the certificate
     * issuerSerial     optional issuer and serialnumber of the certificate
     * </pre>
     *
     * @return the ASN.1 representaiton of this object
     * @exception ASN1Exception if an ASN.1 error occurrs
     */
    public ASN1Object toASN1Object()
            throws ASN1Exception {
        ASN1Sequence asn1Sequence = new ASN1Sequence();

        ASN1OctetString octetString = null;
        if (this.hash != null) {
            octetString = new ASN1OctetString(this.hash);
        }
        asn1Sequence.addComponent(octetString);
        // Calling getIssuerSerial may build it from the certificate, so issuerSerial is encoded
        // whenever a certificate is set.
        if (getIssuerSerial() != null) {
            asn1Sequence.addComponent(getIssuerSerial());
        }

        return asn1Sequence;
    }
}
