#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in generate-sources).

1. Gathers the app's sources (src/main/java and stubs/, less the files that README's
   "Left out of the build" section names) into target/generated-sources/app.
2. Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}: classes
   into target/classes (test AARs into target/test-classes), resources into target/aar-res
   with the rewrites Debian's aapt (v1) needs.
3. Builds assets/database.db from assets/database.sql (and its size as a string resource).
4. Runs aapt: R for com.bravolor.model, the resource apk Robolectric loads, and one small
   R class per library package with the app's final ids.
5. Writes com/android/tools/test_config.properties for Robolectric.
"""
import fnmatch, glob, os, re, shutil, sqlite3, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
target = os.path.join(base, 'target')
R_PACKAGE = 'com.bravolor.model'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
app_src = os.path.join(target, 'generated-sources', 'app')


def left_out():
    """Paths (relative to src/main/java, globs allowed) listed in README's left-out section."""
    out, inside = [], False
    with open(os.path.join(base, 'README.md'), encoding='utf-8') as f:
        for line in f:
            if line.startswith('## '):
                inside = line.strip() == '## Left out of the build'
            elif inside:
                m = re.match(r'- `([^`]+)`', line)
                if m:
                    out.append(m.group(1))
    return out


def gather_sources():
    shutil.rmtree(app_src, ignore_errors=True)
    patterns = left_out()
    for root in ('src/main/java', 'stubs'):
        top = os.path.join(base, root)
        for d, _, files in os.walk(top):
            for name in files:
                if not name.endswith(('.java', '.kt')):
                    continue
                rel = os.path.relpath(os.path.join(d, name), top)
                if root == 'src/main/java' and any(fnmatch.fnmatch(rel, p) for p in patterns):
                    continue
                dest = os.path.join(app_src, rel)
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                shutil.copy2(os.path.join(d, name), dest)


def unzip_jar(data, dest):
    from io import BytesIO
    with zipfile.ZipFile(BytesIO(data)) as z:
        for n in z.namelist():
            # A library's .kotlin_module lists its top-level functions (viewModelScope ...).
            if (n.endswith('.class') and not n.startswith('META-INF/')) or n.endswith('.kotlin_module'):
                z.extract(n, dest)


def rewrite_values(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', text)
    text = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'\s*<attr\s+name="android:lStar"\s*/>', '', text)
    return text


def unpack_aars():
    """Returns [(package, res dir or None, R.txt path or None)] most-dependent first."""
    libs = []
    for scope, classes in (('main', 'classes'), ('test', 'test-classes')):
        for aar in sorted(glob.glob(os.path.join(target, 'aar', scope, '**', '*.aar'), recursive=True)):
            name = os.path.basename(aar)[:-4]
            out = os.path.join(target, 'aar-res', name)
            stamp = os.path.join(out, '.stamp')
            with zipfile.ZipFile(aar) as z:
                if not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(aar):
                    shutil.rmtree(out, ignore_errors=True)
                    os.makedirs(out)
                    for n in z.namelist():
                        if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                            unzip_jar(z.read(n), os.path.join(target, classes))
                        elif scope == 'main' and (n.startswith('res/') or n in ('R.txt', 'AndroidManifest.xml')) and not n.endswith('/'):
                            z.extract(n, out)
                    for v in glob.glob(os.path.join(out, 'res', 'values*', '*.xml')):
                        with open(v, encoding='utf-8') as f:
                            text = f.read()
                        with open(v, 'w', encoding='utf-8') as f:
                            f.write(rewrite_values(text))
                    open(stamp, 'w').close()
            if scope != 'main':
                continue
            package = ET.parse(os.path.join(out, 'AndroidManifest.xml')).getroot().get('package')
            res = os.path.join(out, 'res')
            rtxt = os.path.join(out, 'R.txt')
            libs.append((package, name, res if os.path.isdir(res) else None, rtxt if os.path.exists(rtxt) else None))
    # Most-dependent first: a library whose R.txt holds more symbols builds on more of the others.
    libs.sort(key=lambda l: -(os.path.getsize(l[3]) if l[3] else 0))
    return libs


