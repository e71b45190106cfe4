/*
 * Holds parcelable value types for one bus trip: its route, its AwsVariantaBusu with AwsMisto
 * entries, its ticket list and its identifiers, plus request and result pairs for the
 * GetBusPlanAndList, BlockBus and SetAndLock calls. Incoming JSON flows down from a result
 * constructor into AwsBusPlanAndListInfo, which builds AwsStopInfo, AwsVariantaBusu,
 * AwsBusTicketList and ticket items from its nested objects and arrays. Outgoing requests go the
 * other way: a param's getPostContentSession lets AwsBusId, and through it AwsConnectionId, write
 * key fields into the same JSONObject before adding its own. Every parcelable type has a CREATOR,
 * a constructor reading ApiDataInput and a save writing ApiDataOutput, and the two must list
 * fields in the same order.
 */
package com.bellenor.tt.amsbus.client.android.api;

import android.content.Context;
import android.util.SparseIntArray;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.JSONUtils;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.utils.TimeAndDistanceUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts only as a namespace: the outer class has no fields or methods, and all behaviour lives in
 * the static nested classes below.
 */
public class AwsBusInfo {

	/**
	 * Immutable entry of a bus variant, read from one element of the "aoMisto" array; its iCis is
	 * the key that AwsVariantaBusu.getPlaceNumToInd maps back to a list index.
	 */
	public static class AwsMisto extends ApiParcelable
    {
		/**
		 * Factory that ApiDataInput.readObject and readImmutableList use to rebuild instances;
		 * each parcelable class below declares one in the same way, delegating to its ApiDataInput
		 * constructor.
		 */
		public static final ApiCreator<AwsMisto> CREATOR = new ApiCreator<AwsMisto>() {
            @Override
            public AwsMisto create(ApiDataInput in) { return new AwsMisto(in); }
            @Override
            public AwsMisto[] newArray(int size) { return new AwsMisto[size]; }
        };

        private final int iCis;
        private final int iRow;
        private final int iCol;
        private final long lngVlajky;

        /**
         * optInt and optLong yield 0 for a missing or non-numeric key, so an incomplete JSON
         * object still builds an instance with zero fields.
         */
        public AwsMisto(JSONObject d) throws JSONException {
            iCis = d.optInt("iCis");
            iRow = d.optInt("iRow");
            iCol = d.optInt("iCol");
            lngVlajky = d.optLong("lngVlajky");
        }

        /**
         * Reads the four fields in exactly the order save writes them; reordering either side
         * corrupts every value read after the change.
         */
        public AwsMisto(ApiDataInput in) {
            iCis = in.readInt();
            iRow = in.readInt();
            iCol = in.readInt();
            lngVlajky = in.readLong();
        }

        public void save(ApiDataOutput out, int flags) {
            out.write(iCis);
            out.write(iRow);
            out.write(iCol);
            out.write(lngVlajky);
        }

        public int getICis() { return iCis; }
        public int getIRow() { return iRow; }
        public int getICol() { return iCol; }
        public long getLngVlajky() { return lngVlajky; }
    }
	
	/**
	 * Immutable description of a bus variant with its list of AwsMisto entries, plus a lazily
	 * built index from each entry's iCis to its position in that list.
	 */
	public static class AwsVariantaBusu extends ApiParcelable
    {
		public static final ApiCreator<AwsVariantaBusu> CREATOR = new ApiCreator<AwsVariantaBusu>() {
            @Override
            public AwsVariantaBusu create(ApiDataInput in) { return new AwsVariantaBusu(in); }
            @Override
            public AwsVariantaBusu[] newArray(int size) { return new AwsVariantaBusu[size]; }
        };
        
        private final int iStartNum;
        private final boolean bNerezMista;
        private final ImmutableList<AwsMisto> aoMisto;
        private final String sDruh;
        private final String sCis;
        private final String sPozn;
        private final boolean bPes;
        
        /**
         * Not final and not written by save, so an instance rebuilt from ApiDataInput starts with
         * null here and recreates the map on the first getPlaceNumToInd call.
         */
        private SparseIntArray placeNumToInd;

        public AwsVariantaBusu(JSONObject d) throws JSONException {
            iStartNum = d.optInt("iStartNum");
            bNerezMista = d.optBoolean("bNerezMista");
            {
                Builder<AwsMisto> builder = ImmutableList.builder();
                JSONArray arr = JSONUtils.optJSONArrayNotNull(d, "aoMisto");
                for (int i = 0; i < arr.length(); i++) {
                    builder.add(new AwsMisto(arr.getJSONObject(i)));
                }
                aoMisto = builder.build();
            }
            sDruh = JSONUtils.optStringNotNull(d, "sDruh");
            sCis = JSONUtils.optStringNotNull(d, "sCis");
            sPozn = JSONUtils.optStringNotNull(d, "sPozn");
            bPes = d.optBoolean("bPes");
        }

        /**
         * Mirrors save field by field; the list is read back through AwsMisto.CREATOR, so
         * AwsMisto's own save and read order must agree as well.
         */
        public AwsVariantaBusu(ApiDataInput in) {
            iStartNum = in.readInt();
            bNerezMista = in.readBoolean();
            aoMisto = in.readImmutableList(AwsMisto.CREATOR);
            sDruh = in.readString();
            sCis = in.readString();
            sPozn = in.readString();
            bPes = in.readBoolean();
        }

        /**
         * Writes the fields in the order the ApiDataInput constructor reads them; placeNumToInd is
         * deliberately left out because it can be derived from aoMisto.
         */
        public void save(ApiDataOutput out, int flags) {
            out.write(iStartNum);
            out.write(bNerezMista);
            out.write(aoMisto, flags);
            out.write(sDruh);
            out.write(sCis);
            out.write(sPozn);
            out.write(bPes);
        }

