#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that copy-dependencies put in $1, puts their
# classes on the class path, and has aapt make R and, for Robolectric, the resource apk with the
# test assets, against framework-res ($2).
set -eu
aars=$1 framework=$2
mkdir -p target/classes target/test-classes target/generated-sources/r
for aar in "$aars"/*.aar; do
  out=${aar%.aar}
  rm -rf "$out" && mkdir -p "$out" && unzip -qo "$aar" -d "$out"
  [ -f "$out/classes.jar" ] || continue
  case ${out##*/} in
    monitor|espresso-*) dest=target/test-classes ;;
    *) dest=target/classes ;;
  esac
  unzip -qo "$out/classes.jar" -d "$dest" -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$aars/swiperefreshlayout/res" -S "$aars/core/res" -S "$aars/play-services-basement/res" -A src/test/assets \
  --extra-packages androidx.swiperefreshlayout:androidx.core:com.google.android.gms.common \
  -I "$framework" -F target/resources.ap_
