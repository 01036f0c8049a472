# Called by the build with the target folder: unpacks the AARs, merges their classes into aar.jar,
# makes R.java and res.apk with aapt, and tells Robolectric where the manifest and res.apk are.
set -e
top=$(pwd)
cd "$1"
rm -rf aar/*/ aar.jar r classes-aar
res="-S $top/src/main/res" packages=
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes-aar -x 'META-INF/*'
  [ -d "$d/res" ] && res="$res -S $d/res"
  [ -s "$d/R.txt" ] && packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
jar cf aar.jar -C classes-aar .
mkdir -p r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk $res --extra-packages "${packages#:}" -J r -F res.apk
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$PWD/res.apk
android_custom_package=com.quavarix.qtechtz
END
