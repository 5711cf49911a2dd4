#!/usr/bin/env bash
# Android part of the Maven build: run by exec-maven-plugin in generate-sources (mvn -B verify),
# or by hand after `mvn initialize`: bash tools/android-build.sh .
#  0. src/main/java is copied to target/staged-java, less the files of STAGING_EXCLUDES (pom.xml).
#  1. Every AAR that maven-dependency-plugin listed in target/android/aars-{main,test}.txt (Maven's
#     resolution order) is unzipped to target/android/aar/NNN-name/. Its classes.jar (and libs/*.jar)
#     go into target/classes (main AARs) or target/test-classes (test-only AARs), where kotlinc, javac
#     and surefire all find them.
#  2. aapt (v1, Debian's) links src/main/res + every AAR's res/ against the API-29 framework-res.apk
#     into target/android/resources.ap_ (with src/main/assets), which Robolectric loads through
#     com/android/tools/test_config.properties; and writes the R.java of every library package to
#     target/generated-sources/aapt (compiled by maven-compiler-plugin). The app package's own R is
#     dropped: the hand-written src/main/java/com/ixvoza/idsdk/R.java is the one compiled, its ids
#     pinned by src/main/res/values/public.xml.
# Needs bash, unzip, aapt and /usr/share/android-framework-res/framework-res.apk; as root on Debian
# it installs the last two itself (apt-get install aapt android-framework-res).
set -euo pipefail
cd "${1:-.}"
T=target
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PACKAGE=${APP_PACKAGE:-com.ixvoza.idsdk}
# more packages whose R class the project's own code uses (':'-separated), e.g. com.ixvoza.core.digiopcocz.react
EXTRA_R_PACKAGES=${EXTRA_R_PACKAGES:-}

if ! command -v "$AAPT" >/dev/null || [ ! -f "$FRAMEWORK_RES" ] || ! command -v unzip >/dev/null; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    echo "android-build.sh: installing aapt android-framework-res unzip (apt-get)"
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
  else
    echo "android-build.sh: needs aapt, unzip and $FRAMEWORK_RES: sudo apt-get install aapt android-framework-res unzip" >&2
    exit 1
  fi
fi

rm -rf "$T/android/aar" "$T/generated-sources/aapt" "$T/staged-java"
mkdir -p "$T/android/aar" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes"

# staging: the compiled sources are src/main/java less the files named in STAGING_EXCLUDES (pom.xml)
cp -r src/main/java "$T/staged-java"
for f in ${STAGING_EXCLUDES:-}; do rm -f "$T/staged-java/$f"; done

res_args=(-S src/main/res)
packages=()
n=0
unpack() { # $1 = list file (':'-separated .aar paths), $2 = where the classes go, $3 = main|test
  [ -s "$1" ] || return 0
  local aar d pkg jar
  for aar in $(tr ':' ' ' < "$1"); do
    n=$((n + 1))
    d="$T/android/aar/$(printf %03d $n)-$(basename "$aar" .aar)"
    mkdir -p "$d"
    # exit code 11: some of these names are not in this AAR
    unzip -qqo "$aar" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt 'assets/*' -d "$d" \
      >/dev/null 2>&1 || [ $? -eq 11 ]
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$2"; fi
    done
    [ "$3" = main ] || continue
    if [ -d "$d/res" ]; then
      res_args+=(-S "$d/res")
      # aapt2-only forms that aapt v1 rejects: <id name=".."/>; a format on an android: attr in a
      # <declare-styleable> (a second definition to aapt v1); android:lStar (API 31, androidx.core
      # >= 1.7.0) becomes a private attr of the same R name, ColorStateListItem_android_lStar
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
      # aapt v1 wants an id defined before a plain @id/ reference to it
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
    if [ -s "$d/R.txt" ]; then      # the library's code refers to its own R class
      pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      packages+=("$pkg")
    fi
  done
}
unpack "$T/android/aars-main.txt" "$T/classes" main
unpack "$T/android/aars-test.txt" "$T/test-classes" test

assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
extra=$(printf '%s\n' "${packages[@]}" ${EXTRA_R_PACKAGES//:/ } | sort -u | grep -vx "$APP_PACKAGE" | paste -sd: -)
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" --extra-packages "$extra" \
  -J "$T/generated-sources/aapt" -F "$T/android/resources.ap_" --output-text-symbols "$T/android"
rm -f "$T/generated-sources/aapt/${APP_PACKAGE//.//}/R.java"
echo "android-build.sh: $n AARs, $(( ${#res_args[@]} / 2 )) res dirs, R of $(echo "$extra" | tr ':' '\n' | wc -l) library packages"
