/*
 * Decodes and encodes a CMS signer identifier as either an issuer and serial number or a subject
 * key identifier in an octet string with explicit tag 0, storing the choice in the inherited
 * setState field (0 unset, 1 issuer and serial number, 2 subject key identifier).
 */
package com.elvinex.messaging.cms;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1OctetString;
import com.elvinex.jpkiplus.x509.utils.IssuerAndSerialNumber;

public class CMSSignerIdentifier extends CMSEntityIdentifier
{
  public CMSSignerIdentifier()
  {
  }

  public CMSSignerIdentifier(ASN1Object asn1o)
    throws ASN1Exception
  {
    super(asn1o);
  }

  public CMSSignerIdentifier(IssuerAndSerialNumber ias) {
    super(ias);
  }

  public CMSSignerIdentifier(CMSEntityIdentifier signer) {
    super(signer);
  }

  public CMSSignerIdentifier(byte[] bytes) {
    super(bytes);
  }

  public void fromASN1Object(ASN1Object asn1Obj)
    throws ASN1Exception
  {
    // A null argument only resets setState to 0; any previously stored issuer and serial number or
    // key identifier stays in its field.
    if (asn1Obj != null)
      switch (asn1Obj.taggedContext())
      {
      case 0:
        this.issuerAndSerialNumber = new IssuerAndSerialNumber();
        this.issuerAndSerialNumber.fromASN1Object(asn1Obj);
        this.setState = 1;
        break;
      // Tagged context 1 is rejected outright, and case 2 accepts only tag number 0 for the
      // subject key identifier.
      case 1:
        throw new ASN1Exception("CMSSignerIdentifer::toASN1Object() Can't have implicitly tagged SignerIdentifier");
      case 2:
        switch (asn1Obj.taggedValue()) {
        case 0:
          this.subjectKeyIdentifier = ((ASN1OctetString)asn1Obj).getValue();
          this.setState = 2;
          break;
        default:
          throw new ASN1Exception("CMSSignerIdentifer::toASN1Object() Unknown explicit tag");
        }
        break;
      default:
        throw new ASN1Exception("CMSSignerIdentifer::toASN1Object() Don't recognise the tagged context");
      }
    else
      this.setState = 0;
  }

  /**
   * Returns null for state 0, or when the field that matches the state is null. State 2 re-applies
   * explicit tag 0, so the output decodes back through case 2 of fromASN1Object.
   */
  public ASN1Object toASN1Object()
    throws ASN1Exception
  {
    ASN1Object result = null;
    ASN1OctetString subjectKeyID = null;

    switch (this.setState) {
    case 1:
      if (this.issuerAndSerialNumber != null) {
        result = this.issuerAndSerialNumber.toASN1Object();
      }

      break;
    case 2:
      if (this.subjectKeyIdentifier != null) {
        subjectKeyID = new ASN1OctetString(this.subjectKeyIdentifier);
        subjectKeyID.setExplicit(0);
        result = subjectKeyID;
      }
      break;
    case 0:
    }

    return result;
  }
}
