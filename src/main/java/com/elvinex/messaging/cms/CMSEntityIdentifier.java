package com.elvinex.messaging.cms;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1OctetString;
import com.elvinex.jpkiplus.x509.utils.IssuerAndSerialNumber;

import java.util.Arrays;

/**
 ** This class is used by various CMS objects that need to represent an entity
 **
 **  Cryptographic Message Syntax Standard
 **/
public class CMSEntityIdentifier implements ASN1Interface, Cloneable 
{
  /** Issuer and serial number form of the identifier */
  protected IssuerAndSerialNumber issuerAndSerialNumber = null;

  /** Subject key identifier form of the identifier */
  protected byte[] subjectKeyIdentifier = null;

  /** Set state: 0 none, 1 issuer and serial number, 2 subject key identifier */
  protected int setState = 0;


  /**
   ** Constuctor 
   **/
  public CMSEntityIdentifier() { 
    setState = 0; 
  }

  /**
   ** Constuctor (ASN1Object)
   **
   *    @param    asnObj ASN1Object
   *
   *    @throws   ASN1Exception ASN1Exception
   **/
  public CMSEntityIdentifier(ASN1Object asnObj) throws ASN1Exception {
    fromASN1Object(asnObj);
  }

  /**
   ** Constuctor (IssuerAndSerialNumber)
   *
   *    @param    issuerAndSerialNumber
   **/
  public CMSEntityIdentifier(IssuerAndSerialNumber issuerAndSerialNumber) { 
    setIssuerAndSerialNumber(issuerAndSerialNumber); 
  }

  /**
   ** Constructor (CMSEntityIdentifier)
   *
   *    @param  cmsEntityID Entity ID
   **/
  public CMSEntityIdentifier(CMSEntityIdentifier cmsEntityID) {
    if(cmsEntityID != null) {
      // The issuer and serial number object is shared with the source, because its getter returns
      // the stored reference. The key identifier is copied. A null source leaves the state at 0.
      setState = cmsEntityID.getSetState();
      issuerAndSerialNumber = cmsEntityID.getIssuerAndSerialNumber();
      subjectKeyIdentifier = cmsEntityID.getSubjectKeyIdentifier();
    }
    else {
      issuerAndSerialNumber = null;
      subjectKeyIdentifier = null;
    }
  }


  /**
   ** Constructor (byte[])
   *
   *    @param  keyIdentifier Subject key identifier
   **/
  public CMSEntityIdentifier(byte[] keyIdentifier) { 
    setSubjectKeyIdentifier(keyIdentifier); 
  }


  /**
   ** Clones this CMSEntityIdentifier object.
   *
   *    @return Clone
   **/
  public Object clone() {
    // The clone shares the IssuerAndSerialNumber object with this one.
    return new CMSEntityIdentifier(this);
  }


  /**
   ** Compares this entity identifier with another one.
   *
   *    @return true if the identifiers match
   **/
  public boolean equals(Object object) {
    if(!(object instanceof CMSEntityIdentifier)) {
      return false;
    }
    CMSEntityIdentifier ei = (CMSEntityIdentifier)object;
    boolean equal = true;

    // All three fields must match, including the state. Identifiers holding the same values in
    // different states are therefore unequal.
    if(ei.getIssuerAndSerialNumber() != null ? 
       !ei.getIssuerAndSerialNumber().equals(this.issuerAndSerialNumber) : this.issuerAndSerialNumber != null) 
    {
      equal = false;
    }

    if(!Arrays.equals(ei.subjectKeyIdentifier, this.subjectKeyIdentifier)) 
    {
      equal = false;
    }

    if(ei.setState != this.setState) {
      equal = false;
    }

    return equal;
  }

  public int hashCode() {
    // Uses the same three fields as equals, so equal identifiers hash alike.
    return setState + (issuerAndSerialNumber == null ? 0 : issuerAndSerialNumber.hashCode())
      + Arrays.hashCode(subjectKeyIdentifier);
  }

