/*
 * Binds a list of adverts to RecyclerView rows built from item_advert. Each bind fills in the
 * title, price, category, city and a relative age text, then asks the API for the advert's files
 * and loads the primary picture with Glide. The context and the list from the constructor are
 * shared by every bind, and the list is read by position for each bind and for the count. The
 * picture request is answered after the bind returns, so the row is tagged with its advert and a
 * late reply only draws into a row that still carries that tag.
 */
package com.projects.twyn.yannapoche.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.projects.twyn.yannapoche.R;
import com.projects.twyn.yannapoche.models.Advert;
import com.projects.twyn.yannapoche.models.AdvertFile;
import com.projects.twyn.yannapoche.payloads.AdvertFileResponse;
import com.projects.twyn.yannapoche.retrofit.interfaces.ApiClient;
import com.projects.twyn.yannapoche.retrofit.interfaces.ApiInterface;
import com.projects.twyn.yannapoche.utils.Categories;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class AdvertAdapter extends RecyclerView.Adapter<AdvertAdapter.ViewHolder> {
    private Context context;
    /**
     * Held by reference, not copied: the position given to onBindViewHolder indexes straight into
     * it, so the owner must notify the adapter after changing it.
     */
    private List<Advert> adverts;

    public AdvertAdapter(Context context, List<Advert> adverts) {
        this.context = context;
        this.adverts = adverts;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent with attach set to false gives the row the RecyclerView's
        // layout params and leaves attaching to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_advert, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        Advert advert = this.adverts.get(position);

        // Both fonts are read from assets on every bind. The paths must match files in the app's
        // assets folder, or createFromAsset throws.
        Typeface semiBold = Typeface.createFromAsset(this.context.getAssets(), "fonts/poppins/Poppins-SemiBold.otf");
        Typeface medium = Typeface.createFromAsset(this.context.getAssets(), "fonts/poppins/Poppins-Medium.otf");
        viewHolder.price.setTypeface(semiBold);
        viewHolder.title.setTypeface(medium);
        viewHolder.date.setTypeface(medium);

        String title = advert.getTitle();
        // The price is truncated, not rounded: 12.99 becomes "12 €". Zero or negative prices show
        // the "free" string.
        String price = (advert.getPrice() > 0.0) ? String.valueOf((long) advert.getPrice()) + " €" : this.context.getString(R.string.free);
        // A missing contact gives the unknown string, which also goes through the capitalising
        // step below. A contact with a null city shows an empty text.
        String address = (advert.getContact() != null) ? advert.getContact().getCity() : this.context.getString(R.string.unknown);
        String category = Categories.translate(this.context, advert.getCategory());

        // Capitalises only the first letter: "PARIS" becomes "Paris". An empty or missing city
        // shows nothing.
        if (address != null && !address.isEmpty()) {
            address = address.substring(0, 1).toUpperCase() + address.substring(1).toLowerCase();
        }

        viewHolder.title.setText(title);
        viewHolder.price.setText(price);
        viewHolder.category.setText(category);
        viewHolder.address.setText(address);

        // The pattern expects a UTC timestamp ending in a literal Z. The fraction is read as a
        // whole number of milliseconds, so ".5" counts as 5 ms, not 500.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date currentDate = new Date();

        // If parsing fails, begin stays 0, so the difference is the whole time since the epoch and
        // the more-than-30-days branch shows the raw date part.
        long begin = 0;
        try {
            Date date = sdf.parse(advert.getCreatedAt());
            // The parsed instant is formatted as local wall time and parsed back in that same
            // local zone, and begin takes that result in epoch milliseconds.
            sdf.setTimeZone(TimeZone.getDefault());
            begin = sdf.parse(sdf.format(date)).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long end = currentDate.getTime();

        long difference = end - begin;
        // Each conversion truncates. For 1 day 23 h, days is 1 and hours is 47. For 90 minutes,
        // days is 0, hours is 1 and minutes is 90.
        long days = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
        long hours = TimeUnit.HOURS.convert(difference, TimeUnit.MILLISECONDS);
        long minutes = TimeUnit.MINUTES.convert(difference, TimeUnit.MILLISECONDS);

        String time;

        // For example, 3 days shows "3" with days_ago and the since label, and 31 days or more
        // shows the on label with a date. Under a day, 5 h shows hours and 45 min shows minutes. A
        // creation time in the future gives a negative difference, fails both tests and ends in
        // the minutes text with a negative count.
        if (days >= 1 && days <= 30) {
            time = days + this.context.getString(R.string.days_ago);
            viewHolder.dateLabel.setText(this.context.getString(R.string.since));
        } else if (days > 30) {
            viewHolder.dateLabel.setText(this.context.getString(R.string.on));
            // Uses the raw string rather than the parsed date, so yyyy-MM-dd becomes yyyy/MM/dd in
            // UTC, not in local time.
            time = advert.getCreatedAt().split("T")[0].replaceAll("-", "/");
        } else {
            viewHolder.dateLabel.setText(this.context.getString(R.string.since));
            time = ((hours >= 1 && hours <= 24) ? (hours + this.context.getString(R.string.hours_ago)) : (minutes + this.context.getString(R.string.minutes_ago)));
        }

        viewHolder.date.setText(time);

        // Starts one network request per bind. A reply that arrives after this holder has been
        // recycled for another advert leaves the row alone.
        this.processImages(viewHolder, advert);
    }

    /**
     * Creates a new service proxy on every call and requests the file list for this advert's id.
     */
    private void processImages(ViewHolder viewHolder, Advert advert) {
        Retrofit retrofit = ApiClient.getClient(this.context);
        ApiInterface apiInterface = retrofit.create(ApiInterface.class);

        Call<AdvertFileResponse> advertFileResponseCall = apiInterface.getAdvertFiles(advert.getId());

        // The row drops the picture of the advert it showed before, and a reply only sets the
        // picture of the row that still shows its advert.
        Glide.with(context).clear(viewHolder.picture);
        viewHolder.itemView.setTag(advert);

        // Runs asynchronously. On Android, Retrofit delivers both callbacks on the main thread,
        // which lets them touch the views and Glide.
        advertFileResponseCall.enqueue(new Callback<AdvertFileResponse>() {
            @Override
            public void onResponse(Call<AdvertFileResponse> call, Response<AdvertFileResponse> response) {
                // Error statuses, and bodies without a file list, are ignored, so the row keeps
                // the picture that was cleared before the request.
                if (response.isSuccessful()) {
                    AdvertFileResponse advertFileResponse = response.body();
                    if (advertFileResponse != null && advertFileResponse.getAdvertFiles() != null) {
                        AdvertFile primaryFile = null;
                        for (AdvertFile advertFile : advertFileResponse.getAdvertFiles()) {
                            // The first file typed "primary" wins. If no file has that type, the
                            // picture stays cleared and no files are stored on the advert.
                            if (advertFile.getType().equals("primary")) {
                                primaryFile = advertFile;
                                break;
                            }
                        }

                        if (primaryFile != null) {
                            // Compares by identity. A row rebound to a different Advert object
                            // counts as moved on even if its contents are equal.
                            if (viewHolder.itemView.getTag() == advert) {
                                Glide.with(context).load(primaryFile.getUrl()).into(viewHolder.picture);
                            }
                            // The files are stored on the advert object whether or not the row
                            // still shows it.
                            advert.setAdvertFiles(advertFileResponse.getAdvertFiles());
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<AdvertFileResponse> call, Throwable t) {
                // Any transport or conversion failure shows the throwable's message as a long
                // toast. The request is not retried.
                Toast.makeText(context, t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.adverts.size();
    }

    /**
     * Looks up each child view once per row view, so binds do not call findViewById again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView picture;
        public TextView title;
        public TextView price;
        public TextView category;
        public TextView address;
        public TextView dateLabel;
        public TextView date;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.picture = itemView.findViewById(R.id.picture);
            this.title = itemView.findViewById(R.id.title);
            this.price = itemView.findViewById(R.id.price);
            this.category = itemView.findViewById(R.id.category);
            this.address = itemView.findViewById(R.id.address);
            this.dateLabel = itemView.findViewById(R.id.dateLabel);
            this.date = itemView.findViewById(R.id.date);
        }
    }
}
