package com.branelor.modules.scaudioplayer;

import java.io.Serializable;

/**
 * SCAudioPlayerItem
 * What the player plays: the media, its titles and its cover.
 */
public class SCAudioPlayerItem implements Serializable {

    public String title;
    public String subTitle;
    public String artWork;
    public String imageUrl;
    public String itemTitle;
    public String mediaUrlString;

    // A network URL is played as a stream
    public boolean isStream() {
        return mediaUrlString != null
                && (mediaUrlString.startsWith("http://") || mediaUrlString.startsWith("https://"));
    }

    public String getAnyMediaUri() {
        return mediaUrlString;
    }

    // The artwork, else the image URL; empty when there is neither
    public String getAnyImageUrl() {
        if (artWork != null && !artWork.isEmpty()) {
            return artWork;
        }
        return imageUrl != null ? imageUrl : "";
    }
}