        public int getIStartNum() { return iStartNum; }
        public boolean getBNerezMista() { return bNerezMista; }
        public ImmutableList<AwsMisto> getAoMisto() { return aoMisto; }
        public String getSDruh() { return sDruh; }
        public String getSCis() { return sCis; }
        public String getSPozn() { return sPozn; }
        public boolean getBPes() { return bPes; }
        
        // Index of the place with the given number in aoMisto, or -1; the lookup map is built lazily
        public int getPlaceNumToInd(int i) {
        	// Built once from aoMisto, which is immutable, so the map never needs to be refreshed
        	// after creation.
        	if (placeNumToInd == null) {
        		placeNumToInd = new SparseIntArray();
        		for (int j = 0; j < aoMisto.size(); j++) {
        			AwsMisto m = aoMisto.get(j);
        			// SparseIntArray.put overwrites, so if two entries share an iCis the later
        			// index wins; for iCis values 5, 7, 5 at indices 0, 1, 2, key 5 maps to 2.
        			placeNumToInd.put(m.getICis(), j);
        		}
        	}
        	// Missing keys fall back to -1; with entries 5 at index 0 and 7 at index 1, asking for
        	// 7 returns 1 and asking for 3 returns -1.
        	return placeNumToInd.get(i, -1);
        }
    }
	
	/**
	 * Immutable stop of the route: the stop name and number plus a departure DateTime, read from
	 * one element of the "aoRoute" array.
	 */
	public static class AwsStopInfo extends ApiParcelable
    {
		public static final ApiCreator<AwsStopInfo> CREATOR = new ApiCreator<AwsStopInfo>() {
            @Override
            public AwsStopInfo create(ApiDataInput in) { return new AwsStopInfo(in); }
            @Override
            public AwsStopInfo[] newArray(int size) { return new AwsStopInfo[size]; }
        };
        
        private final String sNazZast;
        private final DateTime dtDepart;
        private final int iCisZast;

        public AwsStopInfo(JSONObject d) throws JSONException {
            sNazZast = JSONUtils.optStringNotNull(d, "sNazZast");
            // Unlike dtBlkTime in AwsBusTicketList, a missing "dtDepart" key is not given a
            // fallback here; the string from optStringNotNull is passed straight to
            // AwsUtils.convertJSONToDateTime.
            dtDepart = AwsUtils.convertJSONToDateTime(JSONUtils.optStringNotNull(d, "dtDepart"));
            iCisZast = d.optInt("iCisZast");
        }

        public AwsStopInfo(ApiDataInput in) {
            sNazZast = in.readString();
            dtDepart = in.readDateTime();
            iCisZast = in.readInt();
        }

        public void save(ApiDataOutput out, int flags) {
            out.write(sNazZast);
            out.write(dtDepart);
            out.write(iCisZast);
        }

        public String getSNazZast() { return sNazZast; }
        public DateTime getDtDepart() { return dtDepart; }
        public int getICisZast() { return iCisZast; }
    }
	
	/**
	 * Immutable ticket list of a bus together with its counters and block state; isLocked and
	 * isLockedByTelmax derive lock status from the two flag fields.
	 */
	public static class AwsBusTicketList extends ApiParcelable
    {
		public static final ApiCreator<AwsBusTicketList> CREATOR = new ApiCreator<AwsBusTicketList>() {
            @Override
            public AwsBusTicketList create(ApiDataInput in) { return new AwsBusTicketList(in); }
            @Override
            public AwsBusTicketList[] newArray(int size) { return new AwsBusTicketList[size]; }
        };
        
        private final int iBusBlkFlags;
        private final String sBlkInfo;
        private final DateTime dtBlkTime;
        private final int iDogPlace;
        private final int iNumFree;
        private final int iNumOccupied;
        private final int iNumPassengers;
        private final int iNumETickets;
        private final int iNumReservations;
        private final int iNumNahlasek;
        private final ImmutableList<AwsTickets.AwsTicketListItem> aoTicket;
        private final int iBusLockType;
        private final int iLastStop;

        public AwsBusTicketList(JSONObject d) throws JSONException {
            iBusBlkFlags = d.optInt("iBusBlkFlags");
            sBlkInfo = JSONUtils.optStringNotNull(d, "sBlkInfo");
            // A missing "dtBlkTime" key yields TimeAndDistanceUtils.MIN_VALUE_DATE_TIME_UTC
            // instead of being parsed, so callers always receive a DateTime object rather than
            // null from the JSON path.
            dtBlkTime = d.has("dtBlkTime") ? AwsUtils.convertJSONToDateTime(d.getString("dtBlkTime")) :TimeAndDistanceUtils.MIN_VALUE_DATE_TIME_UTC;
            iDogPlace = d.optInt("iDogPlace");
            iNumFree = d.optInt("iNumFree");
            iNumOccupied = d.optInt("iNumOccupied");
            iNumPassengers = d.optInt("iNumPassengers");
            iNumETickets = d.optInt("iNumETickets");
            iNumReservations = d.optInt("iNumReservations");
            iNumNahlasek = d.optInt("iNumNahlasek");
            {
                // Each element is parsed by AwsTickets.AwsTicketListItem's JSON constructor; an
                // absent array gives an empty list, a non-object element throws JSONException.
                Builder<AwsTickets.AwsTicketListItem> builder = ImmutableList.builder();
                JSONArray arr = JSONUtils.optJSONArrayNotNull(d, "aoTicket");
                for (int i = 0; i < arr.length(); i++) {
                    builder.add(new AwsTickets.AwsTicketListItem(arr.getJSONObject(i)));
                }
                aoTicket = builder.build();
            }
            iBusLockType = d.optInt("iBusLockType");
            iLastStop = d.optInt("iLastStop");
        }

