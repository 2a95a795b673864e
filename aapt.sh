#!/bin/sh
# Makes R and the resource package from the AARs in target/aar.
set -e
cd target && mkdir -p classes/com/android/tools
res="" pkgs=""
for aar in aar/*.aar; do
  d=${aar%.aar}
  mkdir -p $d && (cd $d && jar xf ../$(basename $aar))
  [ -f $d/classes.jar ] && (cd classes && jar xf ../$d/classes.jar)
  [ -d $d/res ] && find $d/res -name "*.xml" -exec sed -i "s/<id name=/<item type=\"id\" name=/" {} +
  if [ -d $d/res ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} \
  -J generated-sources/r -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=huaweicloud.android.huaweicloudcbs\n' \
  "$PWD/resources.ap_" "$(cd .. && pwd)/src/main/AndroidManifest.xml" > classes/com/android/tools/test_config.properties
