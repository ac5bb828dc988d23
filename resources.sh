# Run by Maven before compiling: unpacks the support library's AARs (classes into target/classes,
# the test AARs' into target/test-classes), compiles the app's and their resources with Debian's
# aapt into target/res.apk and the R classes, and makes the key and host file that point
# app.example at this machine's server stand-in (stubs/).
set -e
cd target
res= pkgs=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  mkdir -p $dir && (cd $dir && jar xf ../../$aar)
  case $aar in aar/androidx.*) out=test-classes ;; *) out=classes ;; esac
  mkdir -p $out && (cd $out && jar xf ../$dir/classes.jar)
  if [ -n "$(ls $dir/res 2>/dev/null)" ]; then
    res="$res -S $dir/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
  fi
done
mkdir -p r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F res.apk --extra-packages ${pkgs#:}
[ -f app.p12 ] || keytool -genkeypair -keystore app.p12 -storepass changeit -alias app -keyalg RSA \
  -dname CN=app.example -ext SAN=dns:app.example -validity 3650
echo "127.0.0.1 localhost app.example" > hosts
