#!/usr/bin/env python3
"""Brings build/pending.txt to a fixed point: compiles the build's sources (build/compile.sh main),
adds each file that has an error to build/pending.txt, and repeats until the build compiles.
With --retry, first takes out of pending.txt every file that the all-sources report
(target/all-errors.txt, from build/compile.sh all) shows without errors, so what now compiles
comes back in. Needs one `mvn generate-resources` before."""
import os, re, subprocess, sys

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
PENDING = "build/pending.txt"

def read():
    return [l.rstrip("\n") for l in open(PENDING, encoding="utf-8")] if os.path.exists(PENDING) else []

def write(lines):
    head = [l for l in lines if l.startswith("#")]
    body = sorted(set(l for l in lines if l.strip() and not l.startswith("#")))
    open(PENDING, "w", encoding="utf-8").write("\n".join(head + body) + "\n")

if "--retry" in sys.argv:
    report = open("target/all-errors.txt", encoding="utf-8").read()
    bad = set(re.findall(r"^### (\S+):", report, re.M))
    write([l for l in read() if l.startswith("#") or l.endswith("/") or any(c in l for c in "*?[")
           or (l in bad and os.path.exists(l))])

for rnd in range(1, 60):
    r = subprocess.run(["bash", "build/compile.sh", "main"], capture_output=True, text=True)
    log = r.stdout + r.stderr
    os.makedirs("target/build", exist_ok=True)
    open(f"target/build/settle-round-{rnd}.log", "w", encoding="utf-8").write(log)
    if r.returncode == 0:
        print(f"round {rnd}: the build compiles")
        break
    files = set()
    for m in re.finditer(r"^(?:e: )?(?:file://)?((?:src/main/java|stubs)/[^\s:]+\.(?:kt|java)):\d+(?::\d+)?:? (?:error|[^\n]*)", log, re.M):
        files.add(m.group(1).replace(os.getcwd() + "/", ""))
    if not files:
        print(log[-5000:])
        sys.exit(f"round {rnd}: the build fails with no file named")
    print(f"round {rnd}: {len(files)} more files pending", flush=True)
    write(read() + sorted(files))
