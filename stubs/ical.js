'use strict';
/*
 * Stand-in for the Velvara app's server, used for local runs and tests; not the real backend.
 * This file: reading a roster. It parses iCal (VEVENT with DTSTART/DTEND/DURATION, SUMMARY,
 * LOCATION, DESCRIPTION, STATUS, RRULE FREQ=DAILY|WEEKLY with INTERVAL/BYDAY/UNTIL/COUNT, EXDATE,
 * RECURRENCE-ID), a saved HTML timetable page, and writes an iCal export. Times are read as local
 * wall-clock times (a UTC "Z" time is converted to the server's time zone).
 */

const DAY_CODES = ['MO', 'TU', 'WE', 'TH', 'FR', 'SA', 'SU'];
const DUTCH_DAYS = ['Maandag', 'Dinsdag', 'Woensdag', 'Donderdag', 'Vrijdag', 'Zaterdag', 'Zondag'];

// --- Dates as 'YYYY-MM-DD' strings, computed at UTC noon so DST never shifts a day. ---
const toUTC = (s) => Date.UTC(+s.slice(0, 4), +s.slice(5, 7) - 1, +s.slice(8, 10), 12);
const fromUTC = (t) => new Date(t).toISOString().slice(0, 10);
const addDays = (s, n) => fromUTC(toUTC(s) + n * 864e5);
const daysBetween = (a, b) => Math.round((toUTC(b) - toUTC(a)) / 864e5);
const weekday = (s) => (new Date(toUTC(s)).getUTCDay() + 6) % 7; // 0 = Monday
const monday = (s) => addDays(s, -weekday(s));
const pad = (n) => String(n).padStart(2, '0');
const toMin = (t) => +t.slice(0, 2) * 60 + +t.slice(3, 5);
const fromMin = (m) => `${pad(Math.floor(m / 60) % 24)}:${pad(m % 60)}`;

function unescapeText(v) {
  return v.replace(/\\n/gi, '\n').replace(/\\([,;\\])/g, '$1');
}

/** "20240902T083000[Z]" or "20240902" → { date, time|null } in local wall-clock terms. */
function parseDateTime(value) {
  const m = /^(\d{4})(\d{2})(\d{2})(?:T(\d{2})(\d{2})(\d{2})?(Z)?)?$/.exec(value.trim());
  if (!m) return null;
  if (!m[4]) return { date: `${m[1]}-${m[2]}-${m[3]}`, time: null };
  if (m[7]) {
    const d = new Date(Date.UTC(+m[1], +m[2] - 1, +m[3], +m[4], +m[5], +(m[6] || 0)));
    return {
      date: `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())}`,
      time: `${pad(d.getHours())}:${pad(d.getMinutes())}`,
    };
  }
  return { date: `${m[1]}-${m[2]}-${m[3]}`, time: `${m[4]}:${m[5]}` };
}

function parseDuration(v) {
  const m = /^P(?:(\d+)D)?(?:T(?:(\d+)H)?(?:(\d+)M)?)?$/.exec(v.trim());
  return m ? (+(m[1] || 0)) * 1440 + (+(m[2] || 0)) * 60 + (+(m[3] || 0)) : null;
}

function occursByRule(ev, date) {
  const r = ev.rrule;
  if (date < ev.date || (ev.until && date > ev.until)) return false;
  if (r.FREQ === 'DAILY') return daysBetween(ev.date, date) % r.interval === 0;
  if (r.FREQ === 'WEEKLY') {
    if (!r.byday.includes(weekday(date))) return false;
    return Math.round(daysBetween(monday(ev.date), monday(date)) / 7) % r.interval === 0;
  }
  return date === ev.date;
}

