#!/bin/sh
# Makes the server stand-in's key store (also the tests' trust store) at $1, unless it exists.
mkdir -p "$(dirname "$1")"
[ -f "$1" ] || keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
	-dname CN=api.service-host.example -ext SAN=dns:api.service-host.example,dns:config-cdn.example \
	-keystore "$1" -storepass stubserver -keypass stubserver
