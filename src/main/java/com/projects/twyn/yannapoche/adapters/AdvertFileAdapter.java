/*
 * Feeds a ViewPager one page per advert file. Each page is inflated from item_advert_file, its
 * delete control is hidden, and its image is loaded from the file URL with Glide. The page view
 * itself is the key object: instantiateItem returns it, isViewFromObject matches it and
 * destroyItem removes it. Returning POSITION_NONE makes the pager rebuild every page when the data
 * set changes.
 */
package com.projects.twyn.yannapoche.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.projects.twyn.yannapoche.R;
import com.projects.twyn.yannapoche.components.RoundCornersImageView;
import com.projects.twyn.yannapoche.models.AdvertFile;

import java.util.List;

public class AdvertFileAdapter extends PagerAdapter {
    private Context context;
    private List<AdvertFile> photos;

    public AdvertFileAdapter(Context context, List<AdvertFile> data) {
        this.context = context;
        this.photos = data;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_advert_file, container, false);
        // The pager only asks for positions below getCount, so position indexes photos directly.
        // The list is held by reference.
        AdvertFile data = this.photos.get(position);
        RoundCornersImageView picture = view.findViewById(R.id.picture);
        LinearLayout deleteLayout = view.findViewById(R.id.deleteLayout);

        deleteLayout.setVisibility(View.GONE);

        Glide.with(this.context).load(data.getUrl()).into(picture);

        // Adds the page to the container before returning it, which the pager's add-then-match
        // cycle relies on.
        container.addView(view, 0);
        return view;
    }

    @Override
    public int getCount() {
        return this.photos.size();
    }

    @Override
    public boolean isViewFromObject(View view, @NonNull Object object) {
        return view.equals(object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
