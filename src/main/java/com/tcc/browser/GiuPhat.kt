package com.tcc.browser

/**
 * Giữ cho YouTube không tự dừng phát khi trang bị ẩn.
 *
 * Đoạn mã giả trạng thái hiện của document, nuốt sự kiện visibilitychange, và
 * phát lại video bị dừng trong vòng 3 giây quanh lúc trang bị ẩn thật. Những
 * lần dừng do chính trang gọi pause() thì được để yên.
 */
object GiuPhat {

    /** Mã nguồn lớp giữ phát. */
    val MA = """(() => {
  if (window.__tccbGiuPhat) return;
  Object.defineProperty(window, '__tccbGiuPhat', { value: true });
  const D = Document.prototype;
  const goc = Object.getOwnPropertyDescriptor(D, 'visibilityState');
  if (!goc || !goc.get) return;
  const anThat = () => goc.get.call(document) === 'hidden';
  const gia = (ten, giaTri) => {
    if (!Object.getOwnPropertyDescriptor(D, ten)) return;
    Object.defineProperty(D, ten, { configurable: true, enumerable: true, get: () => giaTri });
  };
  gia('visibilityState', 'visible');
  gia('hidden', false);
  gia('webkitVisibilityState', 'visible');
  gia('webkitHidden', false);
  const tuDung = new WeakSet();
  const P = HTMLMediaElement.prototype;
  const dung = P.pause;
  P.pause = function () { tuDung.add(this); return dung.apply(this, arguments); };
  const phat = (v) => { const p = v.play(); if (p && p.catch) p.catch(() => {}); };
  let anLuc = -1e9, choPhat = null, choLuc = -1e9;
  const nuot = (e) => {
    if (anThat()) {
      anLuc = Date.now();
      if (choPhat && anLuc - choLuc < 3000) phat(choPhat);
      choPhat = null;
    }
    e.stopImmediatePropagation();
  };
  window.addEventListener('visibilitychange', nuot, true);
  window.addEventListener('webkitvisibilitychange', nuot, true);
  document.addEventListener('play', (e) => { tuDung.delete(e.target); }, true);
  document.addEventListener('pause', (e) => {
    const v = e.target;
    if (!(v instanceof HTMLMediaElement) || tuDung.delete(v) || v.ended) return;
    if (anThat() && Date.now() - anLuc < 3000) { phat(v); return; }
    choPhat = v;
    choLuc = Date.now();
  }, true);
})();"""

    /** Khi bật, [maYouTube] bỏ lớp giữ phát. */
    @Volatile
    var tatDeThu = false

    /** Mã cần bơm vào trang YouTube, hoặc null khi không có lớp nào được bật. */
    fun maYouTube(chanQuangCao: Boolean): String? =
        listOfNotNull(
            if (chanQuangCao) ChanYouTube.MA else null,
            if (tatDeThu) null else MA
        ).takeIf { it.isNotEmpty() }?.joinToString("\n")
}
