/*
 * A grid cell for one expansion: a logo image, or the expansion's name as text when no logo loads,
 * plus its release date, card count and a colored format label. The constructor inflates
 * grid_element_set into the cell, binds the children and gives the logo view and the fallback
 * title the same size. setItem fills them from an Extension and picks which of the two is visible.
 */
package com.galnemex.tcgbase;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class ItemExpansion extends RelativeLayout
{
    //----------------------------------------------------------------------------------------------

    public static ItemExpansion inflate(final ViewGroup parent)
    {
        // attachToRoot false leaves adding the view to the caller. The item_set root must be an
        // ItemExpansion for the cast.
        return (ItemExpansion)LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_set, parent, false);
    }

    //----------------------------------------------------------------------------------------------

    public ItemExpansion(final Context context)
    {
        this(context, null);
    }

    public ItemExpansion(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ItemExpansion(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.grid_element_set, this, true);
        bindViews();

        // One params object is shared by the image and the fallback title. Both take the same
        // group width and height, and any later change to that object affects both.
        ViewGroup.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(AppConfig.getInstance().getGroupWidth(), AppConfig.getInstance().getGroupHeight());

        imageView.setLayoutParams(layoutParameters);

        titleNoImage.setLayoutParams(layoutParameters);
    }

    //----------------------------------------------------------------------------------------------

    private void bindViews()
    {
        container = (RelativeLayout)findViewById(R.id.item_card_container);
        titleTextView = (TextView)findViewById(R.id.item_set_titleTextView);
        titleNoImage = (TextView)findViewById(R.id.item_set_titleNoImage);
        imageView = (ImageView)findViewById(R.id.item_set_imageView);
        comingSoonImage = (ImageView)findViewById(R.id.item_set_imageComingSoon);
        releaseDateText = (TextView)findViewById(R.id.item_set_releaseDate);
        cardsCountText = (TextView)findViewById(R.id.item_set_cardsCount);
        formatText = (TextView)findViewById(R.id.item_set_format);
    }

    //----------------------------------------------------------------------------------------------

    public void setItem(Extension extension)
    {
        // extension must be non-null; it is dereferenced without a check.
        this.extension = extension;

        // A null logo selects the text fallback at the end of this method.
        image = ImageLoader.getInstance().loadLogo(this.extension.uid, true);

        bitmapCache = null;

        // The title shown beside the image goes through TextFormatter, while the fallback title
        // below takes the raw name.
        titleTextView.setText(TextFormatter.format(extension.name));

        AppConfig config = AppConfig.getInstance();

        releaseDateText.setText(AppConfig.getInstance().getDateFormat()
                .format(extension.releaseDate));
        // Formatted with default-locale digits, e.g. 42 gives "42 cards".
        cardsCountText.setText(String.format(Locale.getDefault(), "%d cards", extension.cardsCount));
        // The format supplies resource IDs that AppConfig resolves to the label's text and color.
        formatText.setText(config.getString(extension.format.getTitleRes()));
        formatText.setTextColor(config.getColor(extension.format.getColorRes()));

        if(image != null) {
            imageView.setImageBitmap(image);
            // GONE removes the fallback title from layout, so only the image takes the cell area.
            titleNoImage.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        } else {
            // Clearing the bitmap stops a recycled cell from keeping the previous logo while the
            // name text stands in for it.
            imageView.setImageBitmap(null);
            titleNoImage.setText(extension.name);
            titleNoImage.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
        }
    }

    //----------------------------------------------------------------------------------------------

    public ImageView getImageView()
    {
        return imageView;
    }

    //----------------------------------------------------------------------------------------------

    public TextView getTitleTextView()
    {
        return titleTextView;
    }

    //----------------------------------------------------------------------------------------------

    public Extension getExtension()
    {
        return extension;
    }

    //----------------------------------------------------------------------------------------------

    private RelativeLayout container = null;
    private TextView titleTextView = null;
    private TextView titleNoImage = null;
    private ImageView imageView = null;
    private ImageView comingSoonImage = null;
    private TextView releaseDateText = null;
    private TextView cardsCountText = null;
    private TextView formatText = null;
    private Bitmap image = null;
    private Bitmap bitmapCache = null;
    private Extension extension = null;
}
