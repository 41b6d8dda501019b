#!/usr/bin/env bash
# Runs a command with the stand-in server (stubs/server.py) listening on 127.0.0.1:443, then ends
# the server by its PID. Makes, once, the self-signed certificate, the truststore and the hosts
# file that the JVM reads (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore, see pom.xml).
set -u
here=$(cd "$(dirname "$0")" && pwd)
run="$here/.run"
mkdir -p "$run"
if [ ! -f "$run/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=stand-in" \
    -addext "subjectAltName=DNS:www.service.example,DNS:api.bugtracker.example,DNS:www.scanservice.example,DNS:play.google.com,DNS:localhost,IP:127.0.0.1" \
    -keyout "$run/key.pem" -out "$run/cert.pem" 2>/dev/null || exit 1
  keytool -importcert -noprompt -alias stand-in -file "$run/cert.pem" -keystore "$run/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1 || exit 1
fi
echo "127.0.0.1 localhost www.service.example api.bugtracker.example www.scanservice.example play.google.com" > "$run/hosts"
python3 "$here/server.py" "$run" 2>"$run/server.log" &
pid=$!
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  sleep 0.2
done
"$@"
rc=$?
kill "$pid"
wait "$pid" 2>/dev/null
exit $rc
