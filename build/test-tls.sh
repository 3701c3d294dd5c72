#!/usr/bin/env bash
# Build step (generate-test-resources): a test CA and a server certificate for the local servers that the tests
# start, a trust store (the JDK's CAs plus the test CA) and a hosts file, all in target/tls. They are settings of
# the test JVM only (see surefire's argLine); the app carries none of them.
set -euo pipefail
out=target/tls
[ -f "$out/truststore.p12" ] && exit 0
mkdir -p "$out" && cd "$out"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Tasks test CA" -keyout ca.key -out ca.pem 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj "/CN=localhost" -keyout server.key -out server.csr 2>/dev/null
printf 'subjectAltName=DNS:localhost,DNS:api.service.example,IP:127.0.0.1\n' > san.ext
openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 3650 -extfile san.ext -out server.pem 2>/dev/null
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
cacerts=$java_home/lib/security/cacerts
keytool -importkeystore -srckeystore "$cacerts" -srcstorepass changeit -destkeystore truststore.p12 \
  -deststoretype PKCS12 -deststorepass changeit -noprompt >/dev/null 2>&1
keytool -importcert -alias tasks-test-ca -file ca.pem -keystore truststore.p12 -storetype PKCS12 -storepass changeit -noprompt >/dev/null
printf '127.0.0.1 localhost\n127.0.0.1 api.service.example\n' > hosts
