# bash script, run by Maven (exec-maven-plugin, phase generate-sources) as "bash scripts/android-resources.sh",
# after maven-dependency-plugin has written target/aar-main.txt and target/aar-test.txt
# (the AAR files of the dependency graph). It:
#  1. unpacks each AAR (jetifying those named in $JETIFY first) and puts the classes of its
#     classes.jar and libs/*.jar into target/classes (main AARs) or target/test-classes (AARs
#     only the tests use, e.g. androidx.test:monitor); rewrites the aapt2-only syntax of its res/;
#  2. runs aapt (v1) over src/main/res plus every AAR's res/, writing R.java for the app and
#     for each AAR package into target/generated-sources/aapt and the binary resource apk
#     target/resources.ap_;
#  3. writes target/test-classes/com/android/tools/test_config.properties so Robolectric
#     loads that apk and the manifest.
set -euo pipefail

root="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
build="${BUILD_DIR:-$root/target}"
aapt="${AAPT:-aapt}"
java_cmd="${JAVA_CMD:-java}"
jetify_list="${JETIFY:-}"          # space-separated path fragments, e.g. "com/yalantis/ucrop/"
framework="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
manifest="$root/src/main/AndroidManifest.xml"
app_res="$root/src/main/res"
app_assets="$root/src/main/assets"

aar_dir="$build/aar"
gen="$build/generated-sources/aapt"
apk="$build/resources.ap_"
classes="$build/classes"
test_classes="$build/test-classes"

command -v "$aapt" >/dev/null || { echo "aapt not found: run scripts/setup-android-tools.sh" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: run scripts/setup-android-tools.sh" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: run scripts/setup-android-tools.sh" >&2; exit 1; }

split() { [ -f "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true; }
mapfile -t main_aars < <(split "$build/aar-main.txt")
mapfile -t all_aars < <(split "$build/aar-test.txt")

# A short, unique folder name per AAR: <parent of artifactId folder>_<artifactId>-<version>
key() { local v a g; v="$(dirname "$1")"; a="$(dirname "$v")"; g="$(dirname "$a")"; echo "$(basename "$g")_$(basename "$1" .aar)"; }

needs_jetify() { local f; for f in $jetify_list; do case "$1" in *"$f"*) return 0 ;; esac; done; return 1; }

is_main() { local x; for x in "${main_aars[@]}"; do [ "$x" = "$1" ] && return 0; done; return 1; }

unjar() { unzip -q -o "$1" -d "$2"; }
# What a jar may hold that must not land in a class folder: module descriptors, signatures.
tidy() { rm -rf "$1/module-info.class" "$1/META-INF/versions" "$1"/META-INF/*.SF "$1"/META-INF/*.RSA "$1"/META-INF/*.DSA; }

# ---- 1. unpack (skipped when the AAR set is unchanged and target/classes still holds them)
stamp="$aar_dir/.stamp"
# what was unpacked: the AAR set, the jetify list, this script
want="$(printf '%s\n' "${all_aars[@]}" "jetify: $jetify_list"; sha1sum < "${BASH_SOURCE[0]}")"
if [ ! -f "$stamp" ] || [ "$(cat "$stamp")" != "$want" ] || [ ! -f "$classes/.aar-classes" ] || [ ! -f "$test_classes/.aar-classes" ]; then
  rm -rf "$aar_dir"
  mkdir -p "$aar_dir" "$classes" "$test_classes"
  for aar in "${all_aars[@]}"; do
    d="$aar_dir/$(key "$aar")"
    mkdir -p "$d"
    src="$aar"
    if needs_jetify "$aar"; then   # android.support.* -> androidx.* (classes, layouts, manifest)
      src="$aar_dir/.jetified/$(key "$aar").aar"
      mkdir -p "$aar_dir/.jetified"
      "$java_cmd" -cp "$build/jetifier/*" "$root/scripts/Jetify.java" "$aar" "$src"
    fi
    unzip -q -o "$src" -d "$d"
    if is_main "$aar"; then out="$classes"; else out="$test_classes"; fi
    [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" "$out"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$out"; done
    # AARs are built with aapt2, whose values syntax aapt v1 partly rejects. Two rewrites, same meaning:
    #   <id name="x"/>                       -> <item type="id" name="x"/>
    #   <attr name="android:x" format="y"/>  -> <attr name="android:x"/>  (framework attrs are already typed)
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
        s{<id(\s+name="[^"]*")\s*/>}{<item type="id"$1/>}g;
        s{<id(\s+name="[^"]*")\s*>\s*</id>}{<item type="id"$1/>}g;
        s{<attr\b[^>]*>}{ my $t = $&; $t =~ s/\s+format="[^"]*"// if $t =~ /\bname="android:/; $t }ge;'
    fi
  done
  tidy "$classes"; tidy "$test_classes"
  touch "$classes/.aar-classes" "$test_classes/.aar-classes"
  printf '%s' "$want" > "$stamp"
fi

# ---- 2. aapt
res_args=()
[ -d "$app_res" ] && res_args+=(-S "$app_res")
packages=()
for aar in "${main_aars[@]}"; do
  d="$aar_dir/$(key "$aar")"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  # An AAR whose R.txt is not empty has code that reads <its package>.R
  if [ -s "$d/R.txt" ]; then
    p="$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    [ -n "$p" ] && packages+=("$p")
  fi
done
extra="$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)"

# aapt v1 wants an id to exist before "@id/x" refers to it (aapt2 does not) and before
# public.xml names it: declare every "@+id/x" of every res folder once, in a generated folder.
ids_res="$build/generated-res/ids"
ids_tmp="$(mktemp)"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  for ((i = 1; i < ${#res_args[@]}; i += 2)); do
    grep -rhoE '@\+id/[A-Za-z0-9_.]+' "${res_args[$i]}" --include='*.xml' || true
  done | sed 's|@+id/||' | sort -u | sed 's|.*|    <item type="id" name="&"/>|'
  echo '</resources>'
} > "$ids_tmp"
if ! cmp -s "$ids_tmp" "$ids_res/values/ids.xml" 2>/dev/null; then
  mkdir -p "$ids_res/values"; mv "$ids_tmp" "$ids_res/values/ids.xml"
else
  rm -f "$ids_tmp"
fi
res_args+=(-S "$ids_res")

# Re-run only when an input is newer than the apk (keeps R.java, and so javac, stable).
if [ -f "$apk" ] && [ -d "$gen" ] && [ "$apk" -nt "$stamp" ] && [ "$apk" -nt "$manifest" ] \
   && [ -z "$(find "$app_res" "$manifest" "$ids_res" $( [ -d "$app_assets" ] && echo "$app_assets") -newer "$apk" -print -quit 2>/dev/null)" ]; then
  :
else
  rm -rf "$gen" "$apk"; mkdir -p "$gen"
  asset_args=()
  [ -d "$app_assets" ] && asset_args=(-A "$app_assets")
  "$aapt" package -f -m --auto-add-overlay \
    -M "$manifest" \
    -I "$framework" \
    "${res_args[@]}" "${asset_args[@]}" \
    ${extra:+--extra-packages "$extra"} \
    -J "$gen" \
    -F "$apk"
fi

# ---- 3. Robolectric's build-system API file
pkg="$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)"
mkdir -p "$test_classes/com/android/tools"
cat > "$test_classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=$pkg
EOF
