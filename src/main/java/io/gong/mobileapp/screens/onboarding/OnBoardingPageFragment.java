/*
 * Displays one onboarding page: an image, a title and a subtitle. Their resource ids come from a
 * PageResources object that newInstance stores in the fragment's arguments. onCreateView reads the
 * ids back from those arguments, which the framework restores when the fragment is recreated.
 */
package io.gong.mobileapp.screens.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.gong.mobileapp.R;

import java.io.Serializable;

public class OnBoardingPageFragment extends Fragment {

    /**
     * The fragment must be created through this method, because without arguments
     * getResourceProvider has nothing to read.
     */
    static OnBoardingPageFragment newInstance(PageResources pageResources) {
        OnBoardingPageFragment result = new OnBoardingPageFragment();
        Bundle args = new Bundle();
        args.putSerializable("EXTRA_RESOURCE_PROVIDER", pageResources);
        result.setArguments(args);
        return result;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_on_boarding, container, false);
        ImageView imageView = layout.findViewById(R.id.onboarding_image_view);
        imageView.setImageResource(getImageRes());
        TextView titleView = layout.findViewById(R.id.onboarding_title);
        titleView.setText(getTitleRes());
        TextView subtitleView = layout.findViewById(R.id.onboarding_subtitle);
        subtitleView.setText(getSubtitleRes());
        return layout;
    }

    private int getTitleRes() {
        return getResourceProvider().getTitle();
    }

    private int getImageRes() {
        return getResourceProvider().getImage();
    }

    private int getSubtitleRes() {
        return getResourceProvider().getSubtitle();
    }

    /**
     * Reads the object stored under the same key that newInstance used, on every getter call.
     */
    private PageResources getResourceProvider() {
        return (PageResources) getArguments().getSerializable("EXTRA_RESOURCE_PROVIDER");
    }

    /**
     * Extends Serializable so implementations can be stored with putSerializable, and each getter
     * returns a resource id.
     */
    interface PageResources extends Serializable {
        int getTitle();

        int getImage();

        int getSubtitle();
    }
}
