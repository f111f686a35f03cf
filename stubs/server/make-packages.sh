#!/bin/sh
# Rebuilds the stand-in server's binary data in stubs/server/data/files/: the sample packages
# (real APKs made with Debian's aapt, and an XAPK zip) and the placeholder images.
# Package names, versions and minSdk must stay equal to the entries in data/catalog.json.
# Needs: aapt, zip, python3. Run from anywhere: sh stubs/server/make-packages.sh
set -eu
here=$(cd "$(dirname "$0")" && pwd)
out="$here/data/files"
fw=/usr/share/android-framework-res/framework-res.apk
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
mkdir -p "$out/packages" "$out/img"

# apk OUT PACKAGE VERSION_CODE VERSION_NAME MIN_SDK LABEL [SPLIT]
apk() {
  d="$tmp/$(basename "$1")"; mkdir -p "$d"
  split=""; [ -n "${7:-}" ] && split=" split=\"$7\""
  target=29; [ "$5" -gt 29 ] && target=$5
  cat > "$d/AndroidManifest.xml" <<XML
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="$2"$split android:versionCode="$3" android:versionName="$4">
    <uses-sdk android:minSdkVersion="$5" android:targetSdkVersion="$target" />
    <application android:label="$6" android:hasCode="false" />
</manifest>
XML
  rm -f "$1"
  aapt package -f -M "$d/AndroidManifest.xml" -I "$fw" -F "$1"
}

apk "$out/packages/vn.talnevan.demo.notes-1.2.0.apk" vn.talnevan.demo.notes 3 1.2.0 21 "Ghi chú Demo"
apk "$out/packages/vn.talnevan.demo.newtool-1.0.0.apk" vn.talnevan.demo.newtool 1 1.0.0 36 "Công cụ Mới"

# XAPK: manifest.json, base.apk, two density splits, one OBB under Android/obb/<package>/.
pkg=vn.talnevan.demo.racing
x="$tmp/xapk"; mkdir -p "$x/Android/obb/$pkg"
apk "$x/base.apk" $pkg 7 2.0.1 21 "Đua Xe Demo"
apk "$x/config.xhdpi.apk" $pkg 7 2.0.1 21 "Đua Xe Demo" config.xhdpi
apk "$x/config.mdpi.apk" $pkg 7 2.0.1 21 "Đua Xe Demo" config.mdpi
printf 'OBB sample data for %s\n' $pkg > "$x/Android/obb/$pkg/main.7.$pkg.obb"
cat > "$x/manifest.json" <<JSON
{"xapk_version":2,"package_name":"$pkg","name":"Đua Xe Demo","version_code":"7","version_name":"2.0.1","min_sdk_version":"21",
"split_apks":[{"file":"base.apk","id":"base"},{"file":"config.xhdpi.apk","id":"config.xhdpi"},{"file":"config.mdpi.apk","id":"config.mdpi"}],
"expansions":[{"file":"Android/obb/$pkg/main.7.$pkg.obb","install_location":"EXTERNAL_STORAGE","install_path":"Android/obb/$pkg/main.7.$pkg.obb"}]}
JSON
rm -f "$out/packages/$pkg-2.0.1.xapk"
(cd "$x" && zip -q -X -r "$out/packages/$pkg-2.0.1.xapk" manifest.json base.apk config.xhdpi.apk config.mdpi.apk Android)

# Placeholder images: one solid colour each.
python3 - "$out/img" <<'PY'
import struct, sys, zlib
def png(path, w, h, rgb):
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))
d = sys.argv[1]
for name, w, h, rgb in [
    ("icon-video", 96, 96, (0xE5, 0x39, 0x35)), ("icon-music", 96, 96, (0x8E, 0x24, 0xAA)),
    ("icon-game", 96, 96, (0x43, 0xA0, 0x47)), ("icon-tool", 96, 96, (0x1E, 0x88, 0xE5)),
    ("cover", 320, 180, (0x37, 0x47, 0x4F)), ("shot-1", 320, 180, (0x00, 0x89, 0x7B)),
    ("shot-2", 320, 180, (0xF4, 0x51, 0x1E)), ("shot-3", 320, 180, (0x5E, 0x35, 0xB1)),
    ("popup", 320, 180, (0xFB, 0xC0, 0x2D)), ("splash", 320, 180, (0x0D, 0x47, 0xA1)),
    ("qr-zalo", 120, 120, (0x02, 0x88, 0xD1)), ("qr-guide", 120, 120, (0x21, 0x21, 0x21)),
]:
    png(f"{d}/{name}.png", w, h, rgb)
PY
echo "made: $(cd "$out" && find . -type f | sort | tr '\n' ' ')"
