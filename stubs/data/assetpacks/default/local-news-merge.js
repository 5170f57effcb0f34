// Merges the feeds the user picked for "My news" into one feed: the articles of every feed, in the
// order of the feeds, each article once.
function merge(feeds) {
  var seen = {};
  var articles = [];
  for (var i = 0; i < feeds.length; i++) {
    var items = (feeds[i].feed && feeds[i].feed.articles) || [];
    for (var j = 0; j < items.length; j++) {
      var item = items[j];
      var key = item.id || item.publisher_id || JSON.stringify(item);
      if (seen[key]) continue;
      seen[key] = true;
      articles.push(item);
    }
  }
  return { section: { name: "My news" }, articles: articles };
}
