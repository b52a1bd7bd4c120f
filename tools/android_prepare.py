#!/usr/bin/env python3
"""Maven 'initialize' step for an Android app built without AGP.

1. AARs listed by maven-dependency-plugin:build-classpath (target/aar-main.txt,
   target/aar-test.txt) are unpacked under target/aars/; their classes.jar and
   libs/*.jar go to target/classes (main; kotlinc writes to target/kotlin-classes)
   or target/aar-test-classes (test only; surefire additionalClasspathElements).
2. aapt (v1, Debian) links app res + every AAR's res against framework-res.apk:
   R.java for the app and every library package -> target/generated-sources/r,
   resource apk -> target/android/resources.ap_
3. ViewBinding classes -> target/generated-sources/viewbinding
4. com/android/tools/test_config.properties for Robolectric -> target/test-classes
5. src/main/java less the pom's build.excludes -> target/generated-sources/main
"""
import argparse, fnmatch, os, re, subprocess, sys, zipfile, shutil
import xml.etree.ElementTree as ET

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import viewbinding_gen

A = '{http://schemas.android.com/apk/res/android}'


def read_list(path):
    if not os.path.exists(path):
        return []
    txt = open(path).read().strip()
    return [p for p in txt.split(os.pathsep) if p.endswith('.aar')]


def _fix_attr(m):
    tag = m.group(0)
    if 'name="android:' in tag:
        tag = re.sub(r'\s+format="[^"]*"', '', tag)
    return tag


def sanitize_res(res):
    """AAR values written by AGP/aapt2 use two forms aapt v1 rejects:
    <id name="x"/> (-> <item type="id" name="x"/>) and
    <attr format=".." name="android:x"/> inside declare-styleable (format dropped)."""
    for d in os.listdir(res):
        if not d.startswith('values'):
            continue
        for f in os.listdir(os.path.join(res, d)):
            p = os.path.join(res, d, f)
            txt = open(p, encoding='utf-8').read()
            new = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', txt)
            new = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<attr\b[^>]*>', _fix_attr, new)
            if new != txt:
                open(p, 'w', encoding='utf-8').write(new)


def unpack(aar, aars_dir, classes_dir):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(aars_dir, name)
    stamp = os.path.join(out, '.unpacked')
    cls = os.path.join(out, 'extracted-classes')
    if not os.path.exists(stamp):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        jars = [os.path.join(out, 'classes.jar')]
        libs = os.path.join(out, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
        os.makedirs(cls, exist_ok=True)
        for j in jars:
            if os.path.exists(j):
                with zipfile.ZipFile(j) as z:
                    for e in z.namelist():
                        if not e.endswith('/') and e != 'META-INF/MANIFEST.MF':
                            z.extract(e, cls)
        if os.path.isdir(os.path.join(out, 'res')):
            sanitize_res(os.path.join(out, 'res'))
        open(stamp, 'w').close()
    shutil.copytree(cls, classes_dir, dirs_exist_ok=True)
    pkg = ET.parse(os.path.join(out, 'AndroidManifest.xml')).getroot().get('package')
    res = os.path.join(out, 'res')
    has_res = os.path.isdir(res) and any(os.scandir(res))
    return pkg, (res if has_res else None)


def stage_app_res(src, dst):
    """aapt v1 has no 'navigation' resource type: copy res/, move navigation*/ to xml*/
    and rewrite @navigation/ references to @xml/."""
    shutil.rmtree(dst, ignore_errors=True)
    nav = set()
    for d in sorted(os.listdir(src)) if os.path.isdir(src) else []:
        out_d = d
        if d == 'navigation' or d.startswith('navigation-'):
            out_d = 'xml' + d[len('navigation'):]
            nav.update(f[:-4] for f in os.listdir(os.path.join(src, d)) if f.endswith('.xml'))
        os.makedirs(os.path.join(dst, out_d), exist_ok=True)
        for f in os.listdir(os.path.join(src, d)):
            sp, dp = os.path.join(src, d, f), os.path.join(dst, out_d, f)
            if f.endswith('.xml'):
                with open(sp, encoding='utf-8') as fh:
                    txt = fh.read()
                with open(dp, 'w', encoding='utf-8') as fh:
                    fh.write(txt.replace('@navigation/', '@xml/'))
            else:
                shutil.copyfile(sp, dp)
    return dst, sorted(nav)


def add_navigation_class(r_dir, names):
    """Give every generated R an R.navigation alias of the R.xml ids of the nav graphs."""
    for root, _, files in os.walk(r_dir):
        for f in files:
            if f != 'R.java':
                continue
            path = os.path.join(root, f)
            src = open(path).read()
            m = re.search(r'public static final class xml \{(.*?)\n    \}', src, re.S)
            if not m:
                continue
            lines = [l for l in m.group(1).splitlines()
                     if re.search(r'\bint (%s)=' % '|'.join(map(re.escape, names)), l)]
            block = '    public static final class navigation {\n' + '\n'.join(lines) + '\n    }\n'
            src = src.rstrip()
            assert src.endswith('}')
            open(path, 'w').write(src[:-1] + block + '}\n')


def declare_ids(res_dirs, out):
    ids = set()
    for res in res_dirs:
        for d in os.listdir(res):
            if d.startswith('values'):
                continue
            for f in os.listdir(os.path.join(res, d)):
                if f.endswith('.xml'):
                    ids.update(re.findall(r'"@\+id/([A-Za-z0-9_.]+)"', open(os.path.join(res, d, f), encoding='utf-8').read()))
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, 'w') as fh:
        fh.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for i in sorted(ids):
            fh.write('    <item type="id" name="%s"/>\n' % i)
        fh.write('</resources>\n')


