/*
 * Shows the details of one disease. onCreate chooses the large or small layout, reads diagName,
 * diagNameKr, part and petType from the launching Intent, binds the views and posts
 * loadDiseaseInfo to the main-thread handler. loadDiseaseInfo sends an asynchronous OkHttp GET
 * whose response goes to DiseaseInfoCallback, which holds this activity; populateDisease then
 * parses the JSON, loads images with Picasso and inflates one row per diseaseInfo entry into
 * rowContainer. bindViews must run before populateDisease, since it writes to the bound views.
 */
package com.cyvizo.pet.activity.check;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import callback.DiseaseInfoCallback;
import callback.PullRefreshCallback;

import com.cyvizo.pet.R;
import com.cyvizo.pet.vet.pulltorefresh.FPullToRefreshView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import app.common.SessionStore;
import base.SkinBaseActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosisSingleQuestionActivity extends SkinBaseActivity {
    public RelativeLayout topCloseView;
    public TextView titleText;
    public ImageView leftImage;
    public ImageView rightImage;

    /**
     * populateDisease appends one inflated row here per diseaseInfo entry, in response order.
     */
    public LinearLayout rowContainer;

    /**
     * These four are copied from the launching Intent in onCreate and, in this class, only build
     * the request URL; a missing extra is null and is joined into the URL as the text null.
     */
    public String diagName;
    public String diagNameKr;
    public String part;
    public String petType;

    /**
     * Created while the activity is constructed on the main thread, so anything posted to it runs
     * there.
     */
    public Handler handler = new Handler();

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same large-or-small flag also chooses the row layout in populateDisease.
        if (isLargeScreen()) {
            setContentView(R.layout.activity_diagnois_question_new);
        } else {
            setContentView(R.layout.activity_diagnois_question_new_s);
        }
        diagName = getIntent().getStringExtra("diagName");
        diagNameKr = getIntent().getStringExtra("diagNameKr");
        part = getIntent().getStringExtra("part");
        petType = getIntent().getStringExtra("petType");
        bindViews();
        ((FPullToRefreshView) findViewById(R.id.view_pull)).setOnRefreshCallback(new PullRefreshCallback());
        // Posting defers the request until onCreate returns, after bindViews has set the fields
        // the response handler writes to.
        handler.post(this::loadDiseaseInfo);
    }

    public final void bindViews() {
        this.topCloseView = findViewById(R.id.top_close);
        this.titleText = findViewById(R.id.title_text);
        this.leftImage = findViewById(R.id.left_image);
        this.rightImage = findViewById(R.id.right_image);
        this.rowContainer = findViewById(R.id.pp);

        this.topCloseView.setOnClickListener(v -> finish());
    }

    private void loadDiseaseInfo() {
        try {
            // diagName becomes a path segment and the other three become query values. Example:
            // diagName x, diagNameKr y, petType DOG and part eye give
            // /careDisease/diseaseInfo/x?diagName=y&petType=DOG&part=eye after the host; the
            // string returned by SessionStore.url is what the request uses.
            String diseaseUrl = new SessionStore(this).url("https://dev-sdk.app.example" + "/careDisease/diseaseInfo/" + diagName + "?diagName=" + diagNameKr + "&petType=" + petType + "&part=" + part);

            Request request = new Request.Builder()
                    .addHeader("TT-OS", "android")
                    .addHeader("TT-Version", "1")
                    .url(diseaseUrl)
                    .build();

            // A new client is built for each call, and HeaderInterceptor is added as a network
            // interceptor, so it runs for every request sent over the network, redirects included.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .addNetworkInterceptor(new HeaderInterceptor())
                    .build();

            // enqueue returns at once; OkHttp delivers the response to DiseaseInfoCallback on a
            // background thread.
            httpClient.newCall(request).enqueue(new DiseaseInfoCallback(DiagnosisSingleQuestionActivity.this));
        } catch (Exception e) {
            // a request that cannot be built is ignored
        }
    }

    /**
     * Writes to views, so it must run on the main thread. A missing key or wrong type throws
     * JSONException, which is printed and stops parsing; any rows already added stay in place.
     */
    public final void populateDisease(String json) {
        try {
            JSONObject jResponse = new JSONObject(json);
            String status = jResponse.getString("status");
            int code = jResponse.getInt("code");
            // Only status OK fills the screen; ERROR and any other status leave it as it is.
            if (status.equals("OK")) {
                JSONObject jResult = jResponse.getJSONObject("result");
                String diseaseTitle = jResult.getString("diseaseTitle");
                titleText.setText(diseaseTitle);

                JSONArray diseaseInfo = jResult.getJSONArray("diseaseInfo");
                JSONArray diseaseImages = jResult.getJSONArray("diseaseImages");
                // Image 0 goes to leftImage and every later image to rightImage, where the last
                // request made for that view is the one shown; both caches are bypassed, so each
                // load fetches again.
                for (int i = 0; i < diseaseImages.length(); i++) {
                    String img = diseaseImages.getString(i);
                    if (i == 0) {
                        Picasso.get().load(img).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fit().centerCrop().into(leftImage);
                    } else {
                        Picasso.get().load(img).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fit().centerCrop().into(rightImage);
                    }
                }

                TextView title;
                TextView contents1;
                View middle;
                TextView contents2;
                View last;

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                for (int i = 0; i < diseaseInfo.length(); i++) {
                    // Inflated with no parent, so the row's root layout attributes are ignored and
                    // rowContainer's defaults apply when it is added.
                    View row = inflater.inflate(isLargeScreen() ? R.layout.row_diseaseinfo : R.layout.row_diseaseinfo_s, null);
                    title = row.findViewById(R.id.row_title);
                    contents1 = row.findViewById(R.id.row_contents1);
                    middle = row.findViewById(R.id.middle_view);
                    contents2 = row.findViewById(R.id.row_contents2);
                    last = row.findViewById(R.id.last_view);

                    JSONObject eachInfo = diseaseInfo.getJSONObject(i);
                    String titleText = eachInfo.getString("title");
                    JSONArray contentsArray = eachInfo.getJSONArray("contents");

                    title.setText(Html.fromHtml(titleText, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);

                    // One content item hides middle_view and row_contents2; two items fill and
                    // show both; any other count leaves row_contents1 unset and the layout's
                    // default visibility.
                    if (contentsArray.length() == 1) {
                        contents1.setText(Html.fromHtml(contentsArray.getString(0), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
                        middle.setVisibility(View.GONE);
                        contents2.setVisibility(View.GONE);
                    } else if (contentsArray.length() == 2) {
                        contents1.setText(Html.fromHtml(contentsArray.getString(0), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
                        contents2.setText(Html.fromHtml(contentsArray.getString(1), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
                        middle.setVisibility(View.VISIBLE);
                        contents2.setVisibility(View.VISIBLE);
                    }

                    // Only the final row hides last_view, and INVISIBLE keeps its space in the
                    // layout; with 3 entries only i = 2 does this.
                    if (i == diseaseInfo.length() - 1) {
                        last.setVisibility(View.INVISIBLE);
                    }

                    rowContainer.addView(row);
                }



            } else if (status.equals("ERROR")) {
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
