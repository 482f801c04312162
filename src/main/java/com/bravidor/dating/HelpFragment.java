/*
 * Shows one page of the first-run help pager and picks its texts, colors and layout from the page
 * number passed in its arguments. onCreate reads current_page, which starts at 1, and sets up the
 * image loader; onCreateView then inflates the layout and styles it for page 1 or page 2. Only
 * page 2 shows the start link, which opens the login screen, saves the first-time-help preference
 * and closes the help activity's task stack.
 */
package com.bravidor.dating;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.bravidor.common.AppUtils;

/**
 * A simple {@link Fragment} subclass.
 */
public final class HelpFragment extends Fragment {


    /**
     * Page number from the current_page argument; it is 0 when the key is absent, which matches
     * neither styled branch.
     */
    int page;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private View rootView;

    public HelpFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        rootView = inflater.inflate(R.layout.fragment_help, container, false);
        RelativeLayout relativeMain = (RelativeLayout) rootView.findViewById(R.id.relativeMain);
        RelativeLayout rlIcon = (RelativeLayout) rootView.findViewById(R.id.rl_help_icon);
        RelativeLayout rlText = (RelativeLayout) rootView.findViewById(R.id.rl_help_text);
        ImageView bottomImage = (ImageView) rootView.findViewById(R.id.img_Help);
        TextView txtHeading = (TextView) rootView.findViewById(R.id.tvHowitWork);
        TextView txtDescription = (TextView) rootView.findViewById(R.id.tvHowitWorkDesc);
        TextView txtLetStart = (TextView) rootView.findViewById(R.id.tvLetsStart);
        // Page 1 measures the screen so the bottom image can be sized relative to the display
        // height.
        if(page == 1){
            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            // These params only work inside a LinearLayout parent; zero height with weights 1 and
            // 2 gives the icon area one third and the text area two thirds of the space.
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1.0f);
            rlIcon.setLayoutParams(iconParams);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,2.0f);
            rlText.setLayoutParams(textParams);
            // The image height is two thirds of the screen height, so 1920 px gives 1280 px;
            // FIT_XY then stretches the image to fill that box.
            bottomImage.getLayoutParams().height = (int)(height /1.5);
            bottomImage.setScaleType(ImageView.ScaleType.FIT_XY);
            txtHeading.setText(getActivity().getResources().getString(R.string.strHowItWork));
            txtHeading.setTextColor(Color.parseColor("#ffffff"));
            txtHeading.setTextSize(34.0f);
            txtDescription.setTextColor(Color.parseColor("#ffffff"));
            txtDescription.setText(getActivity().getResources().getString(R.string.strHelpMessage1));
            txtDescription.setTextSize(16.0f);
            relativeMain.setBackgroundColor(Color.parseColor("#681A99"));
            // INVISIBLE rather than GONE hides the link on the first page but keeps its space in
            // the layout.
            txtLetStart.setVisibility(View.INVISIBLE);
        }else if(page == 2){
            loadHelpImage(bottomImage,R.drawable.splash_2);
            txtHeading.setText(getActivity().getResources().getString(R.string.strDoesnthaveband));
            txtHeading.setTextColor(Color.parseColor("#000000"));
            txtDescription.setTextColor(Color.parseColor("#000000"));
            txtDescription.setText(getActivity().getResources().getString(R.string.strHelpMessage3));
            relativeMain.setBackgroundColor(Color.parseColor("#F4837D"));
            txtLetStart.setVisibility(View.VISIBLE);
        }
        // The listener is set on every page, but the link is shown only on page 2.
        txtLetStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), LoginActivity.class);
                startActivity(i);
                // Saves false under the first-time-help preference key before the help screens are
                // closed.
                AppUtils.saveBooleanPreference(getActivity(),getString(R.string.strFirstTimeHelp),false);
                // Finishes this activity and the ones below it in the task with the same affinity;
                // the login screen started just above is not below it.
                getActivity().finishAffinity();
            }
        });
        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        imageLoader = ImageLoader.getInstance();
        // The stub image shows while loading; memory and disk caching let a later view of the page
        // reuse the image.
        imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.phone_to_phone)
                .cacheInMemory().cacheOnDisc().build();
        // getArguments returns null when none were set, so this fragment must be created with
        // arguments, as HelpPagerAdapter does.
        page = args.getInt("current_page", 0);
    }

    public void loadHelpImage(ImageView imageView, int id) {
        String imageUrl = "drawable://" + id;
        imageLoader.displayImage(imageUrl, imageView, imageOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
}
