#!/usr/bin/env bash
# Android half of the Maven build; exec-maven-plugin runs it in generate-sources:
#  1. unzips the AARs that maven-dependency-plugin copied to target/aars/{main,test}; their classes.jar
#     (+ libs/*.jar) go into target/classes resp. target/test-classes, where javac and surefire see them;
#  2. copies app + AAR res/ to target/res/, drops -v30+ dirs and fixes aapt2-only syntax (aar-res-fixup.pl);
#  3. Debian's aapt links it all against framework-res.apk (API 29) into target/resources.ap_ and writes
#     R.java for the app and for every library package that has resources (non-empty R.txt);
#  4. points Robolectric at resources.ap_ (com/android/tools/test_config.properties).
# usage: android-build.sh <basedir> <build dir>       needs: aapt android-framework-res unzip perl
set -euo pipefail
BASE=$(cd "$1" && pwd); T=$(cd "$2" && pwd)
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$T/generated-sources/r
rm -rf "$T/aar" "$T/res" "$GEN"; mkdir -p "$T/aar" "$T/res" "$GEN"

extract() { # <dir of .aar files> <classes dir>
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local d=$T/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
}
extract "$T/aars/main" "$T/classes"
extract "$T/aars/test" "$T/test-classes"
rm -rf "$T/aars"   # copy-dependencies never deletes: a stale version would linger after a version change

cp -r "$BASE/src/main/res" "$T/res/app"
res_args=(-S "$T/res/app"); pkgs=()          # first -S wins on duplicates: the app's own res
for d in "$T"/aar/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then cp -r "$d/res" "$T/res/$n"; res_args+=(-S "$T/res/$n"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
# framework-res.apk is API 29: API 30+ qualified dirs reference attrs/colors it lacks (android:lStar, system_neutral1_*)
find "$T/res" -mindepth 2 -maxdepth 2 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
perl "$BASE/tools/aar-res-fixup.pl" "$T/res"

assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
# versionCode/versionName come from build.gradle on Gradle builds (ARouter.init NPEs on a null versionName)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --version-code "${VERSION_CODE:-113}" --version-name "${VERSION_NAME:-1.2.52}" \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$GEN" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
echo "android_resource_apk=$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"

# 5. OpenCV's JNI library under the name the app loads (System.loadLibrary("opencv_java4")); the
#    tests' java.library.path is target/natives
mkdir -p "$T/natives"; case "$(uname -m)" in aarch64|arm64) arch=ARMv8;; *) arch=x86_64;; esac
cp "$T/opencv/nu/pattern/opencv/linux/$arch/libopencv_java490.so" "$T/natives/libopencv_java4.so"
