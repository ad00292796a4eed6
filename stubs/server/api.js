/*
 * The v2 API of the Yo stand-in backend, called by the app's ApiClient (com.jalvero.api): on the same
 * users as the Parse API, POST /rpc/<method> with a JSON body and "Authorization: Bearer <Parse
 * session token>". Answers JSON; an error is { error } with status 401 (no valid session), 403
 * (BLOCKED), 404 (NO SUCH USER, NO SUCH YO, unknown method).
 *
 *   yo           { to, sound, location?, link?, context?, silent? } -> { yo_id }
 *                Stores a Yo and records the GCM message the recipient's phone would get: Outbox
 *                type "gcm", to the recipient, data.message = JSON string { yo_id, sender, header
 *                ("From <sender>"), sound, location?, link?, context?, silent? } (GcmIntentService).
 *   ack          { yo_id } -> { ok }      the recipient marks the Yo received (Yo.acked)
 *   get_profile  { username } -> { username, photo? }   photo: URL of the profile photo, when set
 *   add          { username } -> { contacts }   the name joins the caller's contacts; when new, the
 *                friend gets a GCM message without yo_id (header "<caller> ADDED YOU")
 *   remove       { username } -> { contacts }   the name leaves the caller's contacts
 *   get_contacts {} -> { contacts }
 *   logout       {} -> { ok }             ends the session
 *   update_email { email } -> { email }   the caller's e-mail (Parse refuses a malformed or taken one)
 *   reset_password { password } -> { ok } the caller's new password; the user's other sessions end,
 *                this one stays
 *   update_name  { name } -> { name }     the caller's name: 1 to 50 letters, spaces, dots, hyphens or
 *                apostrophes, else 400 INVALID NAME
 *   upload_profile_photo { photo } -> { photo }   photo: base64 JPEG in, its URL out
 * and, with no log-in (a user who forgot the passcode):
 *   recover_password { username } -> { RecoveryMethod }   the user's password becomes a new 6-digit
 *                passcode, recorded as the e-mail (RecoveryMethod 0, to the user's e-mail) or else the
 *                SMS (1, to the verified phone number) that would send it: Outbox type "email" / "sms",
 *                data { username, passcode }. A user with neither: 500 NO RECOVERY INFO (RecoverPass
 *                reads a 500 as that).
 *
 * Yo (master key only): sender, recipient, sound, location ("latitude;longitude"), link, context,
 * acked. ProfilePhoto (master key only): username, jpeg (base64), served as GET /photos/<username>.jpg.
 *
 * Image uploads (SharingActivity), plain routes:
 *   POST /upload       the image as the body (Content-Type image/*) -> { data: { link } }
 *   GET  /upload/<id>  that image (Upload, master key only: type, data in base64)
 */
'use strict';

const crypto = require('crypto');
const express = require('express');

const M = { useMasterKey: true };

class Failure extends Error {
  constructor(status, message) {
    super(message);
    this.status = status;
  }
}

let yoClass = null;
// The Yo class, created on first use with master-only permissions (a failed creation, e.g. by a
// concurrent first call, is not kept: the next Yo saves into the class as it is).
function ensureYoClass() {
  if (!yoClass) {
    const schema = new Parse.Schema('Yo');
    ['sender', 'recipient', 'sound', 'location', 'link', 'context'].forEach((f) => schema.addString(f));
    schema.addBoolean('acked');
    schema.setCLP({ find: {}, count: {}, get: {}, create: {}, update: {}, delete: {}, addField: {}, protectedFields: {} });
    yoClass = schema.get().catch(() => schema.save()).catch(() => undefined);
  }
  return yoClass;
}

