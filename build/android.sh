#!/usr/bin/env bash
# Android build step that Maven lacks, run by the pom in generate-sources:
# unpacks the AARs that maven-dependency-plugin copied into target/aars (classes onto the class
# paths, resources for aapt), links the app's resources with Debian's aapt v1 into R.java and
# target/resources.ap_, writes Robolectric's test_config.properties, and makes the certificate of
# the company server's stand-in (stubs/server).
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res=()
packages=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  unzip -qo "$aar" -d "$dir"
  # Robolectric's own AARs belong to the tests
  dest="$t/classes"
  case "$name" in monitor-*|espresso-*) dest="$t/test-classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
  done
  [ -d "$dir/res" ] || continue
  # what aapt v1 refuses in these AARs' resources
  find "$dir"/res -path '*/values*' -name '*.xml' -exec perl -pi -e \
    's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g; s#<attr (?:format="[^"]*"\s+)?(name="android:[^"]*")(?:\s+format="[^"]*")?#<attr $1#g' {} +
  case "$name" in material-*)
    find "$dir"/res -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} + ;;
  esac
  res+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # an R for each library whose code reads its own; androidx.cardview's R is in src/main/java
  if [ "$package" != androidx.cardview ] && [ "$(unzip -p "$dir/classes.jar" | grep -ca "${package//.//}/R\\$")" != 0 ]; then
    packages+=("$package")
  fi
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=jp.selvonex.ybc_app
EOF

# the company server's stand-in serves HTTPS for the names in stubs/server/hosts
server="$t/server"
if [ ! -f "$server/truststore.p12" ]; then
  mkdir -p "$server"
  names=$(awk '{ printf "%sdns:%s", (NR > 1 ? "," : ""), $2 }' stubs/server/hosts)
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=www.company-app.example -ext "SAN=$names" \
    -keystore "$server/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias server -keystore "$server/server.p12" -storepass changeit -file "$server/server.cer"
  keytool -importcert -noprompt -alias server -file "$server/server.cer" \
    -keystore "$server/truststore.p12" -storetype PKCS12 -storepass changeit
fi
