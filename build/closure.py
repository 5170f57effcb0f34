"""Adds to a list of left-out sources every other source that names a top-level declaration of a
left-out file (by import, or by name within the same package), until nothing more is added.
    python3 build/closure.py LIST src/main/java stubs/src"""
import pathlib, re, sys

listfile, roots = pathlib.Path(sys.argv[1]), [pathlib.Path(r) for r in sys.argv[2:]]
out = set(l.strip() for l in listfile.read_text().splitlines() if l.strip())
files = {}
for root in roots:
    for f in root.rglob("*"):
        if f.suffix in (".kt", ".java"):
            files[str(f.relative_to(root))] = f.read_text(errors="replace")
decl = re.compile(r"^(?:(?:public|internal|private|protected|abstract|open|sealed|data|enum|final|static|inline|value|annotation|fun|suspend|const|lateinit|operator|infix|external)\s+)*"
                  r"(?:class|interface|object|typealias|fun|val|var|enum\s+class|@interface)\s+(?:<[^>]*>\s*)?(?:[\w.<>?, ]+\.)?(\w+)", re.M)
def package(text):
    m = re.search(r"^package\s+([\w.]+)", text, re.M)
    return m.group(1) if m else ""
def names(text):
    return {n for n in decl.findall(text) if len(n) > 2}
changed = True
while changed:
    changed = False
    gone = {}
    for p in out:
        if p in files:
            gone.setdefault(package(files[p]), set()).update(names(files[p]))
            gone[package(files[p])].add(pathlib.Path(p).stem.split(".")[0])
    for p, text in files.items():
        if p in out:
            continue
        pkg = package(text)
        hit = any(re.search(rf"^import\s+{re.escape(g)}\.(\w+)", text, re.M) and
                  any(re.search(rf"^import\s+{re.escape(g)}\.{re.escape(n)}\b", text, re.M) for n in ns)
                  for g, ns in gone.items() if g != pkg)
        if not hit and pkg in gone:
            body = re.sub(r"//[^\n]*", "", text)
            hit = any(re.search(rf"\b{re.escape(n)}\b", body) for n in gone[pkg])
        if hit:
            out.add(p)
            changed = True
listfile.write_text("".join(sorted(l + "\n" for l in out)))
