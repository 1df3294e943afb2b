#!/usr/bin/env python3
"""Build step (run by Maven in generate-sources): makes the Android libraries usable without
Android's Gradle plugin.

- unpacks each AAR's classes (classes.jar, libs/*.jar) into target/classes, test-only AARs into
  target/test-classes (Maven puts no AAR on a class path);
- copies each AAR's res/ with the small rewrites aapt1 needs (it reads res made for aapt2);
- links src/main/res with them through Debian's aapt into R.java for the app and each library
  package, and into target/resources.ap_, which Robolectric reads.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

TARGET = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = "src/main/AndroidManifest.xml"


def unpack_classes(aar, into):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in jars:
            path = os.path.join(TARGET, "jars", os.path.basename(aar) + "-" + name.replace("/", "_"))
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(z.read(name))
            with zipfile.ZipFile(path) as j:
                for member in j.namelist():
                    if member.endswith(".class") and not member.startswith("META-INF/"):
                        j.extract(member, into)


def expand_macros(res_dir):
    """<macro name="m">@x</macro> (aapt2 only): each @macro/m use gets its value; a dimen given
    in percent (aapt2 only) is noted as "%name", to become a fraction."""
    macros = {}
    for path in glob.glob(os.path.join(res_dir, "values*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        for name, value in re.findall(r'<macro name="([^"]+)">(.*?)</macro>', text, re.S):
            macros[name] = value.strip()
        for name in re.findall(r'<dimen name="([^"]+)">[\d.]+%</dimen>', text):
            macros["%" + name] = True
    return macros


def rewrite_res(src, dst, macros):
    for root, dirs, files in os.walk(src):
        rel = os.path.relpath(root, src)
        folder = rel.split(os.sep)[0]
        level = re.search(r"-v(\d+)", folder)
        if level and int(level.group(1)) > 29:
            continue
        os.makedirs(os.path.join(dst, rel), exist_ok=True)
        for name in files:
            s, d = os.path.join(root, name), os.path.join(dst, rel, name)
            if not name.endswith(".xml"):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding="utf-8").read()
            text = re.sub(r'<macro name="[^"]+">.*?</macro>', "", text, flags=re.S)
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr (?:format="[^"]*" )?name="(android:\w+)"(?: format="[^"]*")?\s*/>',
                          r'<attr name="\1"/>', text)
            text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="fraction">\2</item>', text)
            text = re.sub(r"@dimen/([\w.]+)", lambda m: "@fraction/" + m.group(1) if "%" + m.group(1) in macros else m.group(0), text)
            if folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            open(d, "w", encoding="utf-8").write(text)


def lstar_package():
    """framework-res.apk (API 29) lacks android:lStar (API 31), which androidx.core names: a tiny
    extending package declares it under the id android-all gives it."""
    out = os.path.join(TARGET, "lstar")
    apk = os.path.join(out, "lstar.apk")
    os.makedirs(os.path.join(out, "res", "values"), exist_ok=True)
    with open(os.path.join(out, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    with open(os.path.join(out, "res", "values", "values.xml"), "w") as f:
        f.write('<resources>\n  <attr name="lStar" format="float"/>\n'
                '  <public type="attr" name="lStar" id="0x01010647"/>\n</resources>\n')
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(out, "AndroidManifest.xml"),
                    "-S", os.path.join(out, "res"), "-I", FRAMEWORK, "-F", apk], check=True)
    return apk


def main():
    classes, test_classes = os.path.join(TARGET, "classes"), os.path.join(TARGET, "test-classes")
    main_aars = sorted(glob.glob(os.path.join(TARGET, "aars", "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    for aar in main_aars:
        unpack_classes(aar, classes)
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "test", "*.aar"))):
        if os.path.basename(aar) not in main_names:
            unpack_classes(aar, test_classes)

    res_dirs, packages = [], []
    shutil.rmtree(os.path.join(TARGET, "aar-res"), ignore_errors=True)
    for aar in main_aars:
        base = os.path.join(TARGET, "aar-res", os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            if not any(n.startswith("res/") and not n.endswith("/") for n in z.namelist()):
                continue
            z.extractall(base + "-raw", [n for n in z.namelist() if n.startswith("res/")])
        rewrite_res(os.path.join(base + "-raw", "res"), os.path.join(base, "res"),
                    expand_macros(os.path.join(base + "-raw", "res")))
        res_dirs.append(os.path.join(base, "res"))
        if package not in packages:
            packages.append(package)

    r_dir = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", MANIFEST, "-I", FRAMEWORK, "-I", lstar_package(), "-J", r_dir,
               "-F", os.path.join(TARGET, "resources.ap_")]
    if os.path.isdir("src/main/res"):
        command += ["-S", "src/main/res"]
    for d in res_dirs:
        command += ["-S", d]
    if os.path.isdir("src/main/assets"):
        command += ["-A", "src/main/assets"]
    command += ["--extra-packages", ":".join(packages)]
    run = subprocess.run(command, stderr=subprocess.PIPE, text=True)
    sys.stderr.write("".join(l for l in run.stderr.splitlines(True) if not l.startswith("ResourceType W")))
    return run.returncode


if __name__ == "__main__":
    sys.exit(main())
