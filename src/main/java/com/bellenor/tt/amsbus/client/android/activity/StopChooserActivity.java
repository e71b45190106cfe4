/*
 * Lets the user pick one stop of a bus route. The caller passes a StopChooserActivityParam in the
 * intent, and the screen lists the stops in the requested index range with departure date, time
 * and occupancy. A tap returns a StopChooserActivityResult carrying the absolute route index. The
 * item list is built once in onCreate and the adapter only reads it. Both parcelable types write
 * and read their fields in the same order through the ApiDataIO streams.
 */
package com.bellenor.tt.amsbus.client.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.utils.ActivityUtils;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.activity.base.BaseActivity;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;
import com.bellenor.tt.amsbus.client.android.utils.TimeAndDistanceUtils;
import com.google.common.collect.ImmutableList;

public class StopChooserActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Key under which the parameter is stored in the intent extras; it is built from the class
     * name so it belongs to this activity.
     */
    private static final String BUNDLE_KEY = StopChooserActivity.class.getName();
    

    private GlobalContext gct;


    private StopChooserActivityParam activityParam;

    private ImmutableList<Item> items;
    private TextView txtTitle;
    private ListView list;
    private Adapter adapter;
    
    
    
    /**
     * The started activity sets RESULT_OK with a StopChooserActivityResult when a stop is tapped,
     * and RESULT_CANCELED otherwise.
     */
    public static Intent createIntent(Context context, StopChooserActivityParam param) {
        Intent intent = new Intent(context, StopChooserActivity.class);
        intent.putExtra(StopChooserActivity.BUNDLE_KEY, param);
        return intent;
    }
    
    /**
     * Input for the chooser. stopFromInd and stopToInd bound the listed route indices inclusively,
     * and a negative value means the first or last stop respectively. placeNumber is not used by
     * this activity; it is carried through into the result.
     */
    public static class StopChooserActivityParam extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<StopChooserActivityParam> CREATOR = new ApiBase.ApiCreator<StopChooserActivityParam>() {
                @Override
                public StopChooserActivityParam create(ApiDataIO.ApiDataInput in) {
                    return new StopChooserActivityParam(in);
                }
    
                @Override
                public StopChooserActivityParam[] newArray(int size) {
                    return new StopChooserActivityParam[size];
                }
        };
        
        public final AwsBusInfo.AwsBusId busId;
        public final AwsBusInfo.AwsBusPlanAndListInfo busPlanAndListInfo;
        public final boolean isForTicketsForCash;
        public final int stopFromInd;
        public final int stopToInd;
        public final int placeNumber;

        public StopChooserActivityParam(AwsBusInfo.AwsBusId busId, AwsBusInfo.AwsBusPlanAndListInfo busPlanAndListInfo, boolean isForTicketsForCash, 
        		int stopFromInd, int stopToInd, int placeNumber) {
        	this.busId = busId;
            this.busPlanAndListInfo = busPlanAndListInfo;
            this.isForTicketsForCash = isForTicketsForCash;
            this.stopFromInd = stopFromInd;
            this.stopToInd = stopToInd;
            this.placeNumber = placeNumber;
        }
        
        /**
         * Reads fields in exactly the order save writes them; changing one side without the other
         * shifts every following field.
         */
        public StopChooserActivityParam(ApiDataIO.ApiDataInput in) {
        	busId = in.readObject(AwsBusInfo.AwsBusId.CREATOR);
            busPlanAndListInfo = in.readObject(AwsBusInfo.AwsBusPlanAndListInfo.CREATOR);
            isForTicketsForCash = in.readBoolean();
            stopFromInd = in.readInt();
            stopToInd = in.readInt();
            placeNumber = in.readInt();
        }
        
        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.write(busId, flags);
            out.write(busPlanAndListInfo, flags);
            out.write(isForTicketsForCash);
            out.write(stopFromInd);
            out.write(stopToInd);
            out.write(placeNumber);
        }
    }

    /**
     * Returned to the caller. It echoes the full parameter, so the caller gets back the context it
     * passed in along with the chosen index.
     */
    public static class StopChooserActivityResult extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<StopChooserActivityResult> CREATOR = new ApiBase.ApiCreator<StopChooserActivityResult>() {
                @Override
                public StopChooserActivityResult create(ApiDataIO.ApiDataInput in) {
                    return new StopChooserActivityResult(in);
                }
    
                @Override
                public StopChooserActivityResult[] newArray(int size) {
                    return new StopChooserActivityResult[size];
                }
        };
        
        public final StopChooserActivityParam param;
        /**
         * Absolute index into the route, not the position in the displayed list.
         */
        public final int stopInd;

        public StopChooserActivityResult(StopChooserActivityParam param, int stopInd) {
            this.param = param;
            this.stopInd = stopInd;
        }
        
        public StopChooserActivityResult(ApiDataIO.ApiDataInput in) {
        	param = in.readObject(StopChooserActivityParam.CREATOR);
            stopInd = in.readInt();
        }
        
        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
        	out.write(param, flags);
            out.write(stopInd);
        }
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stop_chooser_activity);

        txtTitle = (TextView) findViewById(R.id.sdl__title);
        list = (ListView) findViewById(R.id.list);

        
        gct = GlobalContext.get();
        
        // The parameter is required, because onCreate uses it below without a null check.
        activityParam = getIntent().getParcelableExtra(BUNDLE_KEY);
        
        // The occupancy list is indexed by route stop index, the same index used for the route
        // below, so it must have an entry for each listed stop.
        ImmutableList<Integer> occupancies = gct.createOrGetTicketsDb(activityParam.busId).getOccupancies(activityParam.busPlanAndListInfo);

        findViewById(R.id.root_content).setBackgroundColor(
        		getResources().getColor(activityParam.isForTicketsForCash ?  R.color.ticket_bg_chestnut : R.color.ticket_bg_blue));
        
        ImmutableList.Builder<Item> builder = ImmutableList.builder();
        // Negative bounds are replaced before looping. For example, a five-stop route with
        // stopFromInd 2 and stopToInd -1 lists indices 2, 3 and 4, the last being size() - 1.
        for (int stopFrom = (activityParam.stopFromInd < 0 ? 0 : activityParam.stopFromInd),
        		stopTo = (activityParam.stopToInd < 0 ? activityParam.busPlanAndListInfo.getAoRoute().size() - 1 : activityParam.stopToInd), 
        		stop = stopFrom; stop <= stopTo; stop++) {
        	AwsBusInfo.AwsStopInfo si = activityParam.busPlanAndListInfo.getAoRoute().get(stop);
        	builder.add(new Item(si, occupancies.get(stop)));
        }
        items = builder.build();

        adapter = new Adapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        txtTitle.setText(activityParam.isForTicketsForCash ? R.string.prompt_final_stop_for_cash : R.string.prompt_select_stop);

        // This is the default result, so leaving through Back without a tap reports cancellation.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
    	// Header rows shift positions, so they are subtracted to get the index within items.
    	int listPos = position - list.getHeaderViewsCount();
    	// Converts back to a route index by adding the start of the listed range; with the range
    	// 2..4 above, list position 1 yields stop 3. A negative stopFromInd lists from 0, so no
    	// offset is added in that case.
    	int stopInd = activityParam.stopFromInd > 0 ? listPos + activityParam.stopFromInd : listPos;
        ActivityUtils.setResultParcelable(this, RESULT_OK, new StopChooserActivityResult(activityParam, stopInd));
        finish();
    }

    private class Adapter extends BaseAdapter {
        /**
         * Returns zero while items is still unset, so the list shows nothing until onCreate has
         * filled it.
         */
        @Override public int getCount() {
            if (items == null) return 0;
            return items.size();
        }

        @Override public Item getItem(int position) {
            return items.get(position);
        }

        /**
         * Ids are not used; onItemClick works from the position only.
         */
        @Override public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
	        // A row is inflated only when no recycled view is given. Recycled rows carry their
	        // ViewHolder in the tag, which avoids repeated findViewById calls.
	        if (convertView == null) {
	            convertView = getLayoutInflater().inflate(R.layout.stop_chooser_item, parent, false);
	            holder = new ViewHolder((TextView) convertView.findViewById(R.id.date), (TextView) convertView.findViewById(R.id.time), (TextView) convertView.findViewById(R.id.occupancy), (TextView) convertView.findViewById(R.id.stop));
	            convertView.setTag(holder);
	        }
	        else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        Item item = items.get(position);
	        
	        holder.getDate().setText(TimeAndDistanceUtils.getDateToString(StopChooserActivity.this, item.getStopInfo().getDtDepart(), true, true));
	        // The time is shown from the departure's minute of day, separately from the date
	        // above.
	        holder.getTime().setText(TimeAndDistanceUtils.getTimeToString(StopChooserActivity.this, item.getStopInfo().getDtDepart().getMinuteOfDay()));
	        holder.getOccupancy().setText(getString(R.string.caption_occupancy) + " " + item.getOccupancy());
	        holder.getStop().setText(item.getStopInfo().getSNazZast());
	
	        return convertView;
        }
    }


    
    /**
     * One row of the list: a route stop paired with the occupancy read for that stop index.
     */
    private static class Item {
        private final AwsBusInfo.AwsStopInfo stopInfo;
        private final int occupancy;

        public Item(AwsBusInfo.AwsStopInfo stopInfo, int occupancy) {
            this.stopInfo = stopInfo;
            this.occupancy = occupancy;
        }

		public AwsBusInfo.AwsStopInfo getStopInfo() {
			return stopInfo;
		}

		public int getOccupancy() {
			return occupancy;
		}

    }
    
    private static class ViewHolder {
        private final TextView date;
        private final TextView time;
        private final TextView occupancy;
        private final TextView stop;

        public ViewHolder(TextView date, TextView time, TextView occupancy, TextView stop) {
            this.date = date;
            this.time = time;
            this.occupancy = occupancy;
            this.stop = stop;
        }

		public TextView getDate() {
			return date;
		}

		public TextView getTime() {
			return time;
		}

		public TextView getOccupancy() {
			return occupancy;
		}

		public TextView getStop() {
			return stop;
		}
    }
    
}
