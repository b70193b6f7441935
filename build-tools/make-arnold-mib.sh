#!/bin/sh
# Zips build-tools/arnold (issue.xml and its verticals) into the About screen's hidden issue,
# src/main/assets/arnold/arnold.mib. Run from the project root after changing the folder.
set -e
out="$(pwd)/src/main/assets/arnold/arnold.mib"
mkdir -p "$(dirname "$out")"
rm -f "$out"
cd build-tools/arnold
zip -q -X -r "$out" issue.xml verticals
