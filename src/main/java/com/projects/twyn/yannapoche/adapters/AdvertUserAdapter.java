/*
 * Binds adverts to rows built from item_advert_user, which show the title, description, price,
 * category, a review status, a marked flag, a comment and a relative age. Each bind sets the text
 * first, then fetches the advert's file list from the API and loads the primary picture with
 * Glide. The reply can come after the row is reused, so the row is tagged with its advert and only
 * a row still tagged with the same object draws the picture. The constructor's context and list
 * are shared by all binds, and the list is read by position for each bind and for the count.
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

public class AdvertUserAdapter extends RecyclerView.Adapter<AdvertUserAdapter.ViewHolder> {
    private Context context;
    /**
     * Kept by reference. Positions from onBindViewHolder index straight into it, so the owner must
     * notify the adapter after changing it.
     */
    private List<Advert> adverts;

    public AdvertUserAdapter(Context context, List<Advert> adverts) {
        this.context = context;
        this.adverts = adverts;
    }

    @NonNull
    @Override
    public AdvertUserAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the RecyclerView supplies layout
        // params and attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_advert_user, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onBindViewHolder(@NonNull AdvertUserAdapter.ViewHolder viewHolder, int position) {
        Advert advert = this.adverts.get(position);

        // Both fonts are read from assets on every bind. The asset paths must exist, or
        // createFromAsset throws.
        Typeface semiBold = Typeface.createFromAsset(this.context.getAssets(), "fonts/poppins/Poppins-SemiBold.otf");
        Typeface medium = Typeface.createFromAsset(this.context.getAssets(), "fonts/poppins/Poppins-Medium.otf");
        viewHolder.price.setTypeface(semiBold);
        viewHolder.title.setTypeface(medium);
        viewHolder.status.setTypeface(medium);
        viewHolder.date.setTypeface(medium);

        String title = advert.getTitle();
        String description = advert.getDescription();
        // The cast truncates the price, so 7.5 shows "7 €". Non-positive prices show "free".
        String price = (advert.getPrice() > 0.0) ? String.valueOf((long) advert.getPrice()) + " €" : this.context.getString(R.string.free);
        String category = Categories.translate(this.context, advert.getCategory());
        // Only the exact status "authorized" shows the verified text. Every other value, including
        // a differently cased one, shows the rejected text.
        String status = advert.getStatus().equals("authorized") ? this.context.getString(R.string.advert_status_verified) : this.context.getString(R.string.advert_status_rejected);

        // A null comment shows the no_comment string. An empty one shows an empty text.
        String comment = (advert.getComment() != null) ? advert.getComment() : this.context.getString(R.string.no_comment);

        viewHolder.title.setText(title);
        viewHolder.description.setText(description);
        viewHolder.price.setText(price);
        viewHolder.category.setText(category);
        viewHolder.status.setText(status);
        // GONE rather than INVISIBLE, so an unmarked row frees the space of that label.
        viewHolder.marked.setVisibility(advert.isMarked() ? View.VISIBLE : View.GONE);
        viewHolder.comment.setText(comment);

        // Expects UTC with a literal Z. The fraction counts as whole milliseconds, so ".5" is 5
        // ms.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date currentDate = new Date();

        // Remains 0 on a parse failure, so the age covers the whole epoch and the
        // more-than-30-days branch shows the raw date part.
        long begin = 0;
        try {
            Date date = sdf.parse(advert.getCreatedAt());
            // The instant is formatted in the local zone and parsed back in the same zone, and
            // begin is the result in epoch milliseconds.
            sdf.setTimeZone(TimeZone.getDefault());
            begin = sdf.parse(sdf.format(date)).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long end = currentDate.getTime();

        long difference = end - begin;
        // Each value truncates separately: 2 days 4 h gives days 2 and hours 52, and 70 minutes
        // gives hours 1 and minutes 70.
        long days = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
        long hours = TimeUnit.HOURS.convert(difference, TimeUnit.MILLISECONDS);
        long minutes = TimeUnit.MINUTES.convert(difference, TimeUnit.MILLISECONDS);

        String time;

        // For example, 7 days shows "7" with days_ago and the since label. More than 30 days shows
        // the on label with a date. Under a day, 2 h shows hours and 15 min shows minutes. A
        // future creation time makes the difference negative and ends in a negative minute count.
        if (days >= 1 && days <= 30) {
            time = days + this.context.getString(R.string.days_ago);
            viewHolder.dateLabel.setText(this.context.getString(R.string.since));
        } else if (days > 30) {
            viewHolder.dateLabel.setText(this.context.getString(R.string.on));
            // Taken from the raw string: yyyy-MM-dd becomes yyyy/MM/dd and stays in UTC.
            time = advert.getCreatedAt().split("T")[0].replaceAll("-", "/");
        } else {
            viewHolder.dateLabel.setText(this.context.getString(R.string.since));
            time = ((hours >= 1 && hours <= 24) ? (hours + this.context.getString(R.string.hours_ago)) : (minutes + this.context.getString(R.string.minutes_ago)));
        }

        viewHolder.date.setText(time);

        // One request per bind. A late reply leaves a holder already reused for another advert
        // alone.
        this.processImages(viewHolder, advert);
    }

    /**
     * A new service proxy is created per call, then the file list is requested by the advert's id.
     */
    private void processImages(AdvertUserAdapter.ViewHolder viewHolder, Advert advert) {
        Retrofit retrofit = ApiClient.getClient(this.context);
        ApiInterface apiInterface = retrofit.create(ApiInterface.class);

        Call<AdvertFileResponse> advertFileResponseCall = apiInterface.getAdvertFiles(advert.getId());

        // The row drops the picture of the advert it showed before, and a reply only sets the
        // picture of the row that still shows its advert.
        Glide.with(context).clear(viewHolder.picture);
        viewHolder.itemView.setTag(advert);

        // Runs asynchronously, and Retrofit on Android calls back on the main thread, so the views
        // can be touched there.
        advertFileResponseCall.enqueue(new Callback<AdvertFileResponse>() {
            @Override
            public void onResponse(Call<AdvertFileResponse> call, Response<AdvertFileResponse> response) {
                // Ignores error statuses and bodies without a file list, so the picture stays
                // cleared.
                if (response.isSuccessful()) {
                    AdvertFileResponse advertFileResponse = response.body();
                    if (advertFileResponse != null && advertFileResponse.getAdvertFiles() != null) {
                        AdvertFile primaryFile = null;
                        for (AdvertFile advertFile : advertFileResponse.getAdvertFiles()) {
                            // The first file whose type is "primary" is used. If none matches,
                            // nothing is loaded or stored.
                            if (advertFile.getType().equals("primary")) {
                                primaryFile = advertFile;
                                break;
                            }
                        }

                        if (primaryFile != null) {
                            // Identity comparison with the tag set above: any other Advert object,
                            // even an equal one, means the row has moved on.
                            if (viewHolder.itemView.getTag() == advert) {
                                Glide.with(context).load(primaryFile.getUrl()).into(viewHolder.picture);
                            }
                            // Saves the files on the advert object even if its row now shows
                            // another advert.
                            advert.setAdvertFiles(advertFileResponse.getAdvertFiles());
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<AdvertFileResponse> call, Throwable t) {
                // Any transport or conversion failure shows the throwable's message in a long
                // toast, with no retry.
                Toast.makeText(context, t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.adverts.size();
    }

    /**
     * Looks up every child view once per row view. Binds reuse these fields instead of searching
     * the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView picture;
        public TextView title;
        public TextView status;
        public TextView description;
        public TextView price;
        public TextView category;
        public TextView dateLabel;
        public TextView date;
        public TextView marked;
        public TextView comment;
        public ImageView edit;
        public ImageView delete;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.picture = itemView.findViewById(R.id.picture);
            this.title = itemView.findViewById(R.id.title);
            this.status = itemView.findViewById(R.id.status);
            this.description = itemView.findViewById(R.id.description);
            this.price = itemView.findViewById(R.id.price);
            this.category = itemView.findViewById(R.id.category);
            this.dateLabel = itemView.findViewById(R.id.dateLabel);
            this.date = itemView.findViewById(R.id.date);
            this.marked = itemView.findViewById(R.id.marked);
            this.comment = itemView.findViewById(R.id.comment);
            this.edit = itemView.findViewById(R.id.edit);
            this.delete = itemView.findViewById(R.id.delete);
        }
    }
}
