/*
 * Cloud code of the Yo stand-in backend: the functions the app calls through
 * ParseCloud.callFunctionInBackground (com.yo.managers.ParseManager), working on stored data.
 *
 * Data kept:
 *  - _User (username is upper-cased, as the app sends it):
 *      contacts       [String]  friends list; written by the app itself (YoUtils.saveContacts),
 *                                read by MainActivity.loadUsersFromParse
 *      blocked        [String]  usernames this user has blocked (block / unblock)
 *      phoneNumber    String    verified number as the app sent it, e.g. "+15551234567"
 *      phoneDigits    String    the same, digits only (what findFriends matches on)
 *      countryCode    String    e.g. "1"
 *      phoneVerified  Boolean   set by verifyCode, read by isVerified / findFriends
 *      udid, deviceType, didEnterPassword: written by the app at sign-up / log-in
 *    Fields above except contacts/udid/deviceType/didEnterPassword are server-managed: a client
 *    (non-master) write to them is ignored.
 *  - VerificationCode (master key only): user, username, number, digits, countryCode, code, used
 *  - PasswordToken    (master key only): user, username, token, used, expiresAt
 *  - Outbox           (master key only): what would have been sent
 *      type     "push" | "sms" | "email"
 *      to       username (push), phone number (sms), address (email)
 *      channel  push channel (the recipient's username: the app subscribes to it at log-in)
 *      action   the push's intent action (data.action)
 *      from     sender's username when there is one
 *      data     Object: for a push, exactly the JSON the app receives as extra "com.parse.Data"
 *      payload  String: JSON.stringify(data) (the "com.parse.Data" string itself)
 *      text     human-readable text (sms / email body, push alert)
 *
 * Errors are Parse errors with code 141 (SCRIPT_FAILED); the message is what the app's
 * ParseException.getMessage() returns, e.g. "NO SUCH USER", "BLOCKED".
 */
'use strict';

const crypto = require('crypto');

const ACTION_UPDATE_STATUS = 'com.example.yo.UPDATE_STATUS';
const ACTION_UPDATE_PASSWORD = 'com.example.yo.UPDATE_PASSWORD';
const CODE_TTL_MS = 60 * 60 * 1000;          // verification codes: one hour
const TOKEN_TTL_MS = 60 * 60 * 1000;         // password-change tokens: one hour
const SERVER_FIELDS = ['blocked', 'phoneNumber', 'phoneDigits', 'countryCode', 'phoneVerified'];
const M = { useMasterKey: true };

function fail(message) {
  return new Parse.Error(Parse.Error.SCRIPT_FAILED, message);
}

function str(v) {
  return v === undefined || v === null ? '' : String(v);
}

function normName(v) {
  return str(v).trim().toUpperCase();
}

function digitsOf(v) {
  return str(v).replace(/[^0-9]/g, '');
}

async function userByName(name) {
  const n = normName(name);
  if (!n) return null;
  return new Parse.Query(Parse.User).equalTo('username', n).first(M);
}

/** The calling user: the session's user, else the most recently updated user with that udid. */
async function caller(req) {
  if (req.user) {
    // req.user may be partial; fetch the stored object with the master key.
    return new Parse.Query(Parse.User).get(req.user.id, M);
  }
  const udid = str(req.params.udid);
  if (udid && udid !== 'null') {
    const u = await new Parse.Query(Parse.User).equalTo('udid', udid).descending('updatedAt').first(M);
    if (u) return u;
  }
  return null;
}

async function requireCaller(req) {
  const u = await caller(req);
  if (!u) throw fail('NOT LOGGED IN');
  return u;
}

/** Records a message that would have been sent. */
async function record(type, fields) {
  const o = new Parse.Object('Outbox');
  o.set('type', type);
  for (const k of Object.keys(fields)) {
    if (fields[k] !== undefined) o.set(k, fields[k]);
  }
  if (fields.data !== undefined) o.set('payload', JSON.stringify(fields.data));
  await o.save(null, M);
  return o;
}

async function recordPush(channel, data, from) {
  return record('push', {
    to: channel,
    channel,
    action: data.action,
    from,
    data,
    text: data.alert,
  });
}

/* ---------------------------------------------------------------- _User trigger */

Parse.Cloud.beforeSave(Parse.User, (req) => {
  const obj = req.object;
  if (obj.dirty('username')) {
    obj.set('username', normName(obj.get('username')));
  }
  if (req.master) return;
  // Server-managed fields cannot be written by clients.
  const dirty = obj.dirtyKeys().filter((f) => SERVER_FIELDS.includes(f));
  if (dirty.length) obj.revert(...dirty);
});

