# bash script: run as "bash scripts/setup-android-tools.sh" (as root, or a user with sudo).
# Installs the tools the Maven build calls outside Maven, from Debian's packages:
#   aapt (v1, Android 10) and android-framework-res (the API 29 framework-res.apk it links
#   against), plus unzip and perl used by scripts/android-resources.sh, and gcc and
#   libsoundtouch-dev used by stubs/native/build.sh.
# Safe to run repeatedly; does nothing when everything is present.
set -euo pipefail

need=()
command -v aapt >/dev/null 2>&1 || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null 2>&1 || need+=(unzip)
command -v perl >/dev/null 2>&1 || need+=(perl)
command -v gcc >/dev/null 2>&1 || need+=(gcc libc6-dev)
[ -f /usr/include/SoundTouchDLL.h ] || need+=(libsoundtouch-dev)

if [ ${#need[@]} -gt 0 ]; then
  sudo=""
  [ "$(id -u)" -eq 0 ] || sudo="sudo"
  $sudo apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -qq --no-install-recommends "${need[@]}"
fi
aapt version
