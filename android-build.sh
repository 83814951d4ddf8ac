#!/usr/bin/env bash
# Build steps Maven cannot do itself, run by exec-maven-plugin: unpack the AARs (their classes.jar
# into target/classes), link the resources with Debian's aapt (R.java and the resource apk that
# Robolectric reads, with the app's assets), build native-lib and the stand-in libnode, and make
# the hub stand-in's self-signed certificate.   Usage: android-build.sh JAVA_HOME
set -euo pipefail
cd "$(dirname "$0")"
java_home=$1
t=target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/native $t/hub
res_args=() packages=()
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $t/classes
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A stubs/assets \
  -I "$framework" -J $t/generated-sources/r -F $t/resources.apk

g++ -shared -fPIC -O2 -o $t/native/libnode.so stubs/libnode/node.cc
g++ -shared -fPIC -O2 -Istubs/libnode -I"$java_home/include" -I"$java_home/include/linux" \
  -o $t/native/libnative-lib.so src/main/cpp/native-lib.cpp \
  -L$t/native -lnode -Wl,-rpath,'$ORIGIN'

if [ ! -f $t/hub/truststore.jks ]; then
  keytool -genkeypair -keystore $t/hub/hub.p12 -storetype PKCS12 -storepass changeit -alias hub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.2 -ext SAN=ip:127.0.0.2 -noprompt
  keytool -exportcert -keystore $t/hub/hub.p12 -storepass changeit -alias hub -rfc -file $t/hub/hub.crt
  keytool -importcert -keystore $t/hub/truststore.jks -storepass changeit -alias hub \
    -file $t/hub/hub.crt -noprompt
fi
