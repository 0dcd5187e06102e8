/*
 * Shows one full-screen drawable as a ViewPager page and closes the host activity when the page is
 * touched. onCreate inflates the page view once, using the drawable ID that newInstance stored in
 * the arguments. onCreateView returns that same view, so it relies on onCreate having run first.
 * The other lifecycle methods only log.
 */
package com.android.demovideo.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.android.demovideo.DemoVideoHelper;
import com.android.demovideo.R;

public class ImageFragment extends Fragment {
    private View rootView;

    public static ImageFragment newInstance(int drawableId) {
        final ImageFragment fragment = new ImageFragment();
        final Bundle args = new Bundle();
        args.putInt("drawable_id", drawableId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        DemoVideoHelper.logInfo("ImageFragment", "onCreateView");
        // The view is created once in onCreate and reused, so detach it from any previous parent first
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (null != parent) {
            parent.removeViewInLayout(rootView);
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity act) {
        DemoVideoHelper.logInfo("ImageFragment", "onAttach");
        super.onAttach(act);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, the drawable ID falls back to 1.
        final int drawableId = getArguments() != null ? getArguments().getInt("drawable_id") : 1;
        DemoVideoHelper.logInfo("ImageFragment", "" + hashCode());
        DemoVideoHelper.logInfo("ImageFragment", "onCreate");
        // The pager is passed only so the root gets matching layout parameters; attachToRoot is
        // false because the view is returned from onCreateView and added there.
        rootView = getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_image, (ViewGroup) getActivity().findViewById(R.id.view_pager), false);

        ImageView imageview = rootView.findViewById(R.id.image_demo);
        imageview.setImageResource(drawableId);

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch event, including the first down, finishes the activity; returning
                // false leaves the event unconsumed.
                getActivity().finish();
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        DemoVideoHelper.logInfo("ImageFragment", "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        DemoVideoHelper.logInfo("ImageFragment", "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        DemoVideoHelper.logInfo("ImageFragment", "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        DemoVideoHelper.logInfo("ImageFragment", "onDestroy");
        super.onDestroy();
    }
}
