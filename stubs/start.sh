#!/usr/bin/env bash
# Starts the stand-ins of the station's panel (port 80) and stream (port 9648) on this machine, then
# the app under Robolectric, with painel.example and stm3.example mapped to them by stubs/hosts.
# Arguments go to Maven, e.g. -Dpress=BotaoStop,PlayButton,Sair,Sim -Dseconds=20
cd "$(dirname "$0")/.." || exit 1
python3 -m http.server 80 --bind 127.0.0.1 --directory stubs/panel 2>/dev/null &
python3 stubs/icy_server.py stubs/titles.txt &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
mvn -B -q test -Dtest=AppLauncher -Dlauncher.jvm=-Djdk.net.hosts.file=stubs/hosts "$@"
