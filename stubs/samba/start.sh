#!/usr/bin/env bash
# Starts Debian's real Samba server (apt-get install samba) for the SMB cloud-storage tests and manual
# runs: 127.0.0.1:<port, default 4450>, share "share" under target/samba/share, user ralrelor with
# password ralrelor-pass. Prints the share as the app's SMB location (SmbConfig.parse form).
set -euo pipefail
dir=$(cd "$(dirname "$0")/../.." && pwd)/target/samba
port=${1:-4450}
mkdir -p "$dir"/share/recordings "$dir"/private "$dir"/lock "$dir"/state "$dir"/cache "$dir"/pid "$dir"/log
if ! (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null; then
  cat > "$dir/smb.conf" <<CONF
[global]
  smb ports = $port
  interfaces = lo
  bind interfaces only = yes
  disable netbios = yes
  server min protocol = SMB2
  private dir = $dir/private
  lock directory = $dir/lock
  state directory = $dir/state
  cache directory = $dir/cache
  pid directory = $dir/pid
  log file = $dir/log/smbd.log
  passdb backend = tdbsam:$dir/private/passdb.tdb
  load printers = no
  printing = bsd
[share]
  path = $dir/share
  read only = no
  valid users = ralrelor
  force user = root
CONF
  id ralrelor >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin ralrelor
  printf 'ralrelor-pass\nralrelor-pass\n' | smbpasswd -c "$dir/smb.conf" -s -a ralrelor >/dev/null
  smbd -D -s "$dir/smb.conf"
  for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && break; sleep 0.2; done
fi
echo "127.0.0.1:$port/share/recordings"
