/*
 * Stand-in backend for the Yo app (stubs/server): the real parse-server, mounted with express 5
 * on PostgreSQL, listening on loopback only. Cloud functions are in cloud.js.
 *
 *   http://127.0.0.1:1337/parse          Parse REST API (appId yo-app, clientKey yo-client-key)
 *   http://127.0.0.1:1337/static/...     what_is_yo.png, privacy.html, terms.html
 *   http://127.0.0.1:1337/store/World    the Yo store's list (store.js)
 *   http://127.0.0.1:1337/test/outbox    recorded pushes / SMS / e-mails (for tests)
 *
 * Settings may be overridden by environment variables (see below); start.sh starts PostgreSQL
 * and this program.
 */
'use strict';

const path = require('path');

// parse-server's logger picks its folder when the module loads (default ./logs): keep it out of
// the repository.
const LOGS_FOLDER = process.env.YO_PARSE_LOGS || '/tmp/yo-parse-logs';
process.env.PARSE_SERVER_LOGS_FOLDER = process.env.PARSE_SERVER_LOGS_FOLDER || LOGS_FOLDER;

const express = require('express');
const { ParseServer } = require('parse-server');

const HOST = '127.0.0.1';
const PORT = parseInt(process.env.YO_PORT || '1337', 10);
const MOUNT = '/parse';
const APP_ID = process.env.YO_APP_ID || 'yo-app';
const CLIENT_KEY = process.env.YO_CLIENT_KEY || 'yo-client-key';
const MASTER_KEY = process.env.YO_MASTER_KEY || 'yo-master-key';
const DATABASE_URI = process.env.YO_DATABASE_URI || 'postgres://postgres@127.0.0.1:5433/yo';
const SERVER_URL = `http://${HOST}:${PORT}${MOUNT}`;

// Classes only the server (master key) may touch.
const PRIVATE_CLASSES = {
  Outbox: {
    type: 'String', to: 'String', channel: 'String', action: 'String', from: 'String',
    data: 'Object', payload: 'String', text: 'String',
  },
  VerificationCode: {
    user: ['Pointer', '_User'], username: 'String', number: 'String', digits: 'String',
    countryCode: 'String', code: 'String', used: 'Boolean',
  },
  PasswordToken: {
    user: ['Pointer', '_User'], username: 'String', token: 'String', used: 'Boolean',
    expiresAt: 'Date',
  },
  Upload: { type: 'String', data: 'String' },
  Store: {
    name: 'String', username: 'String', description: 'String', url: 'String', iconUrl: 'String',
    bannerImage: 'String', categories: 'Array', featuredUrls: 'Array', verified: 'Boolean',
    featured: 'Boolean', location: 'GeoPoint', radius: 'Number',
  },
};
// Fields the app and cloud.js keep on _User (added to its schema; its permissions are left as
// they are).
const USER_FIELDS = {
  contacts: 'Array', blocked: 'Array', phoneNumber: 'String', phoneDigits: 'String',
  countryCode: 'String', phoneVerified: 'Boolean', udid: 'String', deviceType: 'String',
  didEnterPassword: 'Boolean',
};
const MASTER_ONLY_CLP = {
  find: {}, count: {}, get: {}, create: {}, update: {}, delete: {}, addField: {},
  protectedFields: {},
};

// Creates the private classes (or adds missing fields) with master-only permissions, through
// the schema REST endpoint of this same server.
async function ensureSchema() {
  const headers = {
    'X-Parse-Application-Id': APP_ID,
    'X-Parse-Master-Key': MASTER_KEY,
    'Content-Type': 'application/json',
  };
  const all = await fetch(`${SERVER_URL}/schemas`, { headers });
  if (!all.ok) throw new Error(`schemas: ${all.status} ${await all.text()}`);
  const known = new Map((await all.json()).results.map((c) => [c.className, c]));
  const classes = Object.entries(PRIVATE_CLASSES).map(([n, f]) => [n, f, MASTER_ONLY_CLP]);
  classes.push(['_User', USER_FIELDS, null]);
  for (const [name, fields, clp] of classes) {
    const url = `${SERVER_URL}/schemas/${name}`;
    const existing = known.get(name) || null;
    const have = (existing && existing.fields) || {};
    const add = {};
    for (const [field, type] of Object.entries(fields)) {
      if (have[field]) continue;
      add[field] = Array.isArray(type) ? { type: type[0], targetClass: type[1] } : { type };
    }
    if (existing && !clp && Object.keys(add).length === 0) continue;
    const body = { className: name, fields: add };
    if (clp) body.classLevelPermissions = clp;
    const res = await fetch(url, { method: existing ? 'PUT' : 'POST', headers, body: JSON.stringify(body) });
    if (!res.ok) throw new Error(`schema ${name}: ${res.status} ${await res.text()}`);
  }
}