let photoClass = null;
// The ProfilePhoto class, made on first use with master-only permissions (as the Yo class).
function ensurePhotoClass() {
  if (!photoClass) {
    const schema = new Parse.Schema('ProfilePhoto');
    schema.addString('username');
    schema.addString('jpeg');
    schema.setCLP({ find: {}, count: {}, get: {}, create: {}, update: {}, delete: {}, addField: {}, protectedFields: {} });
    photoClass = schema.get().catch(() => schema.save()).catch(() => undefined);
  }
  return photoClass;
}

async function photoOf(name) {
  await ensurePhotoClass();
  return new Parse.Query('ProfilePhoto').equalTo('username', name).first(M);
}

function photoUrl(req, photo) {
  return `${req.protocol}://${req.get('host')}/photos/${photo.get('username')}.jpg?v=${photo.updatedAt.getTime()}`;
}

async function userByName(name) {
  const n = String(name || '').trim().toUpperCase();
  const u = n ? await new Parse.Query(Parse.User).equalTo('username', n).first(M) : null;
  if (!u) throw new Failure(404, 'NO SUCH USER');
  return u;
}

async function recordGcm(to, from, message) {
  const data = { message: JSON.stringify(message) };
  const o = new Parse.Object('Outbox');
  o.set({ type: 'gcm', to, from, data, payload: JSON.stringify(data), text: message.header });
  await o.save(null, M);
}

