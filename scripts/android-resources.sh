#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and runs aapt once over the app's and the AARs'
# resources: it writes R (app, com.bellenor.liban and the AARs' packages) and target/resources.ap_.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
unpack() { # aar-file classes-dir
  local dir="$target/aar/$(basename "$1" .aar)"
  [ -d "$dir" ] || { mkdir -p "$dir"; unzip -qo "$1" -d "$dir"; }
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$2" -x "META-INF/*" 2>/dev/null || { rc=$?; [ $rc -eq 1 ] || [ $rc -eq 11 ]; }
  done
}
IFS=: read -ra runtime < <(cat "$target/aars-runtime.txt"; echo)
IFS=: read -ra testaars < <(cat "$target/aars-test.txt"; echo)
res_args=() packages=(com.bellenor.liban)
for aar in "${runtime[@]}"; do
  [ -n "$aar" ] || continue
  unpack "$aar" "$target/classes"
  dir="$target/aar/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
for aar in "${testaars[@]}"; do
  [ -n "$aar" ] || continue
  case ":$(cat "$target/aars-runtime.txt"):" in *":$aar:"*) continue;; esac
  unpack "$aar" "$target/test-classes"
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