def copy_sources(src, dst, excludes):
    """The build compiles src/main/java less the sources whose issue has not brought them in yet."""
    shutil.rmtree(dst, ignore_errors=True)
    n = 0
    for root, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), src).replace(os.sep, '/')
            if any(fnmatch.fnmatch(rel, e) for e in excludes):
                continue
            os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
            shutil.copyfile(os.path.join(root, f), os.path.join(dst, rel))
            n += 1
    return n


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--project', required=True)
    ap.add_argument('--target', required=True)
    ap.add_argument('--aapt', default='aapt')
    ap.add_argument('--framework', default='/usr/share/android-framework-res/framework-res.apk')
    ap.add_argument('--excludes', default='')
    ap.add_argument('--r-packages', default='', help='more packages that get an R (colon separated)')
    a = ap.parse_args()
    proj, tgt = a.project, a.target
    main_src = os.path.join(proj, 'src', 'main')
    manifest = os.path.join(main_src, 'AndroidManifest.xml')
    app_res = os.path.join(main_src, 'res')
    assets = os.path.join(main_src, 'assets')
    classes = os.path.join(tgt, 'classes')
    test_classes = os.path.join(tgt, 'test-classes')
    aar_test_classes = os.path.join(tgt, 'aar-test-classes')  # surefire additionalClasspathElement
    aars_dir = os.path.join(tgt, 'aars')
    # target/classes is on kapt's class path (see pom); class files of an earlier build there
    # (hilt_aggregated_deps, aggregated roots) make Hilt skip generating the component, so
    # every build starts it afresh with only the AAR classes.
    for d in (classes, aar_test_classes, os.path.join(tgt, 'kotlin-classes'), os.path.join(tgt, 'kapt-output')):
        shutil.rmtree(d, ignore_errors=True)
    for d in (classes, test_classes, aar_test_classes, aars_dir):
        os.makedirs(d, exist_ok=True)

    excludes = [e.strip() for e in a.excludes.split(',') if e.strip()]
    n_src = copy_sources(os.path.join(main_src, 'java'), os.path.join(tgt, 'generated-sources', 'main'), excludes)

    main_aars = read_list(os.path.join(tgt, 'aar-main.txt'))
    test_aars = [p for p in read_list(os.path.join(tgt, 'aar-test.txt')) if p not in set(main_aars)]

    app_pkg = ET.parse(manifest).getroot().get('package')
    app_res_staged, nav_names = stage_app_res(app_res, os.path.join(tgt, 'android', 'res-app'))
    lib_pkgs, res_dirs = [], []
    for aar in main_aars:
        pkg, res = unpack(aar, aars_dir, classes)
        if res:
            res_dirs.append(res)
            if pkg != app_pkg and pkg not in lib_pkgs:
                lib_pkgs.append(pkg)
    for aar in test_aars:
        unpack(aar, aars_dir, aar_test_classes)

    # aapt v1 cannot resolve forward references (@id/x before @+id/x); declare every
    # @+id used in any XML file (app + AARs) up front in a generated values file
    declare_ids([app_res_staged] + res_dirs, os.path.join(app_res_staged, 'values', 'zz_generated_ids.xml'))

    # --- aapt: R.java (app + library packages) and the resource apk ---
    r_dir = os.path.join(tgt, 'generated-sources', 'r')
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    out_dir = os.path.join(tgt, 'android')
    os.makedirs(out_dir, exist_ok=True)
    apk = os.path.join(out_dir, 'resources.ap_')
    cmd = [a.aapt, 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', manifest, '-I', a.framework, '-J', r_dir, '-F', apk, '-S', app_res_staged]
    for r in res_dirs:
        cmd += ['-S', r]
    lib_pkgs += [p for p in a.r_packages.split(':') if p and p not in lib_pkgs]
    if lib_pkgs:
        cmd += ['--extra-packages', ':'.join(lib_pkgs)]
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    with open(os.path.join(out_dir, 'aapt-command.txt'), 'w') as f:
        f.write(' '.join(cmd) + '\n')
    p = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    if p.returncode != 0:
        sys.stderr.write(p.stdout)
        sys.exit('aapt failed (%d); command in %s/aapt-command.txt' % (p.returncode, out_dir))

    if nav_names:
        add_navigation_class(r_dir, nav_names)

    # --- ViewBinding ---
    vb_dir = os.path.join(tgt, 'generated-sources', 'viewbinding')
    shutil.rmtree(vb_dir, ignore_errors=True)
    n = viewbinding_gen.generate(app_res, app_pkg, vb_dir)

    # --- Robolectric build-system API ---
    cfg_dir = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(cfg_dir, exist_ok=True)
    with open(os.path.join(cfg_dir, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % manifest)
        f.write('android_resource_apk=%s\n' % apk)
        f.write('android_custom_package=%s\n' % app_pkg)
    print('android_prepare: %d sources, %d main AARs (%d with res), %d test AARs, %d bindings'
          % (n_src, len(main_aars), len(res_dirs), len(test_aars), n))


if __name__ == '__main__':
    main()
