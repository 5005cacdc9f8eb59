#!/usr/bin/env bash
# Starts the test host: Debian's OpenSSH server on 127.0.0.1 port 22, with a test user, its
# password and two RSA keys in PEM form (one with a passphrase), all kept in .testhost/ at the
# project's root, where the tests and the example read them. Run as root. Run again while its
# sshd runs, it changes nothing.
set -euo pipefail
dir="$(cd "$(dirname "$0")/../../.." && pwd)/.testhost"
user=sshtest
if [ -f "$dir/sshd.pid" ] && kill -0 "$(cat "$dir/sshd.pid")" 2>/dev/null; then
    exit 0
fi
if [ ! -x /usr/sbin/sshd ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q openssh-server
fi
mkdir -p "$dir" /run/sshd
secret() { tr -dc A-Za-z0-9 </dev/urandom | head -c 16 || true; }
id "$user" >/dev/null 2>&1 || useradd -m -s /bin/bash "$user"
[ -f "$dir/password" ] || secret >"$dir/password"
echo "$user:$(cat "$dir/password")" | chpasswd
[ -f "$dir/passphrase" ] || secret >"$dir/passphrase"
[ -f "$dir/id_rsa" ] || ssh-keygen -q -m PEM -t rsa -b 2048 -N "" -C "$user" -f "$dir/id_rsa"
[ -f "$dir/id_rsa_pass" ] || ssh-keygen -q -m PEM -t rsa -b 2048 -N "$(cat "$dir/passphrase")" -C "$user" -f "$dir/id_rsa_pass"
[ -f "$dir/ssh_host_rsa_key" ] || ssh-keygen -q -t rsa -b 2048 -N "" -f "$dir/ssh_host_rsa_key"
home=$(getent passwd "$user" | cut -d: -f6)
install -d -m 700 -o "$user" -g "$user" "$home/.ssh"
cat "$dir/id_rsa.pub" "$dir/id_rsa_pass.pub" >"$home/.ssh/authorized_keys"
chown "$user:$user" "$home/.ssh/authorized_keys"
chmod 600 "$home/.ssh/authorized_keys"
cat >"$dir/sshd_config" <<CONF
ListenAddress 127.0.0.1
Port 22
HostKey $dir/ssh_host_rsa_key
PidFile $dir/sshd.pid
UsePAM no
PasswordAuthentication yes
PubkeyAuthentication yes
KbdInteractiveAuthentication no
KexAlgorithms +diffie-hellman-group14-sha1
HostKeyAlgorithms +ssh-rsa
PubkeyAcceptedAlgorithms +ssh-rsa
MACs +hmac-sha1
CONF
/usr/sbin/sshd -f "$dir/sshd_config"
