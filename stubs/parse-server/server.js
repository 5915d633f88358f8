// Stand-in for the app's Parse server (the music catalog), which can't be had here: the npm
// parse-server refuses a field named `length`, which every Music row carries. It answers what
// the Parse Android SDK sends: queries (where with equality, arrays holding a value and $ne;
// order, limit, count), objects by id, and the files the rows point at. Its rows come from
// seed.json beside it; it writes nothing.
//   node server.js [port]      (PARSE_LOG=1 logs each request)
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const port = Number(process.argv[2] || process.env.PORT || 1337);
const host = '127.0.0.1';
const filesDir = path.join(__dirname, 'files');
const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
const fileBase = `http://${host}:${port}/files/`;

// Each file field gets the URL the server serves it at on this port.
function withUrls(row) {
  const out = {};
  for (const [key, value] of Object.entries(row)) {
    out[key] = value && value.__type === 'File' ? { ...value, url: fileBase + encodeURIComponent(value.name) } : value;
  }
  return out;
}

function matches(row, where) {
  return Object.entries(where || {}).every(([key, cond]) => {
    const value = row[key];
    if (cond !== null && typeof cond === 'object' && !Array.isArray(cond) && '$ne' in cond) {
      return !equals(value, cond.$ne);
    }
    return equals(value, cond);
  });
}

// An array field matches when it holds the value.
function equals(value, expected) {
  if (Array.isArray(value) && !Array.isArray(expected)) return value.some((v) => equals(v, expected));
  return JSON.stringify(value) === JSON.stringify(expected);
}

function sortRows(rows, order) {
  if (!order) return rows;
  const keys = String(order).split(',').filter(Boolean);
  return rows.slice().sort((a, b) => {
    for (const key of keys) {
      const desc = key.startsWith('-');
      const name = desc ? key.slice(1) : key;
      const x = a[name];
      const y = b[name];
      if (x === y) continue;
      if (x === undefined) return 1;
      if (y === undefined) return -1;
      const c = x < y ? -1 : 1;
      return desc ? -c : c;
    }
    return 0;
  });
}

function find(className, params) {
  const where = typeof params.where === 'string' ? JSON.parse(params.where) : params.where;
  const rows = sortRows((seed[className] || []).filter((row) => matches(row, where)), params.order);
  const limit = params.limit === undefined ? 100 : Number(params.limit);
  const result = { results: rows.slice(0, limit).map(withUrls) };
  if (params.count !== undefined && Number(params.count) === 1) result.count = rows.length;
  return result;
}

function send(res, status, body, type) {
  res.writeHead(status, { 'Content-Type': type || 'application/json' });
  res.end(type ? body : JSON.stringify(body));
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', () => {
    const url = new URL(req.url, fileBase);
    const text = Buffer.concat(chunks).toString('utf8');
    if (process.env.PARSE_LOG) console.log(req.method, url.pathname, text);

    if (req.method === 'GET' && url.pathname.startsWith('/files/')) {
      const file = path.join(filesDir, path.basename(decodeURIComponent(url.pathname.slice(7))));
      if (!fs.existsSync(file)) return send(res, 404, { code: 101, error: 'file not found' });
      return send(res, 200, fs.readFileSync(file), 'application/octet-stream');
    }

    const route = url.pathname.match(/^\/parse\/classes\/([^/]+)(?:\/([^/]+))?$/);
    let params = Object.fromEntries(url.searchParams);
    if (text) {
      try {
        params = { ...params, ...JSON.parse(text) };
      } catch (e) {
        return send(res, 400, { code: 107, error: 'invalid JSON' });
      }
    }
    const reading = req.method === 'GET' || params._method === 'GET';
    if (!route || !reading) return send(res, 404, { code: 119, error: 'not offered by this stand-in' });

    const [, className, objectId] = route;
    if (objectId) {
      const row = (seed[className] || []).find((r) => r.objectId === objectId);
      return row ? send(res, 200, withUrls(row)) : send(res, 404, { code: 101, error: 'Object not found.' });
    }
    try {
      return send(res, 200, find(className, params));
    } catch (e) {
      return send(res, 400, { code: 102, error: String(e.message) });
    }
  });
});

server.listen(port, host, () => console.log(`parse-server stand-in listening on ${host}:${port}`));
