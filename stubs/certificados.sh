#!/usr/bin/env bash
# Sustituto de la autoridad certificadora (solo keytool).
# Uso: bash stubs/certificados.sh CARPETA CLAVE...
# Crea una CA nueva (su certificado queda en CARPETA/CAs/ca.cer) y, por cada CLAVE, una clave DSA
# de 1024 bits con un certificado firmado por esa CA, sujeto "CN=CLAVE, SERIALNUMBER=CLAVE" y alias
# CLAVE, todas en CARPETA/certificados.p12, con su contrasena en CARPETA/certificados.txt: lo que
# Helper.firmar lee de /ApiaCerts y Utilidades de PATH_CAs.
set -euo pipefail
carpeta=$1; shift
pwd_ks=cambiar
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
mkdir -p "$carpeta/CAs"
rm -f "$carpeta/certificados.p12"
printf '%s\n' "$pwd_ks" > "$carpeta/certificados.txt"

keytool -genkeypair -keyalg RSA -keysize 2048 -alias ca -dname "CN=CA de prueba, O=Expedientes" \
    -ext bc:c -validity 3650 -keystore "$tmp/ca.p12" -storepass "$pwd_ks"
keytool -exportcert -rfc -alias ca -keystore "$tmp/ca.p12" -storepass "$pwd_ks" -file "$carpeta/CAs/ca.cer"

ks=(-keystore "$carpeta/certificados.p12" -storetype pkcs12 -storepass "$pwd_ks")
for clave in "$@"; do
    keytool -genkeypair -keyalg DSA -keysize 1024 -alias "$clave" -dname "CN=$clave, SERIALNUMBER=$clave" \
        -validity 3650 "${ks[@]}"
    keytool -certreq -alias "$clave" "${ks[@]}" \
        | keytool -gencert -alias ca -validity 3650 -rfc -keystore "$tmp/ca.p12" -storepass "$pwd_ks" > "$tmp/cert.pem"
    cat "$carpeta/CAs/ca.cer" >> "$tmp/cert.pem"
    keytool -importcert -noprompt -alias "$clave" -file "$tmp/cert.pem" "${ks[@]}"
done
