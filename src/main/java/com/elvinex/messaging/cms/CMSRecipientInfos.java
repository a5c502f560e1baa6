/*
 * Holds an ordered list of CMS recipient infos and converts it to and from ASN.1, either as one
 * SET OF object or streamed through the tagged IOU objects that CMSUtils opens and closes.
 * Decoding builds each component with CMSRecipientInfoFactory and appends it to whatever the list
 * already holds, so decoding into a non-empty instance merges the two lists. The two lookup
 * methods walk the list in order and return a clone of the first key-transport entry whose issuer
 * and serial number equal those of the certificate held by a key store or a vault. Both lookups
 * throw as soon as they reach an entry of another type or identifier form before a match.
 */
package com.elvinex.messaging.cms;

import com.elvinex.jcrypto.asn1.ASN1;
import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1Interface;
import com.elvinex.jcrypto.asn1.ASN1Object;
import com.elvinex.jcrypto.asn1.ASN1SetOf;
import com.elvinex.jcrypto.coders.ASN1IOUObject;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jpkiplus.pkidevice.PKIProviderException;
import com.elvinex.jpkiplus.vaults.Vault;
import com.elvinex.jpkiplus.vaults.VaultException;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate;
import com.elvinex.jpkiplus.x509.extensions.KeyUsage;
import com.elvinex.jpkiplus.x509.utils.IssuerAndSerialNumber;
import com.elvinex.messaging.utils.ASN1StreamingInterface;
import com.elvinex.messaging.utils.ASNExtContext;
import com.elvinex.messaging.utils.DesecureParams;
import com.elvinex.messaging.utils.IASNVaultCallback;
import com.elvinex.messaging.utils.SMIMEKeyStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Vector;

