#!/usr/bin/env bash
# Runs at generate-sources (see pom.xml): puts the unpacked AARs' classes on the class paths, compiles
# src/main/res with the AARs' res/ through Debian's aapt into R classes and the resource APK that
# Robolectric loads, and makes the stand-in server's self-signed TLS certificate.
set -euo pipefail
target=$1
aars=$target/aar
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"

res_args=(-S src/main/res)
packages=net.bradalin.android.foundation
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        case "$name" in
            androidx.test*) out=$target/test-classes ;;
            *) out=$target/classes ;;
        esac
        (cd "$out" && unzip -qo "$dir/classes.jar")
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages=$packages:$package
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I "$framework" -J "$gen" --extra-packages "$packages" -F "$target/resources.ap_"
# timeago's R is committed with fixed ids; the public declarations in res give them those ids.
rm -rf "$gen/net/bradalin/android/timeago"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=net.bradalin.app
PROPS

tls=$target/tls
if [ ! -f "$tls/trust.p12" ]; then
    mkdir -p "$tls"
    keytool -genkeypair -keystore "$tls/server.p12" -storetype PKCS12 -storepass changeit \
        -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost,ip:127.0.0.1 >/dev/null 2>&1
    keytool -exportcert -keystore "$tls/server.p12" -storepass changeit -alias localhost \
        -file "$tls/server.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -keystore "$tls/trust.p12" -storetype PKCS12 \
        -storepass changeit -alias localhost -file "$tls/server.crt" >/dev/null 2>&1
fi