        /**
         * Thirteen fields are read here in the same order save writes them, with the ticket list
         * in the middle; inserting a field requires the same position in both methods.
         */
        public AwsBusTicketList(ApiDataInput in) {
            iBusBlkFlags = in.readInt();
            sBlkInfo = in.readString();
            dtBlkTime = in.readDateTime();
            iDogPlace = in.readInt();
            iNumFree = in.readInt();
            iNumOccupied = in.readInt();
            iNumPassengers = in.readInt();
            iNumETickets = in.readInt();
            iNumReservations = in.readInt();
            iNumNahlasek = in.readInt();
            aoTicket = in.readImmutableList(AwsTickets.AwsTicketListItem.CREATOR);
            iBusLockType = in.readInt();
            iLastStop = in.readInt();
        }

        public void save(ApiDataOutput out, int flags) {
            out.write(iBusBlkFlags);
            out.write(sBlkInfo);
            out.write(dtBlkTime);
            out.write(iDogPlace);
            out.write(iNumFree);
            out.write(iNumOccupied);
            out.write(iNumPassengers);
            out.write(iNumETickets);
            out.write(iNumReservations);
            out.write(iNumNahlasek);
            out.write(aoTicket, flags);
            out.write(iBusLockType);
            out.write(iLastStop);
        }

        public int getIBusBlkFlags() { return iBusBlkFlags; }
        public String getSBlkInfo() { return sBlkInfo; }
        public DateTime getDtBlkTime() { return dtBlkTime; }
        public int getIDogPlace() { return iDogPlace; }
        public int getINumFree() { return iNumFree; }
        public int getINumOccupied() { return iNumOccupied; }
        public int getINumPassengers() { return iNumPassengers; }
        public int getINumETickets() { return iNumETickets; }
        public int getINumReservations() { return iNumReservations; }
        public int getINumNahlasek() { return iNumNahlasek; }
        public ImmutableList<AwsTickets.AwsTicketListItem> getAoTicket() { return aoTicket; }
        public int getIBusLockType() { return iBusLockType; }
        public int getILastStop() { return iLastStop; }
        
        /**
         * Tests the BUSBLOCK.LOCKED bit of iBusBlkFlags; any other bits in the mask do not affect
         * the result.
         */
        public boolean isLocked() {
        	return (iBusBlkFlags & AwsEnums.BUSBLOCK.LOCKED) != 0;
        }
        /**
         * Because + binds tighter than &, the mask evaluates to iBusLockType & 3, so this is true
         * when locked and either of the two lowest lock-type bits is set or the BUSBLOCK.BLOCK
         * flag is; for example, lock type 2 gives true, while lock type 4 depends on BLOCK alone.
         */
        public boolean isLockedByTelmax() {
        	return isLocked() && ((iBusLockType & 1 + 2) != 0 || (iBusBlkFlags & AwsEnums.BUSBLOCK.BLOCK) != 0);
        }
        
    }
	
	/**
	 * Full response payload of GetBusPlanAndList and SetAndLock: the route, the bus variant, its
	 * ticket list, orphan tickets and an error string, plus the moment it was parsed on this
	 * device.
	 */
	public static class AwsBusPlanAndListInfo extends ApiParcelable
    {
		public static final ApiCreator<AwsBusPlanAndListInfo> CREATOR = new ApiCreator<AwsBusPlanAndListInfo>() {
            @Override
            public AwsBusPlanAndListInfo create(ApiDataInput in) { return new AwsBusPlanAndListInfo(in); }
            @Override
            public AwsBusPlanAndListInfo[] newArray(int size) { return new AwsBusPlanAndListInfo[size]; }
        };
        
        private final ImmutableList<AwsStopInfo> aoRoute;
        private final int iFrom;
        private final AwsVariantaBusu oBus;
        private final AwsBusTicketList oTicketList;
        private final ImmutableList<AwsTickets.AwsTicketListItem> aoOrphans;
        private final String sErr;
        /**
         * Local wall-clock time in milliseconds, not a server value; save and the ApiDataInput
         * constructor carry it across, so a restored copy keeps its original parse time.
         */
        private final long timeStamp;

        public AwsBusPlanAndListInfo(JSONObject d) throws JSONException {
            {
                Builder<AwsStopInfo> builder = ImmutableList.builder();
                JSONArray arr = JSONUtils.optJSONArrayNotNull(d, "aoRoute");
                for (int i = 0; i < arr.length(); i++) {
                    builder.add(new AwsStopInfo(arr.getJSONObject(i)));
                }
                aoRoute = builder.build();
            }
            iFrom = d.optInt("iFrom");
            // Both nested objects are always constructed; their constructors read every field
            // through opt methods, so missing keys inside become zero, false or the fallback
            // values described there.
            oBus = new AwsVariantaBusu(JSONUtils.optJSONObjectNotNull(d, "oBus"));
            oTicketList = new AwsBusTicketList(JSONUtils.optJSONObjectNotNull(d, "oTicketList"));
            {
                Builder<AwsTickets.AwsTicketListItem> builder = ImmutableList.builder();
                // Tickets that arrive under "aoOrphans" are held separately from oTicketList's own
                // aoTicket list, parsed by the same AwsTicketListItem constructor.
                JSONArray arr = JSONUtils.optJSONArrayNotNull(d, "aoOrphans");
                for (int i = 0; i < arr.length(); i++) {
                    builder.add(new AwsTickets.AwsTicketListItem(arr.getJSONObject(i)));
                }
                aoOrphans = builder.build();
            }
            sErr = JSONUtils.optStringNotNull(d, "sErr");
            // Set at the end of parsing, so it records when this response was turned into objects,
            // which makes the age of cached plan data measurable.
            timeStamp = System.currentTimeMillis();
        }

