// Stand-in for the hub, which can't be had: an HTTPS server that serves the files of a folder at
// their paths (FOLDER/downloads/version.json is /downloads/version.json). Plain Node.js.
// Usage: node hub.js FOLDER [HOST] [PORT] [PKCS12 FILE] (defaults: 127.0.0.2 8443 target/hub/hub.p12,
// the certificate that the build makes and the app's JVM trusts; password changeit).
'use strict';
const fs = require('fs');
const https = require('https');
const path = require('path');

const [folder, host = '127.0.0.2', port = '8443', pfx = 'target/hub/hub.p12'] = process.argv.slice(2);
if (!folder) {
  console.error('Usage: node hub.js FOLDER [HOST] [PORT] [PKCS12 FILE]');
  process.exit(2);
}
const root = path.resolve(folder);

function send(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

const server = https.createServer({ pfx: fs.readFileSync(pfx), passphrase: 'changeit' }, (req, res) => {
  const target = path.join(root, decodeURIComponent(new URL(req.url, 'https://hub').pathname));
  if (req.method !== 'GET') return send(res, 405, { error: 'Method not allowed' });
  if (!target.startsWith(root + path.sep)) return send(res, 403, { error: 'Forbidden' });
  fs.stat(target, (err, stat) => {
    if (err || !stat.isFile()) return send(res, 404, { error: `Not found: ${req.url}` });
    const type = target.endsWith('.json') ? 'application/json'
      : target.endsWith('.apk') ? 'application/vnd.android.package-archive'
        : 'application/octet-stream';
    res.writeHead(200, { 'Content-Type': type, 'Content-Length': stat.size });
    fs.createReadStream(target).pipe(res);
  });
});
server.listen(Number(port), host, () => console.log(`Hub stand-in serving ${root} at https://${host}:${port}`));
