// MRAID 3 bridge of the stand-in ad backend: keeps the ad's state and hands calls to the native side.
var mraid = (function () {
  var state = "loading", listeners = {};
  function fire(name, args) {
    var list = listeners[name] || [];
    for (var i = 0; i < list.length; i++) { list[i].apply(null, args || []); }
  }
  return {
    getVersion: function () { return "3.0"; },
    getState: function () { return state; },
    addEventListener: function (name, fn) { (listeners[name] = listeners[name] || []).push(fn); },
    removeEventListener: function (name, fn) {
      var list = listeners[name] || [];
      for (var i = list.length - 1; i >= 0; i--) { if (list[i] === fn) { list.splice(i, 1); } }
    },
    open: function (url) { window.location.href = "mraid://open?url=" + encodeURIComponent(url); },
    close: function () { window.location.href = "mraid://close"; },
    _setState: function (next) { state = next; fire("stateChange", [next]); if (next === "default") { fire("ready"); } }
  };
})();
