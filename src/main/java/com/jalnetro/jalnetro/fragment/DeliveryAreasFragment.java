/*
 * Lets the user search delivery postcodes for the restaurant's country and pick one, showing saved
 * postcode history while the field is empty or a search finds nothing. onStart calls init, which
 * loads the history, wires the list to the shared observable postCodes list and attaches a text
 * watcher to the postcode field. Each edit to the field starts a debounced network lookup whose
 * results replace the contents of postCodes on the main thread. Picking an item, or pressing back,
 * saves the history, stores a chosen postcode in the application and returns to the previous
 * fragment.
 */
package com.jalnetro.jalnetro.fragment;

import android.databinding.DataBindingUtil;
import android.databinding.ObservableArrayList;
import android.databinding.ObservableList;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.nitrico.lastadapter.BaseType;
import com.github.nitrico.lastadapter.Holder;
import com.github.nitrico.lastadapter.ItemType;
import com.github.nitrico.lastadapter.LastAdapter;
import com.github.nitrico.lastadapter.TypeHandler;
import com.jalnetro.jalnetro.BR;
import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.databinding.DeliveryAreasListItemBinding;
import com.jalnetro.jalnetro.listeners.OnBackButtonPressedListener;
import com.jalnetro.jalnetro.network.NetworkService;
import com.jalnetro.jalnetro.other.DeliveryAreasHistoryHelper;
import com.jalnetro.jalnetro.other.IWaiterFonts;
import com.jalnetro.jalnetro.other.RxSearch;
import com.jalnetro.jalnetro.other.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DeliveryAreasFragment extends BaseFragment implements OnBackButtonPressedListener {

    /**
     * Bound to the RecyclerView, so any change here redraws the list; it holds either search
     * results or the history, never both.
     */
    private ObservableList<String> postCodes;
    private ViewDataBinding dataBinding;
    private String countryId;
    private EditText postcode;
    private ImageButton clearPostCode;
    private RecyclerView postCodeList;
    private ProgressBar progressBar;
    /**
     * Reloaded from DeliveryAreasHistoryHelper on every onStart and copied into postCodes whenever
     * history is shown.
     */
    private ArrayList<String> postCodesHistory;
    private TextWatcher searchWatcher;
    /**
     * Holds only the latest search; each edit ends it before replacing it, and onStop ends it too.
     */
    private Subscription searchSubscription;

    /**
     * Attaches an empty arguments bundle; nothing in this class reads arguments.
     */
    public static DeliveryAreasFragment newInstance() {
        DeliveryAreasFragment fragment = new DeliveryAreasFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The list is created once per fragment instance, so the adapter built on each onStart binds
     * to the same list object.
     */
    public DeliveryAreasFragment() {
        postCodes = new ObservableArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        dataBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_delivery_areas, container, false);
        return dataBinding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The action bar stays hidden while the fragment is started; onStop shows it again.
        if (getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar().hide();
        }
        // getView can be null here, in which case init loads the history but skips all view setup.
        init(getView());
    }

    /**
     * The watcher and the search that onStart set up end here; the next onStart sets them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        postcode.removeTextChangedListener(searchWatcher);
        if (searchSubscription != null) {
            searchSubscription.unsubscribe();
        }
        if (getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar().show();
        }
    }

    private void init(View view) {
        postCodesHistory = DeliveryAreasHistoryHelper.getPostodes(getActivity());
        if (view != null) {
            // The country id is sent to the zip code lookup as a string, so it is converted once
            // here.
            countryId = Integer.toString(getApplication().getRestaurantBean().getCountryId());
            progressBar = (ProgressBar) view.findViewById(R.id.delivery_areas_progress_bar);
            initRecyclerView(view);
            initSearchField(view);
        }
    }

    private void initRecyclerView(View view) {

        postCodeList = (RecyclerView) view.findViewById(R.id.delivery_areas_list);
        postCodeList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Each row's click passes the row's bound string to getBackToPreviousScreen, which saves
        // it and leaves the screen.
        final ItemType<DeliveryAreasListItemBinding> itemType = new ItemType<DeliveryAreasListItemBinding>(R.layout.delivery_areas_list_item) {
            @Override
            public void onCreate(final Holder<DeliveryAreasListItemBinding> holder) {
                super.onCreate(holder);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getBackToPreviousScreen(holder.getBinding().getItem());
                    }
                });
            }
        };

        postCodeList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Scrolling hides the keyboard only when the list has rows, so an empty list does
                // not close the keyboard while the user types.
                if (!postCodes.isEmpty()) {
                    Util.hideKeyboard(getActivity(), postcode);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

        });
        // init runs on every onStart against the same view, so without this check each restart
        // would add another divider.
        if (postCodeList.getItemDecorationCount() == 0) {
            postCodeList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        }
        // LastAdapter binds each string to the layout's item variable through BR.item, and the
        // handler returns the same item type for every position.
        new LastAdapter(postCodes, BR.item)
                .handler(new TypeHandler() {
                    @Nullable
                    @Override
                    public BaseType getItemType(Object o, int i) {
                        return itemType;
                    }
                })
                .map(String.class, R.layout.delivery_areas_list_item)
                .into(postCodeList);
    }

    private void initSearchField(View view) {

        clearPostCode = (ImageButton) view.findViewById(R.id.deliavery_areas_clear_postcode_button);
        postcode = (EditText) view.findViewById(R.id.delivery_areas_postcode);

        postcode.setTypeface(IWaiterFonts.get(getActivity()).getDaxCompactMedium());
        postcode.setHint(getHint());

        // Clearing the text goes through the watcher, so it ends any running search and shows the
        // history.
        clearPostCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (postcode != null) {
                    postcode.setText("");
                }
            }
        });

        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // A new edit ends the previous search, shows the spinner and empties the list. The
                // history flag is true only for empty text.
                if (searchSubscription != null) {
                    searchSubscription.unsubscribe();
                }
                progressBar.setVisibility(View.VISIBLE);
                postCodes.clear();
                dataBinding.setVariable(BR.isHistory, s.toString().isEmpty());

                if (!s.toString().isEmpty()) {

                    // The 350 ms debounce holds the request until typing pauses. subscribeOn(io)
                    // keeps the blocking execute() in findZipCodes off the main thread.
                    // observeOn(mainThread) is needed because the results change the list bound to
                    // the RecyclerView. Ending a search removes its watcher from the field, so
                    // unsubscribeOn(mainThread) holds that until the field has called its watchers.
                    searchSubscription = RxSearch.fromSearchView(postcode)
                            .unsubscribeOn(AndroidSchedulers.mainThread())
                            .debounce(350, TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.io())
                            .switchMap(new Func1<String, Observable<List<String>>>() {
                                @Override
                                public Observable<List<String>> call(String query) {
                                    // The lookup reads the text from the Editable handed to
                                    // afterTextChanged, not the query string the observable emits.
                                    return Observable.just(findZipCodes(s.toString(), countryId));
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<List<String>>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    // On failure the spinner hides and the history replaces the
                                    // emptied list, so the user still has choices.
                                    Log.d("ERROR", "onError: ");
                                    progressBar.setVisibility(View.GONE);
                                    addPostCodesHistory();
                                }

                                @Override
                                public void onNext(List<String> codes) {
                                    progressBar.setVisibility(View.GONE);
                                    // An empty result shows the history instead; the toast appears
                                    // only for text of four or more characters, so "12" with no
                                    // matches stays silent while "1234" with none shows the
                                    // message.
                                    if (codes.isEmpty()) {
                                        addPostCodesHistory();
                                        if (!s.toString().isEmpty() && s.length() >= 4) {
                                            Toast error = Toast.makeText(getActivity(), R.string.delivery_areas_no_results_found_error, Toast.LENGTH_SHORT);
                                            error.setGravity(Gravity.CENTER, 0, 0);
                                            error.show();
                                        }
                                    } else {
                                        // Clearing first makes the results replace, rather than
                                        // extend, whatever the list holds.
                                        postCodes.clear();
                                        postCodes.addAll(codes);
                                    }
                                }
                            });
                } else {
                    // Empty text starts no lookup; the history is shown straight away.
                    addPostCodesHistory();
                    progressBar.setVisibility(View.GONE);
                }
            }
        };
        // The watcher is attached before the saved postcode is set below, so restoring the text
        // runs a search for it, or shows the history if it is empty.
        postcode.addTextChangedListener(searchWatcher);

        // Restores the postcode last stored in the application; a null or empty value leaves the
        // field empty.
        String value = getApplication().getDeliveryAreasPostCode();
        postcode.setText(TextUtils.isEmpty(value) ? "" : value);
        // Puts the cursor after the restored text so typing continues at the end.
        postcode.setSelection(postcode.getText().length());

        Util.showKeyboardAndFocusOnView(getActivity(), postcode);
    }

    private void addPostCodesHistory() {
        // Clears first so the history replaces search results instead of being appended to them.
        postCodes.clear();
        postCodes.addAll(postCodesHistory);
    }

    /**
     * This is a blocking network call and must not run on the main thread. On IOException or an
     * unsuccessful answer the empty list is returned, so the caller falls back to history.
     */
    private List<String> findZipCodes(String zipCode, String countryId) {
        List<String> zipCodes = new ArrayList<>();
        try {
            // execute() blocks until the answer arrives, which is why the caller subscribes on the
            // io scheduler.
            Response<ArrayList<String>> response = NetworkService.getInstance(getContext())
                    .getZipCodes(zipCode, countryId).execute();
            if (response.isSuccessful()) {
                zipCodes = response.body();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return zipCodes;
    }

    private int getHint() {
        // The Danish hint is the default, so a country code not listed below, or "DK" itself, gets
        // it.
        int hint = R.string.delivery_areas_danish_hint;
        switch (getApplication().getRestaurantBean().getCountry().getCode()) {
            case "DK":
                hint = R.string.delivery_areas_danish_hint;
                break;
            case "GB":
                hint = R.string.delivery_areas_great_britain_hint;
                break;
            case "IE":
                hint = R.string.delivery_areas_ireland_hint;
                break;
            case "SE":
                hint = R.string.delivery_areas_sweden_hint;
                break;
            case "DE":
                hint = R.string.delivery_areas_denmark_hint;
                break;
            case "FR":
                hint = R.string.delivery_areas_france_hint;
                break;
        }
        return hint;
    }

    /**
     * Called with the chosen postcode from a row click, or with null from the back button.
     */
    private void getBackToPreviousScreen(String s) {
        Util.hideKeyboard(getActivity(), postcode);
        // The history is saved on both paths, with s passed as given, including null.
        DeliveryAreasHistoryHelper.savePostcodes(getActivity(), postCodesHistory, s);
        // A null postcode leaves the application's stored postcode unchanged, so pressing back
        // keeps the earlier choice.
        if (s != null) {
            getApplication().setDeliveryAreasPostCode(s);
        }
        // Returns to the fragment that getRealPreviousFragmentId reports, not just the last
        // fragment shown.
        getMainActivity().selectFragment(getMainActivity().getRealPreviousFragmentId());
    }

    @Override
    public void onBackButtonPressed() {
        // Back means no postcode was chosen, so null is passed and the stored postcode stays as it
        // was.
        getBackToPreviousScreen(null);
    }

}
