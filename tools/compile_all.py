#!/usr/bin/env python3
"""Compile-all check: compiles every file under src/main/java, ignoring staging.txt, with no cap on
the error count, and prints the number of errors and, per file, its errors.

Kotlin first (kotlinc reads the Java sources), then javac over all Java sources with the Kotlin
classes on the class path. Run from the repository root: python3 tools/compile_all.py [-q]
(-q prints the per-file counts only)."""
import os, re, subprocess, sys
from collections import defaultdict

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "target", "compile-all")
SRC = os.path.join(ROOT, "src", "main", "java")
R_DIR = os.path.join(ROOT, "target", "generated-sources", "r")


def run(cmd, log):
    with open(log, "w") as f:
        return subprocess.run(cmd, cwd=ROOT, stdout=f, stderr=subprocess.STDOUT).returncode


def main():
    os.makedirs(OUT, exist_ok=True)
    empty = os.path.join(OUT, "no-staging.txt")
    open(empty, "w").close()
    cp_file = os.path.join(OUT, "cp.txt")
    # AARs unpacked, R generated, class path of the build plus the Kotlin compiler
    if run(["mvn", "-B", "-q", "-Pcompile-all", "-Dstaging.list=" + empty, "generate-sources",
            "dependency:build-classpath", "-Dmdep.outputFile=" + cp_file],
           os.path.join(OUT, "maven.log")) != 0:
        sys.exit("maven failed: see target/compile-all/maven.log")
    cp = open(cp_file).read().strip() + os.pathsep + os.path.join(ROOT, "target", "classes")
    kt_out, java_out = os.path.join(OUT, "kotlin"), os.path.join(OUT, "java")
    for d in (kt_out, java_out):
        subprocess.run(["rm", "-rf", d])
        os.makedirs(d)
    java_files = []
    for base in (SRC, R_DIR):
        for dirpath, _, names in os.walk(base):
            java_files += [os.path.join(dirpath, n) for n in names if n.endswith(".java")]
    kt_log, java_log = os.path.join(OUT, "kotlinc.log"), os.path.join(OUT, "javac.log")
    run(["java", "-Xss8m", "-cp", cp, "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler", "-no-stdlib",
         "-no-reflect", "-jvm-target", "17", "-cp", cp, "-d", kt_out, SRC, R_DIR], kt_log)
    args = os.path.join(OUT, "javac-files.txt")
    with open(args, "w") as f:
        f.write("\n".join('"%s"' % p for p in java_files))
    run(["javac", "-proc:none", "-nowarn", "-encoding", "UTF-8", "-Xmaxerrs", "1000000",
         "-d", java_out, "-cp", kt_out + os.pathsep + cp, "@" + args], java_log)

    errors = defaultdict(list)
    for line in open(kt_log, errors="replace"):
        m = re.match(r"^(?:e: )?(?:file://)?(\S+?\.(?:kt|java)):(\d+):(\d+):? (?:error: )?(.*)", line)
        if m and (line.startswith("e: ") or ": error: " in line):
            errors[os.path.join(ROOT, m.group(1))].append("%s: %s" % (m.group(2), m.group(4).strip()))
        elif line.startswith("error: ") or line.startswith("e: "):
            errors["(kotlinc)"].append(line.strip())
    for line in open(java_log, errors="replace"):
        m = re.match(r"^(\S+?\.java):(\d+): error: (.*)", line)
        if m:
            errors[os.path.join(ROOT, m.group(1))].append("%s: %s" % (m.group(2), m.group(3).strip()))
    total = sum(len(v) for v in errors.values())
    quiet = "-q" in sys.argv
    for path in sorted(errors, key=lambda p: -len(errors[p])):
        print("%5d  %s" % (len(errors[path]), os.path.relpath(path, SRC) if path.startswith(SRC) else path))
        if not quiet:
            for e in errors[path]:
                print("         " + e)
    print("compile-all: %d errors in %d files (logs: target/compile-all/)" % (total, len(errors)))


if __name__ == "__main__":
    main()
