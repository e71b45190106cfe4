/*
 * Models a bus offer as a tree of carriers, lines and connections. It also defines the request and
 * result types that fetch that offer from the "GetBussesOffer" endpoint. Each model type can be
 * built from the server's JSON or restored from an ApiDataInput stream, and save writes its fields
 * back in the same order. AwsGetBussesOfferResult parses the "d" object of a valid response into
 * an AwsBussesOffer. That offer's containsBusId walks carrier, line and connection, then the
 * connection's day mask, to check whether a given bus runs on a given date.
 */
package com.bellenor.tt.amsbus.client.android.api;

import android.text.TextUtils;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.CommonClasses.IntArrayWrp;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.JSONUtils;
import com.bellenor.tt.amsbus.client.android.api.AwsBase.AwsParamSession;
import com.bellenor.tt.amsbus.client.android.api.AwsBase.IAwsContext;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusId;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateMidnight;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.bellenor.tt.amsbus.client.android.utils.TimeAndDistanceUtils.MIN_VALUE_DATE_MIDNIGHT_UTC;

public class AwsBusList {

    /**
     * One connection of a line: its numeric ids, the bus names that serve it, a day mask read
     * relative to the offer's start date, its from and to texts, and two int arrays of places.
     */
    public static class AwsConnection extends ApiParcelable {

        private final int iConn;
        private final int iRefTime;
        private final ImmutableList<String> asBusses;
        private final int iDayMask;
        private final String sFrom;
        private final String sTo;
        private final IntArrayWrp aiFreePlaces;
        private final IntArrayWrp aiOccPlaces;

        /**
         * optInt yields 0 for a missing or non-numeric key. An array element that cannot be read
         * as an int makes getInt throw JSONException, which aborts this connection and every
         * enclosing object being parsed.
         */
        public AwsConnection(JSONObject jsonObj) throws JSONException {
            iConn = jsonObj.optInt("iConn");
            iRefTime = jsonObj.optInt("iRefTime");

            {
                // The bus names are collected into an ImmutableList, so getAsBusses can hand out
                // the field without callers being able to change it.
                final ImmutableList.Builder<String> b = ImmutableList.builder();
                final JSONArray jsonArr = JSONUtils.optJSONArrayNotNull(jsonObj, "asBusses");
                for (int i = 0; i < jsonArr.length(); ++i)
                    b.add(jsonArr.getString(i));
                asBusses = b.build();
            }

            iDayMask = jsonObj.optInt("iDayMask");
            sFrom = JSONUtils.optStringNotNull(jsonObj, "sFrom");
            sTo = JSONUtils.optStringNotNull(jsonObj, "sTo");

            {
                final JSONArray jsonArr = JSONUtils.optJSONArrayNotNull(jsonObj, "aiFreePlaces");
                // The int array is sized from the JSON array's length, so an empty JSON array
                // gives a zero-length int[] rather than null.
                final int[] arr = new int[jsonArr.length()];
                for (int i = 0; i < jsonArr.length(); ++i)
                    arr[i] = jsonArr.getInt(i);
                aiFreePlaces = new IntArrayWrp(arr, true);
            }
            {
                final JSONArray jsonArr = JSONUtils.optJSONArrayNotNull(jsonObj, "aiOccPlaces");
                final int[] arr = new int[jsonArr.length()];
                for (int i = 0; i < jsonArr.length(); ++i)
                    arr[i] = jsonArr.getInt(i);
                aiOccPlaces = new IntArrayWrp(arr, true);
            }
        }

        /**
         * Reads the fields in exactly the order that save writes them. Changing the order on one
         * side without the other misreads every field after the change.
         */
        public AwsConnection(ApiDataInput in) {
            iConn = in.readInt();
            iRefTime = in.readInt();
            asBusses = in.readStrings();
            iDayMask = in.readInt();
            sFrom = in.readString();
            sTo = in.readString();
            aiFreePlaces = in.readObject(IntArrayWrp.CREATOR);
            aiOccPlaces = in.readObject(IntArrayWrp.CREATOR);
        }

