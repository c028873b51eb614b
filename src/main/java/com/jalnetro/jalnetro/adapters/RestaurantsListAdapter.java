/*
 * Binds each RestaurantBean of the given list to a row of the given layout, showing the distance
 * in kilometres only when it is known. One click listener is attached to each created row view; at
 * click time it reads the holder's current position and passes that restaurant to the listener.
 * The list is held by reference, so a caller that changes it must notify the adapter.
 */
package com.jalnetro.jalnetro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.other.IWaiterFonts;

import java.util.ArrayList;

/**
 * The restaurant list: name, address and the distance when it is known. A tap reports the
 * restaurant to the listener.
 */
public class RestaurantsListAdapter extends RecyclerView.Adapter<RestaurantsListAdapter.ViewHolder> {

    /**
     * Called from the row's click handler with the tapped restaurant; the listener given to the
     * constructor must not be null, since it is called without a check.
     */
    public interface OnRestaurantSelectedListener {
        void onRestaurantSelectedListener(RestaurantBean restaurant);
    }

    private Context mContext;
    private int mLayout;
    private ArrayList<RestaurantBean> mRestaurants;
    private OnRestaurantSelectedListener mListener;

    public RestaurantsListAdapter(Context context, int layout, ArrayList<RestaurantBean> restaurants,
                                  OnRestaurantSelectedListener listener) {
        mContext = context;
        mLayout = layout;
        mRestaurants = restaurants;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(mLayout, parent, false);
        final ViewHolder holder = new ViewHolder(v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time because holders are recycled; NO_POSITION,
                // after the row has left the data set, skips the call.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    mListener.onRestaurantSelectedListener(mRestaurants.get(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RestaurantBean restaurant = mRestaurants.get(position);
        holder.name.setText(restaurant.getName());
        holder.address.setText(restaurant.getAddress());
        // The distance is in metres and is negative while no location fix has set it.
        if (restaurant.getDistanceToUser() >= 0) {
            holder.distance.setVisibility(View.VISIBLE);
            // Dividing metres by 1000 gives the kilometres passed as the string's format argument,
            // e.g. 2350 m becomes 2.35.
            holder.distance.setText(mContext.getString(R.string.select_restaurants_row_distance_km, restaurant.getDistanceToUser() / 1000f));
        } else {
            // GONE rather than hidden, and set on every bind so a recycled row does not keep
            // another restaurant's distance.
            holder.distance.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mRestaurants.size();
    }

    /**
     * Finds the three text views and sets their fonts once, at creation.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView address;
        TextView distance;

        ViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.select_restaurants_row_name_tv);
            address = (TextView) v.findViewById(R.id.select_restaurants_row_address_tv);
            distance = (TextView) v.findViewById(R.id.select_restaurants_row_distance_tv);
            IWaiterFonts fonts = IWaiterFonts.get(v.getContext());
            name.setTypeface(fonts.getDaxCompactBold());
            address.setTypeface(fonts.getDaxCompactMedium());
            distance.setTypeface(fonts.getDaxCompactMedium());
        }
    }
}
