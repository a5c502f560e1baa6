#!/usr/bin/env bash
# The README example: makes Alice's and Bob's key stores with keytool (once), then runs TwoParties.java
# against the built library (target/classes).
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/example
mkdir -p $dir
for who in alice bob; do
	[ -f $dir/$who.p12 ] || keytool -genkeypair -alias $who -keyalg RSA -keysize 2048 -validity 3650 \
		-dname "CN=$who" -ext SAN=email:$who@example.com \
		-ext KeyUsage=digitalSignature,nonRepudiation,keyEncipherment \
		-storetype PKCS12 -keystore $dir/$who.p12 -storepass password 2>/dev/null
	[ -f $dir/$who.crt ] || keytool -exportcert -rfc -alias $who -keystore $dir/$who.p12 -storepass password -file $dir/$who.crt 2>/dev/null
done
java -cp target/classes example/TwoParties.java $dir
