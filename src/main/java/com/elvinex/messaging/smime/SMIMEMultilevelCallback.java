package com.elvinex.messaging.smime;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.coders.CoderException;
import com.elvinex.jpkiplus.vaults.Vault;
import com.elvinex.messaging.cms.CMSException;
import com.elvinex.messaging.utils.MessagingCallback;
import com.elvinex.messaging.utils.MessagingContent;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * SMIMEMultilevelCallback is a class used as a Callback for nested S/MIME
 * messages.
 *
 * The user creates an object of type SMIMEMultilevelCallback, specifying the
 * vault for the user's DN and private key. Then creates a DesecureParams object,
 * with the Multilevel Callback and a stream that is used to contain the S/MIME
 * entity.
 *
 * SMIMEMulitlevelCallback should only be used if the deepest, innermost nested
 * S/MIME entity needs to be retrieved e.g. signed { encrypted { decrypted } }.
 * If you do not know what level the deepest nested entity is, the callback
 * should also be used.
 *
 * If you do know what the first level of nesting you will receive is e.g. {
 * signed { encrypted { decrypted } } or encrypted or signed then you should rather
 * use the SMIMECallback.
 * @see com.elvinex.jpkiplus.vaults.Vault
 * @see com.elvinex.jcrypto.asn1.ASN1Exception
 * @see com.elvinex.jcrypto.coders.CoderException
 * @see com.elvinex.messaging.cms.CMSException
 */
public class SMIMEMultilevelCallback
   implements MessagingCallback
{

  /**
   * This is the Vault used to store all our certificates and key pairs.
   */
  private Vault vault=null;

  /**
   * The only constructor that allows you to associate a vault with this
   * callback.
   *
   * @param newVault The Vault used to store all our Certificates and key pairs.
   */
  public SMIMEMultilevelCallback(Vault newVault)
  {
    vault=newVault;
  }

  /**
   * See Object.clone().
   */
  public Object clone()
  {
    // The clone shares the same Vault instance.
    return new SMIMEMultilevelCallback(this.vault);
  }

  /**
   * If you write your own implementation of streamContent you do not have rely
   * on calling the static SMIMEUtils methods to fill in the blanks but may use
   * them should you so desire.
   *
   * @param data InputStream
   * @param out OutputStream
   * @param cc MessagingContent
   * @param factories Vector
   * @return MessagingContent
   * @throws CMSException
   * @throws ASN1Exception
   * @throws CoderException
   */
  public MessagingContent streamContent(InputStream data, OutputStream out,
                     MessagingContent cc, Vector factories)
     throws CMSException, ASN1Exception, CoderException
   {
    MessagingContent messagingContent=null;

    try
    {
      // cc is not used. Each call unwraps data with this vault into out, and SMIMEException is
      // rewrapped because the interface allows only CMS, ASN.1 and coder exceptions.
      messagingContent=SMIME.unwrap(data,out,this.vault,factories);
    }
    catch(SMIMEException smimeException)
    {
      throw new CMSException(smimeException);
    }
    return messagingContent;
  }
}
