#!/usr/bin/env bash
# Builds the plugins and starts PowerNukkit in run/ with them; the console reads standard input ("stop" ends it).
# The auth service stand-in runs first on 127.0.0.1:443; the server's JVM reaches it as api.leet.cc through
# a hosts file and trusts its certificate through a trust store.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
mvn -q -pl 001_Worlds dependency:build-classpath -DincludeScope=provided -Dmdep.outputFile="$PWD/run/classpath.txt"
mkdir -p run/plugins
cp 001_Worlds/target/worlds-1.0.0.jar 002_leetauth/target/leetauth-1.0.0.jar 003_mfp/target/mfp-1.0.0.jar run/plugins/
cd run
printf '127.0.0.1 api.leet.cc\n127.0.0.1 localhost\n' > hosts
java -cp ../stubs/auth-service/target/classes authservice.AuthService 443 auth.p12 auth-service.properties &
trap 'kill $! && wait $!' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; do sleep 0.2; done
java --add-opens java.base/java.lang=ALL-UNNAMED -Djdk.net.hosts.file=hosts \
    -Djavax.net.ssl.trustStore=auth.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "$(cat classpath.txt)" cn.nukkit.Nukkit --language eng --disable-ansi
