#!/bin/sh
# Run by mvn (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied every .aar
# dependency to target/aars. Argument: the JDK home. Needs: apt-get install aapt android-framework-res unzip
# - unpacks each aar to target/android/NAME/, and its classes.jar into target/classes (for kotlinc and the tests)
# - compiles the example app's manifest and all aar res/ folders with aapt into target/android/resources.ap_
#   plus R classes
# - writes com/android/tools/test_config.properties, which Robolectric reads as it does for the Android Gradle plugin
set -eu
cd "$(dirname "$0")"
javac=$1/bin/javac top=$(pwd) out=target/android
rm -rf $out && mkdir -p $out/gen target/classes target/test-classes/com/android/tools
res= pkgs=
for aar in target/aars/*.aar; do
  d=$out/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d" && unzip -qo "$d/classes.jar" -d target/classes
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  if [ -s "$d/R.txt" ]; then pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"; fi
done
# Debian's aapt (Android 10) does not know the <id name="x"/> short form used by lifecycle 2.3 and savedstate 1.1
find $out -path '*/res/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)" *\/>/<item type="id" name="\1"\/>/' {} +
aapt package -f -m --auto-add-overlay -M example/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res --extra-packages "${pkgs#:}" \
  -J $out/gen -F $out/resources.ap_
"$javac" -nowarn -d target/classes $(find $out/gen -name R.java)
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/example/AndroidManifest.xml
android_resource_apk=$top/$out/resources.ap_
PROPS
