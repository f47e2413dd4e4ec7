#!/usr/bin/env bash
# Android glue for a plain-Maven build; exec-maven-plugin runs it in the generate-sources phase, after
# maven-dependency-plugin:list wrote the resolved AAR files (absolute paths in the local repository) to
# target/aar-main.txt (compile+runtime scope) and target/aar-test.txt (test scope).
#   Usage: android-prepare.sh <basedir> <build-dir>
#  1. unpacks the AARs; their classes.jar (+ libs/*.jar) go into target/classes (main AARs) or
#     target/test-classes (test-only AARs), which are on Maven's class paths already;
#  2. runs aapt once over the app's res + every AAR's res: target/resources.ap_ (binary resources for
#     Robolectric) and target/generated-sources/aapt/**/R.java for every *library* package; the app's own R
#     is hand-written, so it is never generated (--custom-package/--extra-packages name only libraries);
#  3. writes com/android/tools/test_config.properties (as AGP does) so Robolectric finds resources.ap_;
#  4. checks the hand-written R.java ids against the ids aapt assigned (res/values/public.xml pins them).
# Needs Debian packages aapt android-framework-res unzip: installed by build-support/setup.sh (run here if root).
set -euo pipefail
BASE=$1; T=$2
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
have_tools() { command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$FRAMEWORK_RES" ]; }
if ! have_tools && [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
  bash "$(dirname "$0")/setup.sh"            # clean machine, running as root: install the Debian packages
fi
if ! have_tools; then
  echo "android-prepare: missing tools; run as root: bash build-support/setup.sh" >&2; exit 1
fi
APP_PKG=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
APP_R=$BASE/src/main/java/${APP_PKG//.//}/R.java
STAMP=$T/android-prepare.stamp

# ---- 1. AARs (only when the resolved set changed) -------------------------------------------------------
LISTS=$(cat "$T/aar-main.txt" "$T/aar-test.txt")
if [ "$LISTS" != "$(cat "$T/aar.lists" 2>/dev/null)" ]; then
  rm -rf "$T/aar" "$T/classes" "$T/test-classes" "$STAMP"   # no stale classes from older versions
  for scope in main test; do
    # lines look like "   group:artifact:aar:version:scope:/abs/path/artifact-version.aar"
    sed -n 's/^ *\([^:]*\):\([^:]*\):aar:\([^:]*\):[^:]*:\(.*\.aar\)$/\1.\2-\3 \4/p' "$T/aar-$scope.txt" |
    while read -r name file; do
      mkdir -p "$T/aar/$scope/$name"
      unzip -qo "$file" -d "$T/aar/$scope/$name"
    done
  done
  # Debian's aapt is aapt v1 (Android 10) and links against the API 29 framework-res.apk. Patch the AAR res:
  # the aapt2-only shorthand <id name="x"/> becomes <item type="id" name="x"/>, and the API 31 attribute
  # android:lStar (androidx.core's ColorStateListItem) becomes a local attr "android_lStar", which keeps the
  # field R.styleable.ColorStateListItem_android_lStar that androidx.core's code reads.
  find "$T"/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
  # Merging jars into one directory is only safe while no two carry the same META-INF/*.kotlin_module
  # (kotlinc would lose one library's top-level functions): check.
  dups=$(for j in "$T"/aar/*/*/classes.jar "$T"/aar/*/*/libs/*.jar; do
           [ -f "$j" ] && unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null || true
         done | sort | uniq -d)
  if [ -n "$dups" ]; then echo "android-prepare: kotlin_module name clash: $dups" >&2; exit 1; fi
  for scope in main test; do
    dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
    mkdir -p "$dest"
    for jar in "$T"/aar/$scope/*/classes.jar "$T"/aar/$scope/*/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
  done
  printf '%s' "$LISTS" > "$T/aar.lists"
fi

# ---- 2.-4. resources (when AARs, manifest, res, R.java or this script changed) --------------------------
if [ -f "$STAMP" ] && [ -z "$(find "$MANIFEST" "$APP_RES" "$APP_R" "$0" -newer "$STAMP" -print -quit 2>/dev/null)" ]; then
  echo "android-prepare: up to date"; exit 0
fi
res=(); pkgs=()
[ -d "$APP_RES" ] && res+=(-S "$APP_RES")        # first -S wins: the app's res overrides libraries
for d in "$T"/aar/main/*/ "$T"/aar/test/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && pkgs+=("$pkg")
done
mapfile -t pkgs < <(printf '%s\n' "${pkgs[@]}" | sort -u)
rm -rf "$T/generated-sources/aapt"; mkdir -p "$T/generated-sources/aapt"
# The API 29 framework-res.apk lacks android:dataExtractionRules (API 31): aapt v1 links a copy without it;
# Robolectric reads the manifest itself (android_merged_manifest below).
mkdir -p "$T/aapt-manifest"
sed '/android:dataExtractionRules=/d' "$MANIFEST" > "$T/aapt-manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$T/aapt-manifest/AndroidManifest.xml" "${res[@]}" \
  -I "$FRAMEWORK_RES" \
  -F "$T/resources.ap_" \
  -J "$T/generated-sources/aapt" \
  --custom-package "${pkgs[0]}" --extra-packages "$(IFS=:; echo "${pkgs[*]:1}")"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_resources=$APP_RES
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS

if [ -f "$APP_R" ]; then
  bad=$(join -a1 -e MISSING -o 0,1.2,2.2 \
    <(awk '/static final class/ {t=$5} /static (final )?int [A-Za-z_]/ {n=$0; sub(/^.*static (final )?int +/,"",n); sub(/ *=.*/,"",n);
          v=$0; sub(/^.*= */,"",v); sub(/;.*/,"",v); print t "/" n, v}' "$APP_R" | sort) \
    <(aapt dump resources "$T/resources.ap_" | awk -v p="$APP_PKG:" '$1=="spec" && index($4,p)==1 {
          s=substr($4,length(p)+1); sub(/:$/,"",s); gsub(/\./,"_",s); print s, $3}' | sort) | awk '$2!=$3')
  if [ -n "$bad" ]; then
    echo "android-prepare: ids in $APP_R differ from aapt's (fix res/values/public.xml): $bad" >&2; exit 1
  fi
fi
touch "$STAMP"
echo "android-prepare: $(ls -d "$T"/aar/*/*/ | wc -l) AARs, ${#pkgs[@]} library R classes, $T/resources.ap_"
