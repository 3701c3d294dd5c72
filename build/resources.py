#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs that Maven copied to target/aars, links the app's and the
libraries' resources with Debian's aapt (v1) and writes the R classes that the project does not commit.

aapt v1 cannot read some newer library resources, so each AAR's res is copied and rewritten first
(see ../shared/BUILD-NOTES.md). The committed R classes keep their numbers through a generated public.xml."""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
RES = os.path.join(ROOT, "src/main/res")
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
TEST_AARS = {"monitor", "espresso-idling-resource"}


def unpack(aar, dest):
    name = os.path.basename(aar)[:-4]
    copy = os.path.join(T, "aar-res", name)
    shutil.rmtree(copy, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", entry):
                with zipfile.ZipFile(z.open(entry)) as jar:
                    for member in jar.namelist():
                        if member.endswith(".class"):
                            jar.extract(member, dest)
            elif entry.startswith("res/") and not entry.endswith("/"):
                folder = entry.split("/")[1]
                if re.search(r"-v(3\d|[4-9]\d)\b", folder):
                    continue
                z.extract(entry, copy)
        package = None
        if "AndroidManifest.xml" in z.namelist():
            package = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
    res = os.path.join(copy, "res")
    return package, res if os.path.isdir(res) else None


def rewrite(res_dirs):
    """Rewrites what aapt v1 rejects: aapt2's id shorthand, macros, format on framework attrs, android:lStar,
    forward @+id references and percent dimens."""
    macros = {}
    files = [f for d in res_dirs for f in glob.glob(os.path.join(d, "**", "*.xml"), recursive=True)]
    for f in files:
        text = open(f, encoding="utf-8").read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value.strip()
    for d in res_dirs:
        ids, declared = set(), set()
        for f in glob.glob(os.path.join(d, "**", "*.xml"), recursive=True):
            text = open(f, encoding="utf-8").read()
            new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
            for _ in range(5):
                new = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], new)
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), new)
            new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            new = re.sub(r'<dimen name="([^"]+)">(-?[\d.]+%p?)</dimen>', r'<item type="dimen" name="\1" format="fraction">\2</item>', new)
            ids.update(re.findall(r"@\+id/([\w.]+)", new))
            declared.update(re.findall(r'<item type="id" name="([^"]+)"', new))
            if new != text:
                open(f, "w", encoding="utf-8").write(new)
        missing = sorted(ids - declared)
        if missing:
            os.makedirs(os.path.join(d, "values"), exist_ok=True)
            with open(os.path.join(d, "values", "zz_forward_ids.xml"), "w") as out:
                out.write("<resources>\n" + "".join(f'<item type="id" name="{i}"/>\n' for i in missing) + "</resources>\n")


def defined(res_dirs):
    """Names that the resources define, by type."""
    found = {}
    for d in res_dirs:
        for f in glob.glob(os.path.join(d, "*", "*")):
            kind = os.path.basename(os.path.dirname(f)).split("-")[0]
            text = open(f, encoding="utf-8", errors="replace").read() if f.endswith(".xml") else ""
            if kind == "values":
                for t, n in re.findall(r'<(string|color|dimen|style|bool|integer|array|string-array)\s+name="([^"]+)"', text):
                    found.setdefault({"string-array": "array"}.get(t, t), {})[n.replace(".", "_")] = n
                for m in re.finditer(r'<item\s+(?:type="(\w+)"\s+name="([^"]+)"|name="([^"]+)"\s+type="(\w+)")', text):
                    t, n = (m.group(1), m.group(2)) if m.group(1) else (m.group(4), m.group(3))
                    found.setdefault(t, {})[n] = n
            else:
                n = os.path.basename(f).split(".")[0]
                found.setdefault(kind, {})[n] = n
            found.setdefault("id", {}).update((n, n) for n in re.findall(r"@\+id/([\w.]+)", text))
    return found


def public_xml(committed, res_dirs, out_dir):
    """Pins every resource that a committed R class names and the resources define, with its committed number."""
    have = defined(res_dirs)
    pins = {}
    for path in committed:
        text = open(path, encoding="utf-8").read()
        for kind, body in re.findall(r"class (\w+) \{(.*?)\n    \}", text, re.S):
            if kind in ("attr", "styleable"):
                continue
            for name, value in re.findall(r"int (\w+) = (\d+);", body):
                if name in have.get(kind, {}):
                    pins[(kind, have[kind][name])] = int(value)
    os.makedirs(os.path.join(out_dir, "values"), exist_ok=True)
    with open(os.path.join(out_dir, "values", "public.xml"), "w") as out:
        out.write("<resources>\n")
        for (kind, name), value in sorted(pins.items(), key=lambda p: p[1]):
            out.write(f'<public type="{kind}" name="{name}" id="0x{value:08x}"/>\n')
        out.write("</resources>\n")
    with open(os.path.join(out_dir, "values", "pinned_ids.xml"), "w") as out:
        out.write("<resources>\n" + "".join(f'<item type="id" name="{n}"/>\n' for k, n in pins if k == "id") + "</resources>\n")


def main():
    aars = sorted(glob.glob(os.path.join(T, "aars", "*.aar")))
    classes, test_classes = os.path.join(T, "classes"), os.path.join(T, "test-classes")
    packages, res_dirs = [], []
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        package, res = unpack(aar, test_classes if name in TEST_AARS else classes)
        if name in TEST_AARS:
            continue
        if package:
            packages.append(package)
        if res:
            res_dirs.append(res)
    rewrite(res_dirs)
    committed = glob.glob(os.path.join(ROOT, "src/main/java/**/R.java"), recursive=True)
    public = os.path.join(T, "public-res")
    public_xml(committed, [RES] + res_dirs, public)
    gen = os.path.join(T, "r-gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    # android:localeConfig (API 33) is unknown to the API-29 framework-res that aapt links against: aapt gets a
    # copy without it, Robolectric the manifest itself.
    manifest = os.path.join(T, "aapt", "AndroidManifest.xml")
    os.makedirs(os.path.dirname(manifest), exist_ok=True)
    with open(manifest, "w", encoding="utf-8") as f:
        f.write(re.sub(r'\s+android:localeConfig="[^"]*"', "", open(MANIFEST, encoding="utf-8").read()))
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
               "-S", RES, "-S", public]
    for d in res_dirs:
        command += ["-S", d]
    command += ["-J", gen, "-F", os.path.join(T, "resources.ap_"), "--extra-packages", ":".join(sorted(set(packages)))]
    result = subprocess.run(command, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit("aapt failed:\n" + result.stderr[-20000:])
    out = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(out, ignore_errors=True)
    twins = {os.path.relpath(p, os.path.join(ROOT, "src/main/java")) for p in committed}
    for r in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        rel = os.path.relpath(r, gen)
        if rel not in twins:
            os.makedirs(os.path.dirname(os.path.join(out, rel)), exist_ok=True)
            shutil.copy(r, os.path.join(out, rel))
    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={os.path.join(T, 'resources.ap_')}\n"
                f"android_merged_manifest={MANIFEST}\n"
                "android_custom_package=com.zalroria.newtasks\n")


main()
