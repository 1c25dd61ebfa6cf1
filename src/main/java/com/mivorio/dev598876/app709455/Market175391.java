package com.mivorio.dev598876.app709455;

import android.content.Context;
import android.widget.Toast;

public class Market175391 {
  public void runIntent(Context context) {
    String sublink = context.getApplicationContext().getResources().getString(R.string.Market175391_sublink);

    if (MarketLinks.isAmazonMarket()) {  // Amazon Store
      String pkg = MarketLinks.extractPackageName(sublink);
      // An empty package name shows a toast instead of opening a link.
      if (pkg.length() > 0) {  // found a package, so try to start the market
        MarketLinks.openMarketLink(context,
          // URL to open the market
          "amzn://apps/" + pkg,
          // URL to open the App's market page on the web
          "http://www.amazon.com/gp/mas/dl/" + pkg);
      } else {
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
      }
    } else if (MarketLinks.isAlternateMarket()) {  // Another app store
      String url = MarketLinks.getAlternateMarketUrl(context, sublink);
      // A null or empty alternate URL does nothing and shows no message.
      if (url != null && !url.equals(""))
        MarketLinks.openMarketLink(context, url, url);
    } else {  // Default to the Google Play Store
      MarketLinks.openMarketLink(context,
        // URL to open the Google Play Store App
        "market://" + sublink,
        // URL to open the App's Google Play Store page on the web
        sublink.startsWith("details?") || sublink.startsWith("developer?") ? "http://play.google.com/store/apps/" + sublink :
          sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink);
    }
  }
}
