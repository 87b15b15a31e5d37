#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs that Maven resolved (classes into target/classes,
# test-only ones into target/test-classes), makes R for the app and for every library with
# resources, and the resource apk and manifest that Robolectric reads. Also makes the Flagship stub
# server's certificate and the hosts file that points the app's hosts at this machine.
set -euo pipefail
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/manifest
main=":$(<$t/aars-main.txt):"
res=() pkgs=()
for aar in $(tr ':' ' ' < $t/aars-all.txt); do
  dir=$t/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    out=$t/test-classes; [[ $main == *":$aar:"* ]] && out=$t/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
    done
    if [ -d "$dir/res" ]; then
      # What Debian's aapt (v1, API 29) can't read in newer library resources.
      find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"/>##g' -e 's# android:lStar="[^"]*"##g' {} +
      grep -rl '@android:color/system_' "$dir/res" | xargs -r rm -f || true
    fi
  fi
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  res+=(-S "$dir/res")
  # These two keep the R classes that src/main/java holds for them.
  [[ $pkg == androidx.viewpager || $pkg == coil.base ]] || pkgs+=("$pkg")
done

# The test run also registers the activity that compose's test rule starts.
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  src/main/AndroidManifest.xml > $t/manifest/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/manifest/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_ \
  2> $t/aapt.log || { cat $t/aapt.log; exit 1; }
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$t/manifest/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.zallato.geneva
EOF

# The Flagship stub serves the app's hosts on this machine, over TLS with this certificate.
printf '127.0.0.1 %s\n' www.trivia-host.example dev.trivia-host.example > $t/hosts
[ -f $t/flagship.p12 ] || keytool -genkeypair -alias flagship -keyalg RSA -validity 3650 -storetype PKCS12 \
  -dname CN=www.trivia-host.example -ext SAN=dns:www.trivia-host.example,dns:dev.trivia-host.example \
  -keystore $t/flagship.p12 -storepass flagship -keypass flagship
