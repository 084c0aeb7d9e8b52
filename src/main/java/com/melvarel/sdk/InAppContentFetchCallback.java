/*
 * Handles the server's reply to an in-app content fetch. On success it records the fetch time,
 * keeps the images of the cached contents by id, swaps in an empty cache and parses the JSON array
 * into SMInAppContent items, counting them per category. It then groups and saves the new cache
 * and publishes the counts by local broadcast and through the observer's live event. On error it
 * only logs, so the stored last-fetch time keeps its previous value.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

class InAppContentFetchCallback implements SMCallback {
    public final InAppContentManager manager;
    public final Context context;
    public final long fetchTime;

    public InAppContentFetchCallback(InAppContentManager manager, Context context, long fetchTime) {
        this.manager = manager;
        this.context = context;
        this.fetchTime = fetchTime;
    }

    @Override
    public void onError(int statusCode, Exception exception) {
        SMLog.d("SM_SDK", "Could not retrieve the content from the server");
    }

    @Override
    public void onSuccess(String response) {
        SMLog.i("SM_SDK", "Content retrieved from the server");
        //save last contents fetch
        this.manager.saveLastFetch(this.context, this.fetchTime);
        if (response != null && !response.equals("")) {
            ArrayList<SMInAppContent> contents = new ArrayList<>();
            CacheManager cacheManager = SMManager.getInstance().getCacheManager();
            Set<Map.Entry<String, ArrayList<SMInAppContent>>> cache = cacheManager.inAppContentCache.entrySet();
            HashMap<String, Integer> categoryMap = new HashMap<>();
            // Save images and clear cached contents
            Map<String, Bitmap> contentImages = new HashMap<>();
            // Images already downloaded are kept by content id so matching new contents reuse them
            // without a download; with duplicate ids the last image wins.
            for (Map.Entry<String, ArrayList<SMInAppContent>> categoryEntry : cache) {
                ArrayList<SMInAppContent> categoryContents = categoryEntry.getValue();
                for (final SMInAppContent content : categoryContents) {
                    if (content.image != null) {
                        contentImages.put(content.getId(), content.image);
                    }
                }
            }
            // The old cache is replaced before parsing and put back on a parse error.
            HashMap<String, ArrayList<SMInAppContent>> previousCache = cacheManager.inAppContentCache;
            cacheManager.inAppContentCache = new HashMap<>();

            try {
                JSONArray jsonContents = new JSONArray(response);
                for (int i = 0, length = jsonContents.length(); i < length; i++) {
                    final SMInAppContent content = new SMInAppContent(jsonContents.get(i).toString());
                    contents.add(content);
                    if (!categoryMap.containsKey(content.category)) {
                        categoryMap.put(content.category, 1);
                    } else {
                        // Counts per category: categories news, news, promo give {news: 2, promo:
                        // 1}.
                        categoryMap.put(content.category, categoryMap.get(content.category) + 1);
                    }

                    if (content.type.equals(SMContentType.Image) && content.downloadable) {
                        if (contentImages.containsKey(content.getId())) {
                            content.image = contentImages.get(content.getId());
                        } else {
                            DownloadImage downloadImage = new DownloadImage();
                            // The body is passed to DownloadImage, and the image arrives after
                            // this method has saved the cache.
                            // InAppContentManager.onImageDownloaded then attaches any non-null
                            // image and saves the cache again.
                            downloadImage.execute(content.getBody(), image -> InAppContentManager.onImageDownloaded(this.manager, content, this.context, image));
                        }
                    }
                }
                contentImages.clear();
                cacheManager.groupInAppContent(contents);
                cacheManager.saveInAppContentCache(this.context);
                // Send local broadcast / observer
                InAppManager.sendBroadcast(this.context, "SMReceivedInAppContent", "SMDataInAppContents", categoryMap);
                SMObserverManager observerManager = SMManager.getInstance().getObserverManager();
                if (observerManager.inAppContents == null) {
                    // The live event is created on first use.
                    observerManager.inAppContents = SMObserverManager.createLiveEvent();
                }
                observerManager.inAppContents.postValue(categoryMap);

            } catch (Exception e) {
                // Any exception in the block, including from saving or broadcasting, puts the old
                // cache back; the fetch time saved earlier stays.
                cacheManager.inAppContentCache = previousCache;
                SMLog.e("SM_SDK", "An error occurred while parsing the content", e);
            }

        }
    }
}
