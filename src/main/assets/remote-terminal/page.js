// The terminal page: xterm.js (terminal.js) on screen, and the terminal protocol with the computer.
// Frames go out through the app (QuanemexTerminalNative.postMessage) and come back through
// window.QuanemexTerminalPage. A frame is [int32 length of the rest][int32 header size]
// [UTF-8 JSON header][payload], big-endian.
(function () {
  "use strict";
  var CONTROL = "terminal-control-v1";
  var encoder = new TextEncoder();
  var decoder = new TextDecoder();
  var term = new Terminal({
    convertEol: false,
    cursorBlink: true,
    fontSize: 13,
    linkHandler: { activate: function (event, uri) { post({ type: "openLink", url: uri }); } }
  });
  term.open(document.getElementById("screen"));
  var common = null;   // v and the context fields every header carries
  var ptyId = null;
  var status = document.getElementById("status");

  function post(message) { QuanemexTerminalNative.postMessage(JSON.stringify(message)); }
  function id() { return "r" + Date.now().toString(36) + Math.random().toString(36).slice(2, 10); }
  function base64(bytes) {
    var text = "";
    for (var i = 0; i < bytes.length; i++) text += String.fromCharCode(bytes[i]);
    return btoa(text);
  }
  function bytesOf(text) {
    var raw = atob(text), out = new Uint8Array(raw.length);
    for (var i = 0; i < raw.length; i++) out[i] = raw.charCodeAt(i);
    return out;
  }

  function send(fields, payload) {
    if (!common) return;
    var header = {};
    Object.keys(common).forEach(function (key) { header[key] = common[key]; });
    Object.keys(fields).forEach(function (key) { header[key] = fields[key]; });
    var head = encoder.encode(JSON.stringify(header));
    var body = payload || new Uint8Array(0);
    var frame = new Uint8Array(8 + head.length + body.length);
    var view = new DataView(frame.buffer);
    view.setInt32(0, 4 + head.length + body.length);
    view.setInt32(4, head.length);
    frame.set(head, 8);
    frame.set(body, 8 + head.length);
    post({ type: "frame", channel: CONTROL, bytes: base64(frame) });
  }

  function decode(bytes) {
    var view = new DataView(bytes.buffer, bytes.byteOffset, bytes.byteLength);
    var size = view.getInt32(4);
    return {
      header: JSON.parse(decoder.decode(bytes.subarray(8, 8 + size))),
      payload: bytes.subarray(8 + size)
    };
  }

  function resize() {
    var box = document.getElementById("screen").getBoundingClientRect();
    var cell = term._core && term._core._renderService ? term._core._renderService.dimensions.css.cell : null;
    if (cell && cell.width > 0 && cell.height > 0) {
      term.resize(Math.max(2, Math.floor(box.width / cell.width)), Math.max(1, Math.floor(box.height / cell.height)));
    }
  }

  term.onData(function (data) {
    if (!ptyId) return;
    var bytes = encoder.encode(data);
    for (var at = 0; at < bytes.length; at += 4096) send({ type: "input", ptyId: ptyId }, bytes.subarray(at, at + 4096));
  });
  term.onResize(function (size) {
    if (ptyId) send({ type: "resize", ptyId: ptyId, cols: size.cols, rows: size.rows });
  });
  window.addEventListener("resize", resize);

  document.getElementById("copy").onclick = function () {
    var text = term.getSelection();
    if (text) post({ type: "copy", text: text });
  };
  document.getElementById("reconnect").onclick = function () { post({ type: "reconnect" }); };
  document.getElementById("close").onclick = function () { post({ type: "close" }); };
  document.getElementById("stop").onclick = function () {
    if (ptyId && common && common.managerEpoch) post({ type: "stop", ptyId: ptyId, managerEpoch: common.managerEpoch, stopId: id() });
  };

  function receive(frame) {
    var h = frame.header;
    switch (h.type) {
      case "ptys":
        // Attach to the first running shell, or start one.
        var first = (h.ptys || [])[0];
        if (first) send({ type: "attach", requestId: id(), ptyId: first.ptyId, cols: term.cols, rows: term.rows });
        else send({ type: "create", requestId: id(), cols: term.cols, rows: term.rows });
        break;
      case "attached":
        ptyId = h.ptyId;
        status.textContent = "";
        resize();
        break;
      case "snapshotBegin": term.reset(); break;
      case "snapshotChunk": term.write(frame.payload); break;
      case "snapshotEnd": send({ type: "snapshotApplied", ptyId: h.ptyId, snapshotId: h.snapshotId }); break;
      case "output":
        term.write(frame.payload);
        send({ type: "outputAck", ptyId: h.ptyId, seq: h.seq });
        break;
      case "exited":
        ptyId = null;
        status.textContent = "exited";
        break;
      case "authChallenge": post({ type: "challenge", challengeId: h.challengeId }); break;
      case "authResult":
      case "accessSuspended":
      case "error":
        status.textContent = h.reason || h.code || h.result || "";
        break;
    }
  }

  window.QuanemexTerminalPage = {
    start: function (argument) {
      var context = argument.context;
      common = { v: 1 };
      ["hostId", "transportId", "managerEpoch", "policyVersion", "stopGeneration"].forEach(function (key) {
        if (context[key] !== undefined) common[key] = context[key];
      });
      ptyId = null;
      status.textContent = argument.hostName || "";
      resize();
      send({ type: "list", requestId: id() });
    },
    receive: function (argument) { receive(decode(bytesOf(argument.bytes))); },
    disconnect: function (argument) {
      common = null;
      ptyId = null;
      status.textContent = argument.locale === "zh-CN" ? "已断开" : "Disconnected";
    },
    stopUpdate: function (argument) { status.textContent = argument.status; },
    clear: function () { term.reset(); }
  };
})();
