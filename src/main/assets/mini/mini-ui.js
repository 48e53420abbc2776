// Tampilan gelembung mini: menggambar keadaan dari halaman utama (window.__miniState) dan
// meneruskan kontrolnya lewat window.miniBridge (mini-bridge.js).
(function () {
  var b = window.miniBridge;
  function $(id) { return document.getElementById(id); }
  var daftar = $('daftar');
  var list = b.initialList();

  // Mode daftar: tingginya ditambah setinggi daftar (px CSS = dp, teksnya nggak di-zoom).
  function aturDaftar() {
    daftar.style.display = list ? 'block' : 'none';
    b.layout(list, list ? daftar.offsetHeight : 0);
  }

  window.__miniState = function (json) {
    var s = JSON.parse(json);
    $('bar').textContent = s.title || 'PTT';
    $('status').textContent = s.status || '';
    daftar.innerHTML = '';
    (s.list || []).forEach(function (nama) {
      var li = document.createElement('li');
      li.textContent = nama;
      li.onclick = function () { b.action('pilih', nama); };
      daftar.appendChild(li);
    });
    aturDaftar();
  };

  var bicara = $('bicara');
  bicara.onpointerdown = function () { b.cmd({ cmd: 'talk', on: true }); };
  bicara.onpointerup = bicara.onpointercancel = function () { b.cmd({ cmd: 'talk', on: false }); };
  $('mode').onclick = function () { list = !list; aturDaftar(); };
  $('keluar').onclick = function () { b.exit(true); };
  aturDaftar();
  b.ready();
})();
