#!/usr/bin/env python3
"""Android build step that Maven can't do: unpacks the AARs, makes R and the resource apk with
Debian's aapt, and tells Robolectric where they are.

usage: android.py <basedir> <target dir> <framework-res.apk>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base, target, framework = sys.argv[1:4]
unpacked = os.path.join(target, "aar")
res_root = os.path.join(target, "aar-res")
classes = os.path.join(target, "classes")
test_classes = os.path.join(target, "test-aar-classes")
for d in (unpacked, res_root, test_classes):
    shutil.rmtree(d, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
os.makedirs(test_classes, exist_ok=True)


def extract_jars(aar, into):
    """Unzips the AAR's classes.jar and libs/*.jar into a class folder."""
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with z.open(name) as jar, zipfile.ZipFile(jar) as j:
                    for entry in j.namelist():
                        keep = not entry.startswith("META-INF/") or entry.endswith(".kotlin_module")
                        if keep and not entry.endswith("/"):
                            j.extract(entry, into)


def expand_macros(text, macros):
    return re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)


def rewrite_values(text):
    """aapt2 syntax that aapt1 can't read, in values files."""
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", r'<attr name="\1"', text)
    text = re.sub(r"<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", r'<attr name="\1"', text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", r'<item name="\1" type="dimen">\2</item>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    text = re.sub(r"\s*<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
    return text


main_aars = sorted(glob.glob(os.path.join(target, "aars", "*.aar")))
main_names = {os.path.basename(a) for a in main_aars}
for aar in sorted(glob.glob(os.path.join(target, "test-aars", "*.aar"))):
    if os.path.basename(aar) not in main_names:
        extract_jars(aar, test_classes)

macros = {}
libraries = []  # (package, res folder, has R entries)
for aar in main_aars:
    name = os.path.basename(aar)[:-4]
    folder = os.path.join(unpacked, name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(folder)
    extract_jars(aar, classes)
    manifest = open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8").read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    rtxt = os.path.join(folder, "R.txt")
    has_r = os.path.exists(rtxt) and os.path.getsize(rtxt) > 0
    res = os.path.join(folder, "res")
    if os.path.isdir(res):
        for f in glob.glob(os.path.join(res, "values*", "*.xml")):
            for m in re.finditer(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", open(f, encoding="utf-8").read()):
                macros[m.group(1)] = m.group(2).strip()
    libraries.append((package, res if os.path.isdir(res) else None, has_r))

res_dirs = []
for package, res, _ in libraries:
    if not res:
        continue
    out = os.path.join(res_root, package)
    for sub in sorted(os.listdir(res)):
        if re.search(r"-v3\d$", sub):
            continue
        for f in glob.glob(os.path.join(res, sub, "*")):
            dest = os.path.join(out, sub, os.path.basename(f))
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            if not f.endswith(".xml"):
                shutil.copy(f, dest)
                continue
            text = expand_macros(open(f, encoding="utf-8").read(), macros)
            if sub.startswith("values"):
                text = rewrite_values(text)
            else:
                text = text.replace('="@id/', '="@+id/')
            open(dest, "w", encoding="utf-8").write(text)
    res_dirs.append(out)

r_dir = os.path.join(target, "generated-sources", "r")
shutil.rmtree(r_dir, ignore_errors=True)
os.makedirs(r_dir)
os.makedirs(os.path.join(target, "robolectric"), exist_ok=True)
apk = os.path.join(target, "robolectric", "resources.ap_")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
extra = sorted({p for p, _, has_r in libraries if has_r})
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", framework,
       "-S", os.path.join(base, "src", "main", "res")]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["-J", r_dir, "--extra-packages", ":".join(extra), "-F", apk]
subprocess.run(cmd, check=True)

config = os.path.join(target, "generated-test-resources", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={manifest}\n"
            f"android_resource_apk={apk}\n"
            "android_custom_package=net.milelia.android\n")
