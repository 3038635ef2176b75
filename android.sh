#!/usr/bin/env bash
# Run by Maven (generate-sources): the Android build steps that Maven lacks. Fetches Capacitor's
# Android library (npm), unpacks each AAR of target/aar (copied by maven-dependency-plugin): its
# classes into target/classes, its resources to aapt, which links them with the app's into
# target/resources.ap_ and writes the libraries' R classes. The app's own R is src/main/java's.
set -eu
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar-x $t/assets $t/generated-sources/r
mkdir -p $t/classes $t/assets $t/generated-sources/r
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Debian's aapt 1 takes ids as <item type="id"> and knows no android:lStar (API 31).
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"[^>]*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  fi
done
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$pkgs" -F $t/resources.ap_
