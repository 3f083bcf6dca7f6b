/*
 * Supplies ViewPager pages for a list of media elements; each page is a preview image, with an
 * overlay shown when the element is a video. Tapping a page hands the element's full URL to
 * another app through an ACTION_VIEW intent typed as video or image. The page views themselves
 * serve as the pager's keys. A single Picasso instance, static and so shared by every adapter,
 * loads the previews.
 */
package at.ralnelio.aerzteguide.search;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import at.ralnelio.aerzteguide.R;
import at.ralnelio.aerzteguide.model.Image;
import at.ralnelio.aerzteguide.model.MediaElement;
import at.ralnelio.aerzteguide.model.Video;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple adapter for page swipe in image pager.
 */
class MediaPagerAdapter extends PagerAdapter {
    private static final String TAG = "MediaPagerAdapter";

    /**
     * One instance for every page: each Picasso instance keeps its own threads and cache.
     */
    private static Picasso sPicasso;

    private List<MediaElement> mElements = new ArrayList<>();
    private final LayoutInflater mLayoutInflater;
    private Context mContext;

    public MediaPagerAdapter(Context context) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setElements(List<MediaElement> elements) {
        mElements.clear();
        // Elements are copied into the adapter's own list, so later changes to the caller's list
        // do not reach the pager until setElements is called again.
        mElements.addAll(elements);
        notifyDataSetChanged();
    }

    public MediaElement getElement(int position) {
        return mElements.get(position);
    }

    @Override
    public int getCount() {
        return mElements.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final MediaElement element = mElements.get(position);

        // Inflated without a parent and then added at index 0; the returned view itself is the key
        // that isViewFromObject and destroyItem work with.
        View itemView = mLayoutInflater.inflate(R.layout.media_pager_item, null);

        container.addView(itemView, 0);

        ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
        ImageView imageOverlayView = (ImageView) itemView.findViewById(R.id.image_overlay);

        // Without a preview URL (null or empty) the image view stays empty but remains clickable.
        if (!TextUtils.isEmpty(element.getPreviewUrl())) {
            // The Picasso instance, built for the first page, carries a listener that prints
            // load failures.
            if (sPicasso == null) {
                // Built on the application context, so the shared instance does not hold on to the
                // first adapter's context.
                Picasso.Builder builder = new Picasso.Builder(mContext.getApplicationContext());
                builder.listener(new Picasso.Listener() {
                    @Override
                    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                        exception.printStackTrace();
                    }
                });
                sPicasso = builder.build();
            }

            sPicasso.load(element.getPreviewUrl()).into(imageView);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewMediaElement(element);
            }
        });

        if (element.isVideo()) {
            imageOverlayView.setVisibility(View.VISIBLE);
        } else {
            imageOverlayView.setVisibility(View.INVISIBLE);
        }

        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the page view itself as the key.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private void viewMediaElement(MediaElement element) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // isVideo decides the cast: videos must be Video and all other elements Image, or the cast
        // fails.
        if (element.isVideo()) {
            intent.setDataAndType(Uri.parse(((Video)element).getUrl()), "video/*");
        } else {
            intent.setDataAndType(Uri.parse(((Image)element).getUrl()), "image/*");
        }

        // Starts whatever app handles the URL with the given MIME type.
        mContext.startActivity(intent);
    }

}
