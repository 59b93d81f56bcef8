#!/bin/bash
# Run by Maven at generate-sources: fetches the AndroidX and Cordova artifacts of artifacts.txt,
# unpacks their classes into target/ and links all resources with aapt. Argument: the local repository.
set -e
repo=$1 cap=node_modules/@capacitor/android/capacitor/src/main t=target
[ -d node_modules ] || npm ci
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar
res=()
while IFS=: read -r g a v type; do
  f=$repo/${g//.//}/$a/$v/$a-$v.${type:-jar}
  [ -f "$f" ] || mvn -q dependency:get -Dartifact=$g:$a:$v:${type:-jar} -Dtransitive=false -Dmaven.repo.local="$repo" </dev/null
  out=$t/classes; [ $a = monitor ] && out=$t/test-classes
  if [ "$type" = aar ]; then
    d=$t/aar/$a; rm -rf $d; unzip -qo "$f" -d $d
    unzip -qo $d/classes.jar -d $out -x 'META-INF/*'
    x=$d/res/values/values.xml
    [ -f $x ] && sed -i -E 's|<id name="([^"]*)"/>|<item type="id" name="\1"/>|g
      s|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' $x
    [ -d $d/res ] && res+=(-S $d/res)
  else
    unzip -qo "$f" -d $out -x 'META-INF/*'
  fi
done < artifacts.txt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S $cap/res "${res[@]}" -A $cap/assets \
  -J $t/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate \
  -F $t/app.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.apk" \
  > $t/test-classes/com/android/tools/test_config.properties
