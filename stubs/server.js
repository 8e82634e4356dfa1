'use strict';
/*
 * Stand-in for the Velvara app's server, used for local runs and tests; not the real backend.
 * It serves what the app calls: REST under /api/ (data/api/VelvaraApi.kt), GET /auth/logout,
 * socket.io (data/repo/SocketManager.kt), the update feed /downloads/version.json plus its download,
 * and a sample roster at /sample.ics. All state is in memory and is lost on restart.
 *
 * Start:  cd stubs && npm ci && node server.js      (listens on 127.0.0.1, port $PORT, default 8787)
 * Env:    PORT, HOST (default 127.0.0.1)
 *         SEED_USER=email:password[:Naam][:totp[=BASE32SECRET]][:pushrecovery]  (comma-separated; creates
 *                   accounts at start, with a second factor when ":totp" is given (secret + backup codes are
 *                   printed), with push off and the recovery banner due when ":pushrecovery" is given)
 *         STUB_NOW=2025-01-13T10:00   server clock starts at this local time (lessons, locks, dates)
 *         BREAK_LOCK=off              no chat/prikbord lock during lessons
 *         EMAIL_PAUSED=1              signup and forgot-password report "paused"
 *         UPDATE_VERSION_CODE (default 15), UPDATE_VERSION_NAME, UPDATE_MANDATORY=1
 *         FOF_COOLDOWN_MIN (default 60)
 * Mail is not sent: links that would be mailed (reset, account deletion) are printed on stdout.
 */
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const { Server } = require('socket.io');
const ical = require('./ical');

const PORT = +process.env.PORT || 8787;
const HOST = process.env.HOST || '127.0.0.1';
const COOKIE = 'velvara_sid';

// ---------------------------------------------------------------- state (in memory)
const S = {
  users: new Map(), // email -> user
  sessions: new Map(), // sid -> { email, mfaPending, created }
  crews: new Map(), // invite code -> { id (= code), name, owner, members: [email], invites: [], pending: [{ email, code }] }
  chats: new Map(), // crewId -> [message]
  dms: new Map(), // "a|b" -> { id, a, b, messages: [] }
  posts: new Map(), // crewId -> [post], newest first
  uploads: new Map(), // id -> { id, owner, kind, name, mime, data }
  lesuitval: [], proposals: [], statements: [], bugReports: [], bikeInvites: [],
  hwKeys: new Map(), hwIds: new Map(), // homework key <-> numeric id
};
let seq = 1;
S.nextId = () => seq++;

// ---------------------------------------------------------------- clock and small helpers
const clockOffset = process.env.STUB_NOW ? new Date(process.env.STUB_NOW).getTime() - Date.now() : 0;
if (Number.isNaN(clockOffset)) throw new Error('STUB_NOW is not a date');
S.now = () => new Date(Date.now() + clockOffset);
const pad = (n) => String(n).padStart(2, '0');
S.ymd = (d = S.now()) => `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())}`;
S.hm = (d = S.now()) => `${pad(d.getHours())}:${pad(d.getMinutes())}`;
S.iso = (d = S.now()) => d.toISOString();
S.lower = (s) => String(s || '').trim().toLowerCase();
S.isEmail = (s) => /^[^\s@]+@[^\s@]+\.[a-z]{2,}$/i.test(String(s || '').trim());
S.pick = (obj, ...keys) => { for (const k of keys) if (obj && obj[k] !== undefined && obj[k] !== null) return obj[k]; return undefined; };

class HttpError extends Error {
  constructor(status, message, extra = {}, headers = {}) { super(message); Object.assign(this, { status, extra, headers }); }
}
S.fail = (status, message, extra, headers) => { throw new HttpError(status, message, extra, headers); };

const hits = new Map();
/** Sliding-window limiter: past `max` calls per `windowMs` for `key` → 429 with Retry-After. */
S.limit = (key, max, windowMs, message = 'Je doet dit te snel. Probeer het zo opnieuw.') => {
  const t = Date.now();
  const arr = (hits.get(key) || []).filter((x) => t - x < windowMs);
  if (arr.length >= max) S.fail(429, message, {}, { 'Retry-After': String(Math.ceil((windowMs - (t - arr[0])) / 1000)) });
  arr.push(t);
  hits.set(key, arr);
};

