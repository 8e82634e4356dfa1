'use strict';
/*
 * Stand-in for the Velvara app's server, used for local runs and tests; not the real backend.
 * This file: the REST endpoints the app calls (data/api/VelvaraApi.kt), GET /auth/logout, the
 * update feed and the static files. Shapes follow the app's DTOs (data/api/dto/*.kt).
 */
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');

module.exports = (S, ical) => {
  const { on, fail, pick, lower } = S;
  const bool = (v, name) => { if (typeof v !== 'boolean') fail(400, `Veld ${name} moet true of false zijn.`); return v; };
  const text = (v, max, label, min = 0) => {
    const s = String(v ?? '').trim();
    if (s.length < min) fail(400, min > 1 ? `${label} moet minimaal ${min} tekens hebben.` : `Vul ${label} in.`);
    if (s.length > max) fail(400, `${label} mag maximaal ${max} tekens hebben.`);
    return s;
  };

  // ============================================================ static files and update feed
  const file = (name) => path.join(__dirname, name);
  on('GET', '/sample.ics', ({ res }) => S.send(res, 200, fs.readFileSync(file('sample.ics')), { 'Content-Type': 'text/calendar; charset=utf-8' }), { public: true });
  const UPDATE_FILE = file('update/velvara-update.apk');
  const versionCode = +process.env.UPDATE_VERSION_CODE || 15;
  on('GET', '/downloads/version.json', ({ base }) => {
    const data = fs.readFileSync(UPDATE_FILE);
    return {
      versionCode, versionName: process.env.UPDATE_VERSION_NAME || `2.0.0-stub${versionCode}`,
      apkUrl: `${base}/downloads/velvara-${versionCode}.apk`,
      sha256: crypto.createHash('sha256').update(data).digest('hex'), sizeBytes: data.length,
      notes: 'Testversie van de stand-in-server.', mandatory: process.env.UPDATE_MANDATORY === '1',
      publishedAt: fs.statSync(UPDATE_FILE).mtime.toISOString(),
    };
  }, { public: true });
  on('GET', '/downloads/:name', ({ res, params }) => {
    if (params.name !== `velvara-${versionCode}.apk`) fail(404, 'Niet gevonden.');
    S.send(res, 200, fs.readFileSync(UPDATE_FILE), { 'Content-Type': 'application/vnd.android.package-archive' });
  }, { public: true });
  on('GET', '/uploads/:id/:name', ({ res, params, user }) => {
    const up = S.uploads.get(+params.id);
    if (!up || (up.kind !== 'avatar' && !user)) fail(404, 'Niet gevonden.');
    S.send(res, 200, up.data, { 'Content-Type': up.mime });
  }, { public: true });

  // ============================================================ auth
  const TYPO_DOMAINS = ['gmail.com', 'hotmail.com', 'hotmail.nl', 'outlook.com', 'outlook.nl', 'live.nl', 'icloud.com', 'yahoo.com', 'ziggo.nl', 'kpnmail.nl'];
  const distance = (a, b) => {
    const d = Array.from({ length: a.length + 1 }, (_, i) => [i, ...Array(b.length).fill(0)]);
    for (let j = 1; j <= b.length; j++) d[0][j] = j;
    for (let i = 1; i <= a.length; i++) for (let j = 1; j <= b.length; j++) {
      d[i][j] = Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + (a[i - 1] === b[j - 1] ? 0 : 1));
    }
    return d[a.length][b.length];
  };
  const paused = () => process.env.EMAIL_PAUSED === '1';
  const PAUSE_TEXT = 'Registreren en wachtwoord vergeten zijn tijdelijk uit. Je kunt wel inloggen.';

  on('GET', '/api/auth/config', () => ({ email_paused: paused(), message: paused() ? PAUSE_TEXT : null }), { public: true });
  on('POST', '/api/auth/signup', ({ body, req }) => {
    if (paused()) fail(503, 'Registreren is tijdelijk uitgeschakeld.', { email_paused: true });
    S.limit(`signup:${req.socket.remoteAddress}`, 20, 600000);
    const email = lower(body.email);
    if (!S.isEmail(email)) fail(400, 'Vul een geldig e-mailadres in.');
    const naam = text(pick(body, 'naam', 'name'), 80, 'je naam', 1);
    if (String(body.password || '').length < 8) fail(400, 'Je wachtwoord moet minimaal 8 tekens hebben.');
    const domain = email.split('@')[1];
    const near = TYPO_DOMAINS.find((d) => d !== domain && distance(d, domain) <= 2);
    if (near && !TYPO_DOMAINS.includes(domain) && body.emailConfirmed !== true) {
      const suggestion = `${email.split('@')[0]}@${near}`;
      fail(400, `Bedoelde je ${suggestion}?`, { code: 'email_suggestion', emailSuggestion: suggestion, needsConfirmation: true });
    }
    if (S.users.has(email)) fail(409, 'Er bestaat al een account met dit e-mailadres.');
    const u = S.newUser(email, naam, body.password);
    S.addEvent(u, 'account', 'signup', 'Account aangemaakt');
    return { message: 'Je account is aangemaakt. Je kunt nu inloggen.' };
  }, { public: true });
  on('POST', '/api/auth/signin', ({ body, res, base }) => {
    const email = lower(body.email);
    if (!email || !body.password) fail(400, 'Vul je e-mailadres en wachtwoord in.');
    S.limit(`signin:${email}`, 10, 300000);
    const u = S.users.get(email);
    if (!u || !S.checkSecret(body.password, u.pass)) fail(401, 'Onjuiste e-mail of wachtwoord.');
    S.startSession(res, u.email, !!u.totp);
    S.addEvent(u, 'account', 'signin', u.totp ? 'Ingelogd, tweede stap gevraagd' : 'Ingelogd', u.totp ? 'pending' : 'ok');
    if (u.totp) fail(403, 'Tweestapsverificatie is nodig.', { mfa_required: true });
    return { message: 'Ingelogd.', user: S.userDto(u, base) };
  }, { public: true });
  on('GET', '/api/auth/me', ({ user, base }) => S.userDto(user, base));
  on('POST', '/api/auth/forgot-password', ({ body, base }) => {
    if (paused()) fail(503, 'Wachtwoord vergeten is tijdelijk uitgeschakeld.', { email_paused: true });
    const email = lower(body.email);
    if (!S.isEmail(email)) fail(400, 'Vul een geldig e-mailadres in.');
    S.limit(`forgot:${email}`, 3, 900000);
    if (S.users.has(email)) console.log(`[mail to ${email}] reset link: ${base}/reset-password?token=${crypto.randomBytes(16).toString('hex')} (the stand-in has no reset page)`);
    return { message: 'Als dit e-mailadres bekend is, ontvang je een bericht.' };
  }, { public: true });
  // Browser login (a sign-in service; plain stand-in): /login?mobile=1 shows a form; a correct sign-in
  // redirects to the app's link velvara://auth?code=… with a one-time code, valid 5 minutes, that
  // the app trades at /api/auth/mobile/exchange for the session cookie.
  const mobileCodes = new Map(); // code -> { email, created }
  const loginPage = (res, status, error = '') => S.send(res, status, `<!doctype html><html lang="nl"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width"><title>Inloggen</title></head><body><h1>Inloggen</h1>${error ? `<p>${error}</p>` : ''}
<form method="post" action="/login?mobile=1"><input name="email" type="email" placeholder="E-mailadres" required>
<input name="password" type="password" placeholder="Wachtwoord" required><button>Inloggen</button></form></body></html>`,
  { 'Content-Type': 'text/html; charset=utf-8' });
  on('GET', '/login', ({ res }) => loginPage(res, 200), { public: true });
  on('POST', '/login', ({ body, res }) => {
    const u = S.users.get(lower(body.email));
    if (!u || !body.password || !S.checkSecret(body.password, u.pass)) return loginPage(res, 401, 'Onjuiste e-mail of wachtwoord.');
    const code = crypto.randomBytes(18).toString('base64url');
    mobileCodes.set(code, { email: u.email, created: Date.now() });
    S.send(res, 302, '', { Location: `velvara://auth?code=${code}` });
  }, { public: true });
  on('POST', '/api/auth/mobile/exchange', ({ body, res, base }) => {
    const code = String(body.code || '');
    const entry = mobileCodes.get(code);
    mobileCodes.delete(code);
    const u = entry && Date.now() - entry.created < 300000 && S.users.get(entry.email);
    if (!u) fail(400, 'Inloggen via de browser is mislukt.');
    S.startSession(res, u.email, !!u.totp);
    S.addEvent(u, 'account', 'signin', u.totp ? 'Ingelogd via de browser, tweede stap gevraagd' : 'Ingelogd via de browser', u.totp ? 'pending' : 'ok');
    return { message: 'Ingelogd.', user: S.userDto(u, base), mfa_verified: !u.totp };
  }, { public: true });
  on('POST', '/api/auth/mobile/mfa/start', () => fail(501, 'Passkeys bestaan niet in deze stand-in.'), { mfa: true });
  const verified = (session, u, how) => {
    session.mfaPending = false;
    S.addEvent(u, 'account', 'mfa', `Tweede stap gelukt (${how})`);
    return { message: 'Verificatie gelukt.' };
  };
  on('POST', '/api/2fa/totp/verify-login', ({ body, user, session, sid }) => {
    if (!session.mfaPending) return { message: 'Je bent al geverifieerd.' };
    S.limit(`mfa:${sid}`, 6, 300000, 'Te veel pogingen. Wacht een paar minuten.');
    if (!/^\d{6}$/.test(String(body.code || '').trim()) || !S.checkTotp(user, String(body.code).trim())) fail(400, 'Deze code klopt niet.');
    return verified(session, user, 'app');
  }, { mfa: true });
  on('POST', '/api/2fa/backup-code/verify', ({ body, user, session, sid }) => {
    if (!session.mfaPending) return { message: 'Je bent al geverifieerd.' };
    S.limit(`mfa:${sid}`, 6, 300000, 'Te veel pogingen. Wacht een paar minuten.');
    const code = String(body.code || '').toUpperCase().replace(/[^A-Z0-9]/g, '');
    const hit = user.backupCodes.find((c) => !c.used && S.checkSecret(code, c.hash));
    if (!hit) fail(400, 'Deze back-upcode klopt niet of is al gebruikt.');
    hit.used = true;
    return verified(session, user, 'back-upcode');
  }, { mfa: true });
  on('GET', '/auth/logout', ({ res, sid }) => {
    if (sid) {
      S.endSession(res, sid);
      for (const s of S.io.sockets.sockets.values()) if (s.data.sid === sid) s.disconnect(true);
    }
    return { message: 'Je bent uitgelogd.' };
  }, { public: true });
  const deletions = new Map();
  on('POST', '/api/account/delete', ({ body, user, base }) => {
    if (lower(body.confirm) !== user.email) fail(400, 'Bevestig met je eigen e-mailadres.');
    const token = crypto.randomBytes(16).toString('hex');
    deletions.set(token, user.email);
    console.log(`[mail to ${user.email}] confirm deletion: ${base}/api/account/delete/confirm?token=${token}`);
    S.addEvent(user, 'account', 'delete-request', 'Verwijderen aangevraagd', 'pending');
    return { message: 'We hebben een bevestigingsmail gestuurd.' };
  });
  on('GET', '/api/account/delete/confirm', ({ query }) => {
    const email = deletions.get(query.token);
    if (!email) fail(410, 'Deze link is verlopen.');
    deletions.delete(query.token);
    for (const c of S.crewsOf(email)) leaveCrew(c, email);
    for (const [sid, s] of S.sessions) if (s.email === email) S.sessions.delete(sid);
    for (const o of S.users.values()) o.bikeFriends.delete(email);
    S.users.delete(email);
    return { message: 'Je account is verwijderd.' };
  }, { public: true });

  // ============================================================ profile and school
  on('GET', '/api/profile', ({ user, query, base }) => {
    const other = query.email && S.users.get(lower(query.email));
    if (query.email && !other) fail(404, 'Dit profiel bestaat niet.');
    if (!other || other === user) return S.userDto(user, base);
    return { email: other.email, naam: other.naam, klas: other.klas, richting: other.richting, bio: other.bio,
      favorite_activities: other.activities, avatar_url: S.avatarUrl(other, base), show_avatar: other.showAvatar };
  });
  on('POST', '/api/profile/avatar', ({ body, user, base }) => {
    const data = Buffer.from(String(body.avatarBase64 || ''), 'base64');
    const jpeg = data[0] === 0xff && data[1] === 0xd8;
    const png = data.slice(0, 4).toString('hex') === '89504e47';
    if (!jpeg && !png) fail(400, 'Dit is geen geldige afbeelding.');
    if (data.length > 2 * 1024 * 1024) fail(413, 'Deze foto is groter dan 2 MB.');
    if (user.avatarId) S.uploads.delete(user.avatarId);
    user.avatarId = S.nextId();
    S.uploads.set(user.avatarId, { id: user.avatarId, owner: user.email, kind: 'avatar', name: 'avatar', mime: jpeg ? 'image/jpeg' : 'image/png', data });
    S.emitUser(user.email, 'avatar-updated');
    for (const c of S.crewsOf(user.email)) S.io.to(`crew:${c.id}`).emit('avatar-updated', {});
    return { message: 'Avatar bijgewerkt.', avatar_url: S.avatarUrl(user, base) };
  });
  on('POST', '/api/profile/update', ({ body, user }) => {
    if (body.bio !== undefined && body.bio !== null) user.bio = text(body.bio, 200, 'Je bio');
    if (body.klas !== undefined) user.klas = body.klas === null ? null : text(body.klas, 20, 'Je klas') || null;
    if (body.subschool_id !== undefined) user.subschoolId = body.subschool_id;
    if (body.favorite_activities != null) {
      if (!Array.isArray(body.favorite_activities)) fail(400, 'Activiteiten moeten een lijst zijn.');
      user.activities = [...new Set(body.favorite_activities.map((a) => text(a, 30, 'Een activiteit')).filter(Boolean))].slice(0, 20);
    }
    if (body.push_notifications_enabled != null) user.pushEnabled = bool(body.push_notifications_enabled, 'push_notifications_enabled');
    if (body.crew_status_detail != null) user.crewStatusDetail = bool(body.crew_status_detail, 'crew_status_detail') ? 1 : 0;
    if (body.show_avatar != null) user.showAvatar = bool(body.show_avatar, 'show_avatar');
    S.addEvent(user, 'profile', 'update', 'Profiel bijgewerkt');
    return { message: 'Profiel bijgewerkt.', bio: user.bio, klas: user.klas, subschool_id: user.subschoolId,
      favorite_activities: JSON.stringify(user.activities), crew_status_detail: user.crewStatusDetail };
  });
  on('POST', '/api/set-klas', ({ body, user }) => { user.klas = text(body.klas, 20, 'je klas', 1); return { message: 'Klas opgeslagen.' }; });
  on('POST', '/api/set-richting', ({ body, user }) => { user.richting = text(body.richting, 40, 'Je richting') || null; return { message: 'Richting opgeslagen.' }; });
  on('GET', '/api/school/status', ({ user }) => {
    const s = S.school(user);
    return { school_verified: s.verified, school_id: s.id, school_name: s.name, school_domain: s.verified ? s.domain : null,
      school_pending: false, needs_onboarding: !user.klas, account_domain: s.domain };
  });

  // ============================================================ roster
  const PLATFORMS = ['zermelo', 'somtoday', 'magister'];
  const rosterState = (u) => {
    const r = u.roster; const p = r && r.platform; const s = S.school(u);
    return { email: u.email, domain: s.domain, tenant_configured: true, roster_platform: p || null, school_name: s.name,
      zermelo_portal_url: null, zermelo_linked: p === 'zermelo', zermelo_ical_url: p === 'zermelo' ? r.url : null,
      somtoday_linked: p === 'somtoday', magister_linked: false, magister_ical_linked: p === 'magister' && r.source === 'ical',
      magister_html_upload: p === 'magister' && r.source === 'html', magister_school_url: null };
  };
  const weekJson = (u) => {
    const out = {}; const today = S.ymd();
    for (let i = 0; i < 7; i++) { const d = ical.addDays(today, i); out[ical.DUTCH_DAYS[ical.weekday(d)]] = S.lessonsOn(u, d).map(S.lessonDto); }
    return out;
  };
  const rosterChanged = (u, what) => {
    S.emitUser(u.email, 'schedule-updated');
    for (const f of u.bikeFriends) S.emitUser(f, 'bike-friend-updated');
    S.addEvent(u, 'roster', what, `Rooster: ${what}`, 'ok', { lessons_today: S.lessonsOn(u, S.ymd()).length });
  };
  const loadIcal = async (u, platform, url) => {
    S.emitUser(u.email, 'scraping-started', { message: 'Rooster ophalen…' });
    try {
      const events = await S.fetchIcal(url);
      u.roster = { platform, source: 'ical', url, events, scrapedAt: S.iso(), lastRefresh: S.now().getTime() };
    } catch (e) {
      S.addEvent(u, 'roster', 'fetch', e.message, 'failed');
      throw e;
    }
  };
  on('GET', '/api/roster/state', ({ user }) => rosterState(user));
  on('POST', '/api/roster/:platform/connect', async ({ params, body, user }) => {
    const platform = lower(params.platform);
    if (!PLATFORMS.includes(platform)) fail(404, 'Onbekend roosterplatform.');
    const url = String(pick(body, 'url', 'icalUrl', 'ical_url', 'link') || '').trim();
    if (!url) fail(400, 'Plak eerst je iCal-link.');
    if (!/^(https?|webcal):\/\/[^\s/]+/i.test(url)) fail(400, 'Dit is geen geldige iCal-link.');
    S.limit(`roster:${user.email}`, 10, 60000);
    await loadIcal(user, platform, url);
    rosterChanged(user, 'connect');
    return { message: 'Rooster gekoppeld.' };
  });
  on('POST', '/api/roster/refresh', async ({ body, user }) => {
    const r = user.roster;
    if (!r) fail(400, 'Er is nog geen rooster gekoppeld.');
    let message = 'Rooster vernieuwd.'; let cached = false;
    if (r.source === 'html') { message = 'Dit rooster is geïmporteerd; importeer het opnieuw om het te verversen.'; cached = true; }
    else if (body.force !== true && S.now().getTime() - r.lastRefresh < 60000) { message = 'Je rooster is net nog ververst.'; cached = true; }
    else { await loadIcal(user, r.platform, r.url); rosterChanged(user, 'refresh'); }
    return { message, cached, html_upload: r.source === 'html', dailyLessons: S.lessonsOn(user, S.ymd()).map(S.lessonDto),
      schedule: { officialName: user.naam, klas: user.klas, scrapedAt: user.roster.scrapedAt, schedule: weekJson(user), source: user.roster.platform } };
  });
  on('POST', '/api/roster/disconnect', ({ user }) => {
    if (!user.roster) fail(400, 'Er is geen rooster gekoppeld.');
    user.roster = null;
    rosterChanged(user, 'disconnect');
    return { message: 'Koppeling verbroken.' };
  });
  on('POST', '/api/schedule/upload-html', ({ body, user }) => {
    const f = body.htmlFile;
    if (!f || typeof f !== 'object') fail(400, 'Kies een HTML-bestand.');
    if (f.data.length > 10 * 1024 * 1024) fail(413, 'Dit bestand is groter dan 10 MB.');
    const events = ical.parseHtmlRoster(f.data.toString('utf8'), S.ymd());
    if (!events.length) fail(422, 'In dit bestand staat geen rooster.');
    user.roster = { platform: 'magister', source: 'html', url: null, events, scrapedAt: S.iso(), lastRefresh: S.now().getTime() };
    rosterChanged(user, 'upload-html');
    return { message: 'Rooster geïmporteerd.', appointments: events.length };
  });
  on('GET', '/api/schedule/status', ({ user }) => {
    const st = S.status(user); const t = S.now(); const weekday = t.getDay() >= 1 && t.getDay() <= 5;
    return { type: st.status || (weekday ? 'ONBEKEND' : 'WEEKEND'), chatLocked: S.locked(user), isWeekday: weekday,
      currentTime: S.hm(t), hasPersonalSchedule: S.hasRoster(user), personalStatus: st.status };
  });
  const icalLinks = (u, base) => {
    if (!u.icalToken) u.icalToken = crypto.randomBytes(18).toString('base64url');
    const url = `${base}/api/ical/feed/${u.icalToken}`;
    return { url, webcal: url.replace(/^https?:/, 'webcal:'), token: u.icalToken };
  };
  on('GET', '/api/ical/token', ({ user, base }) => icalLinks(user, base));
  on('POST', '/api/ical/token/rotate', ({ user, base }) => { user.icalToken = null; return { message: 'Nieuwe link gemaakt.', ...icalLinks(user, base) }; });
  on('GET', '/api/ical/feed/:token', ({ params, res }) => {
    const u = [...S.users.values()].find((x) => x.icalToken && x.icalToken === params.token);
    if (!u) fail(404, 'Niet gevonden.');
    const lessons = [];
    for (let i = -7; i <= 28; i++) lessons.push(...S.lessonsOn(u, ical.addDays(S.ymd(), i)));
    S.send(res, 200, ical.toIcs(lessons, `Rooster ${u.naam}`), { 'Content-Type': 'text/calendar; charset=utf-8' });
  }, { public: true });

  // ============================================================ homework
  const hwId = (key) => {
    if (!S.hwIds.has(key)) { const id = S.nextId(); S.hwIds.set(key, id); S.hwKeys.set(id, key); }
    return S.hwIds.get(key);
  };
  const hwItem = (viewer, owner, l, sharedBy) => {
    const id = hwId(`${owner.email}|${l.key}`);
    const done = viewer.hwDone.get(id) || null;
    return {
      id, date: l.date, weekday: ical.DUTCH_DAYS[ical.weekday(l.date)], lesson_number: l.hour, starts_at: l.start, ends_at: l.end,
      subject: l.subject, teachers: l.teacher, room: l.room, type: l.hw.type, body_text: l.description, homework_text: l.hw.text,
      has_homework: !!l.hw.text, urls: l.hw.urls,
      bring_items: l.hw.bring.map((name) => ({ name, status: viewer.bring.get(`${l.date}|${lower(name)}`) || 'suggested' })),
      done: !!done, done_at: done, shared_by: sharedBy, created_at: l.at || owner.roster.scrapedAt, updated_at: l.at || owner.roster.scrapedAt,
    };
  };
  const hasHw = (l) => l.hw.text || l.hw.bring.length;
  on('GET', '/api/homework', ({ query, user }) => {
    const today = S.ymd();
    const okDate = (d) => /^\d{4}-\d{2}-\d{2}$/.test(d || '');
    const from = okDate(query.from) ? query.from : ical.addDays(today, -7);
    let to = okDate(query.to) ? query.to : ical.addDays(today, 21);
    if (ical.daysBetween(from, to) > 62) to = ical.addDays(from, 62);
    const sharing = S.classmates(user).filter((o) => o !== user && o.homeworkShare && S.hasRoster(o));
    const items = [];
    for (let d = from; d <= to; d = ical.addDays(d, 1)) {
      const mine = S.lessonsOn(user, d);
      for (const l of mine) {
        if (hasHw(l)) { items.push(hwItem(user, user, l, null)); continue; }
        for (const o of sharing) {
          const theirs = S.lessonsOn(o, d).find((x) => hasHw(x) && lower(x.subject) === lower(l.subject));
          if (theirs) { items.push(hwItem(user, o, theirs, o.naam)); break; }
        }
      }
      for (const h of user.pdfHw.filter((x) => x.date === d)) {
        const l = mine.find((x) => lower(x.subject) === lower(h.subject)) || { date: d, subject: h.subject, teacher: null, room: null, description: null };
        items.push({ ...hwItem(user, user, { ...l, key: `pdf|${h.id}`, at: h.at, hw: { type: h.type, text: h.text, urls: [], bring: [] } }, null), upload_id: h.uploadId });
      }
      if (!S.hasRoster(user)) {
        const seen = new Set();
        for (const o of sharing) for (const l of S.lessonsOn(o, d).filter(hasHw)) {
          if (!seen.has(lower(l.subject))) { seen.add(lower(l.subject)); items.push(hwItem(user, o, l, o.naam)); }
        }
      }
    }
    const r = user.roster;
    return {
      items, from, to, coveredTo: r ? to : user.pdfHw.map((h) => h.date).sort().pop() || null, hasMagisterIcal: !!r && r.platform === 'magister' && r.source === 'ical',
      isMagister: !!r && r.platform === 'magister', sharedCount: sharing.length,
      lastUpload: user.hwUpload || (r ? { id: 0, covered_from: from, covered_to: to, lesson_count: 0, homework_count: items.length, created_at: r.scrapedAt, origin: r.source, shared: false, uploaded_by: user.email } : null),
      classSharing: { available: !!user.klas, enabled: user.homeworkShare, klas: user.klas, school: S.school(user).name,
        reason: user.klas ? null : 'Delen kan pas als je school en klas kloppen.' },
    };
  });
  on('PATCH', '/api/homework/:id', ({ params, body, user }) => {
    const id = +params.id;
    if (!S.hwKeys.has(id)) fail(404, 'Dit huiswerk bestaat niet.');
    const done = bool(body.done, 'done');
    if (done) user.hwDone.set(id, S.iso()); else user.hwDone.delete(id);
    return { id, done, done_at: user.hwDone.get(id) || null };
  });
  on('POST', '/api/homework/confirm', ({ body, user }) => {
    if (!/^\d{4}-\d{2}-\d{2}$/.test(body.date || '')) fail(400, 'Ongeldige datum.');
    if (!Array.isArray(body.items) || !body.items.length) fail(400, 'Geen items.');
    for (const it of body.items) {
      if (!['confirmed', 'suggested', 'dismissed'].includes(it.status)) fail(400, 'Onbekende status.');
      user.bring.set(`${body.date}|${lower(text(it.name, 60, 'een item', 1))}`, it.status);
    }
    return { message: 'Meeneemlijst bijgewerkt.' };
  });
  // Afsprakenlijst (PDF): text lines "<date> <subject>: <task>" become homework. Text is read from the
  // content streams (uncompressed or FlateDecode) by their string operators; no full PDF parser.
  const pdfText = (buf) => {
    const raw = buf.toString('latin1'); const lines = []; const re = /stream\r?\n/g;
    const unesc = (t) => t.slice(1, -1).replace(/\\([0-7]{1,3}|\r?\n|[\s\S])/g, (_, e) => (/^[0-7]/.test(e) ? String.fromCharCode(parseInt(e, 8))
      : ({ n: '\n', r: '\n', t: ' ', b: '', f: '' })[e] ?? (/\n/.test(e) ? '' : e)));
    for (let m; (m = re.exec(raw));) {
      const end = raw.indexOf('endstream', re.lastIndex);
      if (end < 0) break;
      const dict = raw.slice(raw.lastIndexOf('obj', m.index), m.index);
      let data = Buffer.from(raw.slice(re.lastIndex, end), 'latin1');
      re.lastIndex = end + 9;
      if (/FlateDecode/.test(dict)) { try { data = zlib.inflateSync(data, { finishFlush: zlib.constants.Z_SYNC_FLUSH }); } catch { continue; } }
      else if (/\/Filter/.test(dict)) continue;
      let cur = '';
      for (const [t] of data.toString('latin1').matchAll(/\((?:\\[\s\S]|[^\\)])*\)|(?<=\s)(?:Td|TD|T\*|Tm|ET|'|")(?=\s|$)/g)) {
        if (t[0] === '(') cur += unesc(t); else { lines.push(...cur.split('\n')); cur = ''; }
      }
      lines.push(...cur.split('\n'));
    }
    return lines.map((l) => l.replace(/\s+/g, ' ').trim()).filter(Boolean);
  };
  const pdfDate = (s) => {
    let [y, mo, d] = s.split(/[-/.]/).map(Number);
    if (!/^\d{4}/.test(s)) { [d, mo, y] = [y, mo, d]; y = !y ? S.now().getFullYear() : y < 100 ? 2000 + y : y; }
    const dt = new Date(y, mo - 1, d, 12);
    return dt.getMonth() === mo - 1 && dt.getDate() === d ? S.ymd(dt) : null;
  };
  on('POST', '/api/homework/upload', ({ body, user }) => {
    const f = body.pdfFile;
    if (!f || typeof f !== 'object') fail(400, 'Kies een PDF-bestand.');
    if (f.data.length > 10 * 1024 * 1024) fail(413, 'Dit bestand is groter dan 10 MB.');
    if (f.data.subarray(0, 5).toString('latin1') !== '%PDF-') fail(400, 'Dit is geen PDF-bestand.');
    S.limit(`hwpdf:${user.email}`, 10, 60000);
    const uploadId = S.nextId(); const at = S.iso();
    S.uploads.set(uploadId, { id: uploadId, owner: user.email, kind: 'homework', name: String(f.name || 'afsprakenlijst.pdf'), mime: 'application/pdf', data: f.data });
    const found = [];
    for (const line of pdfText(f.data)) {
      const m = /^(?:[a-z]{2,9}\.?,?\s+)?(\d{4}-\d{1,2}-\d{1,2}|\d{1,2}[-/.]\d{1,2}(?:[-/.]\d{2,4})?)\s+([^:]{2,40}?)\s*:\s*(.{2,})$/i.exec(line);
      const date = m && pdfDate(m[1]);
      if (date) found.push({ id: S.nextId(), uploadId, at, date, subject: m[2], text: m[3], type: /\b(toets|proefwerk|so)\b/i.test(m[3]) ? 'toets' : 'huiswerk' });
    }
    const dates = found.map((h) => h.date).sort();
    // The new list replaces earlier homework from a list on the dates it covers.
    if (found.length) user.pdfHw = [...user.pdfHw.filter((h) => h.date < dates[0] || h.date > dates[dates.length - 1]), ...found];
    user.hwUpload = { id: uploadId, covered_from: dates[0] || null, covered_to: dates[dates.length - 1] || null, lesson_count: 0,
      homework_count: found.length, created_at: at, origin: 'pdf', shared: false, uploaded_by: user.email };
    S.addEvent(user, 'homework', 'upload', `Afsprakenlijst geïmporteerd (${found.length} items)`);
    return { message: found.length ? `Afsprakenlijst geïmporteerd: ${found.length} huiswerkitem${found.length > 1 ? 's' : ''} gevonden.`
      : 'Afsprakenlijst opgeslagen, maar er staan geen leesbare regels als "15-01 Wiskunde: opgave 3" in.' };
  });
  on('POST', '/api/settings/homework-share', ({ body, user }) => {
    const enabled = bool(pick(body, 'enabled', 'share', 'shareWithClass'), 'enabled');
    if (enabled && !user.klas) fail(400, 'Delen kan pas als je school en klas kloppen.');
    user.homeworkShare = enabled;
    return { enabled, message: enabled ? 'Je deelt je huiswerk met je klas.' : 'Delen met je klas staat uit.' };
  });

  // ============================================================ pack
  on('GET', '/api/pack', ({ user }) => ({ state: user.pack }));
  on('PUT', '/api/pack', ({ body, user }) => {
    const st = body.state;
    if (!st || typeof st !== 'object' || Array.isArray(st)) fail(400, 'Geen geldige tasstatus.');
    if (user.pack && +st.updatedAt < +user.pack.updatedAt) return { message: 'Er staat al een nieuwere tas op de server.' };
    user.pack = st;
    return { message: 'Tas opgeslagen.' };
  });

  // ============================================================ crews
  const crewById = (id) => S.crews.get(String(id || '').trim().toUpperCase());
  const memberCrew = (u, id) => {
    const c = crewById(id);
    if (!c) fail(404, 'Deze crew bestaat niet.');
    if (!c.members.includes(u.email)) fail(403, 'Je zit niet in deze crew.');
    return c;
  };
  const mutation = (u, message) => {
    const a = S.activeCrew(u);
    return { message, crewId: a ? a.id : null, displayName: a ? a.name : null, isOwner: !!a && a.owner === u.email,
      joinedCrew: a ? a.id : null, crews: S.crewsOf(u.email).map((c) => S.crewSummary(c, u.email)) };
  };
  const crewName = (v) => {
    const n = String(v || '').trim();
    if (n.length < 3 || n.length > 40) fail(400, 'Een crewnaam heeft 3–40 tekens.');
    return n;
  };
  /** A free place goes to the oldest waiting join request. */
  const admitWaiting = (c) => {
    while (c.pending.length && c.members.length < S.CREW_CAP) {
      const u = S.users.get(c.pending.shift().email);
      if (!u) continue;
      c.members.push(u.email);
      if (!S.activeCrew(u)) u.activeCrew = c.id;
      S.addEvent(u, 'crew', 'join', `Crew ${c.name} betreden (aanvraag)`);
      S.notify(u.email, { title: c.name, body: 'Er is plek: je zit nu in de crew.', url: '/dashboard?panel=crew', tag: `crew-${c.id}` }, 'crew');
    }
  };
  function leaveCrew(c, email) {
    c.members = c.members.filter((m) => m !== email);
    c.pending = c.pending.filter((p) => p.email !== email);
    S.io.in(`user:${email}`).socketsLeave(`crew:${c.id}`);
    admitWaiting(c);
    if (!c.members.length) { S.crews.delete(c.id); S.chats.delete(c.id); S.posts.delete(c.id); return; }
    if (c.owner === email || !c.members.includes(c.owner)) c.owner = c.members[0];
  }
  const CODE_CHARS = 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789';
  const newCode = () => {
    let id;
    do id = Array.from(crypto.randomBytes(6), (b) => CODE_CHARS[b % 32]).join(''); while (S.crews.has(id));
    return id;
  };
  on('GET', '/api/crew/mine', ({ user }) => {
    const a = S.activeCrew(user);
    return { crews: S.crewsOf(user.email).map((c) => S.crewSummary(c, user.email)), joinedCrew: a ? a.id : null, isCrewOwner: !!a && a.owner === user.email };
  });
  on('GET', '/api/crew/members', ({ query, user, base }) => {
    const c = memberCrew(user, query.crewId);
    return { members: c.members.map((e) => S.users.get(e)).filter(Boolean).map((m) => ({
      email: m.email, naam: m.naam, isCrewOwner: c.owner === m.email, avatar_url: S.avatarUrl(m, base),
      richting: m.richting, eindTijd: S.lessonsOn(m, S.ymd()).filter((l) => !l.cancelled).map((l) => l.end).sort().pop() || null,
      klas: m.klas })) };
  });
  on('GET', '/api/crew/live-status', ({ query, user, base }) => {
    const c = memberCrew(user, query.crewId);
    return { members: c.members.map((e) => S.users.get(e)).filter(Boolean).map((m) => {
      const st = S.status(m); const detail = m.crewStatusDetail !== 0 && st.lesson;
      return { email: m.email, naam: m.naam, avatar_url: S.avatarUrl(m, base), status: st.status,
        lokaal: detail ? st.lesson.room : null, vak: detail ? st.lesson.subject : null };
    }) };
  });
  on('POST', '/api/crew/create', ({ body, user }) => {
    const name = crewName(pick(body, 'crewNaam', 'name'));
    if (S.crewsOf(user.email).length >= 10) fail(400, 'Je zit al in 10 crews.');
    const id = newCode();
    S.crews.set(id, { id, name, owner: user.email, members: [user.email], invites: [], pending: [] });
    user.activeCrew = id;
    S.addEvent(user, 'crew', 'create', `Crew ${name} aangemaakt`);
    return mutation(user, 'Crew aangemaakt.');
  });
  on('POST', '/api/crew/join', ({ body, user }) => {
    const code = String(body.crewId || '').replace(/[^A-Za-z0-9]/g, '');
    if (!code) fail(400, 'Vul een crewcode in.');
    S.limit(`join:${user.email}`, 10, 60000);
    const c = crewById(code);
    if (!c) fail(404, 'Er is geen crew met deze code.');
    if (!c.members.includes(user.email)) {
      if (c.members.length >= S.CREW_CAP) {
        // A full crew keeps the request; joinedCrew null tells the app it waits (see leaveCrew).
        if (!c.pending.some((p) => p.email === user.email)) c.pending.push({ email: user.email, code: c.id });
        S.addEvent(user, 'crew', 'join-request', `Aanvraag voor crew ${c.name}`, 'pending');
        return { ...mutation(user, `Deze crew is vol (${S.CREW_CAP} leden). Je aanvraag wacht op een vrije plek.`),
          crewId: c.id, displayName: c.name, isOwner: false, joinedCrew: null };
      }
      c.pending = c.pending.filter((p) => p.email !== user.email);
      c.members.push(user.email);
      for (const m of c.members) if (m !== user.email) S.notify(m, { title: c.name, body: `${user.naam} zit nu in je crew.`, url: '/dashboard?panel=crew', tag: `crew-${c.id}` }, 'crew');
    }
    user.activeCrew = c.id;
    S.addEvent(user, 'crew', 'join', `Crew ${c.name} betreden`);
    return mutation(user, 'Crew betreden.');
  });
  on('POST', '/api/crew/switch', ({ body, user }) => {
    const c = memberCrew(user, body.crewId);
    user.activeCrew = c.id;
    return mutation(user, 'Crew gewisseld.');
  });
  on('POST', '/api/crew/rename', ({ body, user }) => {
    const c = memberCrew(user, body.crewId);
    if (c.owner !== user.email) fail(403, 'Alleen de eigenaar kan de crew hernoemen.');
    c.name = crewName(body.displayName);
    return mutation(user, 'Crew hernoemd.');
  });
  on('POST', '/api/crew/leave', ({ body, user }) => {
    const c = body.crewId ? memberCrew(user, body.crewId) : S.activeCrew(user);
    if (!c) fail(400, 'Je zit nog niet in een crew.');
    leaveCrew(c, user.email);
    S.addEvent(user, 'crew', 'leave', `Crew ${c.name} verlaten`);
    return mutation(user, 'Crew verlaten.');
  });
  on('POST', '/api/crew/join/cancel', ({ body, user }) => {
    const code = String(body.crewId || '').replace(/[^A-Za-z0-9]/g, '').toUpperCase();
    // The request is found by the code it was made with, also after the crew got a new code.
    const c = [...S.crews.values()].find((x) => x.pending.some((p) => p.email === user.email && (p.code === code || x.id === code)));
    if (!c) fail(404, 'Er staat geen aanvraag open voor deze crew.');
    c.pending = c.pending.filter((p) => p.email !== user.email);
    S.addEvent(user, 'crew', 'join-cancel', `Aanvraag voor crew ${c.name} geannuleerd`);
    return mutation(user, 'Aanvraag geannuleerd.');
  });
  on('POST', '/api/crew/rotate-code', ({ body, user }) => {
    const c = body.crewId ? memberCrew(user, body.crewId) : S.activeCrew(user);
    if (!c) fail(400, 'Je zit nog niet in een crew.');
    if (c.owner !== user.email) fail(403, 'Alleen de eigenaar kan de crewcode vernieuwen.');
    // Crews are keyed by their code: move the crew, its chat and prikbord, active-crew choices and socket rooms.
    const old = c.id; const id = newCode();
    S.crews.delete(old); c.id = id; S.crews.set(id, c);
    for (const m of [S.chats, S.posts]) if (m.has(old)) { m.set(id, m.get(old)); m.delete(old); }
    for (const u of S.users.values()) if (u.activeCrew === old) u.activeCrew = id;
    S.io.in(`crew:${old}`).socketsJoin(`crew:${id}`);
    S.io.in(`crew:${old}`).socketsLeave(`crew:${old}`);
    for (const s of S.io.sockets.sockets.values()) if (s.data.crewId === old) s.data.crewId = id;
    for (const m of c.members) if (m !== user.email) S.notify(m, { title: c.name, body: `De crewcode is nu ${id}.`, url: '/dashboard?panel=crew', tag: `crew-${id}` }, 'crew');
    S.addEvent(user, 'crew', 'rotate-code', `Nieuwe code voor crew ${c.name}`);
    return { ...mutation(user, `Nieuwe crewcode: ${id}. De oude code werkt niet meer.`), crewId: id, displayName: c.name, isOwner: true };
  });
  on('POST', '/api/crew/invite', ({ body, user, base }) => {
    const email = lower(body.friendEmail);
    if (!S.isEmail(email)) fail(400, 'Vul een geldig e-mailadres in.');
    const c = S.activeCrew(user);
    if (!c) fail(400, 'Je zit nog niet in een crew.');
    if (c.members.includes(email)) fail(409, 'Deze persoon zit al in je crew.');
    S.limit(`crewinvite:${user.email}`, 20, 3600000);
    c.invites.push({ email, by: user.email, at: S.iso() });
    if (S.users.has(email)) S.notify(email, { title: 'Crew-uitnodiging', body: `${user.naam} nodigt je uit voor ${c.name}.`, url: `/register?crew=${c.id}`, tag: `crew-invite-${c.id}` }, 'crew');
    else console.log(`[mail to ${email}] crew invite: ${base}/register?crew=${c.id}`);
    return { message: `Uitnodiging verstuurd naar ${email}.` };
  });

  // ============================================================ prikbord and DMs
  const postDto = (p, base) => { const a = S.users.get(p.email); return { ...p, avatar_url: a ? S.avatarUrl(a, base) : null }; };
  on('GET', '/api/prikbord', ({ query, user, base }) => ({ posts: (S.posts.get(memberCrew(user, query.crewId).id) || []).map((p) => postDto(p, base)) }));
  on('POST', '/api/prikbord', ({ body, user, base }) => {
    const c = memberCrew(user, body.crewId);
    const t = String(pick(body, 'text', 'message') || '').trim();
    if (!t) fail(400, 'Je bericht is leeg.');
    if (t.length > 280) fail(400, 'Een bericht heeft maximaal 280 tekens.');
    if (S.locked(user)) fail(403, S.LOCK_PRIKBORD, { code: 'locked' });
    S.limit(`prikbord:${user.email}`, 5, 60000);
    const post = { id: String(S.nextId()), naam: user.naam, email: user.email, text: t, timestamp: S.iso() };
    const list = [post, ...(S.posts.get(c.id) || [])].slice(0, 100);
    S.posts.set(c.id, list);
    S.io.to(`crew:${c.id}`).emit('prikbord-update', { crewId: c.id });
    for (const f of user.bikeFriends) {
      const fu = S.users.get(f);
      if (fu && fu.bikePrikbordPush && c.members.includes(f)) S.notify(f, { title: `${user.naam} op het prikbord`, body: t, url: '/dashboard?panel=prikbord', tag: `fiets-prikbord-${post.id}` }, 'crew');
    }
    return { message: 'Bericht geplaatst.', post: postDto(post, base) };
  });
  on('DELETE', '/api/prikbord', ({ body, user }) => {
    const c = memberCrew(user, body.crewId);
    const list = S.posts.get(c.id) || [];
    const post = list.find((p) => p.id === String(body.postId));
    if (!post) fail(404, 'Dit bericht bestaat niet meer.');
    if (post.email !== user.email && c.owner !== user.email) fail(403, 'Je kunt alleen je eigen berichten verwijderen.');
    S.posts.set(c.id, list.filter((p) => p !== post));
    S.io.to(`crew:${c.id}`).emit('prikbord-update', { crewId: c.id });
    return { message: 'Bericht verwijderd.' };
  });
  on('GET', '/api/dm/contacts', ({ user, base }) => {
    const convs = [...S.dms.values()].filter((d) => (d.a === user.email || d.b === user.email) && d.messages.length);
    return { contacts: convs.map((d) => {
      const peer = S.users.get(d.a === user.email ? d.b : d.a); const last = d.messages[d.messages.length - 1];
      return { email: peer ? peer.email : null, naam: peer ? peer.naam : null, avatar_url: peer ? S.avatarUrl(peer, base) : null,
        conversationId: d.id, lastMessage: last.text || (last.attachment ? 'Bijlage' : ''), lastAt: last.timestamp };
    }).filter((c) => c.email).sort((a, b) => b.lastAt.localeCompare(a.lastAt)) };
  });
  on('POST', '/api/chat/upload', ({ body, user, base }) => {
    const f = body.file;
    if (!f || typeof f !== 'object') fail(400, 'Kies een bestand.');
    if (f.data.length > 10 * 1024 * 1024) fail(413, 'Dit bestand is groter dan 10 MB.');
    const id = S.nextId(); const name = String(f.name || 'bijlage').replace(/[/\\]/g, '_');
    const url = `${base}/uploads/${id}/${encodeURIComponent(name)}`;
    S.uploads.set(id, { id, owner: user.email, kind: 'chat', name, mime: f.type || 'application/octet-stream', data: f.data, url });
    return { attachment: { id, name, mime: f.type || 'application/octet-stream', size: f.data.length, url } };
  });

  // ============================================================ bike matching
  const BUFFER = 5;
  const departure = (start, min) => (start && min > 0 ? ical.fromMin(ical.toMin(start) - min - BUFFER) : null);
  /** Today while lessons remain, else the next date with lessons (up to 7 days ahead). */
  const bikeDay = (u) => {
    const today = S.ymd();
    const ls = S.lessonsOn(u, today).filter((l) => !l.cancelled);
    if (ls.length && S.hm() < ls[ls.length - 1].end) return today;
    for (let i = 1; i <= 7; i++) { const d = ical.addDays(today, i); if (S.lessonsOn(u, d).some((l) => !l.cancelled)) return d; }
    return today;
  };
  const dayTimes = (u, d) => { const ls = S.lessonsOn(u, d).filter((l) => !l.cancelled); return { start: ls[0] ? ls[0].start : null, end: ls.length ? ls[ls.length - 1].end : null }; };
  const dayLabel = (d) => { const n = ical.daysBetween(S.ymd(), d); return n === 0 ? 'vandaag' : n === 1 ? 'morgen' : ical.DUTCH_DAYS[ical.weekday(d)].toLowerCase(); };
  const refreshedAt = (u) => (u.roster ? new Date(u.roster.lastRefresh).toISOString() : null);
  on('GET', '/api/samen-fietsen/status', ({ user }) => {
    const day = bikeDay(user); const my = dayTimes(user, day);
    const friends = [...user.bikeFriends].map((e) => S.users.get(e)).filter(Boolean).map((f) => {
      const ft = dayTimes(f, day);
      const sameStart = !!my.start && my.start === ft.start; const sameEnd = !!my.end && my.end === ft.end;
      const diff = my.start && ft.start ? Math.abs(ical.toMin(my.start) - ical.toMin(ft.start)) : null;
      const message = !ft.start ? `${f.naam} heeft ${dayLabel(day)} geen lessen in het rooster.`
        : sameStart && sameEnd ? 'Heen en terug dezelfde tijden.' : sameStart ? `Jullie beginnen allebei om ${my.start}.`
          : !my.start ? `Jij hebt ${dayLabel(day)} geen lessen in het rooster.`
            : sameEnd ? `Jullie zijn allebei om ${my.end} uit.` : `Heen verschillen jullie ${diff} minuten.`;
      return { friendName: f.naam, friendEmail: f.email, match: sameStart || sameEnd, sameStart, sameEnd, myTime: my.start,
        friendTime: ft.start, myEnd: my.end, friendEnd: ft.end, message, myMinutes: user.fietsMinuten, friendMinutes: f.fietsMinuten,
        myDeparture: departure(my.start, user.fietsMinuten), friendDeparture: departure(ft.start, f.fietsMinuten),
        myLastRefresh: refreshedAt(user), friendLastRefresh: refreshedAt(f) };
    }).sort((a, b) => b.match - a.match);
    const first = friends[0];
    return {
      linked: S.hasRoster(user), friends, friendName: first ? first.friendName : null, friendEmail: first ? first.friendEmail : null,
      match: !!first && first.match, message: first ? first.message : (S.hasRoster(user) ? 'Nodig een fietsvriend uit.' : 'Koppel eerst je rooster.'),
      fietsMinuten: user.fietsMinuten, myDeparture: departure(my.start, user.fietsMinuten), myStart: my.start, myLastRefresh: refreshedAt(user),
      morning: S.hasRoster(user) ? { day: dayLabel(day), start: my.start, departure: departure(my.start, user.fietsMinuten),
        travelMinutes: user.fietsMinuten || null, bufferMinutes: BUFFER,
        friendsSameStart: friends.filter((f) => f.sameStart).map((f) => f.friendName.split(' ')[0]),
        friends: friends.map((f) => ({ name: f.friendName, email: f.friendEmail, start: f.friendTime, departure: f.friendDeparture, sameStart: f.sameStart, lastRefresh: f.friendLastRefresh })) } : null,
    };
  });
  on('POST', '/api/samen-fietsen/invite', ({ body, user }) => {
    const email = lower(pick(body, 'friendEmail', 'email'));
    if (!S.isEmail(email)) fail(400, 'Vul een geldig e-mailadres in.');
    if (email === user.email) fail(400, 'Je kunt jezelf niet uitnodigen.');
    const friend = S.users.get(email);
    if (!friend) fail(404, 'Er is geen account met dit e-mailadres.');
    if (user.bikeFriends.has(email)) fail(409, 'Jullie zijn al fietsvrienden.');
    const live = (i) => new Date(i.expiresAt) > S.now();
    const incoming = S.bikeInvites.find((i) => i.from === email && i.to === user.email && live(i));
    if (incoming) {
      S.bikeInvites = S.bikeInvites.filter((i) => i !== incoming);
      user.bikeFriends.add(email); friend.bikeFriends.add(user.email);
      for (const e of [email, user.email]) S.emitUser(e, 'bike-friend-updated');
      S.notify(email, { title: 'Fietsvriend gekoppeld', body: `${user.naam} fietst nu met je mee.`, url: '/dashboard?panel=fiets', tag: `fiets-${user.email}` }, 'crew');
      S.addEvent(user, 'bike', 'link', `Fietsvriend ${friend.naam} gekoppeld`);
      return { message: `Jullie zijn nu fietsvrienden.`, friendEmail: email, invited: false };
    }
    if (S.bikeInvites.some((i) => i.from === user.email && i.to === email && live(i))) fail(409, 'Je hebt deze persoon al uitgenodigd.');
    S.bikeInvites.push({ from: user.email, to: email, createdAt: S.iso(), expiresAt: S.iso(new Date(S.now().getTime() + 7 * 864e5)) });
    S.notify(email, { title: 'Fietsuitnodiging', body: `${user.naam} wil met je fietsen. Nodig terug uit om te koppelen.`, url: '/dashboard?panel=fiets', tag: `fiets-invite-${user.email}` }, 'crew');
    S.addEvent(user, 'bike', 'invite', `Fietsuitnodiging aan ${email}`, 'pending');
    return { message: 'Uitnodiging verstuurd.', friendEmail: email, invited: true };
  });
  on('GET', '/api/samen-fietsen/invites', ({ user }) => ({ invites: S.bikeInvites
    .filter((i) => i.to === user.email && new Date(i.expiresAt) > S.now())
    .map((i) => ({ friendEmail: i.from, createdAt: i.createdAt, expiresAt: i.expiresAt })) }));
  on('POST', '/api/samen-fietsen/unlink', ({ body, user }) => {
    const targets = body.friendEmail ? [lower(body.friendEmail)] : [...user.bikeFriends];
    if (!targets.length || !targets.every((e) => user.bikeFriends.has(e))) fail(404, 'Dit is geen fietsvriend van je.');
    for (const e of targets) {
      user.bikeFriends.delete(e);
      const f = S.users.get(e); if (f) f.bikeFriends.delete(user.email);
      S.emitUser(e, 'bike-friend-updated');
    }
    return { message: 'Fietsvriend ontkoppeld.' };
  });
  on('POST', '/api/samen-fietsen/sync', async ({ user }) => {
    const refresh = async (u, force) => {
      if (!u.roster) return 'no-roster';
      if (u.roster.source !== 'ical' || (!force && S.now().getTime() - u.roster.lastRefresh < 60000)) return 'cached';
      try { await loadIcal(u, u.roster.platform, u.roster.url); S.emitUser(u.email, 'schedule-updated'); return 'refreshed'; } catch { return 'failed'; }
    };
    if (!user.roster) fail(400, 'Koppel eerst je rooster.');
    S.limit(`bikesync:${user.email}`, 6, 60000);
    const own = await refresh(user, true);
    const friends = [];
    for (const e of user.bikeFriends) {
      const f = S.users.get(e);
      if (f) { friends.push({ email: e, status: await refresh(f, false) }); S.emitUser(e, 'bike-friend-updated'); }
    }
    return { message: own === 'failed' ? 'Je rooster kon niet worden ververst.' : 'Rooster gesynchroniseerd.', own: { success: own !== 'failed' }, friends };
  });
  on('POST', '/api/samen-fietsen/test-departure', ({ user }) => {
    if (!S.hasRoster(user)) fail(400, 'Koppel eerst je rooster.');
    if (!user.fietsMinuten) fail(400, 'Stel eerst je fietstijd in.');
    const today = S.ymd(); const day = bikeDay(user); const t = dayTimes(user, day);
    if (!t.start) fail(400, 'Er staan deze week geen lessen in je rooster.');
    const dep = departure(t.start, user.fietsMinuten);
    const first = S.lessonsOn(user, day).find((l) => !l.cancelled);
    S.notify(user.email, { title: `Vertrek om ${dep}`, body: `${first.subject} begint om ${t.start}. ${user.fietsMinuten} min fietsen.`, url: '/dashboard?panel=fiets', tag: `vertrek-${day}` });
    return { message: 'Testmelding verstuurd.', simulated: day !== today, start: t.start, departure: dep, travelMinutes: user.fietsMinuten };
  });
  on('POST', '/api/settings/fiets-minuten', ({ body, user }) => {
    const m = Number(pick(body, 'minutes', 'fietsMinuten', 'fiets_minuten', 'minuten'));
    if (!Number.isInteger(m)) fail(400, 'Vul een geldig aantal minuten in (0 = uit).');
    if (m !== 0 && (m < 5 || m > 60)) fail(400, 'Kies 0 (uit) of 5–60 minuten.');
    user.fietsMinuten = m;
    for (const f of user.bikeFriends) S.emitUser(f, 'bike-friend-updated');
    return { message: m ? 'Fietstijd opgeslagen.' : 'Vertrekmelding staat uit.', fietsMinuten: m, fiets_minuten: m };
  });
  on('POST', '/api/settings/fiets-forecast', ({ body, user }) => { user.fietsForecast = bool(body.enabled, 'enabled'); return { fiets_forecast_enabled: user.fietsForecast }; });
  on('POST', '/api/settings/bike-prikbord', ({ body, user }) => {
    user.bikePrikbordPush = bool(body.enabled, 'enabled');
    return { message: `Prikbordseintje van fietsmaatjes staat ${user.bikePrikbordPush ? 'aan' : 'uit'}.`, bikePrikbordPush: user.bikePrikbordPush, bike_prikbord_push: user.bikePrikbordPush };
  });

  // ============================================================ push (delivered as socket "native-notification")
  on('POST', '/api/push/prefs', ({ body, user }) => {
    for (const k of ['roster', 'gaps', 'crew']) {
      const v = pick(body, k, `push${k[0].toUpperCase()}${k.slice(1)}`);
      if (v !== undefined) user.pushCategories[k] = bool(v, k);
    }
    return { message: 'Voorkeur opgeslagen.', push_categories: user.pushCategories };
  });
  on('POST', '/api/push/recovery-dismiss', ({ user }) => { user.pushRecovery = false; user.pushEnabled = true; return { ok: true }; });
  on('POST', '/api/push/register', ({ body, user }) => { user.pushTokens.add(text(body.token, 4096, 'een token', 1)); return { message: 'Apparaat aangemeld voor meldingen.' }; });
  on('POST', '/api/push/unregister', ({ body, user }) => { user.pushTokens.delete(String(body.token || '')); return { message: 'Apparaat afgemeld voor meldingen.' }; });
  on('POST', '/api/push/test', async ({ body, user }) => {
    if (!user.pushEnabled) fail(400, 'Zet meldingen eerst aan.');
    S.notify(user.email, { title: 'Testmelding Velvara', body: 'Meldingen werken.', url: '/dashboard', tag: 'test' });
    const sockets = (await S.io.in(`user:${user.email}`).fetchSockets()).length;
    return { message: 'Testmelding verstuurd.', stats: { tokens: user.pushTokens.size, tokenKnown: user.pushTokens.has(String(body.token || '')), sockets } };
  });

  // ============================================================ lesuitval and lesson changes (per klas, decided by votes)
  const klasOf = (u) => { if (!u.klas) fail(400, 'Stel eerst je klas in bij je profiel.'); return S.klasKey(u); };
  const threshold = (klas) => Math.max(1, Math.min(3, [...S.users.values()].filter((o) => S.klasKey(o) === klas).length));
  const tally = (x) => { const v = [...x.votes.values()]; return { yes: v.filter((a) => a === 'yes').length, no: v.filter((a) => a === 'no').length }; };
  const classEmit = (klas, event, note, cat) => {
    for (const o of S.users.values()) {
      if (S.klasKey(o) !== klas) continue;
      S.emitUser(o.email, event);
      if (note) S.notify(o.email, note, cat);
    }
  };
  const voteOf = (v) => { if (v !== 'yes' && v !== 'no') fail(400, 'Stem ja of nee.'); return v; };
  const hourOf = (v, label) => { const h = Number(v); if (!Number.isInteger(h) || h < 1 || h > 12) fail(400, `Kies een geldig ${label}.`); return h; };
  const cancelDto = (c) => { const t = tally(c); return { id: c.id, lesson_hour: c.hour, teacher_code: c.teacherCode, yes_votes: t.yes, no_votes: t.no, status: c.status, reporter_email: c.reporter }; };
  const decideCancel = (c) => {
    const t = tally(c); const need = threshold(c.klas);
    if (t.yes >= need) {
      c.status = 'confirmed';
      classEmit(c.klas, 'schedule-updated', { title: 'Lesuitval bevestigd', body: `Uur ${c.hour} vervalt vandaag.`, url: '/dashboard', category: 'lesuitval', tag: `lesuitval-${c.id}` }, 'roster');
    } else if (t.no >= need) { c.status = 'rejected'; classEmit(c.klas, 'lesuitval-rejected'); return; }
    classEmit(c.klas, 'lesuitval-updated');
  };
  on('GET', '/api/lesuitval/class', ({ user }) => ({
    klas: user.klas, cancellations: user.klas ? S.lesuitval.filter((c) => c.klas === S.klasKey(user) && c.date === S.ymd()).map(cancelDto) : [] }));
  on('POST', '/api/lesuitval/report', ({ body, user }) => {
    const klas = klasOf(user); const hour = hourOf(body.lessonHour, 'lesuur'); const date = S.ymd();
    if (S.lesuitval.some((c) => c.klas === klas && c.date === date && c.hour === hour && c.status !== 'rejected')) fail(409, 'Dit uur is al gemeld.');
    if (S.hasRoster(user) && !S.lessonsOn(user, date).some((l) => l.hour === hour)) fail(400, 'Dit uur staat vandaag niet in je rooster.');
    S.limit(`lesuitval:${user.email}`, 5, 600000);
    const teacherCode = body.teacherCode ? text(body.teacherCode, 10, 'De docentcode') : null;
    const c = { id: S.nextId(), klas, date, hour, teacherCode, reporter: user.email, votes: new Map([[user.email, 'yes']]), status: 'pending' };
    S.lesuitval.push(c);
    for (const o of S.classmates(user)) {
      if (o !== user) S.notify(o.email, { title: 'Lesuitval gemeld', body: `${user.naam}: uur ${hour}${teacherCode ? ` (${teacherCode})` : ''} vervalt. Klopt dat?`, url: '/dashboard', category: 'lesuitval', tag: `lesuitval-${c.id}` }, 'roster');
    }
    decideCancel(c);
    S.addEvent(user, 'lesuitval', 'report', `Uur ${hour} gemeld als uitval`, c.status === 'pending' ? 'pending' : 'ok');
    return { message: c.status === 'confirmed' ? 'Lesuitval gemeld en bevestigd.' : 'Lesuitval gemeld.', id: c.id, status: c.status, yes_votes: tally(c).yes, no_votes: tally(c).no };
  });
  on('POST', '/api/lesuitval/vote', ({ body, user }) => {
    const klas = klasOf(user); const vote = voteOf(body.vote);
    const c = S.lesuitval.find((x) => x.id === Number(body.cancelledId));
    if (!c || c.klas !== klas) fail(404, 'Deze melding bestaat niet.');
    if (c.status !== 'pending') fail(409, 'Hierover is al besloten.');
    if (c.votes.has(user.email)) fail(409, 'Je hebt al gestemd.');
    c.votes.set(user.email, vote);
    decideCancel(c);
    return { message: 'Stem opgeslagen.', id: c.id, status: c.status, yes_votes: tally(c).yes, no_votes: tally(c).no };
  });

  const proposalDto = (p) => { const t = tally(p); const by = S.users.get(p.by); return {
    id: p.id, date: p.date, subject: p.subject, lessonHour: p.originalHour, status: p.status, submittedByName: by ? by.naam : null,
    yesVotes: t.yes, noVotes: t.no, changeDetails: { originalHour: p.originalHour, newHour: p.newHour, subject: p.subject,
      teacherCode: p.teacher, note: p.note, description: `${p.subject}: uur ${p.originalHour} → uur ${p.newHour}` } }; };
  const decideProposal = (p) => {
    const t = tally(p); const need = threshold(p.klas);
    if (t.yes >= need) { p.status = 'Approved'; classEmit(p.klas, 'schedule-updated', { title: 'Leswijziging', body: `${p.subject} verschuift van uur ${p.originalHour} naar uur ${p.newHour}.`, url: `/dashboard?proposal=${p.id}`, tag: `leswijziging-${p.id}` }, 'roster'); }
    else if (t.no >= need) p.status = 'Rejected';
    classEmit(p.klas, 'lesson-change-update');
  };
  S.expireProposals = () => {
    for (const p of S.proposals) if (p.status === 'Pending' && p.date < S.ymd()) { p.status = 'Expired'; classEmit(p.klas, 'lesson-change-expired'); }
  };
  on('GET', '/api/lesson-change/proposals', ({ user }) => {
    if (!user.klas) return { proposals: [], userVotes: {}, klas: null };
    const mine = S.proposals.filter((p) => p.klas === S.klasKey(user) && p.date >= ical.addDays(S.ymd(), -7));
    return { proposals: mine.map(proposalDto), klas: user.klas,
      userVotes: Object.fromEntries(mine.filter((p) => p.votes.has(user.email)).map((p) => [String(p.id), p.votes.get(user.email)])) };
  });
  on('POST', '/api/lesson-change/submit', ({ body, user }) => {
    const klas = klasOf(user);
    const originalHour = hourOf(body.originalHour, 'oorspronkelijk uur'); const newHour = hourOf(body.newHour, 'nieuw uur');
    if (originalHour === newHour) fail(400, 'Kies een ander uur dan het oorspronkelijke.');
    const subject = text(body.subject, 40, 'het vak', 1);
    S.limit(`proposal:${user.email}`, 5, 600000);
    const p = { id: S.nextId(), klas, date: S.ymd(), originalHour, newHour, subject, teacher: body.teacher ? text(body.teacher, 10, 'De docentcode') : null,
      note: body.note ? text(body.note, 200, 'De toelichting') : null, by: user.email, votes: new Map([[user.email, 'yes']]), status: 'Pending' };
    S.proposals.push(p);
    decideProposal(p);
    S.addEvent(user, 'lesson-change', 'submit', `Wijziging ${subject} doorgegeven`, p.status === 'Pending' ? 'pending' : 'ok');
    return { message: 'Wijziging doorgegeven.', id: p.id, status: p.status, yes_votes: tally(p).yes, no_votes: tally(p).no };
  });
  on('POST', '/api/lesson-change/vote', ({ body, user }) => {
    const klas = klasOf(user); const vote = voteOf(body.vote);
    const id = Number(pick(body, 'proposalId', 'submissionId', 'changeId', 'id'));
    const p = S.proposals.find((x) => x.id === id);
    if (!p || p.klas !== klas) fail(404, 'Deze wijziging bestaat niet.');
    if (p.status !== 'Pending') fail(409, 'Hierover is al besloten.');
    if (p.votes.has(user.email)) fail(409, 'Je hebt al gestemd.');
    p.votes.set(user.email, vote);
    decideProposal(p);
    return { message: 'Stem opgeslagen.', id: p.id, status: p.status, yes_votes: tally(p).yes, no_votes: tally(p).no };
  });

  // ============================================================ Feit of Fabel (statements come from pupils' submissions)
  const COOLDOWN_MS = (+process.env.FOF_COOLDOWN_MIN || 60) * 60000;
  const stDto = (s, reveal) => ({ id: s.id, statement: s.statement, category: s.category, is_fact: reveal ? s.isFact : null, explanation: reveal ? s.explanation : null });
  const daily = (list) => {
    if (!list.length) return null;
    const h = crypto.createHash('sha256').update(S.ymd()).digest().readUInt32BE(0);
    return list[h % list.length];
  };
  on('GET', '/api/feitofabel/today', ({ user }) => {
    const s = daily(S.statements.filter((x) => x.by !== user.email));
    if (!s) return { no_statement: true, already_voted: false, message: 'Er is nog geen stelling. Dien er zelf een in!' };
    const voted = s.votes.has(user.email);
    return { already_voted: voted, statement: stDto(s, voted), voted_fact: voted ? s.votes.get(user.email) : null, no_statement: false };
  });
  on('GET', '/api/feitofabel/public', ({ user }) => {
    const s = daily(S.statements);
    if (!s) return { no_statement: true, message: 'Er is nog geen stelling.' };
    return { statement: stDto(s, s.votes.has(user.email) || s.by === user.email), no_statement: false };
  });
  on('POST', '/api/feitofabel/vote', ({ body, user }) => {
    const s = S.statements.find((x) => x.id === String(body.statementId));
    if (!s) fail(404, 'Deze stelling bestaat niet.');
    if (s.by === user.email) fail(400, 'Je kunt niet op je eigen stelling stemmen.');
    if (s.votes.has(user.email)) fail(409, 'Je hebt al gestemd.');
    const votedFact = bool(body.votedFact, 'votedFact');
    s.votes.set(user.email, votedFact);
    const correct = votedFact === s.isFact;
    const votes = [...s.votes.values()];
    const share = Math.round(100 * votes.filter((v) => v === s.isFact).length / votes.length);
    // percentFact: the share of all voters so far who answered "feit" (Juist), 0–100.
    const percentFact = Math.round(100 * votes.filter((v) => v === true).length / votes.length);
    return { message: `${correct ? 'Goed!' : 'Helaas.'} Het is ${s.isFact ? 'een feit' : 'een fabel'}. ${share}% had het goed.`, correct, statement: stDto(s, true), percentFact };
  });
  on('GET', '/api/feitofabel/cooldown', ({ user }) => {
    const left = Math.max(0, user.fofLastSubmit + COOLDOWN_MS - S.now().getTime());
    return { on_cooldown: left > 0, remaining_ms: left, remaining_minutes: Math.ceil(left / 60000) };
  });
  on('POST', '/api/feitofabel/submit', ({ body, user }) => {
    const left = user.fofLastSubmit + COOLDOWN_MS - S.now().getTime();
    if (left > 0) fail(429, `Je kunt over ${Math.ceil(left / 60000)} minuten weer een stelling indienen.`, {}, { 'Retry-After': String(Math.ceil(left / 1000)) });
    const category = text(body.category, 40, 'een categorie', 1);
    const statement = text(body.statement, 280, 'Je stelling', 10);
    const explanation = text(body.explanation, 150, 'Je uitleg', 10);
    const isFact = bool(body.isFact, 'isFact');
    const s = { id: `s${S.nextId()}`, category, statement, explanation, isFact, by: user.email, created: S.iso(), votes: new Map() };
    S.statements.push(s);
    user.fofLastSubmit = S.now().getTime();
    S.addEvent(user, 'feitoflabel', 'submit', 'Stelling ingediend');
    return { message: 'Je stelling is ingediend.', submissionId: s.id };
  });

  // ============================================================ activity and bug reports
  on('GET', '/api/activity', ({ query, user }) => {
    const limit = Math.min(100, Math.max(1, +query.limit || 30));
    return { events: user.events.slice(0, limit), count: Math.min(limit, user.events.length) };
  });
  on('GET', '/api/activity/status', ({ user }) => {
    const r = user.roster; const school = S.school(user); const crew = S.activeCrew(user);
    const open = [];
    if (!r) open.push({ kind: 'roster', label: 'Koppel je rooster', hint: 'Zonder rooster werken wekker, pauzes en fietsen niet.', action: 'roster-connect' });
    if (!school.verified) open.push({ kind: 'school', label: 'Verifieer je school', hint: 'Gebruik je e-mailadres van school.', action: 'school-verify' });
    if (!user.klas) open.push({ kind: 'klas', label: 'Vul je klas in', hint: 'Nodig voor lesuitval, wijzigingen en huiswerk delen.', action: 'open-settings' });
    const votes = user.klas ? S.proposals.filter((p) => p.klas === S.klasKey(user) && p.status === 'Pending' && !p.votes.has(user.email)).length : 0;
    if (votes) open.push({ kind: 'lesson-change', label: `${votes} leswijziging${votes > 1 ? 'en' : ''} wacht op je stem`, hint: 'Stem in het rooster.', action: 'open-lesson-change' });
    const inv = S.bikeInvites.filter((i) => i.to === user.email && new Date(i.expiresAt) > S.now());
    if (inv.length) open.push({ kind: 'bike', label: 'Fietsuitnodiging', hint: inv.map((i) => i.from).join(', '), action: 'open-bike' });
    return {
      generated_at: S.iso(),
      roster: { platform: r ? r.platform : 'none', platform_label: r ? r.platform[0].toUpperCase() + r.platform.slice(1) : 'Niet gekoppeld', linked: !!r,
        last_refresh: r ? new Date(r.lastRefresh).toISOString() : null, scraped_at: r ? r.scrapedAt : null,
        lessons_today: S.lessonsOn(user, S.ymd()).length },
      school: { verified: school.verified, name: school.name, klas: user.klas },
      crew: crew ? { id: crew.id, name: crew.name, members: crew.members.length, is_owner: crew.owner === user.email } : null,
      open, open_count: open.length,
    };
  });
  on('POST', '/api/bug-report', ({ body, user, req }) => {
    S.limit(`bug:${user ? user.email : req.socket.remoteAddress}`, 5, 600000);
    const description = text(body.description, 4000, 'Je beschrijving', 10);
    const shot = body.screenshot && typeof body.screenshot === 'object' ? body.screenshot : null;
    if (shot && shot.data.length > 2 * 1024 * 1024) fail(413, 'De screenshot is groter dan 2 MB. Kies een kleinere afbeelding.');
    if (shot && !/^image\//.test(shot.type)) fail(400, 'De screenshot moet een afbeelding zijn.');
    const report = { id: S.nextId(), at: S.iso(), account: user ? user.email : null, description,
      naam: body.naam ? text(body.naam, 80, 'Je naam') : null, email: body.email ? text(body.email, 120, 'Je e-mailadres') : null,
      screenshot: shot ? { name: shot.name, type: shot.type, size: shot.data.length } : null };
    S.bugReports.push(report);
    console.log(`[bug report ${report.id}] ${JSON.stringify(report)}`);
    return { message: 'Bedankt! Je bugmelding is verzonden.' };
  }, { public: true });
};
