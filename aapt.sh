#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to target/aar, puts their classes in target/classes, rewrites their aapt2-style res for
# Debian's aapt1, and links the app's res with theirs into R sources and target/resources.apk.
set -eo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
ANDROID_ALL=$1
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/generated-sources/r
res=()
pkgs=()
for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    [ -d "$d/res" ] || continue
    # aapt2 forms that aapt1 lacks: <macro>, <id>, fraction dimens, format on android: attrs,
    # and @id/ references outside values to ids declared nowhere else.
    find "$d/res" -name '*.xml' | xargs -r perl -0pi -e '
        BEGIN { for (@ARGV) { open my $h, "<", $_; local $/; my $t = <$h>;
            $m{$1} = $2 while $t =~ m{<macro name="([^"]+)">([^<]*)</macro>}g } }
        s{\s*<macro name="[^"]+">[^<]*</macro>}{}g;
        s{\@macro/([\w.]+)}{$m{$1}}g;
        s{<id name=("[^"]+")\s*/>}{<item type="id" name=$1/>}g;
        s{<dimen name=("[^"]+")>([\d.]+%)</dimen>}{<item type="dimen" format="fraction" name=$1>$2</item>}g;
        s{<attr format="[^"]*" (name="android:[^"]+")}{<attr $1}g;
        s{"\@id/}{"\@+id/}g unless $ARGV =~ m{/values};
    '
    res+=(-S "$d/res")
done
# framework-res.apk is API 29: the newer public ids the libraries use (lStar, the system_*
# palette) go into a small "android" package, pinned to android-all's values. aapt's warnings
# about that package sitting beside framework-res are dropped.
x=$T/android-extra
mkdir -p $x/res/values
echo '<manifest package="android"/>' > $x/AndroidManifest.xml
javap -constants -cp "$ANDROID_ALL" 'android.R$attr' 'android.R$color' | perl -ne '
    BEGIN { print "<resources>\n" } END { print "</resources>\n" }
    next unless /int (lStar|system_(?:accent|neutral)\d_\d+) = (\d+);/;
    my $type = $1 eq "lStar" ? "attr" : "color";
    printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $type, $1, $2;
    print $type eq "attr" ? "<attr name=\"$1\" format=\"float\"/>\n" : "<color name=\"$1\">#ff808080</color>\n";
' > $x/res/values/public.xml
aapt package -f -x -M $x/AndroidManifest.xml -S $x/res -I $FW -F $x/android.apk 2>&1 | sed '/ResourceType W/d' >&2

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $x/android.apk -I $FW -J $T/generated-sources/r -F $T/resources.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" 2>&1 | sed '/ResourceType W/d' >&2

# Robolectric finds the linked resources and the manifest through this file on the class path.
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.calvetec.sound
PROPS
