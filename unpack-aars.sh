#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): Maven puts no AAR on a class path, so this unpacks
# each AAR that copy-dependencies left in target/aars into target/classes, links the app's and the
# AARs' resources with Debian's aapt into target/app.ap_ (which Robolectric loads), and compiles
# the R classes of the AARs' packages.
set -euo pipefail
cd "$(dirname "$0")"
out=target
rm -rf "$out/aar" "$out/r"
mkdir -p "$out/aar" "$out/r" "$out/classes" "$out/test-classes/com/android/tools"

res_args=() packages=()
for aar in "$out"/aars/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -d "$out/classes"
  done
  if [[ -d $dir/res ]]; then
    # Debian's aapt is older than the AARs: it reads no <id name="x"/>, no API-31 resources, and
    # no android:lStar (newer than its framework), which becomes a local attribute.
    rm -rf "$dir"/res/*-v31
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="lStar"/>#g' \
      -e 's#android:lStar#lStar#g' {} +
    res_args+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # androidx.viewpager keeps the first commit's hand-written R.
  if [[ -s $dir/R.txt && $package != androidx.viewpager ]]; then
    packages+=("$package")
  fi
done

# The app's own R stays the first commit's: aapt writes its table under a library's package.
custom=${packages[0]}
extra=$(IFS=:; echo "${packages[*]:1}")
assets=()
[[ -d src/main/assets ]] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package "$custom" --extra-packages "$extra" \
  -J "$out/r" -F "$out/app.ap_"

javac -nowarn -d "$out/classes" $(find "$out/r" -name R.java)

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/app.ap_
android_merged_manifest=src/main/AndroidManifest.xml
EOF