def declare_ids(res_dirs):
    """aapt v1 rejects @id/x before @+id/x; declare every id once up front."""
    ids = set()
    for res in res_dirs:
        for xml in glob.glob(os.path.join(res, '*', '*.xml')):
            with open(xml, encoding='utf-8', errors='ignore') as f:
                ids.update(re.findall(r'@\+?id/([A-Za-z0-9_.]+)', f.read()))
    out = os.path.join(target, 'aar-res', '_ids', 'res', 'values')
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'ids.xml'), 'w', encoding='utf-8') as f:
        f.write('<resources>\n' + ''.join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)) + '</resources>\n')
    return os.path.dirname(out)


def build_assets():
    src = os.path.join(base, 'src', 'main', 'assets')
    out = os.path.join(target, 'assets')
    shutil.rmtree(out, ignore_errors=True)
    shutil.rmtree(os.path.join(target, 'generated-res'), ignore_errors=True)
    os.makedirs(os.path.join(target, 'generated-res', 'res'))
    os.makedirs(out)
    if os.path.isdir(src):
        for name in os.listdir(src):
            if name.endswith('.sql'):
                db = sqlite3.connect(os.path.join(out, name[:-4] + '.db'))
                with open(os.path.join(src, name), encoding='utf-8') as f:
                    db.executescript(f.read())
                db.commit()
                db.close()
                generated_values(name[:-4] + '.db', os.path.getsize(os.path.join(out, name[:-4] + '.db')))
            elif os.path.isfile(os.path.join(src, name)):
                shutil.copy2(os.path.join(src, name), out)
    return out


def generated_values(db_name, size):
    """The splash and the copy progress need the byte size of the shipped database."""
    values = os.path.join(target, 'generated-res', 'res', 'values')
    os.makedirs(values, exist_ok=True)
    with open(os.path.join(values, 'generated.xml'), 'w', encoding='utf-8') as f:
        f.write('<resources>\n    <!-- %s, built from src/main/assets -->\n'
                '    <string name="datafile_decompressed_size" translatable="false">%d</string>\n</resources>\n'
                % (db_name, size))


def read_symbols(path):
    symbols = {}
    with open(path, encoding='utf-8') as f:
        for line in f:
            parts = line.rstrip('\n').split(' ', 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def library_r(libs, app_symbols):
    """One R class per library package, from that library's R.txt, with the app's ids."""
    out = os.path.join(target, 'generated-sources', 'library-r')
    shutil.rmtree(out, ignore_errors=True)
    by_package = {}
    for package, _, _, rtxt in libs:
        if rtxt and package != R_PACKAGE:
            by_package.setdefault(package, set()).update(read_symbols(rtxt).keys())
    sources = []
    for package, keys in by_package.items():
        types = {}
        for key in sorted(keys):
            if key in app_symbols:
                types.setdefault(key[0], []).append((key[1],) + app_symbols[key])
        body = ''.join('  public static final class %s {\n%s  }\n' % (t, ''.join(
            '    public static final %s %s = %s;\n' % (jt, n, v) for n, jt, v in entries))
            for t, entries in sorted(types.items()))
        path = os.path.join(out, *package.split('.'), 'R.java')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'w', encoding='utf-8') as f:
            f.write('package %s;\n\npublic final class R {\n%s}\n' % (package, body))
        sources.append(path)
    if sources:
        subprocess.check_call(['javac', '-nowarn', '-encoding', 'UTF-8', '-d', os.path.join(target, 'classes')] + sources)


def main():
    os.makedirs(os.path.join(target, 'classes'), exist_ok=True)
    os.makedirs(os.path.join(target, 'test-classes'), exist_ok=True)
    gather_sources()
    libs = unpack_aars()
    app_res = os.path.join(base, 'src', 'main', 'res')
    assets = build_assets()
    res_dirs = ([app_res] if os.path.isdir(app_res) else []) + [os.path.join(target, 'generated-res', 'res')]
    res_dirs += [l[2] for l in libs if l[2]]
    res_dirs.append(declare_ids(res_dirs))
    rdir = os.path.join(target, 'r')
    os.makedirs(rdir, exist_ok=True)
    apk = os.path.join(target, 'resources.ap_')
    manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '--max-res-version', '29', '--min-sdk-version', '21', '--custom-package', R_PACKAGE,
           '-M', manifest, '-I', FRAMEWORK, '-J', app_src, '-F', apk, '-A', assets,
           '--output-text-symbols', rdir]
    for res in res_dirs:
        cmd += ['-S', res]
    subprocess.check_call(cmd)
    library_r(libs, read_symbols(os.path.join(rdir, 'R.txt')))
    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (manifest, apk, R_PACKAGE))


if __name__ == '__main__':
    main()
