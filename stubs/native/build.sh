#!/bin/bash
# Builds the stand-ins for the app's closed native libraries into OUTDIR
# (panorama_engine.c, csconv_engine.c; FlipEngine, EffectEngine and JpegEngine
# are empty: their work is done inside libPanoramaEngine.so). Usage: build.sh OUTDIR
set -e
out="$1"
here="$(cd "$(dirname "$0")" && pwd)"
jdk="$(dirname "$(dirname "$(readlink -f "$(which javac)")")")"
cc="gcc -shared -fPIC -O2 -Wall -I$jdk/include -I$jdk/include/linux"
mkdir -p "$out"
ln -sf "$(gcc -print-file-name=libstdc++.so)" "$out/libstdc++.so"
for lib in FlipEngine EffectEngine JpegEngine; do
	$cc -x c /dev/null -o "$out/lib$lib.so"
done
$cc "$here/panorama_engine.c" -o "$out/libPanoramaEngine.so" -ljpeg
$cc "$here/csconv_engine.c" -o "$out/libCSConvEngine.so"
