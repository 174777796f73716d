/*
 * Dashboard screen that shows sections fetched from the API, each a titled grid of GIF items
 * stacked vertically in a RelativeLayout. onCreate sets the layout through BaseActivity's drawer
 * shell and binds the views. Each onResume clears the container and calls getDashboardSections.
 * That method shows a loader, requests one page, and on success adds a section view for every
 * section that has items. Sections are chained with BELOW rules through _previousSectionId, and
 * the floating button opens the upload options.
 */
package uk.co.ixbelix.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;

import javax.inject.Inject;

import retrofit.client.Response;

import uk.co.ixbelix.Injector;
import uk.co.ixbelix.R;
import uk.co.ixbelix.adapters.GifRecyclerAdapter;
import uk.co.ixbelix.api.IxbelixService;
import uk.co.ixbelix.api.IxbelixServiceCallback;
import uk.co.ixbelix.api.responses.Dashboard;
import uk.co.ixbelix.helpers.ViewHelper;
import uk.co.ixbelix.models.DashboardSection;

public class DashboardActivity extends BaseActivity {
    @Inject
    IxbelixService _ixbelixApiService;

    @InjectView(R.id.dashboard_sections)
    RelativeLayout _sections;
    /**
     * View id of the last section added; 0 means none yet, so the first section gets no BELOW
     * rule.
     */
    private int _previousSectionId = 0;
    /**
     * Never changed here, so every load asks for page 1.
     */
    private int _currentPage = 1;
    /**
     * Sent to the API as the first getDashboard argument and also used as the grid column count,
     * so each section shows 3 columns.
     */
    private int _visibleThreshold = 3;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to precede ButterKnife.inject, because the bound views exist only once this layout
        // is inflated into the drawer shell.
        setContentView(R.layout.activity_dashboard);
        Injector.inject(this);
        ButterKnife.inject(this);

        setTitle("Dashboard");
    }

    /**
     * On every resume the sections are cleared and fetched again, and an earlier request's answer
     * is dropped, so sections are never duplicated.
     */
    @Override
    public void onResume() {
        super.onResume();

        _sections.removeAllViews();
        getDashboardSections();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }


    private void getDashboardSections(){
        // The loader stays a child of _sections until success removes it or onResume clears all
        // views.
        final View loader = ViewHelper.loading(this);
        _sections.addView(loader);

        _ixbelixApiService.getDashboard(_visibleThreshold, _currentPage, new IxbelixServiceCallback<Dashboard>() {
                @Override
                public void success(Dashboard model, Response response) {
                    // A resume since this request removed its loader and fetched again.
                    if (loader.getParent() == null) {
                        return;
                    }
                    _sections.removeView(loader);

                    // Sections are added in the order received; empty ones are skipped, so they
                    // leave no gap and don't change _previousSectionId.
                    for (DashboardSection dashboardSection : model.sections) {
                        if (dashboardSection.hasAnyItems()) {
                            addSectionToLayout(dashboardSection);
                        }
                    }
                }
            }
        );
    }

    private void addSectionToLayout(DashboardSection dashboardSection) {
        Log.d("ixbelix", "Adding Dashboard section: (" + dashboardSection.id + ") " + dashboardSection.pageTitle);
        RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.fragment_dashboard_section, null);

        if (_previousSectionId > 0) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, _previousSectionId);
            view.setLayoutParams(params);
        }

        // The section's hashCode becomes this view's id and the anchor for the next one. For
        // sections A then B, A gets id hash(A) and B is placed BELOW hash(A).
        _previousSectionId = dashboardSection.hashCode(); // TODO: Find some better way
        view.setId(_previousSectionId);

        TextView title = (TextView) view.findViewById(R.id.dashboard_section_title);
        title.setText(dashboardSection.pageTitle);

        // Without a non-empty subtitle, the subtitle view keeps whatever the layout gives it.
        if (dashboardSection.subTitle != null && ! dashboardSection.subTitle.isEmpty()) {
            TextView subTitle = (TextView) view.findViewById(R.id.dashboard_section_subtitle);
            subTitle.setText(dashboardSection.subTitle);
        }

        RecyclerView items = (RecyclerView) view.findViewById(R.id.items);
        GridLayoutManager layoutManager = new GridLayoutManager(this, _visibleThreshold);
        items.setLayoutManager(layoutManager);
        GifRecyclerAdapter adapter = new GifRecyclerAdapter(this, dashboardSection.items);
        items.setAdapter(adapter);
        RelativeLayout.LayoutParams rlpTitle = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // With a cover photo, the title gets a 40-pixel left and 10-pixel bottom margin and the
        // grid 30-pixel padding on every side. Glide loads the image asynchronously and sets it as
        // the grid's background at alpha 200 of 255.
        if (dashboardSection.coverPhoto != null && ! dashboardSection.coverPhoto.isEmpty()) {
            rlpTitle.setMargins(40, 0, 0, 10);
            items.setPadding(30, 30, 30, 30);
            Glide.with(this)
                .load(Uri.parse(dashboardSection.coverPhoto))
                .into(new ViewTarget<RecyclerView, GlideDrawable>(items) {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        resource.setAlpha(200);
                        this.view.setBackgroundDrawable(resource);
                    }
                });
        } else {
            // Without a cover, the title gets a 40-pixel left and 20-pixel top margin instead.
            rlpTitle.setMargins(40, 20, 0, 0);
        }

        title.setLayoutParams(rlpTitle);

        // Appending at getChildCount() puts the section after every existing child.
        _sections.addView(view, _sections.getChildCount());
    }

    @OnClick(R.id.fab)
    public void uploadGif() {
        ViewHelper.showUploadOptions(this);
    }
}
