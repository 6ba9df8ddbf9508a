#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied into target/aar (and target/aar-test), puts their
# classes on the class path (target/classes, target/test-classes), and runs Debian's aapt once over the
# app's resources and theirs: R classes into target/generated-sources/r, resources into target/resources.ap_.
set -euo pipefail
t=target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar-x
res=(); pkgs=com.calvotro.common:com.calvotro.common2
unpack() { # aar-file classes-dir
  local name d; name=$(basename "$1" .aar); d=$t/aar-x/$name
  if [ ! -d "$d" ]; then mkdir -p "$d"; unzip -qo "$1" -d "$d"; fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  if [ "$2" = $t/classes ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
}
for a in $t/aar/*.aar; do unpack "$a" $t/classes; done
for a in $t/aar-test/*.aar; do [ -e "$a" ] && unpack "$a" $t/test-classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I $fw -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$pkgs"
rm -f $t/generated-sources/r/com/calvotro/*/Manifest.java
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.calvotro.register
PROPS
