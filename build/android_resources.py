#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the library AARs that maven-dependency-plugin
copied to target/aar-app and target/aar-test, puts their classes on the class paths, rewrites the few
library resources that Debian's aapt (API 29) rejects, then runs aapt for the app and every library
package, writing R sources, target/resources.ap_ and Robolectric's test_config.properties."""
import glob, os, re, shutil, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unzip_classes(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if not name.startswith("META-INF/"):
                z.extract(name, dest)


def patch(res):
    for folder in glob.glob(os.path.join(res, "*")):
        m = re.search(r"-v(\d+)$", os.path.basename(folder))
        if m and int(m.group(1)) >= 31:
            shutil.rmtree(folder)
    macros = {}
    values = glob.glob(os.path.join(res, "values*", "*.xml"))
    for path in values:
        with open(path, encoding="utf-8") as f:
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()))
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = original = f.read()
        text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
        text = re.sub(r'<attr format="[^"]*" (name="android:\w+")', r"<attr \1", text)
        text = re.sub(r'(<attr name="android:\w+") format="[^"]*"', r"\1", text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
        if os.path.basename(os.path.dirname(path)).startswith("layout"):
            text = text.replace('"@id/', '"@+id/')
        if text != original:
            with open(path, "w", encoding="utf-8") as f:
                f.write(text)


def main():
    aars = os.path.join(TARGET, "aars")
    shutil.rmtree(aars, ignore_errors=True)
    packages, res_dirs = [], []
    for kind, dest in (("app", "classes"), ("test", "test-classes")):
        for aar in sorted(glob.glob(os.path.join(TARGET, "aar-" + kind, "*.aar"))):
            out = os.path.join(aars, os.path.basename(aar)[:-4])
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
                if os.path.exists(jar):
                    unzip_classes(jar, os.path.join(TARGET, dest))
            if kind == "app" and os.path.isdir(os.path.join(out, "res")):
                with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
                    packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
                patch(os.path.join(out, "res"))
                res_dirs += ["-S", os.path.join(out, "res")]
    gen = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(TARGET, "resources.ap_")
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
                    "-S", os.path.join(ROOT, "src", "main", "res")] + res_dirs +
                   ["--extra-packages", ":".join(packages), "-J", gen, "-F", apk], check=True)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.bramezo.portal\n"
                % (manifest, apk))


if __name__ == "__main__":
    main()
