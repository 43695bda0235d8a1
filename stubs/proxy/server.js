// Stand-in for the Obdevex proxy, for running and testing the app on a machine without it.
// It runs no language model, recognises no speech and joins no real meeting: every answer is
// computed from what it is sent.
//   GET /health, GET /v1/version, GET /v1/models, POST /v1/completions (JSON or event stream),
//   POST /v1/bots, DELETE /v1/bots/{id}, WebSocket /v1/speech/stream, socket.io (join, bot.status,
//   transcript.partial_data, transcript.data). A bot replays a file:// transcript of "Speaker: text" lines.
// Every call but /health needs the X-Obdevex-Key header. Settings: PORT (8787), OBDEVEX_KEY
// (local-dev-key), LATEST_VERSION (0). Start: npm ci --prefix stubs/proxy && node stubs/proxy/server.js
'use strict';

const fs = require('fs');
const http = require('http');
const { fileURLToPath } = require('url');
const { Server } = require('socket.io');
const { WebSocketServer } = require('ws');

const PORT = Number(process.env.PORT || 8787);
const KEY = process.env.OBDEVEX_KEY || 'local-dev-key';
const LATEST_VERSION = process.env.LATEST_VERSION || '0';
const MODELS = {
  'gemini-3.1-pro-preview': { provider: 'google' },
  'gemini-3-flash-preview': { provider: 'google' },
  'openai/gpt-oss-20b': { provider: 'groq' },
  'openai/gpt-oss-120b': { provider: 'groq' },
};
const SAMPLE_RATE = 16000;
const VOICE_LEVEL = 0.02;
const STEP_MS = 300;

const bots = new Map();
let botCount = 0;

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function nonEmptyLines(text) {
  return text.split(/\r?\n/).map((l) => l.trim()).filter((l) => l.length > 0);
}

// The last {...} object in the prompt that parses, with where it starts.
function lastJsonObject(prompt) {
  const end = prompt.lastIndexOf('}');
  for (let start = prompt.indexOf('{'); start >= 0 && start < end; start = prompt.indexOf('{', start + 1)) {
    try {
      return { shape: JSON.parse(prompt.slice(start, end + 1)), start };
    } catch (e) { /* not the object yet */ }
  }
  return null;
}

// Fills every "<...>" string of the shape with a line of the prompt, from the end backwards.
function fillShape(value, lines, cursor) {
  if (Array.isArray(value)) return value.map((v) => fillShape(v, lines, cursor));
  if (value && typeof value === 'object') {
    const out = {};
    for (const [k, v] of Object.entries(value)) out[k] = fillShape(v, lines, cursor);
    return out;
  }
  if (typeof value === 'string' && /^<.*>$/s.test(value)) {
    if (lines.length === 0) return 'no content';
    return lines[lines.length - 1 - (cursor.next++ % lines.length)];
  }
  return value;
}

function completionText(model, prompt, json) {
  if (!json) {
    return [`Reply from ${model}`, ...nonEmptyLines(prompt).slice(-5).map((l) => `- ${l}`)].join('\n');
  }
  const found = lastJsonObject(prompt);
  if (!found) throw new Error('the prompt carries no JSON shape to answer in');
  // Headings such as "TRANSCRIPT:" and lines of JSON are passed over, so the lines filled in carry content
  const lines = nonEmptyLines(prompt.slice(0, found.start)).filter((l) => !l.endsWith(':') && !/^[[\]{}"]/.test(l));
  return JSON.stringify(fillShape(found.shape, lines, { next: 0 }));
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    let data = '';
    req.on('data', (c) => { data += c; });
    req.on('end', () => {
      try { resolve(data ? JSON.parse(data) : {}); } catch (e) { reject(e); }
    });
    req.on('error', reject);
  });
}

async function completions(req, res) {
  const body = await readBody(req);
  if (!MODELS[body.model]) return send(res, 400, { error: `unknown model: ${body.model}` });
  let text;
  try {
    text = completionText(body.model, String(body.prompt || ''), body.json === true);
  } catch (e) {
    return send(res, 400, { error: e.message });
  }
  if (body.stream !== true) return send(res, 200, { model: body.model, text });
  res.writeHead(200, { 'Content-Type': 'text/event-stream', 'Cache-Control': 'no-cache' });
  const pieces = text.match(/(\S+\s*){1,3}|\s+/g) || [];
  const next = () => {
    if (pieces.length === 0) return res.end('data: [DONE]\n\n');
    res.write(`data: ${JSON.stringify({ text: pieces.shift() })}\n\n`);
    setTimeout(next, 30);
  };
  next();
}

async function startBot(req, res) {
  const body = await readBody(req);
  const url = typeof body.meeting_url === 'string' ? body.meeting_url.trim() : '';
  if (!url) return send(res, 400, { error: 'meeting_url is required' });
  const botId = `bot-${++botCount}`;
  bots.set(botId, { url, timers: [], started: false });
  send(res, 200, { bot_id: botId });
}

function stopBot(res, botId) {
  const bot = bots.get(botId);
  if (!bot) return send(res, 404, { error: `unknown bot: ${botId}` });
  bot.timers.forEach(clearTimeout);
  bots.delete(botId);
  send(res, 200, { status: 'stopped' });
}

