# bash script, run by the Maven build (exec-maven-plugin): builds the JNI stand-ins of stubs/native
# with gcc into $OUT (libServerInterface.so, libsoundtouch.so). Plain C, no architecture flags.
# Needs gcc and libsoundtouch-dev (scripts/setup-android-tools.sh installs them).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$OUT"
inc=(-I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux")
gcc -shared -fPIC -O2 -Wall "${inc[@]}" -o "$OUT/libServerInterface.so" "$here/ServerInterface.c" -lpthread
gcc -shared -fPIC -O2 -Wall "${inc[@]}" -o "$OUT/libsoundtouch.so" "$here/soundtouch.c" -lSoundTouchDll -lpthread
