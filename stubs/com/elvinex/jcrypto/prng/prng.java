// Stand-in for J/CRYPTO's prng: the library's default source of random numbers.
package com.elvinex.jcrypto.prng;

import java.security.SecureRandom;

public class prng
{
	public static final SecureRandom DefaultRandom = new SecureRandom();
}
