/*
 * Shared fixtures for the tests: paths into the test data directory, the key stores loaded as
 * Vaults or as JDK KeyStores, and a runner for the openssl command line that lets output be
 * checked by a separate implementation. Loading the class registers the J/CRYPTO provider, so any
 * test that touches it has the provider available.
 */
package com.elvinex.messaging;

import com.elvinex.jcrypto.provider.JCRYPTO;
import com.elvinex.jpkiplus.vaults.Vault;
import com.elvinex.jpkiplus.x509.JCRYPTO_X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;

/** The tests' key stores (alice, bob, carol; password "password") and files, made by data/make-test-data.sh. */
public class TestData {

	public static final char[] PASSWORD = "password".toCharArray();

	static {
		// the J/CRYPTO provider is registered by the caller, as any JCA provider
		if (Security.getProvider("JCRYPTO") == null)
			Security.addProvider(new JCRYPTO());
	}

	public static File file(String name) {
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		return new File("src/test/resources/data", name);
	}

	public static byte[] bytes(String name) throws IOException {
		return Files.readAllBytes(file(name).toPath());
	}

	public static Vault vault(String who) throws Exception {
		return new Vault(file(who + ".p12").getPath(), PASSWORD);
	}

	public static KeyStore keyStore(String who) throws Exception {
		// Each call reloads the PKCS#12 file; certificate and privateKey look up an entry whose
		// alias is the same name as the file, and the key is read with the store password.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file(who + ".p12"))) {
			ks.load(in, PASSWORD);
		}
		return ks;
	}

	public static JCRYPTO_X509Certificate certificate(String who) throws Exception {
		return new JCRYPTO_X509Certificate((X509Certificate) keyStore(who).getCertificate(who));
	}

	public static PrivateKey privateKey(String who) throws Exception {
		return (PrivateKey) keyStore(who).getKey(who, PASSWORD);
	}

	public static InputStream in(String text) {
		// Uses the platform default charset, which only matters for non-ASCII text.
		return new ByteArrayInputStream(text.getBytes());
	}

	/** Runs openssl with the arguments, feeding it the input; returns what it wrote, or throws if it failed. */
	public static byte[] openssl(byte[] input, String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "openssl";
		System.arraycopy(args, 0, cmd, 1, args.length);
		// Runs in the data directory, so file names passed as arguments (such as a certificate
		// given to -inkey) resolve there; error output goes to the test's own.
		Process p = new ProcessBuilder(cmd).directory(file(".")).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		p.getOutputStream().write(input);
		// Closing the pipe signals end of input to openssl; the whole input is written before any
		// output is read.
		p.getOutputStream().close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = p.getInputStream().read(buf)) > 0;)
			out.write(buf, 0, n);
		// A nonzero exit status, such as a failed verification, becomes a test failure carrying
		// the command's arguments.
		if (p.waitFor() != 0)
			throw new AssertionError("openssl " + String.join(" ", args) + " failed");
		return out.toByteArray();
	}
}
