/*
 * Connects Android's Parcelable to the ApiDataIO format. Writing goes from writeToParcel through
 * save() into an ApiDataOutput wrapping the Parcel. Reading goes from the CREATOR's
 * createFromParcel into create() with an ApiDataInput over the same Parcel. The same save() and
 * create() pair also serves ApiDataIO's stream backend.
 */
package com.bellenor.liban.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;

public class ApiBase {

	/**
	 * An object that saves its state to an ApiDataOutput. The same state is read back, in the same
	 * order, by the class's ApiDataInput constructor, reached through its static CREATOR.
	 */
	public interface IApiParcelable extends Parcelable {
		void save(ApiDataOutput out, int flags);
	}

	/**
	 * Base of the IApiParcelable classes: the Parcel is written through save().
	 */
	public static abstract class ApiParcelable implements IApiParcelable {

		/**
		 * Nothing special such as a file descriptor is flagged, so the value is always 0.
		 */
		public static int baseDescribeContents() {
			return 0;
		}

		/**
		 * For IApiParcelable classes that cannot extend ApiParcelable.
		 */
		public static void baseWriteToParcel(IApiParcelable obj, Parcel dest, int flags) {
			// A new wrapper per call; it holds nothing but the Parcel.
			obj.save(new ApiDataOutput(dest), flags);
		}

		@Override
		public int describeContents() {
			return baseDescribeContents();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			baseWriteToParcel(this, dest, flags);
		}
	}

	/**
	 * Type of the static CREATOR field. It is a Parcelable.Creator, so Android can read the object
	 * from a Parcel.
	 */
	public static abstract class ApiCreator<T> implements Parcelable.Creator<T> {

		/**
		 * Must read the values in exactly the order save() wrote them.
		 */
		public abstract T create(ApiDataInput in);

		@Override
		public T createFromParcel(Parcel source) {
			return create(new ApiDataInput(source));
		}
	}
}
