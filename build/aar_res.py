#!/usr/bin/env python3
"""Builds the R classes and the resource apk with Debian's aapt 1 (API 29 framework).

Copies the app's res and each unpacked AAR's res into target/aar-res/res, fixes what aapt 1
rejects there, runs aapt once, then writes for each library package an R whose nested classes
extend the app's, so the library bytecode finds its fields.
"""
import os, re, shutil, subprocess, sys

APP = "hu.drareto.smsclient"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
TARGET = "target"
AARS = os.path.join(TARGET, "aar", "main")
OUT = os.path.join(TARGET, "aar-res")
GEN = os.path.join(OUT, "gen")


def framework_attrs():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/(\w+):", dump))


def api_level(folder):
    m = re.search(r"-v(\d+)(?:-|$)", folder)
    return int(m.group(1)) if m else 0


def fix_values(text, known, macros):
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'<item type="id" (name="[^"]*")\s*>\s*</id>', r'<item type="id" \1/>', text)
    text = re.sub(r"<macro\b[^>]*>.*?</macro>", "", text, flags=re.S)
    text = re.sub(r'<dimen name="([^"]*)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'(<attr\b[^>]*name="android:[^"]*")[^>]*?(/?>)', lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)
    unknown = set()

    def rename(m):
        name = m.group(1)
        if name in known:
            return m.group(0)
        unknown.add(name)
        return '<attr name="android_%s"' % name

    text = re.sub(r'<attr name="android:(\w+)"', rename, text)
    text = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>', lambda m: m.group(0) if m.group(1) in known else "", text)
    if unknown:
        decl = "".join('<attr name="android_%s" format="float|reference"/>' % n for n in sorted(unknown))
        text = re.sub(r"(<resources[^>]*>)", r"\1" + decl, text, count=1)
    return inline_macros(text, macros)


def inline_macros(text, macros):
    for _ in range(5):
        new = re.sub(r"@macro/(\w+)", lambda m: macros.get(m.group(1), m.group(0)), text)
        if new == text:
            break
        text = new
    return text


def copy_res(src, dst, known, macros):
    for folder in os.listdir(src):
        if api_level(folder) > 29:
            continue
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            os.makedirs(os.path.join(dst, folder), exist_ok=True)
            out = os.path.join(dst, folder, name)
            if not name.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            if folder.startswith("values"):
                text = fix_values(text, known, macros)
            else:
                text = inline_macros(text.replace('"@id/', '"@+id/'), macros)
            with open(out, "w", encoding="utf-8") as f:
                f.write(text)


def main():
    known = framework_attrs()
    shutil.rmtree(OUT, ignore_errors=True)
    os.makedirs(GEN)
    libs = []
    macros = {}
    for aar in sorted(os.listdir(AARS)):
        res = os.path.join(AARS, aar, "res")
        if os.path.isdir(res):
            for folder in os.listdir(res):
                if folder.startswith("values"):
                    for name in os.listdir(os.path.join(res, folder)):
                        with open(os.path.join(res, folder, name), encoding="utf-8") as f:
                            for key, value in re.findall(r'<macro name="(\w+)">([^<]*)</macro>', f.read()):
                                macros[key] = value.strip()
    args = ["aapt", "package", "-f", "-m", "-J", GEN, "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK,
            "--auto-add-overlay", "-F", os.path.join(OUT, "resources.apk"), "--output-text-symbols", OUT]
    copy_res("src/main/res", os.path.join(OUT, "res", "app"), known, macros)
    args += ["-S", os.path.join(OUT, "res", "app")]
    for aar in sorted(os.listdir(AARS)):
        manifest = os.path.join(AARS, aar, "AndroidManifest.xml")
        package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
        res = os.path.join(AARS, aar, "res")
        if os.path.isdir(res) and os.listdir(res):
            copy_res(res, os.path.join(OUT, "res", aar), known, macros)
            args += ["-S", os.path.join(OUT, "res", aar)]
        if package != APP and package not in libs:
            libs.append(package)
    if os.path.isdir("src/main/assets"):
        args += ["-A", "src/main/assets"]
    result = subprocess.run(args, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit(result.returncode)
    app_r = os.path.join(GEN, *APP.split("."), "R.java")
    with open(app_r, encoding="utf-8") as f:
        text = f.read().replace("public static final class", "public static class")
    with open(app_r, "w", encoding="utf-8") as f:
        f.write(text)
    kinds = re.findall(r"public static class (\w+)", text)
    for package in libs:
        folder = os.path.join(GEN, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        body = "".join("  public static final class %s extends %s.R.%s {}\n" % (k, APP, k) for k in kinds)
        with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
            f.write("package %s;\n\npublic final class R {\n%s}\n" % (package, body))


if __name__ == "__main__":
    main()
