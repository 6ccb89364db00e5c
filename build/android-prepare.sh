#!/usr/bin/env bash
# Puts the AndroidX AARs on the class path and makes R with Debian's aapt (Maven knows no AARs).
# Takes the build folder (default target/). Reads target/aars.txt (written by maven-dependency-plugin), unpacks each AAR under target/aars,
# copies its classes into target/classes (test-only AARs into target/test-classes), mends the
# aapt2-only spellings in its res/, then links src/main/res with all of them into
# target/resources.apk and target/generated-sources/r, and writes Robolectric's test_config.
set -euo pipefail
target=${1:-$PWD/target}
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=()
packages=()
for aar in $(tr ':' '\n' < "$target/aars.txt" | grep '\.aar$'); do
	name=$(basename "$aar" .aar)
	dir=$target/aars/$name
	case "$aar" in
		*/androidx/test/*) classes=$target/test-classes ;;
		*) classes=$target/classes ;;
	esac
	if [ ! -f "$dir/.done" ]; then
		rm -rf "$dir" && mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
		done
		if [ -d "$dir/res" ]; then
			find "$dir/res" -name '*.xml' -exec sed -i -E \
				-e 's#<id name=#<item type="id" name=#g' \
				-e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
				-e 's#"@id/#"@+id/#g' {} +
		fi
		touch "$dir/.done"
	fi
	if [ -d "$dir/res" ] && [ "$classes" = "$target/classes" ]; then
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
	-S src/main/res "${res_args[@]}" -m -J "$target/generated-sources/r" \
	--custom-package com.ralrolor.common --extra-packages "$extra" -F "$target/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
PROPS
