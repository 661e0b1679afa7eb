#!/usr/bin/env bash
# Run by Maven: unpacks the AARs in target/aar-main and aar-test onto the class paths and links
# the app's resources with theirs through Debian's aapt, which writes R.
set -euo pipefail
t=target
res=(-S src/main/res)
pkgs=()
for scope in main test; do
	out=$t/classes
	[ $scope = test ] && out=$t/test-classes
	for a in $t/aar-$scope/*.aar; do
		d=$t/aar-x/$(basename "$a" .aar)
		rm -rf "$d" && mkdir -p "$d"
		unzip -qo "$a" -d "$d"
		for j in "$d"/classes.jar "$d"/libs/*.jar; do
			if [ -f "$j" ]; then unzip -qo "$j" -d "$out" -x 'META-INF/*'; fi
		done
		[ $scope = test ] && continue
		if [ -d "$d/res" ]; then
			# this aapt rejects <id name="x"/> in values
			find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
			res+=(-S "$d/res")
		fi
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
	done
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
