#!/usr/bin/env bash
# Usage (from the repo root): bash stubs/with-server.sh CMD ARGS...
# Runs CMD with the stand-in server (stubs/server) on 127.0.0.1:443, making a local TLS cert and
# trust store in .stub-tls/ first if needed; exits with CMD's exit code.
set -u
root=$(cd "$(dirname "$0")/.." && pwd)
tls=$root/.stub-tls
host=api.media-catalog.example
if [ ! -s "$tls/server.key" ] || [ ! -s "$tls/server.crt" ] || [ ! -s "$tls/truststore.p12" ]; then
  mkdir -p "$tls" && rm -f "$tls/server.key" "$tls/server.crt" "$tls/truststore.p12"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$host" -addext "subjectAltName=DNS:$host" \
    -keyout "$tls/server.key" -out "$tls/server.crt" 2>/dev/null || { echo "openssl failed" >&2; exit 1; }
  keytool -importcert -noprompt -storetype PKCS12 -alias stand-in -file "$tls/server.crt" \
    -keystore "$tls/truststore.p12" -storepass changeit >/dev/null 2>&1 || { echo "keytool failed" >&2; exit 1; }
fi
up() { python3 -c 'import socket; socket.create_connection(("127.0.0.1", 443), 1).close()' 2>/dev/null; }
if up; then "$@"; exit $?; fi
py=$(python3 -c "import sys; print(sys.executable)")  # the real interpreter, so $! is its pid
"$py" "$root/stubs/server/server.py" --port 443 --host 127.0.0.1 --cert "$tls/server.crt" --key "$tls/server.key" \
  >"$tls/server.log" 2>&1 &
pid=$!
trap 'kill "$pid" 2>/dev/null; wait "$pid" 2>/dev/null' EXIT
for _ in $(seq 100); do
  up && break
  kill -0 "$pid" 2>/dev/null || { echo "stand-in server failed to start:" >&2; cat "$tls/server.log" >&2; exit 1; }
  sleep 0.1
done
up || { echo "stand-in server did not answer" >&2; exit 1; }
"$@"
exit $?
