#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# wrote target/aars-main.txt and target/aars-test.txt (resolved AAR files, ':'-separated).
#  1. unpacks each AAR once; the classes.jar (and libs/*.jar) of compile-scope AARs go to
#     target/classes, those of test-only AARs (androidx.test:monitor...) to target/test-classes;
#  2. runs aapt v1 over the app's res plus every AAR's res -> R.java for the app and for every
#     library package (target/generated-sources/aapt) and target/resources.ap_;
#  3. writes com/android/tools/test_config.properties, which tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk   # Android 10 (API 29)
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then   # a new machine: Debian's packages
  [ "$(id -u)" = 0 ] && apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
  if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
    echo "build-res.sh: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2
    exit 1
  fi
fi

unpack() { # AAR file -> its unpacked folder (unpacked once)
  local d=$T/aar/$(basename "$1" .aar)
  if [ ! -f "$d/AndroidManifest.xml" ]; then
    mkdir -p "$d" && unzip -qo "$1" -d "$d"
    # aapt2-only spellings that aapt v1 rejects, rewritten to what they mean:
    #  <id name="x"/>                                -> <item type="id" name="x"/>
    #  <attr format="f" name="android:x"/> (styleable) -> <attr name="android:x"/>
    #  "@id/x" (x declared further down the file)      -> "@+id/x"
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec perl -pi -e \
      's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g; s#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="$1"/>#g; s#"\@id/#"\@+id/#g' {} +
  fi
  echo "$d"
}
sync_classes() { # list of AAR files, class folder: refilled only when the list changed
  [ -f "$2/.aars" ] && cmp -s "$1" "$2/.aars" && return 0
  rm -rf "$2" && mkdir -p "$2"   # drops classes of AARs no longer used; javac refills the rest
  local a d j
  for a in $(cat "$1"); do
    d=$(unpack "$a")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
  done
  cp "$1" "$2/.aars"
}

mkdir -p $T/aar
tr ':' '\n' < $T/aars-main.txt > $T/aar/main.new
cmp -s $T/aar/main.new $T/aar/main.list || mv $T/aar/main.new $T/aar/main.list  # keeps its date if same
tr ':' '\n' < $T/aars-test.txt | { grep -vxF -f $T/aar/main.list || true; } > $T/aar/test.list
sync_classes $T/aar/main.list $T/classes
sync_classes $T/aar/test.list $T/test-classes

S=() P=()
for a in $(cat $T/aar/main.list); do
  d=$(unpack "$a")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && S+=(-S "$d/res")
  # every library with resources gets its own R class (its classes.jar refers to it)
  [ -s "$d/R.txt" ] && P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

gen=$T/generated-sources/aapt
ap=$T/resources.ap_
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
if [ ! -f "$ap" ] || [ ! -d "$gen" ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml "${assets[@]:1}" $T/aar/main.list -newer "$ap" | head -1)" ]; then
  rm -rf "$gen" "$ap" && mkdir -p "$gen"
  # the first -S wins; --auto-add-overlay lets the later (library) folders add new resources
  aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${assets[@]}" \
    --extra-packages "$(IFS=:; echo "${P[*]}")" \
    -I "$FW" -J "$gen" -F "$ap"
fi

# Robolectric 4.18.1 reads only these two keys and android_custom_package (binary resources);
# android_merged_resources / android_merged_assets are ignored (assets go into the apk: -A)
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$ap
EOF
