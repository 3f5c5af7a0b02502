#!/bin/bash
# Makes the stub server's key pair for every host named in stubs/hosts, and a trust store that
# holds its certificate, once: stub-certs.sh HOSTS_FILE OUTPUT_DIR
set -euo pipefail
hosts="$1"; out="$2"
[ -s "$out/truststore.p12" ] && [ "$out/truststore.p12" -nt "$hosts" ] && exit 0
rm -rf "$out" && mkdir -p "$out"
san=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' "$hosts")
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=recipes-api.example -ext "SAN=$san" -keystore "$out/server.p12" -storetype PKCS12 \
  -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias server -keystore "$out/server.p12" -storepass changeit -file "$out/server.pem"
keytool -importcert -noprompt -alias server -file "$out/server.pem" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass changeit
