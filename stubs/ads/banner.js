/*
 * Stand-in for the ad network's banner script (an ad service, not rebuilt). The page that
 * SponsoredBannerSlot builds sets window.atOptions and then loads the script named by the setting
 * globalflix.ads.scriptUrl; this one draws a plain placeholder of the requested size instead of
 * an ad, and fetches nothing.
 */
(function () {
  var o = window.atOptions || { width: 320, height: 50 };
  var box = document.createElement('div');
  box.textContent = 'Sponsored';
  box.style.cssText = 'width:' + o.width + 'px;height:' + o.height + 'px;line-height:' + o.height +
    'px;background:#2A2A2A;color:#F5C518;font:600 14px sans-serif;text-align:center';
  (document.getElementById('ad-slot-frame') || document.body).appendChild(box);
})();
