#!/usr/bin/env bash
# Unpacks target/deps: AARs to target/aar/<name> (res, R.txt, manifest for aapt), all classes to target/classes.
set -euo pipefail
t=$1; cd "$t"
[ -f unpacked.stamp ] && [ -z "$(find deps -newer unpacked.stamp -print -quit)" ] && [ -d classes/androidx ] && exit 0
x() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else mkdir -p "$2" && (cd "$2" && jar xf "$OLDPWD/$1"); fi; }
rm -rf aar x && mkdir -p aar x classes
for f in deps/*.aar; do
  n=$(basename "$f" .aar); x "$f" "aar/$n"
  [ -f "aar/$n/classes.jar" ] && x "aar/$n/classes.jar" "x/$n"
  for j in "aar/$n"/libs/*.jar; do [ -f "$j" ] && x "$j" "x/$n-$(basename "$j" .jar)"; done
  rm -rf "aar/$n"/*.jar "aar/$n/libs" "aar/$n/jni"
  # aapt v1 rejects <id name=".."/> in values
  [ -d "aar/$n/res" ] && find "aar/$n/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id \(name="[^"]*"\) */>#<item type="id" \1/>#g' {} +
done
for f in deps/*.jar; do x "$f" "x/$(basename "$f" .jar)"; done
rm -f x/com.wireguard.android.tunnel-*/com/wireguard/android/backend/GoBackend*.class
for d in x/*; do
  rm -rf "$d"/module-info.class "$d"/META-INF/*.SF "$d"/META-INF/*.RSA "$d"/META-INF/*.DSA "$d"/META-INF/versions/*/module-info.class
  if [ -d "$d/META-INF/services" ]; then
    mkdir -p classes/META-INF/services
    for s in "$d"/META-INF/services/*; do cat "$s" >> "classes/META-INF/services/$(basename "$s")"; echo >> "classes/META-INF/services/$(basename "$s")"; done
    rm -rf "$d/META-INF/services"
  fi
  cp -r "$d"/. classes/
done
rm -rf x && touch unpacked.stamp
