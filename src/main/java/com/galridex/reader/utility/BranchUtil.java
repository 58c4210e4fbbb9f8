/*
 * Creates Branch deep links for news items and books and hands them on for sharing. shareNewsLink
 * shows the Branch share sheet directly. shareNewsLinkUpdated and shareProductLinkWithBranch
 * request a short url asynchronously and, once it arrives, send it as plain text through an
 * ACTION_SEND intent. Each method builds a BranchUniversalObject carrying the item's metadata and
 * LinkProperties naming the feature, plus the channel for the two short-url methods, and the class
 * keeps no state between calls.
 */
package com.galridex.reader.utility;

import android.app.Activity;
import android.content.Intent;

import com.galridex.learn.reader.R;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;

public class BranchUtil {



    //branch sharing
    public void shareNewsLink(final Activity context, String newsDetailUrl, String newsId, String cleanRegex, String pubDate){

        // The news id serves as canonical identifier, title and news_title at once, so two shares
        // of one id describe the same content.
        BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                .setCanonicalIdentifier(newsId)
                .setTitle(newsId)
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .addContentMetadata("news_title",newsId)
                .addContentMetadata("news_clean_regex",cleanRegex)
                .addContentMetadata("news_detail_url",newsDetailUrl)
                .addContentMetadata("pub_date",pubDate);

        LinkProperties lp = new LinkProperties()
                .setFeature("News Share");


        // The copy action uses the ic_copy drawable and reports "Added to clipboard"; four options
        // from SharingHelper.SHARE_WITH are marked as preferred.
        ShareSheetStyle shareSheetStyle = new ShareSheetStyle(context, "", newsId)
                .setCopyUrlStyle(context.getResources().getDrawable(R.drawable.ic_copy), "Copy", "Added to clipboard")
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.WHATS_APP)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.MESSAGE);

        // A null listener means no callback for share sheet events.
        branchUniversalObject.showShareSheet(context,
                lp,
                shareSheetStyle,
                null);
    }

    public void shareNewsLinkUpdated(final Activity context, String newsDetailUrl, String newsId, String cleanRegex, String pubDate, final String channel, String itemType){

        BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                .setCanonicalIdentifier(newsId)
                .setTitle(newsId)
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .addContentMetadata("news_title",newsId)
                .addContentMetadata("news_clean_regex",cleanRegex)
                .addContentMetadata("news_detail_url",newsDetailUrl)
                .addContentMetadata("pub_date",pubDate)
                .addContentMetadata("item_type",itemType);

        LinkProperties lp = new LinkProperties()
                .setFeature("News Share")
                .setFeature("sharing")
                .setChannel(channel);

        // The listener runs once the short url is made; on an error nothing is shared and the
        // error is dropped.
        branchUniversalObject.generateShortUrl(context, lp, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error == null) {

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT,  url);
                    sendIntent.setType("text/plain");
                    // Each known channel name pins the intent to one fixed app package, so no
                    // chooser appears and that app must be installed; any other channel, null
                    // included, opens the system chooser.
                    if("facebook".equals(channel)){
                        sendIntent.setPackage("com.facebook.katana");
                        context.startActivity(sendIntent);
                    } else if("whats_app".equals(channel)){
                        sendIntent.setPackage("com.whatsapp");
                        context.startActivity(sendIntent);
                    } else if("google_plus".equals(channel)){
                        sendIntent.setPackage("com.google.android.apps.plus");
                        context.startActivity(sendIntent);
                    } else if("twitter".equals(channel)){
                        sendIntent.setPackage("com.twitter.android");
                        context.startActivity(sendIntent);
                    } else if("gmail".equals(channel)){
                        sendIntent.setPackage("com.google.android.gm");
                        context.startActivity(sendIntent);
                    }else{
                        context.startActivity(Intent.createChooser(sendIntent, "Share Via"));
                    }
                }
            }
        });

    }

    public void shareProductLinkWithBranch(final Activity context, String titlte, String itemWebUrl, String itemType, String thumbnailUrl){


        BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                .setCanonicalIdentifier(titlte)
                .setTitle(titlte)
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .addContentMetadata("item_title",titlte)
                .addContentMetadata("item_web_url",itemWebUrl)
                .addContentMetadata("item_type",itemType);

        // An empty thumbnailUrl leaves the link without an image; a null one throws here before
        // any link is made.
        if(thumbnailUrl.length() > 0){
            branchUniversalObject.setContentImageUrl(thumbnailUrl);
        }

        GalridexLogger.debug("Url:", thumbnailUrl);

        LinkProperties lp = new LinkProperties()
                .setFeature("Book Share")
                .setFeature("sharing")
                .setChannel("BookShare");


        // Same flow as shareNewsLinkUpdated, but the url always goes through the system chooser,
        // whatever the channel.
        branchUniversalObject.generateShortUrl(context, lp, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error == null) {

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT,  url);
                    sendIntent.setType("text/plain");
                    context.startActivity(Intent.createChooser(sendIntent, "Share Via"));
                }
            }
        });
    }

}
