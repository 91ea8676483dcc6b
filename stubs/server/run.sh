# Stand-in for the app's backend (https://service.example): compile and start it alone.
# Run from the project root; listens on 127.0.0.1:443 until Ctrl-C.
set -e
cd "$(dirname "$0")/../.."
sh stubs/server/make-cert.sh target
mkdir -p target/stub-server
javac -encoding UTF-8 -d target/stub-server stubs/server/backend/*.java
exec java -cp target/stub-server -Dstub.keystore=target/stub-keystore.p12 "$@" backend.StubServer
