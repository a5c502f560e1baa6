/*
 * Keeps an ordered list of X.509 CRL objects and converts it to and from an ASN.1 SET OF. Decoding
 * appends each set component as a new CRL, while encoding builds a SET OF SEQUENCE from the list.
 * Copies and clones get their own list but share the CRL objects in it.
 */
package com.elvinex.messaging.cms;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1SetOf;
import com.elvinex.jcrypto.coders.BERCoder;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509CRL;

import java.util.Vector;

public class CRLs
  implements ASN1Interface, Cloneable
{
  private Vector crls = new Vector();

  public CRLs()
  {
  }

  public CRLs(ASN1Object asn1Obj)
    throws ASN1Exception
  {
    fromASN1Object(asn1Obj);
  }

  public CRLs(CRLs forCopy)
  {
    // A null source leaves the new instance with an empty list.
    if (forCopy != null)
      this.crls = forCopy.getCRLsVector();
  }

  public void addCRL(JCRYPTO_X509CRL crl)
  {
    this.crls.addElement(crl);
  }

  public Object clone() {
    return new CRLs(this);
  }

  public void deleteCRL(int position) {
    // Later entries shift down one index; an out-of-range position makes Vector throw.
    this.crls.removeElementAt(position);
  }

  public void fromASN1Object(ASN1Object asn1Obj)
    throws ASN1Exception
  {
    // Fails with a cast error unless the object is a SET OF.
    ASN1SetOf crloBlaah = (ASN1SetOf)asn1Obj;

    // Appends without clearing, so decoding into a filled instance adds to its existing entries.
    for (int i = 0; i < crloBlaah.getNumberOfComponents(); i++) {
      JCRYPTO_X509CRL crl = new JCRYPTO_X509CRL();
      crl.fromASN1Object(crloBlaah.getComponent(i));
      this.crls.addElement(crl);
    }
  }

  public JCRYPTO_X509CRL getCRL(int position)
    throws CoderException, ASN1Exception
  {
    JCRYPTO_X509CRL result = null;
    ASN1Object asn1Obj = null;

    JCRYPTO_X509CRL crlo = (JCRYPTO_X509CRL)this.crls.elementAt(position);
    asn1Obj = crlo.toASN1Object();
    // Returns a new object parsed from the encoding, not the stored instance.
    byte[] derEncCRL = BERCoder.encode(asn1Obj);
    result = new JCRYPTO_X509CRL(derEncCRL);

    return result;
  }

  public Vector getCRLsVector()
  {
    Vector result = null;

    if (this.crls != null)
      result = (Vector)this.crls.clone();
    return result;
  }

  public int numCRLs()
  {
    return this.crls.size();
  }

  public ASN1Object toASN1Object()
    throws ASN1Exception
  {
    ASN1SetOf asn1Obj = null;

    // An empty list encodes as null, not as an empty set.
    if ((this.crls != null) && (this.crls.size() > 0)) {
      asn1Obj = new ASN1SetOf(ASN1.SEQUENCE);

      for (int i = 0; i < this.crls.size(); i++) {
        asn1Obj.addComponent((JCRYPTO_X509CRL)this.crls.elementAt(i));
      }

    }

    return asn1Obj;
  }

  public String toString()
  {
    String result = new String();
    JCRYPTO_X509CRL currentCRL = null;

    if (this.crls != null) {
      for (int i = 0; i < this.crls.size(); i++) {
        currentCRL = 
          (JCRYPTO_X509CRL)this.crls.elementAt(i);
        // Entries are joined with no separator, and an empty list gives an empty string.
        result = result + currentCRL.toString();
      }
    }
    return result;
  }
}
