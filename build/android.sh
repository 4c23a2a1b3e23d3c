#!/usr/bin/env bash
# Run by Maven (process-sources). Maven never puts an AAR on a class path, so this
#  1. unpacks each AAR's classes.jar (and libs/*.jar) to target/aar/{main,test}/NAME/ for the
#     compilers, and all their classes into target/aar-classes/ for the test runner;
#  2. links src/main/res with every main AAR's res in one aapt (v1) run: the library R classes
#     (target/generated-sources/r; the app's own R is the checked-in R.java, so aapt's copy is
#     dropped), target/android/resources.ap_ (with the app's and the AARs' assets), and test_config.properties, through which
#     Robolectric finds the manifest and the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$T/aar" "$T/aar-classes" "$T/aar-res" "$T/android" "$T/generated-sources/r"
mkdir -p "$T/aar/main" "$T/aar/test" "$T/aar-classes" "$T/aar-res" "$T/android/assets" "$T/generated-sources/r" \
  "$T/test-classes/com/android/tools"

RES_ARGS=(); PKGS=()
for aar in "$T"/deps/test/*.aar; do
  name=$(basename "$aar" .aar)
  scope=test; [ -e "$T/deps/main/$name.aar" ] && scope=main
  d="$T/aar/$scope/$name"; mkdir -p "$d"
  (cd "$d" && unzip -qo "$OLDPWD/$aar" 'classes.jar' 'libs/*.jar' 2>/dev/null || true)
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -e "$j" ] && (cd "$T/aar-classes" && unzip -qo "$OLDPWD/$j" -x 'META-INF/*' 2>/dev/null || true)
  done
  [ "$scope" = main ] || continue
  r="$T/aar-res/$name"; mkdir -p "$r"
  (cd "$r" && unzip -qo "$OLDPWD/$aar" AndroidManifest.xml R.txt 'res/*' 'assets/*' 2>/dev/null || true)
  [ -d "$r/assets" ] && cp -r "$r/assets/." "$T/android/assets/"
  if [ -d "$r/res" ] && [ -n "$(ls -A "$r/res")" ]; then
    # aapt v1 can't read aapt2's short <id name=".."/> form, nor android:lStar (API 31)
    find "$r/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    RES_ARGS+=(-S "$r/res")
  fi
  if [ -s "$r/R.txt" ]; then   # the library's code reads R fields: it needs an R class of its own
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$r/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
done

[ -d src/main/assets ] && cp -r src/main/assets/. "$T/android/assets/"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES_ARGS[@]}" \
  -A "$T/android/assets" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" \
  -F "$T/android/resources.ap_"
rm -f "$T/generated-sources/r/com/belmevo/app/R.java"
cp src/main/AndroidManifest.xml "$T/android/AndroidManifest.xml"
cat > "$T/android/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$T/android/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=com.belmevo.app
PROPS
cp "$T/android/test_config.properties" "$T/test-classes/com/android/tools/"
echo "android.sh: AAR classes unpacked; resources linked with $((${#RES_ARGS[@]}/2)) AAR res folders"
