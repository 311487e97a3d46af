#!/usr/bin/env bash
# Unpacks the copied AARs and makes R.java and target/resources.ap_ in one aapt run, so the ids match.
set -e
cd "$(dirname "$0")/target"
for a in aar/*/*.aar; do
  d=aars/${a#aar/}; d=${d%.aar}
  mkdir -p "$d"; (cd "$d" && jar xf "../../../$a")
done
res=(); pkgs=()
for d in aars/main/*; do
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/r -F resources.ap_
