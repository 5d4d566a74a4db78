// The home page's drop zone: a dropped zip is posted to /upload, then its page is shown.
(function () {
  var zone = document.getElementById("drop");
  var message = document.getElementById("drop-message");
  var key = document.querySelector("input[name=key]").value;
  zone.addEventListener("dragover", function (e) { e.preventDefault(); zone.classList.add("over"); });
  zone.addEventListener("dragleave", function () { zone.classList.remove("over"); });
  zone.addEventListener("drop", function (e) {
    e.preventDefault();
    zone.classList.remove("over");
    var file = e.dataTransfer.files[0];
    if (!file) return;
    fetch("/upload?key=" + encodeURIComponent(key), {
      method: "POST",
      headers: { "x-file-name": encodeURIComponent(file.name) },
      body: file
    }).then(function (r) {
      return r.text().then(function (text) {
        if (r.ok) window.location = text; else message.textContent = text;
      });
    }).catch(function (err) { message.textContent = String(err); });
  });
})();
