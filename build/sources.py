#!/usr/bin/env python3
"""Source lists and error reports for build/compile.sh.

  sources.py main              the build's sources: src/main/java and stubs/, less build/pending.txt
  sources.py all               every source
  sources.py check PATH...     the build's sources plus PATH... (files or folders)
  sources.py report LOG [PATH...]  kotlinc's errors in LOG, grouped by package and file
                               (only those under PATH... when given)

build/pending.txt: one path or glob a line, relative to the project root ('#' starts a comment);
a folder ends with '/'. Those files don't compile yet and are left out of the build.
build/left-out.txt: files left out for good; every mode skips them.
"""
import collections, fnmatch, os, re, sys

ROOTS = ["src/main/java", "stubs"]

def every():
    skip = set()
    if os.path.exists("build/left-out.txt"):
        skip = {l.strip() for l in open("build/left-out.txt", encoding="utf-8") if l.strip() and not l.startswith("#")}
    out = []
    for root in ROOTS:
        for d, _, files in os.walk(root):
            out += [os.path.join(d, f) for f in files if f.endswith((".kt", ".java"))]
    return sorted(f for f in out if f not in skip)

def pending():
    pats = []
    if os.path.exists("build/pending.txt"):
        for line in open("build/pending.txt", encoding="utf-8"):
            line = line.split("#", 1)[0].strip()
            if line:
                pats.append(line)
    exact = {p for p in pats if not p.endswith("/") and not any(c in p for c in "*?[")}
    dirs = tuple(p for p in pats if p.endswith("/"))
    globs = [p for p in pats if any(c in p for c in "*?[")]
    def left_out(f):
        return f in exact or f.startswith(dirs) or any(fnmatch.fnmatchcase(f, g) for g in globs)
    return left_out

def under(paths):
    paths = [p.rstrip("/") for p in paths]
    return lambda f: any(f == p or f.startswith(p + "/") for p in paths)

def report(log, paths):
    keep = under(paths) if paths else (lambda f: True)
    errs = collections.defaultdict(list)
    other = []
    cwd = os.getcwd() + "/"
    for line in open(log, encoding="utf-8", errors="replace"):
        m = re.match(r"(?:e: )?(?:file://)?([^\s:]+\.(?:kt|java)):(\d+):(\d+):? (?:error: )?(.*)", line.rstrip("\n"))
        if not m:
            if line.startswith(("error:", "e: ", "exception:")):
                other.append(line.rstrip("\n"))
            continue
        if " warning: " in line[:300] and "error" not in line[:300]:
            continue
        f = m.group(1).replace(cwd, "")
        if keep(f):
            errs[f].append(f"{m.group(2)}:{m.group(3)} {m.group(4)}")
    total = sum(len(v) for v in errs.values())
    by_pkg = collections.defaultdict(list)
    for f in errs:
        by_pkg[os.path.dirname(f)].append(f)
    print(f"{total} errors in {len(errs)} files, {len(by_pkg)} packages")
    for line in other:
        print(line)
    for pkg in sorted(by_pkg, key=lambda p: -sum(len(errs[f]) for f in by_pkg[p])):
        print(f"\n## {pkg}: {sum(len(errs[f]) for f in by_pkg[pkg])} errors")
        for f in sorted(by_pkg[pkg]):
            print(f"### {f}: {len(errs[f])}")
            for e in errs[f]:
                print("  " + e)

def main():
    mode = sys.argv[1]
    if mode == "report":
        report(sys.argv[2], sys.argv[3:])
        return
    files = every()
    if mode == "main":
        out = pending()
        files = [f for f in files if not out(f)]
    elif mode == "check":
        out, extra = pending(), under(sys.argv[2:])
        files = [f for f in files if not out(f) or extra(f)]
    print("\n".join(files))

main()