/** Parses iCal text into timed events; throws when the text is not a calendar. */
function parseIcs(text) {
  if (!/BEGIN:VCALENDAR/i.test(text)) throw new Error('not-ical');
  const lines = text.replace(/\r\n?/g, '\n').replace(/\n[ \t]/g, '').split('\n');
  const events = [];
  let cur = null;
  for (const line of lines) {
    if (/^BEGIN:VEVENT$/i.test(line.trim())) { cur = { exdates: new Set() }; continue; }
    if (/^END:VEVENT$/i.test(line.trim())) { if (cur) events.push(cur); cur = null; continue; }
    if (!cur) continue;
    const colon = line.indexOf(':');
    if (colon < 0) continue;
    const [name, ...params] = line.slice(0, colon).split(';');
    const value = line.slice(colon + 1);
    const isDate = params.some((p) => /^VALUE=DATE$/i.test(p));
    switch (name.toUpperCase()) {
      case 'UID': cur.uid = value.trim(); break;
      case 'DTSTART': cur.start = parseDateTime(value); cur.allDay = isDate || !cur.start?.time; break;
      case 'DTEND': cur.end = parseDateTime(value); break;
      case 'DURATION': cur.duration = parseDuration(value); break;
      case 'SUMMARY': cur.summary = unescapeText(value).trim(); break;
      case 'LOCATION': cur.location = unescapeText(value).trim(); break;
      case 'DESCRIPTION': cur.description = unescapeText(value).trim(); break;
      case 'STATUS': cur.status = value.trim().toUpperCase(); break;
      case 'RECURRENCE-ID': cur.recurrenceId = parseDateTime(value)?.date; break;
      case 'EXDATE':
        for (const v of value.split(',')) { const d = parseDateTime(v); if (d) cur.exdates.add(d.date); }
        break;
      case 'RRULE': {
        const r = Object.fromEntries(value.split(';').map((kv) => kv.split('=')).map(([k, v]) => [k.toUpperCase(), v]));
        cur.rrule = {
          FREQ: (r.FREQ || '').toUpperCase(),
          interval: Math.max(1, +r.INTERVAL || 1),
          byday: r.BYDAY ? r.BYDAY.split(',').map((d) => DAY_CODES.indexOf(d.slice(-2).toUpperCase())).filter((i) => i >= 0) : null,
          until: r.UNTIL ? parseDateTime(r.UNTIL)?.date : null,
          count: r.COUNT ? +r.COUNT : null,
        };
        break;
      }
      default: break;
    }
  }
  const timed = [];
  for (const ev of events) {
    if (!ev.start || ev.allDay) continue;
    ev.date = ev.start.date;
    ev.startTime = ev.start.time;
    const dur = ev.end?.time ? toMin(ev.end.time) - toMin(ev.start.time) + daysBetween(ev.date, ev.end.date) * 1440 : ev.duration;
    ev.endTime = fromMin(toMin(ev.startTime) + (dur > 0 ? Math.min(dur, 1439) : 50));
    if (ev.rrule) {
      if (!ev.rrule.byday) ev.rrule.byday = [weekday(ev.date)];
      ev.until = ev.rrule.until;
      if (ev.rrule.count && ['DAILY', 'WEEKLY'].includes(ev.rrule.FREQ)) {
        // COUNT becomes an end date: walk the rule until the count is used up.
        let n = 0;
        for (let d = ev.date, i = 0; i < 3660 && n < ev.rrule.count; d = addDays(d, 1), i++) {
          if (occursByRule(ev, d)) { n++; ev.until = d; }
        }
      }
    }
    timed.push(ev);
  }
  // A RECURRENCE-ID event replaces the master's occurrence on that date.
  for (const ov of timed.filter((e) => e.recurrenceId)) {
    for (const master of timed) if (master.rrule && master.uid === ov.uid) master.exdates.add(ov.recurrenceId);
    delete ov.rrule;
  }
  return timed;
}

const occursOn = (ev, date) => !ev.exdates.has(date) && (ev.rrule ? occursByRule(ev, date) : ev.date === date);

/** Homework hints in a lesson description: "Huiswerk: …", "Toets: …", "SO: …", "Meenemen: a, b". */
function homeworkOf(description) {
  const out = { text: null, type: null, bring: [], urls: [] };
  if (!description) return out;
  for (const line of description.split('\n')) {
    const m = /^\s*(huiswerk|toets|proefwerk|so|opdracht|meenemen)\s*:\s*(.+)$/i.exec(line);
    if (!m) continue;
    const kind = m[1].toLowerCase();
    if (kind === 'meenemen') out.bring.push(...m[2].split(',').map((s) => s.trim()).filter(Boolean));
    else {
      out.text = out.text ? `${out.text}\n${m[2].trim()}` : m[2].trim();
      out.type = kind === 'huiswerk' ? (out.type || 'huiswerk') : kind === 'proefwerk' ? 'toets' : kind;
    }
  }
  out.urls = description.match(/https?:\/\/\S+/g) || [];
  return out;
}

function teacherOf(ev) {
  const m = /(?:^|\n)\s*(?:docent|leraar|teacher)\s*:\s*(.+)/i.exec(ev.description || '');
  if (m) return m[1].trim();
  const parts = (ev.summary || '').split(' - ');
  return parts.length > 1 ? parts[1].trim() : '';
}

