/*
 * Shows one landing page, named by the "landing" intent extra, as a clickable list with a title, a
 * banner image and a background. When the page file is already stored it is shown at once and
 * setupInitialData is still called with false; otherwise setupInitialData is called with true.
 * setupData must run before setupBackground so that getBackgroundFileName returns the page's
 * image.
 */
package com.quamelia;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.quamelia.adapters.ScreenAdapter;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.FileHandler;

import java.io.File;

public class LandingActivity extends BasicActivity {
    final static private String TAG = LandingActivity.class.getSimpleName();
    private ScreenAdapter adapter;
    private String landing;
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.tvTitle)
    TextView tvTitle;
    @BindView(R.id.imageViewBanner)
    ImageView imageViewBanner;
    private String bgFileName;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        ButterKnife.bind(this);

        // The launching intent must carry extras holding "landing", the page file name, and
        // "title".
        landing = getIntent().getExtras().getString("landing");
        String title = getIntent().getExtras().getString("title");

        getSupportActionBar().setTitle(title);

        setupUI();

        if (new FileHandler(this).fileExists(landing)) {
            setupData(landing);
            setupInitialData(landing, false);
        }else{
            setupInitialData(landing, true);
        }
        setupBackground();

    }

    @Override
    protected boolean hasData() {
        return new FileHandler(this).fileExists(landing);
    }

    /**
     * Registers the click listener before any adapter exists. The list has no rows until setupData
     * sets one, so adapter is set by the time a click arrives.
     */
    private void setupUI(){
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ScreenElement e = adapter.getItem(position);
                handleEvent(e);
            }
        });
    }

    /**
     * Reads the page named by the landing field, not pageName. The banner URL is the base URL plus
     * clients/ctu279/ and the page's image3, and image2 becomes the background file name.
     */
    protected void setupData(String pageName){
        Screen s = new FileHandler(this).getScreen(landing);
        if(s==null) return;
        if(s!=null && s.getScreenElements()!=null) {
            adapter = new ScreenAdapter(this, s.getScreenElements());
            listView.setAdapter(adapter);
            setupUI();
        }

        Picasso picasso = Picasso.with(this);
        picasso.setIndicatorsEnabled(false);
        picasso.load(new NetUtils().getBaseURL()+"clients"+File.separator+"ctu279"+File.separator + s.getImage3()).into(imageViewBanner);

        bgFileName = s.getImage2();
        tvTitle.setText(s.getName());
    }

    @Override
    protected String getBackgroundFileName() {
        return bgFileName;
    }
}
