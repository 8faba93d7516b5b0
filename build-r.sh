#!/bin/sh
# Called by the pom in generate-sources: unpacks each AAR into target/aar/<name>/, puts its jars
# into target/classes (main AARs) or target/test-classes (test AARs), then has aapt make R for the
# app and every library with resources, and the resource package that Robolectric loads.
# Arguments: target dir, framework-res.apk, resource package to write, main AARs, test AARs.
set -e
target=$1; framework=$2; apk=$3; main_aars=$4; test_aars=$5

unpack() { # aar, classes dir
    dir="$target/aar/$(basename "$1" .aar)"
    rm -rf "$dir"; mkdir -p "$dir" "$2"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    true
}

for aar in $main_aars; do unpack "$aar" "$target/classes"; done
for aar in $test_aars; do unpack "$aar" "$target/test-classes"; done

res=""; packages=""
for aar in $main_aars; do
    dir="$target/aar/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    if [ -s "$dir/R.txt" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        case ":$packages:" in *":$package:"*) ;; *) packages="${packages:+$packages:}$package" ;; esac
    fi
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res $res ${packages:+--extra-packages $packages} \
    -J "$target/generated-sources/r" -F "$apk"