        /**
         * Stream factory that AwsLine passes to readImmutableList to rebuild its connections.
         */
        public static final ApiCreator<AwsConnection> CREATOR = new ApiCreator<AwsConnection>() {
            @Override
            public AwsConnection create(ApiDataInput in) {
                return new AwsConnection(in);
            }
            @Override
            public AwsConnection[] newArray(int l) {
                return new AwsConnection[l];
            }
        };

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(iConn);
            out.write(iRefTime);
            out.writeStrings(asBusses);
            out.write(iDayMask);
            out.write(sFrom);
            out.write(sTo);
            out.write(aiFreePlaces, flags);
            out.write(aiOccPlaces, flags);
        }

        public int getIConn() {
            return iConn;
        }

        public int getIRefTime() {
            return iRefTime;
        }

        public ImmutableList<String> getAsBusses() {
            return asBusses;
        }

        public int getIDayMask() {
            return iDayMask;
        }

        public String getSFrom() {
            return sFrom;
        }

        public String getSTo() {
            return sTo;
        }

        public IntArrayWrp getAiFreePlaces() {
            return aiFreePlaces;
        }

        public IntArrayWrp getAiOccPlaces() {
            return aiOccPlaces;
        }

    }

    /**
     * A named line holding its connections. Each JSON element is parsed by AwsConnection, so one
     * malformed connection makes the whole line throw JSONException.
     */
    public static class AwsLine extends ApiParcelable {

        private final String sLine;
        private final ImmutableList<AwsConnection> aoConnections;

        public AwsLine(JSONObject json) throws JSONException {
            sLine = JSONUtils.optStringNotNull(json, "sLine");

            final ImmutableList.Builder<AwsConnection> connsb = ImmutableList.builder();
            final JSONArray connsArr = JSONUtils.optJSONArrayNotNull(json, "aoConnections");
            for (int i = 0; i < connsArr.length(); ++i)
                connsb.add(new AwsConnection(connsArr.getJSONObject(i)));
            aoConnections = connsb.build();
        }

        public AwsLine(ApiDataInput in) {
            sLine = in.readString();
            // The connection list is restored through AwsConnection.CREATOR, which mirrors
            // out.write(aoConnections, flags) in save.
            aoConnections = in.readImmutableList(AwsConnection.CREATOR);
        }

        public static final ApiCreator<AwsLine> CREATOR = new ApiCreator<AwsLine>() {
            @Override
            public AwsLine create(ApiDataInput in) {
                return new AwsLine(in);
            }
            @Override
            public AwsLine[] newArray(int l) {
                return new AwsLine[l];
            }
        };

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(sLine);
            out.write(aoConnections, flags);
        }

        public String getSLine() {
            return sLine;
        }

        public ImmutableList<AwsConnection> getAoConnections() {
            return aoConnections;
        }

    }

    /**
     * A carrier with its numeric id, its name and its lines. containsBusId matches carriers by
     * iCarrier only, never by sCarrier.
     */
    public static class AwsCarrier extends ApiParcelable {

        private final int iCarrier;
        private final String sCarrier;
        private final ImmutableList<AwsLine> aoLines;

        public AwsCarrier(JSONObject json) throws JSONException {
            iCarrier = json.optInt("iCarrier");
            sCarrier = JSONUtils.optStringNotNull(json, "sCarrier");

            final ImmutableList.Builder<AwsLine> linesb = ImmutableList.builder();
            final JSONArray linesArr = JSONUtils.optJSONArrayNotNull(json, "aoLines");
            for (int i = 0; i < linesArr.length(); ++i)
                linesb.add(new AwsLine(linesArr.getJSONObject(i)));
            aoLines = linesb.build();
        }

        public AwsCarrier(ApiDataInput in) {
            iCarrier = in.readInt();
            sCarrier = in.readString();
            aoLines = in.readImmutableList(AwsLine.CREATOR);
        }

        public static final ApiCreator<AwsCarrier> CREATOR = new ApiCreator<AwsCarrier>() {
            @Override
            public AwsCarrier create(ApiDataInput in) {
                return new AwsCarrier(in);
            }
            @Override
            public AwsCarrier[] newArray(int l) {
                return new AwsCarrier[l];
            }
        };

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(iCarrier);
            out.write(sCarrier);
            out.write(aoLines, flags);
        }

        public int getICarrier() {
            return iCarrier;
        }

        public String getSCarrier() {
            return sCarrier;
        }

        public ImmutableList<AwsLine> getAoLines() {
            return aoLines;
        }

    }

    /**
     * Root of a parsed offer: the start date that every connection's day mask counts from, the
     * carriers, and the time the offer was parsed.
     */
    public static class AwsBussesOffer extends ApiParcelable {

        private final DateMidnight dtStartDate;
        private final ImmutableList<AwsCarrier> aoCarriers;
        private final long timeStamp;

        public AwsBussesOffer(JSONObject json) throws JSONException {
            // An empty or missing dtStartDate falls back to MIN_VALUE_DATE_MIDNIGHT_UTC instead of
            // being parsed. Otherwise the parsed date-time is cut to midnight, so day offsets from
            // it land on whole days.
            dtStartDate = TextUtils.isEmpty(JSONUtils.optStringNotNull(json, "dtStartDate")) ? MIN_VALUE_DATE_MIDNIGHT_UTC :
                AwsUtils.convertJSONToDateTime(JSONUtils.optStringNotNull(json, "dtStartDate")).toDateMidnight();

            final ImmutableList.Builder<AwsCarrier> carriersb = ImmutableList.builder();
            final JSONArray carriersArr = JSONUtils.optJSONArrayNotNull(json, "aoCarriers");
            for (int i = 0; i < carriersArr.length(); ++i)
                carriersb.add(new AwsCarrier(carriersArr.getJSONObject(i)));
            aoCarriers = carriersb.build();

            // Stamped with the current time only when parsing JSON. save writes it and the stream
            // constructor reads it back, so a restored copy keeps the original parse time.
            timeStamp = System.currentTimeMillis();
        }

        public AwsBussesOffer(ApiDataInput in) {
            dtStartDate = in.readDateMidnight();
            aoCarriers = in.readImmutableList(AwsCarrier.CREATOR);
            timeStamp = in.readLong();
        }

        public static final ApiCreator<AwsBussesOffer> CREATOR = new ApiCreator<AwsBussesOffer>() {
            @Override
            public AwsBussesOffer create(ApiDataInput in) {
                return new AwsBussesOffer(in);
            }
            @Override
            public AwsBussesOffer[] newArray(int l) {
                return new AwsBussesOffer[l];
            }
        };

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(dtStartDate);
            out.write(aoCarriers, flags);
            out.write(timeStamp);
        }

        public DateMidnight getDtStartDate() {
            return dtStartDate;
        }

        public ImmutableList<AwsCarrier> getAoCarriers() {
            return aoCarriers;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        /**
         * Returns true as soon as one path matches: same iCarrier, equal sLine (two nulls count as
         * equal), same iConn and iRefTime, a set mask bit whose day equals the id's dtRefDate, and
         * the id's sBus among that connection's buses. It returns false if no path matches or if
         * there are no carriers.
         */
        public boolean containsBusId(AwsBusId busId) {
            final AwsBusInfo.AwsConnectionId cid = busId.getConnectionId();
            for (AwsCarrier c : aoCarriers) {
                if (cid.getICarrier() == c.getICarrier()) {
                    for (AwsLine l : c.getAoLines()) {
                        if (EqualsUtils.equalsCheckNull(cid.getSLine(), l.getSLine())) {
                            for (AwsConnection conn : l.getAoConnections()) {
                                if (cid.getIConn() == conn.getIConn() && cid.getIRefTime() == conn.getIRefTime()) {
                                    // Example: with mask 5 (binary 101) and start date D, the loop
                                    // checks D on the first pass, skips D+1, and checks D+2 on the
                                    // third pass, after which mask is 0 and the loop ends.
                                    int mask = conn.getIDayMask();
                                    DateMidnight d = dtStartDate;
                                    while (mask != 0) {
                                        // each bit of the day mask stands for one day, counted from dtStartDate
                                        if ((mask & 1) != 0 && EqualsUtils.equalsCheckNull(cid.getDtRefDate(), d)) {
                                            for (String b : conn.getAsBusses()) {
                                                if (EqualsUtils.equalsCheckNull(busId.getSBus(), b))
                                                    return true;
                                            }
                                        }
                                        // The unsigned shift clears the top bit, so a mask with
                                        // bit 31 set still reaches 0; the loop checks at most 32
                                        // days.
                                        mask >>>= 1;
                                        d = d.plusDays(1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }

    }

    /**
     * Request for the "GetBussesOffer" sub path. It has no fields of its own, so the stream
     * constructor reads nothing and save writes nothing, which keeps the two sides in step.
     */
    public static class AwsGetBussesOfferParam extends AwsParamSession {

        @Override
        protected String getSubPath() {
            return "GetBussesOffer";
        }

        @Override
        protected JSONObject getPostContentSession(IAwsContext ctx, ITask task, JSONObject json) throws JSONException {
            // Sends the session JSON it is given unchanged, adding no keys.
            return json;
        }

        @Override
        protected AwsGetBussesOfferResult createResult(IAwsContext ctx, ITask task, JSONObject result) throws JSONException {
            return new AwsGetBussesOfferResult(this, task, result);
        }

        @Override
        protected AwsGetBussesOfferResult createErrResult(ITaskError err) {
            // An error result carries a null offer.
            return new AwsGetBussesOfferResult(this, err, null);
        }


        public AwsGetBussesOfferParam() {
            super(false);
        }

        public AwsGetBussesOfferParam(ApiDataInput in) {
            super(false);
        }

        public static final ApiCreator<AwsGetBussesOfferParam> CREATOR = new ApiCreator<AwsGetBussesOfferParam>() {
            @Override
            public AwsGetBussesOfferParam create(ApiDataInput in) {
                return new AwsGetBussesOfferParam(in);
            }
            @Override
            public AwsGetBussesOfferParam[] newArray(int l) {
                return new AwsGetBussesOfferParam[l];
            }
        };

        @Override
        public void save(ApiDataOutput out, int flags) {
            // nothing to save here
        }

    }

    /**
     * Result of GetBussesOffer; it carries the parsed offer only when the base result is valid.
     */
    public static class AwsGetBussesOfferResult extends AwsBase.AwsResult<AwsGetBussesOfferParam> {

        private final AwsBussesOffer bussesOffer;

        public AwsGetBussesOfferResult(AwsGetBussesOfferParam param, ITaskError err, AwsBussesOffer bussesOffer) {
            super(param, err);
            this.bussesOffer = bussesOffer;
        }

        public AwsGetBussesOfferResult(AwsGetBussesOfferParam param, ITask task, JSONObject result) throws JSONException {
            super(param, task, result);
            if (isValidResult()) {
                // Parses the offer from the "d" object only when isValidResult() holds; otherwise
                // the offer is null, so callers should check validity before using getBussesOffer.
                bussesOffer = new AwsBussesOffer(JSONUtils.optJSONObjectNotNull(result, "d"));
            } else {
                bussesOffer = null;
            }
        }

        public AwsGetBussesOfferResult(ApiDataInput in) {
            super(in);
            // Reads the offer only if the validity that super(in) restored says so. This mirrors
            // save, which writes the offer under the same condition; otherwise the stream would be
            // misread.
            if (isValidResult()) {
                bussesOffer = in.readObject(AwsBussesOffer.CREATOR);
            } else {
                bussesOffer = null;
            }
        }

        public static final ApiCreator<AwsGetBussesOfferResult> CREATOR = new ApiCreator<AwsGetBussesOfferResult>() {
            @Override
            public AwsGetBussesOfferResult create(ApiDataInput in) {
                return new AwsGetBussesOfferResult(in);
            }
            @Override
            public AwsGetBussesOfferResult[] newArray(int l) {
                return new AwsGetBussesOfferResult[l];
            }
        };

        @Override
        public void save(ApiDataOutput out, int flags) {
            super.save(out, flags);
            if (isValidResult()) {
                out.write(bussesOffer, flags);
            }
        }

        public AwsBussesOffer getBussesOffer() {
            return bussesOffer;
        }

    }

}
