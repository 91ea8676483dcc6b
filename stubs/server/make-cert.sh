# Stand-in for the app's backend (https://service.example): makes its self-signed certificate.
# Writes target/stub-keystore.p12 (key + cert for service.example) and target/stub-truststore.p12
# (the cert alone, for the app's JVM: -Djavax.net.ssl.trustStore=...). Password: changeit.
# Idempotent: does nothing when both stores exist. Run from the project root (or pass the target dir).
set -e
DIR="${1:-target}"
PASS=changeit
KS="$DIR/stub-keystore.p12"
TS="$DIR/stub-truststore.p12"
CER="$DIR/stub-cert.cer"
KEYTOOL="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
mkdir -p "$DIR"
if [ -f "$KS" ] && [ -f "$TS" ]; then exit 0; fi
if [ ! -f "$KS" ]; then
  "$KEYTOOL" -genkeypair -alias service -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=service.example" -ext "SAN=dns:service.example,dns:localhost,ip:127.0.0.1" \
    -keystore "$KS" -storetype PKCS12 -storepass "$PASS" -keypass "$PASS"
fi
"$KEYTOOL" -exportcert -alias service -keystore "$KS" -storepass "$PASS" -file "$CER"
rm -f "$TS"
"$KEYTOOL" -importcert -noprompt -alias service -file "$CER" -keystore "$TS" -storetype PKCS12 -storepass "$PASS"
