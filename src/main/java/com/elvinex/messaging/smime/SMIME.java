package com.elvinex.messaging.smime;

import com.elvinex.jpkiplus.vaults.Vault;
import com.elvinex.messaging.cms.CMSContentInfo;
import com.elvinex.messaging.cms.CMSException;
import com.elvinex.messaging.cms.CMSUtils;
import com.elvinex.messaging.cms.CRLs;
import com.elvinex.messaging.cms.content.CMSDataContentFactory;
import com.elvinex.messaging.cms.content.CMSEnvelopedContentFactory;
import com.elvinex.messaging.cms.content.CMSEnvelopedData;
import com.elvinex.messaging.cms.content.CMSSignedContentFactory;
import com.elvinex.messaging.cms.content.CMSSignedData;
import com.elvinex.messaging.utils.DesecureParams;
import com.elvinex.messaging.utils.SMIMEKeyStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 *
 * The class SMIME provides simple methods for common tasks such as encrypting,
 * decrypting, signing and verifying SMIME messages.
 */

public class SMIME {

   /**
    * This method creates a Clear Signed SMIME message.
    * @param in the InputStream to be cleared signed.
    * @param out the OutputStream to write the singed output to.
    * @param signaturevault the Vault that will contain the signing key
    *        (an exception is thrown if the vault does not contain a signing
    *        key)
    * @param crls the CRLs to include in the signed data.
    * @return the &lt;code&gt;SMIMEFormat&lt;/code&gt; of this message.
    */
   public static SMIMEFormat clearsign(
            InputStream in,
            OutputStream out,
            Vault signaturevault,
            CRLs crls)
      throws SMIMEException
   {
      SMIMEFormat smf = null;

      try {
         CMSContentInfo ciSignedData = CMSUtils.prepareEncapsulatedSignedData(
            null, signaturevault, crls);
         smf = new SMIMEClearsignedFormat(in, ciSignedData);
         smf.write(out);
      } catch(Exception e) {
         throw new SMIMEException(e);
      }
      return smf;
   }

   /**
    * This method creates a Clear Signed SMIME message.
    * @param in the InputStream to be cleared signed.
    * @param out the OutputStream to write the singed output to.
    * @param signedData the CMSSignedData that will be used in the signing process
    * @return the &lt;code&gt;SMIMEFormat&lt;/code&gt; of this message.
    */
   public static SMIMEFormat clearsign(
            InputStream in,
            OutputStream out,
            CMSSignedData signedData)
      throws SMIMEException
   {
      SMIMEFormat smf = null;
      CMSContentInfo ci = new CMSContentInfo(signedData);
      smf = new SMIMEClearsignedFormat(in, ci);
      try
      {
         smf.write(out);
      }
      catch(Exception e)
      {
         throw new SMIMEException(e);
      }
      return smf;
   }
  /**
     * This is the method that is used for desecuring multi-level SMIME
     * messages.
     *
     * @param in the InputStream to be desecured
     * @param out an OutputStream to contain the innermost content if it
     * is encountered (null otherwise) after the de-secure.
     * @param vault the Vault that contains the decryption key and
     * signature validation certificates
     * @param factories additional content factories (may be null); the
     * data, enveloped and signed factories are appended to it
     * @return the complete abstract parsed recursive descent output of the
     * desecuring process
     */
   public static SMIMEFormat desecure(
         InputStream in,
         OutputStream out,
         Vault vault,
         Vector factories)
      throws SMIMEException
   {
      SMIMEFormat smf = null;
      DesecureParams params = new DesecureParams();
      params.setContentOutputStream(out);
      params.setVault(vault);
      Vector v=null;
      if(factories == null)
         v = new Vector();
      else
         v = factories;
      v.addElement(new CMSDataContentFactory()); //empty load of content
      v.addElement(new CMSEnvelopedContentFactory());
      v.addElement(new CMSSignedContentFactory());
      try
      {
         smf = SMIMEFormatFactory.getSMIMEFormat(in, params, v);
      }
      catch(Exception e)
      {
         throw new SMIMEException(e);
      }
      return smf;
   }

  /**
   * This method creates a SMIME encrypted message
   * @param in the InputStream that wraps the content to be encrypted.
   * @param out the OutputStream to write the encrypted output to.
   * @param vault contains the keys that can be used to encrypt the
   * data. The intended recipients of the message are governed by
   * these keys
   * @param envData the enveloped data used for the encryption
   * @return the &lt;code&gt;SMIMEFormat&lt;/code&gt; of this message.
   */
   public static SMIMEFormat encrypt(
         InputStream in,
         OutputStream out,
         Vault vault,
         CMSEnvelopedData envData)
       throws SMIMEException
   {
      SMIMEFormat smf = null;
      try
      {
         CMSContentInfo ciEnvelopedData =
             CMSUtils.prepareEncapsulatedEnvelopedData(in, vault, envData);
         smf = new SMIMEFormat(ciEnvelopedData);
         smf.write(out);
      }
      catch(CMSException ce)
      {
         throw new SMIMEException(ce);
      }
      return smf;
   }

