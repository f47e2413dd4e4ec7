#!/usr/bin/env bash
# One-time machine setup for the Android resource step (Debian/Ubuntu, amd64 or arm64; run as root).
set -euo pipefail
if command -v aapt >/dev/null && command -v unzip >/dev/null &&
   [ -f /usr/share/android-framework-res/framework-res.apk ]; then
  exit 0
fi
export DEBIAN_FRONTEND=noninteractive
apt-get update -qq
apt-get install -y -qq aapt android-framework-res unzip >/dev/null
