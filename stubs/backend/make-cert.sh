#!/usr/bin/env bash
# Makes the TLS material for the backend stand-in (stubs/backend), which stands in for the app's
# backend API at reader.example (no registry serves it).
#   OUTDIR/backend.p12     key pair + self-signed certificate (PKCS12, password changeit); its SANs
#                          are every name in stubs/hosts, localhost and 127.0.0.1
#   OUTDIR/truststore.p12  PKCS12, password changeit, trusting that certificate
#   OUTDIR/backend.pem     the certificate as PEM (for curl --cacert)
# Usage: bash stubs/backend/make-cert.sh OUTDIR     (does nothing when both .p12 files exist and
#        are newer than stubs/hosts)
set -euo pipefail

if [ $# -ne 1 ]; then
    echo "usage: $0 OUTDIR" >&2
    exit 2
fi
OUT="$1"
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
HOSTS="$HERE/../hosts"
PASS=changeit

if [ -f "$OUT/backend.p12" ] && [ -f "$OUT/truststore.p12" ] && [ "$OUT/backend.p12" -nt "$HOSTS" ]; then
    exit 0
fi
[ -f "$HOSTS" ] || { echo "make-cert.sh: hosts file not found: $HOSTS" >&2; exit 1; }

# SAN list: every host name in the hosts file, then localhost and the loopback address.
SAN=""
for name in $(awk '!/^[[:space:]]*(#|$)/ { for (i = 2; i <= NF; i++) print $i }' "$HOSTS" | sort -u) localhost; do
    case ",$SAN," in *",dns:$name,"*) continue ;; esac
    SAN="${SAN:+$SAN,}dns:$name"
done
SAN="$SAN,ip:127.0.0.1"

mkdir -p "$OUT"
TMP="$(mktemp -d "$OUT/.make-cert.XXXXXX")"
trap 'rm -rf "$TMP"' EXIT

keytool -genkeypair -noprompt \
    -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=reader.example, OU=backend stand-in, O=reader tests" \
    -ext "SAN=$SAN" \
    -keystore "$TMP/backend.p12" -storetype PKCS12 -storepass "$PASS" -keypass "$PASS"

keytool -exportcert -rfc -alias backend \
    -keystore "$TMP/backend.p12" -storetype PKCS12 -storepass "$PASS" -file "$TMP/backend.pem"

keytool -importcert -noprompt -alias reader-backend -file "$TMP/backend.pem" \
    -keystore "$TMP/truststore.p12" -storetype PKCS12 -storepass "$PASS"

mv -f "$TMP/backend.pem" "$OUT/backend.pem"
mv -f "$TMP/truststore.p12" "$OUT/truststore.p12"
mv -f "$TMP/backend.p12" "$OUT/backend.p12"
echo "make-cert.sh: wrote $OUT/backend.p12, $OUT/truststore.p12 and $OUT/backend.pem"
