/*
 * Opens the store link held in the Market243905_sublink resource, choosing the store by LinkUtils
 * checks. Each branch passes a primary URI and a web fallback to LinkUtils.openWithFallback.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.Context;
import android.widget.Toast;

public class Market243905 {
    
    public void runIntent(Context context) {
        
        String marketLink = context.getApplicationContext().getResources().getString(
                R.string.Market243905_sublink);

        // In this store branch the app id is taken from the link; an empty id shows a toast
        // instead of opening anything.
        if (LinkUtils.isAmazonStore()) {
            String appId = LinkUtils.getAmazonAppId(marketLink);
             if (appId.length() > 0) {
                 LinkUtils.openWithFallback(context, 
                         "amzn://apps/" + appId, 
                         "http://www.amazon.com/gp/mas/dl/" + appId);
             } else {
                 Toast.makeText(context,
                         R.string.unable_to_open_market_link,
                         Toast.LENGTH_SHORT).show();
             }
         } else {
            if (LinkUtils.isAlternativeStore()) {
                String uri = LinkUtils.getAlternativeStoreUrl(context, marketLink);
                // The alternative store URL serves as both primary and fallback; a null or empty
                // URL opens nothing and shows no message.
                if (uri != null && !uri.equals("")) {
                    LinkUtils.openWithFallback(context, uri, uri);
                }
            } else {
                String webLink;
                // The prefix picks the web fallback: "details?" and "developer?" go under the apps
                // path over http, "dev?" goes under the apps path over https, and anything else
                // goes under the store root. For example, "details?id=x" opens as the market
                // scheme plus that text.
                if (marketLink.startsWith("details?") || 
                        marketLink.startsWith("developer?")) {
                    webLink = "http://play.google.com/store/apps/" + marketLink;
                } else if (marketLink.startsWith("dev?")) {
                    webLink = "https://play.google.com/store/apps/" + marketLink;
                } else {
                    webLink = "http://play.google.com/store/" + marketLink;
                }
                LinkUtils.openWithFallback(context, "market://" + marketLink, webLink);
            }
        }
    }

}