async function handle(req, res) {
  const path = new URL(req.url, 'http://localhost').pathname;
  res.on('finish', () => console.log(`${req.method} ${path} ${res.statusCode}`));
  if (req.method === 'GET' && path === '/health') return send(res, 200, { status: 'ok' });
  if (req.headers['x-obdevex-key'] !== KEY) return send(res, 401, { error: 'invalid key' });
  try {
    if (req.method === 'GET' && path === '/v1/version') return send(res, 200, { latest_version: LATEST_VERSION, download_url: '' });
    if (req.method === 'GET' && path === '/v1/models') return send(res, 200, { models: MODELS });
    if (req.method === 'POST' && path === '/v1/completions') return await completions(req, res);
    if (req.method === 'POST' && path === '/v1/bots') return await startBot(req, res);
    const bot = path.match(/^\/v1\/bots\/([^/]+)$/);
    if (req.method === 'DELETE' && bot) return stopBot(res, decodeURIComponent(bot[1]));
    send(res, 404, { error: 'not found' });
  } catch (e) {
    send(res, 400, { error: e.message });
  }
}

// Replays a file:// transcript into the bot's room: growing partials, then the final line.
function replay(io, botId) {
  const bot = bots.get(botId);
  const room = io.to(botId);
  const later = (ms, fn) => bot.timers.push(setTimeout(fn, ms));
  let lines;
  try {
    if (!bot.url.startsWith('file://')) throw new Error('not a file:// link');
    lines = fs.readFileSync(fileURLToPath(bot.url), 'utf8').split(/\r?\n/).filter((l) => l.includes(':'));
  } catch (e) {
    room.emit('bot.status', { bot_id: botId, status: 'join_failure', reason: `this stand-in joins file:// transcripts only (${e.message})` });
    return;
  }
  room.emit('bot.status', { bot_id: botId, status: 'in_call_recording', reason: '' });
  let at = STEP_MS;
  for (const line of lines) {
    const speaker = line.slice(0, line.indexOf(':')).trim();
    const text = line.slice(line.indexOf(':') + 1).trim();
    const words = text.split(/\s+/);
    for (let n = 3; n < words.length; n += 3) {
      const partial = words.slice(0, n).join(' ');
      later(at, () => room.emit('transcript.partial_data', { bot_id: botId, speaker, text: partial }));
      at += STEP_MS;
    }
    later(at, () => room.emit('transcript.data', { bot_id: botId, speaker, text, timestamp: new Date().toISOString() }));
    at += STEP_MS * 2;
  }
  later(at, () => room.emit('bot.status', { bot_id: botId, status: 'call_ended', reason: '' }));
}

// Names each voiced stretch of 16-bit little-endian mono audio that half a second of quiet ends.
function speechSession(ws) {
  let voiced = 0;
  let quiet = 0;
  let count = 0;
  ws.on('message', (data, isBinary) => {
    if (!isBinary || data.length < 2) return;
    const samples = Math.floor(data.length / 2);
    let sum = 0;
    for (let i = 0; i < samples; i++) sum += data.readInt16LE(i * 2) ** 2;
    if (Math.sqrt(sum / samples) / 32768 >= VOICE_LEVEL) {
      voiced += samples;
      quiet = 0;
      return;
    }
    if (voiced === 0) return;
    quiet += samples;
    if (quiet < SAMPLE_RATE / 2) return;
    const transcript = `[speech ${++count}: ${(voiced / SAMPLE_RATE).toFixed(1)} s]`;
    ws.send(JSON.stringify({ results: [{ isFinal: true, alternatives: [{ transcript, confidence: 0.5, words: [{ speakerLabel: 'speaker-1' }] }] }] }));
    console.log(`speech ${transcript}`);
    voiced = 0;
    quiet = 0;
  });
}

const server = http.createServer((req, res) => { handle(req, res); });
const io = new Server(server);
const speech = new WebSocketServer({ noServer: true });

io.use((socket, next) => (socket.handshake.headers['x-obdevex-key'] === KEY ? next() : next(new Error('invalid key'))));
io.on('connection', (socket) => {
  console.log('socket.io connected');
  socket.on('join', (botId) => {
    socket.join(botId);
    console.log(`socket.io join ${botId}`);
    const bot = bots.get(botId);
    if (bot && !bot.started) {
      bot.started = true;
      replay(io, botId);
    }
  });
});

server.on('upgrade', (req, socket, head) => {
  const path = new URL(req.url, 'http://localhost').pathname;
  if (path.startsWith('/socket.io/')) return; // socket.io's own upgrade
  if (String(req.headers.upgrade).toLowerCase() !== 'websocket') {
    // An HTTP/2 upgrade offer (h2c): answer it as plain HTTP/1.1
    const res = new http.ServerResponse(req);
    res.shouldKeepAlive = false;
    res.assignSocket(socket);
    res.on('finish', () => socket.end());
    return handle(req, res);
  }
  if (path !== '/v1/speech/stream' || req.headers['x-obdevex-key'] !== KEY) {
    const status = path !== '/v1/speech/stream' ? '404 Not Found' : '401 Unauthorized';
    console.log(`WS ${path} ${status}`);
    socket.end(`HTTP/1.1 ${status}\r\nConnection: close\r\n\r\n`);
    return;
  }
  speech.handleUpgrade(req, socket, head, (ws) => {
    console.log(`WS ${path} 101`);
    speechSession(ws);
  });
});

server.listen(PORT, '127.0.0.1', () => console.log(`Obdevex proxy stand-in on http://127.0.0.1:${PORT}`));
