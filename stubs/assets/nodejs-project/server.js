// Stand-in for the classroom server that the app ships as its nodejs-project assets; the real one
// is a separate program that can't be had. Plain Node.js, no npm packages, only the routes that
// MainActivity calls, each answer computed from the request and from the files under <dir>/data.
// The licence check belongs to a licence server: this stand-in refuses every key.
// Usage: node server.js <dir>
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const path = require('path');

const PORT = 3000;
const DATA = path.join(process.argv[2] || __dirname, 'data');
const VERSION = JSON.parse(fs.readFileSync(path.join(__dirname, 'package.json'), 'utf8')).version;
const MODELS = [
  { id: 'gemma-4-E2B-it', name: 'Gemma 4 E2B', size: '1.3 GB' },
  { id: 'litertlm-wasm', name: 'LiteRT-LM runtime', size: '12 MB' },
  { id: 'mediapipe-vision', name: 'MediaPipe Vision', size: '8 MB' },
  { id: 'tier3-lookup', name: 'Tier 3 lookup table', size: '2 MB' },
];
const DOWNLOAD_STEPS = 5;
const STEP_MS = 200;
const serviceToken = crypto.randomBytes(24).toString('hex');
let download = { active: false, status: 'idle', progress: 0, modelId: '', error: '' };

const file = (name) => path.join(DATA, name);
const modelFile = (id) => file(path.join('models', id + '.bin'));
const randomCode = (groups) => Array.from({ length: groups },
  () => crypto.randomBytes(2).toString('hex').toUpperCase()).join('-');
const hash = (text) => crypto.createHash('sha256').update(text).digest('hex');

process.on('uncaughtException', (err) => {
  try {
    fs.mkdirSync(DATA, { recursive: true });
    fs.appendFileSync(file('crash.log'), `[${new Date().toISOString()}] ${err.stack || err}\n`);
  } finally {
    process.exit(1);
  }
});

// data/classroom.json: { schoolName, teachers: [{ id, name, username, role, recoveryKeyHashes }],
// students: [...], sessions: [...], lastSyncAt }. Setup is pending while it has no teacher.
function loadClassroom() {
  try {
    return JSON.parse(fs.readFileSync(file('classroom.json'), 'utf8'));
  } catch (err) {
    if (err.code === 'ENOENT') return {};
    throw err;
  }
}

function saveClassroom(classroom) {
  fs.writeFileSync(file('classroom.json'), JSON.stringify(classroom, null, 2));
}

const teachersOf = (classroom) => classroom.teachers || [];

function prepareData() {
  fs.mkdirSync(DATA, { recursive: true });
  fs.writeFileSync(file('service_token.txt'), serviceToken + '\n');
  if (teachersOf(loadClassroom()).length === 0) {
    if (!fs.existsSync(file('setup_code.txt'))) fs.writeFileSync(file('setup_code.txt'), randomCode(2) + '\n');
  } else {
    fs.rmSync(file('setup_code.txt'), { force: true });
  }
  if (!fs.existsSync(file('factory_reset_code.txt'))) {
    fs.writeFileSync(file('factory_reset_code.txt'), randomCode(3) + '\n');
  }
}

const readFirstLine = (name) => fs.readFileSync(file(name), 'utf8').split('\n')[0].trim();

