#!/bin/bash
# Run by antrun (generate-sources) from the project root: copies the sources that are built,
# unpacks the AARs copied by maven-dependency-plugin, compiles all resources with Debian's aapt1,
# writes the app's and the libraries' R sources and Robolectric's test_config.properties.
set -euo pipefail
T=$PWD/target; X=$T/aar; GEN=$T/generated-sources/r
rm -rf "$X" "$GEN" "$T/src"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# Sources: src/main/java minus the puree log uploader (out of the build, see README).
cp -r src/main/java "$T/src"
rm -rf "$T/src/com/torvera/puree" "$T/src/jp/co/alnevan/waonpoint/wpsdk/puree"

# AAR classes: main AARs into target/classes, test-only AARs into target/test-classes.
for a in "$T"/aars/main/*.aar "$T"/aars/test/*.aar; do
  n=$(basename "$a" .aar); [ -d "$X/$n" ] && continue
  out=$T/classes; [[ $a == */test/* ]] && out=$T/test-classes
  unzip -qo "$a" -d "$X/$n"
  for j in "$X/$n"/classes.jar "$X/$n"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  find "$X/$n/res" -maxdepth 1 -type d -regex '.*-v[3-9][0-9]\(-.*\)?' -exec rm -rf {} + 2>/dev/null || true
done

# AAR res/ is written for aapt2: rewrite the few forms aapt1 refuses.
python3 - "$X" <<'EOF'
import glob, re, sys
files = glob.glob(sys.argv[1] + '/*/res/*/*.xml')
macros = {}
for f in files:
    if '/values' in f:
        for n, v in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[n] = v
def mac(m):
    v = macros[m.group(1)]
    return re.sub(r'@macro/([\w.]+)', mac, v)
def styleable(m):
    s = re.sub(r'<attr (?:format="[^"]*" )?(name="android:[^"]+")(?: format="[^"]*")?', r'<attr \1', m.group(0))
    return s.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
for f in files:
    t = o = open(f, encoding='utf-8').read()
    t = re.sub(r'@macro/([\w.]+)', mac, t)
    if '/values' in f:
        t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', t)
        t = re.sub(r'<id name=', '<item type="id" name=', t)
        t = re.sub(r'<dimen (name="[^"]+")>([^<]*%)</dimen>', r'<item type="dimen" \1>\2</item>', t)
        t = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, t, flags=re.S)
    else:
        t = t.replace('"@id/', '"@+id/')
    if t != o:
        open(f, 'w', encoding='utf-8').write(t)
EOF

RES=(-S src/main/res)
for d in "$T"/aars/main/*.aar; do
  r=$X/$(basename "$d" .aar)/res; [ -d "$r" ] && RES+=(-S "$r")
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml "${RES[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$GEN" --output-text-symbols "$T" -F "$T/resources.ap_"

# Library R classes: each AAR package gets only its own symbols, with the app's ids.
python3 - "$T" "$X" "$GEN" <<'EOF'
import glob, os, re, sys
T, X, GEN = sys.argv[1:]
app = {}
for l in open(T + '/R.txt'):
    k, typ, name, val = l.rstrip('\n').split(' ', 3)
    app[(typ, name)] = (k, val)
pkgs = {}
for rt in glob.glob(X + '/*/R.txt'):
    man = open(os.path.dirname(rt) + '/AndroidManifest.xml', encoding='utf-8').read()
    pkg = re.search(r'package="([^"]+)"', man).group(1)
    if pkg in ('jp.co.jaldeno.jaldeno_app', 'jp.co.alnevan.waonpoint.wpsdk'):
        continue
    for l in open(rt):
        if l.strip():
            k, typ, name, val = l.rstrip('\n').split(' ', 3)
            pkgs.setdefault(pkg, {}).setdefault(typ, {})[name] = app.get((typ, name), (k, val))
for pkg, types in pkgs.items():
    d = GEN + '/' + pkg.replace('.', '/')
    os.makedirs(d, exist_ok=True)
    with open(d + '/R.java', 'w') as o:
        o.write('package %s;\npublic final class R {\n' % pkg)
        for typ, syms in sorted(types.items()):
            o.write('  public static final class %s {\n' % typ)
            for name, (k, val) in sorted(syms.items()):
                o.write('    public static final %s %s = %s;\n' % (k, name, val))
            o.write('  }\n')
        o.write('}\n')
EOF

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=jp.co.jaldeno.jaldeno_app
EOF
