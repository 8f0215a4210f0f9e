#!/usr/bin/env bash
# Packages src/main/res with Debian's aapt so that Robolectric can load it, each resource
# keeping the id that R.java gives it: public.xml (and an id item for each view id the
# layouts declare) is written from R.java for the names that res/ defines.
# Usage: aapt.sh <project dir> <output dir>
set -euo pipefail
shopt -s nullglob
base=$1; out=$2
res=$out/res
rjava=$base/src/main/java/com/dalnodex/callcard/R.java
rm -rf "$res"; mkdir -p "$res"; cp -r "$base/src/main/res/." "$res/"

# type name lines for every resource res/ defines
{
  for f in "$res"/*/*; do
    dir=$(basename "$(dirname "$f")"); type=${dir%%-*}; name=$(basename "$f"); name=${name%%.*}
    [ "$type" = values ] || echo "$type $name"
  done
  cat /dev/null "$res"/values*/*.xml | grep -o '<\(string\|color\|string-array\|style\|dimen\|attr\|item type="id"\) name="[^"]*"' \
    | sed -e 's/<string-array /array /' -e 's/<item type="id" /id /' -e 's/^<\([a-z]*\) /\1 /' -e 's/name="\([^"]*\)"/\1/'
  cat /dev/null "$res"/layout*/*.xml "$res"/xml/*.xml | { grep -o '@+id/[A-Za-z0-9_]*' | sed "s,@+id/,id ,"; } || true
} | sort -u > "$out/defined.txt"

# R.java: type name id
awk '/static final class/ {type=$5} /static final int [A-Za-z0-9_]+ = [0-9]+;/ {v=$7; sub(";","",v); print type, $5, v}' "$rjava" > "$out/rjava.txt"

{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  awk 'NR==FNR {def[$1" "$2]=1; next}
       ($1" "$2) in def {
         if ($1 == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", $2
         printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $1, $2, $3 }' \
       "$out/defined.txt" "$out/rjava.txt"
  echo '</resources>'
} > "$res/values/public.xml"
# the id items above declare every view id; drop the layouts' own declarations of them
ids=("$res"/layout*/*.xml "$res"/xml/*.xml); [ ${#ids[@]} -eq 0 ] || sed -i "s,@+id/,@id/,g" "${ids[@]}"

aapt package -f -M "$base/src/main/AndroidManifest.xml" -S "$res" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/callcard.ap_"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/callcard.ap_
android_custom_package=com.dalnodex.callcard
PROPS
