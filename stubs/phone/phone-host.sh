#!/usr/bin/env bash
# Hosts the stand-in phone (PhoneStandIn, not part of the app) as a separate host: the car app
# refuses any address of its own machine, so the phone runs in the network namespace "carphone",
# reached over a veth pair (car side 10.231.0.1/30 here, phone side 10.231.0.2/30 inside).
#   phone-host.sh up      create the namespace if absent, start the stand-in unless it answers /ping
#   phone-host.sh down    stop the stand-in and delete the namespace
#   phone-host.sh status  say whether the phone answers
# Env: PHONE_CP (class folder holding phone/PhoneStandIn.class, default target/classes),
#      PHONE_PIN (default 1234; empty = no PIN), ANDROID_ALL_JAR (org.json comes from it).
set -euo pipefail

here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
root="$(cd "$here/../.." && pwd)"
NS=carphone
CAR_IF=carphone0
PHONE_IF=carphone1
CAR_IP=10.231.0.1
PHONE_IP=10.231.0.2
PORT=8765
PIN="${PHONE_PIN-1234}"
JAR="${ANDROID_ALL_JAR:-$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar}"
CP="${PHONE_CP:-$root/target/classes}:$JAR"
LOG="$root/target/phone-standin.log"
PIDFILE="$root/target/phone-standin.pid"

# True when something at the phone address answers /ping as the phone app.
answers() {
    local reply
    if command -v curl >/dev/null; then
        reply="$(curl -s -m 2 "http://$PHONE_IP:$PORT/ping" || true)"
    else
        reply="$(timeout 3 bash -c "exec 3<>/dev/tcp/$PHONE_IP/$PORT &&
            printf 'GET /ping HTTP/1.0\r\nHost: $PHONE_IP\r\n\r\n' >&3 && cat <&3" 2>/dev/null || true)"
    fi
    [[ "$reply" == *'"kalaamscar"'* ]]
}

ns_up() {
    ip netns list | grep -w "^$NS" >/dev/null || ip netns add "$NS"
    if ! ip link show "$CAR_IF" >/dev/null 2>&1; then
        ip link add "$CAR_IF" type veth peer name "$PHONE_IF" netns "$NS"
    fi
    ip addr replace "$CAR_IP/30" dev "$CAR_IF"
    ip link set "$CAR_IF" up
    ip -n "$NS" addr replace "$PHONE_IP/30" dev "$PHONE_IF"
    ip -n "$NS" link set "$PHONE_IF" up
    ip -n "$NS" link set lo up
}

up() {
    ns_up
    if answers; then
        echo "phone already answers at http://$PHONE_IP:$PORT"
        return 0
    fi
    ls "${CP%%:*}/phone/PhoneStandIn.class" >/dev/null || { echo "PhoneStandIn not compiled in ${CP%%:*}" >&2; return 1; }
    mkdir -p "$root/target"
    # ip netns exec execs java, so $! is the java process.
    nohup ip netns exec "$NS" java -Djava.awt.headless=true -cp "$CP" phone.PhoneStandIn "$PHONE_IP" "$PORT" "$PIN" \
        >"$LOG" 2>&1 </dev/null &
    echo $! >"$PIDFILE"
    for _ in $(seq 1 60); do
        if answers; then
            echo "phone answers at http://$PHONE_IP:$PORT (pid $(cat "$PIDFILE"), log $LOG)"
            return 0
        fi
        if ! kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
            echo "stand-in phone exited; log:" >&2
            cat "$LOG" >&2
            return 1
        fi
        sleep 0.5
    done
    echo "stand-in phone did not answer within 30 s; log: $LOG" >&2
    return 1
}

down() {
    if [[ -f "$PIDFILE" ]]; then
        local pid
        pid="$(cat "$PIDFILE")"
        if kill -0 "$pid" 2>/dev/null && grep -q PhoneStandIn "/proc/$pid/cmdline" 2>/dev/null; then
            kill "$pid"
            for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
        fi
        rm -f "$PIDFILE"
    fi
    if ip netns list | grep -w "^$NS" >/dev/null; then ip netns del "$NS"; fi
    # Deleting the namespace deletes the phone end and with it the pair; this covers leftovers.
    if ip link show "$CAR_IF" >/dev/null 2>&1; then ip link del "$CAR_IF"; fi
    echo "phone host down"
}

case "${1:-}" in
    up) up ;;
    down) down ;;
    status) if answers; then echo "up: http://$PHONE_IP:$PORT"; else echo "down"; exit 1; fi ;;
    *) echo "usage: $0 up|down|status" >&2; exit 2 ;;
esac
