package com.welrorel.vcilink.vcimanager;

/**
 * Holds the link that the VCI operations use.
 */
public class LinkManager {
    private static final LinkManager instance = new LinkManager();
    private volatile IVciLink link;

    public static LinkManager get() {
        return instance;
    }

    public IVciLink getLink() {
        return link;
    }

    public void setLink(IVciLink link) {
        this.link = link;
    }
}
