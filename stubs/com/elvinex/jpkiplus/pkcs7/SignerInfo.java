/*
 * Stand-in for J/PKI Plus's PKCS #7 SignerInfo: only the superclass of the
 * library's CMSSignerInfo, which calls nothing of it.
 */
package com.elvinex.jpkiplus.pkcs7;

public class SignerInfo
{
}
