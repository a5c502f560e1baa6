package com.elvinex.messaging.ess;

import com.elvinex.jcrypto.asn1.ASN1Exception;
import com.elvinex.jcrypto.asn1.ASN1OctetString;
import com.elvinex.jpkiplus.pkidevice.PKIProviderException;
import com.elvinex.jpkiplus.vaults.Vault;
import com.elvinex.jpkiplus.vaults.VaultException;
import com.elvinex.jpkiplus.x509.extensions.KeyUsage;
import com.elvinex.messaging.cms.CMSContentInfo;
import com.elvinex.messaging.cms.CMSException;
import com.elvinex.messaging.cms.CMSSignerInfo;
import com.elvinex.messaging.cms.CMSUtils;
import com.elvinex.messaging.cms.CRLs;
import com.elvinex.messaging.cms.content.CMSSignedData;
import com.elvinex.messaging.smime.SMIME;
import com.elvinex.messaging.smime.SMIMEException;
import com.elvinex.messaging.smime.SMIMEFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Vector;

/**
 * Contains methods to perform ESS receipt signing, wrapping, unwrapping
 * and desecuring.
 * <p>
 *
 * This API does not deliver or retrieve receipts; it is up to the
 * implementor to deliver the wrapped or signed receipt and to
 * retrieve received receipts.
 *
 * @see ESSReceiptInfo
 * @see ESSReceipt
 */
public class ESS {
    /**
     * Desecures the incoming S/MIME data in the specified input stream.
     * An ESSReceiptContentFactory is added to the content factories
     * so that receipts can be parsed.
     *
     * @param inputStream the incoming stream containing S/MIME data
     * @param outputStream contains the stream providing the author with
     *                     the desecured content (e.g. plain text)
     * @param localVault  the vault associated with the recipient and
     *                     used when depackaging layers of wrapped
     *                     content
     * @param contentFactories additional content factories; may be null
     *
     * @return the mime format
     * @throws SMIMEException if fatal processing errors take place
     */
    public static SMIMEFormat desecure(InputStream inputStream,
            OutputStream outputStream,
            Vault localVault,
            Vector contentFactories)
            throws SMIMEException {
        if (contentFactories == null) {
            contentFactories = new Vector();
        }
        contentFactories.addElement(new ESSReceiptContentFactory());
        return (SMIME.desecure(inputStream, outputStream, localVault, contentFactories));
    }

    /**
     * Builds the signed receipt SMIMEFormat for the given ESSReceiptInfo.
     * The receipt is signed with the vault, carrying the signing time and
     * the msgSigDigest as signed attributes, together with the signer's
     * certificate chain and the given CRLs.
     *
     * @param receiptInfo the info used to build a receipt
     * @param vault       the vault used to sign the receipt
     * @param theCRLs              the CRLs to attach to the signedData
     * @return the mime format of type "signed-receipt"
     * @throws SMIMEException if fatal processing errors take place
     */
    private static SMIMEFormat buildSignedReceipt(ESSReceiptInfo receiptInfo,
                                                  Vault vault,
                                                  CRLs theCRLs)
            throws SMIMEException {
        try {
            CMSSignerInfo signerInfo = new CMSSignerInfo(vault);
            signerInfo.setSigningTime();
            ASN1OctetString msgSigDigest = new ASN1OctetString(receiptInfo.getMsgSigDigest());
            signerInfo.addSignedAttribute(CMSUtils.id_aa_msgSigDigest,
                    msgSigDigest);

            CMSSignedData signedData = new CMSSignedData();

            signedData.addSignerInfo(signerInfo);

            // Add the certificates needed to validate the signer infos
            // (i.e. all the way to the root).
            KeyUsage keyUsage = new KeyUsage();
            keyUsage.setField(0, true);
            keyUsage.setField(1, true);

            signedData.addCertificates(CMSUtils.getCertificateChainForCertificate(vault.getCertificate(keyUsage),
                    vault));
            signedData.setCRLs(theCRLs);
            signedData.setEncapsulatedContent(receiptInfo.getReceipt());

            CMSContentInfo contentInfo = new CMSContentInfo(signedData);

            SMIMEFormat smimeFormat = new SMIMEFormat(contentInfo);
            smimeFormat.setSMIMEType("signed-receipt");

            return (smimeFormat);
        } catch (CMSException cmsException) {
            throw new SMIMEException(cmsException);
        } catch (ASN1Exception asn1Exception) {
            throw new SMIMEException(asn1Exception);
        } catch (VaultException vaultException) {
            throw new SMIMEException(vaultException);
        } catch (PKIProviderException pkiProviderException) {
            throw new SMIMEException(pkiProviderException);
        } catch (CertificateExpiredException certificateExpiredException) {
            throw new SMIMEException(certificateExpiredException);
        } catch (CertificateNotYetValidException certificateNotYetValidException) {
            throw new SMIMEException(certificateNotYetValidException);
        }
    }