        /**
         * Nested objects are read through their CREATORs in the order save writes them; the
         * timeStamp comes from the stream, not the clock.
         */
        public AwsBusPlanAndListInfo(ApiDataInput in) {
            aoRoute = in.readImmutableList(AwsStopInfo.CREATOR);
            iFrom = in.readInt();
            oBus = in.readObject(AwsVariantaBusu.CREATOR);
            oTicketList = in.readObject(AwsBusTicketList.CREATOR);
            aoOrphans = in.readImmutableList(AwsTickets.AwsTicketListItem.CREATOR);
            sErr = in.readString();
            timeStamp = in.readLong();
        }

        public void save(ApiDataOutput out, int flags) {
            out.write(aoRoute, flags);
            out.write(iFrom);
            out.write(oBus, flags);
            out.write(oTicketList, flags);
            out.write(aoOrphans, flags);
            out.write(sErr);
            out.write(timeStamp);
        }

        public ImmutableList<AwsStopInfo> getAoRoute() { return aoRoute; }
        public int getIFrom() { return iFrom; }
        public AwsVariantaBusu getOBus() { return oBus; }
        public AwsBusTicketList getOTicketList() { return oTicketList; }
        public ImmutableList<AwsTickets.AwsTicketListItem> getAoOrphans() { return aoOrphans; }
        public String getSErr() { return sErr; }
        public long getTimeStamp() { return timeStamp; }
    }
	
	/**
	 * Session request that fetches the plan and ticket list of one bus; the sub-path, POST body
	 * and result type are supplied through the overrides below.
	 */
	public static class AwsGetBusPlanAndListParam extends AwsBase.AwsParamSession {
		
		public static final ApiCreator<AwsGetBusPlanAndListParam> CREATOR = new ApiCreator<AwsGetBusPlanAndListParam>() {
            @Override
            public AwsGetBusPlanAndListParam create(ApiDataInput in) { return new AwsGetBusPlanAndListParam(in); }
            @Override
            public AwsGetBusPlanAndListParam[] newArray(int size) { return new AwsGetBusPlanAndListParam[size]; }
        };
		
        private final AwsBusId busId;

        public AwsGetBusPlanAndListParam(
        		AwsBusId busId)
        {
            // Passes false to AwsParamSession, while AwsBlockBusParam and AwsSetAndLockParam pass
            // true; the value is fixed per class.
            super(false);
            this.busId = busId;
        }

        public AwsGetBusPlanAndListParam(ApiDataInput in) {
            // The flag is not in the stream, so this constructor must pass the same value as the
            // other one to restore an equivalent param.
            super(false);
            this.busId = in.readObject(AwsBusId.CREATOR);
        }

        /**
         * Does not call super.save; only busId is written, matching the ApiDataInput constructor,
         * which reads nothing for the superclass.
         */
        public void save(ApiDataOutput out, int flags) {
        	out.write(busId, flags);
        }

        public AwsBusId getBusId() { return busId; }

        @Override
        protected String getSubPath() {
            // Selects the remote operation this param calls; AwsBlockBusParam and
            // AwsSetAndLockParam return their own names.
            return "GetBusPlanAndList";
        }

        @Override
        protected JSONObject getPostContentSession(AwsBase.IAwsContext context, ITask task, JSONObject d)
            throws JSONException
        {
            // busId.createJSON writes the connection keys and sBus into d itself and returns d, so
            // e is the same object the caller supplied; "iFrom" is always 0 here, unlike
            // AwsBusStopId.createJSON, which sends its stopInd.
            JSONObject e = busId.createJSON(d);
            e.put("iFrom", 0);
            return e;
        }

        @Override
        protected AwsGetBusPlanAndListResult createResult(AwsBase.IAwsContext context, ITask task, JSONObject jo) throws JSONException {
            // Called with the parsed reply; the result constructor decides whether the "d" payload
            // is read.
            return new AwsGetBusPlanAndListResult(this, task, jo);
        }

        @Override
        protected AwsGetBusPlanAndListResult createErrResult(ITaskError err) {
            // Builds a result carrying only the error, with no plan data.
            return new AwsGetBusPlanAndListResult(this, err, null);
        }
    }
	
	/**
	 * Result of GetBusPlanAndList; holds an AwsBusPlanAndListInfo when the base result reports
	 * success and null otherwise.
	 */
	public static class AwsGetBusPlanAndListResult extends AwsBase.AwsResult<AwsGetBusPlanAndListParam> {
		
		public static final ApiCreator<AwsGetBusPlanAndListResult> CREATOR = new ApiCreator<AwsGetBusPlanAndListResult>() {
            @Override
            public AwsGetBusPlanAndListResult create(ApiDataInput in) { return new AwsGetBusPlanAndListResult(in); }
            @Override
            public AwsGetBusPlanAndListResult[] newArray(int size) { return new AwsGetBusPlanAndListResult[size]; }
        };
		
        private final AwsBusPlanAndListInfo busPlanAndListInfo;
        
        public AwsGetBusPlanAndListResult(
        		AwsGetBusPlanAndListParam param,
        		ITaskError error,
        		AwsBusPlanAndListInfo busPlanAndListInfo)
        {
            super(param, error);
            this.busPlanAndListInfo = busPlanAndListInfo;
        }

        public AwsGetBusPlanAndListResult(AwsGetBusPlanAndListParam param, ITask task, JSONObject jo) throws JSONException {
            super(param, task, jo);

            // The payload is read only after super has judged the reply, so an error reply never
            // has its "d" object parsed and leaves the field null.
            if (isValidResult()) {
                this.busPlanAndListInfo = new AwsBusPlanAndListInfo(JSONUtils.optJSONObjectNotNull(jo, "d"));
            } else
                this.busPlanAndListInfo = null;
        }

