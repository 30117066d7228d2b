#!/usr/bin/env bash
# Android part of the build, run by Maven (generate-sources): puts the classes of the libraries
# that pom.xml copied into target/libs onto the class path (target/test-libs: the tests'), and
# links the app's resources with Capacitor's and the AARs' through Debian's aapt into
# target/resources.ap_ (assets inside), generating their R classes into target/gen. Robolectric
# finds both through com/android/tools/test_config.properties.
set -euo pipefail
t=target cap=node_modules/@capacitor/android/capacitor/src/main
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aars $t/gen $t/assets
mkdir -p $t/aars $t/gen $t/assets $t/classes $t/test-classes/com/android/tools $t/lstar/res/values
res=(-S src/main/res -S $cap/res) pkgs=()
for lib in $t/libs/* $t/test-libs/*; do
  out=$t/classes
  [[ $lib == $t/test-libs/* ]] && out=$t/test-classes
  if [[ $lib == *.jar ]]; then unzip -qo "$lib" -d $out -x 'META-INF/*'; continue; fi
  d=$t/aars/$(basename "$lib" .aar)
  unzip -qo "$lib" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -d $out -x 'META-INF/*'
  done
  [[ -d $d/res && $out == $t/classes ]] || continue
  # aapt v1 does not know the <id name="x"/> shorthand of newer AARs
  find "$d/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done

# API 29's framework-res lacks android:lStar (androidx.core 1.15): a tiny package supplies it
cat > $t/lstar/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > $t/lstar/res/values/attrs.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk

cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I $fw -I $t/lstar.apk \
  "${res[@]}" -A $t/assets -m -J $t/gen --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_ 2>$t/aapt.log || { cat $t/aapt.log; exit 1; }

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=ua.galvonia.pos
PROPS
