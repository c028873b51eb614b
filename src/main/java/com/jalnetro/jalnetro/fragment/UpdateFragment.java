/*
 * Tells the user an update is available and offers a store link, plus a continue button unless the
 * application marks the update as forced. On creation it clears the application's update-request
 * flag. Leaving through back or continue goes to the restaurant list, or, for a forced update,
 * sets that flag again and finishes the activity.
 */
package com.jalnetro.jalnetro.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.other.FragmentOptions;
import com.jalnetro.jalnetro.other.IWaiterFonts;

public class UpdateFragment extends BaseFragment implements OnBackButtonPressedListener {

    public static  UpdateFragment newInstance() {
        UpdateFragment f = new UpdateFragment();
        Bundle bdl = new Bundle();
        f.setArguments(bdl);
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Cleared when this screen is shown, and only the forced path in onBackButtonPressed sets
        // it back to true.
        getApplication().setNeedMakeUpdateRequest(false);

        View v = inflater.inflate(R.layout.update_fragment_layout, container, false);
        TextView tvLink = (TextView) v.findViewById(R.id.update_fragment_link_tv);
        TextView tvContinue = (TextView) v.findViewById(R.id.update_fragment_continue_tv);
        TextView tvTitle = (TextView) v.findViewById(R.id.update_fragment_text_title);
        TextView tvText = (TextView) v.findViewById(R.id.update_fragment_text);

        // With a forced update there is no continue button, so only back reaches
        // onBackButtonPressed, which then finishes the activity.
        if (getApplication().isNeedForceUpdate()) tvContinue.setVisibility(View.GONE);

        setTypeface(tvLink, tvContinue, tvTitle, tvText);

        tvLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGooglePlay();
            }
        });

        tvContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue shares the back handling, so both follow the same forced or non-forced
                // rule.
                onBackButtonPressed();
            }
        });
        return v;
    }

    private void setTypeface(TextView tvLink, TextView tvContinue, TextView tvTitle, TextView tvText) {
        tvContinue.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        tvLink.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        tvTitle.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        tvText.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
    }

    private void openGooglePlay() {
        // Uses an ACTION_VIEW intent on the store listing address, and the system picks the app
        // that opens it.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.jalnetro.pizzarussheffield&hl=en"));
        startActivity(intent);
    }

    @Override
    public void onBackButtonPressed() {
        // Without a forced update the user just moves on to the restaurant list.
        if (!getApplication().isNeedForceUpdate()) {
            getMainActivity().selectFragment(FragmentOptions.ID_SELECT_RESTAURANT_FRAGMENT);
        } else {
            getApplication().setNeedMakeUpdateRequest(true);
            // Guards the case where the fragment is no longer attached to its activity.
            if (getMainActivity() != null) {
                getMainActivity().finish();
            }
        }
    }
}
