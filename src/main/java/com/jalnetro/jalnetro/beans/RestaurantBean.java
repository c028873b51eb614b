package com.jalnetro.jalnetro.beans;

import android.content.Context;
import android.location.Location;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.models.SpecialOffer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * A restaurant. Times of day are ms since midnight. openTime holds 7 days, index 0 = Monday, with
 * "HH:mm" hours; a closing time not after the opening time lies past midnight (to + 24 h).
 * takeAwayTime and deliveryTime are minutes; money is in currency units.
 */
public class RestaurantBean {
    private static final int DAY_MILLIS = 24 * 60 * 60 * 1000;

    private long id;
    private String name;
    private String address;
    private String phone;
    private String currency;
    private Country country;
    private int countryId;
    private boolean canDelivery;
    private double latitude;
    private double longitude;
    private ArrayList<SpecialOffer> specialOffers;
    private ArrayList<DiscountMassageBean> discountMassages;
    private OpenTime[] openTime;
    private TemporaryClosing[] temporaryClosing;
    private int takeAwayTime;
    private int deliveryTime;
    private double deliveryMinAmount;
    private double freeDeliveryAmount;
    private transient float distanceToUser = -1;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getCurrency() {
        return currency;
    }

    public Country getCountry() {
        return country;
    }

    public int getCountryId() {
        return countryId;
    }

    public boolean isCanDelivery() {
        return canDelivery;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public ArrayList<SpecialOffer> getSpecialOffers() {
        return specialOffers;
    }

    public void setSpecialOffers(ArrayList<SpecialOffer> specialOffers) {
        this.specialOffers = specialOffers;
    }

    public ArrayList<DiscountMassageBean> getDiscountMassages() {
        return discountMassages;
    }

    public OpenTime[] getOpenTime() {
        return openTime;
    }

    public TemporaryClosing[] getTemporaryClosing() {
        return temporaryClosing;
    }

    public int getTakeAwayTime() {
        return takeAwayTime;
    }

    public double getDeliveryMinAmount() {
        return deliveryMinAmount;
    }

    public double getFreeDeliveryAmount() {
        return freeDeliveryAmount;
    }

    /**
     * Metres from the user's last location, -1 when unknown.
     */
    public float getDistanceToUser() {
        return distanceToUser;
    }

    /**
     * Opening (isFrom) or closing time, in ms since midnight, of the day dayIndex + type (type -1
     * yesterday, 0 today, 1 tomorrow; the week wraps). A closing time not after the opening time
     * gives closing + 24 h. A closed day gives 0.
     */
    public int getDateByTimeAndType(int type, boolean isFrom, int dayIndex) {
        OpenTime day = openTime[((dayIndex + type) % 7 + 7) % 7];
        if (day.isClosed()) {
            return 0;
        }
        int from = toMillis(day.getOpenHourFromString());
        if (isFrom) {
            return from;
        }
        int to = toMillis(day.getOpenHourToString());
        return to <= from ? to + DAY_MILLIS : to;
    }

    /**
     * Minutes from ordering to pickup: the delivery time for delivery, the take-away time otherwise.
     */
    public int getPickupTimeDelta(boolean isTakeaway, boolean isDelivery) {
        return isDelivery ? deliveryTime : takeAwayTime;
    }

    /**
     * Earliest pickup time, ms since midnight: now plus the pickup delta, but not before today's opening.
     */
    public int getMinimumTime(boolean isDelivery, boolean isTakeaway) {
        Calendar calendar = Calendar.getInstance();
        int now = (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) * 60 * 1000;
        int minimum = now + getPickupTimeDelta(isTakeaway, isDelivery) * 60 * 1000;
        return Math.max(minimum, getDateByTimeAndType(0, true, todayIndex(calendar)));
    }

    /**
     * Null when the pickup time (ms since midnight; after midnight counted past 24 h) is valid.
     * Otherwise: the closed message when today is closed, the minimum-time message when it is
     * earlier than the minimum time less toleranceMs, or the opening-hours message when it is
     * outside today's hours.
     */
    public String isPickTimeValid(int pickupTimeMillis, boolean isDelivery, boolean isTakeaway, Context context, int toleranceMs) {
        int today = todayIndex(Calendar.getInstance());
        OpenTime todayOpenTime = openTime[today];
        if (todayOpenTime.isClosed()) {
            return context.getString(R.string.restaurant_are_closed);
        }
        if (pickupTimeMillis < getMinimumTime(isDelivery, isTakeaway) - toleranceMs) {
            return context.getString(R.string.new_order_dialog_pickuptime_min_time_err);
        }
        if (pickupTimeMillis < getDateByTimeAndType(0, true, today)
                || pickupTimeMillis > getDateByTimeAndType(0, false, today)) {
            return context.getString(R.string.new_order_dialog_pickuptime_msg,
                    todayOpenTime.getOpenHourFromString(), todayOpenTime.getOpenHourToString());
        }
        return null;
    }

    public static void setDistanceToRestaurantList(ArrayList<RestaurantBean> restaurants, Location location) {
        float[] result = new float[1];
        for (RestaurantBean restaurant : restaurants) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    restaurant.getLatitude(), restaurant.getLongitude(), result);
            restaurant.distanceToUser = result[0];
        }
    }

    /**
     * Nearest first; restaurants with an unknown distance go last.
     */
    public static void sortRestaurantsByDistance(ArrayList<RestaurantBean> restaurants) {
        Collections.sort(restaurants, new Comparator<RestaurantBean>() {
            @Override
            public int compare(RestaurantBean first, RestaurantBean second) {
                boolean firstUnknown = first.getDistanceToUser() < 0;
                boolean secondUnknown = second.getDistanceToUser() < 0;
                if (firstUnknown || secondUnknown) {
                    return Boolean.compare(firstUnknown, secondUnknown);
                }
                return Float.compare(first.getDistanceToUser(), second.getDistanceToUser());
            }
        });
    }

    // Calendar weeks start on Sunday (1); Monday becomes index 0 and Sunday 6.
    private static int todayIndex(Calendar calendar) {
        return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    // "HH:mm" to ms since midnight.
    private static int toMillis(String time) {
        String[] parts = time.split(":");
        return (Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim())) * 60 * 1000;
    }

    public static class OpenTime {
        private boolean closed;
        private String from;
        private String to;

        public boolean isClosed() {
            return closed;
        }

        public String getOpenHourFromString() {
            return from;
        }

        public String getOpenHourToString() {
            return to;
        }
    }

    public static class TemporaryClosing {
        private long closedFrom;
        private long closedTo;
        private String messageHeader;
        private String message;

        public long getClosedFrom() {
            return closedFrom;
        }

        public long getClosedTo() {
            return closedTo;
        }

        public String getMessageHeader() {
            return messageHeader;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class Country {
        private String code;
        private String name;

        public String getCode() {
            return code;
        }
    }
}
