package common;

import java.util.List;

/**
 * One page of a server list; nextOffset asks for the next one while hasMore.
 */
public class PageResult<T> {
    public final List<T> items;
    public final boolean hasMore;
    public final String nextOffset;

    public PageResult(List<T> items, boolean hasMore, String nextOffset) {
        this.items = items;
        this.hasMore = hasMore;
        this.nextOffset = nextOffset;
    }
}
