package model;

import java.util.List;

import protocol.RestorePackInfo;

/**
 * One page of the account's packs; nextOffset is where the next page starts.
 */
public class PagePackResult {
    public final List<RestorePackInfo> packs;
    public final boolean isLastPage;
    public final String nextOffset;

    public PagePackResult(List<RestorePackInfo> packs, boolean isLastPage, String nextOffset) {
        this.packs = packs;
        this.isLastPage = isLastPage;
        this.nextOffset = nextOffset;
    }
}