    /**
     * Signs the given receipt with the specified vault and writes the
     * signed receipt to the output stream.
     *
     * @param receiptInfo the receipt to sign
     * @param output           the stream to write the signed format to
     * @param vault            the vault to used to sign the receipt
     * @param crls             the CRLs to attach to the signedData
     * @return the mime format of the signed receipt
     */
    public static SMIMEFormat signReceipt(ESSReceiptInfo receiptInfo,
                                          OutputStream output,
                                          Vault vault,
                                          CRLs crls)
            throws SMIMEException {
        SMIMEFormat smimeFormat = buildSignedReceipt(receiptInfo,
                vault,
                crls);
        smimeFormat.write(output);
        return (smimeFormat);
    }

    /**
     * Unwraps the incoming S/MIME data in the specified input stream.
     * An ESSReceiptContentFactory is added to the content factories
     * so that receipts can be parsed.
     *
     * @param inputStream the incoming stream containing S/MIME data
     * @param outputStream the stream receiving the plaintext
     * @param localVault  the vault associated with the recipient and
     *                     used when depackaging layers of wrapped
     *                     content
     * @param contentFactories additional content factories; may be null
     *
     * @return the mime format
     * @throws SMIMEException if fatal processing errors take place
     */
    public static SMIMEFormat unwrap(InputStream inputStream,
                                     OutputStream outputStream,
                                     Vault localVault,
                                     Vector contentFactories)
            throws SMIMEException {
        if (contentFactories == null) {
            contentFactories = new Vector();
        }
        contentFactories.addElement(new ESSReceiptContentFactory());
        return (SMIME.unwrap(inputStream, outputStream, localVault, contentFactories));
    }

    /**
     * Signs the receipt, encrypts the signed receipt for the recipients,
     * then signs the encrypted result with an id-ct-receipt content hint
     * and writes it to the output stream.
     *
     * @param essReceiptInfo the information used to build the receipt
     * @param output       the output stream receiving the wrapped receipt
     * @param local_vault  the sender's vault used for signing and
     *                     encrypting
     * @param crls         the CRLs to append to the signed receipt
     * @param recipients the recipients of the encrypted receipt
     * @return the smime format of a wrapped signed receipt
     */
    public static SMIMEFormat wrapReceipt(ESSReceiptInfo essReceiptInfo,
                                          OutputStream output,
                                          Vault local_vault,
                                          CRLs crls,
                                          Vector recipients)
            throws SMIMEException {
        try {
            // Building signed receipt
            ByteArrayOutputStream signedOutput = new ByteArrayOutputStream();
            SMIMEFormat signedFormat = signReceipt(essReceiptInfo, signedOutput,
                    local_vault, crls);
            byte[] signedBytes = signedOutput.toByteArray();
            ByteArrayInputStream signedInput = new ByteArrayInputStream(signedBytes);

            //Encrypting
            ByteArrayOutputStream encryptedOutput = new ByteArrayOutputStream();
            SMIMEFormat encryptedFormat = SMIME.encrypt(signedInput, encryptedOutput,
                    local_vault, recipients);
            byte[] encryptedBytes = encryptedOutput.toByteArray();
            encryptedFormat.setInnerSMIMELayer(signedFormat);

            //Building the outer signed layer
            ByteArrayInputStream encryptedInput = new ByteArrayInputStream(encryptedBytes);
            CMSSignedData signedData = new CMSSignedData();
            CMSSignerInfo signerInfo = new CMSSignerInfo(local_vault);

            //Add the content hint attribute
            ESSContentHints contentHints = new ESSContentHints(ESSReceipt.id_ct_receipt);
            contentHints.addToSignerInfo(signerInfo);
            signedData.addSignerInfo(signerInfo);

            SMIMEFormat smimeFormat =
                    SMIME.sign(encryptedInput, output, signedData);
            smimeFormat.setInnerSMIMELayer(encryptedFormat);

            return smimeFormat;

        } catch (Exception exception) {
            throw new SMIMEException(exception);
        }
    }
}
