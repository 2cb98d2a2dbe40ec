#!/usr/bin/env bash
# Generates, at build time, the TLS material of the gateway stand-in (stubs/gateway):
#   target/tls/server.p12      key pair + self-signed cert, SAN *.gateway.example, api-dev.certs.example
#   target/tls/server.cer      the certificate (DER)
#   target/tls/truststore.p12  trust store holding only that certificate
# keytool comes from the JDK that runs Maven (JAVA_HOME passed by the pom).
set -euo pipefail
: "${BUILD_DIR:?}" "${KEYTOOL:?}"
PASS="${TLS_PASSWORD:-changeit}"
OUT="$BUILD_DIR/tls"
rm -rf "$OUT"; mkdir -p "$OUT"
"$KEYTOOL" -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=uat.gateway.example, O=Gateway stand-in" \
  -ext "SAN=dns:*.gateway.example,dns:api-dev.certs.example" \
  -storetype PKCS12 -keystore "$OUT/server.p12" -storepass "$PASS" -keypass "$PASS"
"$KEYTOOL" -exportcert -alias server -keystore "$OUT/server.p12" -storepass "$PASS" -file "$OUT/server.cer"
"$KEYTOOL" -importcert -noprompt -alias server -file "$OUT/server.cer" \
  -storetype PKCS12 -keystore "$OUT/truststore.p12" -storepass "$PASS"
echo "[test-tls] wrote $OUT/server.p12 and $OUT/truststore.p12"
