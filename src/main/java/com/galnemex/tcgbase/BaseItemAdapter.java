/*
 * Shows a flat list of typed entries (expansions, cards, group headers and ads) in a RecyclerView.
 * Each entry carries a view type number, and that number picks the holder to inflate and how to
 * bind it. Subclasses fill `items` and supply the grid span count, and `SpanSizeLookup` makes
 * header and ad rows span the whole row. Clicks on expansion, card and header views go through one
 * shared handler to at most one registered listener. The RecyclerView reference is held only while
 * attached, so a saved scroll position can be applied later, and on detach the subclass is asked
 * to reset its items.
 */
package com.galnemex.tcgbase;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

public abstract class BaseItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One instance is shared by every bound view and passes on the clicked view itself, so the
     * listener must work out the entry from that view. Clicks are ignored while no listener is
     * set.
     */
    class ItemClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View v);
    }

    // must override

    abstract protected int getSpanCount();
    /**
     * Called from onDetachedFromRecyclerView once the RecyclerView reference has been cleared.
     */
    abstract protected void resetItems();

    // members

    protected Context context;
    /**
     * Non-null only between attach and detach; applyPendingScroll and subclasses use it to check
     * attachment.
     */
    protected RecyclerView recyclerView = null;
    /**
     * Index order is adapter position order; getItemCount and getItem read it directly.
     */
    protected Vector<BaseItem> items = new Vector<BaseItem>();
    /**
     * A scroll position waiting to be applied once items are in place; applyPendingScroll uses it
     * once and then clears it.
     */
    protected ScrollState pendingScroll = null;

    private OnItemClickListener listener = null;
    private final ItemClickHandler clickListener = new ItemClickHandler();
    private SpanSizeLookup spanLookup;

    // types

    protected class BaseItem {  // <! Uses both Card & Extension
        /**
         * 1 expansion, 2 card, 3 header, 4 ad; onCreateViewHolder, onBindViewHolder and
         * SpanSizeLookup all switch on these values.
         */
        public final int viewType;

        BaseItem(int type) {
            viewType = type;
        }
    }

    protected class ExpansionItem extends BaseItem {
        public final Extension item;

        ExpansionItem(Extension expansion) {
            super(1);
            item = expansion;
        }
    }

    protected class CardItem extends BaseItem {
        public final Card card;

        CardItem(Card card) {
            super(2);
            this.card = card;
        }
    }

    protected class AdsItem extends BaseItem {
        AdsItem() {
            super(4);
        }
    }

    protected class HeaderItem extends BaseItem {
        private String title = null;
        private int titleResId = 0;

        HeaderItem(String title) {
            super(3);
            this.title = title;
        }

        public String getTitle(Context context) {
            // A non-zero resource id wins over the literal title; the only constructor leaves it
            // at 0, so the literal is returned.
            if (titleResId != 0) {
                return context.getString(titleResId);
            } else {
                return title;
            }
        }
    }

    private class ExpansionViewHolder extends RecyclerView.ViewHolder {
        public ItemExpansion expansionView;

        public ExpansionViewHolder(ItemExpansion itemView) {
            super(itemView);
            expansionView = itemView;
        }
    }

    class CardViewHolder extends RecyclerView.ViewHolder {
        public ItemCard cardView;

        public CardViewHolder(ItemCard itemView) {
            super(itemView);
            cardView = itemView;
        }
    }

    class AdsViewHolder extends RecyclerView.ViewHolder {
        public ItemAds adsView;

        public AdsViewHolder(ItemAds itemView) {
            super(itemView);
            adsView = itemView;
        }
    }

    private class GroupViewHolder extends RecyclerView.ViewHolder {
        public ItemGroup groupView;

        public GroupViewHolder(ItemGroup itemView) {
            super(itemView);
            groupView = itemView;
        }
    }

    /**
     * Example: with a span count of 3, a header or ad row gets span 3 and fills the row, while
     * expansions and cards get 1 and sit three to a row. The span count is read again on every
     * call.
     */
    class SpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            int viewType = getItemViewType(position);
            if (viewType == 4 || viewType == 3) { // ads and headers take the full row
                return getSpanCount();
            } else {
                return 1;
            }
        }
    }

    BaseItemAdapter(Context ctx) {
        context = ctx;
        spanLookup = new SpanSizeLookup();
    }

    // public

    public void setOnItemClickListener(OnItemClickListener listener) {
        // Only one listener is expected over the adapter's life; the new one is stored after the
        // check either way.
        Debug.check(this.listener == null, "Listener already set");
        this.listener = listener;
    }

    public void setPendingScroll(ScrollState pending) {
        pendingScroll = pending;
    }

    protected void applyPendingScroll() {
        // Without an attached RecyclerView the request stays pending for a later call.
        if (pendingScroll != null && recyclerView != null) {
            RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
            if (manager != null) {
                // GridLayoutManager extends LinearLayoutManager, so grid layouts take this branch
                // too.
                if (manager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager)manager).scrollToPositionWithOffset(pendingScroll.position, pendingScroll.offset);
                } else {
                    Debug.check(false, "Unsupported layout manager");
                }
            }
            // Cleared even when there is no layout manager, so a request is consumed at most once.
            pendingScroll = null;
        }
    }

    private BaseItem getItem(int position) {

        // Positions outside 0..size-1 give null, which callers turn into view type 0 or skip
        // binding.
        if (items == null || position < 0 || position >= items.size()) {
            return null;
        }

        return items.get(position);
    }

    // override

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Dropped before resetItems so nothing keeps the detached view alive.
        this.recyclerView = null;

        resetItems();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        BaseItem item = getItem(position);
        // 0 matches no case below; it is only produced for a position with no entry.
        return item != null ? item.viewType : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 1: {
                ItemExpansion expansion = ItemExpansion.inflate(parent);
                holder = new ExpansionViewHolder(expansion);
                break;
            }
            case 2: {
                ItemCard card = ItemCard.inflate(parent);
                holder = new CardViewHolder(card);
                break;
            }
            case 3: {
                ItemGroup group = ItemGroup.inflate(parent);
                holder = new GroupViewHolder(group);
                break;
            }
            case 4: {
                ItemAds ads = ItemAds.inflate(parent);
                holder = new AdsViewHolder(ads);
                break;
            }
            default: {
                // Other types are only logged, and `holder` is returned as it was set above.
                Debug.log("Unsupported item type '%d'", viewType);
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts below hold because RecyclerView hands over a holder that onCreateViewHolder
        // made for this same view type.
        BaseItem baseItem = getItem(position);

        if (baseItem != null) {
            switch (baseItem.viewType) {
                case 1: {
                    ExpansionItem item = (ExpansionItem)baseItem;
                    ((ExpansionViewHolder)holder).expansionView.setItem(item.item);
                    holder.itemView.setOnClickListener(clickListener);
                    break;
                }
                case 2: {
                    CardItem item = (CardItem)baseItem;
                    ((CardViewHolder)holder).cardView.setItem(item.card);
                    holder.itemView.setOnClickListener(clickListener);
                    break;
                }
                case 3: {
                    HeaderItem item = (HeaderItem)baseItem;
                    ((GroupViewHolder)holder).groupView.setItem(item.getTitle(context));
                    // Header rows forward clicks too, like expansions and cards.
                    holder.itemView.setOnClickListener(clickListener);
                    break;
                }
                case 4: {
                    ((AdsViewHolder)holder).adsView.loadAd();
                    // Ad rows get no click listener, so the shared handler never sees them.
                    holder.itemView.setOnClickListener(null);
                    break;
                }
                default:
                    Debug.log("Unsupported item type '%d'", baseItem.viewType);
            }
        }
    }

    /**
     * Returning true asks RecyclerView to recycle a view despite its transient state; ad views
     * return false and are not forced.
     */
    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {

        // Force recycling of every view except ads
        return !(holder instanceof AdsViewHolder);
    }

    /**
     * A recycled ad holder has its ad destroyed here and loads a new one through loadAd when it is
     * bound again.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {

        // Release the ad view
        if (holder instanceof AdsViewHolder) {
            ((AdsViewHolder)holder).adsView.destroy();
        }
    }

    /**
     * The same instance built in the constructor; the caller attaches it to a GridLayoutManager so
     * headers and ads span the row.
     */
    public SpanSizeLookup getSpanSizeLookup() {
        return spanLookup;
    }
};