function send(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function readJson(req) {
  return new Promise((resolve, reject) => {
    let text = '';
    req.on('data', (chunk) => { text += chunk; });
    req.on('end', () => {
      try {
        resolve(text.trim() ? JSON.parse(text) : {});
      } catch (err) {
        reject(err);
      }
    });
  });
}

function installedModels() {
  return MODELS.filter((m) => fs.existsSync(modelFile(m.id)));
}

function startDownload(model) {
  download = { active: true, status: 'downloading', progress: 0, modelId: model.id, error: '' };
  const part = modelFile(model.id) + '.part';
  let step = 0;
  try {
    fs.mkdirSync(path.dirname(part), { recursive: true });
    fs.writeFileSync(part, '');
  } catch (err) {
    download = { ...download, active: false, status: 'error', error: err.message };
    return;
  }
  const timer = setInterval(() => {
    try {
      fs.appendFileSync(part, crypto.randomBytes(1024));
      step++;
      download.progress = Math.round((step * 100) / DOWNLOAD_STEPS);
      if (step === DOWNLOAD_STEPS) {
        clearInterval(timer);
        fs.renameSync(part, modelFile(model.id));
        download = { ...download, active: false, status: 'complete' };
      }
    } catch (err) {
      clearInterval(timer);
      download = { ...download, active: false, status: 'error', error: err.message };
    }
  }, STEP_MS);
}

// Routes: [method, path pattern, needs the service token, handler(req, res, match, body)].
const routes = [
  ['GET', /^\/api\/health$/, false, (req, res) => {
    const classroom = loadClassroom();
    send(res, 200, {
      ok: true,
      version: VERSION,
      uptime: Math.floor(process.uptime()),
      schoolName: classroom.schoolName || '',
      plan: 'Free Trial',
      hubConnected: Boolean(classroom.lastSyncAt),
      ts: new Date().toISOString(),
      activated: false,
      licenseActive: false,
      activation: { mode: 'trial', status: 'not activated', wholeSchoolComplete: false },
    });
  }],
  ['POST', /^\/api\/activate-android$/, true, (req, res, match, body) => {
    if (!body.key) return send(res, 400, { ok: false, error: 'License key is required' });
    send(res, 403, { ok: false, error: 'License key refused: this classroom server cannot verify licences.' });
  }],
  ['POST', /^\/api\/shutdown$/, true, (req, res) => {
    res.on('finish', () => {
      server.close();
      server.closeAllConnections();
      const watcher = setInterval(() => {
        if (!fs.existsSync(file('restart.signal'))) return;
        clearInterval(watcher);
        fs.rmSync(file('restart.signal'), { force: true });
        server.listen(PORT);
      }, 500);
    });
    send(res, 200, { ok: true, message: 'Server stopped; waiting for data/restart.signal' });
  }],
  ['GET', /^\/api\/setup\/status$/, false, (req, res) => {
    send(res, 200, { needsSetup: teachersOf(loadClassroom()).length === 0 });
  }],
  ['POST', /^\/api\/setup\/factory-reset$/, false, (req, res, match, body) => {
    if (String(body.resetCode || '').trim().toUpperCase() !== readFirstLine('factory_reset_code.txt')) {
      return send(res, 403, { ok: false, error: 'Wrong emergency reset code' });
    }
    if (String(body.confirmText || '').trim().toUpperCase() !== 'RESET CLASSROOM') {
      return send(res, 400, { ok: false, error: 'Type RESET CLASSROOM to confirm' });
    }
    fs.rmSync(DATA, { recursive: true, force: true });
    prepareData();
    send(res, 200, { ok: true });
  }],
  ['GET', /^\/api\/teacher\/accounts$/, true, (req, res) => {
    send(res, 200, {
      accounts: teachersOf(loadClassroom()).map((t) => ({
        id: t.id, name: t.name, username: t.username, role: t.role,
        recoveryKeyCount: (t.recoveryKeyHashes || []).length,
      })),
    });
  }],
  ['POST', /^\/api\/teacher\/accounts\/([^/]+)\/recovery-keys$/, true, (req, res, match) => {
    const classroom = loadClassroom();
    const teacher = teachersOf(classroom).find((t) => t.id === decodeURIComponent(match[1]));
    if (!teacher) return send(res, 404, { ok: false, error: 'No such teacher account' });
    const keys = Array.from({ length: 8 }, () => randomCode(3));
    teacher.recoveryKeyHashes = keys.map(hash);
    saveClassroom(classroom);
    send(res, 200, { ok: true, backupKeys: keys });
  }],
  ['POST', /^\/api\/sync$/, true, (req, res) => {
    const classroom = loadClassroom();
    const studentCount = (classroom.students || []).length;
    const sessionCount = (classroom.sessions || []).length;
    classroom.lastSyncAt = new Date().toISOString();
    saveClassroom(classroom);
    send(res, 200, {
      ok: true,
      message: `Synced ${studentCount} students and ${sessionCount} sessions`,
      syncedAt: classroom.lastSyncAt, studentCount, sessionCount,
    });
  }],
  ['GET', /^\/api\/ai\/models$/, false, (req, res) => {
    send(res, 200, {
      models: MODELS.map((m) => ({ ...m, missing: fs.existsSync(modelFile(m.id)) ? 0 : 1 })),
    });
  }],
  ['POST', /^\/api\/ai\/models\/download$/, true, (req, res, match, body) => {
    const model = MODELS.find((m) => m.id === body.modelId);
    if (!model) return send(res, 404, { error: `Unknown model: ${body.modelId}` });
    if (download.active) return send(res, 409, { error: `${download.modelId} is already downloading` });
    startDownload(model);
    send(res, 200, { ok: true, modelId: model.id });
  }],
  ['GET', /^\/api\/ai\/models\/progress$/, false, (req, res) => send(res, 200, download)],
  ['GET', /^\/api\/ai\/status$/, true, (req, res) => {
    const ready = installedModels().map((m) => m.id);
    send(res, 200, {
      aiEnabled: ready.length > 0,
      models: MODELS.map((m) => ({ id: m.id, name: m.name, ready: ready.includes(m.id) })),
    });
  }],
  ['POST', /^\/api\/ai\/chat$/, true, (req, res, match, body) => {
    const model = installedModels()[0];
    if (!model) return send(res, 503, { error: 'No AI model is installed. Install one under Settings.' });
    const prompt = String(body.prompt || '').trim();
    const words = prompt ? prompt.split(/\s+/).length : 0;
    send(res, 200, { response: `[${model.name}, stand-in reply] You asked (${words} words): "${prompt}"` });
  }],
];

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://localhost');
  for (const [method, pattern, needsToken, handler] of routes) {
    const match = pattern.exec(url.pathname);
    if (!match) continue;
    if (req.method !== method) return send(res, 405, { ok: false, error: 'Method not allowed' });
    if (needsToken && req.headers.authorization !== `Bearer ${serviceToken}`) {
      return send(res, 401, { ok: false, error: 'Unauthorized' });
    }
    let body = {};
    try {
      if (method === 'POST') body = await readJson(req);
    } catch (err) {
      return send(res, 400, { ok: false, error: 'Invalid JSON body' });
    }
    return handler(req, res, match, body);
  }
  send(res, 404, { ok: false, error: 'Not found' });
});

prepareData();
server.listen(PORT, () => console.log(`Classroom server stand-in v${VERSION} on port ${PORT}, data in ${DATA}`));
