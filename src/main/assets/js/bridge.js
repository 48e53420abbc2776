// Jembatan halaman <-> native: window.pttNative di atas window.__pttAndroid (objek native dari
// WebShell). Panggilan yang dijawab native mengembalikan Promise, diselesaikan lewat
// window.__pttResolve(id, ok, json); kejadian dari native datang lewat window.__pttEmit(event, json).
(function () {
  var raw = window.__pttAndroid;
  if (!raw || window.pttNative) {
    return;
  }
  var seq = 0, pending = {}, handlers = {};

  function parse(json) {
    return json == null ? null : JSON.parse(json);
  }

  function call(name) {
    return new Promise(function (resolve, reject) {
      var id = ++seq;
      pending[id] = { resolve: resolve, reject: reject };
      raw[name](id);
    });
  }

  window.__pttResolve = function (id, ok, json) {
    var p = pending[id];
    if (!p) {
      return;
    }
    delete pending[id];
    var data = parse(json);
    if (ok) {
      p.resolve(data);
    } else {
      p.reject(new Error(data && data.message ? data.message : 'gagal'));
    }
  };

  window.__pttEmit = function (event, json) {
    var data = parse(json);
    (handlers[event] || []).forEach(function (fn) {
      fn(data);
    });
  };

  window.pttNative = {
    on: function (event, fn) {
      (handlers[event] = handlers[event] || []).push(fn);
    },
    setServer: function (url) {
      raw.setServer(url == null ? '' : String(url));
    },
    checkUpdate: function () {
      return call('checkUpdate');
    },
    installUpdate: function () {
      return call('installUpdate');
    },
    bell: function (text) {
      raw.bell(String(text));
    },
    audioFocus: function (on) {
      raw.audioFocus(!!on);
    },
    mini: function (open) {
      raw.mini(!!open);
    },
    miniState: function (obj) {
      raw.miniState(JSON.stringify(obj));
    }
  };
})();
