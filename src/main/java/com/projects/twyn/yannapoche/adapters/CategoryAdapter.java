/*
 * Serves an array of string resource ids to a Spinner. The closed spinner shows an item_category
 * row and the open list shows item_category_dropdown rows, each filled with the text of the id at
 * that position. getItem returns null and getItemId returns 0, so callers must work from the
 * selected position and look it up in the same array.
 */
package com.projects.twyn.yannapoche.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.projects.twyn.yannapoche.R;

public class CategoryAdapter extends BaseAdapter implements SpinnerAdapter {
    private Context context;
    /**
     * Each entry goes to TextView.setText(int), so it must be a string resource id, not plain text
     * or a number to display.
     */
    private int categories[];

    public CategoryAdapter(Context context, int[] categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        // The spinner shows exactly as many rows as the array has entries, and an empty array
        // gives an empty spinner.
        return this.categories.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public class ViewHolder {
        public TextView category;

        public ViewHolder(View itemView) {
            this.category = itemView.findViewById(R.id.category);
        }
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        // Inflates a new row on every call and ignores the view passed in. Using a null parent
        // means the root's layout params from the XML are not applied.
        View convertedView = LayoutInflater.from(this.context).inflate(R.layout.item_category_dropdown, null);
        CategoryAdapter.ViewHolder viewHolder = new CategoryAdapter.ViewHolder(convertedView);
        viewHolder.category.setText(this.categories[position]);
        return convertedView;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Same building steps as the dropdown row, but with the layout for the closed spinner's
        // selected item.
        View convertedView = LayoutInflater.from(this.context).inflate(R.layout.item_category, null);
        CategoryAdapter.ViewHolder viewHolder = new CategoryAdapter.ViewHolder(convertedView);
        viewHolder.category.setText(this.categories[position]);
        return convertedView;
    }
}
