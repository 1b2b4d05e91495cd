#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs that maven-dependency-plugin copied to target/aar on
# the class path, packages the app's and the libraries' resources with Debian's aapt, writes the
# test_config.properties that Robolectric reads, and makes the API stand-in's TLS certificate.
# Usage: android-libraries.sh <project dir> <build dir>
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
opened=$target/aar-open
rm -rf "$opened" "$target/r-gen"
mkdir -p "$opened" "$target/r-gen" "$target/classes" "$target/test-classes/com/android/tools"

resources=()
packages=()
for aar in "$target"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    classes=$target/classes
    [ -e "$target/aar/main/$name.aar" ] || classes=$target/test-classes
    dir=$opened/$name
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 reads neither <id name="x"/> nor attributes newer than its platform.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"\s*/>||g' {} +
        resources+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# WireGuard's GoBackend loads a native library that the JVM can't: stubs/wireguard stands in.
rm -f "$target"/classes/com/wireguard/android/backend/GoBackend*.class

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${resources[@]}" \
    -F "$target/resources.ap_" -J "$target/r-gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R stays the one in src/main/java; the libraries' are compiled here.
rm "$target/r-gen/net/telvevio/vpn/R.java"
find "$target/r-gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$target/classes"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
EOF

# The API stand-in (stubs/vpn-service) serves https://vpn-service.example/ with this certificate;
# the tests trust it through -Djavax.net.ssl.trustStore.
if [ ! -f "$target/vpn-service-trust.p12" ]; then
    keytool -genkeypair -alias vpn-service -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=vpn-service.example -ext SAN=dns:vpn-service.example \
        -keystore "$target/vpn-service.p12" -storetype PKCS12 -storepass changeit
    keytool -exportcert -rfc -alias vpn-service -keystore "$target/vpn-service.p12" -storepass changeit \
        -file "$target/vpn-service.crt"
    keytool -importcert -noprompt -alias vpn-service -file "$target/vpn-service.crt" \
        -keystore "$target/vpn-service-trust.p12" -storetype PKCS12 -storepass changeit
fi
