#!/bin/sh
# Rebuilds src/main/assets/utadata.mp3 from utadata.sql: a ZIP holding one SQLite file named
# utadata (the .mp3 extension keeps it uncompressed in the package).
set -e
cd "$(dirname "$0")"
python3 - <<'PY'
import os, sqlite3, tempfile, zipfile
db = os.path.join(tempfile.mkdtemp(), 'utadata')
con = sqlite3.connect(db)
con.executescript(open('utadata.sql').read())
con.execute('VACUUM')
con.close()
with zipfile.ZipFile('../src/main/assets/utadata.mp3', 'w', zipfile.ZIP_DEFLATED) as z:
    z.write(db, 'utadata')
PY
