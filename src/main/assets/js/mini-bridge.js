// Adapter di atas objek native window.__pttMini (MiniOverlay) yang dipakai mini-ui.js.
(function (n) {
  window.miniBridge = {
    ready: function () { n.ready(); },
    cmd: function (obj) { n.cmd(JSON.stringify(obj)); },
    action: function (act, val) { n.action(String(act), String(val)); },
    initialList: function () { return n.initialList(); },
    layout: function (list, extraDp) { n.layout(!!list, Number(extraDp) || 0); },
    exit: function (confirm) { n.exit(!!confirm); }
  };
})(window.__pttMini);
