/*
 * Builds the rows of a RecyclerView. Header rows come first: device, account and removal, then the
 * pack-count row, then one row per pack. Each setter replaces only its own part and calls
 * notifyDataSetChanged, so callers may update the parts in any order. Every bind and count
 * rebuilds the header list, so pack positions shift when a header appears or goes. Delete taps on
 * pack rows go to the Listener with the bound pack. Each row's view tag holds the pack's formatted
 * date, or null on a header.
 */
package adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.infos.DeviceId;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import model.UserDeviceSummary;

import summary.PackUiSummary;

/**
 * The space screen's list: the header items (this device, the account of a running restore, a
 * pack being deleted), the account's pack count, then the packs, each with its size, date and
 * delete button.
 */
public class PackAdapter extends RecyclerView.Adapter<PackAdapter.Holder> {
    public interface Listener {
        void onDeleteClick(View v, PackUiSummary item);
    }

    /**
     * A header row: a title and what is said under it.
     */
    public static class SummaryItem {
        final String title;
        final String summary;

        /**
         * With inProgress true the summary line reads "…"; with false it is null, so the row shows
         * only its title.
         */
        public SummaryItem(String title, boolean inProgress) {
            this(title, inProgress ? "…" : null);
        }

        public SummaryItem(String title, String summary) {
            this.title = title;
            this.summary = summary;
        }

        /**
         * The version is shown as its decimal text, for example 42 becomes "42".
         */
        public SummaryItem(String title, long version) {
            this(title, String.valueOf(version));
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView size;
        final View delete;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            size = view.findViewById(R.id.size);
            delete = view.findViewById(R.id.delete);
        }
    }

    private final Context mContext;
    private final DeviceId mSelfDeviceId;
    private final Listener mListener;
    private final List<SummaryItem> mHeaders = new ArrayList<>();
    private final List<PackUiSummary> mPacks = new ArrayList<>();
    /**
     * Kept apart from mHeaders so that setDeviceItems, which clears mHeaders, does not drop it;
     * headers() always puts it last.
     */
    private SummaryItem mUserDeviceItem;

    public PackAdapter(Context context, DeviceId selfDeviceId, Listener listener) {
        mContext = context;
        mSelfDeviceId = selfDeviceId;
        mListener = listener;
    }

    /**
     * The packs other than the removed ones.
     */
    public void setPackItems(List<PackUiSummary> packs, Set<PackUiSummary> removed) {
        // Which packs count as removed is decided by the set's contains, so it rests on
        // PackUiSummary's equality; an empty set keeps every pack.
        mPacks.clear();
        for (PackUiSummary pack : packs) {
            if (!removed.contains(pack)) {
                mPacks.add(pack);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A null item is left out.
     */
    public void setDeviceItems(SummaryItem deviceItem, SummaryItem accountItem, SummaryItem removeItem) {
        mHeaders.clear();
        for (SummaryItem item : new SummaryItem[] {deviceItem, accountItem, removeItem}) {
            if (item != null) {
                mHeaders.add(item);
            }
        }
        notifyDataSetChanged();
    }

    public void setUserDeviceSummary(boolean isQuerying, UserDeviceSummary summary) {
        // While querying, the loading text is shown whatever summary is. When not querying, a null
        // summary removes the row, and otherwise the row shows the pack count.
        mUserDeviceItem = isQuerying ? new SummaryItem(mContext.getString(R.string.latest_backup_time_loading), false)
                : summary == null ? null : new SummaryItem(mContext.getString(R.string.pack_count, summary.packCount),
                        false);
        notifyDataSetChanged();
    }

    private List<SummaryItem> headers() {
        List<SummaryItem> headers = new ArrayList<>(mHeaders);
        if (mUserDeviceItem != null) {
            headers.add(mUserDeviceItem);
        }
        return headers;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cloud_app_manage_space_item, parent,
                false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The positions of the header rows are 0 to headers.size()-1. For example, with two device
        // items and the pack-count row, positions 0 to 2 are headers.
        List<SummaryItem> headers = headers();
        if (position < headers.size()) {
            holder.name.setText(headers.get(position).title);
            holder.size.setText(headers.get(position).summary);
            // Holders are reused between header and pack rows, so the delete button and tag must
            // be reset here.
            holder.delete.setVisibility(View.GONE);
            holder.itemView.setTag(null);
            return;
        }
        // In the three-header example, position 3 maps to mPacks.get(0).
        final PackUiSummary pack = mPacks.get(position - headers.size());
        String date = DateUtils.formatDateTime(mContext, pack.packInfo.backupTime,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        holder.name.setText(pack.getTitle(mContext, true, mSelfDeviceId, false));
        holder.size.setText(Formatter.formatFileSize(mContext, pack.packInfo.size) + ", " + date);
        holder.delete.setVisibility(View.VISIBLE);
        // The lambda captures this bind's final pack, so a tap reports the pack the row shows now;
        // a rebind replaces the listener.
        holder.delete.setOnClickListener(v -> mListener.onDeleteClick(v, pack));
        holder.itemView.setTag(date);
    }

    @Override
    public int getItemCount() {
        // Uses the same header list as binding, so the count and the positions stay in step.
        return headers().size() + mPacks.size();
    }
}
