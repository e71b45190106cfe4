/*
 * Holds ticket list entries and their identities. An item is built from explicit values or the
 * cash factory, from a JSON object, or from an ApiDataInput stream, and save writes it back in the
 * order the stream constructor reads. Every item carries an IAwsTicketId: the JSON constructor
 * chooses a trans-code id when sTransCode is non-empty and a seat/stop-range id otherwise, while
 * the cash factory always uses the seat/stop-range id. The flag helpers test bits of iFlags, and
 * conflictsWith tests whether two tickets overlap on the same seat.
 */
package com.bellenor.tt.amsbus.client.android.api;

import android.text.TextUtils;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiBase.IApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.JSONUtils;
import com.bellenor.tt.amsbus.client.android.utils.TimeAndDistanceUtils;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class AwsTickets {
	public static class AwsTicketListItem extends ApiParcelable
											implements Comparable<AwsTicketListItem> {
		
		private final int iFrom;
		private final int iTo;
		private final String sBus;
		private final int iPlace;
		private final String sCard;
		private final String sPassengerName;
		private final String sPassport;
		private final String sPhone;
		private final String sTransCode;
		private final int iPrice;
		private final int iCurrency;
		private final String sFareType;
		private final int iFlags;
		private final DateTime dtXRes;
		private final String sReason;
		private final long lngID;
		private final IAwsTicketId id;
		
		/**
		 * Builds a cash ticket that has not been synced yet. Every text field is empty, the price
		 * is -1, the currency is 0, the date is the minimum UTC value, and lngID is 0 rather than
		 * the -1 the JSON constructor uses when the key is missing. Because there is no trans
		 * code, the id is built from the seat and the stop indices.
		 */
		public static AwsTicketListItem createForCashUnsynced(int iFrom, int iTo, String sBus, int iPlace) {
			return new AwsTicketListItem(
					iFrom, iTo, sBus, iPlace,
					"", "", "", "", 
					"", -1, 0,
					"",
					AwsEnums.FLAGS.SOLD_BY_DRIVER, // ticket for cash
					TimeAndDistanceUtils.MIN_VALUE_DATE_TIME_UTC,
					"",
					0,
					new AwsTicketIdNoTransCode(iPlace, iFrom, iTo));
		}
		
		public AwsTicketListItem(
				int iFrom, int iTo, String sBus, int iPlace,
				String sCard, String sPassengerName, String sPassport, String sPhone, 
				String sTransCode, int iPrice, int iCurrency,
				String sFareType,
				int iFlags,
				DateTime dtXRes,
				String sReason,
				long lngID,
				IAwsTicketId id) {
			this.iFrom = iFrom;
			this.iTo = iTo;
			this.sBus = sBus;
			this.iPlace = iPlace;
			
			this.sCard = sCard;
			this.sPassengerName = sPassengerName;
			this.sPassport = sPassport;
			this.sPhone = sPhone;
			
			this.sTransCode = sTransCode;
			this.iPrice = iPrice;
			this.iCurrency = iCurrency;
			this.sFareType = sFareType;
			
			this.iFlags = iFlags;
			this.dtXRes = dtXRes;
			this.sReason = sReason;
			this.lngID = lngID;
			
			this.id = id;
		}
		
		/**
		 * A missing int key gives 0, except iPlace and lngID, which default to -1. Text fields are
		 * read through JSONUtils.optStringNotNull.
		 */
		public AwsTicketListItem(JSONObject root) throws JSONException {
			iFrom = root.optInt("iFrom");
			iTo = root.optInt("iTo");
			sBus = JSONUtils.optStringNotNull(root, "sBus");
			iPlace = root.optInt("iPlace", -1);
			
			sCard = JSONUtils.optStringNotNull(root, "sCard");
			sPassengerName = JSONUtils.optStringNotNull(root, "sPassengerName");
			sPassport = JSONUtils.optStringNotNull(root, "sPassport");
			sPhone = JSONUtils.optStringNotNull(root, "sPhone");
			
			sTransCode = JSONUtils.optStringNotNull(root, "sTransCode");
			iPrice = root.optInt("iPrice");
			iCurrency = root.optInt("iCurrency");
			
			sFareType = JSONUtils.optStringNotNull(root, "sFareType");
			
			iFlags = root.optInt("iFlags");
			
			// Both an absent key and a value whose text is "null" fall back to the minimum UTC
			// date, so dtXRes is never left unset.
			dtXRes = root.has("dtXRes") && !root.getString("dtXRes").equals("null")
						? AwsUtils.convertJSONToDateTime(root.getString("dtXRes"))
						: TimeAndDistanceUtils.MIN_VALUE_DATE_TIME_UTC;
			
			sReason = JSONUtils.optStringNotNull(root, "sReason");
			lngID = root.optLong("lngID", -1);
			
			// The id is derived here instead of being read from JSON. A non-empty trans code gives
			// a trans-code id; otherwise seat 3 on stops 2→5 gives AwsTicketIdNoTransCode(3, 2,
			// 5).
			if (!TextUtils.isEmpty(sTransCode)) {
				id = new AwsTicketIdWtTransCode(sTransCode);
			} else {
				id = new AwsTicketIdNoTransCode(iPlace, iFrom, iTo);
			}
		}
		
		/**
		 * Reads fields in exactly the order save writes them, so a change to either method must be
		 * made to both. The id is read with its class name so that the matching subclass is
		 * rebuilt.
		 */
		public AwsTicketListItem(ApiDataInput input) {
			iFrom = input.readInt();
			iTo = input.readInt();
			sBus = input.readString();
			iPlace = input.readInt();
			
			sCard = input.readString();
			sPassengerName = input.readString();
			sPassport = input.readString();
			sPhone = input.readString();
			
			sTransCode = input.readString();
			iPrice = input.readInt();
			iCurrency = input.readInt();
			sFareType = input.readString();
			
			iFlags = input.readInt();
			dtXRes = input.readDateTime();
			sReason = input.readString();
			lngID = input.readLong();
			
			id = input.readParcelableWithName();
		}
		
		
		/**
		 * The write order here is the read order of the ApiDataInput constructor. The id is
		 * written with its name so that either IAwsTicketId subclass can be restored.
		 */
		@Override
		public void save(ApiDataOutput output, int flags) {
			output.write(iFrom);
			output.write(iTo);
			output.write(sBus);
			output.write(iPlace);
			
			output.write(sCard);
			output.write(sPassengerName);
			output.write(sPassport);
			output.write(sPhone);
			
			output.write(sTransCode);
			output.write(iPrice);
			output.write(iCurrency);
			output.write(sFareType);
			
			output.write(iFlags);
			output.write(dtXRes);
			output.write(sReason);
			output.write(lngID);
			
			output.writeWithName(id, flags);
		}


		public int getIFrom() {
			return iFrom;
		}
		public int getITo() {
			return iTo;
		}
		public String getSBus() {
			return sBus;
		}
		public int getIPlace() {
			return iPlace;
		}
		public String getSCard() {
			return sCard;
		}
		public String getSPassengerName() {
			return sPassengerName;
		}
		public String getSPassport() {
			return sPassport;
		}
		public String getSPhone() {
			return sPhone;
		}
		public String getSTransCode() {
			return sTransCode;
		}
		public int getIPrice() {
			return iPrice;
		}
		public int getICurrency() {
			return iCurrency;
		}
		public String getSFareType() {
			return sFareType;
		}
		public int getIFlags() {
			return iFlags;
		}
		public DateTime getDtXRes() {
			return dtXRes;
		}
		public String getSReason() {
			return sReason;
		}
		public long getLngID() {
			return lngID;
		}
		public IAwsTicketId getId() {
			return id;
		}


		/**
		 * Covers the same fields that equals compares, so equal items hash alike. The long lngID
		 * is folded to an int by XOR-ing its high and low 32 bits.
		 */
		@Override
		public int hashCode() {
			int result = 17;		
			result = 29 * result + iFrom;
			result = 29 * result + iTo;
			result = 29 * result + EqualsUtils.hashCodeCheckNull(sBus);
			result = 29 * result + iPlace;
			
			result = 29 * result + EqualsUtils.hashCodeCheckNull(sCard);
			result = 29 * result + EqualsUtils.hashCodeCheckNull(sPassengerName);
			result = 29 * result + EqualsUtils.hashCodeCheckNull(sPassport);
			result = 29 * result + EqualsUtils.hashCodeCheckNull(sPhone);
			
			result = 29 * result + EqualsUtils.hashCodeCheckNull(sTransCode);
			result = 29 * result + iPrice;
			result = 29 * result + iCurrency;
			result = 29 * result + EqualsUtils.hashCodeCheckNull(sFareType);
			
			result = 29 * result + iFlags;
			result = 29 * result + EqualsUtils.hashCodeCheckNull(dtXRes);
			result = 29 * result + EqualsUtils.hashCodeCheckNull(sReason);
			result = 29 * result + (int) (lngID ^ lngID >>> 32);
			result = 29 * result + EqualsUtils.hashCodeCheckNull(id);
			
			return result;
		}
		
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof AwsTicketListItem))
				return false;
			final AwsTicketListItem other = (AwsTicketListItem) obj;
			return (other != null
					&& iFrom == other.iFrom 
					&& iTo == other.iTo 
					&& EqualsUtils.equalsCheckNull(sBus, other.sBus)
					&& iPlace == other.iPlace
					
					&& EqualsUtils.equalsCheckNull(sCard, other.sCard)
					&& EqualsUtils.equalsCheckNull(sPassengerName, other.sPassengerName)
					&& EqualsUtils.equalsCheckNull(sPassport, other.sPassport)
					&& EqualsUtils.equalsCheckNull(sPhone, other.sPhone)
					
					&& EqualsUtils.equalsCheckNull(sTransCode, other.sTransCode) 
					&& iPrice == other.iPrice 
					&& iCurrency == other.iCurrency 
					&& EqualsUtils.equalsCheckNull(sFareType, other.sFareType)
					
					&& iFlags == other.iFlags
					&& EqualsUtils.equalsCheckNull(dtXRes, other.dtXRes)
					&& EqualsUtils.equalsCheckNull(sReason, other.sReason)
					&& lngID == other.lngID
					&& EqualsUtils.equalsCheckNull(id, other.id)
					);
		}
		
		
		/**
		 * Orders by start stop, then end stop, then seat, and ignores passenger, price, flags and
		 * id. Two items that equals tells apart can therefore compare as 0. For example, 2→5 seat
		 * 3 against 2→7 seat 1 gives -1, because the end stop 5 is less than 7.
		 */
		@Override
		public int compareTo(AwsTicketListItem another) {
			if (iFrom != another.iFrom) {
				return iFrom < another.iFrom ? -1 : 1;
			} else if (iTo != another.iTo) {
				return iTo < another.iTo ? -1 : 1;
			} else if (iPlace != another.iPlace) {
				return iPlace < another.iPlace ? -1 : 1;
			} else {
				return 0;
			}
		}
		
		/**
		 * Requires a positive seat, so the JSON default of -1 fails, and requires that neither the
		 * OPEN nor the NOPLACE bit is set.
		 */
		public boolean hasPlaceNumber() {
			return iPlace > 0 && 
					(iFlags & AwsEnums.FLAGS.OPEN) == 0 && 
					(iFlags & AwsEnums.FLAGS.NOPLACE) == 0;
		}
		
		public boolean isNormalAmsTicket() {
			// Cash tickets and tickets with either payment flag are never normal.
			return (iFlags & (AwsEnums.FLAGS.PRINTA4 | AwsEnums.FLAGS.SOLD_BY_DRIVER | AwsEnums.FLAGS.NAHLASKA | AwsEnums.FLAGS.ETICKET | AwsEnums.FLAGS.RESERVE)) == 0;
		}
		
		public boolean isTicketForCash() {
			return (iFlags & AwsEnums.FLAGS.SOLD_BY_DRIVER) != 0;
		}
		
		public boolean isProcessing() {
			return (iFlags & AwsEnums.FLAGS.PROCESS) != 0;
		}
		
		/**
		 * True only when the PROCESS bit is clear and both the RESERVE and ETICKET bits are set.
		 */
		public boolean isProcessingPayment() {
			return !isProcessing() 
					&& (iFlags & AwsEnums.FLAGS.RESERVE) != 0 
					&& (iFlags & AwsEnums.FLAGS.ETICKET) != 0;
		}
		
		/**
		 * Treats stop ranges as half-open. On the same seat, 2→5 against 5→8 gives 2 < 8 but not 5
		 * > 5, so there is no conflict, while 2→5 against 4→8 conflicts. Only the other ticket is
		 * checked with hasPlaceNumber.
		 */
		public boolean conflictsWith(AwsTicketListItem otherTicket) {
			return otherTicket != null 
					&& otherTicket.hasPlaceNumber() 
					&& iPlace == otherTicket.getIPlace() 
					&& iFrom < otherTicket.getITo() 
					&& iTo > otherTicket.getIFrom();
		}
		
								
		/**
		 * Rebuilds items through the ApiDataInput constructor.
		 */
		public static final ApiCreator<AwsTicketListItem> CREATOR = new ApiCreator<AwsTicketListItem>() {
			@Override public AwsTicketListItem create(ApiDataInput input) { return new AwsTicketListItem(input); }
			@Override public AwsTicketListItem[] newArray(int size) { return new AwsTicketListItem[size]; }
		};
		
	}
	
	
	
	
	/**
	 * compareTo uses the type constants to order ids across the two implementations, so trans-code
	 * ids (1) sort before seat/stop-range ids (2).
	 */
	public interface IAwsTicketId extends IApiParcelable, Comparable<IAwsTicketId> {
		public static final int TYPE_WITH_TRANS_CODE = 1;
		public static final int TYPE_WITHOUT_TRANS_CODE = 2;
		public int getType();
	}
	
	
	
	/**
	 * Identity based only on the trans code: equals, hashCode and compareTo look at nothing else.
	 */
	public static class AwsTicketIdWtTransCode extends ApiParcelable implements IAwsTicketId {
		
		private final String transCode;
		
		public AwsTicketIdWtTransCode(String transCode) {
			this.transCode = transCode;
		}
		
		public AwsTicketIdWtTransCode(ApiDataInput input) {
			transCode = input.readString();
		}

		@Override
		public void save(ApiDataOutput output, int flags) {
			output.write(transCode);
		}

		@Override
		public int getType() {
			return IAwsTicketId.TYPE_WITH_TRANS_CODE;
		}
		
		public String getTransCode() {
			return transCode;
		}

		@Override
		public int hashCode() {
			int result = 17;		
			result = 29 * result + EqualsUtils.hashCodeCheckNull(transCode);
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof AwsTicketIdWtTransCode))
				return false;
			final AwsTicketIdWtTransCode other = (AwsTicketIdWtTransCode) obj;
			return (other != null
					&& EqualsUtils.equalsCheckNull(transCode, other.transCode));
		}

		/**
		 * When the types match, the other id is cast to this class, which depends on type 1 being
		 * returned only here. A null transCode on this side makes the comparison throw.
		 */
		@Override
		public int compareTo(IAwsTicketId another) {
			if (getType() != another.getType()) {
				return getType() < another.getType() ? -1 : 1;
			} else {
				return transCode.compareTo(((AwsTicketIdWtTransCode) another).transCode); 
			}
		}
		
		public static final ApiCreator<AwsTicketIdWtTransCode> CREATOR = new ApiCreator<AwsTicketIdWtTransCode>() {
			@Override public AwsTicketIdWtTransCode create(ApiDataInput input) { return new AwsTicketIdWtTransCode(input); }
			@Override public AwsTicketIdWtTransCode[] newArray(int size) { return new AwsTicketIdWtTransCode[size]; }
		};
	}
	
	/**
	 * Identity for tickets without a trans code, built from the seat number and the start and end
	 * stop indices.
	 */
	public static class AwsTicketIdNoTransCode extends ApiParcelable implements IAwsTicketId {
		
		private final int placeNumber;
		private final int stopFromInd;
		private final int stopToInd;
		
		public AwsTicketIdNoTransCode(int placeNumber, int stopFromInd, int stopToInd) {
			this.placeNumber = placeNumber;
			this.stopFromInd = stopFromInd;
			this.stopToInd = stopToInd;
		}
		
		public AwsTicketIdNoTransCode(ApiDataInput input) {
			placeNumber = input.readInt();
			stopFromInd = input.readInt();
			stopToInd = input.readInt();
		}
		
		@Override
		public void save(ApiDataOutput output, int flags) {
			output.write(placeNumber);
			output.write(stopFromInd);
			output.write(stopToInd);
		}

		@Override
		public int getType() {
			return TYPE_WITHOUT_TRANS_CODE;
		}
		
		public int getPlaceNumber() {
			return placeNumber;
		}

		public int getStopFromInd() {
			return stopFromInd;
		}

		public int getStopToInd() {
			return stopToInd;
		}

		@Override
		public int hashCode() {
			int result = 17;		
			result = 29 * result + placeNumber;
			result = 29 * result + stopFromInd;
			result = 29 * result + stopToInd;
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof AwsTicketIdNoTransCode))
				return false;
			final AwsTicketIdNoTransCode other = (AwsTicketIdNoTransCode) obj;
			return (other != null
					&& placeNumber == other.placeNumber
					&& stopFromInd == other.stopFromInd
					&& stopToInd == other.stopToInd);
		}

		/**
		 * Compares the type first, then the seat, then the start stop, then the end stop. The
		 * casts are reached only when both ids report TYPE_WITHOUT_TRANS_CODE.
		 */
		@Override
		public int compareTo(IAwsTicketId another) {
			if (getType() != another.getType()) {
				return getType() < another.getType() ? -1 : 1;
			} else if (placeNumber != ((AwsTicketIdNoTransCode) another).placeNumber) {
				return placeNumber < ((AwsTicketIdNoTransCode) another).placeNumber ? -1 : 1;
			} else if (stopFromInd != ((AwsTicketIdNoTransCode) another).stopFromInd) {
				return stopFromInd < ((AwsTicketIdNoTransCode) another).stopFromInd ? -1 : 1;
			} else if (stopToInd != ((AwsTicketIdNoTransCode) another).stopToInd) {
				return stopToInd < ((AwsTicketIdNoTransCode) another).stopToInd ? -1 : 1;
			} else {
				return 0;
			}
		}
		
		public static final ApiCreator<AwsTicketIdNoTransCode> CREATOR = new ApiCreator<AwsTicketIdNoTransCode>() {
			@Override public AwsTicketIdNoTransCode create(ApiDataInput input) { return new AwsTicketIdNoTransCode(input); }
			@Override public AwsTicketIdNoTransCode[] newArray(int size) { return new AwsTicketIdNoTransCode[size]; }
		};
	}
	
	
	
}
