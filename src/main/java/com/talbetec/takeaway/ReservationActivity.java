/*
 * Runs the screen where the user picks a delivery building or saved address and an optional store
 * keyword, then opens the store list. The address box drives AddressTask keyword searches as text
 * changes, and two buttons run AddressTask lookups of nearby buildings (from a location fix
 * delivered through GetLocationListener) or of saved detail addresses. A chosen entry sets
 * locationId plus either currentBuilding or currentDetail through setCurrentAddress. Start then
 * either verifies free text with VerificationAddress when locationId is 0, or goes straight on.
 * Before the store list opens it may ask to clear the cart, and it persists the selection.
 */
package com.talbetec.takeaway;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.takeaway.db.CartDao;
import com.talbetec.takeaway.handler.MainHandler;
import com.talbetec.takeaway.utils.DialogUtils;
import com.talbetec.takeaway.utils.MessageUtils;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.Building;
import com.telvinor.domain.DetailAddress;
import com.telvinor.domain.User;
import com.telvinor.exception.AddressErrorException;
import com.telvinor.listener.GetLocationListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ReservationActivity extends BaseFragment implements GetLocationListener{
	private AutoCompleteTextView etSearch;
	private EditText etSearchStore;
	private Button btnStart;
	private Button btnCurrentLocation;
	private Button btnMyLocation;
	private TextView tvHellow;
	private View viewHello;
	private LocationManager mLocationManager;
	/**
	 * Server id of the chosen building; 0 means the text in etSearch has not been matched to a
	 * building and must be verified before starting.
	 */
	private int locationId;
	/**
	 * Building name to id, filled on worker threads by AddressTask and read on the UI thread,
	 * hence the synchronized wrapper; insertion order is kept.
	 */
	private Map<String, Integer> locations = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Becomes true on the first location callback even if that callback carried a null location.
	 */
	private boolean hasGetLocation;
	private Location location;
	/**
	 * Saved addresses keyed by building name followed by the detail text, which is also the label
	 * shown in the choice dialog.
	 */
	private Map<String, DetailAddress> detailAddress = new HashMap<String, DetailAddress>();
	private DetailAddress currentDetail;
	private Building currentBuilding; 
	/**
	 * The building last persisted to preferences; compared with a new locationId to decide whether
	 * the cart must be cleared.
	 */
	private Building savedBuilding;
	private ProgressDialog dialog;
	/**
	 * Holds the latest keyword search, cancelled whenever a newer search starts, an entry is
	 * picked or the fragment pauses.
	 */
	private AsyncTask addressTask;
	/**
	 * Holds the latest nearby, saved-address or verification task, cancelled only in onDestroy.
	 */
	private AsyncTask lookupTask;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.reservation, container, false);
		setPageName(view, R.string.reservation);
		mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		initView(view);
		return view;
	}

	private void initView(View view) {
		initTitleButton(view);
		showConfirmButton();
		setConfirmButtonText(R.string.change_city);
		getConfirmButton().setOnClickListener(mOnClickListener);

		int color = getResources().getColor(R.color.orange);
		int defaultColor = getResources().getColor(R.color.black);
		TextView tvSendText = (TextView) view.findViewById(R.id.text_send);
		tvSendText.setText(MessageUtils.getColorString(
				getString(R.string.your_location), 0, 7, color, defaultColor));

		TextView tvWant = (TextView) view.findViewById(R.id.text_want);
		tvWant.setText(MessageUtils.getColorString(
				getString(R.string.what_want_eat), 0, 6, color, defaultColor));
		
		viewHello = view.findViewById(R.id.hello);
		tvHellow = (TextView) viewHello.findViewById(R.id.tv_speek);
		tvHellow.setTextColor(getResources().getColor(R.color.black));

		etSearch = (AutoCompleteTextView) view.findViewById(R.id.et_location);
		etSearchStore = (EditText) view.findViewById(R.id.et_search_store);
		// A saved detail address takes priority over a saved plain building; only the building
		// branch also sets currentBuilding.
		currentDetail = SharedPreferenceUtils.getDetailAddress(getActivity());
		if(currentDetail != null){
			savedBuilding = currentDetail.getBuilding();
			etSearch.setText(savedBuilding.getName()+currentDetail.getAddress());
			locationId = savedBuilding.getId();
		}else{
			savedBuilding = SharedPreferenceUtils.getBuilding(getActivity 
					());
			if(savedBuilding != null){
				etSearch.setText(savedBuilding.getName());
				locationId = savedBuilding.getId();
				currentBuilding = savedBuilding;
			}
		}
		etSearch.addTextChangedListener(mTextWatcher);
		etSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item is a building name, so setCurrentAddress can look its id up in
				// locations.
				String name =  (String) etSearch.getAdapter().getItem(position);
				setCurrentAddress(false, name);
				hidingKeyboard(etSearch);
			}
		});
		
		btnCurrentLocation = (Button) view.findViewById(R.id.btn_current_location);
		btnMyLocation = (Button) view.findViewById(R.id.btn_my_location);
		btnCurrentLocation.setOnClickListener(mOnClickListener);
		btnMyLocation.setOnClickListener(mOnClickListener);
		
		btnStart = (Button) view.findViewById(R.id.btn_start);
		btnStart.setOnClickListener(mOnClickListener);
	}
	
	private TextWatcher mTextWatcher = new TextWatcher(){

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Resets locationId whenever the typed text no longer starts with the selected
			// building's name. For example, with building "Tower A" selected, typing "Tower A 5F"
			// keeps the id, but editing to "Towe" sets it to 0 so Start will verify the text. Each
			// non-empty change cancels a running search and starts a new one.
			String keyWord = s.toString().trim();
			String currentAddressName = null;
			if(currentBuilding != null){
				currentAddressName = currentBuilding.getName();
			}else if(currentDetail != null){
				currentAddressName = currentDetail.getBuilding().getName();
			}
			if(currentAddressName == null || !keyWord.startsWith(currentAddressName)){
				locationId = 0;
			}
			if(!TextUtils.isEmpty(keyWord)){
				if(addressTask != null && addressTask.getStatus() == AsyncTask.Status.RUNNING){
					addressTask.cancel(true);
				}
				addressTask = new AddressTask(AddressTask.STATE_KEYWROD_SEARCH).execute(keyWord);
			}
			
		}
	};
 	
	private View.OnClickListener mOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_start:
				startReservation();
				break;

			case R.id.btn_navigation_right:
				startChangeCityActivity();
				
				break;
				
			// Four cases: location services off asks the user to enable them; no fix reported yet
			// shows a progress dialog and waits for onGetLocationSuccess; a reported but null fix
			// restarts location with 5; a known fix searches nearby buildings at once.
			case R.id.btn_current_location://获取当前位置
				if(!isLocationServiceOpen()){
					DialogUtils.buildOpenLocationSettingDialog(getActivity());
					
				}else if(!hasGetLocation){
					dialog = DialogUtils.buildProgressDialog(getActivity(), dialog, R.string.attention, R.string.locationing);
					
				}else if(hasGetLocation && location == null){
					dialog =
					DialogUtils.buildProgressDialog(getActivity(), dialog, R.string.attention, R.string.locationing);
					TakeAway.getInstance(getActivity()).startGetCurrentLocation(ReservationActivity.this, 5);
					
				}else{
					lookupTask = new AddressTask(AddressTask.STATE_NEAR).execute();
				}
				break;
				
			case R.id.btn_my_location:
				lookupTask = new AddressTask(AddressTask.STATE_DETAIL).execute();
				
				break;
			}
		}
		
	};

	@Override
	public void onGetLocationSuccess(Location location) {
		hasGetLocation = true;
		this.location = location;
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
			if(this.location == null){
				DialogUtils.showToast(getActivity(), R.string.location_fail, Toast.LENGTH_SHORT);
				
			}else{
				lookupTask = new AddressTask(AddressTask.STATE_NEAR).execute();
				
			}
		}
	}
	
	@Override
	public void onResume() {
		// Refreshes the greeting each time the screen shows and asks for a location, passing 10,
		// only while none is cached.
		super.onResume();
		setHellowText();
		if(this.location == null){
			TakeAway.getInstance(getActivity()).startGetCurrentLocation(ReservationActivity.this, 10);
		}
	}

	private void setHellowText() {
		// Builds surname plus a title chosen by sex (2 selects the famale string, anything else
		// male), then a comma and the time greeting; without a user only the greeting shows.
		User user = TakeAway.getInstance(getActivity()).getUser();
		if(user != null){
			StringBuilder callName = new StringBuilder();
			callName.append(user.getLastName());
			if(user.getSex() == 2){
				callName.append(getString(R.string.famale));
			}else{
				callName.append(getString(R.string.male));
			}
			callName.append(",").append(getCurrentTime());
			tvHellow.setText(callName.toString());
		}else{
			tvHellow.setText(getCurrentTime());
		}
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "reservation is destroy");
		super.onDestroy();
		// A lookup finishing after destroy would build its dialogs without an activity.
		if(lookupTask != null && lookupTask.getStatus() == AsyncTask.Status.RUNNING){
			lookupTask.cancel(true);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops location updates and any keyword search in flight while the screen is hidden.
		TakeAway.getInstance(getActivity().getApplicationContext()).stopGetLocation();
		if(addressTask != null && addressTask.getStatus() == AsyncTask.Status.RUNNING){
			addressTask.cancel(true);
		}
	}

	private String getCurrentTime(){
		// Reads the hour from the "HH:mm" text; for example "13:05" gives 13, which falls in 12–13
		// and returns the noon greeting. Hours 18–23 and 0–5 both fall to the evening greeting.
		String dateStr = mDateFormat.format(new Date());
		Log.i(TAG, dateStr);
		
		int hour = Integer.parseInt(dateStr.substring(0, 2));
		Log.i(TAG, hour+"时");
		if(hour >= 6 && hour < 8){
			return getString(R.string.goodearlymoring);
		}else if (hour >= 8 && hour < 12){
			return getString(R.string.goodmorning);
		}else if (hour >= 12 && hour < 14){
			return getString(R.string.goodnoon);
		}else if(hour >= 14 && hour < 18){
			return getString(R.string.goodafternoon);
		}else{
			return getString(R.string.goodevening);
		}
	}
	
	/**
	 * isDetail tells setCurrentAddress whether the picked label is a key of detailAddress or of
	 * locations.
	 */
	private void createLocationChooseDialog(final CharSequence[] items, String title, final boolean isDetail){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        String address = items[item].toString();
		        setCurrentAddress(isDetail, address);
		   }
		});
		builder.create().show();
	}
	
	/**
	 * Runs one of three lookups chosen by searchState and reports the outcome as true (success),
	 * false (IOException, network) or null (JSONException, system error).
	 */
	class AddressTask extends AsyncTask<String, Void, Boolean>{
		private ProgressDialog dialog;
		private List<String> autoComplete = new ArrayList<String>();
		private int searchState;
		
		public static final int STATE_NEAR = 3;
		public static final int STATE_DETAIL = 1;
		public static final int STATE_KEYWROD_SEARCH = 2;
		
		public AddressTask(int state){
			searchState = state;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Keyword searches run on every edit, so they show no progress dialog.
			if(searchState != STATE_KEYWROD_SEARCH){
				dialog = DialogUtils.buildProgressDialog(getActivity(), dialog, R.string.attention, R.string.loading, this);
			}
			
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// Both lists are cleared first, so they only hold this run's results; detailAddress is
			// the fragment's shared field.
			autoComplete.clear();
			detailAddress.clear();
			try {
				if(searchState == STATE_DETAIL){
					List<DetailAddress> addresses = 
							TakeAway.getInstance(getActivity()).getDetailAddresses(SharedPreferenceUtils.getMobileToken(getActivity()));
					for(DetailAddress d: addresses){
						String address = d.getBuilding().getName()+d.getAddress();
						detailAddress.put(address, d);
					}
				}else if(searchState == STATE_NEAR){
					// Relies on location being non-null, which the callers check before starting
					// STATE_NEAR.
					List<Building> buildings = TakeAway.getInstance(getActivity()).getNearBuilding(location.getLongitude(), location.getLatitude());
					for(Building b: buildings){
						autoComplete.add(b.getName());
						locations.put(b.getName(), b.getId());
					}
				}else{
					String keyWord = params[0];
					List<Building> buildings = TakeAway.getInstance(getActivity()).searchBuilding(keyWord);
					for(Building b: buildings){
						autoComplete.add(b.getName());
						locations.put(b.getName(), b.getId());
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
				
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
			
			// A network failure is silent for keyword searches so typing is not interrupted by
			// toasts; other lookups show a toast.
			if(result == null){
				DialogUtils.showToast(getActivity(), R.string.system_error, Toast.LENGTH_SHORT);
				
			}else if(result){
				switch(searchState){
				case STATE_DETAIL:
					if(detailAddress.size() > 0){
						createLocationChooseDialog(toStringArray(detailAddress.keySet()), getString(R.string.choose_your_building), true);
					}else{
						DialogUtils.showToast(getActivity(), R.string.no_used_address, Toast.LENGTH_SHORT);
					}
					break;
					
				case STATE_KEYWROD_SEARCH:
					if(locations.size() > 0){
						// The adapter shows only this run's autoComplete names.
						ArrayAdapter<String> adapterAuto = new ArrayAdapter<String>(getActivity(), R.layout.text_auto_complete, autoComplete);
						etSearch.setAdapter(adapterAuto);
						adapterAuto.notifyDataSetChanged();
					}
					break;
					
				case STATE_NEAR:
					// Only this lookup's buildings: locations also holds earlier keyword results.
					if(autoComplete.size() > 0){
						createLocationChooseDialog(toStringArray(autoComplete), getString(R.string.choose_your_building), false);
					}else{
						buildNotSupportDialog();
					}
					break;
				}
			}else{
				if(searchState !=STATE_KEYWROD_SEARCH){
					DialogUtils.showToast(getActivity(), R.string.net_error, Toast.LENGTH_SHORT);
				}
			}
		}
		
	}
	
	private String[] toStringArray(Collection<String> strings){
		// Copies in the collection's iteration order; for detailAddress.keySet(), a HashMap key
		// set, that order is unspecified.
		String[] array = new String[strings.size()];
		int index = 0;
		for(String locationName : strings){
			array[index] = locationName;
			index++;
		}
		return array;
	}

	private void setCurrentAddress(boolean isDetail, String address) {
		// Detaches mTextWatcher while the text is set so this programmatic change neither starts a
		// search nor resets locationId. The empty adapter drops the old suggestions.
		if(addressTask != null && addressTask.getStatus() == AsyncTask.Status.RUNNING){
			addressTask.cancel(true);
		}
		etSearch.removeTextChangedListener(mTextWatcher);
		etSearch.setAdapter(new ArrayAdapter<String>(getActivity(),R.layout.text_auto_complete));
		etSearch.setText(address);
		
		// address must be a key of the matching map: a missing key gives a null DetailAddress or a
		// null Integer, and either throws NullPointerException here.
		if(isDetail){
			currentBuilding = null;
			currentDetail = detailAddress.get(address);
			locationId = currentDetail.getBuilding().getId();
		}else{
			currentDetail = null;
			locationId = locations.get(address);
			currentBuilding = new Building(locationId, address);
		}
		etSearch.addTextChangedListener(mTextWatcher);
	}
	
	/**
	 * Checks free text against the server and returns a message string; onPostExecute picks its
	 * branch by comparing that string with the same resources.
	 */
	class VerificationAddress extends AsyncTask<String, Void, String>{
		private ProgressDialog dialog;
		private Building building;
		/**
		 * Read once when the task is created, on the UI thread.
		 */
		private final String VERIFICATION_SUCCESS = getString(R.string.address_success);
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = DialogUtils.buildProgressDialog(getActivity(), dialog, R.string.attention, R.string.verificationing_address, this);
		}
		
		@Override
		protected String doInBackground(String... params) {
			String address = params[0];
			String s;
			try {
				// IOException, JSONException and AddressErrorException each map to their own
				// message; building stays null unless the call succeeds.
				building = TakeAway.getInstance(getActivity().getApplicationContext()).verificationAddress(address);
				s = VERIFICATION_SUCCESS;
			} catch (IOException e) {
				e.printStackTrace();
				s = getString(R.string.net_error);
				
			} catch (JSONException e) {
				e.printStackTrace();
				s = getString(R.string.system_error);
				
			} catch (AddressErrorException e) {
				e.printStackTrace();
				s = getString(R.string.address_error);
			}
			return s;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
			// An unsupported address opens the website dialog; network and system errors become a
			// toast.
			if(result.equals(getString(R.string.address_error))){
				buildNotSupportDialog();
				
			}else if(result.equals(getString(R.string.system_error)) || result.equals(getString(R.string.net_error))){
				DialogUtils.showToast(getActivity(), result, Toast.LENGTH_SHORT);
				
			}else if(result.equals(VERIFICATION_SUCCESS)){
				// Set here, not on the worker thread, so a cancelled check leaves the address unverified.
				locationId = building.getId();
				currentBuilding = building;
				currentDetail = null;
				// On success the same cart check as startReservation runs, then the store list
				// opens with the current text.
				if(DialogUtils.isNeedToClearCart(getActivity(), savedBuilding, new Building(locationId,"12"))){
					DialogUtils.buildClearCartDialog(getActivity(), 
							new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									CartDao.deleteAll(((TakeAwayApplication)getActivity
											().getApplication()).getDatabase());
									MainHandler.getInstance().setCartCount();
									startStoresActivity(etSearch.getText().toString().trim());
								}});
				}else{
					startStoresActivity(etSearch.getText().toString().trim());
				}
			}
		}
	}
	
	private boolean isLocationServiceOpen(){
		// True when either GPS or network positioning is enabled.
		return (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || 
				mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}
	
	private void buildNotSupportDialog(){
		TextView tv = new TextView(getActivity());
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.website_text_size));
		String htmlLinkText = "<a href=\"/\" mce_href=\"/\""+
				getString(R.string.website)+"\"><u>示例外卖官方网站</u></a>";

		// The anchor is passed as a format argument to address_not_support, and Html.fromHtml
		// turns it into a URLSpan.
		String message = getString(R.string.address_not_support, htmlLinkText);
		tv.setText(Html.fromHtml(message));

		tv.setMovementMethod(LinkMovementMethod.getInstance());

		// Replace the parsed link spans with spans that open the website
		CharSequence text = tv.getText();
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) tv.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			// clearSpans removes every span, including the underline from the u tag; only the link
			// ranges get a new span.
			style.clearSpans();
			for (URLSpan url : urls) {
				MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
				style.setSpan(myURLSpan, sp.getSpanStart(url),
						sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			tv.setText(style);
		}
		new AlertDialog.Builder(getActivity()).setTitle(R.string.attention)
				.setCancelable(true).setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.confirm, null).setView(tv).create()
				.show();
	}

	/**
	 * A clickable span whose onClick opens the website string resource in an ACTION_VIEW intent.
	 */
	class MyURLSpan extends ClickableSpan {

		private String mUrl;

		MyURLSpan(String url) {
			mUrl = url;
		}

		@Override
		public void onClick(View widget) {
			Intent in = new Intent(Intent.ACTION_VIEW, Uri
					.parse(getString(R.string.website)));
			startActivity(in);
		}
	}
	
	private boolean selectBuilding(){
		// A detail address wins over a plain building; with neither set it returns false and the
		// store list is not opened.
		if(currentDetail != null){
			saveDetailAddress(currentDetail);
		}else if(currentBuilding != null){
			saveBuilding(locationId, currentBuilding.getName());
			
		}else{
			return false;
		}
		return true;
	}

	private void saveDetailAddress(DetailAddress detail) {
		// Persists the building first, then the detail address itself.
		saveBuilding(locationId, detail.getBuilding().getName());
		SharedPreferenceUtils.saveDetailAddress(getActivity(), detail);
	}
	
	
	private boolean isNeedToClearCart(int locationId){
		// True only when a different building was saved before and the cart database still holds
		// dishes.
		return (savedBuilding != null && savedBuilding.getId() != locationId
				&& CartDao.hasDishes(((TakeAwayApplication)getActivity().getApplication())
				.getDatabase()));
	}
	
	private void saveBuilding(int buildingId, String buildingName){
		SharedPreferenceUtils.setBuilding(getActivity(), locationId, buildingName);
		// Keeps savedBuilding in step with what was just written to preferences.
		savedBuilding = new Building(locationId, buildingName);
	}
	
	private void startReservation(){
		// Empty text shows a toast; locationId 0 sends the text to VerificationAddress; a known id
		// goes to the cart check. If the cart must be cleared, the store list opens only after the
		// user confirms; otherwise it opens at once.
		String address = etSearch.getText().toString().trim();
		if(TextUtils.isEmpty(address)){
			DialogUtils.showToast(getActivity(), R.string.need_receive_address, Toast.LENGTH_SHORT);
			
		}else if(locationId == 0){
			lookupTask = new VerificationAddress().execute(address);
			
		}else if(DialogUtils.isNeedToClearCart(getActivity(), savedBuilding, new Building(locationId,"12"))){
			DialogUtils.buildClearCartDialog(getActivity(), 
					new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					CartDao.deleteAll(((TakeAwayApplication)getActivity
							().getApplication()).getDatabase());
					MainHandler.getInstance().setCartCount();
					startStoresActivity(address);
				}});
			
		}else{
			startStoresActivity(address);
		}
	}
	
	private void startStoresActivity(String address){
		// Must run before selectBuilding so that text typed after the building name is saved as a
		// detail address.
		compareAddressAndBuilding(address);
		SharedPreferenceUtils.clearScreeningMessage(getActivity());
		String keyWord = etSearchStore.getText().toString().trim();
		// The store keyword is stored only when non-empty, after the earlier screening message is
		// cleared.
		if(!TextUtils.isEmpty(keyWord)){
			SharedPreferenceUtils.setStoreKeyWords(getActivity(), keyWord);
		}
		if(selectBuilding()){
			MainHandler.getInstance().startStoresActivity();
		}
	}
	
	private void startChangeCityActivity(){
		Intent intent = new Intent(getActivity(), ChangeCityActivity.class);
		startActivity(intent);
	}

	// Text typed after the building name becomes a detail address of that building
	private void compareAddressAndBuilding(String address) {
		// Applies when the text is longer than the selected building's name, or its length differs
		// from the saved label. For example, building "Tower A" with text "Tower A Room 5" gives
		// detail " Room 5". replace removes every occurrence of the name, and currentBuilding is
		// cleared so selectBuilding saves the detail.
		if((currentBuilding != null && address.length() > currentBuilding.getName().length()) || 
				(currentDetail != null && address.length() !=
				(currentDetail.getBuilding().getName()+currentDetail.getAddress()).length())){
			Building building = currentBuilding != null? currentBuilding : currentDetail.getBuilding();
			String dAddress = address.replace(building.getName(), "");
			currentDetail = new DetailAddress();
			currentDetail.setBuilding(building);
			currentDetail.setAddress(dAddress);
			currentBuilding = null;
		}
	}
}
