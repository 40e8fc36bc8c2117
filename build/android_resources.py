#!/usr/bin/env python3
"""Build step (generate-sources): puts the AARs' classes on the class paths and runs Debian's aapt
once over the app's and the AARs' resources, writing the R classes and the resource apk that
Robolectric loads.  Usage: android_resources.py <target dir>"""
import glob, os, re, shutil, subprocess, sys, zipfile

target = sys.argv[1]
base = os.path.dirname(target)
TEST_ONLY = ("monitor-", "espresso-")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

exploded = os.path.join(target, "aars-exploded")
classes = os.path.join(target, "classes")
test_classes = os.path.join(target, "test-classes")
res_dirs, packages = [], []

for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(exploded, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        dest = test_classes if name.startswith(TEST_ONLY) else classes
        os.makedirs(dest, exist_ok=True)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for entry in z.namelist():
                        if entry.endswith(".class") or entry.endswith(".kotlin_module"):
                            z.extract(entry, dest)
        # aapt v1 rejects two forms that newer AARs use
        for values in glob.glob(os.path.join(out, "res", "values*", "*.xml")):
            text = open(values, encoding="utf-8").read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", fixed)
            fixed = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", fixed)
            if fixed != text:
                open(values, "w", encoding="utf-8").write(fixed)
    if name.startswith(TEST_ONLY):
        continue
    if os.path.isdir(os.path.join(out, "res")):
        res_dirs.append(os.path.join(out, "res"))
    rtxt = os.path.join(out, "R.txt")
    manifest = os.path.join(out, "AndroidManifest.xml")
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0 and os.path.exists(manifest):
        package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
        if package not in packages:
            packages.append(package)

r_dir = os.path.join(target, "generated-sources", "r")
shutil.rmtree(r_dir, ignore_errors=True)
os.makedirs(r_dir)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
       "-I", FRAMEWORK, "-S", os.path.join(base, "src", "main", "res")]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["--extra-packages", ":".join(["com.tallevel.grdroid", "com.tallevel.grshare"] + packages)]
assets = os.path.join(base, "src", "main", "assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
cmd += ["-J", r_dir, "-F", os.path.join(target, "sociales.ap_")]
sys.exit(subprocess.call(cmd))
