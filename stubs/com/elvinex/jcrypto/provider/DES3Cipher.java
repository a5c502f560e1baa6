// Stand-in for J/CRYPTO's "DES3" cipher name: Triple-DES ("DES3/CBC/PKCS5Padding" as the library
// names it), handed on to the JDK's DESede cipher; the key is used as a DESede key whatever its name.
package com.elvinex.jcrypto.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class DES3Cipher extends CipherSpi
{
	private String mode = "CBC";
	private String padding = "PKCS5Padding";
	private Cipher cipher;

	protected void engineSetMode(String mode)
	{
		this.mode = mode;
	}

	protected void engineSetPadding(String padding)
	{
		this.padding = padding;
	}

	private Cipher cipher() throws InvalidKeyException
	{
		try {
			return Cipher.getInstance("DESede/" + mode + "/" + padding);
		}
		catch (GeneralSecurityException e) {
			throw new InvalidKeyException("DES3 - " + e.getMessage(), e);
		}
	}

	private static Key desede(Key key)
	{
		if (key != null && !"DESede".equalsIgnoreCase(key.getAlgorithm()) && key.getEncoded() != null)
			return new SecretKeySpec(key.getEncoded(), "DESede");
		return key;
	}

	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
	{
		cipher = cipher();
		cipher.init(opmode, desede(key), random);
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		cipher = cipher();
		cipher.init(opmode, desede(key), params, random);
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		cipher = cipher();
		cipher.init(opmode, desede(key), params, random);
	}

	protected byte[] engineUpdate(byte[] input, int off, int len)
	{
		return cipher.update(input, off, len);
	}

	protected int engineUpdate(byte[] input, int off, int len, byte[] output, int outOff) throws ShortBufferException
	{
		return cipher.update(input, off, len, output, outOff);
	}

	protected byte[] engineDoFinal(byte[] input, int off, int len) throws IllegalBlockSizeException, BadPaddingException
	{
		return cipher.doFinal(input == null ? new byte[0] : input, off, len);
	}

	protected int engineDoFinal(byte[] input, int off, int len, byte[] output, int outOff)
		throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		// Cipher.doFinal(output, outOff) (CipherInputStream's last call) hands on no input: null
		return cipher.doFinal(input == null ? new byte[0] : input, off, len, output, outOff);
	}

	protected int engineGetBlockSize()
	{
		return 8;
	}

	protected int engineGetOutputSize(int inputLen)
	{
		return cipher == null ? inputLen + 8 : cipher.getOutputSize(inputLen);
	}

	protected byte[] engineGetIV()
	{
		return cipher == null ? null : cipher.getIV();
	}

	protected AlgorithmParameters engineGetParameters()
	{
		return cipher == null ? null : cipher.getParameters();
	}
}