/* ---------------------------------------------------------------- phone verification */

/** params: udid. result: Boolean (true when the caller's phone number has been verified). */
Parse.Cloud.define('isVerified', async (req) => {
  const u = await requireCaller(req);
  return u.get('phoneVerified') === true;
});

/**
 * params: number ("+" + countryCode + local number, e.g. "+15551234567"), countryCode ("1"), udid.
 * result: "ok" when a code was "sent" (recorded as an sms in Outbox), "INVALID NUMBER" otherwise
 * (VerifyUserActivity treats any result other than "ok" as a bad number).
 */
Parse.Cloud.define('sendVerificationCode', async (req) => {
  const u = await requireCaller(req);
  const number = str(req.params.number).trim();
  const cc = digitsOf(req.params.countryCode);
  const digits = digitsOf(number);
  const local = digits.startsWith(cc) ? digits.slice(cc.length) : '';
  if (!cc || !local || local.length < 4 || digits.length > 15) {
    return 'INVALID NUMBER';
  }
  const code = String(crypto.randomInt(0, 10000)).padStart(4, '0');
  const v = new Parse.Object('VerificationCode');
  v.set({
    user: u,
    username: u.get('username'),
    number: '+' + digits,
    digits,
    countryCode: cc,
    code,
    used: false,
  });
  await v.save(null, M);
  await record('sms', {
    to: '+' + digits,
    from: u.get('username'),
    text: 'Your Yo verification code is ' + code,
    data: { code, username: u.get('username') },
  });
  return 'ok';
});

/**
 * params: code, udid. result: "ok" and the caller's number becomes verified.
 * errors: "WRONG CODE" (no match), "NO CODE" (none pending / expired).
 */
Parse.Cloud.define('verifyCode', async (req) => {
  const u = await requireCaller(req);
  const code = str(req.params.code).trim();
  const pending = await new Parse.Query('VerificationCode')
    .equalTo('user', u)
    .equalTo('used', false)
    .greaterThan('createdAt', new Date(Date.now() - CODE_TTL_MS))
    .descending('createdAt')
    .first(M);
  if (!pending) throw fail('NO CODE');
  if (pending.get('code') !== code) throw fail('WRONG CODE');
  pending.set('used', true);
  await pending.save(null, M);
  const digits = pending.get('digits');
  // A number belongs to one account: whoever had it verified before loses it.
  const others = await new Parse.Query(Parse.User)
    .equalTo('phoneDigits', digits)
    .notEqualTo('objectId', u.id)
    .find(M);
  for (const o of others) {
    o.unset('phoneDigits');
    o.unset('phoneNumber');
    o.set('phoneVerified', false);
  }
  if (others.length) await Parse.Object.saveAll(others, M);
  u.set('phoneNumber', pending.get('number'));
  u.set('phoneDigits', digits);
  u.set('countryCode', pending.get('countryCode'));
  u.set('phoneVerified', true);
  await u.save(null, M);
  return 'ok';
});

/**
 * params: numbers (one String, comma-separated, e.g. "+15551234567,+442079460000"; an array is
 * accepted too), udid.
 * result: [{ "username": "BOB", "number": "+15551234567" }, ...]: verified users other than the
 * caller whose number matches (digits only); "number" is the entry exactly as sent, so the app
 * finds it in its contacts map. One row per user, in the order of the numbers sent.
 */
Parse.Cloud.define('findFriends', async (req) => {
  const me = await requireCaller(req);
  let list = req.params.numbers;
  if (!Array.isArray(list)) list = str(list).split(',');
  const wanted = new Map(); // digits -> first entry as sent
  for (const raw of list) {
    const entry = str(raw).trim();
    const d = digitsOf(entry);
    if (d && !wanted.has(d)) wanted.set(d, entry);
  }
  if (wanted.size === 0) return [];
  const users = await new Parse.Query(Parse.User)
    .containedIn('phoneDigits', Array.from(wanted.keys()))
    .equalTo('phoneVerified', true)
    .notEqualTo('objectId', me.id)
    .limit(10000)
    .find(M);
  const byDigits = new Map();
  for (const u of users) byDigits.set(u.get('phoneDigits'), u.get('username'));
  const result = [];
  const seen = new Set();
  for (const [d, entry] of wanted) {
    const name = byDigits.get(d);
    if (name && !seen.has(name)) {
      seen.add(name);
      result.push({ username: name, number: entry });
    }
  }
  return result;
});

/* ---------------------------------------------------------------- users */

