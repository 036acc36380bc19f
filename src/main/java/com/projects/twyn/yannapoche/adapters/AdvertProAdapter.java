/*
 * Binds adverts to RecyclerView rows built from item_advert_pro, which add an enterprise name to
 * the usual title, price, category, city and relative age. Each bind sets the text first, then
 * asks the API for the advert's files and loads the primary one with Glide. Because that reply
 * arrives later, the row is tagged with its advert and only a row still carrying the same object
 * gets the picture. The constructor's context and list are shared by every bind, and the list is
 * read by position for each bind and for the count.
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

public class AdvertProAdapter extends RecyclerView.Adapter<AdvertProAdapter.ViewHolder> {
    private Context context;
    /**
     * Stored by reference, so the owner must notify the adapter after changing it.
     */
    private List<Advert> adverts;

    public AdvertProAdapter(Context context, List<Advert> adverts) {
        this.context = context;
        this.adverts = adverts;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_advert_pro, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        Advert advert = this.adverts.get(position);

        // Both fonts are loaded from assets on every bind. A wrong path makes createFromAsset
        // throw.
        Typeface semiBold = Typeface.createFromAsset(this.context.getAssets(), "fonts/poppins/Poppins-SemiBold.otf");
        Typeface medium = Typeface.createFromAsset(this.context.getAssets(), "fonts/poppins/Poppins-Medium.otf");
        viewHolder.price.setTypeface(semiBold);
        viewHolder.title.setTypeface(medium);
        viewHolder.date.setTypeface(medium);
        viewHolder.username.setTypeface(medium);

        String title = advert.getTitle();
        // Truncates rather than rounds, so 12.99 shows "12 €". Zero or negative prices show the
        // free string.
        String price = (advert.getPrice() > 0.0) ? String.valueOf((long) advert.getPrice()) + " €" : this.context.getString(R.string.free);
        // Without a contact the unknown string is used, and it is capitalised below as well. A
        // null city shows empty.
        String address = (advert.getContact() != null) ? advert.getContact().getCity() : this.context.getString(R.string.unknown);
        String category = Categories.translate(this.context, advert.getCategory());
        // Shows an empty text when there is no user or the user has no enterprise name.
        String username = (advert.getUser() != null && advert.getUser().getEnterpriseName() != null) ? advert.getUser().getEnterpriseName() : "";

        // Upper-cases the first letter and lower-cases the rest. An empty or missing city shows
        // nothing.
        if (address != null && !address.isEmpty()) {
            address = address.substring(0, 1).toUpperCase() + address.substring(1).toLowerCase();
        }

        viewHolder.title.setText(title);
        viewHolder.price.setText(price);
        viewHolder.category.setText(category);
        viewHolder.address.setText(address);
        viewHolder.username.setText(username);

        // Reads a UTC timestamp with a literal Z. The fraction is a whole number of milliseconds,
        // so ".5" is 5 ms.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date currentDate = new Date();

        // Stays 0 when parsing fails, which makes the difference span the whole epoch and lands in
        // the more-than-30-days branch.
        long begin = 0;
        try {
            Date date = sdf.parse(advert.getCreatedAt());
            // Formats the instant as local wall time and parses it back in the same local zone
            // before taking its epoch milliseconds.
            sdf.setTimeZone(TimeZone.getDefault());
            begin = sdf.parse(sdf.format(date)).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long end = currentDate.getTime();

        long difference = end - begin;
        // Conversions truncate: 1 day 23 h gives days 1 and hours 47, and 90 minutes gives hours 1
        // and minutes 90.
        long days = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
        long hours = TimeUnit.HOURS.convert(difference, TimeUnit.MILLISECONDS);
        long minutes = TimeUnit.MINUTES.convert(difference, TimeUnit.MILLISECONDS);

        String time;

        // For example, 12 days shows "12" with days_ago. 31 days or more shows the on label and a
        // date. Below a day, 3 h shows hours and 20 min shows minutes. A future creation time
        // gives a negative difference and a negative minute count.
        if (days >= 1 && days <= 30) {
            time = days + this.context.getString(R.string.days_ago);
            viewHolder.dateLabel.setText(this.context.getString(R.string.since));
        } else if (days > 30) {
            viewHolder.dateLabel.setText(this.context.getString(R.string.on));
            // Built from the raw string, so yyyy-MM-dd shows as yyyy/MM/dd in UTC rather than
            // local time.
            time = advert.getCreatedAt().split("T")[0].replaceAll("-", "/");
        } else {
            viewHolder.dateLabel.setText(this.context.getString(R.string.since));
            time = ((hours >= 1 && hours <= 24) ? (hours + this.context.getString(R.string.hours_ago)) : (minutes + this.context.getString(R.string.minutes_ago)));
        }

        viewHolder.date.setText(time);

        // The async reply sets the picture only while the holder still shows this advert.
        this.processImages(viewHolder, advert);
    }

    /**
     * Makes a new service proxy per call and requests the file list by the advert's id.
     */
    private void processImages(ViewHolder viewHolder, Advert advert) {
        Retrofit retrofit = ApiClient.getClient(this.context);
        ApiInterface apiInterface = retrofit.create(ApiInterface.class);

        Call<AdvertFileResponse> advertFileResponseCall = apiInterface.getAdvertFiles(advert.getId());

        // The row drops the picture of the advert it showed before, and a reply only sets the
        // picture of the row that still shows its advert.
        Glide.with(context).clear(viewHolder.picture);
        viewHolder.itemView.setTag(advert);

        // Asynchronous. Retrofit on Android calls back on the main thread, so the callbacks may
        // update views and Glide.
        advertFileResponseCall.enqueue(new Callback<AdvertFileResponse>() {
            @Override
            public void onResponse(Call<AdvertFileResponse> call, Response<AdvertFileResponse> response) {
                // Error statuses and bodies without a file list are dropped, and the row keeps its
                // cleared picture.
                if (response.isSuccessful()) {
                    AdvertFileResponse advertFileResponse = response.body();
                    if (advertFileResponse != null && advertFileResponse.getAdvertFiles() != null) {
                        AdvertFile primaryFile = null;
                        for (AdvertFile advertFile : advertFileResponse.getAdvertFiles()) {
                            // Stops at the first file typed "primary". With none, nothing is drawn
                            // or stored.
                            if (advertFile.getType().equals("primary")) {
                                primaryFile = advertFile;
                                break;
                            }
                        }

                        if (primaryFile != null) {
                            // Identity check: a row rebound to any other Advert object, even an
                            // equal one, is treated as stale.
                            if (viewHolder.itemView.getTag() == advert) {
                                Glide.with(context).load(primaryFile.getUrl()).into(viewHolder.picture);
                            }
                            // Stored on the advert object even when the row no longer shows it.
                            advert.setAdvertFiles(advertFileResponse.getAdvertFiles());
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<AdvertFileResponse> call, Throwable t) {
                // A transport or conversion failure shows the throwable's message in a long toast,
                // and nothing retries the request.
                Toast.makeText(context, t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.adverts.size();
    }

    /**
     * Caches the child views once per row view, which also holds the username field this layout
     * adds.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView picture;
        public TextView title;
        public TextView price;
        public TextView category;
        public TextView address;
        public TextView dateLabel;
        public TextView date;
        public TextView username;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.picture = itemView.findViewById(R.id.picture);
            this.title = itemView.findViewById(R.id.title);
            this.price = itemView.findViewById(R.id.price);
            this.category = itemView.findViewById(R.id.category);
            this.address = itemView.findViewById(R.id.address);
            this.dateLabel = itemView.findViewById(R.id.dateLabel);
            this.date = itemView.findViewById(R.id.date);
            this.username = itemView.findViewById(R.id.username);
        }
    }
}