        public AwsGetBusPlanAndListResult(ApiDataInput in) {
            super(in);
            // Unlike AwsSetAndLockResult, the info is read and written unconditionally, even when
            // it is null on an error result.
            this.busPlanAndListInfo = in.readObject(AwsBusPlanAndListInfo.CREATOR);
        }

        public void save(ApiDataOutput out, int flags) {
            super.save(out, flags);
            out.write(busPlanAndListInfo, flags);
        }

        public AwsBusPlanAndListInfo getBusPlanAndListInfo() { return busPlanAndListInfo; }
    }
	
	/**
	 * Session request that sends bBlock for one bus to the BlockBus operation; the result carries
	 * no data beyond the base status.
	 */
	public static class AwsBlockBusParam extends AwsBase.AwsParamSession {
		
		public static final ApiCreator<AwsBlockBusParam> CREATOR = new ApiCreator<AwsBlockBusParam>() {
            @Override
            public AwsBlockBusParam create(ApiDataInput in) { return new AwsBlockBusParam(in); }
            @Override
            public AwsBlockBusParam[] newArray(int size) { return new AwsBlockBusParam[size]; }
        };
		
        private final AwsBusId busId;
        private final boolean bBlock;
        
        public AwsBlockBusParam(
        		AwsBusId busId,
        		boolean bBlock)
        {
            // Passes true to AwsParamSession; the ApiDataInput constructor repeats the same value
            // because save does not store it.
            super(true);
            this.busId = busId;
            this.bBlock = bBlock;
        }

        public AwsBlockBusParam(ApiDataInput in) {
            super(true);
            this.busId = in.readObject(AwsBusId.CREATOR);
            this.bBlock = in.readBoolean();
        }

        public void save(ApiDataOutput out, int flags) {
        	out.write(busId, flags);
        	out.write(bBlock);
        }

        public AwsBusId getBusId() { return busId; }
        public boolean getBBlock() { return bBlock; }

        @Override
        protected String getSubPath() {
            return "BlockBus";
        }

        @Override
        protected JSONObject getPostContentSession(AwsBase.IAwsContext context, ITask task, JSONObject d)
            throws JSONException
        {
            // Extends the caller's object in place with the bus key fields, then adds the single
            // "bBlock" flag.
            JSONObject e = busId.createJSON(d);
            e.put("bBlock", bBlock);
            return e;
        }

        @Override
        protected AwsBlockBusResult createResult(AwsBase.IAwsContext context, ITask task, JSONObject jo) throws JSONException {
            return new AwsBlockBusResult(this, task, jo);
        }

        @Override
        protected AwsBlockBusResult createErrResult(ITaskError err) {
            // Uses the two-argument constructor because AwsBlockBusResult has no payload field.
            return new AwsBlockBusResult(this, err);
        }
    }
	
	/**
	 * Result with no fields of its own: all three constructors and save delegate to AwsResult, so
	 * success or error is its only content.
	 */
	public static class AwsBlockBusResult extends AwsBase.AwsResult<AwsBlockBusParam> {
		
		public static final ApiCreator<AwsBlockBusResult> CREATOR = new ApiCreator<AwsBlockBusResult>() {
            @Override
            public AwsBlockBusResult create(ApiDataInput in) { return new AwsBlockBusResult(in); }
            @Override
            public AwsBlockBusResult[] newArray(int size) { return new AwsBlockBusResult[size]; }
        };
		
        public AwsBlockBusResult(
        		AwsBlockBusParam param,
        		ITaskError error)
        {
            super(param, error);
        }

        public AwsBlockBusResult(AwsBlockBusParam param, ITask task, JSONObject jo) throws JSONException {
            super(param, task, jo);
        }

        public AwsBlockBusResult(ApiDataInput in) {
            super(in);
        }

        public void save(ApiDataOutput out, int flags) {
            super.save(out, flags);
        }
    }
	
	/**
	 * Immutable ticket to be sent with SetAndLock: a place plus a from-stop and to-stop; equality
	 * and hashing cover exactly these three ints.
	 */
	public static class AwsSoldTicket extends ApiParcelable
    {
		public static final ApiCreator<AwsSoldTicket> CREATOR = new ApiCreator<AwsSoldTicket>() {
            @Override
            public AwsSoldTicket create(ApiDataInput in) { return new AwsSoldTicket(in); }
            @Override
            public AwsSoldTicket[] newArray(int size) { return new AwsSoldTicket[size]; }
        };
        
        private final int iPlace;
        private final int iStFrom;
        private final int iStTo;

        /**
         * Values are stored unchanged with no range checks; whatever the caller passes is sent to
         * the server by createJSON.
         */
        public AwsSoldTicket(int iPlace, int iStFrom, int iStTo)
        {
            this.iPlace = iPlace;
            this.iStFrom = iStFrom;
            this.iStTo = iStTo;
        }

        public AwsSoldTicket(ApiDataInput in) {
            iPlace = in.readInt();
            iStFrom = in.readInt();
            iStTo = in.readInt();
        }

        public void save(ApiDataOutput out, int flags) {
            out.write(iPlace);
            out.write(iStFrom);
            out.write(iStTo);
        }
        
        /**
         * Creates a fresh object per ticket, unlike the createJSON methods of the id classes,
         * which fill in a caller's object.
         */
        public JSONObject createJSON() throws JSONException {
        	JSONObject d = new JSONObject();
	        d.put("iPlace", iPlace);
	        d.put("iStFrom", iStFrom);
	        d.put("iStTo", iStTo);
	        return d;
        }

        public int getIPlace() { return iPlace; }
        public int getIStFrom() { return iStFrom; }
        public int getIStTo() { return iStTo; }
        
        @Override
        public int hashCode() {
            // Combines the fields with multiplier 29; for iPlace 1, iStFrom 0, iStTo 2 this gives
            // 17*29+1 = 494, 494*29+0 = 14326, 14326*29+2 = 415456.
            int hash = 17;
            hash = 29 * hash + iPlace;
            hash = 29 * hash + iStFrom;
            hash = 29 * hash + iStTo;
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof AwsSoldTicket))
                return false;
            
