#!/usr/bin/env python3
"""Prepares the Maven build (generate-sources): unpacks the AARs' classes into target/classes, links
the resources and assets with Debian's aapt (R classes and a resource apk) and writes the keys
Robolectric reads to find them.

Usage: prepare.py APP_PACKAGE   (run from the project's root)
"""
import io
import os
import re
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
EXTRA = ["com.sollario.reader_sdk", "com.sollario.readerui", "com.pdftron.pdf.tools"]


def write_if_changed(path, data):
    if os.path.exists(path):
        with open(path, "rb") as f:
            if f.read() == data:
                return
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def fix_resource(rel, text):
    """Three rewrites that let aapt 1 read resources written for aapt2."""
    folder = rel.split("/")[0]
    if folder.startswith("values"):
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
        text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    if folder.startswith("layout") or folder.startswith("xml"):
        text = text.replace('"@id/', '"@+id/')
    return text


def unpack_aars():
    aars = sorted(f for f in os.listdir("target/aars") if f.endswith(".aar"))
    stamp = "target/aars.stamp"
    res_dirs, packages = [], []
    fresh = os.path.exists(stamp) and all(
        os.path.getmtime(os.path.join("target/aars", a)) <= os.path.getmtime(stamp) for a in aars)
    for aar in aars:
        name = aar[:-4]
        res_out = os.path.join("target/aar-res", name)
        with zipfile.ZipFile(os.path.join("target/aars", aar)) as z:
            names = z.namelist()
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            if "R.txt" in names and z.read("R.txt").strip():
                packages.append(package)
            if any(n.startswith("res/") and not n.endswith("/") for n in names):
                res_dirs.append(os.path.join(res_out, "res"))
            if fresh:
                continue
            for n in names:
                if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                    with zipfile.ZipFile(io.BytesIO(z.read(n))) as jar:
                        for entry in jar.namelist():
                            if entry.endswith("/") or (entry.startswith("META-INF/")
                                                       and not entry.endswith(".kotlin_module")):
                                continue
                            write_if_changed(os.path.join("target/classes", entry), jar.read(entry))
                elif n.startswith("res/") and not n.endswith("/"):
                    data = z.read(n)
                    if n.endswith(".xml"):
                        data = fix_resource(n[4:], data.decode("utf-8")).encode("utf-8")
                    write_if_changed(os.path.join(res_out, n), data)
    os.makedirs("target", exist_ok=True)
    with open(stamp, "w") as f:
        f.write("\n".join(aars))
    return res_dirs, packages


def link_resources(app_package, res_dirs, packages):
    os.makedirs("target/generated-sources/r", exist_ok=True)
    extra = [p for p in EXTRA + packages if p != app_package]
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for d in res_dirs:
        cmd += ["-S", d]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    cmd += ["-I", FRAMEWORK, "--extra-packages", ":".join(dict.fromkeys(extra)),
            "-J", "target/generated-sources/r", "-F", "target/resources.ap_"]
    subprocess.run(cmd, check=True)
    root = os.getcwd()
    write_if_changed("target/test-classes/com/android/tools/test_config.properties", (
        f"android_merged_manifest={root}/src/main/AndroidManifest.xml\n"
        f"android_resource_apk={root}/target/resources.ap_\n"
        f"android_custom_package={app_package}\n").encode("utf-8"))


def main():
    app_package = sys.argv[1]
    res_dirs, packages = unpack_aars()
    link_resources(app_package, res_dirs, packages)


if __name__ == "__main__":
    main()
