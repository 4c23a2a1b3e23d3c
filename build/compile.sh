#!/usr/bin/env bash
# The app's compile steps, run by Maven (see pom.xml) or by hand after one `mvn generate-resources`:
#   build/compile.sh main   kotlinc over src/main/java and stubs/ (the Java sources visible to it), then javac
#                           over the checked-in Java and the library R classes, then Dagger over the compiled
#                           Hilt component holder and AppModule; files listed in build/pending.txt are left out
#   build/compile.sh test   kotlinc over src/test/kotlin
#   build/compile.sh all    every source, pending included, front end only; the errors grouped by package
#                           and file go to target/all-errors.txt, and the step never fails
#   build/compile.sh check PATH...  the build's sources plus PATH... (files or folders), front end only;
#                           prints the errors grouped by file (for work on a part that is still pending)
set -euo pipefail
cd "$(dirname "$0")/.."
MODE=${1:-main}; shift || true
T=target
HEAP=${KOTLINC_HEAP:-8g}; case "$MODE" in all|check) HEAP=${KOTLINC_HEAP:-4g};; esac
TOOL_CP=$(cat "$T/deps/tool.cp")
jars() { find -L "$@" -name '*.jar' 2>/dev/null | sort | paste -sd: -; }
MAIN_CP="$(jars "$T/deps/main" "$T/aar/main")"
W="${BUILD_WORK:-$T/build}"; mkdir -p "$W"   # BUILD_WORK: a private work folder for check and all
if [ -n "${BUILD_WORK:-}" ]; then   # private runs beside each other: at most 3 at a time per parent folder
  until for i in 1 2 3; do exec 9>"$(dirname "$W")/.compile-slot-$i" && flock -n 9 && break 2; done; do sleep 5; done
fi

kotlinc() {   # kotlinc <class path> <output dir> <source list file> [extra args...]
  local cp=$1 out=$2 list=$3; shift 3
  java -Xss8m -Xmx"$HEAP" -cp "$TOOL_CP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
    -no-stdlib -no-reflect -jvm-target 17 -Xsuppress-version-warnings -nowarn \
    -Xplugin="$(tr ':' '\n' <<<"$TOOL_CP" | grep '/kotlin-compose-compiler-plugin-embeddable-')" \
    -Xplugin="$(tr ':' '\n' <<<"$TOOL_CP" | grep '/kotlin-serialization-compiler-plugin-embeddable-')" \
    -opt-in=kotlin.RequiresOptIn \
    -opt-in=androidx.health.connect.client.feature.ExperimentalPersonalHealthRecordApi \
    -opt-in=androidx.health.connect.client.feature.ExperimentalMindfulnessSessionApi \
    -cp "$cp" -d "$out" "$@" @"$list"
}

case "$MODE" in
main)
  python3 build/sources.py main > "$W/main-sources.txt"
  find "$T/generated-sources/r" -name '*.java' >> "$W/main-sources.txt"
  rm -rf "$T/classes"; mkdir -p "$T/classes"
  echo "compile.sh: kotlinc over $(grep -c '\.kt$' "$W/main-sources.txt") Kotlin files"
  kotlinc "$MAIN_CP" "$T/classes" "$W/main-sources.txt"
  grep '\.java$' "$W/main-sources.txt" > "$W/java-sources.txt"
  # Hilt_QuanemexApplication names the component that Dagger generates below: it is compiled with it
  HILT=$(grep -q '/QuanemexApplication_HiltComponents.java$' "$W/java-sources.txt" && echo yes || true)
  [ -n "$HILT" ] && sed -i '/\/Hilt_QuanemexApplication.java$/d' "$W/java-sources.txt"
  echo "compile.sh: javac over $(wc -l < "$W/java-sources.txt") Java files"
  javac -nowarn -proc:none -encoding UTF-8 --release 17 -Xmaxerrs 10000 -d "$T/classes" -cp "$T/classes:$MAIN_CP" @"$W/java-sources.txt"
  [ -d src/main/resources ] && cp -r src/main/resources/. "$T/classes/"
  # Dagger: generates the component implementation and the factories nobody checked in
  if [ -n "$HILT" ]; then
    rm -rf "$T/generated-sources/dagger"; mkdir -p "$T/generated-sources/dagger"
    javac -proc:only -encoding UTF-8 --release 17 -processorpath "$TOOL_CP" \
      -processor dagger.internal.codegen.ComponentProcessor \
      -s "$T/generated-sources/dagger" -cp "$T/classes:$MAIN_CP" -sourcepath src/main/java \
      com.belmevo.app.QuanemexApplication_HiltComponents com.belmevo.app.di.AppModule
    find "$T/generated-sources/dagger" -name '*.java' > "$W/dagger-sources.txt"
    find src/main/java -name Hilt_QuanemexApplication.java >> "$W/dagger-sources.txt"
    javac -nowarn -proc:none -encoding UTF-8 --release 17 -d "$T/classes" -cp "$T/classes:$MAIN_CP" @"$W/dagger-sources.txt"
  fi
  ;;
test)
  [ -d src/test/kotlin ] || exit 0
  find src/test/kotlin -name '*.kt' > "$W/test-sources.txt"
  [ -s "$W/test-sources.txt" ] || exit 0
  mkdir -p "$T/test-classes"
  kotlinc "$T/classes:$(jars "$T/deps/test" "$T/aar")" "$T/test-classes" "$W/test-sources.txt" -Xfriend-paths="$T/classes"
  ;;
all|check)
  out="$W/frontend-classes"; rm -rf "$out"; mkdir -p "$out"
  if [ "$MODE" = all ]; then python3 build/sources.py all > "$W/all-sources.txt"
  else python3 build/sources.py check "$@" > "$W/all-sources.txt"; fi
  find "$T/generated-sources/r" -name '*.java' >> "$W/all-sources.txt"
  set +e
  kotlinc "$MAIN_CP" "$out" "$W/all-sources.txt" > "$W/all.log" 2>&1
  set -e
  if [ "$MODE" = all ]; then
    python3 build/sources.py report "$W/all.log" > "$W/all-errors.txt"
    [ -z "${BUILD_WORK:-}" ] && cp "$W/all-errors.txt" "$T/all-errors.txt"
    head -1 "$W/all-errors.txt"; echo "compile.sh: errors by package and file in ${BUILD_WORK:-$T}/all-errors.txt"
  else
    python3 build/sources.py report "$W/all.log" "$@"
  fi
  ;;
*) echo "usage: $0 main|test|all|check PATH..." >&2; exit 2;;
esac