const methods = {
  async yo(me, body) {
    await ensureYoClass();
    const target = await userByName(body.to);
    const sender = me.get('username');
    if ((target.get('blocked') || []).includes(sender)) throw new Failure(403, 'BLOCKED');
    const sound = String(body.sound || 'yo.mp3');
    const yo = new Parse.Object('Yo');
    yo.set({ sender, recipient: target.get('username'), sound, acked: false });
    const message = { sender, header: 'From ' + sender, sound };
    for (const k of ['location', 'link', 'context']) {
      if (body[k]) {
        yo.set(k, String(body[k]));
        message[k] = String(body[k]);
      }
    }
    if (body.silent === true) message.silent = true;
    await yo.save(null, M);
    message.yo_id = yo.id;
    await recordGcm(target.get('username'), sender, message);
    return { yo_id: yo.id };
  },

  async ack(me, body) {
    await ensureYoClass();
    const yo = await new Parse.Query('Yo').get(String(body.yo_id || ''), M).catch(() => null);
    if (!yo || yo.get('recipient') !== me.get('username')) throw new Failure(404, 'NO SUCH YO');
    yo.set('acked', true);
    await yo.save(null, M);
    return { ok: true };
  },

  async get_profile(me, body, session, req) {
    const username = (await userByName(body.username)).get('username');
    const photo = await photoOf(username);
    return photo ? { username, photo: photoUrl(req, photo) } : { username };
  },

  async update_name(me, body) {
    const name = String(body.name || '').trim();
    if (!/^[\p{L} .'-]{1,50}$/u.test(name)) throw new Failure(400, 'INVALID NAME');
    me.set('name', name);
    await me.save(null, M);
    return { name };
  },

  async upload_profile_photo(me, body, session, req) {
    const jpeg = String(body.photo || '');
    if (!jpeg || Buffer.from(jpeg, 'base64').toString('base64') !== jpeg) throw new Failure(400, 'NO PHOTO');
    const photo = (await photoOf(me.get('username'))) || new Parse.Object('ProfilePhoto');
    photo.set({ username: me.get('username'), jpeg });
    await photo.save(null, M);
    return { photo: photoUrl(req, photo) };
  },

  async add(me, body) {
    const name = (await userByName(body.username)).get('username');
    const sender = me.get('username');
    if (name !== sender && !(me.get('contacts') || []).includes(name)) {
      me.addUnique('contacts', name);
      await me.save(null, M);
      await recordGcm(name, sender, { sender, header: sender + ' ADDED YOU', sound: 'yo.mp3' });
    }
    return { contacts: me.get('contacts') || [] };
  },

  async remove(me, body) {
    const name = String(body.username || '').trim().toUpperCase();
    me.set('contacts', (me.get('contacts') || []).filter((c) => c !== name));
    await me.save(null, M);
    return { contacts: me.get('contacts') };
  },

  async get_contacts(me) {
    return { contacts: me.get('contacts') || [] };
  },

  async logout(me, body, session) {
    await session.destroy(M);
    return { ok: true };
  },

  async update_email(me, body) {
    me.set('email', String(body.email || '').trim());
    await me.save(null, M);
    return { email: me.get('email') };
  },

  async reset_password(me, body, session) {
    me.set('password', String(body.password || ''));
    await me.save(null, M); // parse-server ends all of the user's sessions: this one is put back
    const kept = new Parse.Object('_Session');
    for (const k of ['sessionToken', 'user', 'expiresAt', 'createdWith', 'installationId']) kept.set(k, session.get(k));
    await kept.save(null, M);
    return { ok: true };
  },
};

const openMethods = {
  async recover_password(body) {
    const u = await userByName(body.username);
    const to = u.get('email') || (u.get('phoneVerified') === true ? u.get('phoneNumber') : '');
    if (!to) throw new Failure(500, 'NO RECOVERY INFO');
    const passcode = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
    u.set('password', passcode);
    await u.save(null, M);
    const data = { username: u.get('username'), passcode };
    const o = new Parse.Object('Outbox');
    o.set({ type: u.get('email') ? 'email' : 'sms', to, data, payload: JSON.stringify(data),
      text: 'Your new Yo passcode is ' + passcode });
    await o.save(null, M);
    return { RecoveryMethod: u.get('email') ? 0 : 1 };
  },
};

/** Mounts POST /rpc/:method and the upload routes on the express app. */
module.exports = function mountApi(app) {
  app.get('/photos/:name.jpg', async (req, res) => {
    const photo = await photoOf(String(req.params.name).toUpperCase()).catch(() => null);
    if (!photo) return res.status(404).end();
    res.type('image/jpeg').send(Buffer.from(photo.get('jpeg'), 'base64'));
  });
  app.post('/rpc/:method', express.json({ limit: '2mb' }), async (req, res) => {
    try {
      if (Object.prototype.hasOwnProperty.call(openMethods, req.params.method)) {
        return res.json(await openMethods[req.params.method](req.body || {}));
      }
      if (!Object.prototype.hasOwnProperty.call(methods, req.params.method)) throw new Failure(404, 'NO SUCH METHOD');
      const token = (req.get('Authorization') || '').replace(/^Bearer /, '');
      const session = token
        ? await new Parse.Query('_Session').equalTo('sessionToken', token).first(M) : null;
      const expired = session && session.get('expiresAt') && session.get('expiresAt') < new Date();
      if (!session || expired || !session.get('user')) throw new Failure(401, 'NOT LOGGED IN');
      const me = await new Parse.Query(Parse.User).get(session.get('user').id, M);
      res.json(await methods[req.params.method](me, req.body || {}, session, req));
    } catch (e) {
      res.status(e.status || 500).json({ error: String((e && e.message) || e) });
    }
  });

  app.post('/upload', express.raw({ type: 'image/*', limit: '10mb' }), async (req, res) => {
    if (!Buffer.isBuffer(req.body) || !req.body.length) return res.status(400).json({ error: 'NO IMAGE' });
    const upload = new Parse.Object('Upload');
    upload.set({ type: req.get('Content-Type'), data: req.body.toString('base64') });
    await upload.save(null, M);
    res.json({ data: { link: `${req.protocol}://${req.get('host')}/upload/${upload.id}` } });
  });

  app.get('/upload/:id', async (req, res) => {
    const upload = await new Parse.Query('Upload').get(req.params.id, M).catch(() => null);
    if (!upload) return res.status(404).json({ error: 'NO SUCH UPLOAD' });
    res.type(upload.get('type')).send(Buffer.from(upload.get('data'), 'base64'));
  });
};
