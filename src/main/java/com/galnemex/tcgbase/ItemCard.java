/*
 * A grid cell that shows one card: its number and name, holo and plain counts, a wishlist marker
 * and the card image. The constructor inflates grid_element_card into the cell, binds its children
 * and sizes the container to the configured image width. setItem then fills those children from a
 * Card and keeps the card and its bitmap for the getters.
 */
package com.galnemex.tcgbase;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class ItemCard extends RelativeLayout
{
    //----------------------------------------------------------------------------------------------

    public static ItemCard inflate(final ViewGroup parent)
    {
        // The cast requires the item_card root to be an ItemCard; attachToRoot false leaves adding
        // it to the caller.
        return (ItemCard)LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_card, parent, false);
    }

    //----------------------------------------------------------------------------------------------

    public ItemCard(final Context context)
    {
        this(context, null);
    }

    public ItemCard(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ItemCard(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.grid_element_card, this, true);
        bindViews();

        // This needs bindViews to have run, since container is found there. The container's own
        // params from the XML are reused, so their type still suits its parent, and only the size
        // changes: width from AppConfig, height wrapping the content.
        ViewGroup.LayoutParams layoutParameters = container.getLayoutParams();
        layoutParameters.width = AppConfig.getInstance().getImageWidth();
        layoutParameters.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        container.setLayoutParams(layoutParameters);

        // Outline clipping exists from API 21 (Lollipop), so older devices skip it and draw
        // unclipped.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            container.setClipToOutline(true);
            imageView.setClipToOutline(true);
        }
    }

    //----------------------------------------------------------------------------------------------

    private void bindViews()
    {
        container = (RelativeLayout)findViewById(R.id.item_card_container);
        nameText = (TextView)findViewById(R.id.item_card_textName);
        plainCountText = (TextView)findViewById(R.id.item_card_textCountPlain);
        holoCountText = (TextView)findViewById(R.id.item_card_textCountHolo);
        imageView = (ImageView)findViewById(R.id.item_card_imageView);
        wishlistIcon = (ImageView)findViewById(R.id.item_card_inWhishlist);
    }

    //----------------------------------------------------------------------------------------------

    public void setItem(Card card)
    {
        // The card must be non-null; every line below dereferences it.
        Debug.check(card != null, "Card doesn't exist");

        this.card = card;

        // The bitmap may be null, which the image step at the end handles.
        image = ImageLoader.getInstance().loadCard(this.card.getKey(), true);

        // Number and name are joined by a space, e.g. number 12 and name Dragon give "12 Dragon".
        nameText.setText(String.format("%s %s", this.card.getNumber(), this.card.getName()));

        // The holo count is the card's quantity field, e.g. 3 gives "H:3", and zero or a negative
        // value gives "H:0". Locale.US keeps the digits ASCII.
        if(this.card.quantity > 0) {
            holoCountText.setText(String.format(Locale.US, "H:%d", this.card.quantity));
        } else {
            holoCountText.setText("H:0");
        }

        // The plain count comes from the limit field in the same way, e.g. 2 gives "P:2".
        if(this.card.limit > 0) {
            plainCountText.setText(String.format(Locale.US, "P:%d", this.card.limit));
        } else {
            plainCountText.setText("P:0");
        }

        if(this.card.selected) {
            wishlistIcon.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so the cell's layout is the same with or without
            // the marker.
            wishlistIcon.setVisibility(INVISIBLE);
        }

        // With no bitmap the image is cleared, so a recycled cell shows no stale picture.
        if(image != null) {
            imageView.setImageBitmap(image);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    //----------------------------------------------------------------------------------------------

    public ImageView getImageView()
    {
        return imageView;
    }

    //----------------------------------------------------------------------------------------------

    public Bitmap getImage()
    {
        // The bitmap from the last setItem, or null when none was loaded.
        return image;
    }

    //----------------------------------------------------------------------------------------------

    public Card getCard()
    {
        return card;
    }

    //----------------------------------------------------------------------------------------------

    private RelativeLayout container = null;
    private TextView nameText = null;
    private TextView plainCountText = null;
    private TextView holoCountText = null;
    private ImageView imageView = null;
    private ImageView wishlistIcon = null;
    private Card card = null;
    private Bitmap image = null;
}