            AwsSoldTicket t = (AwsSoldTicket)obj;
            // Two tickets are equal when all three ints match, which is consistent with hashCode
            // using the same fields.
            return t != null && this.iPlace == t.iPlace && this.iStFrom == t.iStFrom && this.iStTo == t.iStTo;
        }
    }
	
	/**
	 * Session request for SetAndLock: sends a list of sold tickets for one bus together with a
	 * lock flag and iLastStop, and receives refreshed plan data.
	 */
	public static class AwsSetAndLockParam extends AwsBase.AwsParamSession {
		
		public static final ApiCreator<AwsSetAndLockParam> CREATOR = new ApiCreator<AwsSetAndLockParam>() {
            @Override
            public AwsSetAndLockParam create(ApiDataInput in) { return new AwsSetAndLockParam(in); }
            @Override
            public AwsSetAndLockParam[] newArray(int size) { return new AwsSetAndLockParam[size]; }
        };
		
        private final AwsBusId busId;
        private final ImmutableList<AwsSoldTicket> aoTickets;
        private final boolean bLockBus;
        private final int iLastStop;
        
        /**
         * The list is stored as given, so it must be non-null; getPostContentSession iterates it
         * directly.
         */
        public AwsSetAndLockParam(
        		AwsBusId busId,
        		ImmutableList<AwsSoldTicket> aoTickets,
        		boolean bLockBus,
        		int iLastStop)
        {
            super(true);
            this.busId = busId;
            this.aoTickets = aoTickets;
            this.bLockBus = bLockBus;
            this.iLastStop = iLastStop;
        }

        public AwsSetAndLockParam(ApiDataInput in) {
            super(true);
            this.busId = in.readObject(AwsBusId.CREATOR);
            this.aoTickets = in.readImmutableList(AwsSoldTicket.CREATOR);
            this.bLockBus = in.readBoolean();
            this.iLastStop = in.readInt();
        }

        public void save(ApiDataOutput out, int flags) {
        	out.write(busId, flags);
        	out.write(aoTickets, flags);
        	out.write(bLockBus);
        	out.write(iLastStop);
        }

        public AwsBusId getBusId() { return busId; }
        public ImmutableList<AwsSoldTicket> getAoTickets() { return aoTickets; }
        public boolean getBLockBus() { return bLockBus; }
        public int getILastStop() { return iLastStop; }
        

        @Override
        protected String getSubPath() {
            return "SetAndLock";
        }

        @Override
        protected JSONObject getPostContentSession(AwsBase.IAwsContext context, ITask task, JSONObject d)
            throws JSONException
        {
            // The bus key fields go into the caller's object first; the tickets follow as an array
            // in list order, so an empty list sends an empty "aoTickets" array.
            JSONObject e = busId.createJSON(d);
            JSONArray arr = new JSONArray();
            for (AwsSoldTicket st : aoTickets)
                arr.put(st.createJSON());
            e.put("aoTickets", arr);
            e.put("bLockBus", bLockBus);
            e.put("iLastStop", iLastStop);
            return e;
        }

        @Override
        protected AwsSetAndLockResult createResult(AwsBase.IAwsContext context, ITask task, JSONObject jo) throws JSONException {
            return new AwsSetAndLockResult(this, task, jo);
        }

        @Override
        protected AwsSetAndLockResult createErrResult(ITaskError err) {
            return new AwsSetAndLockResult(this, err, null);
        }
    }
	
	/**
	 * Result of SetAndLock; like AwsGetBusPlanAndListResult it carries plan data only when the
	 * base result reports success.
	 */
	public static class AwsSetAndLockResult extends AwsBase.AwsResult<AwsSetAndLockParam> {
		
		public static final ApiCreator<AwsSetAndLockResult> CREATOR = new ApiCreator<AwsSetAndLockResult>() {
            @Override
            public AwsSetAndLockResult create(ApiDataInput in) { return new AwsSetAndLockResult(in); }
            @Override
            public AwsSetAndLockResult[] newArray(int size) { return new AwsSetAndLockResult[size]; }
        };
		
        private final AwsBusPlanAndListInfo busPlanAndListInfo;
        
        public AwsSetAndLockResult(
        		AwsSetAndLockParam param,
        		ITaskError error,
        		AwsBusPlanAndListInfo busPlanAndListInfo)
        {
            super(param, error);
            this.busPlanAndListInfo = busPlanAndListInfo;
        }

        public AwsSetAndLockResult(AwsSetAndLockParam param, ITask task, JSONObject jo) throws JSONException {
            super(param, task, jo);

            // On an invalid reply the "d" object is never touched and the field stays null.
            if (isValidResult()) {
                this.busPlanAndListInfo = new AwsBusPlanAndListInfo(JSONUtils.optJSONObjectNotNull(jo, "d"));
            } else
                this.busPlanAndListInfo = null;
        }

        public AwsSetAndLockResult(ApiDataInput in) {
            super(in);
            // super(in) must run first because isValidResult depends on the restored base state;
            // that state decides whether the info follows in the stream.
            if (isValidResult()) {
                this.busPlanAndListInfo = in.readObject(AwsBusPlanAndListInfo.CREATOR);
            } else
                this.busPlanAndListInfo = null;
        }

        public void save(ApiDataOutput out, int flags) {
            super.save(out, flags);
            // Writes the info only for a valid result, matching the conditional read in the
            // ApiDataInput constructor; both sides must test the same condition or the stream goes
            // out of step.
            if (isValidResult())
                out.write(busPlanAndListInfo, flags);
        }

        public AwsBusPlanAndListInfo getBusPlanAndListInfo() { return busPlanAndListInfo; }
    }
	
	
	/**
	 * Key of one stop of one bus: an AwsBusId plus the stop index, usable as a map or set key
	 * through equals and hashCode.
	 */
	public static class AwsBusStopId extends ApiParcelable
    {
		public static final ApiCreator<AwsBusStopId> CREATOR = new ApiCreator<AwsBusStopId>() {
            @Override
            public AwsBusStopId create(ApiDataInput in) { return new AwsBusStopId(in); }
            @Override
            public AwsBusStopId[] newArray(int size) { return new AwsBusStopId[size]; }
        };
        
        private final AwsBusId busId;
        private final int stopInd;

        public AwsBusStopId(AwsBusId busId, int stopInd)
        {
            this.busId = busId;
            this.stopInd = stopInd;
        }

        public AwsBusStopId(ApiDataInput in) {
            busId = in.readObject(AwsBusId.CREATOR);
            stopInd = in.readInt();
        }

        public void save(ApiDataOutput out, int flags) {
        	out.write(busId, flags);
            out.write(stopInd);
        }
        
        /**
         * Same keys as AwsBusId.createJSON, plus "iFrom" set to stopInd; the caller's object d is
         * filled and returned.
         */
        public JSONObject createJSON(JSONObject d) throws JSONException {
        	JSONObject ret = busId.createJSON(d);
            ret.put("iFrom", stopInd);
            return ret;
        }

        public AwsBusId getBusId() { return busId; }
        public int getStopInd() { return stopInd; }
        
        @Override
        public int hashCode() {
            int hash = 17;
            // hashCodeCheckNull lets a null busId still hash, and equals uses the matching
            // null-tolerant comparison, so the two stay consistent.
            hash = 29 * hash + EqualsUtils.hashCodeCheckNull(busId);
            hash = 29 * hash + stopInd;
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof AwsBusStopId))
                return false;
            
            AwsBusStopId t = (AwsBusStopId)obj;
            return t != null && EqualsUtils.equalsCheckNull(this.busId, t.busId) && this.stopInd == t.stopInd;
        }
    }
	
	
	
	/**
	 * Identifies one bus of a connection by the AwsConnectionId plus the sBus string; it builds
	 * request keys, display names and a file name from these two parts.
	 */
	public static class AwsBusId extends ApiParcelable
    {
		public static final ApiCreator<AwsBusId> CREATOR = new ApiCreator<AwsBusId>() {
            @Override
            public AwsBusId create(ApiDataInput in) { return new AwsBusId(in); }
            @Override
            public AwsBusId[] newArray(int size) { return new AwsBusId[size]; }
        };
        
        private final AwsConnectionId connectionId;
        private final String sBus;

        public AwsBusId(AwsConnectionId connectionId, String sBus)
        {
            this.connectionId = connectionId;
            this.sBus = sBus;
        }

        public AwsBusId(ApiDataInput in) {
            connectionId = in.readObject(AwsConnectionId.CREATOR);
            sBus = in.readString();
        }

        public void save(ApiDataOutput out, int flags) {
        	out.write(connectionId, flags);
            out.write(sBus);
        }
        
        /**
         * Delegates to connectionId.createJSON, which writes into d and returns it, then adds
         * "sBus"; connectionId must be non-null here.
         */
        public JSONObject createJSON(JSONObject d) throws JSONException {
        	JSONObject ret = connectionId.createJSON(d);
            ret.put("sBus", sBus);
            return ret;
        }

        public AwsConnectionId getConnectionId() { return connectionId; }
        public String getSBus() { return sBus; }
        
        /**
         * Hashes both parts null-tolerantly, matching equals, so two ids with the same connection
         * and the same sBus collide as intended.
         */
        @Override
        public int hashCode() {
            int hash = 17;
            hash = 29 * hash + EqualsUtils.hashCodeCheckNull(connectionId);
            hash = 29 * hash + EqualsUtils.hashCodeCheckNull(sBus);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof AwsBusId))
                return false;
            
            AwsBusId t = (AwsBusId)obj;
            return t != null &&
            		EqualsUtils.equalsCheckNull(this.connectionId, t.connectionId) &&
            		EqualsUtils.equalsCheckNull(this.sBus, t.sBus);
        }
        
        /**
         * Reads sLine and iConn directly from the nested class; with sLine "12", iConn 5 and sBus
         * "2" it returns "12-5", or "12-5, " plus the bus_short string, a space and "2" when
         * withBusString is true.
         */
        public String getBusFullName(Context context, boolean withBusString) {
            return connectionId.sLine + "-" + connectionId.iConn + 
            		(withBusString ? ", " + context.getString(R.string.bus_short) + " " + sBus : "");
        }
        
        public String getBusFullNameWtDepDateTime(Context context, boolean withBusString) {
        	// Joins dtRefDate and iRefTime into one DateTime, then prints its date, its time from
        	// the minute of day, and the name from getBusFullName.
        	DateTime d = TimeAndDistanceUtils.createDateTime(connectionId.getDtRefDate(), connectionId.getIRefTime());
        	return TimeAndDistanceUtils.getDateToString(context, d, false, true) + " " + TimeAndDistanceUtils.getTimeToString(context, d.getMinuteOfDay()) + " " + getBusFullName(context, withBusString);
        }
        
        /**
         * Builds "date_iRefTime_sLine_iConn_sBus.obj" with the date as yyyyMMdd; for iRefTime 480,
         * sLine "L1", iConn 3 and sBus "2" the tail reads "_480_L1_3_2.obj". iCarrier, sCarrier,
         * sFrom and sTo are not part of the name.
         */
        public String getFileName() {
        	AwsBusInfo.AwsConnectionId connId = this.connectionId;
        	String strId = "";
        	strId += connId.getDtRefDate().toString("yyyyMMdd") + "_";
        	strId += connId.getIRefTime() + "_";
        	strId += connId.getSLine() + "_";
        	strId += connId.getIConn() + "_";
        	strId += this.sBus + ".obj";
        	return strId;
        }
    }
	
	/**
	 * Immutable identifier of a connection on a reference date; all eight fields take part in
	 * equality, while createJSON sends only five of them.
	 */
	public static class AwsConnectionId extends ApiParcelable
    {
		public static final ApiCreator<AwsConnectionId> CREATOR = new ApiCreator<AwsConnectionId>() {
			@Override
	        public AwsConnectionId create(ApiDataInput in) { return new AwsConnectionId(in); }
	        @Override
	        public AwsConnectionId[] newArray(int size) { return new AwsConnectionId[size]; }
	    };
		
		private final int iCarrier;
		private final String sCarrier;
		private final String sLine;
		private final int iConn;
		private final DateMidnight dtRefDate;
		private final int iRefTime;
		private final String sFrom;
		private final String sTo;
		
		/**
		 * Stores all values as given, including null strings or date, which equals and hashCode
		 * tolerate through the null-checking helpers.
		 */
		public AwsConnectionId(int iCarrier, String sCarrier, String sLine, int iConn, DateMidnight dtRefDate, int iRefTime, String sFrom, String sTo)
		{
			this.iCarrier = iCarrier;
			this.sCarrier = sCarrier;
			this.sLine = sLine;
			this.iConn = iConn;
			this.dtRefDate = dtRefDate;
			this.iRefTime = iRefTime;
			this.sFrom = sFrom;
			this.sTo = sTo;
		}
		
		public AwsConnectionId(ApiDataInput in) {
			iCarrier = in.readInt();
			sCarrier = in.readString();
			sLine = in.readString();
			iConn = in.readInt();
			dtRefDate = in.readDateMidnight();
			iRefTime = in.readInt();
			sFrom = in.readString();
			sTo = in.readString();
		}

        public void save(ApiDataOutput out, int flags) {
        	out.write(iCarrier);
	        out.write(sCarrier);
	        out.write(sLine);
	        out.write(iConn);
	        out.write(dtRefDate);
	        out.write(iRefTime);
	        out.write(sFrom);
	        out.write(sTo);
        }
        
        /**
         * Writes into the caller's object and returns it, which lets AwsBusId and AwsBusStopId
         * chain their own keys onto it; sCarrier, sFrom and sTo stay local and are not sent.
         */
        public JSONObject createJSON(JSONObject d) throws JSONException {
	        d.put("iCarrier", iCarrier);
	        d.put("sLine", sLine);
	        d.put("iConn", iConn);
	        d.put("dtRefDate", AwsUtils.convertDateTimeToJSON(dtRefDate));
	        d.put("iRefTime", iRefTime);
	        return d;
        }

        public int getICarrier() { return iCarrier; }
        public String getSCarrier() { return sCarrier; }
        public String getSLine() { return sLine; }
        public int getIConn() { return iConn; }
        public DateMidnight getDtRefDate() { return dtRefDate; }
        public int getIRefTime() { return iRefTime; }
        public String getSFrom() { return sFrom; }
        public String getSTo() { return sTo; }
        
        @Override
        public int hashCode() {
            // Includes every field with the same multiplier scheme as the other ids, so the hash
            // agrees with equals, which compares all eight fields.
            int hash = 17;
            hash = 29 * hash + iCarrier;
            hash = 29 * hash + EqualsUtils.hashCodeCheckNull(sCarrier);
            hash = 29 * hash + EqualsUtils.hashCodeCheckNull(sLine);
            hash = 29 * hash + iConn;
            hash = 29 * hash + EqualsUtils.hashCodeCheckNull(dtRefDate);
            hash = 29 * hash + iRefTime;
            hash = 29 * hash + EqualsUtils.hashCodeCheckNull(sFrom);
            hash = 29 * hash + EqualsUtils.hashCodeCheckNull(sTo);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof AwsConnectionId))
                return false;
            
            AwsConnectionId t = (AwsConnectionId)obj;
            return t != null &&
            		this.iCarrier == t.iCarrier &&
            		EqualsUtils.equalsCheckNull(this.sCarrier, t.sCarrier) &&
            		EqualsUtils.equalsCheckNull(this.sLine, t.sLine) &&
            		this.iConn == t.iConn &&
            		EqualsUtils.equalsCheckNull(this.dtRefDate, t.dtRefDate) &&
            		this.iRefTime == t.iRefTime &&
            		EqualsUtils.equalsCheckNull(this.sFrom, t.sFrom) &&
            		EqualsUtils.equalsCheckNull(this.sTo, t.sTo);
        }
	}

	/**
	 * Current seat and ticket counts of one bus, computed from the bus info and the local tickets.
	 * numPassengers counts all tickets, numTickets only those not paid in cash.
	 */
	public static class AwsBusCurrStats
	{
		private final int numOccupied;
		private final int numFree;
		private final int numPassengers;
		private final int numTickets;
		private final int numForCash;

		/**
		 * Stores the counts as passed without cross-checks, so the caller is responsible for any
		 * consistency between occupied, free and ticket numbers.
		 */
		public AwsBusCurrStats(int numOccupied, int numFree, int numPassengers, int numTickets, int numForCash)
		{
			this.numOccupied = numOccupied;
			this.numFree = numFree;
			this.numPassengers = numPassengers;
			this.numTickets = numTickets;
			this.numForCash = numForCash;
		}

		public int getNumOccupied() { return numOccupied; }
		public int getNumFree() { return numFree; }
		public int getNumPassengers() { return numPassengers; }
		public int getNumTickets() { return numTickets; }
		public int getNumForCash() { return numForCash; }
	}
}
