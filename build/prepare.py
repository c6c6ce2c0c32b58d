#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml and ../README.md).

1. Copies src/main/java, less the files named in build/not-built.txt, to target/built-sources.
2. Unpacks the AARs that maven-dependency-plugin copied to target/aar-files/{main,test}: their
   classes.jar and libs/*.jar go to target/classes (main) or target/test-classes (test only).
3. Rewrites the few aapt2-only resource forms of the libraries that Debian's aapt 1 refuses.
4. Merges the libraries' manifest entries into the app's manifest.
5. Runs aapt over src/main/res and every library's res/, writing R and target/resources.ap_,
   gives each library package an R that inherits the app's ids, and writes Robolectric's
   test_config.properties.
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
APP_PACKAGE = 'io.gong.mobileapp'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID_NS = 'http://schemas.android.com/apk/res/android'


def copy_sources():
    skip = set()
    with open(os.path.join(ROOT, 'build', 'not-built.txt')) as f:
        for line in f:
            line = line.split('#', 1)[0].strip()
            if line:
                skip.add(line)
    src = os.path.join(ROOT, 'src', 'main', 'java')
    dst = os.path.join(T, 'built-sources')
    shutil.rmtree(dst, ignore_errors=True)
    for d, _, files in os.walk(src):
        for name in files:
            rel = os.path.relpath(os.path.join(d, name), src)
            if rel in skip:
                continue
            os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
            shutil.copy2(os.path.join(src, rel), os.path.join(dst, rel))


def aars(kind):
    return sorted(glob.glob(os.path.join(T, 'aar-files', kind, '**', '*.aar'), recursive=True))


def unpack(aar_list, classes_dir):
    out = []
    for aar in aar_list:
        name = os.path.splitext(os.path.basename(aar))[0]
        d = os.path.join(T, 'aars', name)
        shutil.rmtree(d, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(d)
        for jar in [os.path.join(d, 'classes.jar')] + glob.glob(os.path.join(d, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for member in z.namelist():
                        if member.startswith('META-INF/') and not (member.startswith('META-INF/services/') or member.endswith('.kotlin_module')):
                            continue
                        z.extract(member, classes_dir)
        out.append(d)
    return out


def fix_library_res(res):
    """aapt2-only forms that aapt 1 refuses."""
    macros = {}
    for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[m.group(1)] = m.group(2)
    for f in glob.glob(os.path.join(res, '*', '*.xml')):
        text = open(f, encoding='utf-8').read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', new)
        new = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
        new = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                     r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
        if os.path.basename(os.path.dirname(f)).startswith('values'):
            new = re.sub(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', dedupe_styleable, new, flags=re.S)
        else:
            new = forward_ids(new)
        if new != text:
            open(f, 'w', encoding='utf-8').write(new)


def dedupe_styleable(m):
    seen = set()
    def one(a):
        name = a.group(1)
        if name in seen or (name.startswith('android:') and 'format=' in a.group(0)):
            return ''
        seen.add(name)
        return a.group(0)
    body = re.sub(r'<attr\b[^>]*?\bname="([^"]+)"[^>]*?(?:/>|>.*?</attr>)', one, m.group(2), flags=re.S)
    return m.group(1) + body + m.group(3)


def forward_ids(text):
    """@id/x used before @+id/x defines it: make every reference a definition."""
    return re.sub(r'"@id/', '"@+id/', text)


def merge_manifests(app_manifest, lib_dirs, out_dir):
    app = open(app_manifest, encoding='utf-8').read()
    removed = set(re.findall(r'android:name="([^"]+)"[^>]*tools:node="remove"', app))
    removed |= set(re.findall(r'tools:node="remove"[^>]*android:name="([^"]+)"', app))
    entries, perms, seen = [], [], set(re.findall(r'android:name="([^"]+)"', app))
    providers, app_provider_meta = {}, []
    app_providers = set(re.findall(r'<(?:provider|service)\b[^>]*?android:name="([^"]+)"', app))
    for d in lib_dirs:
        mf = os.path.join(d, 'AndroidManifest.xml')
        if not os.path.exists(mf):
            continue
        text = open(mf, encoding='utf-8').read().replace('${applicationId}', APP_PACKAGE)
        text = re.sub(r'<!--.*?-->', '', text, flags=re.S)
        for p in re.findall(r'<uses-permission\b[^>]*?/>', text):
            n = re.search(r'android:name="([^"]+)"', p).group(1)
            if n not in seen:
                seen.add(n)
                perms.append(p)
        body = re.search(r'<application\b[^>]*?(?:/>|>(.*?)</application>)', text, flags=re.S)
        if not body or not body.group(1):
            continue
        for e in re.finditer(r'<(activity|activity-alias|service|receiver|provider|meta-data|uses-library)\b[^>]*?(?:/>|>.*?</\1>)', body.group(1), flags=re.S):
            xml = e.group(0)
            n = re.search(r'android:name="([^"]+)"', xml).group(1)
            if e.group(1) == 'uses-library':
                continue
            if n in app_providers:
                app_provider_meta += [(n, x) for x in re.findall(r'<meta-data\b[^>]*?/>', xml)]
                continue
            if n in providers:
                # one component declared by several libraries (androidx.startup's provider,
                # Firebase's ComponentDiscoveryService): its meta-data are merged
                inner = ''.join(re.findall(r'<meta-data\b[^>]*?/>', xml))
                i = providers[n]
                entries[i] = re.sub(r'(</(provider|service|receiver|activity)>)$', lambda m: inner + m.group(1), entries[i])
                continue
            if n in seen:
                continue
            seen.add(n)
            if xml.endswith('/>'):
                xml = xml[:-2] + '></%s>' % e.group(1)
            providers[n] = len(entries)
            entries.append(xml)
    merged = []
    for e in entries:
        e = re.sub(r'<meta-data\b[^>]*?android:name="([^"]+)"[^>]*?/>',
                   lambda m: '' if m.group(1) in removed else m.group(0), e)
        e = re.sub(r'\s(tools:\w+)="[^"]*"', '', e)
        merged.append(e)
    app = re.sub(r'\s*<[\w-]+\b[^>]*tools:node="remove"[^>]*/>', '', app)
    for n, meta in app_provider_meta:
        if re.search(r'android:name="([^"]+)"', meta).group(1) not in removed:
            app = re.sub(r'(<(?:provider|service)\b[^>]*?android:name="%s"[^>]*>)' % re.escape(n), lambda m: m.group(1) + meta, app, count=1)
    app = re.sub(r'\s(tools:\w+)="[^"]*"', '', app)
    app = app.replace('</application>', '\n'.join(merged) + '\n</application>', 1)
    app = re.sub(r'(<application\b)', '\n'.join(perms) + r'\n\1', app, count=1)
    os.makedirs(out_dir, exist_ok=True)
    out = os.path.join(out_dir, 'AndroidManifest.xml')
    open(out, 'w', encoding='utf-8').write(app)
    return out


