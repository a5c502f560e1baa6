import com.elvinex.jpkiplus.vaults.Vault;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate;
import com.elvinex.messaging.cms.CMSSignerInfo;
import com.elvinex.messaging.cms.content.CMSSignedData;
import com.elvinex.messaging.smime.SMIME;
import com.elvinex.messaging.smime.SMIMEFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * The README example: Alice signs and encrypts a short text for Bob with SMIME;
 * Bob takes it apart with SMIME.unwrap and prints the text and the signer's verify status.
 * Usage: java -cp target/classes example/TwoParties.java DIR (DIR holds alice.p12, bob.p12, bob.crt)
 */
public class TwoParties {

	public static void main(String[] args) throws Exception {
		String dir = args[0];
		char[] password = "password".toCharArray();
		Security.addProvider(new com.elvinex.jcrypto.provider.JCRYPTO());

		// Alice: her vault, Bob's certificate; sign, then encrypt the signed message for Bob
		Vault alice = new Vault(dir + "/alice.p12", password);
		Vector<X509Certificate> recipients = new Vector<>();
		recipients.addElement(new JCRYPTO_X509Certificate(new FileInputStream(dir + "/bob.crt")));
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		SMIME.sign(new ByteArrayInputStream("Hello Bob, this is Alice.\r\n".getBytes()), signed, alice, null);
		ByteArrayOutputStream mail = new ByteArrayOutputStream();
		SMIME.encrypt(new ByteArrayInputStream(signed.toByteArray()), mail, alice, recipients);

		// Bob: his vault; unwrap every layer down to the text
		Vault bob = new Vault(dir + "/bob.p12", password);
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		SMIMEFormat layer = SMIME.unwrap(new ByteArrayInputStream(mail.toByteArray()), text, bob, null);
		System.out.print("Bob got: " + text);
		for (; layer != null; layer = layer.hasInnerSMIMELayer() ? layer.getInnerSMIMELayer() : null) {
			if (layer.getContentInfo().getContent() instanceof CMSSignedData) {
				CMSSignerInfo signer = (CMSSignerInfo) ((CMSSignedData) layer.getContentInfo().getContent())
					.getSignerInfos().retrieveSignerInfos().elementAt(0);
				System.out.println("Signer's verify status: " + signer.getVerifyStatus()
					+ " (" + signer.getVerifyStatusString() + ")");
			}
		}
	}
}
