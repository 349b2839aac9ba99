#!/usr/bin/env python3
"""Maven's generate-sources step for the Robolectric build (see pom.xml).

1. Unpacks every AAR that maven-dependency-plugin copied to target/aars (repository layout):
   its classes.jar and libs/*.jar go into target/classes (androidx.test's into target/test-classes).
2. Copies the libraries' res folders to target/aar-res, mended for Debian's aapt v1, which knows
   framework API 29 and none of aapt2's additions.
3. Links src/main/res with them into target/resources.ap_ (the package Robolectric's binary
   resource mode loads) and writes R.java for the app and each library package into
   target/generated-sources/r.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

TARGET = "target"
AARS = os.path.join(TARGET, "aars")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
REPO = os.path.expanduser("~/.m2/repository")
ANDROID_NS = "{http://schemas.android.com/apk/res/android}"


def aar_coords(path):
    """g, a, v of an AAR copied with the repository layout."""
    parts = os.path.relpath(path, AARS).split(os.sep)
    return ".".join(parts[:-3]), parts[-3], parts[-2]


def unpack_classes(zf, dest):
    names = [n for n in zf.namelist() if n == "classes.jar" or re.match(r"libs/[^/]+\.jar$", n)]
    for name in names:
        tmp = os.path.join(TARGET, "tmp.jar")
        with open(tmp, "wb") as out:
            out.write(zf.read(name))
        with zipfile.ZipFile(tmp) as jar:
            for entry in jar.namelist():
                if entry.endswith("/") or re.match(r"META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$", entry):
                    continue
                target = os.path.join(dest, entry)
                os.makedirs(os.path.dirname(target), exist_ok=True)
                with open(target, "wb") as out:
                    out.write(jar.read(entry))
        os.remove(tmp)


def pom_dependencies(g, a, v):
    pom = os.path.join(REPO, g.replace(".", "/"), a, v, f"{a}-{v}.pom")
    if not os.path.exists(pom):
        return []
    text = re.sub(r'xmlns="[^"]+"', "", open(pom, encoding="utf-8").read(), count=1)
    root = ET.fromstring(text)
    return [(d.findtext("groupId"), d.findtext("artifactId")) for d in root.findall("./dependencies/dependency")]


def api_level(folder):
    m = re.search(r"-v(\d+)$", folder)
    return int(m.group(1)) if m else 0


def collect_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        for f in glob.glob(os.path.join(res, "values*", "*.xml")):
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
                macros[name] = value.strip()
    return macros


def mend_values(text, macros):
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'(<item type="id" name="[^"]+")\s*/>', r"\1/>", text)
    text = re.sub(r'(<item type="id" name="[^"]+"\s*)>\s*</id>', r"\1/>", text)
    text = re.sub(r'<attr\s+format="[^"]+"\s+name="android:', '<attr name="android:', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]+"', r"\1", text)
    text = text.replace('<attr name="android:lStar"', '<attr name="android_lStar" format="float"')
    text = re.sub(r'<dimen name="([^"]+)">(-?[\d.]+)</dimen>',
                  r'<item type="dimen" name="\1" format="float">\2</item>', text)
    text = re.sub(r'<dimen name="([^"]+)">(-?[\d.]+%)</dimen>',
                  r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
    return text


def mend_other(text, macros):
    text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    text = re.sub(r'"@id/', '"@+id/', text)
    text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
    return text


def copy_res(src, dest, macros):
    for folder in sorted(os.listdir(src)):
        if api_level(folder) >= 30:
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, f), os.path.join(dest, folder, f)
            if not f.endswith(".xml"):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding="utf-8").read()
            text = mend_values(text, macros) if folder.startswith("values") else mend_other(text, macros)
            with open(d, "w", encoding="utf-8") as out:
                out.write(text)


def main():
    for d in ("aar", "aar-res", "generated-sources/r"):
        shutil.rmtree(os.path.join(TARGET, d), ignore_errors=True)
    os.makedirs(os.path.join(TARGET, "generated-sources/r"))
    os.makedirs(os.path.join(TARGET, "assets"), exist_ok=True)
    libs = {}
    for path in sorted(glob.glob(os.path.join(AARS, "**", "*.aar"), recursive=True)):
        g, a, v = aar_coords(path)
        unpacked = os.path.join(TARGET, "aar", f"{g}.{a}")
        with zipfile.ZipFile(path) as zf:
            test_only = g.startswith("androidx.test")
            unpack_classes(zf, os.path.join(TARGET, "test-classes" if test_only else "classes"))
            if test_only:
                continue
            zf.extractall(unpacked)
        libs[(g, a)] = (v, unpacked)
    shutil.rmtree(AARS)  # copied anew each build, so no old version lingers

    # Consumers before their dependencies: the first -S wins.
    order, seen = [], set()

    def visit(key):
        if key in seen or key not in libs:
            return
        seen.add(key)
        for dep in pom_dependencies(key[0], key[1], libs[key][0]):
            visit(dep)
        order.append(key)

    for key in sorted(libs):
        visit(key)
    order.reverse()

    res_dirs = [os.path.join(libs[k][1], "res") for k in order if os.path.isdir(os.path.join(libs[k][1], "res"))]
    macros = collect_macros(res_dirs)
    args, packages = [], []
    for key in order:
        unpacked = libs[key][1]
        rtxt = os.path.join(unpacked, "R.txt")
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            manifest = ET.parse(os.path.join(unpacked, "AndroidManifest.xml")).getroot()
            packages.append(manifest.get("package"))
        if os.path.isdir(os.path.join(unpacked, "res")):
            dest = os.path.join(TARGET, "aar-res", f"{key[0]}.{key[1]}")
            copy_res(os.path.join(unpacked, "res"), dest, macros)
            if os.path.isdir(dest):
                args += ["-S", dest]
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-S", "src/main/res", *args,
           "--extra-packages", ":".join(sorted(set(packages))),
           "-J", os.path.join(TARGET, "generated-sources/r"), "-F", os.path.join(TARGET, "resources.ap_")]
    sys.exit(subprocess.call(cmd))


if __name__ == "__main__":
    main()