/**
 * params: username, udid. result: the stored username (equal to the upper-cased name sent) when
 * that user exists; no result (null in the SDK) when not. LoginActivity treats a result equal to
 * the name as "taken".
 */
Parse.Cloud.define('getUserByUsername', async (req) => {
  const u = await userByName(req.params.username);
  return u ? u.get('username') : undefined;
});

/** params: udid. result: the username of the latest user signed up with that udid, or none. */
Parse.Cloud.define('getUserByUDID', async (req) => {
  const udid = str(req.params.udid);
  if (!udid) return undefined;
  const u = await new Parse.Query(Parse.User).equalTo('udid', udid).descending('updatedAt').first(M);
  return u ? u.get('username') : undefined;
});

/** params: udid, username. result: Boolean, the user's didEnterPassword flag. */
Parse.Cloud.define('didEnterPassword', async (req) => {
  const u = (await userByName(req.params.username)) || (await caller(req));
  if (!u) throw fail('NO SUCH USER');
  return u.get('didEnterPassword') === true;
});

/* ---------------------------------------------------------------- yo */

/**
 * params: to (recipient username), sound ("yo.mp3"), udid.
 * result: "OK"; a push is recorded to channel <to>.
 * errors: "NO SUCH USER" (recipient does not exist), "BLOCKED" (recipient blocked the sender).
 */
Parse.Cloud.define('yo', async (req) => {
  const me = await requireCaller(req);
  const target = await userByName(req.params.to);
  if (!target) throw fail('NO SUCH USER');
  const sender = me.get('username');
  const blocked = target.get('blocked') || [];
  if (blocked.includes(sender)) throw fail('BLOCKED');
  const header = 'From ' + sender;
  const data = {
    action: ACTION_UPDATE_STATUS,
    alert: header,
    header,
    sound: str(req.params.sound) || 'yo.mp3',
    sender,
  };
  await recordPush(target.get('username'), data, sender);
  return 'OK';
});

/** params: username, udid. result: "BLOCKED" (caller's blocked list now holds the name). */
Parse.Cloud.define('block', async (req) => {
  const me = await requireCaller(req);
  const name = normName(req.params.username);
  if (!name) throw fail('NO USERNAME');
  me.addUnique('blocked', name);
  await me.save(null, M);
  return 'BLOCKED';
});

/** params: username, udid. result: "UNBLOCKED" (shown in the blocked list row). */
Parse.Cloud.define('unblock', async (req) => {
  const me = await requireCaller(req);
  const name = normName(req.params.username);
  if (!name) throw fail('NO USERNAME');
  me.remove('blocked', name);
  await me.save(null, M);
  return 'UNBLOCKED';
});

/* ---------------------------------------------------------------- password change */

/**
 * params: username (the saved username), udid.
 * result: "OK"; a push { action: com.example.yo.UPDATE_PASSWORD, token } is recorded to the
 * user's channel (MyCustomReceiver opens RetrievePasswordActivity with the token).
 * errors: "NO SUCH USER".
 */
Parse.Cloud.define('requestChangePasswordToken', async (req) => {
  const u = (await userByName(req.params.username)) || (req.params.username ? null : await caller(req));
  if (!u) throw fail('NO SUCH USER');
  const token = crypto.randomBytes(16).toString('hex');
  const t = new Parse.Object('PasswordToken');
  t.set({
    user: u,
    username: u.get('username'),
    token,
    used: false,
    expiresAt: new Date(Date.now() + TOKEN_TTL_MS),
  });
  await t.save(null, M);
  await recordPush(u.get('username'), { action: ACTION_UPDATE_PASSWORD, token });
  return 'OK';
});

/**
 * params: token, password, username, udid.
 * result: "OK"; the user's password is set (the app logs in with it afterwards).
 * errors: "NO PASSWORD", "INVALID TOKEN" (unknown, used, expired, or another user's).
 */
Parse.Cloud.define('updatePassword', async (req) => {
  const token = str(req.params.token);
  const password = str(req.params.password);
  if (!password) throw fail('NO PASSWORD');
  if (!token) throw fail('INVALID TOKEN');
  const t = await new Parse.Query('PasswordToken').equalTo('token', token).first(M);
  if (!t || t.get('used') === true || t.get('expiresAt') < new Date()) throw fail('INVALID TOKEN');
  const name = normName(req.params.username);
  if (name && name !== t.get('username')) throw fail('INVALID TOKEN');
  const u = await new Parse.Query(Parse.User).get(t.get('user').id, M);
  t.set('used', true);
  await t.save(null, M);
  u.set('password', password);
  u.set('didEnterPassword', true);
  await u.save(null, M);
  return 'OK';
});
