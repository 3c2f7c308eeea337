#!/usr/bin/env bash
# Makes every AAR the build needs usable by Maven: for each g:a:v that resolves only as an AAR,
# fetches the .aar and unpacks its classes.jar beside it in the local repository as a-v.jar.
# Run from the project's root (the .mvn extension there maps type "aar" to that jar).
set -euo pipefail
cd "$(dirname "$0")/.."
repo="$HOME/.m2/repository"
for round in $(seq 1 15); do
  if out=$(mvn -B dependency:resolve 2>&1); then echo "aars.sh: all dependencies resolve"; exit 0; fi
  missing=$(grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:(jar|aar):[A-Za-z0-9_.-]+' <<<"$out" | grep -v '^com.dalbelor:' | sort -u || true)
  if [ -z "$missing" ]; then echo "$out" | tail -40; exit 1; fi
  tmp=$(mktemp -d)
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
    for m in $missing; do
      IFS=: read -r g a _ v <<<"$m"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done
    echo '</dependencies></project>'
  } > "$tmp/pom.xml"
  (cd "$tmp" && mvn -B -q dependency:resolve) || { echo "aars.sh: could not fetch $missing"; exit 1; }
  for m in $missing; do
    IFS=: read -r g a _ v <<<"$m"
    dir="$repo/${g//.//}/$a/$v"
    # An AAR without classes gets an empty jar.
    unzip -p "$dir/$a-$v.aar" classes.jar > "$dir/$a-$v.jar" 2>/dev/null ||
      printf 'PK\005\006%018d' 0 | tr 0 '\000' > "$dir/$a-$v.jar"
    echo "aars.sh: unpacked $g:$a:$v"
  done
  rm -rf "$tmp"
done
echo "aars.sh: gave up after 15 rounds"; exit 1
