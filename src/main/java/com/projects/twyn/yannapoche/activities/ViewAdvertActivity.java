/*
 * Shows one advert passed in through the intent and lets the viewer act on it. Anyone sees its
 * pictures, details, age and contact; a logged-in user who does not own it can mark it, and the
 * owner can delete it after confirming. onCreate binds the views, fills them from the advert, then
 * observes two LiveData streams of ViewAdvertViewModel: one drives the progress dialog and one
 * carries server replies. Button handlers set the dialog message and start a request in the view
 * model, and the reply comes back through the observer as a toast. The advert field must be set
 * before any init method runs, since all of them read it.
 */
package com.projects.twyn.yannapoche.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.projects.twyn.yannapoche.R;
import com.projects.twyn.yannapoche.adapters.AdvertFileAdapter;
import com.projects.twyn.yannapoche.components.PageIndicator;
import com.projects.twyn.yannapoche.database.SessionManager;
import com.projects.twyn.yannapoche.models.Advert;
import com.projects.twyn.yannapoche.models.AdvertFile;
import com.projects.twyn.yannapoche.payloads.ApiResponse;
import com.projects.twyn.yannapoche.utils.Categories;
import com.projects.twyn.yannapoche.utils.ConnectivityManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ViewAdvertActivity extends AppCompatActivity {

    /**
     * Intent extra key. The caller must put a parcelable Advert under it, because onCreate reads
     * it without a null check and every init step dereferences it.
     */
    public static final String ADVERT_EXTRA = "ADVERT_EXTRA";

    private ViewPager viewPager;
    private AdvertFileAdapter adapter;
    private PageIndicator pageIndicator;

    private TextView category;
    private TextView title;
    private TextView date;
    private TextView dateLabel;
    private TextView description;
    private TextView price;
    private TextView status;
    private TextView marked;

    private TextView username;
    private TextView usernameLabel;
    private TextView comment;
    private TextView email;
    private TextView phone;
    private TextView address;

    private LinearLayout contactEmail;
    private LinearLayout contactPhone;

    private Button mark;
    private Button delete;

    private Advert advert;
    private List<AdvertFile> advertFiles;
    private ProgressDialog progressDialog;
    private SessionManager sessionManager;
    private ViewAdvertViewModel viewModel;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the fontPath attribute to views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default font is configured before setContentView so that inflating the layout
        // already picks it up.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/poppins/Poppins-Regular.otf")
                .setFontAttrId(R.attr.fontPath).build());

        setContentView(R.layout.activity_view_advert);

        // Read once here; everything below assumes a non-null Advert.
        advert = getIntent().getParcelableExtra(ADVERT_EXTRA);

        // Init view model
        viewModel = ViewModelProviders.of(this).get(ViewAdvertViewModel.class);

        // Init session manager
        sessionManager = SessionManager.getInstance(getApplicationContext());

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(R.string.view_title);
        toolbarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/poppins/Poppins-SemiBold.otf"));

        setSupportActionBar(toolbar);

        // The up arrow appears only when the toolbar became the action bar, and selecting it is
        // handled in onOptionsItemSelected as a back press.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        viewPager = findViewById(R.id.viewPager);
        pageIndicator = findViewById(R.id.pageIndicator);

        category = findViewById(R.id.category);
        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        price = findViewById(R.id.price);
        status = findViewById(R.id.status);
        date = findViewById(R.id.date);
        dateLabel = findViewById(R.id.dateLabel);
        marked = findViewById(R.id.marked);

        usernameLabel = findViewById(R.id.usernameLabel);
        username = findViewById(R.id.username);
        comment = findViewById(R.id.comment);
        email = findViewById(R.id.email);
        phone = findViewById(R.id.phone);
        address = findViewById(R.id.address);

        contactEmail = findViewById(R.id.contactEmail);
        contactPhone = findViewById(R.id.contactPhone);

        mark = findViewById(R.id.mark);
        delete = findViewById(R.id.delete);

        // Set custom fonts
        Typeface semiBold = Typeface.createFromAsset(getAssets(), "fonts/poppins/Poppins-SemiBold.otf");
        Typeface medium = Typeface.createFromAsset(getAssets(), "fonts/poppins/Poppins-Medium.otf");
        price.setTypeface(semiBold);
        title.setTypeface(medium);
        status.setTypeface(medium);
        date.setTypeface(medium);
        username.setTypeface(medium);

        // initProgressDialog runs before the observers below are registered, since the loading
        // observer calls show and dismiss on the dialog.
        initButtons();
        initViews();
        initViewPager();
        initProgressDialog();
        initActions();

        // getLoading also resets the flag to false, so the first delivered value dismisses a
        // dialog that is not showing; null values are ignored.
        viewModel.getLoading().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean isLoading) {
                if (isLoading != null) {
                    if (isLoading) {
                        progressDialog.show();
                    } else {
                        progressDialog.dismiss();
                    }
                }
            }
        });

        // An error field takes priority and is only toasted; otherwise a message means the mark or
        // delete succeeded. A reply with neither is ignored.
        viewModel.getApiResponse().observe(this, new Observer<ApiResponse>() {
            @Override
            public void onChanged(@Nullable ApiResponse payload) {
                if (payload != null) {
                    if (payload.getError() != null) {
                        showToast(payload.getError());
                    } else if (payload.getMessage() != null) {
                        showToast(payload.getMessage());
                        // The Handler is created on the main thread, so the navigation runs on the
                        // UI thread 800 ms after the toast is posted.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // With these flags, the previous activities are removed from the stack
                                Intent intent = new Intent(ViewAdvertActivity.this, MainActivity.class);
                                // If MainActivity is already in the task, CLEAR_TOP finishes this
                                // screen and anything above it; otherwise a new MainActivity is
                                // started.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }, 800);
                    }
                }
            }
        });
    }

    /**
     * Matched in onRequestPermissionsResult to tell this CALL_PHONE request apart from other
     * results.
     */
    private static final int PERMISSION_REQUEST_CODE = 7005;

    /**
     * Calls at once when CALL_PHONE is already granted. Otherwise it asks for the permission, and
     * the call goes on from onRequestPermissionsResult only if the user grants it.
     */
    private void checkPermissions() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    PERMISSION_REQUEST_CODE);
        } else {
            processCall();
        }
    }

    /**
     * Wires the email contact row to processEmail, and the phone row to checkPermissions.
     */
    private void initActions(){
        contactEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processEmail();
            }
        });
        contactPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissions();
            }
        });
    }

    /**
     * ACTION_CALL dials directly and needs CALL_PHONE, so this is reached through checkPermissions
     * or the permission result. A missing contact or phone only shows a toast.
     */
    private void processCall() {
        if (advert.getContact() != null && advert.getContact().getPhone() != null) {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + advert.getContact().getPhone())));
        } else {
            showToast("Phone seems null");
        }
    }

    /**
     * A SENDTO intent with a mailto: URI limits the choice to email apps, and the recipient goes
     * in EXTRA_EMAIL. When the contact or its email is null, nothing happens.
     */
    private void processEmail() {
        String emailAddress;
        if (advert.getContact() != null && advert.getContact().getEmail() != null) {
            emailAddress = advert.getContact().getEmail();

            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            startActivity(intent);
        }
    }

    private void initButtons() {
        mark.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/poppins/Poppins-SemiBold.otf"));
        // Clearing the transformation method keeps the button label from being shown in all caps.
        mark.setTransformationMethod(null);
        mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleMark();
            }
        });

        delete.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/poppins/Poppins-SemiBold.otf"));
        delete.setTransformationMethod(null);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleDelete();
            }
        });
    }

    /**
     * Sets visibility by three cases. The owner sees status, comment, the marked badge and delete.
     * Another logged-in user sees mark until the advert is marked. A guest gets no actions. In the
     * last two cases the enterprise name row shows only for adverts of type enterprise. Then it
     * fills the shared text fields and the date.
     */
    private void initViews() {
        // Check if the connected user is the same as the advert owner
        if (sessionManager.isLoggedIn()) {
            // Needs a non-null profile id and advert user; owners are matched by id equality.
            if (sessionManager.getProfile().getId().equals(advert.getUser().getId())) {
                mark.setVisibility(View.GONE);
                delete.setVisibility(View.VISIBLE);
                status.setVisibility(View.VISIBLE);
                marked.setVisibility(advert.isMarked() ? View.VISIBLE : View.GONE);
                username.setVisibility(View.GONE);
                usernameLabel.setVisibility(View.GONE);
                comment.setVisibility(View.VISIBLE);

                // For this case only, we display the status with the comment
                String status = getString(advert.getStatus().equals("authorized") ? R.string.advert_status_verified : R.string.advert_status_rejected);
                // Only the authorized status maps to verified and every other value shows as
                // rejected; a null comment shows the no-comment text.
                String comment = advert.getComment() != null ? advert.getComment() : getString(R.string.no_comment);
                // this. is needed because the local strings status and comment shadow the view
                // fields.
                this.status.setText(status);
                this.comment.setText(comment);
            } else {
                // A non-owner can mark an advert once: the button hides when the advert is already
                // marked.
                mark.setVisibility(advert.isMarked() ? View.GONE : View.VISIBLE);
                delete.setVisibility(View.GONE);
                status.setVisibility(View.GONE);
                marked.setVisibility(View.GONE);
                comment.setVisibility(View.GONE);

                // Check if this is an enterprise advert
                if (advert.getType().equals("enterprise")) {
                    username.setVisibility(View.VISIBLE);
                    usernameLabel.setVisibility(View.VISIBLE);
                    // A null user leaves the enterprise label empty.
                    String enterprise = advert.getUser() != null ? advert.getUser().getEnterpriseName() : "";
                    username.setText(enterprise);
                } else {
                    username.setVisibility(View.GONE);
                    usernameLabel.setVisibility(View.GONE);
                }
            }
        } else {
            mark.setVisibility(View.GONE);
            delete.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
            marked.setVisibility(View.GONE);
            comment.setVisibility(View.GONE);

            // Check if this is an enterprise advert
            if (advert.getType().equals("enterprise")) {
                username.setVisibility(View.VISIBLE);
                usernameLabel.setVisibility(View.VISIBLE);
                String enterprise = advert.getUser() != null ? advert.getUser().getEnterpriseName() : "";
                username.setText(enterprise);
            } else {
                username.setVisibility(View.GONE);
                usernameLabel.setVisibility(View.GONE);
            }
        }

        // Break long titles onto a second line after 30 characters
        String _title = advert.getTitle().length() > 30 ? advert.getTitle().substring(0, 30) + "\n" + advert.getTitle().substring(30) : advert.getTitle();
        // Example of the title split: a 45-character title becomes its first 30 characters, a
        // newline, then the remaining 15. A title of 30 or fewer characters is kept as is.
        String _description = advert.getDescription();
        // Keeps only the integer part of the price, so 12.5 gives 12 €; zero or a negative price
        // shows the free text.
        String _price = advert.getPrice() > 0 ? String.valueOf((long) advert.getPrice()) + " €" : getString(R.string.free);
        String _category = Categories.translate(this, advert.getCategory());
        // Without a contact, email and phone show the unknown text and the address is empty, which
        // the capitalisation step skips.
        String _email = advert.getContact() != null ? advert.getContact().getEmail() : getString(R.string.unknown);
        String _phone = advert.getContact() != null ? advert.getContact().getPhone() : getString(R.string.unknown);
        String _address = advert.getContact() != null ? advert.getContact().getCity() : "";

        if (!_address.isEmpty()) {
            // Capitalises only the first letter, e.g. aBC becomes Abc.
            _address = _address.substring(0, 1).toUpperCase() + _address.substring(1).toLowerCase();
        }

        title.setText(_title);
        description.setText(_description);
        price.setText(_price);
        category.setText(_category);
        email.setText(_email);
        phone.setText(_phone);
        address.setText(_address);

        setupDate();
    }

    /**
     * The adapter gets the advert's own file list, and the indicator is attached after the pager
     * has its adapter.
     */
    private void initViewPager() {
        advertFiles = advert.getAdvertFiles();
        adapter = new AdvertFileAdapter(this, advertFiles);
        viewPager.setAdapter(adapter);
        pageIndicator.setViewPager(viewPager);
    }

    /**
     * Cancelable, so the user can dismiss it with back while a request runs. Its message is set
     * per action just before the request starts.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
    }

    /**
     * Fills the date field with the advert's age and picks the label. Up to 30 days shows days,
     * hours or minutes with the since label; anything older shows the date part of createdAt with
     * the on label.
     */
    @SuppressLint("SimpleDateFormat")
    private void setupDate() {
        String time = "";

        // The creation date is read as UTC and then converted to local time
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
        // The pattern ends in a literal Z, so the zone must be set to UTC explicitly for the parse
        // to read the timestamp as UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date currentDate = new Date();
        long begin = 0, end = 0, days = 0, hours = 0, minutes = 0;
        try {
            // If parsing fails, begin stays 0, so diff spans the whole epoch and the
            // older-than-30-days branch is taken.
            Date date = format.parse(this.advert.getCreatedAt());
            format.setTimeZone(TimeZone.getDefault());
            date = format.parse(format.format(date));
            begin = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        end = currentDate.getTime();
        long diff = end - begin;
        // TimeUnit.convert truncates, so these hold whole days, hours and minutes since creation.
        // Example: a diff of 3 h 50 min gives 0 days, 3 hours and 230 minutes, which prints 3
        // followed by the hours-ago text.
        days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        hours = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);
        minutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);

        //days
        if (days >= 1 && days <= 30) {
            // One to thirty whole days, e.g. 5 days prints 5 followed by the days-ago text.
            time = days + getString(R.string.days_ago);
            dateLabel.setText(getString(R.string.since));
        } else if (days > 30) {
            dateLabel.setText(getString(R.string.on));
            // If more than 30 days, we display the creation date
            String createdDate = advert.getCreatedAt().split("T")[0];
            // Uses the raw date part of createdAt, so yyyy-MM-dd is shown as yyyy/MM/dd as stored,
            // not shifted to local time.
            time += createdDate.replaceAll("-", "/");
        } else {
            dateLabel.setText(getString(R.string.since));
            // Below one day, we print hours or minutes
            if (hours >= 1 && hours <= 24) {
                // Under one hour, and any negative diff, falls to minutes; e.g. 45 minutes prints
                // 45 followed by the minutes-ago text.
                time += hours + getString(R.string.hours_ago);
            } else {
                time += minutes + getString(R.string.minutes_ago);
            }
        }

        this.date.setText(time);
    }

    /**
     * When offline it returns with a toast and the loading flag is never raised. Otherwise it sets
     * the text the loading observer will show, then starts the request.
     */
    private void handleMark() {
        if (!ConnectivityManager.checkInternetConnection(this)) {
            showToast(getString(R.string.internet));
            return;
        }

        this.progressDialog.setMessage(getString(R.string.mark_loading));
        viewModel.markAdvert(this, advert.getId());
    }

    /**
     * Same connectivity check as marking, then a yes/cancel dialog. Only yes sets the delete
     * message and starts the request, whose reply goes through the apiResponse observer.
     */
    private void handleDelete() {
        if (!ConnectivityManager.checkInternetConnection(this)) {
            showToast(getString(R.string.internet));
            return;
        }

        // Display alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.delete_message).setTitle(null);

        // Add the buttons
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User confirmed the deletion
                dialog.dismiss();
                progressDialog.setMessage(getString(R.string.delete_loading));
                viewModel.deleteAdvert(ViewAdvertActivity.this, advert.getId());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.dismiss();
            }
        });

        // Create the AlertDialog
        builder.create().show();
    }

    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    private void showToast(final String message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ViewAdvertActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as a plain back press rather than navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // A request still running when the screen goes away takes its progress dialog with it.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Only the first result is checked because only CALL_PHONE is requested; a denial
                // ends without a message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    processCall();
                }
        }
    }
}
