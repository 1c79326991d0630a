#!/usr/bin/env bash
# Run by Maven (generate-sources) in the project dir:
# 1. copy the libraries in tools/libs-{main,test}.txt (not transitive) to target/libs/{main,test} and unzip
#    their classes (jar, or AAR classes.jar + libs/*.jar) into target/classes or target/test-classes
# 2. aapt: R classes (javac'd into target/classes) and target/resources.ap_ from app + AAR resources
# 3. tell Robolectric where resources.ap_ is
set -e
shopt -s nullglob
T=$PWD/target
mkdir -p $T/libs $T/r $T/test-classes/com/android/tools
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>0</version>'
  echo '<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><artifactItems>'
  for k in main test; do
    while IFS=: read g a v t; do
      echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-jar}</type><outputDirectory>$T/libs/$k</outputDirectory></artifactItem>"
    done < tools/libs-$k.txt
  done
  echo '</artifactItems></configuration></plugin></plugins></build></project>'
} > $T/libs/pom.xml
mvn -q -f $T/libs/pom.xml dependency:copy

RES=() PKGS=
for k in main test; do
  d=$T/classes; [ $k = test ] && d=$T/test-classes
  for f in $T/libs/$k/*.jar; do unzip -qo $f -d $d; done
  for f in $T/libs/$k/*.aar; do
    x=${f%.aar}; unzip -qo $f -d $x
    for j in $x/classes.jar $x/libs/*.jar; do unzip -qo $j -d $d; done
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml)
    # skip empty res, and Places' (its Autocomplete widget needs appcompat/material, not included)
    [ "$(ls $x/res 2>/dev/null)" ] && [ $p != com.google.android.libraries.places ] || continue
    RES+=(-S $x/res) PKGS+=$p:
    # rewrite aapt2-only forms for old aapt; android:lStar is API 31, Debian's framework-res.apk is 29
    find $x/res -path '*/values*/*.xml' -exec perl -0pi -e '
      s#<id name="([^"]+)"\s*/>#<item name="$1" type="id"/>#g; s#\s*<attr name="android:lStar"\s*/>##g' {} +
  done
done
# + ui-test-manifest's ComponentActivity (createComposeRule); Robolectric reads the manifest in resources.ap_
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity"/></application>#' \
  src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${RES[@]}" --extra-packages $PKGS -J $T/r -F $T/resources.ap_
javac -d $T/classes $(find $T/r -name R.java)
echo android_resource_apk=$T/resources.ap_ > $T/test-classes/com/android/tools/test_config.properties
