#!/bin/sh
# Starts the stand-in REST + push server (StandInServer.java; see its top comment).
# The first run makes, in stubs/server/work/ (git-ignored): the key pair for rest.streaming.example
# (server.p12), its certificate (server.crt) and a trust store holding it (truststore.p12); every
# run rewrites the hosts file. Port 443 needs root. Extra arguments go to the server, e.g.
#   stubs/server/run.sh --push-port=8081 --client-secret=other
set -eu
here=$(cd "$(dirname "$0")" && pwd)
work="$here/work"
host=rest.streaming.example
pass=changeit
mkdir -p "$work"

if [ ! -f "$work/server.p12" ] || [ ! -f "$work/server.crt" ] || [ ! -f "$work/truststore.p12" ]; then
    rm -f "$work/server.p12" "$work/server.crt" "$work/truststore.p12"
    keytool -genkeypair -alias "$host" -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=$host" -ext "SAN=dns:$host" \
        -keystore "$work/server.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass"
    keytool -exportcert -rfc -alias "$host" -keystore "$work/server.p12" -storetype PKCS12 \
        -storepass "$pass" -file "$work/server.crt"
    keytool -importcert -noprompt -alias "$host" -file "$work/server.crt" \
        -keystore "$work/truststore.p12" -storetype PKCS12 -storepass "$pass"
fi

# A hosts file that lists only these names also makes every other name fail at once.
printf '127.0.0.1 localhost\n127.0.0.1 %s\n' "$host" > "$work/hosts"

echo "stand-in server: point the app's JVM at"
echo "  -Djdk.net.hosts.file=$work/hosts"
echo "  -Djavax.net.ssl.trustStore=$work/truststore.p12 -Djavax.net.ssl.trustStorePassword=$pass -Djavax.net.ssl.trustStoreType=PKCS12"
echo "  (certificate for curl --cacert: $work/server.crt)"

exec java "$here/StandInServer.java" --keystore="$work/server.p12" --storepass="$pass" \
    --rest-port=443 --push-port=8080 --out="$work/out" "$@"
