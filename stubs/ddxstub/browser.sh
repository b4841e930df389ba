#!/bin/sh
# Stands in for the desktop's web browser for the DDX portal stand-in: registers ddxstub.BrowserStub
# (from CLASSES, default target/classes) as this user's handler of http and https links
# ($HOME/.local/share/applications/ddx-browser.desktop, set as default with gio in
# $HOME/.config/mimeapps.list), so that java.awt.Desktop.browse hands it the client's pages.
# Usage: stubs/ddxstub/browser.sh PORT FOLDER   (the portal stand-in's port and data folder)
set -e
CLASSES=$(realpath "${CLASSES:-target/classes}")
FOLDER=$(realpath "$2")
mkdir -p "$HOME/.local/share/applications"
cat > "$HOME/.local/share/applications/ddx-browser.desktop" <<EOD
[Desktop Entry]
Type=Application
Name=DDX browser stand-in
Exec=java -cp $CLASSES ddxstub.BrowserStub $1 $FOLDER %u
MimeType=x-scheme-handler/http;x-scheme-handler/https;
NoDisplay=true
EOD
gio mime x-scheme-handler/https ddx-browser.desktop
gio mime x-scheme-handler/http ddx-browser.desktop
