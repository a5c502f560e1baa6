/*
 * Keeps the signer infos of a signed-data structure, decodes and encodes them as an ASN.1 set, and
 * drives signing and verification across every signer. sign and verify both start with
 * fillDigestValues, which matches externally computed digests to signers by digest algorithm OID.
 * After that, signing fails on any signer left without a digest, while verification marks that
 * signer with a no-digest status and returns false. Counter-signature checking requires every
 * signer to have already been verified successfully, because it reads each signer's verify status
 * and signature value. getDigestAlgorithms and version summarize the list for the enclosing
 * structure.
 */
package com.elvinex.messaging.cms;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1ObjectIdentifier;
import com.elvinex.jcrypto.asn1.ASN1Set;
import com.elvinex.jcrypto.asn1.ASN1SetOf;
import com.elvinex.jcrypto.coders.ASN1IOUObject;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jcrypto.pkcs.AlgorithmIdentifier;
import com.elvinex.jcrypto.pkcs.Attributes;
import com.elvinex.jcrypto.utils.OIDs;
import com.elvinex.jpkiplus.pkcs7.CertificateChain;
import com.elvinex.jpkiplus.vaults.VaultException;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate;
import com.elvinex.messaging.utils.ASNExtContext;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class CMSSignerInfos
  implements ASN1Interface, Cloneable
{
  /**
   * Vector of CMSSignerInfo objects in decode or insertion order; getSignerInfo and
   * deleteSignerInfo index into it.
   */
  private Vector signerInfos = new Vector();

  public CMSSignerInfos()
  {
  }

  public CMSSignerInfos(ASN1Object asn1Obj)
    throws ASN1Exception
  {
    fromASN1Object(asn1Obj);
  }

  public CMSSignerInfos(CMSSignerInfos forCopy)
  {
    if ((forCopy != null) && 
      (forCopy.retrieveSignerInfos() != null)) {
      // Vector.clone copies the list but shares its elements, so the copy, and therefore clone(),
      // refers to the same CMSSignerInfo objects as the original.
      this.signerInfos = ((Vector)forCopy.retrieveSignerInfos().clone());
    }
  }

  public CMSSignerInfos(InputStream in, ASN1IOUObject iouo)
    throws ASN1Exception, CoderException
  {
    fromASN1Stream(in, iouo);
  }

  public void addSignerInfo(CMSSignerInfo signerInfo)
    throws NullPointerException
  {
    if (signerInfo == null) {
      throw new NullPointerException("Cannot add a null SignerInfo");
    }

    // Stores a clone, so later changes to the caller's object do not reach the list, unlike the
    // sharing done by the copy constructor.
    this.signerInfos.addElement(signerInfo.clone());
  }

  public Object clone() {
    return new CMSSignerInfos(this);
  }

  public void deleteSignerInfo(int position) {
    this.signerInfos.removeElementAt(position);
  }

  /**
   * Compares algorithm OIDs only, not the parameters. A digest is applied when the signer has none
   * yet or when overwrite is true. For example, if two digest infos share one OID, overwrite=true
   * leaves the later one in place, while overwrite=false lets only the first one apply to a signer
   * that had no digest.
   */
  public void fillDigestValues(Vector digestInfos, boolean overwrite)
    throws ASN1Exception
  {
    if ((digestInfos == null) || (this.signerInfos == null)) {
      return;
    }
    for (int signer = 0; signer < this.signerInfos.size(); signer++) {
      CMSSignerInfo signerInfo = (CMSSignerInfo)this.signerInfos.elementAt(signer);

      for (int digest = 0; digest < digestInfos.size(); digest++) {
        CMSDigestInfo digestInfo = (CMSDigestInfo)digestInfos.elementAt(digest);

        if ((signerInfo.getDigestAlgorithm().getAlgorithm().equals(digestInfo.getDigestAlgorithm().getAlgorithm())) && 
          ((signerInfo.getContentDigest() == null) || (overwrite)))
        {
          signerInfo.setDigestInfo(digestInfo);
        }
      }
    }

    return;
  }

  public void fillSignerIdentifiers()
    throws VaultException
  {
    if (this.signerInfos == null) {
      return;
    }
    for (int signer = 0; signer < this.signerInfos.size(); signer++) {
      CMSSignerInfo signerInfo = (CMSSignerInfo)this.signerInfos.elementAt(signer);

      CMSEntityIdentifier id = signerInfo.getSignerIdentifier();
      // Signers that already carry a set identifier keep it; only missing or state-0 identifiers
      // are filled in.
      if ((id == null) || (id.getSetState() == 0))
      {
        signerInfo.setSignerIdentifier();
      }
    }

    return;
  }

  public void fromASN1Object(ASN1Object asn1Obj)
    throws ASN1Exception
  {
    // A non-SET argument fails with ClassCastException; decoded signers are appended after any
    // existing ones.
    ASN1Set signers = (ASN1Set)asn1Obj;

    for (int i = 0; i < signers.getNumberOfComponents(); i++) {
      if (this.signerInfos == null)
        this.signerInfos = new Vector();
      this.signerInfos.addElement(
        new CMSSignerInfo(signers.getComponent(i)));
    }
  }

  public void fromASN1Stream(InputStream in, ASN1IOUObject parent)
    throws ASN1Exception, CoderException
  {
    // Always expects an ASN1.SET context, and wraps both ASN.1 and coder failures as ASN1Exception
    // with the cause kept.
    ASN1IOUObject iouo = CMSUtils.readTaggedIOUObject(in, 
      new ASNExtContext(ASN1.SET));

    try
    {
      for (ASN1IOUObject entry = null; (entry = iouo.getNextComponent()) != null; )
        this.signerInfos.addElement(new CMSSignerInfo(entry.getValue()));
      iouo.endIOU();
    } catch (ASN1Exception asnexp) {
      throw new ASN1Exception("CMSSignerInfos.fromASN1Stream() - ", asnexp);
    } catch (CoderException cdex) {
      throw new ASN1Exception("CMSSignerInfos.fromASN1Stream() - ", cdex);
    }
  }

  /**
   * Appends the chain of each signer that has a vault, in list order. The result is an empty chain
   * when no signer has one.
   */
  public CertificateChain getCertificatesFromVaults()
    throws VaultException
  {
    CertificateChain result = null;
    CertificateChain resultTemp = null;

    if (this.signerInfos != null) {
      result = new CertificateChain();
      for (int i = 0; i < this.signerInfos.size(); i++) {
        CMSSignerInfo signerInfo = (CMSSignerInfo)this.signerInfos.elementAt(i);
        if (signerInfo.retrieveVault() != null) {
          resultTemp = signerInfo.getCertificatesFromVault();
          result.addCertificateChain(resultTemp);
        }
      }
    }
    return result;
  }

  /**
   * Returns distinct digest algorithms in order of first appearance, using
   * AlgorithmIdentifier.equals on the whole identifier rather than the OID-only comparison of
   * fillDigestValues. For example, signers using A, B, A give [A, B]; an empty list gives an empty
   * Vector.
   */
  public Vector getDigestAlgorithms()
  {
    Vector result = null;

    if (this.signerInfos != null) {
      result = new Vector();

      for (int i = 0; i < this.signerInfos.size(); i++) {
        CMSSignerInfo signerInfo = (CMSSignerInfo)this.signerInfos.elementAt(i);

        boolean found = false;
        for (int j = 0; j < result.size(); j++) {
          AlgorithmIdentifier digestID = (AlgorithmIdentifier)result.elementAt(j);
          if (signerInfo.getDigestAlgorithm().equals(digestID))
          {
            found = true;
          }
        }

        if (!found) {
          result.addElement(signerInfo.getDigestAlgorithm());
        }
      }
    }

    return result;
  }

  public CMSSignerInfo getSignerInfo(int n)
  {
    CMSSignerInfo result = null;

    if (this.signerInfos != null) {
      // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside the list.
      result = (CMSSignerInfo)this.signerInfos.elementAt(n);
    }
    return result;
  }

  public int numSigners()
  {
    return this.signerInfos.size();
  }

  /**
   * Returns the internal Vector itself, so changes made through it alter this object directly.
   */
  public Vector retrieveSignerInfos()
  {
    return this.signerInfos;
  }

  public void sign(ASN1ObjectIdentifier type, Vector digestInfos)
    throws Exception
  {
    if (this.signerInfos == null) {
      throw new CMSException("CMSSignerInfos::sign() - no signers");
    }
    // Overwrite is true, so the supplied digests replace any already on a signer. Signers are then
    // signed in list order, and a failure part-way leaves the earlier signers already signed.
    fillDigestValues(digestInfos, true);

    for (int i = 0; i < this.signerInfos.size(); i++) {
      CMSSignerInfo signerInfo = (CMSSignerInfo)this.signerInfos.elementAt(i);

      if (signerInfo.getContentDigest() == null) {
        throw new CMSException("CMSSignerInfos::sign() - no digest for signer");
      }
      signerInfo.sign(type);
    }
  }

  public ASN1Object toASN1Object()
    throws ASN1Exception
  {
    ASN1SetOf asn1Obj = new ASN1SetOf();

    if (this.signerInfos != null) {
      for (int i = 0; i < this.signerInfos.size(); i++) {
        asn1Obj.addComponent(
          ((CMSSignerInfo)this.signerInfos.elementAt(i)).toASN1Object());
      }
    }
    return asn1Obj;
  }

  public String toString()
  {
    String result = new String();

    if (this.signerInfos != null) {
      for (int i = 0; i < this.signerInfos.size(); i++) {
        result = result + ((CMSSignerInfo)this.signerInfos.elementAt(i)).toString();
      }
    }
    return result;
  }

  public boolean verify(CertificateChain certificates, Vector digestInfos)
    throws Exception
  {
    boolean result = true;

    if (this.signerInfos == null)
    {
      throw new CMSException("CMSSignerInfos::sign() - no signers");
    }

    fillDigestValues(digestInfos, true);

    for (int i = 0; i < this.signerInfos.size(); i++) {
      CMSSignerInfo signerInfo = (CMSSignerInfo)this.signerInfos.elementAt(i);
      signerInfo.getDigestAlgorithm();
      JCRYPTO_X509Certificate signerCert = 
        CMSUtils.findCertificate(signerInfo.getSignerIdentifier(), 
        certificates);

      if (signerInfo.getContentDigest() != null) {
        // signerInfo.verify is evaluated before the previous result, so every signer is verified
        // and gets its status even after an earlier signer has failed.
        result = (signerInfo.verify(signerCert)) && (result);
      } else {
        // A signer without a digest records the no-digest status and message, and the loop goes on
        // to the remaining signers.
        signerInfo.setVerifyStatus(CMSSignerInfo.VERIFY_NO_DIGEST);
        result = false;
        signerInfo.setVerifyStatusString(new String("SignerInfo Digest information was not in SignedData"));
      }
    }
    return result;
  }

  /**
   * The result holds one flag per counterSignature attribute across all signers, in order, and is
   * null when none is found. Any signer that is not VERIFY_SUCCESS or that lacks unsigned
   * attributes aborts the whole call, and every failure is wrapped again by the outer catch.
   */
  public boolean[] verifyCounterSignatures(CertificateChain certificates)
    throws CMSException
  {
    boolean[] result = null;
    try
    {
      for (int i = 0; i < this.signerInfos.size(); i++) {
        CMSSignerInfo signerInfo = (CMSSignerInfo)this.signerInfos.elementAt(i);
        Attributes unsignedAttributes = null;
        Enumeration attributeTypes = null;
        Enumeration attributeValues = null;
        if (signerInfo.getVerifyStatus() != CMSSignerInfo.VERIFY_SUCCESS) {
          throw new CMSException("Invalid SignerInfo");
        }
        if (signerInfo.getUnsignedAttributes() == null) {
          throw new CMSException("CMSSignerInfos.verifyCounterSignatures(),Failed to retrieve unsigned attributes");
        }
        unsignedAttributes = signerInfo.getUnsignedAttributes();
        attributeTypes = unsignedAttributes.getAttributeTypes();
        attributeValues = unsignedAttributes.getAttributeTypeValues();
        // Attribute types and values are read in step, which assumes both enumerations list the
        // same attributes in the same order.
        while (attributeTypes.hasMoreElements())
        {
          ASN1Object currentValue = (ASN1Object)attributeValues.nextElement();
          ASN1ObjectIdentifier currentType = 
            (ASN1ObjectIdentifier)attributeTypes.nextElement();

          if ((!currentType.equals(OIDs.counterSignature)) || 
            (currentValue == null))
            continue;
          boolean counterSignatureVerification = false;
          // The array grows by one slot per counter-signature. For example, with two flags already
          // present, a third creates a length-3 array, copies the two flags, and fills the last
          // slot after verification.
          if (result == null) {
            result = new boolean[1];
          }
          else if (result.length > 0) {
            boolean[] resultTemp = result;
            result = new boolean[resultTemp.length + 1];
            for (int j = 0; j < resultTemp.length; j++) {
              result[j] = resultTemp[j];
            }
          }
          CMSSignerInfo counterSignerInfo = null;
          try {
            counterSignerInfo = new CMSSignerInfo(currentValue);
            // The counter-signer's digest is taken over the parent signer's signature value, using
            // the counter-signer's own digest algorithm, as a CMS countersignature covers the
            // signature value.
            CMSDigestInfo counterSignerInfoDigestInfo = 
              CMSUtils.digest(
              signerInfo.getSignatureValue(), 
              counterSignerInfo.getDigestAlgorithm());

            counterSignerInfo.setDigestInfo(counterSignerInfoDigestInfo);
          }
          catch (Exception e) {
            throw new CMSException("Invalid CounterSignature, probelm in decoding the ASN1 CounterSignature");
          }
          JCRYPTO_X509Certificate cert = 
            CMSUtils.findCertificate(
            counterSignerInfo.getSignerIdentifier(), 
            certificates);
          try
          {
            counterSignatureVerification = 
              counterSignerInfo.verify(cert);
            result[(result.length - 1)] = counterSignatureVerification;
          } catch (Exception e) {
            throw new CMSException("CMSSignerInfos::verifyCounterSignatures - ", e);
          }
        }
      }
    }
    catch (Exception e) {
      throw new CMSException("CMSSignerInfos.verifyCounterSignatures() -", e);
    }

    return result;
  }

  public int version()
    throws NullPointerException, CMSException
  {
    // Returns the highest version among the signers, or 0 when the list is empty.
    int result = 0;

    if (this.signerInfos == null) {
      throw new NullPointerException("List of signers is null");
    }

    for (int i = 0; i < this.signerInfos.size(); i++) {
      CMSSignerInfo signerInfo = (CMSSignerInfo)this.signerInfos.elementAt(i);

      if (signerInfo.getVersion() > result)
        result = signerInfo.getVersion();
    }
    return result;
  }
}