  /**
   ** Set(ASN1Object), this method sets 'this' using the passed in ASN1Object
   ** 
   ** javadoc from interface ASN1Interface
   **
   *    @param  asnObj ASNObject
   *    @throws ASN1Exception ASN1Exception
   **/
  public void fromASN1Object(ASN1Object asnObj) throws ASN1Exception {
    if(asnObj == null) {
      // Only the state is reset. Fields from earlier use stay set and still count in equals and
      // hashCode.
      this.setState = 0;
    }
    else {
    // determine which entry we have got
      switch(asnObj.taggedContext()) { 
        // Per the messages, context 2 is explicit and 1 is implicit tagging. Only an untagged
        // value, context 0, is accepted.
        case 2:
          throw new ASN1Exception(
            "CMSEntityIdentifer::toASN1Object() Can't have explicitly tagged EntityIdentifier");
        case 1:
          throw new ASN1Exception(
            "CMSEntityIdentifer::toASN1Object() Can't have implicitly tagged EntityIdentifier");
        case 0:
          // ok we are single tagged
          // which one of the two options are we really using
          if(asnObj.getTag().equals(ASN1.SEQUENCE)) {
            // The field of the other form is not cleared, so it still counts in equals and
            // toString.
            this.issuerAndSerialNumber = new IssuerAndSerialNumber();
            this.issuerAndSerialNumber.fromASN1Object(asnObj);
            this.setState = 1;
          } 
          else {
            if(asnObj.getTag().equals(ASN1.OCTET_STRING)) {
              this.subjectKeyIdentifier = ((ASN1OctetString)asnObj).getValue();
              this.setState = 2;
            } 
            else {
              throw new ASN1Exception("CMSEntityIdentifer::toASN1Object() Unknown entity");
            }
          } // which of the two options
          break;

        default:
          // Should not occur
          throw new ASN1Exception(
            "CMSEntityIdentifer::toASN1Object() Don't recognise the tagged context");
      }
    }
  }

 
  /**
   ** Retreives the issuer and serial number
   *
   *    @return Issuer and serial number
   **/
  public IssuerAndSerialNumber getIssuerAndSerialNumber() {
    IssuerAndSerialNumber copy = null;
    if(issuerAndSerialNumber != null) {
      // Returns the stored object itself, not a copy.
      copy = this.issuerAndSerialNumber;
    }
    return copy;
  }


  /**
   ** Retrieves the internal state of the object.
   *
   *    @return Internal state
   **/
  public int getSetState() {
    return setState;
  }


  /**
   ** Retrieves the subject key identifier
   *
   *    @return Subject key identifier
   **/
  public byte[] getSubjectKeyIdentifier() {
    byte[] copy = null;

    if(subjectKeyIdentifier != null) {
      // A copy is returned so callers cannot change the stored identifier.
      copy = new byte[subjectKeyIdentifier.length];
      System.arraycopy(subjectKeyIdentifier,0,copy,0,subjectKeyIdentifier.length);
    }

    return copy;
  }


  /**
   ** Sets the issuer and serial number
   *
   *    @param  inputIssuerAndSerialNumber Issuer and serial number
   **/
  public void setIssuerAndSerialNumber(IssuerAndSerialNumber inputIssuerAndSerialNumber) {
    if(inputIssuerAndSerialNumber != null) {
      issuerAndSerialNumber =
        new IssuerAndSerialNumber(inputIssuerAndSerialNumber.getIssuer(),
                                  inputIssuerAndSerialNumber.getSerialNumber());
    }
    else {
      inputIssuerAndSerialNumber = null;
    }
    // The state becomes 1 even for null input. toASN1Object then returns null when no issuer and
    // serial number is stored.
    setState = 1;
  }


  /**
   ** Sets subject key identifier
   *
   *    @param  s Subject key identifier
   **/
  public void setSubjectKeyIdentifier(byte[] s) {
    if(s != null) {
      subjectKeyIdentifier = new byte[s.length];
      System.arraycopy(s,0,subjectKeyIdentifier,0,s.length);
    }
    else {
      s = null;
    }
    // The state becomes 2 even for null input. toASN1Object then returns null when no key
    // identifier is stored.
    setState = 2;
  }


  /**
   ** Retrieves an ASN1Object representation
   ** toASN1Object - javadoc from ASN1Interface
   *
   *    @return Coded object
   *
   *    @throws ASN1Exception ASN1Exception
   **/
  public ASN1Object toASN1Object() throws ASN1Exception {
    ASN1Object codedObject = null;
    // what type of object does this setState show that we are.
    switch(setState) {
      // State 0 encodes to null, so callers must handle a missing identifier.
      case 0:
        codedObject = null;
        break;

      case 1:
        if(issuerAndSerialNumber!= null) {
          codedObject = issuerAndSerialNumber.toASN1Object();
        }
        break;

      case 2:
        if(subjectKeyIdentifier!= null) {
          codedObject = new ASN1OctetString(subjectKeyIdentifier);
        }
        break;

      default:
    }

    // return the coded object
    return codedObject;
  }

  /**
   ** Returns the EntityIdentifier as a String.
   *
   *    @return String representation of entity
   **/
  public String toString() {
    String s = new String();
    if(issuerAndSerialNumber != null || subjectKeyIdentifier != null) {
      s = s + "Entity Identifier ";
    } 
    if(issuerAndSerialNumber != null) {
      s = s + issuerAndSerialNumber.toString();
    } 
    if(subjectKeyIdentifier != null) {
      // The key bytes are decoded with the platform default charset.
      s = s + new String(subjectKeyIdentifier);
    } 
    return s;
  }
}
