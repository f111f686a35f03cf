#!/usr/bin/env bash
# Android build steps Maven has no plugin for here: unpack the AARs' classes onto the class paths,
# make their res readable by Debian's aapt 1, link app + library resources into target/resources.ap_
# (Robolectric loads it), compile the libraries' R classes, and write Robolectric's test config.
set -euo pipefail
base=$(cd "${1:-.}" && pwd)
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar" "$t/aar-res"

# 1. Classes: each AAR's classes.jar and libs/*.jar exploded into the class folder of its scope.
unpack() { # $1 aar folder, $2 class folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir="$t/aar/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}
unpack "$t/aars/main" "$t/classes"
unpack "$t/aars/test" "$t/test-classes"

# 2. Library resources, leaving out API-30+ folders, with the two rewrites aapt 1 needs.
libres=()
for aar in "$t/aars/main"/*.aar; do
  name=$(basename "$aar" .aar); src="$t/aar/$name/res"; dst="$t/aar-res/$name/res"
  [ -d "$src" ] || continue
  if [ ! -d "$dst" ] || [ "$src" -nt "$dst" ]; then
    rm -rf "$dst"; mkdir -p "$dst"
    for d in "$src"/*; do
      case "$(basename "$d")" in *-v3[0-9]*) continue ;; esac
      cp -r "$d" "$dst/"
    done
    find "$dst" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e '/<declare-styleable/,/<\/declare-styleable>/ { /<attr[^>]*name="android:/ s/ format="[^"]*"//; }' {} +
  fi
  libres+=(-S "$dst")
done

# 3. One aapt call: the app's res first (it wins), then every library's.
rdir="$t/generated-r"
rm -rf "$rdir"; mkdir -p "$rdir"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 21 --target-sdk-version 29 \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" -S "$base/src/main/res" "${libres[@]}" "${assets[@]}" \
  -J "$rdir" --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.constraintlayout.widget:androidx.coordinatorlayout:androidx.core:androidx.core.splashscreen:androidx.fragment:androidx.leanback:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.media:androidx.recyclerview:androidx.savedstate:com.bumptech.glide \
  -F "$t/resources.ap_"
rm -f "$rdir/vn/talnevan/store/R.java"   # the app keeps its own R.java

# 4. The libraries' R classes, compiled apart so kotlinc and kapt never parse them.
javac -nowarn -encoding UTF-8 --release 17 -d "$t/classes" $(find "$rdir" -name R.java)

# 5. Robolectric's config: the linked resources and the manifest.
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CFG
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=vn.talnevan.store
CFG