// ---------------------------------------------------------------- passwords, TOTP, backup codes
S.hashSecret = (secret) => {
  const salt = crypto.randomBytes(16);
  return `${salt.toString('hex')}:${crypto.scryptSync(String(secret), salt, 32).toString('hex')}`;
};
S.checkSecret = (secret, stored) => {
  const [salt, hash] = String(stored).split(':');
  const got = crypto.scryptSync(String(secret), Buffer.from(salt, 'hex'), 32);
  return crypto.timingSafeEqual(got, Buffer.from(hash, 'hex'));
};
const B32 = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ234567';
function base32Decode(s) {
  let bits = 0; let val = 0; const out = [];
  for (const c of s.toUpperCase().replace(/[\s=]/g, '')) {
    const i = B32.indexOf(c);
    if (i < 0) throw new Error(`bad base32 character ${c}`);
    val = (val << 5) | i; bits += 5;
    if (bits >= 8) { out.push((val >>> (bits - 8)) & 255); bits -= 8; }
  }
  return Buffer.from(out);
}
function base32Encode(buf) {
  let bits = 0; let val = 0; let out = '';
  for (const b of buf) { val = (val << 8) | b; bits += 8; while (bits >= 5) { out += B32[(val >>> (bits - 5)) & 31]; bits -= 5; } }
  return bits > 0 ? out + B32[(val << (5 - bits)) & 31] : out;
}
/** RFC 4226 HOTP, 6 digits, HMAC-SHA1. */
S.hotp = (key, counter) => {
  const msg = Buffer.alloc(8); msg.writeBigUInt64BE(BigInt(counter));
  const h = crypto.createHmac('sha1', key).update(msg).digest();
  const o = h[h.length - 1] & 15;
  return String((h.readUInt32BE(o) & 0x7fffffff) % 1e6).padStart(6, '0');
};
/** RFC 6238 TOTP (30 s steps, ±1 step) on the real clock; a used step cannot be used again. */
S.checkTotp = (user, code) => {
  const step = Math.floor(Date.now() / 30000);
  const key = base32Decode(user.totp.secret);
  for (const s of [step - 1, step, step + 1]) {
    if (s > user.totp.lastStep && S.hotp(key, s) === code) { user.totp.lastStep = s; return true; }
  }
  return false;
};
S.enableTotp = (user, secret) => {
  user.totp = { secret: secret || base32Encode(crypto.randomBytes(20)), lastStep: -1 };
  const codes = Array.from({ length: 8 }, () => Array.from(crypto.randomBytes(12), (b) => 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789'[b % 32]).join(''));
  user.backupCodes = codes.map((c) => ({ hash: S.hashSecret(c), used: false }));
  return codes;
};

// ---------------------------------------------------------------- users
S.newUser = (email, naam, password) => {
  const u = {
    email: S.lower(email), naam, pass: S.hashSecret(password), created: S.iso(),
    klas: null, richting: null, bio: '', activities: [], subschoolId: null, avatarId: null, showAvatar: true,
    pushEnabled: true, pushCategories: { roster: true, gaps: true, crew: true }, pushRecovery: false, pushTokens: new Set(),
    crewStatusDetail: 1, fietsMinuten: 0, fietsForecast: false, bikePrikbordPush: true, bikeFriends: new Set(),
    homeworkShare: false, hwDone: new Map(), bring: new Map(), pack: null, pdfHw: [], hwUpload: null,
    totp: null, backupCodes: [], activeCrew: null, roster: null, icalToken: null, events: [], fofLastSubmit: 0,
  };
  S.users.set(u.email, u);
  return u;
};
const PUBLIC_MAIL = /^(gmail|googlemail|hotmail|outlook|live|icloud|me|yahoo|ziggo|kpnmail|kpnplanet|planet|xs4all|hetnet|home|telfort|protonmail|proton)\.[a-z.]+$/;
/** The school is read from the e-mail domain; a public mail provider means "not verified". */
S.school = (u) => {
  const domain = u.email.split('@')[1];
  const verified = !PUBLIC_MAIL.test(domain);
  const name = verified ? domain.split('.').slice(-2, -1)[0].replace(/^./, (c) => c.toUpperCase()) : null;
  return { verified, domain, name, id: verified ? domain : null };
};
S.addEvent = (u, domain, action, summary, status = 'ok', detail = null) => {
  u.events.unshift({ id: S.nextId(), domain, action, status, summary, detail, created_at: S.iso() });
  u.events.length = Math.min(u.events.length, 200);
};
S.avatarUrl = (u, base) => (u.avatarId && u.showAvatar ? `${base}/uploads/${u.avatarId}/avatar.jpg` : null);
/** A class is its klas name within one school (e-mail domain). */
S.klasKey = (u) => (u && u.klas ? `${S.school(u).domain}|${S.lower(u.klas)}` : null);
S.classmates = (u) => (u.klas ? [...S.users.values()].filter((o) => S.klasKey(o) === S.klasKey(u)) : []);

// ---------------------------------------------------------------- crews
S.crewsOf = (email) => [...S.crews.values()].filter((c) => c.members.includes(email));
S.activeCrew = (u) => {
  const c = u.activeCrew && S.crews.get(u.activeCrew);
  if (c && c.members.includes(u.email)) return c;
  const first = S.crewsOf(u.email)[0] || null;
  u.activeCrew = first ? first.id : null;
  return first;
};
S.CREW_CAP = 12;
S.crewSummary = (c, email) => ({ crewId: c.id, displayName: c.name, isOwner: c.owner === email, memberCount: c.members.length, sizeCap: S.CREW_CAP });

// ---------------------------------------------------------------- roster and lessons
S.hasRoster = (u) => !!(u && u.roster && u.roster.events.length);
/** The lessons of a date for a user, with the class's confirmed cancellations and approved changes. */
S.lessonsOn = (u, date) => {
  if (!S.hasRoster(u)) return [];
  const lessons = ical.lessonsOn(u.roster.events, date);
  if (!u.klas) return lessons;
  const k = S.klasKey(u);
  for (const c of S.lesuitval) {
    if (c.status === 'confirmed' && c.klas === k && c.date === date) lessons.filter((l) => l.hour === c.hour).forEach((l) => { l.cancelled = true; l.weekly = false; });
  }
  const starts = [...new Set(u.roster.events.map((e) => e.startTime))].sort();
  for (const p of S.proposals) {
    if (p.status !== 'Approved' || p.klas !== k || p.date !== date) continue;
    for (const l of lessons.filter((x) => x.hour === p.originalHour && S.lower(x.subject) === S.lower(p.subject))) {
      const len = ical.toMin(l.end) - ical.toMin(l.start);
      l.hour = p.newHour;
      l.start = starts[p.newHour - 1] || l.start;
      l.end = ical.fromMin(ical.toMin(l.start) + len);
      l.changed = true; l.moved = true; l.weekly = false;
    }
  }
  return lessons.sort((a, b) => a.start.localeCompare(b.start));
};
S.lessonDto = (l) => ({
  hour: l.hour, subject: l.subject, leraar: l.teacher, lokaal: l.room, startTijd: l.start, eindTijd: l.end,
  // Weekly lessons come without a date, so the app shows them on that weekday of every week; one-off
  // lessons (a single event, or changed for one date) carry their date.
  date: l.weekly ? undefined : l.date, cancelled: l.cancelled, changed: l.changed, moved: l.moved,
});
/** LES (in a lesson), PAUZE (short gap between lessons), VRIJ (free), or null without a roster. */
S.status = (u, t = S.now()) => {
  if (!S.hasRoster(u)) return { status: null };
  const ls = S.lessonsOn(u, S.ymd(t)).filter((l) => !l.cancelled);
  const cur = S.hm(t);
  if (!ls.length || cur < ls[0].start || cur >= ls[ls.length - 1].end) return { status: 'VRIJ', lesson: ls.find((l) => l.start > cur) };
  const now = ls.find((l) => l.start <= cur && cur < l.end);
  if (now) return { status: 'LES', lesson: now };
  const next = ls.find((l) => l.start > cur);
  const prevEnd = ls.filter((l) => l.end <= cur).map((l) => l.end).sort().pop();
  return { status: ical.toMin(next.start) - ical.toMin(prevEnd) >= 50 ? 'VRIJ' : 'PAUZE', lesson: next };
};
S.LOCK_CHAT = 'Chat is alleen tijdens pauzes en vrije uren.';
S.LOCK_PRIKBORD = 'Het prikbord is alleen beschikbaar tijdens pauzes en vrije uren.';
S.locked = (u) => process.env.BREAK_LOCK !== 'off' && S.status(u).status === 'LES';

/** Fetches and parses an iCal link; throws HttpError with the app's texts. */
S.fetchIcal = async (url) => {
  let res;
  try {
    res = await fetch(url.replace(/^webcal:/i, 'https:'), { signal: AbortSignal.timeout(15000), headers: { Accept: 'text/calendar' } });
  } catch (e) {
    S.fail(502, 'De roosterbron is even niet bereikbaar.');
  }
  if (!res.ok) S.fail(502, `De roosterbron gaf een fout (${res.status}).`);
  const text = await res.text();
  let events;
  try { events = ical.parseIcs(text); } catch { S.fail(422, 'Deze link geeft geen iCal-rooster.'); }
  if (!events.length) S.fail(422, 'In dit rooster staan geen lessen.');
  return events;
};

// ---------------------------------------------------------------- user JSON (UserDto)
S.userDto = (u, base) => {
  const today = S.ymd();
  const active = S.activeCrew(u);
  const school = S.school(u);
  const daily = S.lessonsOn(u, today);
  const weekly = {};
  for (let i = 0; i < 7; i++) {
    const d = ical.addDays(today, i);
    const ls = S.lessonsOn(u, d);
    if (ls.length || ical.weekday(d) < 5) weekly[ical.DUTCH_DAYS[ical.weekday(d)]] = ls.map(S.lessonDto);
  }
  return {
    email: u.email, naam: u.naam, klas: u.klas, joinedCrew: active ? active.id : null,
    isCrewOwner: !!active && active.owner === u.email, hasFixedSchedule: S.hasRoster(u),
    eindTijd: daily.filter((l) => !l.cancelled).map((l) => l.end).sort().pop() || null,
    richting: u.richting, bio: u.bio, favorite_activities: u.activities, subschool_id: u.subschoolId,
    school_id: school.id, school_verified: school.verified, bike_friend_email: [...u.bikeFriends][0] || null,
    avatar_url: S.avatarUrl(u, base), show_avatar: u.showAvatar, push_notifications_enabled: u.pushEnabled,
    push_categories: u.pushCategories, push_recovery_needed: u.pushRecovery, emailNotifications: false,
    fiets_forecast_enabled: u.fietsForecast, fiets_minuten: u.fietsMinuten, bike_prikbord_push: u.bikePrikbordPush,
    crew_status_detail: u.crewStatusDetail, scrapedAt: u.roster ? u.roster.scrapedAt : null,
    dailyLessons: daily.map(S.lessonDto), weeklySchedule: weekly, role: 'leerling',
    totp_enabled: !!u.totp, backup_codes_remaining: u.backupCodes.filter((c) => !c.used).length,
    has_passkeys: false, mfa_verified: true, crews: S.crewsOf(u.email).map((c) => S.crewSummary(c, u.email)),
    school_name: school.name, school_domain: school.verified ? school.domain : null, mobile_auth: false,
  };
};

// ---------------------------------------------------------------- HTTP plumbing
const routes = [];
/** Registers a route; opts.public: no session needed; opts.mfa: allowed while the second factor is pending. */
S.on = (method, pattern, handler, opts = {}) => {
  const keys = [];
  const re = new RegExp(`^${pattern.replace(/:(\w+)/g, (_, k) => { keys.push(k); return '([^/]+)'; })}$`);
  routes.push({ method, re, keys, handler, opts });
};
S.parseCookies = (header) => Object.fromEntries(String(header || '').split(';').map((p) => p.trim().split('='))
  .filter(([k, v]) => k && v !== undefined).map(([k, v]) => [k, decodeURIComponent(v)]));
S.sessionOf = (cookieHeader) => {
  const sid = S.parseCookies(cookieHeader)[COOKIE];
  const session = sid && S.sessions.get(sid);
  const user = session && S.users.get(session.email);
  return user ? { sid, session, user } : {};
};
S.startSession = (res, email, mfaPending) => {
  const sid = crypto.randomBytes(24).toString('base64url');
  S.sessions.set(sid, { email, mfaPending, created: Date.now() });
  res.setHeader('Set-Cookie', `${COOKIE}=${sid}; Path=/; HttpOnly; SameSite=Lax; Max-Age=${30 * 86400}`);
  return sid;
};
S.endSession = (res, sid) => {
  S.sessions.delete(sid);
  res.setHeader('Set-Cookie', `${COOKIE}=; Path=/; HttpOnly; SameSite=Lax; Max-Age=0`);
};

function send(res, status, body, headers = {}) {
  const isBuf = Buffer.isBuffer(body) || typeof body === 'string';
  const data = isBuf ? body : JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': isBuf ? 'application/octet-stream' : 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(data), ...headers });
  res.end(data);
}
S.send = send;

async function readBody(req) {
  const chunks = []; let size = 0;
  for await (const c of req) { size += c.length; if (size > 25 * 1024 * 1024) S.fail(413, 'Dit bestand is te groot.'); chunks.push(c); }
  const buf = Buffer.concat(chunks);
  const type = String(req.headers['content-type'] || '');
  if (!buf.length) return {};
  if (type.startsWith('application/x-www-form-urlencoded')) return Object.fromEntries(new URLSearchParams(buf.toString('utf8')));
  if (type.startsWith('multipart/form-data')) {
    // Node's fetch Request parses multipart bodies; files become { name, type, data }.
    const form = await new Request('http://local/', { method: 'POST', headers: { 'content-type': type }, body: buf }).formData();
    const out = {};
    for (const [k, v] of form.entries()) {
      out[k] = typeof v === 'string' ? v : { name: v.name, type: v.type, data: Buffer.from(await v.arrayBuffer()) };
    }
    return out;
  }
  try { return JSON.parse(buf.toString('utf8')); } catch { return S.fail(400, 'De gegevens kloppen niet. Controleer je invoer.'); }
}

async function handle(req, res) {
  const url = new URL(req.url, `http://${req.headers.host || `${HOST}:${PORT}`}`);
  const ctx = { req, res, url, query: Object.fromEntries(url.searchParams), base: `http://${req.headers.host || `${HOST}:${PORT}`}` };
  try {
    const matches = routes.filter((r) => r.re.test(url.pathname));
    const route = matches.find((r) => r.method === req.method);
    if (!route) S.fail(matches.length ? 405 : 404, matches.length ? 'Deze methode kan hier niet.' : 'Niet gevonden.');
    const m = route.re.exec(url.pathname);
    ctx.params = Object.fromEntries(route.keys.map((k, i) => [k, decodeURIComponent(m[i + 1])]));
    Object.assign(ctx, S.sessionOf(req.headers.cookie));
    if (!route.opts.public) {
      if (!ctx.user) S.fail(401, 'Je sessie is verlopen. Log opnieuw in.');
      if (ctx.session.mfaPending && !route.opts.mfa) S.fail(403, 'Tweestapsverificatie is nodig.', { mfa_required: true });
    }
    ctx.body = ['POST', 'PUT', 'PATCH', 'DELETE'].includes(req.method) ? await readBody(req) : {};
    const out = await route.handler(ctx);
    if (out !== undefined && !res.headersSent) send(res, 200, out);
  } catch (e) {
    if (!(e instanceof HttpError)) console.error(e);
    if (res.headersSent) return;
    const status = e instanceof HttpError ? e.status : 500;
    send(res, status, { error: e instanceof HttpError ? e.message : 'Er ging iets mis in de stand-in.', ...(e.extra || {}) }, e.headers || {});
  }
  console.log(`${req.method} ${url.pathname} -> ${res.statusCode}`);
}

const server = http.createServer(handle);

// ---------------------------------------------------------------- socket.io
const io = new Server(server, { cors: { origin: true, credentials: true }, maxHttpBufferSize: 1e6 });
S.io = io;
/** Sends a live notification (the stand-in's push) to a user, if they allow that category. */
S.notify = (email, n, category) => {
  const u = S.users.get(email);
  if (!u || !u.pushEnabled || (category && u.pushCategories[category] === false)) return;
  io.to(`user:${email}`).emit('native-notification', { title: n.title, body: n.body || '', url: n.url || '/dashboard', category: n.category || null, tag: n.tag || null });
};
S.emitUser = (email, event, payload = {}) => io.to(`user:${email}`).emit(event, payload);

function chatDto(u, text, attachment, base) {
  return {
    id: S.nextId(), userId: u.email, email: u.email, name: u.naam, message: text, text,
    timestamp: S.iso(), avatar_url: S.avatarUrl(u, base), attachment: attachment || null,
  };
}
function attachmentFor(u, id) {
  if (id === undefined || id === null) return { ok: true, value: null };
  const up = S.uploads.get(+id);
  if (!up || up.kind !== 'chat' || up.owner !== u.email) return { ok: false };
  return { ok: true, value: { id: up.id, name: up.name, mime: up.mime, size: up.data.length, url: up.url } };
}
S.dmKey = (a, b) => [a, b].sort().join('|');
S.dmConversation = (a, b) => {
  const key = S.dmKey(a, b);
  if (!S.dms.has(key)) S.dms.set(key, { id: S.nextId(), a, b, messages: [] });
  return S.dms.get(key);
};

io.use((socket, next) => {
  const { user, sid, session } = S.sessionOf(socket.request.headers.cookie);
  if (!user || session.mfaPending) return next(new Error('unauthorized'));
  Object.assign(socket.data, { email: user.email, sid, crewId: null, locked: null, sent: [] });
  return next();
});

io.on('connection', (socket) => {
  const me = () => S.users.get(socket.data.email);
  const base = `http://${socket.request.headers.host || `${HOST}:${PORT}`}`;
  socket.join(`user:${socket.data.email}`);
  const tooFast = () => {
    const t = Date.now();
    socket.data.sent = socket.data.sent.filter((x) => t - x < 10000);
    socket.data.sent.push(t);
    return socket.data.sent.length > 8;
  };
  const checkText = (p) => {
    const text = String(S.pick(p, 'message', 'text') || '').trim();
    if (text.length > 2000) return { error: 'Je bericht is te lang (max. 2000 tekens).' };
    const att = attachmentFor(me(), S.pick(p, 'attachmentId'));
    if (!att.ok) return { error: 'Deze bijlage hoort niet bij jou.' };
    if (!text && !att.value) return { error: 'Leeg bericht.' };
    if (S.locked(me())) return { error: S.LOCK_CHAT, locked: true };
    if (tooFast()) return { error: 'Je stuurt te snel berichten. Wacht even.' };
    return { text, attachment: att.value };
  };
  const obj = (p) => (typeof p === 'string' ? (() => { try { return JSON.parse(p); } catch { return {}; } })() : p || {});

  socket.on('register-socket', (p) => {
    // The session decides who this is; a different e-mail is ignored.
    if (S.lower(obj(p).email) !== socket.data.email) console.log(`register-socket ignored for ${socket.data.email}`);
  });
  socket.on('join-crew-room', (p) => {
    const crew = S.crews.get(String(obj(p).crewId || '').toUpperCase());
    if (!crew || !crew.members.includes(socket.data.email)) return;
    if (socket.data.crewId) socket.leave(`crew:${socket.data.crewId}`);
    socket.data.crewId = crew.id;
    socket.join(`crew:${crew.id}`);
    socket.emit('chat-history', { messages: (S.chats.get(crew.id) || []).slice(-100) });
    socket.data.locked = S.locked(me());
    socket.emit(socket.data.locked ? 'chat-locked' : 'chat-unlocked', socket.data.locked ? { message: S.LOCK_CHAT } : {});
  });
  socket.on('chat-message', (p) => {
    const crew = S.crews.get(socket.data.crewId || '');
    if (!crew || !crew.members.includes(socket.data.email)) { socket.emit('chat-rejected', { message: 'Kies eerst een crew.' }); return; }
    const v = checkText(obj(p));
    if (v.error) {
      if (v.locked) socket.emit('chat-locked', { message: v.error });
      socket.emit('chat-rejected', { message: v.error });
      return;
    }
    const msg = chatDto(me(), v.text, v.attachment, base);
    const list = S.chats.get(crew.id) || [];
    list.push(msg); if (list.length > 500) list.shift();
    S.chats.set(crew.id, list);
    io.to(`crew:${crew.id}`).emit('chat-message', msg);
    socket.emit('chat-ack', { timestamp: msg.timestamp, id: msg.id });
  });
  socket.on('dm-open', (p) => {
    const peer = S.lower(obj(p).with);
    if (!S.users.has(peer) || peer === socket.data.email) { socket.emit('dm-error', { message: 'Deze gebruiker bestaat niet.' }); return; }
    const conv = S.dmConversation(socket.data.email, peer);
    socket.emit('dm-history', { conversationId: conv.id, with: peer, messages: conv.messages.slice(-100) });
  });
  socket.on('dm-message', (p) => {
    const body = obj(p);
    const peer = S.lower(body.with);
    if (!S.users.has(peer) || peer === socket.data.email) { socket.emit('dm-error', { message: 'Deze gebruiker bestaat niet.' }); return; }
    const v = checkText(body);
    if (v.error) { socket.emit('dm-error', { message: v.error }); return; }
    const conv = S.dmConversation(socket.data.email, peer);
    const msg = { ...chatDto(me(), v.text, v.attachment, base), withUser: peer, conversationId: conv.id };
    conv.messages.push(msg); if (conv.messages.length > 500) conv.messages.shift();
    io.to(`user:${socket.data.email}`).to(`user:${peer}`).emit('dm-message', msg);
    socket.emit('dm-ack', { id: msg.id, timestamp: msg.timestamp });
    S.notify(peer, { title: me().naam, body: v.text || 'Bijlage', url: `/dashboard?panel=crew`, tag: `dm-${conv.id}` }, 'crew');
  });
});

// Every 20 s: tell crew-chat sockets when the lesson lock starts or ends, and expire old proposals.
setInterval(() => {
  for (const socket of io.sockets.sockets.values()) {
    if (!socket.data.crewId) continue;
    const locked = S.locked(S.users.get(socket.data.email));
    if (locked !== socket.data.locked) {
      socket.data.locked = locked;
      socket.emit(locked ? 'chat-locked' : 'chat-unlocked', locked ? { message: S.LOCK_CHAT } : {});
    }
  }
  S.expireProposals();
}, 20000).unref();

// ---------------------------------------------------------------- routes, seed, start
require('./routes')(S, ical);

function seed() {
  for (const spec of String(process.env.SEED_USER || '').split(',').map((s) => s.trim()).filter(Boolean)) {
    const [email, password, ...rest] = spec.split(':');
    const totpPart = rest.find((r) => /^totp(=|$)/i.test(r));
    const recovery = rest.find((r) => /^pushrecovery$/i.test(r));
    const naam = rest.find((r) => r !== totpPart && r !== recovery) || email.split('@')[0];
    if (!S.isEmail(email) || !password) { console.error(`SEED_USER entry skipped: ${spec}`); continue; }
    const u = S.newUser(email, naam, password);
    // Push turned off by an outage, waiting for the user to turn it back on (the app's recovery banner).
    if (recovery) { u.pushEnabled = false; u.pushRecovery = true; }
    console.log(`seeded account ${u.email}`);
    if (totpPart) {
      const codes = S.enableTotp(u, totpPart.split('=')[1]);
      console.log(`  TOTP secret ${u.totp.secret}  (otpauth://totp/Velvara:${encodeURIComponent(u.email)}?secret=${u.totp.secret}&issuer=Velvara)`);
      console.log(`  backup codes ${codes.join(' ')}`);
    }
  }
}

if (require.main === module) {
  seed();
  server.listen(PORT, HOST, () => console.log(`Velvara server stand-in on http://${HOST}:${PORT}/ (sample roster: http://${HOST}:${PORT}/sample.ics)`));
}
module.exports = { S, server };
