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
# an empty CRL issued by alice (for CMS.sign with CRLs)
crldir=$(mktemp -d)
touch $crldir/index.txt
printf '[ca]\ndefault_ca=own\n[own]\ndatabase=%s/index.txt\ndefault_md=sha256\ndefault_crl_days=36500\n' $crldir > $crldir/ca.cnf
openssl ca -config $crldir/ca.cnf -gencrl -cert alice.crt -keyfile alice.key -out $crldir/crl.pem
openssl crl -in $crldir/crl.pem -outform DER -out alice.crl
rm -rf $crldir
# a small CA (ca.crt; its key is thrown away), a certificate it issued to dave (dave.crt) and its CRL revoking dave's (ca.crl),
# carried as certificates and CRLs in signed and enveloped data
cadir=$(mktemp -d)
openssl req -x509 -newkey rsa:2048 -nodes -keyout $cadir/ca.key -out ca.crt -days 36500 -subj "/O=Example/CN=Example CA" \
	-addext basicConstraints=critical,CA:true -addext keyUsage=critical,keyCertSign,cRLSign
openssl req -newkey rsa:2048 -nodes -keyout $cadir/dave.key -subj "/O=Example/CN=dave" \
	| openssl x509 -req -CA ca.crt -CAkey $cadir/ca.key -set_serial 2 -days 36500 -out dave.crt
touch $cadir/index.txt
printf '[ca]\ndefault_ca=own\n[own]\ndatabase=%s/index.txt\ndefault_md=sha256\ndefault_crl_days=36500\n' $cadir > $cadir/ca.cnf
openssl ca -config $cadir/ca.cnf -revoke dave.crt -cert ca.crt -keyfile $cadir/ca.key
openssl ca -config $cadir/ca.cnf -gencrl -cert ca.crt -keyfile $cadir/ca.key -out $cadir/crl.pem
openssl crl -in $cadir/crl.pem -outform DER -out ca.crl
rm -rf $cadir
