/*
 * Holds the preview overlay's views, which the activity looks up once by id, and gives setters
 * that show, hide or fill each part. init() must run after the activity's layout is set and before
 * any other method, because every view field starts null. The share button calls
 * activity.shareCard(), and touches on the main image go to the ImageTouchHandler given to
 * setSlideHandler.
 */
package com.galnemex.tcgbase;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

/**
 * The full-screen card preview over the list: the image and the slide image in a container, a
 * dimming layer behind them, a loading spinner, next/previous hints, an offline mark, the owned
 * counts and a share button.
 */
public class ImageHost implements Updatable
{
    /**
     * This is the owner that gives every view and receives the share click.
     */
    private final MainActivity activity;

    private View layout = null;
    private View overlayView = null;
    private FrameLayout container = null;
    private ImageView imageView = null;
    private ImageView slideView = null;
    private View loadingView = null;
    private View nextHint = null;
    private View prevHint = null;
    private View offlineMark = null;
    private TextView countsText = null;
    private Button shareButton = null;

    public ImageHost(MainActivity activity)
    {
        this.activity = activity;
    }

    /**
     * The casts expect the layout ids to name a FrameLayout, two ImageViews, a TextView and a
     * Button; any other view type there throws ClassCastException here.
     */
    public void init()
    {
        layout = activity.findViewById(R.id.preview_layout);
        overlayView = activity.findViewById(R.id.preview_overlay);
        container = (FrameLayout) activity.findViewById(R.id.preview_container);
        imageView = (ImageView) activity.findViewById(R.id.preview_image);
        slideView = (ImageView) activity.findViewById(R.id.preview_slide);
        loadingView = activity.findViewById(R.id.preview_loading);
        nextHint = activity.findViewById(R.id.preview_next);
        prevHint = activity.findViewById(R.id.preview_prev);
        offlineMark = activity.findViewById(R.id.preview_offline);
        countsText = (TextView) activity.findViewById(R.id.preview_counts);
        shareButton = (Button) activity.findViewById(R.id.preview_share);

        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                activity.shareCard();
            }
        });
    }

    public View getOverlayView()
    {
        return overlayView;
    }

    public FrameLayout getContainer()
    {
        return container;
    }

    public ImageView getImageView()
    {
        return imageView;
    }

    public ImageView getSlideView()
    {
        return slideView;
    }

    public void show()
    {
        layout.setVisibility(View.VISIBLE);
    }

    public void hide()
    {
        // GONE rather than INVISIBLE, so the hidden overlay takes no layout space. Both bitmaps
        // stay set, unlike close().
        layout.setVisibility(View.GONE);
    }

    /**
     * Hides the preview and drops both bitmaps.
     */
    public void close()
    {
        hide();
        imageView.setImageBitmap(null);
        slideView.setImageBitmap(null);
    }

    /**
     * The modes only switch the counts' visibility and never set their text; setCard() fills it.
     */
    public void showDefaultMode()
    {
        countsText.setVisibility(View.GONE);
    }

    public void showAvailableMode()
    {
        countsText.setVisibility(View.VISIBLE);
    }

    public void setCard(Card card)
    {
        // Quantity 3 and limit 4 show "H:3 P:4". Locale.US keeps the digits ASCII in every locale.
        countsText.setText(String.format(Locale.US, "H:%d P:%d", card.quantity, card.limit));
    }

    public void setHasNext(boolean hasNext)
    {
        // INVISIBLE rather than GONE keeps the hint's space, so the layout does not shift as the
        // hints come and go.
        nextHint.setVisibility(hasNext ? View.VISIBLE : View.INVISIBLE);
    }

    public void setHasPrev(boolean hasPrev)
    {
        prevHint.setVisibility(hasPrev ? View.VISIBLE : View.INVISIBLE);
    }

    public void setImage(Bitmap bitmap)
    {
        imageView.setImageBitmap(bitmap);
    }

    public void clearImage()
    {
        // Clears only the main image; the slide view keeps its bitmap, unlike close().
        imageView.setImageBitmap(null);
    }

    public void showImage()
    {
        imageView.setVisibility(View.VISIBLE);
    }

    public void showLoading()
    {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading()
    {
        loadingView.setVisibility(View.GONE);
    }

    public void onOnline()
    {
        offlineMark.setVisibility(View.GONE);
    }

    public void onOffline()
    {
        offlineMark.setVisibility(View.VISIBLE);
    }

    public void setSlideHandler(ImageTouchHandler handler)
    {
        // The handler gets touches on the main image only, not on the slide view.
        imageView.setOnTouchListener(handler);
    }

    /**
     * Any update hides the overlay but keeps both bitmaps, so show() brings the same images back.
     */
    @Override
    public void update()
    {
        hide();
    }
}
