#!/usr/bin/env bash
# Build step called by Maven (generate-sources): unpacks the AARs that target/aar holds, puts each
# classes.jar on the class path (target/classes), and has Debian's aapt make R and the resource apk
# from src/main/res and the libraries' res.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/aar-res
res_args=() packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
    # aapt v1 rejects <id name="x"/> in values files
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' \
      -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# the app's assets and the libraries' (android-device-names' database) in one folder
rm -rf $T/merged-assets && mkdir -p $T/merged-assets
for a in $T/aar-res/*/assets src/main/assets; do
  [ -d "$a" ] && cp -r "$a"/. $T/merged-assets/
done
assets=(-A $T/merged-assets)
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
  "${res_args[@]}" --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I $FRAMEWORK -F $T/resources.ap_ "${assets[@]}"

# the certificate of the cloud stand-in (stubs/cloud), and a trust store that holds it for tests
if [ ! -f $T/cloud/truststore.p12 ]; then
  mkdir -p $T/cloud
  keytool -genkeypair -alias cloud -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -keystore $T/cloud/keystore.p12 -storetype PKCS12 \
    -storepass changeit -keypass changeit -noprompt
  keytool -exportcert -alias cloud -keystore $T/cloud/keystore.p12 -storepass changeit -file $T/cloud/cloud.crt
  keytool -importcert -alias cloud -file $T/cloud/cloud.crt -keystore $T/cloud/truststore.p12 \
    -storetype PKCS12 -storepass changeit -noprompt
fi

# the native stand-ins (stubs/native): thin JNI layers, built for this machine's architecture
JDK_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p $T/native
for lib in babyprism:BabyPrism-v2.2.0 aruco_opencv:aruco_opencv; do
  src=stubs/native/${lib%%:*}.c out=$T/native/lib${lib##*:}.so
  if [ ! -f "$out" ] || [ "$src" -nt "$out" ]; then
    gcc -shared -fPIC -O2 -I"$JDK_HOME/include" -I"$JDK_HOME/include/linux" -o "$out" "$src"
  fi
done
