// Stand-in for Amazon EMR, for the plugin's tests and example only: a small https server on
// loopback that speaks EMR's JSON 1.1 protocol for the two operations the plugin calls. It starts
// no machines. It remembers the clusters it started and appends every call it accepted, as one
// JSON line, to data/emr.log.
const crypto = require('crypto');
const fs = require('fs');
const https = require('https');
const path = require('path');

const data = path.join(__dirname, 'data');
const port = 4569;
const clusters = new Set();

const newId = prefix => prefix + crypto.randomBytes(7).toString('hex').toUpperCase().slice(0, 13);

class EmrError extends Error {
  constructor(type, message) {
    super(message);
    this.type = type;
  }
}

const operations = {
  RunJobFlow: () => {
    const id = newId('j-');
    clusters.add(id);
    return { JobFlowId: id };
  },
  AddJobFlowSteps: request => {
    if (!clusters.has(request.JobFlowId)) {
      throw new EmrError('InvalidRequestException', `Cluster id '${request.JobFlowId}' is not valid.`);
    }
    return { StepIds: (request.Steps || []).map(() => newId('s-')) };
  },
};

const answer = (res, status, body) => {
  res.writeHead(status, { 'Content-Type': 'application/x-amz-json-1.1' });
  res.end(JSON.stringify(body));
};

const server = https.createServer({
  key: fs.readFileSync(path.join(data, 'key.pem')),
  cert: fs.readFileSync(path.join(data, 'cert.pem')),
}, (req, res) => {
  let body = '';
  req.on('data', chunk => body += chunk);
  req.on('end', () => {
    const operation = (req.headers['x-amz-target'] || '').replace(/^ElasticMapReduce\./, '');
    try {
      if (req.method !== 'POST' || !Object.prototype.hasOwnProperty.call(operations, operation)) {
        throw new EmrError('UnknownOperationException', `Operation '${operation}' is not supported here.`);
      }
      const request = JSON.parse(body || '{}');
      const reply = operations[operation](request);
      fs.appendFileSync(path.join(data, 'emr.log'), JSON.stringify({ operation, request }) + '\n');
      answer(res, 200, reply);
    } catch (e) {
      answer(res, 400, { __type: e.type || 'ValidationException', message: e.message });
    }
  });
});

server.listen(port, '127.0.0.1', () => console.log(`EMR stand-in on https://127.0.0.1:${port}`));
