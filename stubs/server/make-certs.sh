#!/bin/bash
# Makes DIR/server.p12 (the stub server's key and certificate, alias stub) and DIR/trust.p12
# (a truststore holding that certificate) with the JDK's keytool; both PKCS12, password changeit.
set -e
dir=${1:?usage: make-certs.sh DIR}
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/trust.p12" "$dir/stub.cer"
san=dns:appconfig.example,dns:alerts.stub.test,dns:user.stub.test,dns:metars.stub.test,dns:wrecks.stub.test,dns:tiles.stub.test
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub.test \
    -ext "SAN=$san" -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
keytool -exportcert -alias stub -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -file "$dir/stub.cer" 2>/dev/null
keytool -importcert -noprompt -alias stub -file "$dir/stub.cer" -keystore "$dir/trust.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
rm -f "$dir/stub.cer"
