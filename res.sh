#!/bin/bash
# Puts the androidx AARs' classes on the class path (target/classes) and makes R and the resource
# apk (target/app.ap_) with aapt from src/main/res and the AARs' res.
set -e
cd target
rm -rf aar gen
mkdir -p aar gen classes
res=()
pkgs=
for a in $(tr : ' ' < aars.txt); do
    d=aar/$(basename $a .aar)
    unzip -qo $a -d $d
    unzip -qo $d/classes.jar -d classes -x 'META-INF/*'
    mkdir -p $d/res
    find $d/res -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' {} +
    res+=(-S $d/res)
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.ap_ --extra-packages ${pkgs#:}
javac -nowarn -d classes $(find gen -name '*.java')
