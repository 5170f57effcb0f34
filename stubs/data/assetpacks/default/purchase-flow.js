// Stand-in asset pack script shared by the purchase flow pages: shows the context the app passes
// with richie.paywall.setContext and answers through RichieAndroidPaywallJSI.postMessage.
function post(name, payload) { RichieAndroidPaywallJSI.postMessage(JSON.stringify({name: name, payload: payload})); }
window.richie = {paywall: {setContext: function (context) {
  document.getElementById('left').textContent = context.paywall.free_articles_left + ' free articles left';
  var products = document.getElementById('products');
  products.innerHTML = '';
  context.iap_products.subscription_products.forEach(function (product) {
    var button = document.createElement('button');
    button.textContent = product.identifier + (product.price ? ' ' + product.price : '') + (product.state ? ' (' + product.state + ')' : '');
    button.onclick = function () { post('purchase_iap', product.identifier); };
    products.appendChild(button);
  });
}}};
