#!/usr/bin/env bash
# Stands in for the Android Gradle plugin, which this machine lacks: unpacks the AARs that
# maven-dependency-plugin copied to target/aar (classes into target/classes), then links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/express.apk (read by Robolectric)
# and writes the libraries' R classes to target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")"
t=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/lstar $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/lstar/res/values
res=(-S src/main/res -S $capacitor/res)
packages=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not know <id name="..."/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  # The first commit holds androidx.viewpager's R.
  if [ -s "$d/R.txt" ] && [ "$package" != androidx.viewpager ]; then packages+=("$package"); fi
done
# Debian's framework-res is API 29; androidx.core needs android:lStar (API 31) under its public id.
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -I /usr/share/android-framework-res/framework-res.apk \
  -F $t/lstar.apk
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $capacitor/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar.apk \
  -m -J $t/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/express.apk 2> >(grep -v 'ResourceType' >&2)
