#!/usr/bin/env bash
# Makes the tests' key stores and openssl-made messages once; the results are committed.
set -euo pipefail
cd "$(dirname "$0")"
for who in alice bob carol; do
	rm -f $who.p12
	keytool -genkeypair -alias $who -keyalg RSA -keysize 2048 -validity 36500 \
		-dname "CN=$who, O=Example" -ext SAN=email:$who@example.com \
		-ext KeyUsage=digitalSignature,nonRepudiation,keyEncipherment \
		-storetype PKCS12 -keystore $who.p12 -storepass password -keypass password
	openssl pkcs12 -in $who.p12 -passin pass:password -nokeys -clcerts -out $who.crt
	openssl pkcs12 -in $who.p12 -passin pass:password -nocerts -nodes -out $who.key
done
printf 'Hello from openssl\r\n' > content.txt
openssl cms -sign -md sha1 -nodetach -in content.txt -signer alice.crt -inkey alice.key -outform DER -out openssl-signed.der
openssl cms -encrypt -des3 -in content.txt -outform DER -out openssl-enveloped.der bob.crt
openssl smime -sign -md sha1 -nodetach -in content.txt -signer alice.crt -inkey alice.key -out openssl-signed.eml
openssl smime -sign -md sha1 -in content.txt -signer alice.crt -inkey alice.key -out openssl-clearsigned.eml
openssl smime -encrypt -des3 -in content.txt -out openssl-enveloped.eml bob.crt
