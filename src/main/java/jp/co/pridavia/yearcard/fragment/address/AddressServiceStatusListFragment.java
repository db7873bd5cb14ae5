/*
 * Lists the user's address entries fetched from the address API, with a footer holding an
 * underlined contact link and a select button. The entries live in the fragment's entries list.
 * StatusAdapter reads that list directly instead of its own storage, so loadEntries replaces the
 * list contents and refreshList notifies the adapter. Entries load on view creation only if terms
 * were approved; otherwise the empty view stays. Select and contact taps are passed to
 * AddressServiceEntryActivity when it is the host.
 */
package jp.co.pridavia.yearcard.fragment.address;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import io.fogl.nenga.R;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.activity.AddressServiceEntryActivity;
import jp.co.pridavia.yearcard.address.api.AddressApiService;
import jp.co.pridavia.yearcard.address.api.data.AddressEntryResult;
import jp.co.pridavia.yearcard.fragment.HostedFragment;
import jp.co.pridavia.yearcard.util.AddressUtil;
import jp.co.pridavia.yearcard.view.ButtonPressFeedback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddressServiceStatusListFragment extends HostedFragment implements
        View.OnClickListener {

    /**
     * Backing store for StatusAdapter. It is changed only in loadEntries' response callback, and
     * each change is followed by notifyDataSetChanged via refreshList.
     */
    private List<AddressEntryResult> entries = new ArrayList<>();

    private ViewGroup emptyView;

    private ListView listView;

    private Button selectButton;
    private TextView contactText;
    private StatusAdapter adapter;

    public AddressServiceStatusListFragment() {
        // Required empty public constructor
    }

    View createFooterView() {
        // Inflated without a parent, so the footer layout's root layout parameters are not
        // applied.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.footer_address_list_item, null);
        return v;
    }

    /**
     * Opens the entry screen only once terms approval is recorded; AddressServiceEntryFragment
     * sets that flag when its entry button is used.
     */
    public void openEntryScreen() {
        boolean approved = AddressUtil.isTermApproved(getActivity());
        if (approved) {
            Intent intent = new Intent(getActivity(), AddressServiceEntryActivity.class);
            startActivity(intent);
        } else {
            AddressUtil.showTermApprovalRequired(getActivity());
        }
    }

    /**
     * Under a host other than AddressServiceEntryActivity there is no service check, and allowed
     * stays true.
     */
    public void onSelectClicked() {

        boolean allowed = true;
        if (getActivity() instanceof AddressServiceEntryActivity) {
            allowed = ((AddressServiceEntryActivity) getActivity()).checkServiceAuth();
            if (!allowed) {
                return;
            }
        }
        openSelectScreen();
    }

    void setupList() {
        // The empty view is shown while the adapter reports no entries.
        listView.setEmptyView(emptyView);
        adapter = new StatusAdapter(getActivity(), R.layout.list_address_status);


        // The footer is added before setAdapter, which older platform versions require for footers
        // to appear.
        View footer = createFooterView();
        listView.addFooterView(footer);

        listView.setAdapter(adapter);

        // Without approval no request is made, and the list stays empty until loadEntries is
        // called later.
        boolean isTermApproved = AddressUtil.isTermApproved(getActivity());
        if (isTermApproved) {
            loadEntries();
        }

        contactText = (TextView) footer.findViewById(R.id.contact_text);
        // OR-ing in the underline flag keeps the view's existing paint flags.
        contactText.setPaintFlags(contactText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        contactText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity instanceof AddressServiceEntryActivity) {
                    ((AddressServiceEntryActivity) activity).openContact();
                }
            }
        });


        selectButton.setOnClickListener(this);
        ButtonPressFeedback feedbackListener = new ButtonPressFeedback(getActivity());
        selectButton.setOnTouchListener(feedbackListener);
    }

    /**
     * Entry reloading is delegated to the host activity; under any other host this does nothing.
     */
    void openSelectScreen() {
        FragmentActivity activity = getActivity();
        if (activity instanceof AddressServiceEntryActivity) {
            ((AddressServiceEntryActivity) activity).refreshEntries();
        }
    }
    public void loadEntries() {

        GsonBuilder gsonBuilder = new GsonBuilder();
        // The reply is an object whose address_entries array is decoded element by element with a
        // separate Gson using the "yyyy/MM/dd HH:mm" date format. For example,
        // {"address_entries":[{...},{...}]} yields a two-item list in array order.
        JsonDeserializer<List<AddressEntryResult>> deserializer = new JsonDeserializer<List<AddressEntryResult>>() {
            Gson gson = new GsonBuilder().setDateFormat("yyyy/MM/dd HH:mm").create();
            @Override
            public List<AddressEntryResult> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                JsonElement entries = json.getAsJsonObject().get("address_entries");
                List<AddressEntryResult> results = new ArrayList<>();
                for (int i = 0; i < entries.getAsJsonArray().size(); i++) {
                    JsonElement jsonElement = entries.getAsJsonArray().get(i);
                    AddressEntryResult result = gson.fromJson(jsonElement, AddressEntryResult.class);
                    results.add(result);
                }
                return results;
            }
        };
        // Registered on the raw List class, so this Gson decodes the List<AddressEntryResult> that
        // getEntries returns through the deserializer above.
        gsonBuilder.registerTypeAdapter(List.class, deserializer);
        Gson gson = gsonBuilder.create();

        AddressApiService api = AddressUtil.createAddressApiWithGson(gson);
        String token = AddressUtil.getAuthToken(getActivity());

        Call<List<AddressEntryResult>> call = api.getEntries(token);

        call.enqueue(new Callback<List<AddressEntryResult>>() {

            @Override
            public void onResponse(Call<List<AddressEntryResult>> call, Response<List<AddressEntryResult>> response) {
                // Only a 200 replaces the list. Other status codes and transport failures keep the
                // entries already shown.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    entries.clear();
                    entries.addAll(response.body());
                    refreshList();
                }

            }

            @Override
            public void onFailure(Call<List<AddressEntryResult>> call, Throwable t) {

            }
        });
    }
    /**
     * Notifies the adapter even without a view. With a view, the status label is hidden and the
     * empty background is used when the count is zero.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
        View view = getView();
        if (view == null) {
            return;
        }
        View statusView = view.findViewById(R.id.status_label);

        boolean isEmpty = adapter.getCount() == 0;
        statusView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        int color = getResources().getColor(isEmpty ? R.color.address_page_empty_back_color : R.color.address_page_back_color);
        view.setBackgroundColor(color);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Both ids route through this listener; only the select button is registered to it in
     * setupList.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.entry_button:
                openEntryScreen();
                break;
            case R.id.select_button:
                onSelectClicked();
                break;
        }
    }
    /**
     * getItem and getCount read the fragment's entries, so the ArrayAdapter's own item storage
     * stays empty and unused for display.
     */
    class StatusAdapter extends ArrayAdapter<AddressEntryResult> {

        public StatusAdapter(@NonNull Context context, int resource) {
            super(context, resource);
        }

        @Override
        public AddressEntryResult getItem(int position) {
            AddressEntryResult entryResult = entries.get(position);
            return entryResult;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = convertView;

            // A recycled row is reused as is; only when none is given is a new one inflated.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                view = inflater.inflate(R.layout.list_address_status, null);
            }

            AddressEntryResult result = getItem(position);

            TextView dateText = (TextView) view.findViewById(R.id.date_text);
            TextView statusText = (TextView) view.findViewById(R.id.status_text);
            TextView numberText = (TextView) view.findViewById(R.id.number_text);
            TextView countText = (TextView) view.findViewById(R.id.count_text);

            // Each row formats four fields of the entry into string resources: accepted time,
            // state description, number and count.
            dateText.setText(getString(R.string.address_entry_text_date, result.acceptedAt));
            statusText.setText(getString(R.string.address_entry_text_status, result.stateDescription));
            numberText.setText(getString(R.string.address_entry_text_number, result.number));
            countText.setText(getString(R.string.address_entry_text_count, result.count));
            return view;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_address_service_status_list, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = (ViewGroup) view.findViewById(R.id.empty_view);
        listView = (ListView) view.findViewById(R.id.list_view);
        selectButton = (Button) view.findViewById(R.id.select_button);
        // setupList uses the three views just looked up, so it must run after them.
        setupList();
    }

}