public class CMSRecipientInfos
  implements ASN1Interface, ASN1StreamingInterface, Cloneable
{
  /**
   * Vector of CMSRecipientInfo objects in insertion order; the positions taken by getRecipientInfo
   * and deleteRecipientInfo index this order.
   */
  private Vector recipientInfos = new Vector();

  public void addRecipientInfo(CMSRecipientInfo recipientInfo)
    throws NullPointerException
  {
    // Rejecting null here keeps every stored element non-null, which the lookup and encoding loops
    // rely on when they call methods on each entry without checking.
    if (recipientInfo == null) {
      throw new NullPointerException("Cannot add a null RecipientInfo");
    }

    this.recipientInfos.addElement(recipientInfo);
  }

  /**
   * The copy is shallow: it gets a new Vector, but getRecipientInfo returns the stored objects
   * themselves, so both instances share the same CMSRecipientInfo entries.
   */
  public Object clone() {
    CMSRecipientInfos newrcpts = new CMSRecipientInfos();

    int size = numRecipientInfos();
    for (int i = 0; i < size; i++) {
      newrcpts.addRecipientInfo(getRecipientInfo(i));
    }
    return newrcpts;
  }

  /**
   * Vector.removeElementAt throws ArrayIndexOutOfBoundsException for a position outside 0..size-1;
   * later entries shift down by one.
   */
  public void deleteRecipientInfo(int position) {
    this.recipientInfos.removeElementAt(position);
  }

  public void fromASN1Object(ASN1Object asn1Obj)
    throws ASN1Exception
  {
    // A non-SET OF argument fails here with ClassCastException; components are appended after any
    // existing entries.
    ASN1SetOf recipInfos = (ASN1SetOf)asn1Obj;

    for (int i = 0; i < recipInfos.getNumberOfComponents(); i++) {
      CMSRecipientInfo recipientInfo = 
        CMSRecipientInfoFactory.fromASN1Object(
          recipInfos.getComponent(i));
      this.recipientInfos.addElement(recipientInfo);
    }
  }

  public void fromASN1Stream(InputStream in, DesecureParams params)
    throws ASN1Exception, CoderException
  {
    // Defaults the expected outer tag context to ASN1.SEQUENCE; callers with a different tagging
    // use the three-argument overload.
    fromASN1Stream(in, params, new ASNExtContext(ASN1.SEQUENCE));
  }

  public void fromASN1Stream(InputStream in, DesecureParams params, ASNExtContext taggedInfo)
    throws ASN1Exception, CoderException
  {
    ASN1IOUObject iouo = CMSUtils.readTaggedIOUObject(in, taggedInfo);

    // Components are read one at a time until getNextComponent returns null, and endIOU runs only
    // after the last one has been read.
    for (ASN1IOUObject entry = null; (entry = iouo.getNextComponent()) != null; ) {
      CMSRecipientInfo recipientInfo = 
        CMSRecipientInfoFactory.fromASN1Object(
        entry.getValue());
      this.recipientInfos.addElement(recipientInfo);
    }

    iouo.endIOU();
  }

  public CMSRecipientInfo getRecipientInfo(int position) {
    return (CMSRecipientInfo)this.recipientInfos.elementAt(position);
  }

  public CMSRecipientInfo getRecipientInfoBySMIMEKeyStore(SMIMEKeyStore keyStore)
    throws CMSException
  {
    IASNVaultCallback iasnCallback = new IASNVaultCallback();

    if (keyStore == null) {
      throw new CMSException("CMSRecipientInfos.getRecipientInfoBySMIMEKeyStore(SMIMEKeyStore) - SMIMEKeyStore not supplied");
    }

    // A single entry whose type or identifier form is not supported makes the whole search throw,
    // even when a later entry would have matched; entries after the first match are never
    // inspected.
    for (int i = 0; i < this.recipientInfos.size(); i++)
    {
      CMSRecipientInfo recipientInfo = getRecipientInfo(i);

      if ( !(recipientInfo instanceof CMSKeyTransRecipientInfo)) {
        throw new CMSException("CMSRecipientInfos.getRecipientInfoByVault(Vault) - RecipientInfo type not supported");
      }

      CMSKeyTransRecipientInfo ktRecipientInfo = 
        (CMSKeyTransRecipientInfo)recipientInfo;

      // State 1 is the value that CMSSignerIdentifier.fromASN1Object records for the
      // issuer-and-serial-number choice; any other state, such as a subject key identifier, is
      // rejected.
      if (ktRecipientInfo.getRecipientIdentifier().getSetState() != 1)
      {
        throw new CMSException("CMSRecipientInfos.getRecipientInfoByVault(Vault) - RecipientInfo Recipient Identifier type not supported");
      }

      IssuerAndSerialNumber iasn = 
        ktRecipientInfo.getRecipientIdentifier().getIssuerAndSerialNumber();

      iasnCallback.setIASN(iasn);

      JCRYPTO_X509Certificate cert = null;
      try {
        // The key store's certificate is fetched again for every entry, and an entry is skipped
        // when the store holds no certificate or when the certificate's issuer and serial number
        // differ.
        cert = (JCRYPTO_X509Certificate)keyStore.getKeyEncryptionCertifcate();

        if ((cert == null) || 
          (!iasn.equals(cert.getIssuerAndSerialNumber()))) {
          continue;
        }
        // Returning a clone keeps the caller's edits from changing the stored entry.
        return (CMSRecipientInfo)recipientInfo.clone();
      } catch (Exception e) {
        throw new CMSException(new String("CMSRecipientInfos.getRecipientInfoBySMIMEKeyStore() -," + 
          e.getMessage()));
      }

    }

    // Null means no entry matched, which is also the result for an empty list.
    return null;
  }

  public CMSRecipientInfo getRecipientInfoByVault(Vault vault)
    throws CMSException
  {
    KeyUsage requiredKeyUsage = new KeyUsage();
    requiredKeyUsage.setField(2, true);

    IASNVaultCallback iasnCallback = new IASNVaultCallback();

    if (vault == null) {
      throw new CMSException("CMSRecipientInfos.getRecipientInfoByVault(Vault) - Vault not supplied");
    }

    for (int i = 0; i < this.recipientInfos.size(); i++)
    {
      CMSRecipientInfo recipientInfo = getRecipientInfo(i);

      if ( !(recipientInfo instanceof CMSKeyTransRecipientInfo)) {
        throw new CMSException("CMSRecipientInfos.getRecipientInfoByVault(Vault) - RecipientInfo type not supported");
      }

      CMSKeyTransRecipientInfo ktRecipientInfo = 
        (CMSKeyTransRecipientInfo)recipientInfo;

      if (ktRecipientInfo.getRecipientIdentifier().getSetState() != 1)
      {
        throw new CMSException("CMSRecipientInfos.getRecipientInfoByVault(Vault) - RecipientInfo Recipient Identifier type not supported");
      }

      IssuerAndSerialNumber iasn = 
        ktRecipientInfo.getRecipientIdentifier().getIssuerAndSerialNumber();

      iasnCallback.setIASN(iasn);
      try
      {
        // The same key-usage requirement is used on every pass, so the vault is asked for a
        // certificate each time around the loop and the result is compared against the current
        // entry's issuer and serial number.
        JCRYPTO_X509Certificate cert = 
          (JCRYPTO_X509Certificate)vault.getCertificate(
          requiredKeyUsage);
        if ((cert == null) || 
          (!iasn.equals(cert.getIssuerAndSerialNumber())))
          continue;
        return (CMSRecipientInfo)recipientInfo.clone();
      }
      catch (VaultException e)
      {
        // Vault and provider failures keep their cause, while the two validity-period failures
        // below pass on only their message text.
        throw new CMSException("CMSRecipientInfos.getRecipientInfoByVault() -", e);
      }
      catch (PKIProviderException ppe)
      {
        throw new CMSException("CMSRecipientInfos.getRecipientInfoByVault() -", ppe);
      }
      catch (CertificateExpiredException cee) {
        throw new CMSException(new String("CMSRecipientInfos.getRecipientInfoByVault() -," + 
          cee.getMessage()));
      }
      catch (CertificateNotYetValidException cne) {
        throw new CMSException(new String("CMSRecipientInfos.getRecipientInfoByVault() -," + 
          cne.getMessage()));
      }

    }

    return null;
  }

  /**
   * Returns true only when every entry reports version 0, so an empty list also gives true.
   */
  public boolean isV2Compatible() {
    for (int i = 0; i < this.recipientInfos.size(); i++) {
      if (getRecipientInfo(i).getVersion() != 0)
        return false;
    }
    return true;
  }

  public int numRecipientInfos() {
    return this.recipientInfos.size();
  }

  public ASN1Object toASN1Object()
    throws ASN1Exception
  {
    ASN1SetOf asn1Obj = new ASN1SetOf();

    for (int i = 0; i < this.recipientInfos.size(); i++) {
      // Each entry object is added as the component itself, whereas CMSSignerInfos.toASN1Object
      // adds the converted ASN.1 form of each signer.
      asn1Obj.addComponent((CMSRecipientInfo)this.recipientInfos.elementAt(i));
    }

    return asn1Obj;
  }

  public void toASN1Stream(OutputStream out)
    throws ASN1Exception, CoderException
  {
    // Defaults the outer tag context to ASN1.SEQUENCE, matching the default that fromASN1Stream
    // uses.
    toASN1Stream(out, new ASNExtContext(ASN1.SEQUENCE));
  }

  public void toASN1Stream(OutputStream out, ASNExtContext taggedInfo)
    throws ASN1Exception, CoderException
  {
    // Writes the opening of the outer encoding; each entry then streams itself to the same output,
    // and endIOU has to come after the last entry to close the enclosing element.
    ASN1IOUObject iouo = CMSUtils.writeTaggedIOUObject(out, taggedInfo);

    for (int i = 0; i < this.recipientInfos.size(); i++) {
      CMSRecipientInfo recipientInfo = 
        (CMSRecipientInfo)this.recipientInfos.elementAt(i);
      recipientInfo.toASN1Stream(out);
    }

    iouo.endIOU();
  }
}