function outboxJson(o) {
  return {
    objectId: o.id,
    type: o.get('type'),
    to: o.get('to'),
    channel: o.get('channel'),
    action: o.get('action'),
    from: o.get('from'),
    text: o.get('text'),
    data: o.get('data'),
    payload: o.get('payload'),
    createdAt: o.createdAt.toISOString(),
  };
}

function outboxQuery(q) {
  const query = new Parse.Query('Outbox');
  if (q.to) query.equalTo('to', String(q.to));
  if (q.type) query.equalTo('type', String(q.type));
  if (q.channel) query.equalTo('channel', String(q.channel));
  if (q.action) query.equalTo('action', String(q.action));
  if (q.from) query.equalTo('from', String(q.from));
  if (q.since) query.greaterThan('createdAt', new Date(String(q.since)));
  return query;
}

function onlyLoopback(req, res, next) {
  const ip = req.socket.remoteAddress || '';
  if (ip === '127.0.0.1' || ip === '::1' || ip === '::ffff:127.0.0.1') return next();
  res.status(403).json({ error: 'loopback only' });
}

(async () => {
  const api = new ParseServer({
    databaseURI: DATABASE_URI,
    cloud: path.join(__dirname, 'cloud.js'),
    appId: APP_ID,
    clientKey: CLIENT_KEY,
    masterKey: MASTER_KEY,
    masterKeyIps: ['127.0.0.1', '::1'],
    serverURL: SERVER_URL,
    publicServerURL: SERVER_URL,
    appName: 'Yo',
    logsFolder: process.env.PARSE_SERVER_LOGS_FOLDER,
    // Other users may read a user's name, not the personal data kept on it.
    protectedFields: {
      _User: {
        '*': ['email', 'udid', 'contacts', 'blocked', 'phoneNumber', 'phoneDigits', 'countryCode',
          'phoneVerified', 'didEnterPassword', 'deviceType'],
      },
    },
    // The owner sees all of their own fields; triggers (cloud.js) see whole objects.
    protectedFieldsOwnerExempt: true,
    protectedFieldsTriggerExempt: true,
  });
  await api.start();
  let ready = false;

  const app = express();
  app.disable('x-powered-by');

  app.use('/static', express.static(path.join(__dirname, 'static'), { fallthrough: false }));
  require('./api')(app); // the v2 API (ApiClient): POST /rpc/<method>
  require('./store')(app); // the store list: GET /store/World

  // Recorded pushes / SMS / e-mails, oldest first. Filters: to, type, channel, action, from,
  // since (ISO date), limit (default 100, newest kept).
  app.get('/test/outbox', onlyLoopback, async (req, res) => {
    try {
      const limit = Math.max(1, Math.min(1000, parseInt(req.query.limit || '100', 10) || 100));
      const rows = await outboxQuery(req.query).descending('createdAt').limit(limit)
        .find({ useMasterKey: true });
      res.json(rows.reverse().map(outboxJson));
    } catch (e) {
      res.status(500).json({ error: String(e && e.message || e) });
    }
  });

  // Deletes recorded messages (same filters as GET; none = all). Answers { deleted: n }.
  app.delete('/test/outbox', onlyLoopback, async (req, res) => {
    try {
      const rows = await outboxQuery(req.query).limit(100000).find({ useMasterKey: true });
      await Parse.Object.destroyAll(rows, { useMasterKey: true });
      res.json({ deleted: rows.length });
    } catch (e) {
      res.status(500).json({ error: String(e && e.message || e) });
    }
  });

  // Health answers only once the private classes' schema is in place (start.sh waits for it).
  app.get(MOUNT + '/health', (req, res, next) => {
    if (ready) return next();
    res.status(503).json({ status: 'starting' });
  });

  app.use(MOUNT, api.app);

  await new Promise((resolve, reject) => {
    const server = app.listen(PORT, HOST, resolve);
    server.on('error', reject);
  });
  await ensureSchema();
  ready = true;
  console.log(`yo stand-in server on ${SERVER_URL} (appId ${APP_ID})`);
})().catch((e) => {
  console.error('yo stand-in server failed to start:', e);
  process.exit(1);
});
