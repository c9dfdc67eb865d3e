#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that maven-dependency-plugin copied to
# target/aar: their classes go to target/classes (test AARs: target/test-classes), and aapt builds
# the app's resources with theirs into target/resources.ap_ (read by Robolectric) and writes the
# libraries' R classes to target/generated-sources/r. The app keeps its committed R.java.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/aar/res" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes" "$T/aar/x" "$T/aar/res" "$T/generated-sources/r"
res=()
packages=()
for kind in main test; do
    out="$T/classes"
    [ "$kind" = test ] && out="$T/test-classes"
    for aar in "$T/aar/$kind"/*.aar; do
        name=$(basename "$aar" .aar)
        dir="$T/aar/x/$name"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
        if [ "$kind" = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            cp -r "$dir/res" "$T/aar/res/$name"
            # aapt v1 is older than these: <id name="x"/> and android:lStar (API 31).
            find "$T/aar/res/$name" -name '*.xml' -exec sed -i \
                -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
            res+=(-S "$T/aar/res/$name")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$FRAMEWORK" \
    -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$T/resources.ap_"
rm -f "$T/generated-sources/r/com/syrafen/kailiota/R.java"