/** The lessons of one date, sorted, with hour numbers from the roster's grid of start times. */
function lessonsOn(events, date) {
  const slots = [...new Set(events.map((e) => e.startTime))].sort();
  return events
    .filter((ev) => occursOn(ev, date))
    .map((ev) => ({
      key: `${ev.uid || ev.summary}|${date}|${ev.startTime}`,
      date,
      hour: slots.indexOf(ev.startTime) + 1,
      start: ev.startTime,
      end: ev.endTime,
      subject: (ev.summary || 'Les').split(' - ')[0].trim(),
      teacher: teacherOf(ev),
      room: ev.location || '',
      cancelled: ev.status === 'CANCELLED',
      changed: false,
      moved: false,
      weekly: !!ev.rrule && ev.rrule.interval === 1,
      description: ev.description || '',
      hw: homeworkOf(ev.description),
    }))
    .sort((a, b) => a.start.localeCompare(b.start));
}

/**
 * A saved timetable page: the text is read line by line; a Dutch day name starts a day, and a line
 * like "08:30 - 09:20 Wiskunde 302 JNS" (or a table row of those cells) adds a lesson to it.
 */
function parseHtmlRoster(html, today) {
  const text = html
    .replace(/<(script|style)[\s\S]*?<\/\1>/gi, '')
    .replace(/<\/(tr|p|div|li|h\d)>|<br\s*\/?>/gi, '\n')
    .replace(/<\/t[dh]>/gi, ' | ')
    .replace(/<[^>]+>/g, '')
    .replace(/&nbsp;/g, ' ').replace(/&amp;/g, '&').replace(/&lt;/g, '<').replace(/&gt;/g, '>');
  const events = [];
  let day = -1;
  const base = addDays(monday(today), -14);
  for (const raw of text.split('\n')) {
    const line = raw.replace(/\s+/g, ' ').replace(/^[\s|]+|[\s|]+$/g, '');
    if (!line) continue;
    const d = DUTCH_DAYS.findIndex((n) => line.toLowerCase().startsWith(n.toLowerCase()));
    if (d >= 0) day = d;
    const m = /(\d{1,2}):(\d{2})\s*[-–]\s*(\d{1,2}):(\d{2})[\s|]+(.+)$/.exec(line);
    if (!m || day < 0) continue;
    const cells = m[5].includes('|') ? m[5].split('|') : m[5].split(' ');
    const [subject, room = '', teacher = ''] = cells.map((c) => c.trim()).filter(Boolean);
    events.push({
      uid: `html-${events.length}`,
      date: addDays(base, day),
      startTime: `${pad(+m[1])}:${m[2]}`,
      endTime: `${pad(+m[3])}:${m[4]}`,
      summary: subject,
      location: room,
      description: teacher ? `Docent: ${teacher}` : '',
      exdates: new Set(),
      rrule: { FREQ: 'WEEKLY', interval: 1, byday: [day] },
    });
  }
  return events;
}

const icsText = (s) => String(s).replace(/\\/g, '\\\\').replace(/\n/g, '\\n').replace(/([,;])/g, '\\$1');

/** An iCal export of lessons ({date,start,end,subject,room,teacher,cancelled}). */
function toIcs(lessons, name) {
  const stamp = new Date().toISOString().replace(/[-:]/g, '').slice(0, 15) + 'Z';
  const out = ['BEGIN:VCALENDAR', 'VERSION:2.0', 'PRODID:-//Velvara stand-in//NL', `X-WR-CALNAME:${icsText(name)}`];
  for (const l of lessons) {
    const dt = (t) => `${l.date.replace(/-/g, '')}T${t.replace(':', '')}00`;
    out.push('BEGIN:VEVENT', `UID:${l.key.replace(/[^\w@.-]/g, '-')}@velvara-stub`, `DTSTAMP:${stamp}`,
      `DTSTART:${dt(l.start)}`, `DTEND:${dt(l.end)}`, `SUMMARY:${icsText(l.subject)}`,
      `LOCATION:${icsText(l.room)}`, `DESCRIPTION:${icsText(l.teacher ? `Docent: ${l.teacher}` : '')}`);
    if (l.cancelled) out.push('STATUS:CANCELLED');
    out.push('END:VEVENT');
  }
  out.push('END:VCALENDAR');
  return out.join('\r\n') + '\r\n';
}

module.exports = {
  parseIcs, parseHtmlRoster, lessonsOn, toIcs, addDays, daysBetween, weekday, toMin, fromMin, DUTCH_DAYS,
};
