package com.melvarel.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

class InAppContentManager extends InAppManager {

    public InAppContentManager() {
        // The type string prefixes the stored last-fetch key, giving "SMInAppContentLastFetch".
        super("SMInAppContent");
    }

    public static void onImageDownloaded(InAppContentManager manager, SMInAppContent content, Context context, Bitmap image) {
        manager.applyDownloadedImage(content, context, image);
    }

    public static void startFetchNewContent(InAppContentManager manager, Context context, Object cacheLoadResult) {
        manager.fetchNewContent(context, cacheLoadResult);
    }

    public final void getUsableContent(final Context context, final String session, final SMContentType type, final int limit, final GlobalCallback callback) {
        // Load in-app contents from the disk cache
        SMManager.getInstance().getCacheManager().loadInAppContentCache(context, result -> deliverUsableContent(session, type, limit, callback, result));
    }

    private void deliverUsableContent(String session, SMContentType type, int limit, GlobalCallback callback, Object result) {
        // Once the cache is loaded, filter the usable content of the cached list
        CacheManager cacheManager = SMManager.getInstance().getCacheManager();
        ArrayList<SMInAppContent> usableContents = filterUsableContent(
                cacheManager.inAppContentCache.containsKey(session) ? cacheManager.inAppContentCache.get(session) : new ArrayList<>(),
                type, limit);
        // Pass the result (usable contents) to the callback
        if (callback != null) {
            callback.onAfterProcess(usableContents);
        }
    }

    /* Fetches new in-app content from the server if the refresh date has been exceeded */
    private void fetchNewContent(Context context, Object cacheLoadResult) {
        long lastFetchTime = super.getLastFetchIfDue(context, SMManager.inAppContentRefreshType);
        final long newFetchTime = System.currentTimeMillis();
        // -1 means no fetch is due; 0, meaning never fetched, still triggers a request.
        if (lastFetchTime != -1) {
            // Callback processing the In-App content returned by the server
            SMCallback callback = new InAppContentFetchCallback(this, context, newFetchTime);
            WebServiceManager webServiceManager = super.getWebServiceManager();

            // The fetch time is stored only after a successful response, so failed requests are
            // retried at the next check.
            webServiceManager.sendRequest(context, "/IAC", "GET", "", "Get In-App content", callback, "", false);
        } else {
            SMLog.d("SM_SDK", "In-App contents: no fetch needed");
        }
    }

    private void applyDownloadedImage(SMInAppContent content, Context context, Bitmap image) {
        // A null image from a failed download leaves the content and the cache unchanged.
        if (image != null) {
            content.image = image;
            SMManager.getInstance().getCacheManager().saveInAppContentCache(context);
        }
    }

    /**
     * Keeps, up to the limit (-1 for no limit), the contents that:
     * - Match the given type
     * - Are not expired yet
     * - Are displayed until replaced, or are unseen or seen in the current session
     */
    public static ArrayList<SMInAppContent> filterUsableContent(final ArrayList<SMInAppContent> contents, final SMContentType type, final int limit) {
        int resultCount = 0;
        final ArrayList<SMInAppContent> result = new ArrayList<>();
        final long now = System.currentTimeMillis();
        // A limit of -1 keeps every match; a limit of 0 or less other than -1 returns an empty
        // list. The loop stops once the limit is reached.
        for (int i = 0, size = contents.size(); (limit == -1 || resultCount < limit) && i < size; i++) {
            // Match type, not expired
            SMInAppContent content = contents.get(i);
            // An expirationDate of 0 means the content never expires.
            if (content.type.equals(type)
                    && (content.expirationDate == 0 || content.expirationDate > now)
                    && (content.displayMode == SMInAppContent.DisplayMode.UntilReplaced // Check if valid on UntilReplaced mode
                    || !content.seen || content.seenInCurrentSession)) { // Check if valid on other modes (!seen if not yet opened || seenInCurrentSession if read in current session)
                result.add(contents.get(i));
                resultCount++;
            }
        }
        return result;
    }
}
