#!/usr/bin/env bash
# Stand-in for the Adobe Lightroom plugin (Lightroom is a host program that is not rebuilt).
# It writes the list file that the program reads in its plugin edition, starts the program in that
# edition, and after the program ends prints the files that the program handed back.
# Usage: stubs/lightroom/lightroom.sh photo1.jpg video2.mp4 ...
set -eu
dir="$HOME/.vidmend"                       # OsTools.getWritableDir("vidmend") on Linux
mkdir -p "$dir"
: > "$dir/lviargs.txt"                     # LightroomBridge.getLviArgsFilePath()
for f in "$@"; do realpath "$f" >> "$dir/lviargs.txt"; done
rm -f "$dir/lviimport.txt"                 # LightroomBridge.getImportFilePath()
cd "$(dirname "$0")/../.."
mvn -q compile exec:java -Dedition="Adobe Lightroom Plugin" || true
echo "Files handed back to Lightroom:"
cat "$dir/lviimport.txt" 2>/dev/null || echo "(none)"
