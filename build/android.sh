#!/usr/bin/env bash
# Run by Maven at generate-sources, after the AARs and the apklib were copied to target/aar and
# target/test-aar: unpacks them, puts their classes where javac and surefire see them, and runs
# Debian's aapt over the app's and the libraries' resources (R classes, and the .ap_ Robolectric reads).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/libs $t/generated-sources/r
mkdir -p $t/libs $t/classes $t/test-classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for f in $t/aar/*; do
    d=$t/libs/$(basename "${f%.*}")
    mkdir -p "$d"
    unzip -qqo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d $t/classes
    case "$f" in
        *.apklib)
            # its libs/ holds an old support-v4 jar, and these three sources clash with android-all
            rm -rf "$d/libs" "$d"/src/com/viewpagerindicator/{IcsLinearLayout,TabPageIndicator,IconPageIndicator}.java ;;
        *)
            for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d $t/classes; done ;;
    esac
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    # aapt 1 cannot parse modern androidx res
    case "$f" in *androidx.*) ;; *) [ -d "$d/res" ] && res+=(-S "$d/res") ;; esac
done
for f in $t/test-aar/*.aar; do
    [ -f "$f" ] || continue
    unzip -qqo "$f" classes.jar -d "$t/libs/test" && unzip -qqo "$t/libs/test/classes.jar" -d $t/test-classes
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -A src/main/assets -J $t/generated-sources/r -F $t/dating.ap_
