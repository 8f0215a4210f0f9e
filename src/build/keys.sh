#!/usr/bin/env bash
# Makes the backend stand-in's HTTPS key (for the names it serves) and the trust store that the
# app's JVM is given on the command line. Usage: keys.sh <output dir>
set -euo pipefail
out=$1
[ -f "$out/trust.p12" ] && exit 0
mkdir -p "$out"
keytool -genkeypair -alias talksrv -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=proxy.voip.example" -ext "SAN=dns:proxy.voip.example,dns:proxy.example" \
  -keystore "$out/talksrv.p12" -storetype PKCS12 -storepass talksrv -keypass talksrv
keytool -exportcert -alias talksrv -keystore "$out/talksrv.p12" -storepass talksrv -file "$out/talksrv.cer"
keytool -importcert -noprompt -alias talksrv -file "$out/talksrv.cer" \
  -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit
