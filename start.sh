#!/usr/bin/env bash
# Builds the plugins and starts PowerNukkit in run/ with them; the console reads standard input ("stop" ends it).
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
mvn -q -pl 001_Worlds dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile="$PWD/run/classpath.txt"
mkdir -p run/plugins
cp 001_Worlds/target/worlds-1.0.0.jar 003_mfp/target/mfp-1.0.0.jar run/plugins/
cd run
java --add-opens java.base/java.lang=ALL-UNNAMED -cp "$(cat classpath.txt)" cn.nukkit.Nukkit --language eng --disable-ansi
