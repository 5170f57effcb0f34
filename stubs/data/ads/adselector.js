// Slot-ad selector of the stand-in ad backend (ES5). Lists the ad packages, picks for a slot the
// enabled ad with the fewest showings that is still under its cap, and counts showings and
// refusals per ad and slot in its state. The last shown ad is kept as a global parameter.
var adSelector = (function () {
  var ads = [
    { id: "spring-sale", url: "https://ads.selbenix.test/ads/packages/spring-sale/index.json", byteSize: 2000, slots: ["top", "article", "epaper"], cap: 1 },
    { id: "harbour-box", url: "https://ads.selbenix.test/ads/packages/harbour-box/index.json", byteSize: 300, slots: ["article", "bottom", "epaper"], cap: 3 }
  ];
  var instance = null;

  function Selector() {
    this.enabled = {};
    this.state = { shown: {}, notShown: {} };
  }

  function count(table, id, slot) {
    var key = id + "/" + slot;
    table[key] = (table[key] || 0) + 1;
  }

  function shows(table, id) {
    var total = 0, key;
    for (key in table) {
      if (table.hasOwnProperty(key) && key.indexOf(id + "/") === 0) { total += table[key]; }
    }
    return total;
  }

  Selector.prototype.getAdList = function () {
    return ads.map(function (ad) { return { id: ad.id, url: ad.url, byteSize: ad.byteSize }; });
  };

  Selector.prototype.enableAd = function (id) {
    this.enabled[id] = true;
  };

  Selector.prototype.getAd = function (params) {
    var best = null, bestShows = 0, i, ad, n;
    for (i = 0; i < ads.length; i++) {
      ad = ads[i];
      if (!this.enabled[ad.id] || ad.slots.indexOf(params.slotName) < 0) { continue; }
      n = shows(this.state.shown, ad.id);
      if (n < ad.cap && (best === null || n < bestShows)) { best = ad; bestShows = n; }
    }
    return best === null ? null : { id: best.id };
  };

  Selector.prototype.didShowAdForSlot = function (id, slot) {
    count(this.state.shown, id, slot);
    window.setRichieGlobalParams("last_shown_ad", id, 86400);
  };

  Selector.prototype.didNotShowAdForSlot = function (id, slot) {
    count(this.state.notShown, id, slot);
  };

  Selector.prototype.getState = function () {
    return JSON.stringify(this.state);
  };

  Selector.prototype.setState = function (s) {
    var parsed = JSON.parse(s);
    this.state = { shown: parsed.shown || {}, notShown: parsed.notShown || {} };
  };

  return {
    getInstance: function () {
      if (instance === null) { instance = new Selector(); }
      return instance;
    }
  };
})();
