"""Replaces each @macro/NAME reference under a res folder by the macro's value and drops the
<macro> definitions, for aapt2 builds that don't know the macro resource type."""
import pathlib, re, sys

res = pathlib.Path(sys.argv[1])
values = res / "values" / "values.xml"
text = values.read_text()
macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
values.write_text(re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text))
for f in res.rglob("*.xml"):
    s = f.read_text()
    if "@macro/" in s:
        f.write_text(re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], s))
