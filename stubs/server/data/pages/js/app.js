// Stand-in für die Seiten des Verlags: gemeinsames Skript, das die App über window.Android anspricht.
function showAutomaticDownloadIcons(ids) {
  // Die App meldet die Ausgaben, die automatisch geladen werden.
  document.querySelectorAll('[data-epaper]').forEach(function (el) {
    var auto = ids.indexOf(Number(el.getAttribute('data-epaper'))) >= 0;
    el.setAttribute('title', auto ? 'Automatischer Download an' : 'Automatischer Download aus');
  });
}
var fcmsLib_Utils_Android = {
  callback: function (name, value) {
    if (name === 'selectDate') {
      location.href = '/archiv/?datum=' + encodeURIComponent(value);
    } else if (name === 'themes') {
      location.href = '/lokales/';
    } else if (name === 'locate') {
      document.getElementById('ort').textContent = 'Standort: Lokales';
    }
  }
};
window.addEventListener('load', function () {
  if (!window.Android) {
    return;
  }
  Android.showSectionName(document.title);
  Android.enablePullToRefresh(true);
  if (document.querySelector('[data-epaper]')) {
    Android.triggerShowAutomaticDownloadIcons();
  }
});
