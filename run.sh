#!/usr/bin/env bash
# Starts the stubs/ portal server on 127.0.0.1:18080 and one MIDlet in MicroEmulator's window.
# Usage: ./run.sh 001_reader   or   ./run.sh 002_com
set -e
cd "$(dirname "$0")"
m=${1:?001_reader or 002_com}
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java -cp stubs/target/classes portal.PortalServer 18080 &
trap "kill $!" EXIT
jad=$(ls $m/target/*.jad)
java -Duser.home="$PWD/$m/target/home" -cp "$(cat $m/target/cp.txt)" org.microemu.app.Main \
  --appclasspath "${jad%.jad}.jar" "$(sed -n 's/^MIDlet-1: .*,//p' "$jad")" --propertiesjad "$jad"
