#!/bin/sh
# The app's own extra R package com.valretro.common (DialogUtil, AsyncUtils read it) is generated too.
# Run by exec-maven-plugin in generate-sources, cwd = project dir, after dependency:build-classpath has
# written target/aars.txt (runtime AARs) and target/aars-test.txt (+ test-only AARs), in dependency order.
# 1. classes.jar of each AAR -> target/classes (test-only AARs -> target/test-classes): Maven puts no AAR
#    on a class path, but target/classes is on both the compile and the test class path.
# 2. aapt v1 links app res + AAR res (+ assets) into target/resources.ap_ and writes R.java for the app
#    package and for every library package that has an R (non-empty R.txt).
set -e
T=target
[ -f $T/resources.ap_ ] && [ -z "$(find pom.xml aar.sh src/main/AndroidManifest.xml src/main/res src/main/assets -newer $T/resources.ap_ | head -1)" ] && exit 0
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar/ids/values $T/classes $T/test-classes $T/generated-sources/r
S=""; P=""
for aar in $(tr ':' ' ' < $T/aars-test.txt); do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if ! grep -qF "$aar" $T/aars.txt; then
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/test-classes; fi
    continue
  fi
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
  if [ -d "$d/res" ]; then
    # aapt v1 knows no <id name=".."/> shorthand, nor a format on an android: attr in a declare-styleable
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    S="$S -S $d/res"
  fi
  if [ -s "$d/R.txt" ]; then P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"; fi
done
# aapt v1 rejects forward @id/ references (aapt2 allows them, material's layouts use them): declare all ids
{ echo '<resources>'; grep -rhoE '@\+?id/[A-Za-z0-9_]+' src/main/res $T/aar/*/res | sed -E 's|@\+?id/||' |
  sort -u | sed 's|.*|<item type="id" name="&"/>|'; echo '</resources>'; } > $T/aar/ids/values/ids.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -S $T/aar/ids \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "com.valretro.common$P" -F $T/resources.ap_