def app_res():
    """The app's res/ with res/navigation turned into xml resources (aapt 1 has no navigation type)."""
    src = os.path.join(ROOT, 'src', 'main', 'res')
    dst = os.path.join(T, 'app-res')
    shutil.rmtree(dst, ignore_errors=True)
    shutil.copytree(src, dst)
    navs = []
    nav = os.path.join(dst, 'navigation')
    if os.path.isdir(nav):
        os.makedirs(os.path.join(dst, 'xml'), exist_ok=True)
        for f in glob.glob(os.path.join(nav, '*.xml')):
            navs.append(os.path.splitext(os.path.basename(f))[0])
            open(os.path.join(dst, 'xml', os.path.basename(f)), 'w', encoding='utf-8').write(
                forward_ids(open(f, encoding='utf-8').read()))
        shutil.rmtree(nav)
    return dst, navs


def write_r(gen, navs, lib_dirs):
    rfile = os.path.join(gen, *APP_PACKAGE.split('.'), 'R.java')
    text = open(rfile, encoding='utf-8').read()
    text = text.replace('public static final class', 'public static class')
    if navs:
        fields = ''.join(f'        public static final int {n} = xml.{n};\n' for n in navs)
        text = text.rstrip()[:-1] + f'    public static class navigation {{\n{fields}    }}\n}}\n'
    open(rfile, 'w', encoding='utf-8').write(text)
    inner = re.findall(r'public static class (\w+)', text)
    packages = set()
    for d in lib_dirs:
        mf = os.path.join(d, 'AndroidManifest.xml')
        if os.path.exists(mf):
            m = re.search(r'package="([\w.]+)"', open(mf, encoding='utf-8').read())
            if m and m.group(1) != APP_PACKAGE:
                packages.add(m.group(1))
    for pkg in sorted(packages):
        d = os.path.join(gen, *pkg.split('.'))
        os.makedirs(d, exist_ok=True)
        classes = ''.join(f'    public static final class {c} extends {APP_PACKAGE}.R.{c} {{}}\n' for c in inner)
        open(os.path.join(d, 'R.java'), 'w', encoding='utf-8').write(
            f'package {pkg};\n\npublic final class R {{\n{classes}}}\n')


def digest(paths):
    h = hashlib.sha256()
    for p in paths + [os.path.abspath(__file__)]:
        h.update(p.encode())
        h.update(str(os.path.getmtime(p)).encode())
    return h.hexdigest()


def main():
    os.makedirs(T, exist_ok=True)
    copy_sources()
    main_aars, test_aars = aars('main'), aars('test')
    stamp = os.path.join(T, 'aars.stamp')
    key = digest(main_aars + test_aars)
    if not (os.path.exists(stamp) and open(stamp).read() == key
            and os.path.isdir(os.path.join(T, 'classes')) and os.path.isdir(os.path.join(T, 'test-classes'))):
        shutil.rmtree(os.path.join(T, 'aars'), ignore_errors=True)
        main_dirs = unpack(main_aars, os.path.join(T, 'classes'))
        unpack(test_aars, os.path.join(T, 'test-classes'))
        for d in main_dirs:
            if os.path.isdir(os.path.join(d, 'res')):
                fix_library_res(os.path.join(d, 'res'))
        open(stamp, 'w').write(key)
    main_dirs = [os.path.join(T, 'aars', os.path.splitext(os.path.basename(a))[0]) for a in main_aars]

    manifest = merge_manifests(os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'), main_dirs,
                               os.path.join(T, 'merged-manifest'))
    res, navs = app_res()
    gen = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-I', FRAMEWORK, '-S', res]
    for d in main_dirs:
        if os.path.isdir(os.path.join(d, 'res')):
            cmd += ['-S', os.path.join(d, 'res')]
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-J', gen, '-F', os.path.join(T, 'resources.ap_')]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit('aapt failed')
    write_r(gen, navs, main_dirs)

    cfg = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={manifest}\n'
                f'android_resource_apk={os.path.join(T, "resources.ap_")}\n'
                f'android_merged_assets={assets}\n'
                f'android_custom_package={APP_PACKAGE}\n')


if __name__ == '__main__':
    main()