   /**
   * This method creates a SMIME encrypted message
   * @param in the InputStream that wraps the content to be encrypted.
   * @param out the OutputStream to write the encrypted output to.
   * @param vault contains the keys that can be used to encrypt the
   * data. The intended recipients of the message are governed by
   * these keys
   * @return the &lt;code&gt;SMIMEFormat&lt;/code&gt; of this message.
   */
   public static SMIMEFormat encrypt(
         InputStream in,
         OutputStream out,
         Vault vault,
         Vector factories)
       throws SMIMEException
   {
      SMIMEFormat smf = null;
      try
      {
         CMSContentInfo ciEnvelopedData = CMSUtils.prepareEncapsulatedEnvelopedData(in, vault, factories);
         smf = new SMIMEFormat(ciEnvelopedData);
         smf.write(out);
      }
      catch(CMSException ce)
      {
         throw new SMIMEException(ce);
      }
      return smf;
   }

  /**
    * This method creates an signed SMIME message.
    * @param in the InputStream that wraps the content for signing.
    * @param out the OutputStream to write the output to.
    * @param vault the Vault that contains the key to be used
    * for the signing operation (an exception is thrown if the vault does not
    * contain a signing key).
    * @param crls the CRLs to include in the signed data.
    * @return the &lt;code&gt;SMIMEFormat&lt;/code&gt; of this message.
    */
   public static SMIMEFormat sign(
         InputStream in,
         OutputStream out,
         Vault vault,
         CRLs crls)
      throws SMIMEException
   {
      SMIMEFormat smf = null;
      try
      {
         CMSContentInfo ciSignedData =
             CMSUtils.prepareEncapsulatedSignedData(in, vault, crls);
         smf = new SMIMEFormat(ciSignedData);
         smf.write(out);
      }
      catch(CMSException ce)
      {
         throw new SMIMEException(ce);
      }
      return smf;
   }

  /**
    * This method creates an signed SMIME message.
    * @param in the InputStream that wraps the content for signing.
    * @param out the OutputStream to write the output to.
    * @param signedData contains the CMSSignedData that will be used to sign
    * @return the &lt;code&gt;SMIMEFormat&lt;/code&gt; of this message.
    */
   public static SMIMEFormat sign(
         InputStream in,
         OutputStream out,
         CMSSignedData signedData)
      throws SMIMEException
   {
      SMIMEFormat smf = null;
      try
      {
         CMSContentInfo ciSignedData =
             CMSUtils.prepareEncapsulatedSignedData(in, signedData);
         smf = new SMIMEFormat(ciSignedData);
         smf.write(out);
      }
      catch(Exception e)
      {
         throw new SMIMEException(e);
      }
      return smf;
   }

  /**
    * This method creates an signed SMIME message.
    * @param in the InputStream that wraps the content for signing.
    * @param out the OutputStream to write the output to.
    * @param skstore contains the keys that are used for signing.
    * @return the &lt;code&gt;SMIMEFormat&lt;/code&gt; of this message.
    */
   public static SMIMEFormat sign(
         InputStream in,
         OutputStream out,
         SMIMEKeyStore skstore)
      throws SMIMEException
   {
      SMIMEFormat smf = null;
      try
      {
         CMSContentInfo ciSignedData =
             CMSUtils.prepareEncapsulatedSignedData(in, skstore,null);
         smf = new SMIMEFormat(ciSignedData);
         smf.write(out);
      }
      catch(Exception e)
      {
         throw new SMIMEException(e);
      }
      return smf;
   }
   
   /**
     * This is the method that is used for desecuring multi-level SMIME
     * messages, using a multi-level content callback.
     *
     * @param in the InputStream to be desecured
     * @param out an OutputStream to contain the innermost content if it
     * is encountered (null otherwise) after the de-secure.
     * @param vault the Vault that contains the decryption key and
     * signature validation certificates
     * @param factories additional content factories (may be null); the
     * data, enveloped and signed factories are appended to it
     * @return the complete abstract parsed recursive descent output of the
     * desecuring process
     */
   public static SMIMEFormat unwrap(
         InputStream in,
         OutputStream out,
         Vault vault,
         Vector factories)
      throws SMIMEException
   {
      SMIMEFormat smf = null;
      DesecureParams params = new DesecureParams();
      params.setContentOutputStream(out);
      params.setVault(vault);
      params.setContentCallback(new SMIMEMultilevelCallback(vault));
      Vector v=null;
      if(factories == null)
         v = new Vector();
      else
         v = factories;
      v.addElement(new CMSDataContentFactory()); //empty load of content
      v.addElement(new CMSEnvelopedContentFactory());
      v.addElement(new CMSSignedContentFactory());
      try
      {
         smf = SMIMEFormatFactory.getSMIMEFormat(in, params, v);
      }
      catch(Exception e)
      {
         throw new SMIMEException(e);
      }
      return smf;
   }
}
